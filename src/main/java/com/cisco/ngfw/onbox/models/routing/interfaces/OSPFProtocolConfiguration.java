/*
 * Collects the OSPF parameters for one interface. Authentication, cost, priority and three boolean
 * switches are optional and stay null until set. The detection mechanism, retransmit interval and
 * transmit delay are required and start with defaults, so a new instance satisfies its @NotNull
 * rules. @Valid on authentication and on the detection mechanism carries validation into those
 * nested objects.
 */
package com.cisco.ngfw.onbox.models.routing.interfaces;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routing.ospf.AuthenticationBase;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class OSPFProtocolConfiguration extends NestedEntity {
	@Valid
	@JsonPropertyDescription("The authentication to set for the OSPF protocol. If null, considered as no authentication")
	private AuthenticationBase authentication;
	
	/**
	 * Integer is used because the upper bound 65535 exceeds Short's maximum of 32767. Null leaves
	 * the cost unset.
	 */
	@JsonPropertyDescription("Specifies the cost of sending a packet on the given OSPF interface. Ranges from 1 to 65535.")
	private Integer packetCost;
	
	/**
	 * Short holds up to 255, which exceeds Byte's maximum of 127.
	 */
	@JsonPropertyDescription("Specifies the priority to help determine the OSPF designated router for a network. Ranges from 0 to 255")
	private Short priority;
	
	/**
	 * This switch and the two below are Boolean objects, so null (not set) stays distinct from
	 * false.
	 */
	@JsonPropertyDescription("If true, configures the interface network type as point-to-point non-broadcast")
	private Boolean ptpNonBroadcast;
	
	@JsonPropertyDescription("If true, configures the interface to filter outgoing LSAs")
	private Boolean filterOutgoingLSA;
	
	@JsonPropertyDescription("If true, ignores the MTU mismatch among OSPF neighbors during the "
			+ "database description(DBD) exchange")
	private Boolean ignoreMtuMismatch;

	/**
	 * Defaults to a dead-interval mechanism with hello 10 and dead 40. Replacing it with a
	 * hello-multiplier instance requires that instance's multiplier to be set, or cascaded
	 * validation rejects the null.
	 */
	@Valid
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Represents the configuration for lost neighbor detection mechanism, "
			+ "default is the OSPFDeadIntervalMechanism")
	private OSPFLostNeighborDetectionMechanism lostNeighborDetectionMechanism = new OSPFDeadIntervalMechanism();
	
	/**
	 * Defaults to 5 seconds, so validation passes unless a caller sets it to null.
	 */
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("The number of seconds between LSA retransmissions for adjacencies "
			+ "belonging to an OSPF interface. Ranges from 1 to 8192, default is 5")
	private Short retransmitInterval = 5;

	/**
	 * Defaults to 1 second. Short covers the described range of 1 to 8192.
	 */
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Sets the estimated number of seconds required to send a link-state update packet on an "
			+ "OSPF interface. Ranges from 1 to 8192, default is 1")
	private Short transmitDelay = 1;

	public AuthenticationBase getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthenticationBase authentication) {
		this.authentication = authentication;
	}

	public Integer getPacketCost() {
		return packetCost;
	}

	public void setPacketCost(Integer packetCost) {
		this.packetCost = packetCost;
	}

	public Short getPriority() {
		return priority;
	}

	public void setPriority(Short priority) {
		this.priority = priority;
	}

	public Boolean getPtpNonBroadcast() {
		return ptpNonBroadcast;
	}

	public void setPtpNonBroadcast(Boolean ptpNonBroadcast) {
		this.ptpNonBroadcast = ptpNonBroadcast;
	}

	public Boolean getFilterOutgoingLSA() {
		return filterOutgoingLSA;
	}

	public void setFilterOutgoingLSA(Boolean filterOutgoingLSA) {
		this.filterOutgoingLSA = filterOutgoingLSA;
	}

	public Boolean getIgnoreMtuMismatch() {
		return ignoreMtuMismatch;
	}

	public void setIgnoreMtuMismatch(Boolean ignoreMtuMismatch) {
		this.ignoreMtuMismatch = ignoreMtuMismatch;
	}

	public OSPFLostNeighborDetectionMechanism getLostNeighborDetectionMechanism() {
		return lostNeighborDetectionMechanism;
	}

	public void setLostNeighborDetectionMechanism(OSPFLostNeighborDetectionMechanism lostNeighborDetectionMechanism) {
		this.lostNeighborDetectionMechanism = lostNeighborDetectionMechanism;
	}

	public Short getRetransmitInterval() {
		return retransmitInterval;
	}

	public void setRetransmitInterval(Short retransmitInterval) {
		this.retransmitInterval = retransmitInterval;
	}

	public Short getTransmitDelay() {
		return transmitDelay;
	}

	public void setTransmitDelay(Short transmitDelay) {
		this.transmitDelay = transmitDelay;
	}
}
