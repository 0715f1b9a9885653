package com.melbevo.nursehome.userapp.yuyue;

/**
 * The answer of the Alipay SDK, "resultStatus={9000};memo={...};result={...}": resultStatus is
 * the text between the braces after "resultStatus=", null when there is none.
 */
public class Result {

	public String resultStatus;

	public Result(String rawResult) {
		String startTag = "resultStatus={";
		// A null or tag-less answer leaves resultStatus null rather than throwing.
		int start = rawResult == null ? -1 : rawResult.indexOf(startTag);
		if (start >= 0) {
			start += startTag.length();
			// The closing brace is searched from the text's start, so "resultStatus={}" gives an
			// empty status, and a missing brace leaves it null.
			int end = rawResult.indexOf("}", start);
			if (end >= 0) {
				resultStatus = rawResult.substring(start, end);
			}
		}
	}
}
