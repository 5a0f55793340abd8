/*
 * Describes one file attached to a message: row id, packet id, message and main types, file name
 * and download URL. All fields are plain mutable values with no checks, so any may be null or
 * zero.
 */
package com.torbeto.mobile.ezuc.bean;

public class MessageFileInfo {

	private long id;
	private String packetId;
	private int msgType;
	private int mainType;
	private String fileName;
	/**
	 * Stored as given; no URL parsing or validation happens here.
	 */
	private String fileDownloadURL;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getMainType() {
		return mainType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileDownloadURL() {
		return fileDownloadURL;
	}

	public void setFileDownloadURL(String fileDownloadURL) {
		this.fileDownloadURL = fileDownloadURL;
	}
}
