/*
 * Wraps one process-wide ZeroMQ context behind a lazily created singleton and converts between
 * Message objects and ZeroMQ multipart messages. Patterns get the instance, create sockets from
 * it, set identity or subscription options, then bind with registerSender or connect with
 * registerReceiver before exchanging messages. Each message part travels as one frame, and
 * received frames are decoded with the platform default charset. If creating the context fails,
 * getInstance returns null instead of throwing.
 */
package com.cisco.ngfw.messagelayer;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

public class MQWrapper {
	private static final Logger logger = Logger.getLogger(MQWrapper.class);
	private ZContext m_context;
	public enum OPTION {
		FILTER, RMFILTER, IDENTITY
	}
	
	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile MQWrapper m_wrapperInstance;
	private MQWrapper() 
			throws NullPointerException {
		m_context = new ZContext();
		if (m_context == null) {
			throw new NullPointerException ("Failed to create ZeroMQ Context");
		}

		// Setup ZMQ Specific context Properties.
		m_context.setIoThreads(1);
		m_context.setLinger(0);

	}
	
	public static MQWrapper getInstance() {
		// double checked locking - First check without acquiring lock
		if (null == m_wrapperInstance) {
			// Acquire lock for making instance
			synchronized(MQWrapper.class) {
				// Check again as multiple threads may have come here
				if (null == m_wrapperInstance) {
					try {
						m_wrapperInstance = new MQWrapper();
					} catch (Exception e) {
						logger.error("MessageQueue initialization failed.");
						// The field stays null, so a later call tries to create the context again.
						return null;
					}
				}
			}
		}
		return m_wrapperInstance;
	}

	public Object createEndpt(int channelType) {
		return m_context.createSocket(channelType);
	}

	public void deleteEndpt(Object socket) {
		if (socket == null) {
			throw new IllegalArgumentException("ZeroMQ socket is NULL");
		}
		m_context.destroySocket((ZMQ.Socket) socket);
	}

	public void setOption(Object socket,
			OPTION option, String optionVal) {
		if (socket == null || optionVal == null) {
			throw new IllegalArgumentException("Socket/optionVal is NULL");
		}
		// FILTER and RMFILTER add or remove subscription prefixes and only matter on subscriber
		// sockets, while IDENTITY must be set before connect or bind to take effect.
		switch(option) {
			case FILTER:
				((ZMQ.Socket)socket).subscribe(optionVal.getBytes());
				break;
			case RMFILTER:
				((ZMQ.Socket)socket).unsubscribe(optionVal.getBytes());
				break;
			case IDENTITY:
				((ZMQ.Socket)socket).setIdentity(optionVal.getBytes());
				break;
			default:
				throw new IllegalArgumentException("Socket option " + 
					option + " is Unsupported");
		}
	}

	/**
	 * Named by its role in the patterns: the sender side binds and owns the address, and the
	 * receiver side connects, whichever way data actually flows.
	 */
	public void registerSender(Object socket,
			String endptName) {
		logger.info("Attempting to register endpoint sender" + endptName);
		if (socket == null || endptName == null) {
			throw new IllegalArgumentException("Socket/endpointName is NULL");
		}
		((ZMQ.Socket) socket).bind(endptName);
		logger.debug("Finished binding server to socket " +endptName);

	}

	public void registerReceiver(Object socket,
			String endptName) {
		logger.info("Attempting to register receiver " + endptName);
		if (socket == null || endptName == null) {
			throw new IllegalArgumentException("Socket/endpointName is NULL");
		}
		((ZMQ.Socket) socket).connect(endptName);
		logger.debug("Finished connecting receiver to socket " +endptName);

	}

	/**
	 * Returns the part count of msg, or -1 for a null socket or message. A part that cannot be
	 * added is logged and skipped but still counted, so a subject plus two payload parts returns
	 * 3, and callers subtract the frames they put in front.
	 */
	public int send(Object socket, Message msg) {
		if (socket == null || msg == null) {
			return -1;
		}
		ZMQ.Socket zsocket = (ZMQ.Socket)socket;	
		ZMsg zmsg = new ZMsg();
		for (int i = 0; i < msg.getnumParts(); i++){
			try {
				zmsg.addString(msg.getPayloadAtIndex(i));
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		zmsg.send(zsocket);		
		return msg.getnumParts();
	}

	/**
	 * A timeout of 0 or -1 starts with a blocking read; a positive timeout first tries a
	 * non-blocking read and then polls for that long. Values below -1 return null.
	 */
	public Message receive(Object socket,
			long timeout) {

		ZMQ.Socket zsocket = null;
		if (socket == null || timeout < -1) {
			return null;
		}
		zsocket = (ZMQ.Socket)socket;
		
		int flags = 0;
		if (timeout > 0) {
			flags = ZMQ.DONTWAIT;
		}

		// Holds the received message
		Message msg = null;

		try {
			// Receive message, without waiting when a timeout is given
			ZMsg multipartMsg = ZMsg.recvMsg(zsocket, flags);

			// With a timeout of 0, an empty result from the blocking read ends here as null.
			if ((multipartMsg == null || multipartMsg.contentSize() == 0) && 
				(timeout == 0)) {
				return null;
			}
			
			// Nothing has arrived yet, so poll for the timeout (-1 waits with no limit), then read
			// without waiting while the socket reports more frames, appending each batch to msg.
			if ((timeout != 0) && 
				(multipartMsg == null || multipartMsg.contentSize() == 0)) {
				ZMQ.Poller poller = new ZMQ.Poller(1);
		        ZMQ.PollItem pollItem= new ZMQ.PollItem(zsocket,
		        	ZMQ.Poller.POLLIN);
		        poller.register(pollItem);
		        if (poller.poll(timeout)== 1 && pollItem.isReadable()) {
		        	boolean more = true;
		        	while(more) {
						multipartMsg = ZMsg.recvMsg(zsocket, ZMQ.DONTWAIT);
						if (multipartMsg.contentSize() != 0)
							msg = processMultipartMsg (msg, multipartMsg);	
					more = zsocket.hasReceiveMore();
					}
		        }
		        poller.unregister(zsocket);
			}
			else if (!multipartMsg.isEmpty()  && multipartMsg.contentSize() != 0) {
				msg = processMultipartMsg(msg, multipartMsg);
			}
			// Frames without data are skipped during conversion, so three frames with an empty
			// middle one give two parts and trigger this log.
			if (msg != null && msg.getnumParts() != multipartMsg.size()) {
				logger.error("Mulitpart message received less than number of "
					+ "parts  processed " + msg.getnumParts() + " recvd " +
					multipartMsg.size());
			}
			return msg;
		} catch (Exception e) {
			logger.error(e);
			return null;
		}

	}

	/**
	 * Builds a new Message holding the parts of msg followed by the non-empty frames and leaves
	 * msg unchanged. For example, msg with 2 parts and frames [a, empty, b] gives 4 parts: the 2
	 * old ones, then a and b.
	 */
	private Message processMultipartMsg (Message msg, ZMsg multipartMsg) {
		
		// A message with no content returns msg as it is, which may be null.
		if (multipartMsg.contentSize() == 0) {
			logger.error("Empty multipartMsg received");
			return msg;
		}
		Message copyMsg = new Message(0);
		int pos = 0;
		// If already parts received, copy that.
		if (msg != null)  {
			copyMsg = new Message(msg);
			pos = msg.getnumParts();
		}
		Iterator<ZFrame> itr = multipartMsg.iterator();
		while (itr.hasNext()) {
			ZFrame frame = itr.next();
			if(!frame.hasData()) {
		    logger.error("Empty frame received");
		    continue;
			}
			copyMsg.insertPart(pos++, new String(frame.getData()));
		}
		return copyMsg;
	}

}
