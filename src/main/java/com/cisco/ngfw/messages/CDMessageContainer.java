/*
 * Carries a list of CDMessage envelopes with a single timestamp and hands its XML binding to JiBX.
 * marshal and unmarshal fetch the marshaller or unmarshaller from the JiBX context under this
 * class's fully qualified name and delegate to it. A new container starts with an empty list and
 * timestamp -1.
 */
package com.cisco.ngfw.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

public class CDMessageContainer  implements Serializable, IUnmarshallable, IMarshallable {

	private static final long serialVersionUID = -8282879923724146239L;

	private List<CDMessage> cdMessagesList = new ArrayList<CDMessage>();
	private long timeStamp;
					
	// message type
	public final static String CD_MESSAGE_REQUEST = "CD-Message-Request";
	public final static String CD_MESSAGE_RESPONSE = "CD-Message-Response";

	/** Builds indication that this class is bound in a package that involves multiple class. */
	public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory|";

	public CDMessageContainer() {
		cdMessagesList = new ArrayList<CDMessage>();
		timeStamp = -1L;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show up in the container, and
	 * a null list stays null.
	 */
	public CDMessageContainer(List<CDMessage> cdMessagesList, long timeStamp) {
		this.cdMessagesList = cdMessagesList;
		this.timeStamp = timeStamp;
	}

	/**
	 * Returns the live list, so adding to it changes what marshal later writes.
	 */
	public List<CDMessage> getCdMessageList() {
		return cdMessagesList;
	}

	public void setCdMessageList(List<CDMessage> cdMessagesList) {
		this.cdMessagesList = cdMessagesList;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/** Implementation of unmarshalling for class. */
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		// The lookup key must match the name used in the JiBX binding, so renaming or moving this
		// class means updating this string and the ones below.
		ctx.getUnmarshaller("com.cisco.ngfw.messages.CDMessageContainer").unmarshal(this, ctx);
	}

	/** Get method for unmarshalling name indicating the object class to be created. */
	public String JiBX_getName() {
		return "com.cisco.ngfw.messages.CDMessageContainer";
	}

	public String JiBX_className() {
		return "com.cisco.ngfw.messages.CDMessageContainer";
	}

	/** Implementation of marshalling for class. */
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.cisco.ngfw.messages.CDMessageContainer").marshal(this, ctx);
	}

	
}
