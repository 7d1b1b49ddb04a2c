package com.cisco.smx.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Conversions shared by the eventing engine: hex strings and bytes, store directory dates and
 * times, durations.
 */
public class Util {

	/** 32 hex digits of the all-zero UUID. */
	public static final String ZERO_UUID_STR = "00000000000000000000000000000000";

	/** An optionally signed decimal number. */
	public static final Pattern numericPattern = Pattern.compile("[-+]?\\d*\\.?\\d+");

	/** Day directory names of a store. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/** Partition directory names inside a day directory. */
	private static final String TIME_FORMAT = "HH-mm-ss";

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] convertToBytesFromHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String convertToHexStringFromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}

	public static String getDateFromTimestamp(long timestamp) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(timestamp));
	}

	public static String getTimeFromTimestamp(long timestamp) {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date(timestamp));
	}

	public static String getDateAndTimeFromTimestamp(long timestamp) {
		return new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT).format(new Date(timestamp));
	}

	/**
	 * @param dateAndTime a day directory name and a partition name, "yyyy-MM-dd HH-mm-ss"
	 */
	public static long getTimestampFromDate(String dateAndTime) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT).parse(dateAndTime).getTime();
	}

	public static Date getDateFromString(String date, String format) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		return sdf.parse(date);
	}

	/** @return the duration as "[Nd ]HH:mm:ss.SSS" */
	public static String formatMilliseconds(long millis) {
		long days = millis / 86400000L;
		long rest = millis % 86400000L;
		String time = String.format("%02d:%02d:%02d.%03d", rest / 3600000L, (rest / 60000L) % 60,
				(rest / 1000L) % 60, rest % 1000L);
		return days > 0 ? days + "d " + time : time;
	}

	/**
	 * @return the timestamp rounded down to the start of its minute
	 */
	public static long getMinuteBoundaryTimestamp(long timestamp) {
		return (timestamp / 60000L) * 60000L;
	}

	/**
	 * @return true when the end time reaches into the current minute or later
	 */
	public static boolean isEndTimeCurrent(long endTime) {
		return endTime >= getMinuteBoundaryTimestamp(System.currentTimeMillis());
	}

	/**
	 * @return the time rounded down to a multiple of the interval counted from the start of its
	 *         day (local time)
	 */
	public static long roundToDayStartInterval(long time, long interval) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		long dayStart = cal.getTimeInMillis();
		if (interval <= 0) {
			return time;
		}
		return dayStart + ((time - dayStart) / interval) * interval;
	}

	/**
	 * @return the start of the report period of the named store (5 minute, hour, day or week
	 *         store) that holds the time; other stores leave the time as it is
	 */
	public static long getPreviousBoundaryOfStoreForGivenTime(long time, String storeName) {
		String name = storeName.toLowerCase();
		if (name.contains("5min")) {
			return roundToDayStartInterval(time, 5 * 60 * 1000L);
		} else if (name.contains("hour")) {
			return roundToDayStartInterval(time, 60 * 60 * 1000L);
		} else if (name.contains("day")) {
			return roundToDayStartInterval(time, 24 * 60 * 60 * 1000L);
		} else if (name.contains("week")) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTimeInMillis(roundToDayStartInterval(time, 24 * 60 * 60 * 1000L));
			cal.set(java.util.Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			return cal.getTimeInMillis() > time ? cal.getTimeInMillis() - 7 * 24 * 60 * 60 * 1000L : cal.getTimeInMillis();
		}
		return time;
	}

	/**
	 * @return the times from startTime up to, not including, endTime one interval apart
	 */
	public static java.util.Set<Long> getIdealTimeStamps(long startTime, long endTime, long interval) {
		java.util.Set<Long> ret = new java.util.TreeSet<Long>();
		for (long t = startTime; interval > 0 && t < endTime; t += interval) {
			ret.add(t);
		}
		return ret;
	}
}
