/*
 * Formats times for display. The first two methods take Unix seconds and format them in the fixed
 * GMT+8 zone. convertCalendarToString uses the Calendar's own zone, and convertDateToString uses
 * the device's default zone. Month and day are unpadded, while hour and minute are zero-padded by
 * to2Digits.
 */
package com.dalvator.car.userclient.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间操作工具 
 * 
 */

public class TimeUtils {
	private static final String TAG = "TimeUtils";
	
	/** 时间转化为字符串 */
	public static String convertTimeToString(long time) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		// The input is in seconds, so it is scaled to milliseconds. Calendar.MONTH is zero-based,
		// hence the +1 below.
		cal.setTimeInMillis(time * 1000);
		
		String strTime = (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日   " 
					+ to2Digits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + to2Digits(cal.get(Calendar.MINUTE));

		return strTime;
	}
	
	/** 时间转化为字符串 */
	public static String convertTimeToHour(long time) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		cal.setTimeInMillis(time * 1000);

		// For example, 3600 seconds is 01:00 UTC and so gives 09:00.
		String strTime = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
		
		return strTime;
	}
	
	// 日历转化为字符串
	public static String convertCalendarToString(Calendar calendar) {
		int iMonthOfYear = calendar.get(Calendar.MONTH) + 1;
		int iDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int iHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int iMinute = calendar.get(Calendar.MINUTE);
		
		String ret = iMonthOfYear + "月" + iDayOfMonth + "日   " + to2Digits(iHourOfDay) + ":" + to2Digits(iMinute);
		
		Log.i(TAG, "时间字符串: " + ret);
		
		return ret;
	}
	
	/** 日期转化为字符串 */
	public static String convertDateToString(long unixSeconds) {
		String strDate = "";
		// Zero is treated as no date and gives an empty string rather than the epoch.
		if (unixSeconds == 0) {
			strDate = "";
		} else {
	        Date date = new Date(unixSeconds * 1000L); // *1000 是转化毫秒
	        // No zone is set, so the result follows the device's default time zone, unlike the
	        // GMT+8 methods.
	        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
	        strDate = sdf.format(date);
		}
		return strDate;
	}
	
	private static String to2Digits(int data) {
		return String.format("%02d", data);
	}

}
