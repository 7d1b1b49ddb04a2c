/*
 * Builds a map from nameif to hardware name out of IP address output, one line at a time, keeping
 * only interfaces that have hardware-style names. It returns null for null or empty input.
 */
package com.cisco.ngfw.cd.parsers;

import com.cisco.ngfw.utils.Util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowIpAddrParser extends ShowParser {

	private ShowIpAddrOutput showIpAddrOutput = new ShowIpAddrOutput();
	
	
	@Override
	protected ParseOutput parseShowOutput(String showOutput) {

		if(null == showOutput || showOutput.isEmpty())
			return null;

		ShowIpAddrOutput showIpAddrOutput = new ShowIpAddrOutput();
		
		// Each line: <field> <hardware name> "<nameif>", <rest>
		Pattern sysIpPattern = Pattern.compile("(.*?)\\s(.*?)\\s(.*?),\\s(.*)");
		populateIpInMap(sysIpPattern, showOutput, showIpAddrOutput.getNameToHwNameMap());
		
		return showIpAddrOutput;
	}

	private void populateIpInMap(Pattern ipAddrPattern, String ipAddrStrToParse, Map<String, String> intfNameToHwNameMap) {
		
		String[] ipAddrArr = ipAddrStrToParse.split("\n");
		if(ipAddrArr.length > 0) {			
			for(String eachIpAddr: ipAddrArr) {

				// Lazy groups split the trimmed line at its first two whitespace characters and
				// then at the first ", ". For Interface GigabitEthernet0/1 "inside", is up, group
				// 2 is GigabitEthernet0/1 and group 3 is "inside" with its quotes, which are
				// stripped below.
				Matcher sysIpMatcher = ipAddrPattern.matcher(eachIpAddr.trim());

				if(sysIpMatcher.find()) {
					String intfHwName = sysIpMatcher.group(2).trim();
					String intfNameIf = sysIpMatcher.group(3).trim();
					if (intfNameIf.startsWith("\"")) {
						intfNameIf = intfNameIf.substring(1);
					}
					if (intfNameIf.endsWith("\"")) {
						intfNameIf = intfNameIf.substring(0, intfNameIf.length() - 1);
					}

					// We will map only the following interfaces for which we have real HW names
					if (!intfNameIf.isEmpty() && isPhysicalInterface(intfHwName)) {
						// A nameif that appears again overwrites the earlier entry, and lines
						// whose nameif is empty after the quotes are stripped are skipped.
						intfNameToHwNameMap.put(intfNameIf, intfHwName);
					}
				}
			}
		}
	}

	/**
	 * String.matches needs the whole name to match. Names ending in Ethernet<n>/<n> or
	 * Ethernet<n>/<n>/<n> pass. Under Util.isKP a bare Port-channel<n> also passes, but a name
	 * with a suffix, such as Port-channel2.100, does not.
	 */
	private static boolean isPhysicalInterface(String intfHwName) {
		if(intfHwName.matches(".*[e|E]thernet\\d+/\\d+(/\\d+)?$"))
			return true;
		else if (Util.isKP() && intfHwName.matches("^Port-channel\\d+"))
			return true;
		
		return false;
	}

}
