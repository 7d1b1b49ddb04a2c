/*
 * Runs a Perl script with an action queue id and turns the state it prints into an int. The first
 * output line that has the marker and a colon supplies the value, and -1 means no state was found.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActionQueueItemStatusHandler {
	private PerlScriptExecutionHandler perlScriptExecutor = new PerlScriptExecutionHandler();
	public int fetchActionQueueItemStatus(String actionQueueId) {
		int status=-1;
		String output = null;	
		List<String> commands = new ArrayList<String>();
		commands.add(CSDConstants.getPerlCommand());
		commands.add(CSDConstants.getPerlScript("TaskStatus.pm"));
		commands.add("--aqId");
		commands.add(actionQueueId);
		
		try(BufferedReader stdInput = perlScriptExecutor.executePerlScript(commands)){
			// reading stops at the first line that does not carry the state
			while ((output= stdInput.readLine())!= null && output.contains("STATE_OF_AQ_ID")) {
				String[] ouputArray = output.trim().split(":");
				if(ouputArray.length > 1) {
					try {
						// The reader is closed as soon as the state line is found; the
						// try-with-resources closes it again on exit, and a second close of a
						// BufferedReader does nothing.
						stdInput.close();
						// The value after the colon is trimmed before parsing, so "STATE_OF_AQ_ID:
						// 3" gives 3.
						status = Integer.parseInt(ouputArray[1].trim());
					}catch(NumberFormatException nfe) {
						LogUtil.error(ActionQueueItemStatusHandler.class, nfe.getMessage(), nfe);
						stdInput.close();
						// A non-numeric state such as "STATE_OF_AQ_ID:done" is logged and rethrown
						// unchecked, not reported as -1.
						throw new RuntimeException(nfe);
					}
					return status;
				}
			}
		}catch(IOException e){
			LogUtil.error(ActionQueueItemStatusHandler.class, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		// -1 is returned when the output ends, or when a line without the marker comes before any
		// usable state line.
		return status;
	}
}
