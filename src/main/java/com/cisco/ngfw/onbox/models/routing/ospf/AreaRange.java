/*
 * Describes one route-summarization range inside an area: an IPv4 network object plus an advertise
 * flag. Bean validation requires both, and the identifier pattern applies when areaId is set.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * areaId is hidden from JSON like in AreaNetwork and uses the same pattern as Area.areaId.
 */
public class AreaRange extends NestedEntity {
	@JsonIgnore
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@Pattern(regexp="(\\d|[1-9]\\d+)|((?:(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5]))",
             message="VAL.invalidSmartCliStringValuePatternAnnotation" + "|${validatedValue}|")
	private String areaId;
	
	/**
	 * Same IPv4-only rule as AreaNetwork.ipv4Network, so an IPv6 network object is rejected.
	 */
	@NotNull
	@Match(protocol = Match.IPProtocol.IPV4, message = "VAL.onlyIPv4NetworkObjectsAllowed")
	@JsonPropertyDescription("The network object that defines the network to use as a range for route summarization")
	private NetworkObject addressNetwork;
	
	@NotNull
	@JsonPropertyDescription("If false, sets the address range status to DoNotAdvertise. The Type 3 "
			+ "summary LSA is suppressed, and the component networks remain hidden from other networks."
			+ " Default is true.")
	private Boolean advertise = Boolean.TRUE;

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public NetworkObject getAddressNetwork() {
		return addressNetwork;
	}

	public void setAddressNetwork(NetworkObject addressNetwork) {
		this.addressNetwork = addressNetwork;
	}

	public Boolean getAdvertise() {
		return advertise;
	}

	/**
	 * Null is stored as given and is reported only when validation runs.
	 */
	public void setAdvertise(Boolean advertise) {
		this.advertise = advertise;
	}
}
