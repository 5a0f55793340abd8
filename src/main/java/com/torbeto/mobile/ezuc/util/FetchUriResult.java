/*
 * Mutable holder pairing a File with a UriInfo; both fields stay null until their setters are
 * called.
 */
package com.torbeto.mobile.ezuc.util;

import java.io.File;

public class FetchUriResult {

	private File file;

	private UriInfo uriInfo;

	public FetchUriResult() {
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public UriInfo getUriInfo() {
		return uriInfo;
	}

	public void setUriInfo(UriInfo uriInfo) {
		this.uriInfo = uriInfo;
	}

}
