package com.evvirex.agentSimulator.simulator.util;

import com.evvirex.agentSimulator.simulator.Configuration;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * String helpers shared by the simulator and its tools.
 */
public class StringUtils {

	/**
	 * @return true for null and for the empty string
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * A comment line starts with '#', like the "# updated on" and "# sorted on" headers that the tools write.
	 */
	public static boolean isCommentLine(String line) {
		return line != null && line.trim().startsWith("#");
	}

	public static String getTimestampString() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
	}

	public static String getTimestampStringWithSeconds() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	/**
	 * Replaces every TIMESTAMP_PLACE_HOLDER with the current time in epoch milliseconds.
	 */
	public static String replaceTimestampInStr(String str) {
		if (str == null || !str.contains(Configuration.TIMESTAMP_PLACE_HOLDER)) {
			return str;
		}
		return str.replace(Configuration.TIMESTAMP_PLACE_HOLDER, Long.toString(System.currentTimeMillis()));
	}

	/**
	 * Lists the object's instance fields with their values, for logs.
	 */
	public static String obj2string(Object obj) {
		return ReflectionToStringBuilder.toString(obj, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
