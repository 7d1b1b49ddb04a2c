/*
 * Holds the hello multiplier for the alternative detection variant, validated as non-null and
 * between 3 and 20.
 */
package com.cisco.ngfw.onbox.models.routing.interfaces;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class OSPFHelloMultiplierMechanism extends OSPFLostNeighborDetectionMechanism {
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Specifies the number of hello packets to send in one second. Ranges from 3 to 20")
	@Range(min=3, max=20)
	private Byte helloMultiplier;

	public Byte getHelloMultiplier() {
		return helloMultiplier;
	}

	public void setHelloMultiplier(Byte helloMultiplier) {
		this.helloMultiplier = helloMultiplier;
	}
}
