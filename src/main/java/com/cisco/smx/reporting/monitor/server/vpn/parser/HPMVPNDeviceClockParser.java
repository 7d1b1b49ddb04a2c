/*
 * Reads the cached response to a clock command, strips line breaks and checks that the whole text
 * fits a time, zone, weekday, month, day and year layout. parse builds a fresh map on each call,
 * so a non-matching response returns an empty map, while a matching one stores the string "0"
 * under DEVICE_CLOCK. main feeds a built-in sample through the same path and prints the stored
 * value.
 */
package com.cisco.smx.reporting.monitor.server.vpn.parser;

import com.cisco.smx.reporting.monitor.common.HPMException;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataParserIf;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This Parser handles parsing of CLI response for the CLI = show clock detailed
 * 
 * function returns a HashMap containing the key DEVICE_CLOCK, and its associated value in the same polling cycle
 * 
 */

public class HPMVPNDeviceClockParser implements HPMDataParserIf {

	private static Logger logger = LoggerFactory.getLogger(HPMVPNDeviceClockParser.class);
	
	private HashMap<String, Serializable> retValuesMap = new HashMap<String, Serializable>();
	
	private Class<HPMVPNDeviceClockParser> clazz = HPMVPNDeviceClockParser.class;
	
	/**
	 * The unescaped dot matches any character; the two groups capture the zone and weekday words,
	 * such as UTC and Sat in the samples, but nothing reads them.
	 */
	private static String DEVICE_CLOCK_REGEX_PATTERN = "\\d*:\\d*:\\d*.\\d* (\\w*) (\\w*) \\w* \\d* \\d*"; 
	
	private static String DEVICE_CLOCK_PATTERN = "HH:mm:ss.SSS z EEE MMM dd yyyy";
	
	public HashMap<String, Serializable> parse(HPMDataCollectionObj dataCollectionObj)
			throws HPMException {
		
		String pollKey = dataCollectionObj.getPollKey();
		String commandID = dataCollectionObj.getCommandID().toString();
		
		String deviceCLIResponse = HPMDataCacheManager.getInstance().getDataCollectionCache().readCommandResponse(pollKey, commandID);
	
		logger.error(clazz.getName(),"The device [ "+ dataCollectionObj.getDeviceName() +
				"]  CLI response for CLI Id [ " + commandID + " ] = "+deviceCLIResponse);
		
		// Reset on each call; runParser called directly, as in testParser, writes into whatever
		// map is current.
		retValuesMap = new HashMap<String, Serializable>();
		runParser(deviceCLIResponse);
		return retValuesMap;
	}
	
	private void runParser(String deviceCLIResponse) {
	
		//remove line breaks from the output
		deviceCLIResponse = deviceCLIResponse.replaceAll("(\\r|\\n)", "");
		

		Pattern p = Pattern.compile(DEVICE_CLOCK_REGEX_PATTERN);
		Matcher m = p.matcher(deviceCLIResponse);
		
		// matches() needs the entire string to fit, which is why line breaks are removed first; a
		// trailing newline would otherwise fail the match.
		if(!m.matches()) {
			logger.error(clazz.getName(), "device CLI response did not match the required pattern. Device Response = " + deviceCLIResponse);
			
			return;
		}
		
		// Whatever time the matched text holds, the stored value is this constant, written as "0".
		long deviceClock = 0L;
		
		retValuesMap.put("DEVICE_CLOCK", Long.toString(deviceClock)); 
	}
	
	public static void main(String [] args) {
		
		HPMVPNDeviceClockParser dcp = new HPMVPNDeviceClockParser();
		dcp.testParser();
	}
	
	private void testParser() {
		
		String cliResponse = getTestCLIResponse();
		System.out.println("CLI REsponse = \n" + cliResponse);
		
		runParser(cliResponse);
		printResults();
	}

	private void printResults() {
		
		String value = (String)retValuesMap.get("DEVICE_CLOCK");
		
		System.out.println("Value = " + value);
	}
	
	private static int counter = 0;
	public static String getTestCLIResponse() {
		
		System.out.println("Counter = "+counter);
		
		// The counter is forced to 3 before the parity test, so the odd branch runs and the second
		// sample is returned; the increment leaves counter at 4, which the next call prints before
		// setting it to 3 again.
		counter = 3;
		if(counter%2 == 0) {
			counter++;
			return "17:40:24.670 UTC Sat Jun 25 2011\n";
		}
		else {
			counter++;
			
			return "23:18:47.670 UTC Sat Feb 9 2021\n";
		}
	}

}
