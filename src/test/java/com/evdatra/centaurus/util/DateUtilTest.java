/*
 * Pins DateUtil's elapsed-time text and its date check: dateDiff parses both strings with the
 * given pattern and names the largest whole unit between them, days, then hours, then minutes,
 * falling back to a just-now text; isDate accepts only real calendar days written year-month-day.
 */
package com.evdatra.centaurus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateUtilTest {

	private static final String F = "yyyy-MM-dd HH:mm:ss";

	@Test
	public void dateDiffCountsWholeDaysThenHoursThenMinutes() {
		// Three days and an hour and a half show as 3 days; the remainder is dropped.
		assertEquals("3天前", DateUtil.dateDiff("2015-03-01 10:00:00", "2015-03-04 11:30:00", F));
		// across a month end, 23:59 short of two days
		assertEquals("1天前", DateUtil.dateDiff("2015-02-27 00:00:00", "2015-02-28 23:59:00", F));
		// 23:59:59 elapsed is under a day, so whole hours count: 23.
		assertEquals("23小时前", DateUtil.dateDiff("2015-03-01 00:00:00", "2015-03-01 23:59:59", F));
		// Five minutes and thirty seconds round down to 5.
		assertEquals("5分钟前", DateUtil.dateDiff("2015-03-01 10:00:00", "2015-03-01 10:05:30", F));
		// Under a minute counts as just now.
		assertEquals("刚刚", DateUtil.dateDiff("2015-03-01 10:00:00", "2015-03-01 10:00:59", F));
		// a start time after the end (server clock ahead) is also shown as just now
		assertEquals("刚刚", DateUtil.dateDiff("2015-03-01 10:10:00", "2015-03-01 10:00:00", F));
		// text that is no date is shown as given
		assertEquals("--", DateUtil.dateDiff("--", "2015-03-01 10:00:00", F));
	}

	@Test
	public void isDateAcceptsOnlyRealDaysInYearMonthDay() {
		assertTrue(DateUtil.isDate("1990-05-20"));
		assertTrue(DateUtil.isDate("2016-02-29"));
		// 2016 is a leap year and 2015 is not, so February 29 is a real day only in 2016.
		assertFalse(DateUtil.isDate("2015-02-29"));
		assertFalse(DateUtil.isDate("1990-13-01"));
		// Another separator or a trailing time makes the text fail, even when the day itself is
		// real.
		assertFalse(DateUtil.isDate("1990/05/20"));
		assertFalse(DateUtil.isDate("1990-05-20 10:00"));
		assertFalse(DateUtil.isDate("生日"));
	}
}
