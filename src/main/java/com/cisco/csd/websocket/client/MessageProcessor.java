/*
 * Drains a shared queue of text messages on its own thread and hands each one to a
 * TextMessageHandler bound to the client endpoint. The producer ends the loop by putting an empty
 * string, which still reaches the handler before the thread returns.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageProcessor implements Runnable {

	private TextMessageHandler textMessageHandler;
	private BlockingQueue<String> cdxMessages = new LinkedBlockingQueue<>();

	public MessageProcessor(BlockingQueue<String> cdxMessages, WebsocketClientEndpoint clientEndPoint) {
		this.cdxMessages = cdxMessages;
		this.textMessageHandler = new TextMessageHandler(clientEndPoint);
	}

	@Override
	public void run() {
		try {
			while (true) {
				LogUtil.info(MessageProcessor.class, "Waiting in the MessageProcessor for any new Message from CDX");
				// take blocks until a message arrives, so the loop waits without spinning; an
				// interrupt during the wait lands in the catch below.
				String cdxMessage = cdxMessages.take();
				LogUtil.info(MessageProcessor.class, "Received a new message to be processed");
				// An empty message is the poison pill that stops this thread
				if ("".equals(cdxMessage)) {
					LogUtil.info(MessageProcessor.class,
							"Poision Pill received.Probably the CDX/SSE component disconnected or User has disabled CSD feature."
									+ "Exiting the textMessage Listener thread");
					// The handler also receives the empty string, so it can react to the shutdown
					// before this thread exits.
					this.textMessageHandler.handleMessage(cdxMessage);
					return;
				} else if (cdxMessage.equalsIgnoreCase("Server recived connection")) {
					LogUtil.info(MessageProcessor.class, "Handshake message : " + cdxMessage
							+ " received from CDX. Skipping this message for further processing. Wait for new message");
					continue;
				}
				this.textMessageHandler.handleMessage(cdxMessage);
			}
		} catch (InterruptedException e) {
			LogUtil.error(MessageProcessor.class, e.getMessage());
			// Wrapping the interrupt ends run, and the thread, with an unchecked exception instead
			// of resuming the wait.
			throw new RuntimeException(e);
		}
	}
}
