/*
 * Maps an attachment to a drawable resource id for its message icon, first by file name suffix and
 * only then by MIME content type, ending in msg_default. Suffix checks are case-sensitive and run
 * in a fixed order, so a matching name always beats the content type.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.mobile.ezuc.R;

public class FileIconUtil {

	/**
	 * fileName must not be null, since endsWith is called on it first; contentType may be null,
	 * which gives msg_default once no suffix matches. Example: "Report.PDF" with "application/pdf"
	 * misses the lowercase ".pdf" test and reaches the MIME check, giving msg_pdf; with a null
	 * type it gives msg_default.
	 */
	public static int getMsgIconResourceId(final String fileName, final String contentType) {
		if (fileName.endsWith(".log")) {
			return R.drawable.msg_log;
		} else if (fileName.endsWith(".aac")) {
			return R.drawable.msg_aac;
		} else if (fileName.endsWith(".aiff")) {
			return R.drawable.msg_aiff;
		} else if (fileName.endsWith(".csv")) {
			return R.drawable.msg_csv;
		} else if (fileName.endsWith(".m4a")) {
			return R.drawable.msg_m4a;
		} else if (fileName.endsWith(".mp3")) {
			return R.drawable.msg_mp3;
		} else if (fileName.endsWith(".pdf")) {
			return R.drawable.msg_pdf;
		} else if (fileName.endsWith(".rar")) {
			return R.drawable.msg_rar;
		} else if (fileName.endsWith(".rtf")) {
			return R.drawable.msg_rtf;
		} else if (fileName.endsWith(".wav")) {
			return R.drawable.msg_wav;
		} else if (fileName.endsWith(".txt")) {
			return R.drawable.msg_txt;
		} else if (fileName.endsWith(".zip")) {
			return R.drawable.msg_zip;
		} else if (fileName.endsWith(".doc")) {
			// Testing .doc before .docx cannot clash, because a name ending in .docx does not end
			// in .doc.
			return R.drawable.msg_word;
		} else if (fileName.endsWith(".docx")) {
			return R.drawable.msg_word;
		} else if (fileName.endsWith(".ppt")) {
			return R.drawable.msg_powerpoint;
		} else if (fileName.endsWith(".pptx")) {
			return R.drawable.msg_powerpoint;
		} else if (fileName.endsWith(".xls")) {
			return R.drawable.msg_excel;
		} else if (fileName.endsWith(".xlsx")) {
			return R.drawable.msg_excel;
		} else if (contentType == null) {
			return R.drawable.msg_default;
		} else if (contentType.startsWith("application/pdf")) {
			return R.drawable.msg_pdf;
		} else if (contentType.startsWith("application/vnd.ms-excel")) {
			return R.drawable.msg_excel;
		} else if (contentType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			return R.drawable.msg_excel;
		} else if (contentType.startsWith("application/msword")) {
			return R.drawable.msg_word;
		} else if (contentType
				.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			return R.drawable.msg_word;
		} else if (contentType.startsWith("application/vnd.ms-powerpoint")) {
			return R.drawable.msg_powerpoint;
		} else if (contentType
				.startsWith("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
			return R.drawable.msg_powerpoint;
		} else if (contentType.startsWith("application/mspowerpoint")) {
			return R.drawable.msg_powerpoint;
		} else if (contentType
				.startsWith("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
			return R.drawable.msg_powerpoint;
		} else if (contentType.startsWith("text/")) {
			return R.drawable.msg_txt;
		} else if (contentType.startsWith("application/rar")) {
			return R.drawable.msg_rar;
		} else if (contentType.startsWith("application/zip")) {
			return R.drawable.msg_zip;
		} else if (contentType.startsWith("audio/mpeg")) {
			return R.drawable.msg_mp3;
		} else if (contentType.startsWith("audio/x-wav")) {
			return R.drawable.msg_wav;
		} else {
			return R.drawable.msg_default;
		}
	}

}
