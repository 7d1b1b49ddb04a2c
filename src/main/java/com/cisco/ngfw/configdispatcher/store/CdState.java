/*
 * Holds the saved CD state with the millisecond time it was written. saveCdState builds it with
 * the two-argument constructor, and Jackson uses the empty one in loadCdState.
 */
package com.cisco.ngfw.configdispatcher.store;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;

public class CdState {
	public EnumeratedStates cdstate;
	public long timestamp;

	public EnumeratedStates getCdstate() {
		return cdstate;
	}

	public void setCdstate(EnumeratedStates cdstate) {
		this.cdstate = cdstate;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public CdState() {

	}

	public CdState(EnumeratedStates state, long timestamp) {
		setCdstate(state);
		setTimestamp(timestamp);
	}
}
