/*
 * Collects header fields of one chat message: packet id, status, sender jid, time, message and
 * content type, file name, size and MIME type, three int flags named listen, lazy and recalled,
 * and a boolean read flag.
 */
package com.torbeto.mobile.ezuc.bean;

public class MessageHeader {

	private long id;
	private String packetId;
	private String status;
	private String fromJid;
	private long time;
	private int msgType;
	private String contentType;
	private String fileName;
	/**
	 * A long, so sizes beyond the int range fit.
	 */
	private long fileSize;
	/**
	 * These flags are ints, not booleans, so any value passed in is kept as is, not only 0 and 1.
	 */
	private int isListen;
	private int isLazy;
	private int isRecalled;
	private String mimeType;
	private boolean read;

	public void setId(long id) {
		this.id = id;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setFromJid(String fromJid) {
		this.fromJid = fromJid;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setIsListen(int isListen) {
		this.isListen = isListen;
	}

	public void setIsLazy(int isLazy) {
		this.isLazy = isLazy;
	}

	public void setIsRecalled(int isRecalled) {
		this.isRecalled = isRecalled;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
