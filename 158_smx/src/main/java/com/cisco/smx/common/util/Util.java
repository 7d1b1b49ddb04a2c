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
}
