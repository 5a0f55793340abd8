/*
 * Pulls a header-style "name: value" line out of a text body, using a multiline regex anchored at
 * line starts. When a name appears more than once, the last match wins. main runs the same search
 * on sample text and prints each match with its positions.
 */
package com.torbeto.mobile.ezuc.sip;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUtils {
	public static void main(String[] args) {
		String body = "auser1: home1b\nauser2: home2b\nauser3: home3b";
		String sParam = "auser2";
		Pattern pattern = Pattern.compile("(?m)^" + sParam + ": .*$");
		Matcher matcher = pattern.matcher(body);
		String result = "";
		while (matcher.find()) {
			System.out.println("line = " + matcher.group());
			System.out.println("line s= " + matcher.start());
			System.out.println("line e= " + matcher.end());
			result = matcher.group();
		}
		// This skips the name plus ': ', which is 6 + 2 = 8 characters, and prints "home2b".
		System.out.println(result.substring(sParam.length() + 2));
	}

	public static String getHeaderLine(String body, String sParam) {
		// sParam goes into the pattern as regex text, so characters such as '.' or '+' in it act
		// as regex syntax.
		Pattern pattern = Pattern.compile("(?m)^" + sParam + ": .*$");
		Matcher matcher = pattern.matcher(body);
		String result = null;
		while (matcher.find()) {
			result = matcher.group();
		}
		return result;
	}

	/**
	 * Example: body "a: x\nb: y" with sParam "b" matches "b: y". Cutting findkey's 3 characters
	 * then returns "y". If nothing matches, the result is null.
	 */
	public static String getHeaderData(String body, String sParam) {
		String findkey = sParam + ": ";
		Pattern pattern = Pattern.compile("(?m)^" + findkey + ".*$");
		Matcher matcher = pattern.matcher(body);
		String result = null;
		while (matcher.find()) {
			result = matcher.group();
		}
		if (result == null) {
			return null;
		} else {
			return result.substring(findkey.length());
		}

	}
}
