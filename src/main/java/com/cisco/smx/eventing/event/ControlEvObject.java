/*
 * An in-band control signal whose event id is fixed at -1 and whose event type id carries the
 * control kind: shut down, new partition or commit.
 */
package com.cisco.smx.eventing.event;

public class ControlEvObject extends Event {

	public final static int CONTORL_EV_ID = -1;
	
	public final static short SHUT_DOWN = -1;
	public final static short NEW_PARTITION = -2;
	public final static short COMMIT = -3;
	
	public final static int CONTORL_EV_MSSG = -1;

	private String message;
	
	public ControlEvObject(short controlEventType, String message) {
		// Calls super.setId directly because this class's own override always throws.
		super.setId(CONTORL_EV_ID);
		setEventTypeId(controlEventType);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public void setId(long id) { 
		// Makes the id immutable after construction.
		throw new RuntimeException("Cannot set evId on control event. It is always -1");
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder ();
		b.append ("Control Ev ");
		b.append (" Type=").append(getEventTypeId());
		b.append (" Message=").append(message);
		b.append (" RecvTime=").append(getRecvTimeDisplayString()).append("\n");
		
		return b.toString();
	}
}
