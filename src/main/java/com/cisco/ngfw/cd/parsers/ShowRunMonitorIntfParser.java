package com.cisco.ngfw.cd.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ShowRunMonitorIntfParser extends ShowParser {
	private static Logger logger = Logger.getLogger(ShowRunMonitorIntfParser.class);
	/**
	 * A single instance field, replaced with a fresh instance at the start of each parse.
	 */
	private ShowRunMonitorIntfOutput showRunMonitorIntfOutput = new ShowRunMonitorIntfOutput();
	
	/* 
	 *	SAMPLE INPUT:	
	 
		monitor-interface management0/0
		monitor-interface diagnostic
		no monitor-interface GigabitEthernet0/0
		monitor-interface GigabitEthernet0/0
		no monitor-interface GigabitEthernet0/1
		monitor-interface GigabitEthernet0/1
		no monitor-interface GigabitEthernet0/2

		OR

		no monitor-interface GigabitEthernet0/0
		no monitor-interface GigabitEthernet0/1

	 *	SAMPLE OUTPUT (no-monitored list for the second input):
		{GigabitEthernet0/0, GigabitEthernet0/1}
	 *
	 */
	

	@Override
	protected ParseOutput parseShowOutput(String showOutput) {
		
		if(null == showOutput || showOutput.isEmpty())
			return null;
		
		showRunMonitorIntfOutput = new ShowRunMonitorIntfOutput();
		
		// "no monitor-interface" is listed first so the alternation captures the "no" form whole;
		// the name runs to end of line.
		Pattern monitorPattern = Pattern.compile("(no monitor-interface|monitor-interface)\\s(.*)");
		Matcher monitorMatcher = monitorPattern.matcher(showOutput);
		
			while (monitorMatcher.find()) {
				String monitorCli = monitorMatcher.group(1);
				String monitoredIntfName = monitorMatcher.group(2);
				
				// Any captured command containing "no" counts as a no-monitor line.
				if (monitorCli.contains("no"))	{
					showRunMonitorIntfOutput.getNoMonitoredIntfList().add(monitoredIntfName);
				} else {
					showRunMonitorIntfOutput.getMonitoredIntfList().add(monitoredIntfName);
				}
			}
		
		
		return showRunMonitorIntfOutput;
	}

}
