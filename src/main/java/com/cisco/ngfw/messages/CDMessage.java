/*
 * Message envelope whose constructors fill inherited MessageType fields through its setters,
 * storing the content type as the enum's name, such as "JSON".
 */
package com.cisco.ngfw.messages;

public class CDMessage extends MessageType{

	private static final long serialVersionUID = -1194998036491111543L;

	public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory|";
	
	public enum ContentTypeValue {
		XML, JSON;
	}
	
	/**
	 * Uses -1 as the timestamp when none is supplied.
	 */
	public CDMessage() {
		setTimestamp(-1);
	}


	/**
	 * A null msgContentType throws NullPointerException at name() before content or timestamp are
	 * set.
	 */
	public CDMessage(String name, String messageId, ContentTypeValue msgContentType, String content, long timeStamp) {
		setName(name);
		setMessageId(messageId);
		setContentType(msgContentType.name());
		setContent(content);
		setTimestamp(timeStamp);
	}
	
	public CDMessage(String name, String messageId, ContentTypeValue msgContentType, String content, 
			AddressType from, AddressType to, long timeStamp) {
		setName(name);
		setMessageId(messageId);
		setContentType(msgContentType.name());
		setContent(content);
		setFrom(from);
		setTo(to);
		setTimestamp(timeStamp);
	}
}
