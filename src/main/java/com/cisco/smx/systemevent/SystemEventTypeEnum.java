package com.cisco.smx.systemevent;

/**
 * Each ID is the system event type number passed to logSysEvent and looked up in the event type
 * catalog. IDs must stay unique and match the catalog entries.
 */
public enum SystemEventTypeEnum {
	PROCESS_STARTUP(1),
	PROCESS_SHUTDOWN(2),
	//EventSource Status Changed between connected and disconnected
	EVENT_RECEIVER_DISCONNECTED(71),
	EVENT_BACKLOGGING_STARTED(72),
	EVENT_BACKLOGGING_STOPPED(73),
	EVENT_RECEIVER_CONNECTED(74),
	BACKLOG_EVENTS_DROPPED(75),
	//System events for backlog integration
	BACKLOG_SYS_EVENTS_INTEGRATED(76),
	BACKLOG_EVENTS_INTEGRATED(77),
	BACKLOG_EVENT_ARCHIVE_ERROR(81),
	BACKLOG_SYS_EVENT_ARCHIVE_ERROR(82),
	//Syslog Processor system events
	CONNECTED_TO_SYSLOG_SERVER(85),
	DISCONNECTED_FROM_SYSLOG_SERVER(86),
	SYSLOG_EXPORT_STATISTICS(87),
	SYSLOG_SERVER_CONNECTION_FAILURE(88),
	SYSLOG_TLS_SESSION_FAILURE(89),
	//Event Server System Events
	EV_SERVER_TEST_1(1002);

	private final int id;

	SystemEventTypeEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
