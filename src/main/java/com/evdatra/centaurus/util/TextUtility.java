/*
 * Converts between Date, Calendar, yyyyMMdd integers and formatted strings, and also checks phone
 * numbers, formats percentages and prices, and tests for blank text. All the date conversions
 * share the static SimpleDateFormat fields.
 */
package com.evdatra.centaurus.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本处理类
 */
public class TextUtility {

	private static SimpleDateFormat intDateFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat intMonthFormat = new SimpleDateFormat("yyyyMM");
	private static SimpleDateFormat stringDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 根据传入的Date，返回Int
	 * @param date
	 * @return
	 */
	public static int dateToInt(Date date) {
		// 1 March 2014 formats as "20140301" and is returned as 20140301. dateToIntByYearMonth
		// gives 201403 for the same date.
		String ys = intDateFormat.format(date);
		return Integer.parseInt(ys);
	}
	
	/**
	 * 根据传入的Date，返回月份Int
	 * @param date
	 * @return
	 */
	public static int dateToIntByYearMonth(Date date) {
		String ys = intMonthFormat.format(date);
		return Integer.parseInt(ys);
	}

	/**
	 * 根据传入的Date，返回String 格式为2014-03-01
	 * @param date
	 * @return
	 */
	public static String dateToString(Date date) {
		return stringDateFormat.format(date);
	}

	/**
	 * 根据传入的Int，返回Candar
	 * @param i 格式为20140301
	 * @return
	 */
	public static Calendar intToCalender(int i) {
		// The value must have eight digits, or substring throws. For example, 20140301 splits into
		// 2014, 03 and 01.
		String ds = Integer.toString(i);
		int year = Integer.parseInt(ds.substring(0, 4));
		int month = Integer.parseInt(ds.substring(4, 6));
		int date = Integer.parseInt(ds.substring(6, 8));

		Calendar cldr = Calendar.getInstance();
		// Calendar months start at 0, hence month - 1. The time of day stays at the current clock
		// time.
		cldr.set(year, month - 1, date);
		return cldr;
	}

	/**
	 * For 20140305, a Wednesday, this returns 20140303. For 20140302, a Sunday, it returns
	 * 20140224.
	 */
	public static int getMondayToInt(int i) {
		String ds = Integer.toString(i);
		int year = Integer.parseInt(ds.substring(0, 4));
		int month = Integer.parseInt(ds.substring(4, 6));
		int date = Integer.parseInt(ds.substring(6, 8));

		Calendar cldr = Calendar.getInstance();
		cldr.setFirstDayOfWeek(Calendar.MONDAY);
		cldr.set(year, month - 1, date);
		// The weeks start on Monday whatever the locale, so a Sunday goes back to the Monday
		// before it. The get computes the week fields from this date first.
		cldr.get(Calendar.DAY_OF_WEEK);
		cldr.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return dateToInt(cldr.getTime());
	}

	public static Date strToDateYMD(String str){
		Date date = null;
		try {
			 // The parse is lenient by default, so "2014-13-01" rolls over to January 2015. A
			 // malformed string returns null after the trace is printed, so callers must check for
			 // null.
			 date = ymd.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		return date;
	}
	
	public static Date strToDateYMDHMS(String str){
		Date date = null;
		try {
			 // Expects 24-hour text such as "2014-03-01 08:30:00", and returns null on failure
			 // like strToDateYMD.
			 date = ymdhms.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		return date;
	}
	
	public static String dateToStrYMD(Date date){
		
		return ymd.format(date);
	}
	
	public static String dateToStrYMDHMS(Date date){
		
		return ymdhms.format(date);
	}
	
	/**
	 * 检证是否为有效的中国手机号码
	 * @param phoneNumber 要检证的包含手机码的字符串
	 * @return
	 */
	public static boolean isMobilePhone(String phoneNumber) {
		// Accepts only 11 digits starting with 13, 14, 15, 17 or 18. A null argument throws.
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(phoneNumber);
		return m.matches();
	}
	
	public static String PrecentToString(double percent){
		// The "0%" pattern multiplies by 100 and rounds to a whole percent, so 0.256 gives "26%".
		DecimalFormat df = new DecimalFormat("0%");
		return df.format(percent);
	}
	
	public static String getYMDDateString(String dateString){
		// Needs at least eight characters. For example, "20140301" gives "2014-03-01".
		return dateString.substring(0,4)+'-'+dateString.substring(4,6)+'-'+dateString.substring(6,8);
	}
	
	public static String priceFormatToString(double price){
		DecimalFormat decf = new DecimalFormat("0.00");
		// Always prints two decimals, so 3 gives "3.00".
		return decf.format(price);
	}
	
	public static boolean isEmpty(String str){
		// Returns true for null, for "" and for whitespace-only text such as "  ".
		return str==null||str.equals("")||str.trim()==null||str.trim().equals("");
	}
}
