package com.jaldavo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	public static String getCurrentDate(String fmt) {
		return getStringDate(new Date(), fmt);
	}

	/**
	 * Seconds from now to the given epoch ms, negative for a past time.
	 */
	public static long getSecondsOffsetTillNow(long millis) {
		return (millis-System.currentTimeMillis())/1000;
	}

	/**
	 * Now plus secondsOffset.
	 */
	public static Date getTime(long secondsOffset) {
		return new Date(System.currentTimeMillis()+secondsOffset*1000);
	}

	public static String getStringDate(Date date,String fmt) {
		return new SimpleDateFormat(fmt).format(date);
	}
}
