/*
 * Base for messaging patterns, holding the channel name, role, a map of configured property values
 * and one socket created on first use, all drawn from the process-wide MQWrapper. Subclasses
 * create the socket in connectEndpoint, release and null it in disconnectEndpoint, and use the map
 * for endpoint lookups.
 */
package com.cisco.ngfw.messagelayer;

import java.util.HashMap;

import org.apache.log4j.Logger;

import com.cisco.ngfw.messagelayer.MsgLayer.CHANNEL_PROPERTY;
import com.cisco.ngfw.messagelayer.MsgLayer.ROLE;

public abstract class MsgPattern {
		protected static final Logger logger=
				Logger.getLogger(MsgPattern.class);
		protected String m_name;
		protected HashMap<MsgLayer.CHANNEL_PROPERTY, String> m_endpoints;
		protected ROLE m_role;
		protected MQWrapper m_mqptr;
		protected Object m_socket; 
		
		public MsgPattern(String chName, ROLE channelRole) {
			m_name = chName;
			m_role = channelRole;
			m_mqptr = null;
			m_socket = null;
			m_endpoints = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();
			m_mqptr = MQWrapper.getInstance();
		}
		
		protected abstract void connectEndpoint();
		
		protected abstract void disconnectEndpoint();
		
		abstract public int setProperty(CHANNEL_PROPERTY prop, String prop_val);

		abstract public String getProperty(CHANNEL_PROPERTY prop);
		
		abstract public int send(Message msg);

		abstract public Message receive(long timeout);
		
		public Boolean isValidEndpt(String endptName) {
			return(endptName.contains("*") ? false:true);
		}
		
		public Object getSocket(){
			return m_socket;
		}
}
