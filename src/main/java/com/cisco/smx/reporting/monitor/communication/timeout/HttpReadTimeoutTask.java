package com.cisco.smx.reporting.monitor.communication.timeout;

import com.cisco.smx.reporting.monitor.communication.CommandProcessorInterface;
import com.cisco.smx.reporting.monitor.communication.CommunicationException;

import java.util.TimerTask;

import model.Model;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task that ends a pending device read once its deadline passes. It holds only the session;
 * device, command and processor are read from session attributes when it fires.
 */
public class HttpReadTimeoutTask extends TimerTask {
	
	private IoSession ioSession;
	private static Logger logger = LoggerFactory
			.getLogger(HttpReadTimeoutTask.class);
	
	public HttpReadTimeoutTask(IoSession session){
		ioSession = session;
	}

	public long getSessionID() {
		return ioSession.getId();
	}
	
	//When the timer expires it will be closing the session here
	//If the ioSession has idle status then its definitely a read timeout
	//If the ioSession is not in idle mode then also it will trim as the response is sending after the timeout period of time(Very very slow communication(Very bad))
	//If the ioSession is not connected then also there is no chance of getting response as the connection is closed without intimation
	public void run() {
		// All three attributes must be set before the timer fires; a missing DEVICE attribute
		// fails at the hostname lookup in the log line below.
		Model.Device device = (Model.Device) ioSession.getAttribute("DEVICE");
		String command = (String) ioSession.getAttribute("DEVICE_COMMAND_STRING");
		CommandProcessorInterface commandProcessor = (CommandProcessorInterface) ioSession.getAttribute("DEVICE_COMMAND_PROCESSOR");
		logger.error(HttpReadTimeoutTask.class.getName(), " Timeout initiated for device [" + device.getHostname() + " ]");
		if (ioSession.isReaderIdle()) {
			logger.error(HttpReadTimeoutTask.class.getName(), " Device ["+device.getHostname()+" ] has been idle. Hence timing out");
			// The session is closed before the processor is told, so any late response on this
			// session cannot be delivered after the timeout has been reported.
			ioSession.close(true);
			if (commandProcessor != null) {
				commandProcessor.processException(device, command,
						new CommunicationException(CommunicationException.CommunicationExceptionEnum.READ_TIMEOUT, ""));
			}
		} else if (ioSession.isConnected()) {
			logger.error(HttpReadTimeoutTask.class.getName(), " Device ["+device.getHostname()+" ] is sending very slow response. Hence timing out");
			// Still connected but not idle means data trickles in too slowly; the session is
			// closed as if it were idle.
			ioSession.close(true);
			if (commandProcessor != null) {
				commandProcessor.processException(device, command,
						new CommunicationException(CommunicationException.CommunicationExceptionEnum.READ_TIMEOUT, ""));
			}
		} else {
			// The connection is already gone, so there is nothing to close; only the timeout is
			// reported.
			logger.error(HttpReadTimeoutTask.class.getName(), " Device ["+device.getHostname()+" ] has disconnected without notice.");
			if (commandProcessor != null) {
				commandProcessor.processException(device, command,
						new CommunicationException(CommunicationException.CommunicationExceptionEnum.READ_TIMEOUT, ""));
			}
		}
		
	}

}
