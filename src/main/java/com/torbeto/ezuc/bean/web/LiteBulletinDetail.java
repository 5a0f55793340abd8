/*
 * Holds one bulletin's id, content, count, subject photo and attachment list; setFiles keeps the
 * given list itself rather than a copy, so later changes to that list show through getFiles.
 */
package com.torbeto.ezuc.bean.web;

import java.util.ArrayList;

public class LiteBulletinDetail {
	private Long id;
	private String content;
	private int count;
	private String subjectPhoto;
	private ArrayList<LiteBulletinAttachment> files;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<LiteBulletinAttachment> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<LiteBulletinAttachment> files) {
		this.files = files;
	}

	public Long getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public String getSubjectPhoto() {
		return subjectPhoto;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSubjectPhoto(String subjectPhoto) {
		this.subjectPhoto = subjectPhoto;
	}

	@Override
	public String toString() {
		// Prints files through ArrayList's own toString, which in turn prints each attachment with
		// its toString.
		return "LiteBulletinDetail [id=" + id + ", content=" + content + ", count=" + count + ", subjectPhoto=" + subjectPhoto + ", files=" + files
				+ "]";
	}
}
