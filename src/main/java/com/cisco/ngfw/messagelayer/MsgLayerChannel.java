package com.cisco.ngfw.messagelayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.cisco.ngfw.messagelayer.MsgLayer.CHANNEL_PROPERTY;
import com.cisco.ngfw.messagelayer.MsgLayer.PATTERN;
import com.cisco.ngfw.messagelayer.MsgLayer.ROLE;

/**
 * User-facing channel; delegates to a pattern made by the factory for the chosen pattern and role.
 */
public class MsgLayerChannel{
	private String m_name;
	private PATTERN m_pattern;
	private ROLE m_role;
	private MsgPattern m_pvthandle;
	private static Logger logger = Logger.getLogger(MsgLayerChannel.class);
	// Messaging pattern user has used for this channel
	public MsgLayer.PATTERN getPattern() {
		return m_pattern;
	}
	
	// Role user has used for this channel
	public MsgLayer.ROLE getRole() {
		return m_role;
	}
	
	// do not want to provide default constructor
	private MsgLayerChannel(){}

	/**
	 * Creates a Messaging pattern object as per the channelPattern
	 * @param channelName
	 * @param channelPattern
	 * @param channelRole
	 */
	public MsgLayerChannel(String channelName, PATTERN channelPattern, ROLE channelRole){
		m_name = channelName;
		m_pattern = channelPattern;
		m_role = channelRole;
		m_pvthandle = null;
		MsgPatternFactory factory = null;
		factory = MsgPatternFactory.getInstance();

		//If factory returns null, then the channel is not created.
			m_pvthandle = factory.createMsgPattern(m_name, 
				m_pattern, m_role);
	}

	public void connectEndpoint() {
		m_pvthandle.connectEndpoint();
	}

	public void disconnectEndpoint() {
		m_pvthandle.disconnectEndpoint();
	}

	/**
	 * Sends out the message according to the pattern with the specified configuration.
	 * The incoming and the outgoing queue handler share a two-way channel from their own threads;
	 * its ZeroMQ socket serves one thread at a time, so send and receive take turns.
	 *  @param subject
	 *  @param msg
	 * @return
	 */
	public synchronized int send(String subject, Message msg){
		// Subject must be under 256 characters: 255 passes, 256 returns -1.
		if (subject == null || subject.length() >= 
			MsgLayer.SUBJECT_BUFFER_SIZE || msg == null){
			return -1;
		}
		// The subject goes in as part 0 and is removed after sending, so the caller gets its
		// message back unchanged.
		msg.insertPart(0, subject); 
		int ret =  m_pvthandle.send(msg);
		if(msg != null && m_pvthandle.m_name != null){
		String logString = msg.toString();
		String contentLessPayload = removeContentFromPayload(logString); 
		if(contentLessPayload != null){
			logger.debug(String.format("EndPoint: %s , Message Sent:\n %s  " , m_pvthandle.m_name, contentLessPayload));	
		}else{
			logger.debug(String.format("EndPoint: %s , Message Sent:\n %s  " , m_pvthandle.m_name, logString));
		}
		}
		// Returns ret - 1: sending subject plus 2 parts gives 3, returned as 2; -1 stays -1.
		if (msg.getnumParts() > 0) {	
			msg.removePart(0);
		}
		
		// Note: We return ret - 1, so we ensure, that return value
		// is same as number of actual frames sent, that is without
		// topic frame.
		return (ret > 0) ? (ret - 1):ret;
	}

	/**
	 * Receives a message, waiting as given by the timeout.
	 * @param timeout
	 * @return
	 */
	public synchronized Message receive(long timeout){
		// -1 means wait indefinitely; anything lower is refused before reaching the socket.
		if (timeout < -1) {
			return null;
		}
		
		Message msg = m_pvthandle.receive(timeout);
		// Logs at debug, with content elided only for recognised XML message names.
		if(msg != null && m_pvthandle.m_name != null ){
			String logString = msg.toString();
			String contentLessPayload = removeContentFromPayload(logString); 
			if(contentLessPayload != null){
				logger.debug(String.format("EndPoint: %s , Message Received:\n %s  " , m_pvthandle.m_name, contentLessPayload));	
			}else{
				logger.debug(String.format("EndPoint: %s , Message Received:\n %s  " , m_pvthandle.m_name, logString));
			}
			}
		return msg;
	}
	
	/**
	 * Sets a property of the message layer.
	 * @param prop
	 * @param prop_val
	 * @return
	 */
	public int setProperty(CHANNEL_PROPERTY prop, String prop_val){
		// A null value throws NullPointerException here; 256 characters or more returns -1.
		if(prop_val.length() >= MsgLayer.PROPERTY_BUFFER_SIZE){
			return -1;
		}
		return m_pvthandle.setProperty(prop, prop_val);
	}

	/**
	 * Gets a value of the requested property from the message layer.
	 * @param prop
	 * @return
	 */
	public String getProperty(CHANNEL_PROPERTY prop){
		return m_pvthandle.getProperty(prop);
	}
	
	public Object getZmqSocket(){
		return m_pvthandle.getSocket();
	}
	
	/**
	 * Returns null when no name matches, and the caller then logs the full text.
	 */
	private String removeContentFromPayload(String logString){
		Pattern patternName = Pattern.compile("<name>(.+?)</name>");
		Matcher matcherName = patternName.matcher(logString);
		if(matcherName.find()){
			String name = matcherName.group(1);
			if(name.matches("CONFIG_XML_REQUEST|CONFIG_XML_RESPONSE|" +
					"SHOW_XML_REQUEST|SHOW_XML_RESPONSE|LinaShowResponse|" +
					"CD-Message-Response")){
				// DOTALL lets content spanning lines be removed; the match is non-greedy, so each
				// block is removed separately.
				Pattern patternContent = Pattern.compile("<content>(.+?)</content>", Pattern.DOTALL);
				Matcher matcherContent = patternContent.matcher(logString);
				return matcherContent.replaceAll(""); 
			}
		}
		return null;
	}
}
