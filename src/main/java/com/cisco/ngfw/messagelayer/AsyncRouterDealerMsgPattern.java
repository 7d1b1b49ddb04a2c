package com.cisco.ngfw.messagelayer;

import java.util.HashMap;

import org.zeromq.ZMQ;

import com.cisco.ngfw.messagelayer.MsgLayer.CHANNEL_PROPERTY;
import com.cisco.ngfw.messagelayer.MsgLayer.ROLE;

/**
 * One DEALER socket per pattern; workers also share one ROUTER/DEALER proxy thread per channel
 * name.
 */
public class AsyncRouterDealerMsgPattern extends MsgPattern {
	/**
	 * Keyed by channel name, so a second worker on the same name reuses the running proxy instead
	 * of binding the endpoints again.
	 */
	private static final HashMap<String,MsgLayerProxy> m_proxyThreads = new HashMap<String,MsgLayerProxy>();
	private static final Object m_lock = new Object();
	public AsyncRouterDealerMsgPattern(String channelName, ROLE channelRole) {
		super(channelName, channelRole);
	}
		
	@Override
	protected void connectEndpoint() {
		
		// If the socket is not present, create a socket.
		if (m_socket == null) {
			m_socket = m_mqptr.createEndpt(ZMQ.DEALER);
			// If the socket is a client, connect it to the client endpoint.
			if (m_role == ROLE.ASYNC_DEALER_CLIENT) {
				// Set Random Identity
				Math.random();
				// Identity mixes name, thread id and a random number, so two clients on the same
				// channel get distinct ROUTER routes.
				String client_id = "";
				client_id = m_name + "_" +  Thread.currentThread().getId() + "_" + Math.random();
				
				m_mqptr.setOption(m_socket, MQWrapper.OPTION.IDENTITY, 
						client_id);
				logger.debug("Registering sender for " + 
						"ASYNC_DEALER_CLIENT on ASYNC_DEALER_CLIENT_ENDPOINT");
				m_mqptr.registerReceiver(m_socket, 
						m_endpoints.get(
								CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT));
			} else if (m_role == ROLE.ASYNC_DEALER_WORKER) {
				// Check-then-start must be atomic, or two workers could both try to bind the same
				// endpoints.
				synchronized (m_lock) {
					if (!m_proxyThreads.containsKey(m_name)) {
						ZMQ.Socket frontend = null;
						ZMQ.Socket backend = null;
						ZMQ.Socket capture = null;
						MsgLayerProxy proxyThread = null;

						// Create the Router side
						frontend = 
								(ZMQ.Socket)m_mqptr.createEndpt(ZMQ.ROUTER);

						// Create Dealer side	
						backend = 
								(ZMQ.Socket) m_mqptr.createEndpt(ZMQ.DEALER);

						logger.debug("Registering sender for " + 
								"proxy ROUTER on ASYNC_DEALER_CLIENT_ENDPOINT");

						// Bind the proxy router to the client endpoint
						m_mqptr.registerSender(frontend, 
								m_endpoints.get(
										CHANNEL_PROPERTY.
										ASYNC_DEALER_CLIENT_ENDPOINT));
						// Bind the proxy dealer to the worker endpoint
						logger.debug("Registering sender for " + 
								"proxy DEALER on ASYNC_DEALER_WORKER_ENDPOINT");
						// The worker endpoint must not contain "*"; the worker socket below
						// connects to this same address.
						m_mqptr.registerSender(backend, 
								m_endpoints.get(
										CHANNEL_PROPERTY.
										ASYNC_DEALER_WORKER_ENDPOINT));
						
						proxyThread = 
								new MsgLayerProxy(frontend, backend, capture);
						
						proxyThread.start();
						// Recorded only after start succeeds; if binding throws, no entry is made
						// and the next connect tries again.
						m_proxyThreads.put(m_name, proxyThread);
					}
					
					logger.debug("Registering receiver for ASYNC_DEALER_WORKER" +
						" on ASYNC_DEALER_WORKER_ENDPOINT");
					// Runs for every worker, including those reusing an existing proxy.
					m_mqptr.registerReceiver(m_socket,
						m_endpoints.get(CHANNEL_PROPERTY.
								ASYNC_DEALER_WORKER_ENDPOINT));
				}
			}
		}
	}

	@Override
	public int setProperty(CHANNEL_PROPERTY prop, String propVal) {
		// Client cannot register End Points if it is already connected.
		if (m_socket != null) {
			// Endpoints are fixed once the socket exists; changes would never reach the
			// connection.
			return -1;
		}
		
		// CHANNEL_PROPERTY setting as per role
		if (prop == CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT) {
			if (isValidEndpt(propVal) == false) {
				throw new IllegalArgumentException("Invalid Endpoint : " + 
						propVal);
			}
			m_endpoints.put(prop, propVal);
		} else if ((prop == CHANNEL_PROPERTY.ASYNC_DEALER_WORKER_ENDPOINT) &&
				(m_role == ROLE.ASYNC_DEALER_WORKER)) {
			if (isValidEndpt(propVal) == false) {
				throw new IllegalArgumentException("Invalid Endpoint : " + 
						propVal);
			}
			m_endpoints.put(prop, propVal);
		} else if (prop == CHANNEL_PROPERTY.READ_FIRST_PART_ONLY) {
			// Stored as text and read with Boolean.valueOf, so anything but "true" (any case)
			// means off.
			m_endpoints.put(prop, propVal);
		} else {
			throw new IllegalArgumentException("Invalid property - " +
					"cannot be set : ");
		}
		
		return 0;
	}

	@Override
	public String getProperty(CHANNEL_PROPERTY prop) {
		if (prop == CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT) {
			return m_endpoints.get(prop);
		} else if ((prop == CHANNEL_PROPERTY.ASYNC_DEALER_WORKER_ENDPOINT) &&
				(m_role == ROLE.ASYNC_DEALER_WORKER)) {
			return m_endpoints.get(prop);
		} else if (prop == CHANNEL_PROPERTY.READ_FIRST_PART_ONLY) {
			return m_endpoints.get(prop);
		} else {
			throw new IllegalArgumentException("Invalid property queried");
		}
	}

	@Override
	public int send(Message msg) {
		if (m_socket == null) {
			connectEndpoint();
		}
		
		// Insert Identity Frame if the Role is ASYNC_DEALER_WORKER
		// Identifier is removed again after sending
		int ret;
		// Without a handle the message goes out unchanged, so the ROUTER cannot route it to a
		// client.
		if (m_role == ROLE.ASYNC_DEALER_WORKER && msg != null) {
			AsyncRouterDealerMsgHandle handle = 
					
					(AsyncRouterDealerMsgHandle)msg.getHandle();
			if (handle != null) {
				msg.insertPart(0, handle.getIdentity());
				// The caller's message is altered only during the send; the identity part is
				// removed again afterwards.
				ret = m_mqptr.send(m_socket, msg);

				if (msg != null && msg.getnumParts() > 0) {	
					msg.removePart(0);
				}
			
			// Note: We return ret - 1, so we ensure, that return value
			// is same as number of actual frames sent, that is without
			// Identity frame.
			return (ret > 0) ? (ret - 1):ret;
			}
		}
		return m_mqptr.send(m_socket, msg);
	}

	@Override
	public Message receive(long timeout) {
		if (m_socket == null) {
			connectEndpoint();
		}
		Message msg = m_mqptr.receive(m_socket, timeout);
		// Only clients slice; workers need the full frame list to recover the identity.
		if (msg != null && m_role == ROLE.ASYNC_DEALER_CLIENT) {
			String value = getProperty(CHANNEL_PROPERTY.READ_FIRST_PART_ONLY);
			if(value != null && Boolean.valueOf(value) == true){
				// Slice the response so that only the first non-blank part
				// is returned.
				String response = null;
				// Example: parts ["", " ", "ok", "x"] return a new one-part message ["ok"]; the
				// handle is not carried over.
				for(int i=0; i < msg.getnumParts(); i++) {
					String msgPart = msg.getPayloadAtIndex(i);
					if ((msgPart != null) && !msgPart.trim().isEmpty()) {
						response = msgPart;
						break;
					}
				}
				if(response != null){
					Message modifiedMessage = new Message(0);
					modifiedMessage.insertPart(0, response);
					return modifiedMessage;
				}else{
					return msg;
				}
			}
		}
		
		// Remove first part (identity) and attach to the handle
		// if the Role is ROLE.ASYNC_DEALER_WORKER
		if (msg != null && m_role == ROLE.ASYNC_DEALER_WORKER && msg != null) {
			if (msg.getnumParts() > 0) {
				AsyncRouterDealerMsgHandle handle = 
						new AsyncRouterDealerMsgHandle();
				try {
					handle.setIdentity(msg.getPayloadAtIndex(0));
				} catch (Exception e) {
					logger.error(e);
					handle.setIdentity("");
				}
				// Expects identity then an empty delimiter; a one-part message would throw here.
				msg.removePart(0); //identity
				msg.removePart(0); //empty msg
				msg.setHandle(handle);
			}
		}
		
		return msg;
	}

	@Override
	protected void disconnectEndpoint() {
		if (m_socket != null) {
			m_mqptr.deleteEndpt(m_socket);
			m_socket = null;
		}
	}

}
