/*
 * Asks a Perl script, run as a child process, to insert a task into the action queue, and returns
 * the queue id the script prints. It also records an audit log entry before returning that id. The
 * argument list is the Perl command and the script path, plus a config-file location when the
 * request's manifest is THIN. The script's standard output is read line by line, and the id is
 * taken from the first line that has the marker and a colon.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.csd.websocket.model.Options;
import com.cisco.csd.websocket.model.RequestModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public  class ActionQueueItemInsertHandler {
	
	/**
	 * Builds and starts the Perl process; the returned reader is closed by the try-with-resources
	 * below.
	 */
	private PerlScriptExecutionHandler perlScriptExecutor = new PerlScriptExecutionHandler();
	private AuditLogHandler auditLogHandler = new AuditLogHandler();
	
	public String insertIntoActionQueue(RequestModel requestModel) {
		String perlOutput = null;
		LogUtil.info(ActionQueueItemInsertHandler.class, "Inserting task into actionQueue for the request id :"+requestModel.getRequestId());
		List<String> commands = new ArrayList<String>();
		commands.add( CSDConstants.getPerlCommand());
		commands.add( CSDConstants.getPerlScript("CSDAction.pm"));
		// Manifests are compared by enum name; only THIN adds "--file_location" and its path, and
		// every other manifest runs the script with no extra arguments.
		if (requestModel.getRequest().getOptions().getManifest().name().equals(Options.Manifest.THIN.name())){
			commands.add("--file_location");
			commands.add(CSDConstants.getThinTSConfLocation());
		}	
		try(BufferedReader stdInput = perlScriptExecutor.executePerlScript(commands);){
			// reading stops at the first line that does not carry the action queue id
			while ((perlOutput= stdInput.readLine())!= null && perlOutput.contains("ACTION_QUEUE_ID")) {
				// The whole line is trimmed, but the part after the colon is not:
				// "ACTION_QUEUE_ID:42" returns "42", while "ACTION_QUEUE_ID: 42" returns " 42".
				// Text after a second colon is dropped. A marker line with no colon gives one
				// element and the loop goes on to the next line.
				String[] ouputArray = perlOutput.trim().split(":");
				if(ouputArray.length > 1) {
					// The audit entry is written before the id is returned. notifyAuditLog wraps
					// its own IOException in a RuntimeException, so a failed audit call ends this
					// method without returning the id.
					auditLogHandler.notifyAuditLog(requestModel, AuditLogActivityEnum.TASK_INSERTED_IN_ACTION_QUEUE.getActivityCode(),ouputArray[1]);
					return ouputArray[1];
				}
			}
		}catch(IOException e){
			LogUtil.error(ActionQueueItemInsertHandler.class, e.getMessage(), e);
			throw new RuntimeException(e);
		}	
		// Null means the output ended, or a line without the marker came first, before any marker
		// line with a colon.
		return null;
	}
}
