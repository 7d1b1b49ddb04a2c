/*
 * Implements request-reply messaging over one MQWrapper endpoint created lazily on the first send
 * or receive. The server endpoint address must be set beforehand, because once connected every
 * setProperty call is refused with -1. disconnectEndpoint clears the endpoint so the next call
 * reconnects. Both roles may send and receive.
 */
package com.cisco.ngfw.messagelayer;

public class RequestReplyMsgPattern extends MsgPattern {

	public RequestReplyMsgPattern(String channelName, MsgLayer.ROLE channelRole) {
		super(channelName, channelRole);
	}

	@Override
	protected void connectEndpoint() {
		// Repeat calls do nothing while an endpoint exists.
		if (m_socket == null) {
			if (m_role == MsgLayer.ROLE.REQ_CLIENT) {
				m_socket = m_mqptr.createEndpt(3);
				m_mqptr.registerReceiver(m_socket, m_endpoints.get
						(MsgLayer.CHANNEL_PROPERTY.REQ_REP_SERVER_ENDPOINT));
			} else if (m_role == MsgLayer.ROLE.REP_SERVER) {
				m_socket = m_mqptr.createEndpt(4);
				m_mqptr.registerSender(m_socket, m_endpoints.get
						(MsgLayer.CHANNEL_PROPERTY.REQ_REP_SERVER_ENDPOINT));
			} else {
				// A role outside the two request-reply roles fails here, at first use, not at
				// construction.
				throw new IllegalArgumentException ("Invalid Role specified: " +
						m_role.toString());
			}
		}

	}

	@Override
	public int setProperty(MsgLayer.CHANNEL_PROPERTY prop, String propVal){
		// Once connected, every property is frozen, including keys that would otherwise throw.
		if (m_socket != null) {
			return -1;
		} else {
			if(prop == MsgLayer.CHANNEL_PROPERTY.REQ_REP_SERVER_ENDPOINT) {
				if (!isValidEndpt (propVal)) {
					throw new IllegalArgumentException ("Invalid Endpoint : " +
							propVal);
				} else {
					m_endpoints.put (prop, propVal);
				}
			} else {
				throw new IllegalArgumentException ("Invalid property - cannot be set : " +
						propVal);
			}
		}

		return 0;
	}

	@Override
	public String getProperty(MsgLayer.CHANNEL_PROPERTY property) {
		if (property == MsgLayer.CHANNEL_PROPERTY.REQ_REP_SERVER_ENDPOINT) {
			return m_endpoints.get (property);
		} else {
			throw new IllegalArgumentException ("Invalid property queried");
		}
	}

	@Override
	public int send(Message msg) {
		if (m_socket == null)
			connectEndpoint();

		return m_mqptr.send (m_socket, msg);
	}

	@Override
	public Message receive(long timeout) {
		if (m_socket == null)
			connectEndpoint();

		return m_mqptr.receive(m_socket, timeout);
	}

	@Override
	protected void disconnectEndpoint() {
		if (m_socket != null) {
			m_mqptr.deleteEndpt(m_socket);
			m_socket = null;
		}
	}
}
