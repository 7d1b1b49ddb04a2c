/*
 * Static helpers for a config dispatcher that format messages for logs, wrap and unwrap clustering
 * XML payloads, and compare dotted device version strings. They also read one-shot status or error
 * files and delete them after reading, and pass error details through the file at
 * Constants.STBY_ERR_PATH. fetchAndSerializeErrorObject writes that file as a Java-serialized map,
 * and deserializeAndReturnHash later reads it back and deletes it. Every version check goes
 * through normalisedVersion, which pads each dotted component so that plain string comparison
 * orders them numerically. The only static state is the logger and the compiled patterns.
 */
package com.cisco.ngfw.configdispatcher.utils;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.MaskUtil;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class StringUtils {
	private static Logger logger = Logger.getLogger(StringUtils.class);

	/**
	 * Both tags are wrapped around content by addClusteringTag and removed again by
	 * stripClusteringTags, so changing either one changes both directions.
	 */
	public static final String startTag = "<clusteringMessage>";
	public static final String endTag = "</clusteringMessage>";

	/**
	 * Matches an XML declaration such as an opening "<?xml ve...?>" tag: any single character
	 * after "<", then the shortest run up to the first ">".
	 */
	private static final Pattern clusteringStartPattern = Pattern.compile("<.xml ve.+?>");

	/*
	 * Strips string of inner elements/breaks (spaces/tabs)
	 */
	public static String sanitize(String arg) {
		// Removes every whitespace run, including interior ones, not only leading and trailing
		// space. For example, "a b\tc" becomes "abc".
		return arg.replaceAll("\\s+", "");
	}

	public static String getDeploymentDbPath(StartDeployment startDeployment) {
		return startDeployment.getDeploymentPath() + "/" + startDeployment.getDeploymentDatabase();
	}

	public static String addClusteringTag(String content) {
		StringBuilder sb = new StringBuilder();
		sb.append(startTag);
		sb.append(content);
		sb.append(endTag);
		String result = sb.toString();

		return result;
	}

	public static String stripClusteringTags(String content) {
		// Only the first declaration found is cut, together with everything before it. The tags
		// are then removed wherever they occur, and they contain no regex metacharacters.
		Matcher matcher = clusteringStartPattern.matcher(content);
		if (matcher.find()) {
			content = content.substring(matcher.end());
		}
		content = content.replaceAll(startTag, "");
		content = content.replaceAll(endTag, "");
		return content;
	}

	/**
	 * Builds a size line followed by one "Key = ... Value = ..." line per entry, in the map's
	 * iteration order.
	 */
	public static String serializeStringMap(Map<String, String> map) {
		StringBuffer sb = new StringBuffer();
		sb.append("String map size =" + map.size());
		sb.append("\n");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append("Key = " + entry.getKey() + "\t Value = " + entry.getValue() + "\n");
		}
		return sb.toString();
	}

	/**
	 * Besides formatting, this can change the message. In HA_ACTIVE mode, an error code together
	 * with position arguments containing "DeploymentError;;;text" overwrites the message's error
	 * string with that text before it is printed. Content is passed through MaskUtil before it is
	 * logged.
	 */
	public static String getPrintableMessage(MessageType message, String preamble) {
		StringBuffer sb = new StringBuffer();
		sb.append(preamble + "\n");
		sb.append("Name:" + message.getName() + "\n");
		if (message.getMessageId() != null)
			sb.append("MessageId:" + message.getMessageId() + "\n");
		if (message.getFrom() != null)
			sb.append("From:[" + "NodeId:" + message.getFrom().getNodeId() + ", ClientId:"
					+ message.getFrom().getClientId() + "]" + "\n");
		if (message.getTo() != null)
			sb.append("To:[" + "NodeId:" + message.getTo().getNodeId() + ", ClientId:" + message.getTo().getClientId()
					+ "]" + "\n");
		sb.append("Content:[" + MaskUtil.getMaskedData(message.getContent()) + "]" + "\n");

		if (null != message.getErrorCode()) {
			if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) {
				String errorString = checkAndSetErrorString(message.getPosArguments());
				if (null != errorString) {
					message.setErrorString(errorString);
				}
			}
			sb.append("ErrorString:[" + message.getErrorString() + "]" + "\n");
			sb.append("ErrorCode :[" + message.getErrorCode() + "]" + "\n");
			sb.append("PosArgs :[" + message.getPosArguments() + "]" + "\n");

		}

		return sb.toString();
	}

	/**
	 * Returns the second ";;;"-separated field. For example, "DeploymentError;;;Disk full;;;x"
	 * gives "Disk full", and a string without "DeploymentError" gives null.
	 */
	public static String checkAndSetErrorString(String str) {
		if (str != null && str.contains("DeploymentError")) {
			// This expects at least one ";;;" after "DeploymentError". Without one, or for a null
			// str, null is returned.
			String[] parts = str.split(";;;");
			return parts.length > 1 ? parts[1] : null;
		}
		return null;
	}

	/**
	 * Keeps the first length characters. With length 300, a 450-character value comes back as its
	 * first 300 characters, and a value of 300 characters or fewer comes back unchanged.
	 */
	public static String truncate(String value, int length) {
		if (value.length() > length) {
			logger.info("Truncating error message to " + length + "characters");

			return value.substring(0, length);
		}
		return value;
	}

	/**
	 * Null string fields are left out. Timeout, status, type, ids, count and state are always
	 * appended, and the list ends with "]". The opening "[" is written only together with a
	 * preamble.
	 */
	public static String getPrintableClusteringMessage(ClusteringMessage message, String preamble) {
		StringBuilder sb = new StringBuilder();

		if (preamble != null)
			sb.append(preamble + "\n" + "[");

		if (message.getFromLinaChannelName() != null)
			sb.append("FromLinaChannelName:" + message.getFromLinaChannelName() + ",");

		if (message.getFilePathName() != null)
			sb.append("FilePathName:" + message.getFilePathName() + ",");

		if (message.getEventChannel() != null)
			sb.append("EventChannel:" + message.getEventChannel() + ",");

		sb.append("Timeout:" + message.getTimeout() + ",");
		sb.append("Status:" + message.getStatus() + ",");
		sb.append("Type:" + message.getType() + ",");
		sb.append("ClientId:" + message.getClientId() + ",");
		sb.append("NodeCount:" + message.getNodeCount() + ",");
		sb.append("NodeId:" + message.getNodeId() + ",");
		sb.append("FailureNodeId:" + message.getFailureNodeId() + ",");
		sb.append("State:" + message.getState() + "]\n");

		return sb.toString();
	}

	/*
	 * Utility to help build paths for use in LINA, given a path relative to
	 * /mnt/disk0/ (below the box's root)
	 */
	public static String linaVisiblePath(String path) {
		// The path is appended exactly as given, with no separator added between the two parts.
		return Util.relocate("/mnt/disk0/") + path;
	}

	/**
	 * 
	 * @param entireString     where string is found
	 * @param stringToBeMatched what is being matched in the string
	 * @return true if match found, false if not
	 */
	public static boolean patternMatch(String entireString, String stringToBeMatched) {
		// stringToBeMatched is compiled as regex text, so metacharacters in it keep their regex
		// meaning. A match needs the start of the string or whitespace before it and a word
		// boundary after it, ignoring case. For example, "fail" matches "deploy fail now" but not
		// "deploy failed", because the "e" after "fail" leaves no word boundary.
		Pattern pattern = Pattern.compile("(^|\\s)" + stringToBeMatched + "\\b", Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(entireString);
		if (match.find()) {
			logger.trace("Found a match for: " + stringToBeMatched + "  in: " + entireString);
			return true;
		}
		logger.trace("No match found for: " + stringToBeMatched + "  in: " + entireString);
		return false;
	}

	/*
	 * Returns -1 if the value cannot be parsed.
	 */
	public static int parseAsInt(String value) {
		try {
			// A null, an empty or a non-numeric value makes parseAsInt throw, which the catch
			// turns into -1. An input of "-1" parses to the same result, so callers cannot tell
			// the two cases apart.
			return Integer.parseInt(value);
		} catch (Exception e) {
			logger.error("Unable to parse :" + value + " as integer ");
		}
		return -1;
	}

	public static String getStatusMSGFilePath() {
		return Constants.STATUS_MSG_PATH;
	}

	/**
	 * Reads the status file as one line and deletes it afterwards, so a second call returns null
	 * until the file is written again. Returns null if the file is missing, is a directory or
	 * cannot be read.
	 */
	public static String readStatusMessage() {
		String everything = null;
		BufferedReader br = null;
		File f = null;
		String MSGPATH = getStatusMSGFilePath().trim();
		try {
			f = new File(MSGPATH);
			if (f.exists() && !f.isDirectory()) {
				br = new BufferedReader(new FileReader(MSGPATH));
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					sb.append(System.lineSeparator());
					line = br.readLine();
				}
				everything = sb.toString();
				// Each line break becomes a space, and this includes the separator added after the
				// last line. For example, lines "a" and "b" yield "a b ".
				everything = everything.replaceAll("\\r\\n|\\r|\\n", " ");
			}
		} catch (IOException ie) {
			logger.info("Exception in readStatusMessage " + ie.getMessage());
			return everything;
		} finally {
			try {
				f.delete();
				if (null != br) {
					br.close();
				}
				if (null != f) {
					f.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return everything;
	}

	public static String getErrMSGFilePath() {
		return Constants.ERR_MSG_PATH;
	}

	/**
	 * Works like readStatusMessage for any trimmed path: lines are joined with spaces and the file
	 * is deleted in the finally block, whether or not it was read.
	 */
	public static String readMessage(String filePath) {
		String everything = null;
		BufferedReader br = null;
		File f = null;
		String MSGPATH = filePath.trim();
		try {
			f = new File(MSGPATH);
			if (f.exists() && !f.isDirectory()) {
				br = new BufferedReader(new FileReader(MSGPATH));
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					sb.append(System.lineSeparator());
					line = br.readLine();
				}
				everything = sb.toString();
				everything = everything.replaceAll("\\r\\n|\\r|\\n", " ");
			}
		} catch (IOException ie) {
			logger.info("Exception in readMessage in file " + MSGPATH + " due to " + ie.getMessage());
			return everything;
		} finally {
			try {
				if (null != br) {
					br.close();
				}
				if (null != f) {
					f.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return everything;
	}

	/**
	 * Parses everything as a JSON object and keeps only the "status" entry, so the result holds at
	 * most one key. Input that is not valid JSON, or not an object, is logged and gives null
	 * instead of an empty map.
	 */
	public static HashMap<String, Object> getHashFromError(String everything) {
		try {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			ObjectReader reader = new ObjectMapper().reader(Map.class);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) reader.readValue(everything);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				if (key.trim().equals("")) {
					continue;
				}
				if (key.equals("status")) {
					Object value = entry.getValue();
					hm.put(key, value);
				}
			}
			return hm;
		} catch (Exception ie) {
			logger.info("Exception occurred in getHashFromError due to " + ie.getMessage());
			return null;
		}
	}

	/**
	 * The map must hold "key" and "value" entries, and a missing "value" makes toString throw. The
	 * output is "key;;;value," with the value cut to 300 characters, and a missing "key" prints as
	 * "null".
	 */
	public static StringBuilder createStringFromHashMap(HashMap<String, Object> hm) {
		StringBuilder sl = new StringBuilder();
		sl.append(hm.get("key"));
		sl.append(";;;");
		sl.append(truncate(hm.get("value").toString(), 300));
		sl.append(",");
		return sl;
	}

	/**
	 * Joins the entries in list order. For example, [{key:a,value:b},{key:c,value:d}] gives
	 * "a;;;b,c;;;d,", and an empty list gives "".
	 */
	public static String getArgumentStringFromHash(List<HashMap<String, Object>> lst) {
		StringBuilder sl = new StringBuilder();
		for (HashMap<String, Object> hm : lst) {
			sl.append(createStringFromHashMap(hm));
		}

		return sl.toString();
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, String> deserializeAndReturnHash() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		HashMap<String, String> hm = null;
		try {
			fis = new FileInputStream(Constants.STBY_ERR_PATH);
			ois = new ObjectInputStream(fis);
			hm = (HashMap<String, String>) ois.readObject();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		} catch (ClassNotFoundException c) {
			c.printStackTrace();
			return null;
		} finally {
			try {
				if (null != ois) {
					ois.close();
				}
				if (null != fis) {
					fis.close();
				}
				// The same path is also written as plain text by fetchAndSaveErrorDetails. Such a
				// file does not begin with an object stream header, so reading it here fails,
				// returns null and still deletes the file.
				new File(Constants.STBY_ERR_PATH).delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return hm;
	}

	/**
	 * Writes "code==string==args" as plain text to STBY_ERR_PATH and replaces any earlier content
	 * there. Null fields appear as the text "null". For example, E1, "Disk full" and "x" give
	 * "E1==Disk full==x".
	 */
	public static void fetchAndSaveErrorDetails(MessageType msg) {
		String errString = msg.getErrorString();
		String errCode = msg.getErrorCode();
		String posArgs = msg.getPosArguments();
		File newTextFile = null;
		FileWriter fw = null;
		try {
			StringBuilder str = new StringBuilder();
			str.append(errCode).append("==");
			str.append(errString).append("==");
			str.append(posArgs);
			newTextFile = new File(Constants.STBY_ERR_PATH);
			fw = new FileWriter(newTextFile);
			fw.write(str.toString());
		} catch (IOException iox) {
			iox.printStackTrace();
		} finally {
			try {
				if (null != fw) {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isValidMessageTypeForError(String msgType) {
		// The match is exact and case-sensitive against the two response names listed below. The
		// list is rebuilt on every call.
		return getAllMessageTypesForErrorPropagation().contains(msgType);
	}

	public static List<String> getAllMessageTypesForErrorPropagation() {
		List<String> lst = new ArrayList<String>();
		lst.add("Cluster-App-UnArchive-Response");
		lst.add("Cluster-App-Conf-Apply-Response");
		return lst;
	}

	/**
	 * Null values are stored as map entries with null values. An IOException is printed, and the
	 * file may then be left partly written.
	 */
	public static void fetchAndSerializeErrorObject(MessageType msg) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("errorCode", msg.getErrorCode());
		hm.put("errorString", msg.getErrorString());
		hm.put("posArguments", msg.getPosArguments());
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(Constants.STBY_ERR_PATH);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(hm);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (null != oos) {
					oos.close();
				}
				if (null != fos) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isNotNullOrEmpty(String inputString) {
		// A string of only whitespace counts as empty.
		if (inputString != null && !inputString.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Utility method to decide whether app configuration sync is allowed between
	 * peers.
	 *
	 * @param activeVersion  Version of active node
	 * @param standbyVersion Version of standby node
	 * @return Returns true if app apply allowed, false otherwise.
	 */
	public static boolean isAppSyncAllowed(String activeVersion, String standbyVersion) {
		if (null == activeVersion || null == standbyVersion || activeVersion.isEmpty() || standbyVersion.isEmpty()
				|| "deviceVersionUnAvailable".equalsIgnoreCase(activeVersion)
				|| "deviceVersionUnAvailable".equalsIgnoreCase(standbyVersion)) {
			return true;
		}
		int comparison;
		String normalisedV1 = normalisedVersion(activeVersion, ".", 4);
		String normalisedV2 = normalisedVersion(standbyVersion, ".", 4);
		comparison = normalisedV1.compareTo(normalisedV2);
		if (comparison == 0) {
			return true;
		}
		if (!isMajorVersionSame(activeVersion, standbyVersion)) {
			return false;
		} else {
			if (comparison < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Utility method to check whether two FTD versions share the same first three
	 * components.
	 * 
	 * @param version1 FTD version
	 * @param version2 FTD version
	 * @return Returns true if both versions have the same major version, false
	 *         otherwise.
	 */

	private static boolean isMajorVersionSame(String version1, String version2) {
		return getMajorVersionForFTD(version1).equalsIgnoreCase(getMajorVersionForFTD(version2));
	}

	/** Utility method to restrict version upto 2 decimal point e.g. 6.7.1
	 * 
	 * @param version FTD version
	 * @return String of version upto 2 decimal point e.g. 6.7.1
	 */
	
	private static String getMajorVersionForFTD(String version) {
		if (null != version && !version.isEmpty()) {

			String[] versionBits = version.split("\\.");
			if (versionBits.length == 3) {
				return version;
			} else if (versionBits.length > 2) {

				StringBuilder majorVersion = new StringBuilder().append(versionBits[0]).append(".").append(versionBits[1])
						.append(".").append(versionBits[2]);

				return majorVersion.toString();
			}
		} else {
			return version;
		}
		return version;
	}

	/**
	 * 
	 * @param version String with "." as separator
	 * @param sep     literal word separator
	 * @param maxWidth Width of longest word under this separation
	 * @return the words of the version, each left-padded to maxWidth
	 */
	public static String normalisedVersion(String version, String sep, int maxWidth) {
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			sb.append(String.format("%" + maxWidth + 's', s));
		}
		return sb.toString();
	}

	public static boolean doesMasterSupportsRsync(DeploymentContext context) {
		// A missing context entry leaves the version null, and doesDeviceSupportRsync treats that
		// as supported.
		String masterDeviceVersion = (String) context.get("DC_MASTER_DEVICE_VERSION");
		return doesDeviceSupportRsync(masterDeviceVersion);
	}

	/**
	 * Returns true when deviceVersion is equal to or above firstSupportedVersion. For example,
	 * ("6.5.0", "6.5.0") gives true and ("6.5.0", "6.4.1") gives false. ("6.5.0", "6.5") also
	 * gives false, because the shorter string sorts lower.
	 */
	public static boolean isDeviceVersionGreater(String firstSupportedVersion, String deviceVersion) {
		String normalisedV1 = normalisedVersion(firstSupportedVersion, ".", 4);
		String normalisedV2 = normalisedVersion(deviceVersion, ".", 4);
		int comparison = normalisedV1.compareTo(normalisedV2);
		if (comparison > 0) {
			return false;
		}
		return true;
	}

	public static boolean doesDeviceSupportRsync(String deviceVersion) {
		logger.debug("Checking if Rsync is supported on device, with device version = " + deviceVersion);
		// An unknown version counts as supporting rsync. The restart/abort check below treats the
		// same case the other way and returns false.
		if (deviceVersion == null) {
			return true;
		}

		return isDeviceVersionGreater("6.5.0", deviceVersion);
	}

	public static boolean doesClusteringMsgSupportRestartOrAbortAttr(String deviceVersion) {
		logger.debug(
				"Checking if clustering-msg can be sent with ngfwManagerRestarted/abort tag to device, with device version = "
						+ deviceVersion);
		// The literal text "null" is rejected as well, which covers a version that was stringified
		// from a null value.
		if (deviceVersion == null || deviceVersion.equals("null")) {
			return false;
		}

		return isDeviceVersionGreater("6.7.0", deviceVersion);
	}

	/*
	 * Compares the device version with the minimum version configured for the
	 * feature.
	 */
	public static boolean isFeatureSupported(String feature, String deviceVersion) {
		logger.debug("Checking if feature " + feature + " is supported by version " + deviceVersion);
		if (deviceVersion == null || deviceVersion.equals("null") || feature == null || feature.equals("")) {
			return false;
		}

		// The feature name is used as a property key whose value is the first supported version. A
		// missing or empty property means the feature is not supported.
		String supportedVersion = NgfwMgrPropUtil.getProperty(feature);
		if (supportedVersion != null && supportedVersion.isEmpty() == false) {
			logger.debug("feature available from version  " + supportedVersion);
			return isDeviceVersionGreater(supportedVersion, deviceVersion);
		}
		logger.info("value not defined for property " + feature);
		return false;
	}

}
