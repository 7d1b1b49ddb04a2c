package com.cisco.smx.controlevent;

/**
 * Enum of control event types.
 */
public enum ControlEventTypeEnum {
	/**
	 * The numeric ids feed the event type id, so existing values must not be renumbered.
	 */
	NOOP					    (1,  "NOOP"),
	BACKLOG_AVAILABLE			(2,  "BACKLOG_AVAILABLE");

	
	private final int _id;
	private final String _displayName;

	/**
	 * Enum of control event types.
	 * 
	 * @param id - identifies the type of the control event.
	 * @param displayName - Identifies the control event type using user readable text.
	 */
	ControlEventTypeEnum(int id, String displayName) {
		_id = id;
		// Rejects a missing display name at class initialisation, because toString returns it as
		// is.
		if (displayName == null || displayName.isEmpty()) {
			throw new IllegalArgumentException("A display name must be provided");
		}
		_displayName = displayName;
	}
	
	public int getId() {
		return _id;
	}

	@Override
	public String toString() {
		return _displayName;
	}

}
