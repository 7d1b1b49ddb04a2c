/*
 * Re-issues a device request when the timer fires, choosing what to run by marker keys in the
 * parameter map: one key re-runs the command through the shared communication engine service, the
 * other re-runs the ASDM handler. Both keys are checked in turn, so a map holding both triggers
 * both calls. A CommunicationException from either call is logged and passed to the command
 * processor rather than escaping the timer thread.
 */
package com.cisco.smx.reporting.monitor.communication.timeout;

import com.cisco.smx.reporting.monitor.communication.CommandProcessorInterface;
import com.cisco.smx.reporting.monitor.communication.CommunicationEngineService;
import com.cisco.smx.reporting.monitor.communication.CommunicationEngineServiceImpl;
import com.cisco.smx.reporting.monitor.communication.CommunicationException;
import com.cisco.smx.reporting.monitor.communication.CommunicationTrustManager;

import java.util.Map;
import java.util.TimerTask;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRetryTask extends TimerTask {
	private static Logger logger = LoggerFactory
			.getLogger(HttpRetryTask.class);
	/**
	 * Fetched once when the class loads and shared by every retry task.
	 */
	private static CommunicationEngineService communicationEngineService = CommunicationEngineServiceImpl
	.getCommunicationEngineService();
	private Model.Device device;
	private String command;
	private CommandProcessorInterface commandProcessor;
	private CommunicationTrustManager trustManager;
	private Map<String,Object> otherParameters;

	public HttpRetryTask(Model.Device device, String command,
			CommandProcessorInterface commandProcessor,
			CommunicationTrustManager trustManager,Map<String,Object> otherParameters) {
		this.device = device;
		this.command = command;
		this.commandProcessor = commandProcessor;
		this.trustManager = trustManager;
		this.otherParameters = otherParameters;
	}
	public void run(){
		// Only key presence matters here; the mapped value is never read, and the whole map is
		// passed on unchanged to the engine.
		if(otherParameters.containsKey("HTTP_GET_REQUEST")){
			try {
				communicationEngineService.executeASACommand(device,command,commandProcessor,
						trustManager,otherParameters);
			} catch (CommunicationException ex) {
				logger.error(HttpRetryTask.class.getName(), ex.getMessage());
				logger.debug(HttpRetryTask.class.getName(),ex);
				// The same device and command that were retried are reported, so the processor can
				// match the failure to its original request.
				commandProcessor.processException(device,command,ex);
			}
		}
		if(otherParameters.containsKey("HTTP_ASDM_REQUEST")){
			try {
				communicationEngineService.executeASDMHandler(device,commandProcessor,
						command, trustManager,otherParameters);
			} catch (CommunicationException ex) {
				logger.error(HttpRetryTask.class.getName(), ex.getMessage());
				logger.debug(HttpRetryTask.class.getName(),ex);
				commandProcessor.processException(device,command,ex);
			}
		}

	}
	public static void main(String args[]) {

	}
}
