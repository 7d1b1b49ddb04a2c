/*
 * Maps the numeric connection-action codes in sensor events to enum constants and back through
 * getValue.
 */
package com.cisco.sensor.event.parse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SfSensorConnectionAction {

	UNKNOWN(0), PENDING(1), ALLOW(2), TRUST(
			3), BLOCK(4), BLOCK_WITH_RESET(5), MONITOR(6), INTERACTIVE_BLOCK(
			7), INTERACTIVE_BLOCK_WITH_RESET(8), DOMAIN_NOT_FOUND(
			22), SINKHOLE(23);
	
	private static Logger logger = LoggerFactory.getLogger(SfSensorConnectionAction.class);
	/**
	 * Holds the wire code, which is not the ordinal: DOMAIN_NOT_FOUND is 22 but is the tenth
	 * constant.
	 */
	private int value = 0;

	SfSensorConnectionAction(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Codes with no constant, such as 9 or 24, also give UNKNOWN and log an error, so the result
	 * alone cannot tell them apart from a real 0.
	 */
	public static SfSensorConnectionAction getEnumByValue(int val) {
		SfSensorConnectionAction action;
		switch (val) {
		case 0:
			action = UNKNOWN;
			break;
		case 1:
			action = PENDING;
			break;
		case 2:
			action = ALLOW;
			break;
		case 3:
			action = TRUST;
			break;
		case 4:
			action = BLOCK;
			break;
		case 5:
			action = BLOCK_WITH_RESET;
			break;
		case 6:
			action = MONITOR;
			break;
		case 7:
			action = INTERACTIVE_BLOCK;
			break;
		case 8:
			action = INTERACTIVE_BLOCK_WITH_RESET;
			break;
		case 22:
			action = DOMAIN_NOT_FOUND;
			break;
		case 23:
			action = SINKHOLE;
			break;
		default:
			action = UNKNOWN;
			logger.error("Unexpected connection value [" + val + "]");
		}
		return action;
	}
}
