/*
 * Carries the resolved pieces of one access rule (zones, interfaces, networks, geo counts, ICMP,
 * protocol and port ranges) that callers fill through the setters and AccessRuleInlineCliGen reads
 * through the getters. Every field stays unset, with null lists and -1 geo counts, until a caller
 * sets it, and the getters return the stored lists themselves rather than copies.
 * getTotalServiceObjectCount is the only computed value: it predicts how many service members the
 * rule needs, and the inline generator falls back to a single "service-object ip" member when it
 * is zero.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;

import java.util.List;

public class AccessRuleLinaData {
	/**
	 * Its rule id names all the inline groups built for this rule.
	 */
	private AccessRule accessRule = null;
	private boolean forDeploying = false;
	private AccessControlRuleBase.AcRuleAction resolvedRuleAction = null;
	private List<SecurityZone> sourceSecurityZones = null;
	protected List<SecurityZone> destinationSecurityZones = null;
	private List<InterfaceBase> sourceInterfaces  = null;
	private List<InterfaceBase> destinationInterfaces  = null;
	/**
	 * Network lists may hold single objects or groups; AccessRuleInlineCliGen tells them apart
	 * with instanceof NetworkObject.
	 */
	private List<NetworkObjectBase> sourceNetworkObjects  = null;
	private List<NetworkObjectBase> destinationNetworkObjects  = null;

	/**
	 * Both geo counts stay -1 until a caller sets them.
	 */
	private int  sourceGeoCount = -1;
	private int destinationGeoCount = -1;

	/**
	 * These three lists and the four port-range lists feed getTotalServiceObjectCount, where a
	 * null list counts as empty.
	 */
	private List<ICMPv4PortObject> icmpv4Objects = null;
	private List<ICMPv6PortObject> icmpv6Objects = null;
	private List<ProtocolObject> protocolObjects = null;

	//these are converted ranges for eq and range
	private List<PortObjectNumberUtils.PortNumberRange> sourceTcpPortRanges = null;
	/**
	 * A null element inside a range list leaves that side unrestricted: addPortRanges then omits
	 * its source or destination clause.
	 */
	private List<PortObjectNumberUtils.PortNumberRange> destinationTcpPortRanges = null;
	private List<PortObjectNumberUtils.PortNumberRange> sourceUdpPortRanges = null;
	private List<PortObjectNumberUtils.PortNumberRange> destinationUdpPortRanges = null;

	public AccessRule getAccessRule() {
		return accessRule;
	}

	public void setAccessRule(AccessRule accessRule) {
		this.accessRule = accessRule;
	}

	public boolean isForDeploying() {
		return forDeploying;
	}

	public void setForDeploying(boolean forDeploying) {
		this.forDeploying = forDeploying;
	}

	public AccessControlRuleBase.AcRuleAction getResolvedRuleAction() {
		return resolvedRuleAction;
	}

	public void setResolvedRuleAction(AccessControlRuleBase.AcRuleAction resolvedRuleAction) {
		this.resolvedRuleAction = resolvedRuleAction;
	}

	public List<SecurityZone> getSourceSecurityZones() {
		return sourceSecurityZones;
	}

	public void setSourceSecurityZones(List<SecurityZone> sourceSecurityZones) {
		this.sourceSecurityZones = sourceSecurityZones;
	}

	public List<SecurityZone> getDestinationSecurityZones() {
		return destinationSecurityZones;
	}

	public void setDestinationSecurityZones(List<SecurityZone> destinationSecurityZones) {
		this.destinationSecurityZones = destinationSecurityZones;
	}

	public List<InterfaceBase> getSourceInterfaces() {
		return sourceInterfaces;
	}

	public void setSourceInterfaces(List<InterfaceBase> sourceInterfaces) {
		this.sourceInterfaces = sourceInterfaces;
	}

	public List<InterfaceBase> getDestinationInterfaces() {
		return destinationInterfaces;
	}

	public void setDestinationInterfaces(List<InterfaceBase> destinationInterfaces) {
		this.destinationInterfaces = destinationInterfaces;
	}

	public List<NetworkObjectBase> getSourceNetworkObjects() {
		return sourceNetworkObjects;
	}

	public void setSourceNetworkObjects(List<NetworkObjectBase> sourceNetworkObjects) {
		this.sourceNetworkObjects = sourceNetworkObjects;
	}

	public List<NetworkObjectBase> getDestinationNetworkObjects() {
		return destinationNetworkObjects;
	}

	public void setDestinationNetworkObjects(List<NetworkObjectBase> destinationNetworkObjects) {
		this.destinationNetworkObjects = destinationNetworkObjects;
	}

	public int getSourceGeoCount() {
		return sourceGeoCount;
	}

	public void setSourceGeoCount(int sourceGeoCount) {
		this.sourceGeoCount = sourceGeoCount;
	}

	public int getDestinationGeoCount() {
		return destinationGeoCount;
	}

	public void setDestinationGeoCount(int destinationGeoCount) {
		this.destinationGeoCount = destinationGeoCount;
	}

	/**
	 * Sums the ICMPv4, ICMPv6 and protocol objects, then adds for TCP and for UDP the product of
	 * source and destination range counts, counting an empty side as one when the other side has
	 * ranges. Example: 1 ICMPv4 object, 2 source TCP ranges, no destination TCP ranges and no UDP
	 * gives 1 + 2*1 = 3.
	 */
	public int getTotalServiceObjectCount() {
		int count = 0;
		count += (icmpv4Objects == null)? 0 : icmpv4Objects.size();
		count += (icmpv6Objects == null)? 0 : icmpv6Objects.size();
		count += (protocolObjects == null)? 0 : protocolObjects.size();

		//port1 X port2
		int srcTcpSize = sourceTcpPortRanges == null ? 0 : sourceTcpPortRanges.size();
		int destTcpSize = destinationTcpPortRanges == null ? 0 : destinationTcpPortRanges.size();
		// Skipped when both sides are empty, so a protocol with no ranges adds 0 rather than 1*1.
		if (srcTcpSize + destTcpSize > 0) {
			srcTcpSize = (srcTcpSize == 0)? 1 : srcTcpSize;
			destTcpSize = (destTcpSize == 0)? 1 : destTcpSize;
			// one entry per source/destination pair: P * Q
			count += (srcTcpSize * destTcpSize);
		}
		int srcUdpSize = sourceUdpPortRanges == null ? 0 : sourceUdpPortRanges.size();
		int destUdpSize = destinationUdpPortRanges == null ? 0 : destinationUdpPortRanges.size();

		// UDP follows the same rule as TCP: an empty side counts as one only when the other side
		// has ranges.
		if (srcUdpSize + destUdpSize > 0) {
			srcUdpSize = (srcUdpSize == 0)? 1 : srcUdpSize;
			destUdpSize = (destUdpSize == 0)? 1 : destUdpSize;
			// one entry per source/destination pair: P * Q
			count += (srcUdpSize * destUdpSize);
		}

		// Any value above zero makes addInlineServiceGroupLines list the individual members
		// instead of "ip".
		return count;
	}

	public List<ICMPv4PortObject> getIcmpv4Objects() {
		return icmpv4Objects;
	}

	public void setIcmpv4Objects(List<ICMPv4PortObject> icmpv4Objects) {
		this.icmpv4Objects = icmpv4Objects;
	}

	public List<ICMPv6PortObject> getIcmpv6Objects() {
		return icmpv6Objects;
	}

	public void setIcmpv6Objects(List<ICMPv6PortObject> icmpv6Objects) {
		this.icmpv6Objects = icmpv6Objects;
	}


	public List<PortObjectNumberUtils.PortNumberRange> getSourceTcpPortRanges() {
		return sourceTcpPortRanges;
	}

	public void setSourceTcpPortRanges(List<PortObjectNumberUtils.PortNumberRange> sourceTcpPortRanges) {
		this.sourceTcpPortRanges = sourceTcpPortRanges;
	}

	public List<PortObjectNumberUtils.PortNumberRange> getDestinationTcpPortRanges() {
		return destinationTcpPortRanges;
	}

	public void setDestinationTcpPortRanges(List<PortObjectNumberUtils.PortNumberRange> destinationTcpPortRanges) {
		this.destinationTcpPortRanges = destinationTcpPortRanges;
	}

	public List<PortObjectNumberUtils.PortNumberRange> getSourceUdpPortRanges() {
		return sourceUdpPortRanges;
	}

	public void setSourceUdpPortRanges(List<PortObjectNumberUtils.PortNumberRange> sourceUdpPortRanges) {
		this.sourceUdpPortRanges = sourceUdpPortRanges;
	}

	public List<PortObjectNumberUtils.PortNumberRange> getDestinationUdpPortRanges() {
		return destinationUdpPortRanges;
	}

	public void setDestinationUdpPortRanges(List<PortObjectNumberUtils.PortNumberRange> destinationUdpPortRanges) {
		this.destinationUdpPortRanges = destinationUdpPortRanges;
	}

	public List<ProtocolObject> getProtocolObjects() {
		return protocolObjects;
	}

	public void setProtocolObjects(List<ProtocolObject> protocolObjects) {
		this.protocolObjects = protocolObjects;
	}
}
