/*
 * Reads the firewall mode as the rest of the first line after "Firewall mode:"; for example,
 * "Firewall mode: Router" yields "Router".
 */
package com.cisco.ngfw.cd.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ShowFirewallParser extends ShowParser {
	private static Logger logger = Logger.getLogger(ShowChecksumParser.class);
	/**
	 * Compiled once and shared by all instances; each call creates its own Matcher.
	 */
	private static Pattern pattern = Pattern.compile("Firewall mode:\\s*([^\\n]*)");
	
	@Override
	public ParseOutput parseShowOutput(String showOutput) {
		
		ShowFirewallOutput sfOutput = new ShowFirewallOutput();
		Matcher matcher = pattern.matcher(showOutput);
        if (matcher.find()) {
        	logger.debug("TBR: Firewall Pattern Found and mode is " + matcher.group(1));
        	sfOutput.setFirewallMode(matcher.group(1));
        }
		
		return sfOutput;
	}

}
