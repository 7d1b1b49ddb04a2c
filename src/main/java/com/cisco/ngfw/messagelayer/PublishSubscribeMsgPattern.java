/*
 * Implements publish-subscribe messaging over an MQWrapper endpoint opened lazily on the first
 * send or receive. Properties gathered before that point, the publisher endpoint address and the
 * subscriber's filter list, decide how connectEndpoint sets the endpoint up. Afterwards the
 * address is frozen, while filters are still pushed straight to the live endpoint. Publishers may
 * only send and subscribers only receive, and disconnectEndpoint drops the endpoint so a later
 * call reconnects.
 */
package com.cisco.ngfw.messagelayer;

import java.util.Vector;

public class PublishSubscribeMsgPattern extends MsgPattern {

	/**
	 * Filters in the order they were added, with no duplicates; setProperty keeps this list and
	 * the live endpoint's filters in step.
	 */
	private Vector<String> m_filters = new Vector<String>();

	public PublishSubscribeMsgPattern(String channelName,
			MsgLayer.ROLE channelRole) {
		super(channelName, channelRole);
	}

	/**
	 * Returns the backing list itself, not a copy.
	 */
	public Vector<String> getFilters () {
		return m_filters;
	}


	@Override
	protected void connectEndpoint() {

		if (m_socket == null) {
			if (m_role == MsgLayer.ROLE.PUBLISHER) {
				m_socket = m_mqptr.createEndpt(1);
				m_mqptr.registerSender(m_socket, m_endpoints.get
						(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT));
			} else if (m_role == MsgLayer.ROLE.SUBSCRIBER) {
				m_socket = m_mqptr.createEndpt(2);
				// With no filters, a single empty-string filter is set; setProperty removes it
				// again when the first real filter arrives.
				if (m_filters.size() == 0) {
					String defaultFilter = "";
					
					m_mqptr.setOption (m_socket, MQWrapper.OPTION.FILTER, defaultFilter);
				} else {
					for (int i = 0; i < m_filters.size(); i++) {
						m_mqptr.setOption (m_socket, MQWrapper.OPTION.FILTER,
								m_filters.get(i));
					}
				}
				m_mqptr.registerReceiver(m_socket, m_endpoints.get
						(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT));
			} else {
				throw new IllegalArgumentException ("Invalid Role specified: " +
						m_role.toString());
			}
		}

	}

	@Override
	public int setProperty(MsgLayer.CHANNEL_PROPERTY prop, String propVal) {
		// The endpoint cannot change once connected; filters still can
		if ((m_socket != null) &&
				(prop == MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT)) {
			// A rejected change is reported as -1, not as an exception.
			return -1;
		}

		if(prop == MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT) {
			if (!isValidEndpt (propVal)) {
				throw new IllegalArgumentException ("Invalid Endpoint : " +
						propVal);
			} else {
				m_endpoints.put (prop, propVal);
			}
		} else if ((prop == MsgLayer.CHANNEL_PROPERTY.PUB_SUB_SUBSCRIBE_FILTER) &&
				(m_role == MsgLayer.ROLE.SUBSCRIBER)){
			// Duplicates are refused before the endpoint is touched, so each filter is set on it
			// at most once.
			if (m_filters.contains(propVal)) {
				throw new IllegalArgumentException ("Filter already exists: " +
						propVal);
			} else {
				if (m_socket != null) {
					// Drop the default empty-string filter set at connect when no filters existed
					if (m_filters.size() == 0)
						m_mqptr.setOption (m_socket, MQWrapper.OPTION.RMFILTER, "");
					m_mqptr.setOption (m_socket, MQWrapper.OPTION.FILTER, propVal);
				}
				m_filters.add(propVal);
				logger.debug("Subscribed to filter " + propVal);
			}
		} else if ((prop == MsgLayer.CHANNEL_PROPERTY.PUB_SUB_UNSUBSCRIBE_FILTER) &&
				(m_role == MsgLayer.ROLE.SUBSCRIBER)){
			if (!m_filters.contains(propVal)) {
				throw new IllegalArgumentException ("Cannot remove unset filter: " +
						propVal);
			} else {
				// The filter leaves the list whether or not the endpoint is connected; the
				// endpoint is told only if it exists.
				m_filters.remove(propVal);
				if (m_socket != null)
					m_mqptr.setOption (m_socket, MQWrapper.OPTION.RMFILTER, propVal);
				logger.debug("Unsubscribed to filter " + propVal);
			}
		} else {
			// Filter keys sent by a PUBLISHER also end up here, as does any other key.
			throw new IllegalArgumentException ("Invalid property - cannot be set : " +
					propVal);
		}

		return 0;
	}

	@Override
	public String getProperty(MsgLayer.CHANNEL_PROPERTY property) {
		if (property == MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT) {
			return m_endpoints.get (property);
		} else {
			throw new IllegalArgumentException ("Invalid property queried");
		}
	}

	@Override
	public int send(Message msg) {

		if (m_role == MsgLayer.ROLE.SUBSCRIBER) {
			throw new IllegalArgumentException ("send() Operation NOT" +
					" permitted for SUBSCRIBER");
		}

		// The first send connects, so the publisher endpoint must be set through setProperty
		// before it.
		if (m_socket == null)
			connectEndpoint();

		return m_mqptr.send (m_socket, msg);
	}

	@Override
	public Message receive(long timeout) {

		if (m_role == MsgLayer.ROLE.PUBLISHER) {
			throw new IllegalArgumentException ("receive() Operation NOT" +
					" permitted for PUBLISHER");
		}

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
