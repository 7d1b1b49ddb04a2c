/*
 * Timer task that checks a connect attempt once its deadline has passed. A connected future is
 * left alone; otherwise the attempt is cancelled and the processor receives a CONNECT_TIMEOUT
 * exception.
 */
package com.cisco.smx.reporting.monitor.communication.timeout;

import com.cisco.smx.reporting.monitor.communication.CommandProcessorInterface;
import com.cisco.smx.reporting.monitor.communication.CommunicationException;

import java.util.TimerTask;

import model.Model;

import org.apache.mina.core.future.ConnectFuture;

/**
 * Reports a request whose connection to the device was not made in time, or failed, to its
 * command processor.
 */
public class HttpConnectionTimeoutTask extends TimerTask {

    private final Model.Device device;
    private final String command;
    private final CommandProcessorInterface commandProcessor;
    private final ConnectFuture connectFuture;

    public HttpConnectionTimeoutTask(Model.Device device, String command, CommandProcessorInterface commandProcessor,
            ConnectFuture connectFuture) {
        this.device = device;
        this.command = command;
        this.commandProcessor = commandProcessor;
        this.connectFuture = connectFuture;
    }

    @Override
    public void run() {
        if (connectFuture.isConnected()) {
            return;
        }
        // Taken before cancel() so that the cause of an attempt that has already failed is kept in
        // the reported exception.
        Throwable failure = connectFuture.getException();
        connectFuture.cancel();
        if (commandProcessor != null) {
            // The code is CONNECT_TIMEOUT either way: with a cause the message adds its text, and
            // without one it is just CONNECT_TIMEOUT. Without a processor, the attempt is still
            // cancelled.
            commandProcessor.processException(device, command, failure == null
                    ? new CommunicationException(CommunicationException.CommunicationExceptionEnum.CONNECT_TIMEOUT, "")
                    : new CommunicationException(CommunicationException.CommunicationExceptionEnum.CONNECT_TIMEOUT, failure));
        }
    }
}
