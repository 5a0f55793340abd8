/*
 * Holds one fax document's record: direction, phone number, three sets of file path and size
 * (stored file, original file and PDF), timestamps, status and error details, site, read flag,
 * encoding and fax transfer results. It has only plain accessors, and no logic ties the fields
 * together; for instance, fileSize, originalFileSize and pdfFileSize are each set on their own.
 */
package com.torbeto.ezuc.bean.web;

public class LiteFaxDoc {

	/**
	 * id is the only boxed field and can be null; the other numbers are primitives and cannot.
	 */
	private Long id;
	private int direction;
	private String phoneNumber;
	private String filePath;
	private String pdfFilePath;	
	private long fileSize;
	private String originalFileName;
	private long originalFileSize;
	private long pdfFileSize;
	private String originalDownloadPath;
	private long createTime;
	private long lastUpdateTime;
	private int status;
	private int errorCode;
	private long siteId;
	private boolean readFlag;
	private String encodingType;
	private int faxPages;
	private String faxErrorDescr;
	private long faxTimeSpent;
	private int faxRetryCount;
	
	/**
	 * Sets nothing, so id and strings start null, numbers start at 0 and readFlag starts false.
	 */
	public LiteFaxDoc() {	
		
	}

	public Long getId() {
		return id;
	}

	public int getDirection() {
		return direction;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public int getStatus() {
		return status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Unboxes its argument, so a null Integer throws NullPointerException. Java picks this
	 * overload for an Integer argument and the int overload further down for an int, and both
	 * write the same field.
	 */
	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public boolean isReadFlag() {
		return readFlag;
	}

	public void setReadFlag(boolean readFlag) {
		this.readFlag = readFlag;
	}

	public String getOriginalDownloadPath() {
		return originalDownloadPath;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public long getOriginalFileSize() {
		return originalFileSize;
	}

	public String getEncodingType() {
		return encodingType;
	}

	public void setOriginalDownloadPath(String originalDownloadPath) {
		this.originalDownloadPath = originalDownloadPath;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public void setOriginalFileSize(long originalFileSize) {
		this.originalFileSize = originalFileSize;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	public int getFaxPages() {
		return faxPages;
	}

	public String getFaxErrorDescr() {
		return faxErrorDescr;
	}

	public long getFaxTimeSpent() {
		return faxTimeSpent;
	}

	public int getFaxRetryCount() {
		return faxRetryCount;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setFaxPages(int faxPages) {
		this.faxPages = faxPages;
	}

	public void setFaxErrorDescr(String faxErrorDescr) {
		this.faxErrorDescr = faxErrorDescr;
	}

	public void setFaxTimeSpent(long faxTimeSpent) {
		this.faxTimeSpent = faxTimeSpent;
	}

	public void setFaxRetryCount(int faxRetryCount) {
		this.faxRetryCount = faxRetryCount;
	}

	public String getPdfFilePath() {
		return pdfFilePath;
	}

	public long getPdfFileSize() {
		return pdfFileSize;
	}

	public void setPdfFilePath(String pdfFilePath) {
		this.pdfFilePath = pdfFilePath;
	}

	public void setPdfFileSize(long pdfFileSize) {
		this.pdfFileSize = pdfFileSize;
	}
}
