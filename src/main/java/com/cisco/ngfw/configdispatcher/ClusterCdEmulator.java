/*
 * Emulates a peer config dispatcher for cluster tests. Tests queue MessageType objects, and a
 * background thread takes each one, sleeps for its delay and sends it over a CommunicationHandler
 * bound to the given CD server channel. init() connects the handler and starts that thread, and
 * stopReader() ends it. Helpers copy a response and set its sender node id so that it looks like a
 * reply from slave node 1 or 2. Incoming messages are accepted and ignored.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.MessageType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Emulator to test the Cluster part of the Config Dispatcher (CD)
 */
public class ClusterCdEmulator implements MsgHandler {

	/**
	 * Pairs a message with the delay in milliseconds to wait before sending it; the default is
	 * 200.
	 */
	private class TimedMessageWrapper {
		final private MessageType message;

		public MessageType getMessage() {
			return message;
		}

		public int getSleepTime() {
			return sleepTime;
		}

		private int sleepTime = 200;

		public TimedMessageWrapper(MessageType message) {
			this.message = message;
		}

		public TimedMessageWrapper(MessageType message, int sleepTime) {
			this.message = message;
			this.sleepTime = sleepTime;
		}

	}
	private final static Logger logger = Logger
			.getLogger(ClusterCdEmulator.class);

	/**
	 * ArrayBlockingQueue.add throws IllegalStateException when the queue is full, so at most 20
	 * messages can wait at once; a 21st add fails instead of blocking.
	 */
	private static final int CAPACITY = 20; // size the queue to 20 elements

	private BlockingQueue<TimedMessageWrapper> outgoingMessageQ = new ArrayBlockingQueue<TimedMessageWrapper>(CAPACITY);

	private CommunicationHandler ch;
	private final String cdServerChannel;
	private volatile boolean stopReader;
	private volatile Thread reader = null;

	/**
	 * The one channel serves both as the dealer endpoint and as the route for every outgoing
	 * message name set in init().
	 */
	public ClusterCdEmulator(final String cdServerChannel) {
		this.cdServerChannel = cdServerChannel;
	}

	/**
	 * Connects, then creates and starts the reader thread. It must be called once only: a second
	 * call keeps the same Thread, and starting a Thread twice throws IllegalThreadStateException.
	 */
	public synchronized void init() {
		final Map<MsgLayer.CHANNEL_PROPERTY, String> peer = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();
		final Map<MsgLayer.CHANNEL_PROPERTY, String> own = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();

		peer.put(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT,
				cdServerChannel);

		ch = new CommunicationHandler(peer, own);

		final HashMap<String, String> msgChannelMap = new HashMap<String, String>();

		msgChannelMap.put("Cluster-App-Conf-Apply-Response",
				cdServerChannel);
		msgChannelMap.put(
				"Cluster-App-Conf-Finalize-Response",
				cdServerChannel);
		msgChannelMap.put(
				"Cluster-App-Conf-Rollback-Response",
				cdServerChannel);
		msgChannelMap.put("Cluster-Register-Heartbeat", cdServerChannel);
		msgChannelMap.put("Cluster-App-Sync-Timeout",
				cdServerChannel);
		msgChannelMap.put("Cluster-Hold-Request-Abort",
				cdServerChannel);
		msgChannelMap.put("Cluster-App-Sync-Done-Response",
				cdServerChannel);
		msgChannelMap.put("Cluster-Hold-Request-Timeout",
				cdServerChannel);
		msgChannelMap.put("Start-Config-Sequence",
				cdServerChannel);
		msgChannelMap.put("Cluster-App-Conf-Apply-Request",
				cdServerChannel);
		msgChannelMap.put("Cluster-App-Conf-Finalize-Request",
				cdServerChannel);
		msgChannelMap.put(
				"Cluster-App-Conf-Rollback-Request",
				cdServerChannel);
		msgChannelMap.put("End-Config-Sequence",
				cdServerChannel);
		msgChannelMap.put("Cluster-Node-State-Event",
				cdServerChannel);

		ch.setMsgChannelMap(msgChannelMap);

		ch.connect();

		initReader();
		startReader();
	}

	/**
	 * Clears the stop flag and creates the thread only if none exists yet; the thread does not run
	 * until startReader().
	 */
	public synchronized void initReader() {
		stopReader = false;

		if (reader == null) {

			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					// The flag is checked once per message. interrupt() wakes take() or sleep(),
					// and the swallowed InterruptedException sends control back to this check. A
					// message taken just before an interrupt during sleep is dropped, not sent.
					while (stopReader == false) {
						// will keep running as long as stopReader is false
						try {
							final TimedMessageWrapper timedMessageWrapper = outgoingMessageQ
									.take();
							logger.debug("Trying to emulate messages from peer CD"
									+ "\n"
									+ StringUtils.getPrintableMessage(
											timedMessageWrapper.getMessage(),
											""));
							// The delay counts from when the message leaves the queue. For
							// example, three 300 ms messages queued together go out about 300, 600
							// and 900 ms after the reader starts taking them.
							Thread.sleep(timedMessageWrapper.getSleepTime());
							ch.sendMsg(timedMessageWrapper.getMessage());
						} catch (InterruptedException e) {
						}
					}
				}
			};
			reader = new Thread(runnable);
		}
	}

	public synchronized void startReader() {

		reader.start();
	}

	/**
	 * Sets the flag, interrupts the blocked take() or sleep(), then waits for the thread to end.
	 * Exceptions from join() are ignored.
	 */
	public  void stopReader() {
		stopReader = true; // signal thread to stop running
		reader.interrupt(); // interrupt the reader which will be in a blocking
							// queue
		try {
			reader.join(); // wait for the read to finish
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the 200 ms default delay.
	 */
	public void addMessage(MessageType message) {
		outgoingMessageQ.add(new TimedMessageWrapper(message));
	}

	public void addMessage(TimedMessageWrapper timedMessageWrapper) {
		outgoingMessageQ.add(timedMessageWrapper);
	}

	public void addMessage(MessageType message, int sleepTime) {
		addMessage(new TimedMessageWrapper(message, sleepTime));
	}

	/**
	 * Queues the messages with 300 ms between sends. When the flag is set, the same second message
	 * object is queued again, so the peer gets two identical copies.
	 */
	public void sendStartConfigSeqMessages(MessageType firstMessage,
			MessageType secondMessage,
			boolean wantToSendAppConfigApplyRequestTwiceToASlave) {
		addMessage(new TimedMessageWrapper(firstMessage, 300));
		addMessage(new TimedMessageWrapper(secondMessage, 300));

		// intentionally sending the 2nd msg twice to test discard of duplicate
		// msg.
		if (wantToSendAppConfigApplyRequestTwiceToASlave) {
			addMessage(new TimedMessageWrapper(secondMessage, 300));
		}
	}

	/**
	 * Builds fresh from and to addresses so that changing the copy's node id does not alter the
	 * original. Both addresses must be non-null, or the getter calls throw NullPointerException.
	 */
	public MessageType cloneMessage(MessageType message) {

		MessageType clone = new MessageType();
		clone.setContent(message.getContent());
		clone.setContentLength(message.getContentLength());

		clone.setContentType(message.getContentType());
		AddressType from = new AddressType();
		from.setClientId(message.getFrom().getClientId());
		from.setNodeId(message.getFrom().getNodeId());
		from.setInstanceId(message.getFrom().getInstanceId());
		clone.setFrom(from);
		clone.setMessageId(message.getMessageId());
		clone.setMsgHandle(message.getMsgHandle());
		clone.setName(message.getName());
		clone.setTimestamp(message.getTimestamp());

		AddressType to = new AddressType();
		to.setClientId(message.getTo().getClientId());
		to.setNodeId(message.getTo().getNodeId());
		to.setInstanceId(message.getTo().getInstanceId());

		clone.setTo(to);

		return clone;
	}

	/**
	 * Node 1 always gets a copy. Node 2 also gets one only when deviceMode is 3 and no failure is
	 * wanted; for example, (response, 3, true) queues just the node 1 copy.
	 */
	public void emulateResponseFromSlaves(MessageType response,
			int deviceMode,
			boolean failCommitOnOneOfTheSlaves) {
		cloneMessages(response, 1);

		// in device mode 3 a second node answers too, unless a failure is wanted
		if ((deviceMode == 3)
				&& (!failCommitOnOneOfTheSlaves)) {
			cloneMessages(response, 2);
		}
	}

	public void emulateResponseFromSlaves(MessageType response) {
		cloneMessages(response, 1);
	}

	/**
	 * The node id is set on the copy's sender address only; the response passed in is left
	 * unchanged.
	 */
	public void cloneMessages(MessageType response, final int nodeId) {
		MessageType clone;
		clone = cloneMessage(response);
		clone.getFrom().setNodeId(nodeId);
		addMessage(clone);
	}

	@Override
	public boolean handle(MessageType message) {
		return true;
	}

	/**
	 * Drops messages still waiting in the queue. A message the reader has already taken and is
	 * sleeping on is still sent.
	 */
	public void reset() {
		outgoingMessageQ.clear();
	}

}
