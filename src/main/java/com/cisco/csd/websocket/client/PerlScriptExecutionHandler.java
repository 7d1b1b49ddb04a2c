package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * <p>
 * This class executes the perl commands based on the list we pass.
 * </p>
 *
 */

public class PerlScriptExecutionHandler {

	/**
	 * This method executes perl script based on the list of commands we pass
	 * 
	 * @param commands
	 *            list of perl commands along with script which need to be
	 *            executed.
	 * 
	 * @return Bufferedreader which needs to be read to get the output of the
	 *         command
	 */
	public BufferedReader executePerlScript(List<String> commands) {

		// Each list entry becomes one argument, so the command is not passed through a shell.
		ProcessBuilder pb = new ProcessBuilder(commands);
		try {
			Process process = pb.start();
			// Only standard output is returned; standard error is never read here, and the caller
			// must close the reader.
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			return stdInput;
		} catch (IOException e) {
			// Failure to start the process is rethrown unchecked, so callers get no null reader.
			LogUtil.error(ActionQueueItemInsertHandler.class, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
}
