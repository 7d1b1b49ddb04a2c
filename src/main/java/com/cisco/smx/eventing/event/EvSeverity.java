package com.cisco.smx.eventing.event;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang.WordUtils;

/**
 * Syslog levels 0–7, the HIGH/MEDIUM/LOW scale 8–10, and INVALID -1, with a two-way name map.
 */
public class EvSeverity
{
	public static final byte INVALID = -1;
	public static final byte EMERGENCY = 0;
	public static final byte ALERT = 1;
	public static final byte CRITICAL = 2;
	public static final byte ERROR = 3;
	public static final byte WARNING = 4;
	public static final byte NOTIFICATION = 5;
	public static final byte INFORMATIONAL = 6;
	public static final byte DEBUG = 7;

	public static final byte HIGH = 8;
	public static final byte MEDIUM = 9;
	public static final byte LOW = 10;

	private static DualHashBidiMap severityAndNameMap = new DualHashBidiMap();

	static
	{
		// Keys are autoboxed Byte values. getName boxes its byte argument, so lookups match. An
		// Integer key would not match.
		severityAndNameMap.put(EMERGENCY, "Emergency");
		severityAndNameMap.put(ALERT, "Alert");
		severityAndNameMap.put(CRITICAL, "Critical");
		severityAndNameMap.put(ERROR, "Error");
		severityAndNameMap.put(WARNING, "Warning");
		severityAndNameMap.put(NOTIFICATION, "Notification");
		severityAndNameMap.put(INFORMATIONAL, "Informational");
		severityAndNameMap.put(DEBUG, "Debug");

		severityAndNameMap.put(HIGH, "High");
		severityAndNameMap.put(ERROR, "Error");
		severityAndNameMap.put(MEDIUM, "Medium");
		severityAndNameMap.put(LOW, "Low");

		severityAndNameMap.put(INVALID, "Invalid");
	}

	/**
	 * Returns name for given severity value.
	 * 
	 * @param severity
	 *            - Event severity value
	 * @return Severity name, or "Invalid" if the value is unknown.
	 */
	public static String getName(byte severity)
	{
		// An unknown value falls back to the "Invalid" name.
		String name = (String) severityAndNameMap.get(severity);

		// Return Invalid if no name is found for given severity.
		if (name == null) return (String) severityAndNameMap.get(INVALID);

		return name;
	}

	/**
	 * Returns integer severity value against given name. Matching will happen
	 * with capitalizeFully(<name>) string.
	 * 
	 * @param name
	 *            - Event severity name
	 * @return Integer severity value, corresponding to given name.
	 */
	public static Byte getSeverity(String name)
	{
		if (name == null) return INVALID;

		// The name is trimmed and capitalized, so " HIGH " and "high" both match "High". An
		// unknown name returns INVALID.
		Object severityObj = severityAndNameMap.getKey(WordUtils.capitalizeFully(name.trim()));

		if (severityObj == null) return INVALID;

		return (Byte) severityObj;
	}
}
