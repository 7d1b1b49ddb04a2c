/*
 * Loads a mapping file when the class is initialized and answers two-way lookups between a field's
 * integer codes and their text names. Each entry line has the form
 * name:[syslogIds]:value[:display]=int. load parses each line into three static maps: lower-case
 * value to int, display text to int, and field/syslog-id/int to "value:display". mapIntToString
 * looks up by syslog id with a "*" fallback, mapStringToInt tries the lower-cased value before the
 * exact display text, and isMappedField reports which fields got an int-to-string entry. Field
 * names resolve to ids through EvFieldCatalog, so the catalog must be usable when this class
 * loads.
 */
package com.cisco.smx.eventing.event.catalog;

import com.cisco.smx.common.util.FileUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvFieldsIntMapper {

	protected static final String FILE_PATH = "catalog/EvFieldMapping.properties";
	// maps "fieldId:lower-case string value" to the int value
	protected static HashMap<String, Integer> strToIntMap = new HashMap<String, Integer>();
	// maps "fieldId:display string" to the int value
	protected static HashMap<String, Integer> dispStrToIntMap = new HashMap<String, Integer>();
	// property to map int fields to human readable strings, contains syslog
	// sequence also
	protected static HashMap<String, String> intToStrMap = new HashMap<String, String>();

	private static Class<EvFieldsIntMapper> clazz = EvFieldsIntMapper.class;

	private static Logger logger = LoggerFactory
			.getLogger(EvFieldsIntMapper.class);

	/**
	 * Ids of fields that have at least one int-to-string entry; backs isMappedField.
	 */
	private static HashSet<Integer> mappedFieldIdList = new HashSet<Integer>();

	static {
		// Runs once at class initialization; a RuntimeException from load makes the initialization
		// itself fail.
		load(EvFieldsIntMapper.FILE_PATH);
	}

	/**
	 * Exercises both lookup directions; a null syslog ID matches no listed id, so it shows the "*"
	 * fallback.
	 */
	public static void main(String[] args) {
		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, null, 0));
		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, Integer.valueOf(300), 0));
		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, Integer.valueOf(100), 0));
		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, Integer.valueOf(200), 0));

		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, null, 1));
		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, Integer.valueOf(300), 1));
		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, Integer.valueOf(100), 1));
		System.out.println(mapIntToString(EvFieldCatalogConsts.Flow_ConnDirection, Integer.valueOf(200), 1));

		System.out.println(mapStringToInt(EvFieldCatalogConsts.Flow_ConnDirection, "INbound"));
		System.out.println(mapStringToInt(EvFieldCatalogConsts.Flow_ConnDirection, "outbound"));
		System.out.println(mapStringToInt(EvFieldCatalogConsts.Flow_ConnDirection, "egress"));
		System.out.println(mapStringToInt(EvFieldCatalogConsts.Flow_ConnDirection, "input"));
	}

	/**
	 * Later calls add to the same static maps, so loading a file whose values are already present
	 * fails the duplicate check.
	 */
	public static void load(String path) {
		BufferedReader br = null;
		try {
			InputStream in = FileUtils
					.loadFile(path);
			br = new BufferedReader(new InputStreamReader(
					new DataInputStream(in)));
			String line = null;

			while ((line = br.readLine()) != null) {
				// skip the comments and empty spaces
				if (line.startsWith("#") || line.matches("\\s*")) {
					continue;
				}
				// A value that contains '=' splits into more than two parts and is rejected.
				String[] keyValArray = line.trim().split("=");
				if (keyValArray.length != 2) {
					logger.warn("The line in the property file dose not conform to the standard "
							+ line, clazz);
					throw new RuntimeException(
							"The line in the property file dose not conform to the standard "
									+ line);
				}
				// The string-to-int step runs first, so a duplicate aborts before any
				// int-to-string entry for that line is written.
				populateStrToIntMap(keyValArray);
				populateIntToStrMap(keyValArray);
			}
		} catch (Exception e) {
			logger.error("Error in loading the ev field mappings ",
					EvFieldsIntMapper.class);
			throw new RuntimeException(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

	}

	/**
	 * Example: "F:[1,2]:Up:Link Up=5" with F's id 7 stores keys "7:1:5" and "7:2:5", both mapped
	 * to "up:Link Up"; without the display part the value would be "up:up".
	 */
	private static void populateIntToStrMap(String[] keyValArray) {
		String intValue = keyValArray[1];
		String[] keyArray = keyValArray[0].split(":");
		// Brackets are stripped so "[1,2]" becomes "1,2" and splits into the syslog ids used in
		// the keys.
		keyArray[1] = keyArray[1].replace("[", "");
		keyArray[1] = keyArray[1].replace("]", "");
		String[] syslogArray = keyArray[1].split(",");

		Integer fldId = EvFieldCatalog.getInstance().getEvFieldDefByName(keyArray[0]).getId();
		if (fldId == null) {
			logger.error(
					"Unable to get the ID for the EvField " + keyValArray[0],
					clazz);
			throw new RuntimeException(
					"Unable to get the ID for the\t EvField " + keyValArray[0]);
		}

		for (String syslogID : syslogArray) {
			String strValue = keyArray[2].toLowerCase();
			if (keyArray.length == 4) {
				strValue = strValue + ":" + keyArray[3];
			} else {
				strValue = strValue + ":" + strValue;
			}
			mappedFieldIdList.add(fldId);
			intToStrMap.put(constructKey(fldId, syslogID, intValue), strValue);
		}

	}

	private static String constructKey(Integer fldId, String syslogID,
			String intValue) {
		return fldId + ":" + syslogID + ":" + intValue;
	}

	private static String constructKey(Integer fldId, String fieldName) {
		return fldId + ":" + fieldName;
	}

	/**
	 * The same example stores "7:up" -> 5 and, since a display part exists, "7:Link Up" -> 5; a
	 * later line with value "UP" for field 7 throws, even with a different int.
	 */
	private static void populateStrToIntMap(String[] keyValArray) {
		String[] keyArray = keyValArray[0].split(":");
		Integer fldId = EvFieldCatalog.getInstance().getEvFieldDefByName(keyArray[0]).getId();
		if (fldId == null) {
			logger.error(
					"Unable to get the ID for the EvField " + keyValArray[0],
					clazz);
			throw new RuntimeException(
					"Unable to get the ID for the\t EvField " + keyValArray[0]);
		}

		if (strToIntMap.get(fldId + ":" + keyArray[2].toLowerCase()) != null) {
			logger.error("Duplicate key or value for " + keyValArray[0] + "="
					+ keyValArray[1], clazz);
			throw new RuntimeException("Duplicate key or value for "
					+ keyValArray[0] + "=" + keyValArray[1]);
		}
		strToIntMap.put(fldId + ":" + keyArray[2].toLowerCase(), Integer
				.valueOf(keyValArray[1]));
		if (keyArray.length == 4) {
			dispStrToIntMap.put(fldId + ":" + keyArray[3].trim(), Integer
					.valueOf(keyValArray[1]));
		}

	}

	/**
	 * 
	 * @param id
	 *            - the ev field id for which the value is needed
	 * @param syslogID
	 *            - the syslogId for which the value is needed
	 * @param intValue
	 *            - the internal value of the ev field for which the mapped
	 *            string value is needed
	 * @return - the mapped string value for the given combination.
	 */
	public static String mapIntToString(int id, Integer syslogID, int intValue) {
		// String.valueOf on a null Integer yields "null", so a null syslog ID matches only through
		// the "*" fallback below.
		String retValue = intToStrMap.get(constructKey(id, String
				.valueOf(syslogID), String.valueOf(intValue)));
		if (retValue == null) {
			retValue = intToStrMap.get(constructKey(id, "*", String
					.valueOf(intValue)));
		}
		if (retValue != null) {
			// Keeps the text after the first colon, i.e. the display part or, when none was given,
			// the lower-cased value: "up:Link Up" returns "Link Up".
			retValue = retValue.split(":")[1];
		}
		return retValue;
	}

	/**
	 * 
	 * @param id
	 *            - the ev field id for which the value is needed
	 * @param strValue
	 *            - the string value of the ev field for which the mapped
	 *            integer value is needed
	 * @return - the mapped integer value for the given combination.
	 */
	public static Integer mapStringToInt(int id, String strValue) {
		Integer returnValue = null;
		// The value match ignores case, so "UP" and "up" both give 5 in the example; the display
		// fallback is case-sensitive, so "Link Up" gives 5 but "LINK UP" gives null.
		returnValue = strToIntMap.get(constructKey(id, strValue.toLowerCase()));
		if (returnValue == null) {
			returnValue = dispStrToIntMap
					.get(EvFieldsIntMapper.constructKey(id, strValue));
		}
		return returnValue;
	}

	public static boolean isMappedField(int id) {
		return mappedFieldIdList.contains(id);
	}

}
