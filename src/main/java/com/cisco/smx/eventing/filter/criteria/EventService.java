package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An object which represents the combination
 * of service (port/protocol) offered by a node/service.
 *
 * This class defines the EventService object as a group
 * of ports over a single protocol. The protocol value is
 * stored in its decimal value, e.g. 6 for TCP, 17 for UDP
 * etc.
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlRootElement(name="EventService")
public class EventService implements EventFieldMatcher {
	/**
	 * Nothing in the shown code checks for UNSPECIFIED, so -1 is compared like any other port.
	 */
	public static final int UNSPECIFIED = -1;
	private static final long serialVersionUID = 1L;
	
	protected int startPort;
	protected int endPort;
	protected int protocol;
	
	/**
	 * No arg constructor for the EventService object
	 */
	public EventService() {
		
	}

	public EventService(int port, int protocol) {
		this(port, port, protocol);
	}
	
	/**
	 * Defines the service combination by using its
	 * protocol and the range of ports applicable to the
	 * protocol. A port range can also define the single
	 * port if both start and end ports are same.
	 * @param startPort the first port of the range
	 * @param endPort the last port of the range
	 * @param protocol the protocol number
	 */
	public EventService(int startPort, int endPort, int protocol) {
		this.startPort = startPort;
		this.endPort = endPort;
		this.protocol = protocol;
	}

	public int getProtocol() {
		return protocol;
	}

	public int getPort() {
		return startPort;
	}

	public int getStartPort() {
		return startPort;
	}

	public int getEndPort() {
		return endPort;
	}

	@Override
	public String toString() {
		if (startPort == endPort)
			return protocol + "/" + String.valueOf(startPort); 
		else
			return protocol + "/" + startPort + "-" + endPort;
	}

	@Override
	public int compareTo(EvField fld, EventCriteria.Op op) {
		
		// port fields are int fields and so this cast
		int l = ((IntEvField)fld).getIntValue();
		
		// Protocol is not compared here; only the port is matched against the inclusive range.
		if ( l >= startPort && l<= endPort)
			return 0;
		
		if (l < startPort) 
			return -1;
		
		return 1;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + endPort;
		result = prime * result + protocol;
		result = prime * result + startPort;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Protocol and both ports are compared, matching the fields used in hashCode.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EventService))
			return false;
		EventService other = (EventService) obj;
		if (endPort != other.endPort)
			return false;
		if (protocol != other.protocol)
			return false;
		if (startPort != other.startPort)
			return false;
		return true;
	}
	
	
}
