/*
 * Describes an event by its name, by whether it concerns this node or its peer, and by the
 * deployment mode in effect. All three values take part in equality, so events can serve as keys
 * in hashed collections.
 */
package com.cisco.ngfw.cd.events;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;

public class CorrelatorEvent {
	/**
	 * Values for selfOrPeer; NA marks events for which the side does not matter.
	 */
	public static final String SELF = "SELF";
	public static final String PEER = "PEER";
	public static final String NOT_APPLICABLE = "NA";
	private String eventName;
	private String selfOrPeer;
	private EnumeratedDeploymentModes currentMode;

	public CorrelatorEvent(String eventName, String selfOrPeer, EnumeratedDeploymentModes currentMode) {
		this.eventName = eventName;
		this.selfOrPeer = selfOrPeer;
		this.currentMode = currentMode;
	}

	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	public String getSelfOrPeer() {
		return selfOrPeer;
	}
	public void setSelfOrPeer(String selfOrPeer) {
		this.selfOrPeer = selfOrPeer;
	}
	public EnumeratedDeploymentModes getCurrentMode() {
		return currentMode;
	}
	public void setCurrentMode(EnumeratedDeploymentModes currentMode) {
		this.currentMode = currentMode;
	}
	public int hashCode() {
		// Sums the three hashes, taking the mode's string form, which agrees with equals because
		// equal enum constants give the same string; a null field throws here.
		return eventName.hashCode() + selfOrPeer.hashCode() + currentMode.toString().hashCode();
	}

	public boolean equals(Object obj) {
		if(this ==  obj) {
			return true;
		}

		// The exact class check means a subclass instance never equals a base-class instance, even
		// with matching fields.
		if((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}

		CorrelatorEvent  event = (CorrelatorEvent) obj;
		// The mode is compared by reference, which suffices for enum constants; changing any field
		// through a setter while the event is held in a hash set or used as a map key changes its
		// hash.
		return event.eventName.equals(this.eventName) && event.selfOrPeer.equals(this.selfOrPeer) && event.currentMode == this.currentMode;
	}

}
