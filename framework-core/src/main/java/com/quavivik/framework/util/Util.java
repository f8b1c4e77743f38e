/*
 * Small static helpers: random UUID text, a guard that turns a null list into an empty one,
 * stack-trace text, and conversion of underscore-separated names to camel case.
 */
package com.quavivik.framework.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Util {

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * uuid without hyphens, for names such as file names.
	 */
	public static String getId() {
		return uuid().replace("-", "");
	}

	public static <T> List<T> emptyIfNull(List<T> list) {
		// The empty list returned is immutable, so callers cannot add to it.
		return list == null ? Collections.emptyList() : list;
	}

	public static String getThrowableTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * MEMBER_ID and member_id give memberId, NAME gives name (as DataItem.toCamelCase).
	 */
	public static String camelize(String value, boolean startWithLowerCase) {
		// Lower-casing first makes MEMBER_ID and member_id equal; split skips empty parts, so
		// "_a__b_" gives a and b, then aB.
		String[] strings = StringUtils.split(value.toLowerCase(), "_");
		// With false the first part is capitalized too, giving MemberId.
		for (int i = (startWithLowerCase ? 1 : 0); i < strings.length; i++) {
			strings[i] = StringUtils.capitalize(strings[i]);
		}
		return StringUtils.join(strings);
	}
}
