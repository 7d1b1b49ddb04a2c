package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.csd.websocket.model.RequestModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class generates the filename of the troubleshooting file that is
 * uploaded to the CDX server.
 * </p>
 *
 */

public class TSFileNameRequestHandler {
	private PerlScriptExecutionHandler perlScriptExecutor = new PerlScriptExecutionHandler();
	private static final String IP = "IP";

	/**
	 * Builds the filename from the sensor id and IP address printed by the
	 * perl module, in the form ip-sensorId. Only the first of several comma
	 * separated IP addresses is used.
	 * 
	 * @return filename without prefix and file extension
	 */
	private String generateFileName() {
		LogUtil.info(TSFileNameRequestHandler.class, "Entering into generateFileName method");
		List<String> commands = new ArrayList<String>();
		commands.add(CSDConstants.getPerlCommand());
		commands.add(CSDConstants.getPerlScript("GetCSDTroubleshoot.pm"));
		// try-with-resources closes the script output when the name is built or reading fails.
		try (BufferedReader stdInput = perlScriptExecutor.executePerlScript(commands)) {
			// Reads the sensor id from the first output line and the IP list from the second; a
			// missing sensor id appears as "null" in the name.
			String sensorId = stdInput.readLine();
			String ip = stdInput.readLine();
			if (ip == null) {
				// With no second line the placeholder gives e.g. "IP-1234".
				ip = IP;
			}
			String[] ipv4IP = ip.split(",");
			if (ipv4IP != null && ipv4IP.length > 0) {
				ip = ipv4IP[0];
			}
			return ip + "-" + sensorId;
		} catch (IOException e) {
			LogUtil.error(TSFileNameRequestHandler.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * This method invokes generateFileName method to generate filename and
	 * adds the filename prefix and the troubleshoot file extension
	 * 
	 * @param requestModel
	 *            request details pojo
	 * @return filename required for file download and upload
	 */
	public String getTSFileName(RequestModel requestModel) {
		String fileName = generateFileName();
		if (fileName != null) {
			fileName = CSDConstants.getTSFileNamePrefix() + fileName + "-troubleshoot.tar.gz";
			LogUtil.info(TSFileNameRequestHandler.class,
					"TS FileName for requestid :" + requestModel.getRequestId() + "is :" + fileName);
		} else {
			LogUtil.warn(TSFileNameRequestHandler.class,
					"TS FileNamae for request id :" + requestModel.getRequestId() + " is NULL");
		}
		// Returns null when the script output could not be read.
		return fileName;
	}
}
