/*
 * Links one IPv4 network object, and optionally an interface, to an OSPF area. Bean validation
 * enforces the rules: ipv4Network must be present and IPv4, areaId must match the same identifier
 * pattern as Area, and a set tagInterface must pass three interface annotations. The accessors
 * only store and return values.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * areaId is excluded from JSON, so it is filled by code from the owning Area, and still
 * pattern-checked when set.
 */
public class AreaNetwork extends NestedEntity {
	@JsonIgnore
	@NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
	@Pattern(regexp="(\\d|[1-9]\\d+)|((?:(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5]))",
             message="VAL.invalidSmartCliStringValuePatternAnnotation" + "|${validatedValue}|")
	private String areaId;
	
	@NotNull 
	@Match(protocol = Match.IPProtocol.IPV4, message = "VAL.onlyIPv4NetworkObjectsAllowed")
	@JsonPropertyDescription("An IPv4 network object that defines the network on which OSPF "
			+ "should run for a given area")
	private NetworkObject ipv4Network;
	
	/**
	 * Optional, so null skips the checks; when set, it must pass the same three interface rules as
	 * OSPFInterfaceSettings.
	 */
	@JsonPropertyDescription("Optional, if specified, the interface must be in the network identified "
			+ "by given network object. Useful if you want to prevent the changes to this interface "
			+ "when they are not in accordance with the OSPF process running on this interface")
	@RoutingInterface(message = "VAL.invalidOspfInterface")
	@NotHAInterface(message = "VAL.invalidOspfInterface")
	@NotMemberInterface(message = "VAL.invalidOspfInterface")
	private AddressableNetworkInterface tagInterface;

	public String getAreaId() {
		return areaId;
	}

	/**
	 * Stores the value without checking it. The pattern only applies when validation runs.
	 */
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public NetworkObject getIpv4Network() {
		return ipv4Network;
	}

	public void setIpv4Network(NetworkObject ipv4Network) {
		this.ipv4Network = ipv4Network;
	}

	public AddressableNetworkInterface getTagInterface() {
		return tagInterface;
	}

	/**
	 * Null is allowed and removes the interface, which skips all three interface checks.
	 */
	public void setTagInterface(AddressableNetworkInterface tagInterface) {
		this.tagInterface = tagInterface;
	}
}
