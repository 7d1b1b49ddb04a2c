/*
 * Holds the resolved inputs for generating one access rule's CLI: the rule and its action, zones,
 * interfaces, network objects, time ranges, geo counts, and the service members split into ICMPv4,
 * ICMPv6, protocol and per-protocol port range lists. Every field starts as null, false or -1 and
 * is filled only through its setter, so readers cannot assume a list was set.
 * AccessRuleInlineCliGenHelper reads the network lists, the rule and the service lists from it. It
 * compares getTotalServiceObjectCount with zero to choose between a match-all service line and
 * per-member lines.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;

import java.util.List;

/**
 * A mutable bag of values with no validation; setters store the given references as they are and
 * getters hand the same references back, so a change a caller makes to a returned list is seen by
 * every later reader.
 */
public class AccessRuleLinaData {
    /**
     * The helper takes the rule id for per-rule group names and the UUID for each command, so this
     * must be set before generating commands.
     */
    private AccessRule accessRule = null;
    /**
     * Defaults to false until setForDeploying is called.
     */
    private boolean forDeploying = false;
    /**
     * Null until set.
     */
    private AccessControlRuleBase.AcRuleAction resolvedRuleAction = null;
    private List<SecurityZone> sourceSecurityZones = null;
    protected List<SecurityZone> destinationSecurityZones = null;
    private List<InterfaceBase> sourceInterfaces = null;
    private List<InterfaceBase> destinationInterfaces = null;
    /**
     * Null and empty differ here: the helper calls isEmpty on these lists, so they must be set, at
     * least to an empty list, before its name getters run.
     */
    private List<NetworkObjectBase> sourceNetworkObjects = null;
    private List<NetworkObjectBase> destinationNetworkObjects = null;
    private List<TimeRangeObject> timeRangeObjects = null;
    /**
     * -1 is the value before a setter runs, kept apart from a real count of 0.
     */
    private int sourceGeoCount = -1;
    private int destinationGeoCount = -1;

    /**
     * The helper loops over the ICMP and protocol lists directly, while getTotalServiceObjectCount
     * treats a null list as size 0.
     */
    private List<ICMPv4PortObject> icmpv4Objects = null;
    private List<ICMPv6PortObject> icmpv6Objects = null;
    private List<ProtocolObject> protocolObjects = null;
    /**
     * Ranges are paired source by destination per protocol when lines are generated; a null
     * element leaves that side out of the line.
     */
    private List<PortObjectNumberUtils.PortNumberRange> sourceTcpPortRanges = null;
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
     * Adds ICMPv4, ICMPv6 and protocol sizes, then for TCP and for UDP adds the product of source
     * and destination range counts, with an empty or null side counted as 1. For example 2 ICMPv4
     * objects, 1 protocol, no source TCP ranges and 3 destination TCP ranges give 2 + 1 + 1*3 = 6.
     */
    public int getTotalServiceObjectCount() {
        int count = icmpv4Objects == null ? 0 : icmpv4Objects.size();
        count += icmpv6Objects == null ? 0 : icmpv6Objects.size();
        count += protocolObjects == null ? 0 : protocolObjects.size();

        int srcTcpSize = (sourceTcpPortRanges == null ? 0 : sourceTcpPortRanges.size());
        int destTcpSize = (destinationTcpPortRanges == null ? 0 : destinationTcpPortRanges.size());
        // The guard keeps a protocol with no ranges on either side at 0, since without it the
        // product 1*1 would add 1.
        if (srcTcpSize + destTcpSize > 0)
            count += (srcTcpSize == 0 ? 1 : srcTcpSize) * (destTcpSize == 0 ? 1 : destTcpSize);

        int srcUdpSize = (sourceUdpPortRanges == null ? 0 : sourceUdpPortRanges.size());
        int destUdpSize = (destinationUdpPortRanges == null ? 0 : destinationUdpPortRanges.size());
        // Same pairing rule for UDP: 2 source and 3 destination ranges add 6, and one side with 4
        // ranges and the other empty adds 4.
        if (srcUdpSize + destUdpSize > 0)
            count += (srcUdpSize == 0 ? 1 : srcUdpSize) * (destUdpSize == 0 ? 1 : destUdpSize);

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

    public List<TimeRangeObject> getTimeRangeObjects() {
        return timeRangeObjects;
    }

    public void setTimeRangeObjects(List<TimeRangeObject> timeRangeObjects) {
        this.timeRangeObjects = timeRangeObjects;
    }

}
