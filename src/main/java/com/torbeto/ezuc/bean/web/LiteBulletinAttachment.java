/*
 * Describes one bulletin attachment: its id, position index, file name, URL and size, each with a
 * getter and a setter.
 */
package com.torbeto.ezuc.bean.web;

public class LiteBulletinAttachment {

	private Long id;
	private int index;
	private String fileName;
	private String url;
	/**
	 * A primitive, so it reads 0 until set, while id stays null until set.
	 */
	private long size;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
