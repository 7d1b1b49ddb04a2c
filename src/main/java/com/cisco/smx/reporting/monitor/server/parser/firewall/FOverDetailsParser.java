/*
 * Turns a device's failover status CLI output into a map of role, status, reason and change time
 * for the local host and its peer. parse fetches the cached response and runParser checks it for
 * the host, peer and configuration state markers, flattens line breaks and hyphens, then picks a
 * parser by whether both group labels appear. Values are found by splitting on runs of two or more
 * whitespace characters. Dates become epoch milliseconds, with 0 when absent or unparseable.
 */
package com.cisco.smx.reporting.monitor.server.parser.firewall;

import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataParserIf;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FOverDetailsParser implements HPMDataParserIf {

	private static Logger logger = LoggerFactory.getLogger(FOverDetailsParser.class);
	String status = "Not Available";
	/**
	 * Uses the default locale for month names; a date holds only single spaces, so it stays one
	 * token after splitting.
	 */
	private static final String cliDatePattern = "HH:mm:ss z MMM dd yyyy";
	
	private static final String THIS_HOST_BYTES = "This host";
	private static final String OTHER_HOST_BYTES = "Other host";
	private static final String CSTATE_BYTES = "====Configuration State===";
	private static final String GROUP1_BYTES = "Group 1";
	private static final String GROUP2_BYTES = "Group 2";
	private static final String NONE = "None";
	/**
	 * Each line break becomes three spaces, so line ends always split while single spaces inside a
	 * value do not.
	 */
	private static final String MULTIPLE_SPACES = "\\s\\s+";
	private static String clazz = FOverDetailsParser.class.getName();
	/**
	 * Set by parse and read only by the invalid-response log, so a direct runParser call logs the
	 * last parse's ID, or null before any.
	 */
	private String commandID;

	/**
	 * Each run of either parser overwrites these with the host and peer sections of the latest
	 * response.
	 */
	public String foverThisHost;
	public String foverOtherHost;
	
	/**
	 * A null from runParser is passed back to the caller unchanged.
	 */
	@Override
	public HashMap<String, Serializable> parse(HPMDataCollectionObj hpmDataObj) {
		String pollKey = hpmDataObj.getPollKey();
		commandID = hpmDataObj.getCommandID().toString();
		
		String deviceCLIResponse = HPMDataCacheManager.getInstance().getDataCollectionCache().readCommandResponse(pollKey, commandID);		
		logger.info(clazz, "Device [" + hpmDataObj.getDeviceName() + "] response for CLI id [" + commandID + "] = " + deviceCLIResponse);		
		
		return runParser (deviceCLIResponse);
	}

	public HashMap<String, Serializable> runParser(String response) {
		
		if (isValidCLIResponse(response)) {
			//Replace new line symbol for tokenization.
			response = response.replace("\n", "   ");
			
			//Replace the - with space for specific tokenization.
			response = response.replace("-", " ");
			
			/*
			 * The response lists separate values per group when both groups are present,
			 * so it is parsed accordingly.
			 */			
			if (response.contains(GROUP1_BYTES) && response.contains(GROUP2_BYTES))
				return parseFailOverStatusMultiMode(response);
			else
				return parseFailOverStatus(response);
		}
		
		// Null, rather than an empty map, tells the caller the response lacked a host label or the
		// configuration state header.
		return null;
	}

	/**
	 * Markers must appear in the order host, peer, configuration state; a later marker found only
	 * before an earlier one gives -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	private HashMap<String, Serializable> parseFailOverStatusMultiMode(String response) {
		HashMap<String, Serializable> retValuesMap = new HashMap<String, Serializable>();
		
		int hostIndex = response.indexOf(THIS_HOST_BYTES);
		int peerIndex = response.indexOf(OTHER_HOST_BYTES, hostIndex);
		
		//The peer details end where the configuration state section starts.
		int endPeerIndex = response.indexOf(CSTATE_BYTES, peerIndex);
			
		foverThisHost = response.substring(hostIndex, peerIndex);
		foverOtherHost = response.substring(peerIndex, endPeerIndex);
		
		compareGroupsAndSetFoverValues(foverThisHost, true, retValuesMap);
		compareGroupsAndSetFoverValues(foverOtherHost, false, retValuesMap);
		
		return retValuesMap;
	}

	/**
	 * A new formatter per call keeps SimpleDateFormat's parse state unshared; a non-matching
	 * string is logged and gives 0.
	 */
	private long parseDateFromResponse(String stringDate) {
		Date foverDateHost = null;		
		SimpleDateFormat cliDateFormat = new SimpleDateFormat(cliDatePattern);
		long foverDateHostinLong = 0;

		try {
			foverDateHost = cliDateFormat.parse(stringDate);
		} catch (ParseException e) {
			logger.error(clazz, "Exception in failover parsing of date string \"" + stringDate 
					+ "\". " + e.getMessage());
		}
		foverDateHostinLong = foverDateHost != null ? foverDateHost.getTime():0;
		return foverDateHostinLong;
	}

	/**
	 * Expects Group 1 before Group 2 in the section and writes to the HOST_ or PEER_ keys chosen
	 * by thisHost.
	 */
	private void compareGroupsAndSetFoverValues(String foverHostStatus, boolean thisHost, HashMap<String, Serializable> retValuesMap) {
		
		int grp1Index = foverHostStatus.indexOf(GROUP1_BYTES);
		int grp2Index = foverHostStatus.indexOf(GROUP2_BYTES);
	
		// Token 0 is the label and token 1 the role, e.g. "This host   Primary   " splits to
		// ["This host", "Primary"] because trailing empty tokens are dropped.
		String hostRole = foverHostStatus.substring(0, grp1Index).split(MULTIPLE_SPACES)[1];
		if (thisHost) {
			retValuesMap.put("FW_FOVER_HOST_ROLE", hostRole);						
		} else {
			retValuesMap.put("FW_FOVER_PEER_ROLE", hostRole);
		}
		
		// In each group, token 1 is the status, token 2 the reason and token 3 the change time;
		// tokens 1 and 2 are read without a length check.
		String grp1Values = foverHostStatus.substring(grp1Index, grp2Index);
		String grp2Values = foverHostStatus.substring(grp2Index);
		
		String[] hostGroup1Values = grp1Values.split(MULTIPLE_SPACES);
		String[] hostGroup2Values = grp2Values.split(MULTIPLE_SPACES);
		
		long grp1Date = 0;
		long grp2Date = 0;
		
		// A reason of None or fewer than four tokens leaves the date at 0. Ties go to Group 1, so
		// dates 0 and 0 report Group 1, while 0 and a parsed time report Group 2.
		if (hostGroup1Values.length > 3 && !hostGroup1Values[2].equals(NONE))
			grp1Date = parseDateFromResponse(hostGroup1Values[3]);
		if (hostGroup2Values.length > 3 && !hostGroup2Values[2].equals(NONE))			
			grp2Date = parseDateFromResponse(hostGroup2Values[3]);
		
		//Report the values of the group with the most recent change.
		if (grp1Date >= grp2Date) {
			if (thisHost) {
				retValuesMap.put("FW_FOVER_HOST_STATUS", hostGroup1Values[1]);
				retValuesMap.put("FW_FOVER_HOST_REASON", hostGroup1Values[2]);
				retValuesMap.put("FW_FOVER_HOST_DATE", grp1Date);
			}
			else
			{
				retValuesMap.put("FW_FOVER_PEER_STATUS", hostGroup1Values[1]);
				retValuesMap.put("FW_FOVER_PEER_REASON", hostGroup1Values[2]);
				retValuesMap.put("FW_FOVER_PEER_DATE", grp1Date);
			}
		} else {
			if (thisHost) {
				retValuesMap.put("FW_FOVER_HOST_STATUS", hostGroup2Values[1]);
				retValuesMap.put("FW_FOVER_HOST_REASON", hostGroup2Values[2]);
				retValuesMap.put("FW_FOVER_HOST_DATE", grp2Date);
			}
			else
			{
				retValuesMap.put("FW_FOVER_PEER_STATUS", hostGroup2Values[1]);
				retValuesMap.put("FW_FOVER_PEER_REASON", hostGroup2Values[2]);
				retValuesMap.put("FW_FOVER_PEER_DATE", grp2Date);
			}			
		}			
	}

	/**
	 * The replacements below repeat those in runParser, so on that path they leave the string
	 * unchanged; each section's tokens are label, role, status, reason, date.
	 */
	private HashMap<String, Serializable> parseFailOverStatus(String response) {
		HashMap<String, Serializable> retValuesMap = new HashMap<String, Serializable>();
		
		//Replace new line symbol for tokenization.
		response = response.replace("\n", "   ");
		
		//Replace the - with space for specific tokenization.
		response = response.replace("-", " ");
		
		/*
		 * The response holds extra text around the failover details, so the host and
		 * peer sections are located by their known tokens.
		 */
		int hostIndex = response.indexOf(THIS_HOST_BYTES);
		int peerIndex = response.indexOf(OTHER_HOST_BYTES, hostIndex);
		
		//The peer details end where the configuration state section starts.
		int endPeerIndex = response.indexOf(CSTATE_BYTES, peerIndex);
			
		foverThisHost = response.substring(hostIndex, peerIndex);
		foverOtherHost = response.substring(peerIndex, endPeerIndex);
		
		String[] thisHostValues = foverThisHost.split(MULTIPLE_SPACES);
		String[] otherHostValues = foverOtherHost.split(MULTIPLE_SPACES);
		
		retValuesMap.put("FW_FOVER_HOST_ROLE", thisHostValues[1]);
		retValuesMap.put("FW_FOVER_HOST_STATUS", thisHostValues[2]);
		// With three or fewer tokens no reason or date key is set, unlike the group path, which
		// always sets a date; a reason other than None makes token 4 the date.
		if (thisHostValues.length > 3) {
			retValuesMap.put("FW_FOVER_HOST_REASON", thisHostValues[3]);
			if (!thisHostValues[3].equals(NONE)) {
				Date foverDateHost = null;				
				SimpleDateFormat cliDateFormat = new SimpleDateFormat(cliDatePattern);
				long fDateHostinLong = 0;
				String foverDateStr = thisHostValues[4];
				
				try {
					foverDateHost = cliDateFormat.parse(foverDateStr);
					// getTime runs only after a successful parse, so a failure leaves the date at
					// 0.
					fDateHostinLong = foverDateHost.getTime();
				} catch (ParseException e) {
					logger.error(clazz, "Exception in failover parsing of date string \"" + foverDateStr
							+ "\". " + e.getMessage());
				}
				retValuesMap.put("FW_FOVER_HOST_DATE", fDateHostinLong);
			
			}
			else
			{
				retValuesMap.put("FW_FOVER_HOST_DATE", 0L);
			}
		}
		// The peer section follows the same layout and rules under the PEER_ keys.
		retValuesMap.put("FW_FOVER_PEER_ROLE", otherHostValues[1]);
		retValuesMap.put("FW_FOVER_PEER_STATUS", otherHostValues[2]);
		if (otherHostValues.length > 3) {
			retValuesMap.put("FW_FOVER_PEER_REASON", otherHostValues[3]);
			if (!otherHostValues[3].equals(NONE)) {				
				Date foverDatePeer = null;				
				SimpleDateFormat cliDateFormat = new SimpleDateFormat(cliDatePattern);
				long fDatePeerinLong = 0;
				String foverDateStr = otherHostValues[4];

				try {
					foverDatePeer= cliDateFormat.parse(foverDateStr);
					fDatePeerinLong = foverDatePeer.getTime();
				} catch (ParseException e) {
					logger.error(clazz, "Exception in failover parsing of date string \"" + foverDateStr
							+ "\". " + e.getMessage());
				}
				retValuesMap.put("FW_FOVER_PEER_DATE", fDatePeerinLong);
			}
			else
			{
				retValuesMap.put("FW_FOVER_PEER_DATE", 0L);
			}
		}
		
		return retValuesMap;
	}

	/**
	 * Checks only that each marker occurs somewhere, not their order.
	 */
	private boolean isValidCLIResponse(String response) {
		boolean valid = true;
		if ((response == null) || 
			(response.indexOf(THIS_HOST_BYTES) == -1) || (response.indexOf(OTHER_HOST_BYTES) == -1) ||
			(response.indexOf(CSTATE_BYTES) == -1)) {
			valid = false;
			logger.error(clazz, "Device response [" + response
					+ "] for CLI ID = [" + commandID + "] is invalid.");
		}
		return valid;
	}
}
