/*
 * Represents one chat message as a mutable bean that also serves as a ChatDataItem. Besides plain
 * accessors, it derives display values. These are a file name with its directory stripped, a size
 * that falls back to duration, and a MIME type and icon that fall back to the file name. It also
 * has two lookups that parse the props JSON string again on every call. equals and hashCode cover
 * every field, so two messages with the same id but any other differing field are unequal.
 */
package com.torbeto.mobile.ezuc.bean;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.FileIconUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements ChatDataItem {
	/**
	 * TEXT is the default for a new Message. setContentType(String) maps a constant name onto one
	 * of these two values.
	 */
	public enum ContentType {TEXT, FILE }

	private long id;
	private String chatRoomJid;
	private String status;
	private String fromJid;
	private String toJid;
	private String content;
	private ContentType contentType = ContentType.TEXT;
	private String packetId;
	private String timeZone;
	private long createTime;
	private long serverTime;
	private String fromName;
	private String fileName;
	private long fileSize;
	private String fileLocalPath;
	private String fileDownloadURL;
	private int msgType;
	private boolean read;
	private String noticeContent;
	private String noticeThumbnail;
	private long duration;
	private long chatEventId;
	private long syncEventId;
	private boolean played;
	private int readCount;
	private String readerList;
	private String props;
	/**
	 * Starts at 0 unless setMainType is called.
	 */
	private int mainType = 0;
	private boolean lazyContent;
	private String phoneNumber;
	private boolean recalled;
	private boolean markDeleted;
	private String mimeType;
	private boolean outboundTrunk;
	private String extraMsgInfo;
	/**
	 * A boxed Long, so null can mean no record, unlike the primitive ids, which default to 0.
	 */
	private Long contactRecordId;
	private String title;

	public String getChatRoomJid() {
		return chatRoomJid;
	}

	public void setChatRoomJid(String chatRoomJid) {
		this.chatRoomJid = chatRoomJid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getToJid() {
		return toJid;
	}

	public void setToJid(String toJid) {
		this.toJid = toJid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFromJid() {
		return fromJid;
	}

	public void setFromJid(String fromJid) {
		this.fromJid = fromJid;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	/**
	 * ContentType.valueOf needs an exact, case-sensitive constant name. "FILE" works, but "file"
	 * throws IllegalArgumentException and null throws NullPointerException. In both failing cases
	 * the field keeps its previous value.
	 */
	public void setContentType(String contentType) {
		this.contentType = ContentType.valueOf(contentType);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Normalizes both a null field and the literal text null in any case (for example "NULL") to
	 * an empty string, so callers never get null. equals and hashCode still compare the raw stored
	 * value.
	 */
	public String getFileDownloadURL() {
		return (null==fileDownloadURL || "null".equalsIgnoreCase(fileDownloadURL)) ? "" : fileDownloadURL;
	}

	public void setFileDownloadURL(String fileDownloadURL) {
		this.fileDownloadURL = fileDownloadURL;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPacketId() {
		return packetId;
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

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getNoticeContent() {
		return noticeContent;
	}

	public void setNoticeContent(String noticeContent) {
		this.noticeContent = noticeContent;
	}

	public String getNoticeThumbnail() {
		return noticeThumbnail;
	}

	public void setNoticeThumbnail(String noticeThumbnail) {
		this.noticeThumbnail = noticeThumbnail;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getChatEventId() {
		return chatEventId;
	}

	public void setChatEventId(long chatEventId) {
		this.chatEventId = chatEventId;
	}

	public long getSyncEventId() {
		return syncEventId;
	}

	public void setSyncEventId(long syncEventId) {
		this.syncEventId = syncEventId;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public String getReaderList() {
		return readerList;
	}

	public void setReaderList(String readerList) {
		this.readerList = readerList;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public int getMainType() {
		return mainType;
	}

	public void setMainType(int mainType) {
		this.mainType = mainType;
	}

	public boolean isLazyContent() {
		return lazyContent;
	}

	public void setLazyContent(boolean lazyContent) {
		this.lazyContent = lazyContent;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public boolean isRecalled() {
		return recalled;
	}

	public void setRecalled(boolean recalled) {
		this.recalled = recalled;
	}

	public boolean isMarkDeleted() {
		return markDeleted;
	}

	public void setMarkDeleted(boolean markDeleted) {
		this.markDeleted = markDeleted;
	}

	public boolean isOutboundTrunk() {
		return outboundTrunk;
	}

	public void setOutboundTrunk(boolean outboundTrunk) {
		this.outboundTrunk = outboundTrunk;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileLocalPath() {
		return fileLocalPath;
	}

	public void setFileLocalPath(String fileLocalPath) {
		this.fileLocalPath = fileLocalPath;
	}

	public Long getContactRecordId() {
		return contactRecordId;
	}

	public void setContactRecordId(Long contactRecordId) {
		this.contactRecordId = contactRecordId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getExtraMsgInfo() {
		// Trims on read, not on write. The stored value keeps its whitespace, and equals and
		// hashCode compare that untrimmed text. A null value stays null.
		return (null == extraMsgInfo) ? null : extraMsgInfo.trim();
	}

	public void setExtraMsgInfo(String extraMsgInfo) {
		this.extraMsgInfo = extraMsgInfo;
	}

	/**
	 * Parses props as a JSON object on every call and returns its dialExtNoPrefix value. It
	 * returns null when props is null, when the key is absent, or when parsing fails. For example,
	 * props {"dialExtNoPrefix":"1234"} gives "1234", while props "abc" logs an error and gives
	 * null.
	 */
	public String getNoPrefixNumber() {
		String out = null;
		if (props != null) {
			try {
				JSONObject json = new JSONObject(props);
				if (json.has("dialExtNoPrefix")) {
					out = json.getString("dialExtNoPrefix");
				}
			} catch (Exception ex) {
				Log.e("Message", "ERROR:" + ex.getMessage(), ex);
			}
		}
		return out;
	}

	/**
	 * Returns true only when all of these hold: msgType is one of the two recording types, props
	 * is non-null and parses as JSON, and VoicemailManager.parseMessageProps returns an item whose
	 * isOutboundTrunk is true. In every other case it returns false. It reads props, not this
	 * message's own outboundTrunk field.
	 */
	public boolean isOutboundRecording(Context context) {
		// message types whose props describe a voice recording
		if ((msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) && props != null) {
			try {
				JSONObject propsJson = new JSONObject(props);
				VoiceItem item = VoicemailManager.parseMessageProps(context, propsJson);
				return (null != item && item.isOutboundTrunk());
			} catch (JSONException e) {
				Log.e("Message", "ERROR:" + e.getLocalizedMessage(), e);
			}
		}
		return false;
	}

	/**
	 * Returns null for a null, empty or whitespace-only name. Otherwise it returns the text after
	 * the last slash: "a/b/report.pdf" gives "report.pdf", and "report.pdf" comes back unchanged.
	 * A name that ends in a slash gives an empty string.
	 */
	public String getFileNameForDisp() {
		if (StringUtils.isBlank(fileName))
			return null;
		int pos = fileName.lastIndexOf("/");
		if (pos != -1) {
			return fileName.substring(pos + 1);
		} else {
			return fileName;
		}
	}

	/**
	 * Uses fileLocalPath when it has non-whitespace text. Otherwise it falls back to fileName,
	 * which may itself be null or blank.
	 */
	public String getFileLocalPathToFetch() {
		return (StringUtils.isNotBlank(fileLocalPath)) ? fileLocalPath : fileName;
	}

	/**
	 * Uses fileSize when it is positive, otherwise duration when that is positive, otherwise the
	 * literal "0". For example, fileSize 0 with duration 5000 passes 5000 through the file-size
	 * formatter.
	 */
	public String getFileSizeToDisp() {
		if (fileSize > 0) return FileUtil.convertFileSizeDisplay(fileSize);
		if (duration > 0) return FileUtil.convertFileSizeDisplay(duration);
		return "0";
	}

	/**
	 * Follows the same fallback as getFileSizeToDisp but returns the raw number. fileSize 2048
	 * gives 2048, fileSize 0 with duration 30 gives 30, and both at zero or below gives 0.
	 */
	public long getFileSizeToCal() {
		if (fileSize > 0) return fileSize;
		if (duration > 0) return duration;
		return 0;
	}

	/**
	 * A non-blank stored mimeType wins. Otherwise the type is looked up from the display name,
	 * which is null when fileName is blank.
	 */
	public String getMimeTypeForDisp() {
		if (StringUtils.isNotBlank(mimeType)) return mimeType;

		return FileUtil.getFileMimeType(getFileNameForDisp());
	}

	public int getIconResourceId() {
		// Both arguments come from the fallbacks above, so the icon changes whenever fileName or
		// mimeType changes.
		return FileIconUtil.getMsgIconResourceId(getFileNameForDisp(), getMimeTypeForDisp());
	}

	public String getFileExtension() {
		return FileUtil.getFileExtension(getFileNameForDisp());
	}

	/**
	 * Compares every field, using == for primitives and the enum and Objects.equals for the rest,
	 * so two nulls count as equal. Because getClass must match, an instance of a subclass never
	 * equals a plain Message.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Message message = (Message) o;
		return id == message.id && createTime == message.createTime && serverTime == message.serverTime && fileSize == message.fileSize && msgType == message.msgType && read == message.read && played == message.played && duration == message.duration && chatEventId == message.chatEventId && syncEventId == message.syncEventId && readCount == message.readCount && mainType == message.mainType && lazyContent == message.lazyContent && recalled == message.recalled && markDeleted == message.markDeleted && outboundTrunk == message.outboundTrunk && Objects.equals(status, message.status) && Objects.equals(fromJid, message.fromJid) && Objects.equals(toJid, message.toJid) && Objects.equals(content, message.content) && contentType == message.contentType && Objects.equals(packetId, message.packetId) && Objects.equals(timeZone, message.timeZone) && Objects.equals(fromName, message.fromName) && Objects.equals(fileName, message.fileName) && Objects.equals(fileLocalPath, message.fileLocalPath) && Objects.equals(fileDownloadURL, message.fileDownloadURL) && Objects.equals(noticeContent, message.noticeContent) && Objects.equals(noticeThumbnail, message.noticeThumbnail) && Objects.equals(readerList, message.readerList) && Objects.equals(chatRoomJid, message.chatRoomJid) && Objects.equals(props, message.props) && Objects.equals(phoneNumber, message.phoneNumber) && Objects.equals(mimeType, message.mimeType) && Objects.equals(extraMsgInfo, message.extraMsgInfo) && Objects.equals(contactRecordId, message.contactRecordId) && Objects.equals(title, message.title);
	}

	/**
	 * Hashes the same fields that equals compares, so equal messages get equal hash codes.
	 * Changing any field while a Message is held in a HashSet or used as a HashMap key changes its
	 * hash, and lookups will then miss it.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(status, fromJid, toJid, content, contentType, id, packetId, timeZone, createTime, serverTime, fromName, fileName, fileSize, fileLocalPath, fileDownloadURL, msgType, read, played, duration, noticeContent, noticeThumbnail, chatEventId, syncEventId, readCount, readerList, chatRoomJid, props, mainType, lazyContent, phoneNumber, recalled, markDeleted, mimeType, outboundTrunk, extraMsgInfo, contactRecordId, title);
	}
}
