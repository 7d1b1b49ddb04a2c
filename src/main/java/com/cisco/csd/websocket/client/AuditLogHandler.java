/*
 * Writes one audit log entry by running a Perl script with the activity code, task id, request id
 * and manifest name as arguments. The script's output is opened only so that it can be closed;
 * nothing from it is read.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.csd.websocket.model.RequestModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AuditLogHandler {
	private PerlScriptExecutionHandler perlScriptExecutor = new PerlScriptExecutionHandler(); 
	public void notifyAuditLog(RequestModel requestModel, int actCode,String taskId) {
		LogUtil.info(AuditLogHandler.class, "Inserting audit logs for the request id :"+requestModel.getRequestId()+" ------ Action_code = "+actCode);
		List<String> commands = new ArrayList<String>();
		commands.add( CSDConstants.getPerlCommand());
		commands.add( CSDConstants.getPerlScript("AddAuditLog.pm"));
		commands.add("--actCode");
		commands.add(String.valueOf(actCode));
		commands.add("--taskId");
		commands.add(taskId);
		commands.add("--requestId");
		commands.add(requestModel.getRequestId());
		commands.add("--manifest");
		// A request that already has a task id takes its manifest from requestModel.getOption();
		// otherwise the manifest comes from the request's options. Either way, the enum name is
		// what gets passed.
		if(requestModel.getTaskId() != null)
			commands.add(requestModel.getOption().name());
		else
			commands.add(requestModel.getRequest().getOptions().getManifest().name());
		
		// The try-with-resources only closes the reader. An IOException from starting or closing
		// the script is logged and rethrown unchecked, so callers see the audit failure.
		try(BufferedReader stdInput = perlScriptExecutor.executePerlScript(commands);){ 
				//nothing to be done here
		}catch(IOException e){
			LogUtil.error(AuditLogHandler.class, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
}
