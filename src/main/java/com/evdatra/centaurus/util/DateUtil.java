/*
 * Stateless helpers that create a new SimpleDateFormat on each call, so calls from several threads
 * never share a formatter.
 */
package com.evdatra.centaurus.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期处理
 */
public class DateUtil {

	/**
	 * 按格式获取当前时间
	 * @param format 如 yyyy-MM-dd HH:mm:ss
	 */
	public static String getToday(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * 判断是否为 yyyy-MM-dd 格式的有效日期
	 */
	public static boolean isDate(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects dates such as 2015-02-30 instead of rolling them over into
		// March.
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(str, pos);
		// The index check rejects trailing text: 2015-01-01x parses but stops at index 10, while
		// the string length is 11.
		return date != null && pos.getIndex() == str.length();
	}

	/**
	 * 两个时间的间隔,显示为"刚刚"、"N分钟前"、"N小时前"、"N天前"
	 * @param startTime 开始时间
	 * @param endTime 结束时间(一般为当前时间)
	 * @param format 两个时间的格式
	 * @return 时间无法解析时返回开始时间原文
	 */
	public static String dateDiff(String startTime, String endTime, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		long diff;
		try {
			diff = sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime();
		} catch (ParseException e) {
			return startTime;
		}
		// Each unit truncates toward zero. A 90-minute gap gives minutes 90, hours 1 and days 0,
		// so the result is "1小时前". A negative gap, where start is after end, falls through to
		// "刚刚".
		long minutes = diff / (1000 * 60);
		long hours = minutes / 60;
		long days = hours / 24;
		if (days > 0) {
			return days + "天前";
		} else if (hours > 0) {
			return hours + "小时前";
		} else if (minutes > 0) {
			return minutes + "分钟前";
		}
		return "刚刚";
	}
}
