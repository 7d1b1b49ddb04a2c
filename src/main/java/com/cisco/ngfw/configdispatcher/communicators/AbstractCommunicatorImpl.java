/*
 * Wraps one messaging-layer handler, with a connected flag, for the communicator classes built on
 * it. connect, disconnect and sendMsg pass through to that handler, and only connect and
 * disconnect update the flag that isConnected reports.
 */
package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messages.MessageType;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * AbstractCommunicatorImpl is the parent class of all the Communicator
 * implementation classes.
 */
public abstract class AbstractCommunicatorImpl extends TriggerQWriter
{
	private static final Logger logger = Logger
			.getLogger(AbstractCommunicatorImpl.class);

	private CommunicationInterface messageLayerCommunicationHandler;
	/**
	 * Volatile so a connect on one thread is seen by isConnected on another; connect() sets
	 * it and a successful disconnect() clears it.
	 */
	protected volatile boolean connected = false;

	/**
	 * With this constructor the handler stays null until setMessageLayerCommunicationHandler is
	 * called from this package, so that call must come before connect, disconnect or sendMsg.
	 */
	public AbstractCommunicatorImpl(BlockingDeque<ResponseTrigger> responseQ) {
		super(responseQ);
	}

	public AbstractCommunicatorImpl(BlockingDeque<ResponseTrigger> responseQ,
			CommunicationInterface messageLayerCommunicationHandler) {
		super(responseQ);
		this.messageLayerCommunicationHandler = messageLayerCommunicationHandler;
	}

	
	public boolean connect() {
		// The flag takes the handler's result, so a failed connect also leaves it false.
		connected = messageLayerCommunicationHandler.connect();
		return connected;
	}

	
	public boolean disconnect() {
		boolean disconnected = messageLayerCommunicationHandler.disconnect();
		// A failed disconnect leaves the flag as it was.
		if (disconnected) {
			connected = false;
		}
		return disconnected;
	}

	
	public boolean sendMsg(MessageType message) {
		return messageLayerCommunicationHandler.sendMsg(message);
	}

	void setMessageLayerCommunicationHandler(
			CommunicationInterface communicationHandler) {
		this.messageLayerCommunicationHandler = communicationHandler;

	}

	/**
	 * Unlike connect and disconnect, this and disconnectFromMessagingLayer leave the connected
	 * flag unchanged, so isConnected does not reflect them.
	 */
	public boolean connectToMessagingLayer() {
		return messageLayerCommunicationHandler.connect();
	}

	public boolean disconnectFromMessagingLayer() {
		return messageLayerCommunicationHandler.disconnect();
	}

	public CommunicationInterface getMessageLayerCommunicationHandler() {
		return messageLayerCommunicationHandler;
	}

	public boolean isConnected() {
		return connected;
	}
}
