/*
 * Holds the hello and dead intervals, in seconds, for the timer-based detection variant. Both
 * fields start with defaults, so a newly built instance already passes its non-null and 1 to 8192
 * range checks.
 */
package com.cisco.ngfw.onbox.models.routing.interfaces;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class OSPFDeadIntervalMechanism extends OSPFLostNeighborDetectionMechanism {
	/**
	 * Seed value for helloInterval, and the base from which the deadInterval default is computed.
	 */
	public static final int DEFAULT_HELLO_INTERVAL = 10;
	public static final int MAX_INTERVAL_VALUE = 8192;
	
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Specifies the time in seconds in between the hello packets "
			+ "being sent. Ranges from 1 to 8192, default is 10")
	@Range(min=1, max=8192)
	private Integer helloInterval = DEFAULT_HELLO_INTERVAL;

	/**
	 * Defaults to 4 × DEFAULT_HELLO_INTERVAL = 40. This is computed once at construction, so a
	 * later setHelloInterval call does not move it.
	 */
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Specifies the time in seconds that the hello packets are not seen "
			+ "before a neighbor indicates that the router is down. Ranges from 1 to 8192, default "
			+ "is 4 times hello interval or 40")
	@Range(min=1, max=8192)
	private Integer deadInterval = 4*DEFAULT_HELLO_INTERVAL;

	public Integer getHelloInterval() {
		return helloInterval;
	}

	public void setHelloInterval(Integer helloInterval) {
		this.helloInterval = helloInterval;
	}

	public Integer getDeadInterval() {
		return deadInterval;
	}

	public void setDeadInterval(Integer deadInterval) {
		this.deadInterval = deadInterval;
	}
}
