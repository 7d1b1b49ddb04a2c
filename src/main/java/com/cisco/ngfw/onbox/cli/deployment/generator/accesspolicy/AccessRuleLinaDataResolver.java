/*
 * Turns one access rule into an AccessRuleLinaData holding resolved objects, expanded groups and
 * normalized port ranges for LINA CLI generation. resolveForLinaCli creates the data object and
 * runs five private resolve steps, each of which reads the rule and fills its own fields on that
 * shared object. Empty sides are padded with a null entry so later code that pairs source with
 * destination values still gets one pass per side.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.CountryBase;
import com.cisco.ngfw.onbox.models.GeoLocation;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectGroupExpandUtils;
import com.cisco.ngfw.onbox.ngfw.utils.PortGroupExpandUtils;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;
import com.cisco.ngfw.onbox.ngfw.utils.ProtocolTypeCodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to resolve an access-rule's references into the data needed for LINA CLI generation:
 * <ul>
 * <li>Resolve referenced entities to pull back the actual objects
 * <li>Expand object groups into their members and present aggregated results
 * </ul>
 */
public class AccessRuleLinaDataResolver {

    /**
     * Copied onto every AccessRuleLinaData this instance produces.
     */
    private final boolean forDeploying;

    /**
     * Used by each resolve step to turn entity references into the full objects, including group
     * expansion.
     */
    private final ConfigEntityReferenceResolver referenceResolver;

    public AccessRuleLinaDataResolver(boolean forDeployingParam, ConfigEntityReferenceResolver refResolver) {
        forDeploying = forDeployingParam;
        referenceResolver = refResolver;
    }

    /**
     * Construct a LINA CLI entity for access rule, resolving all references
     *
     * @param accessRule Access rule that has all of its references in original form
     */
    public AccessRuleLinaData resolveForLinaCli(AccessRule accessRule) {
        // Each call builds a new data object, so one resolver instance can be reused across rules.
        AccessRuleLinaData data = new AccessRuleLinaData();
        data.setAccessRule(accessRule);
        data.setForDeploying(forDeploying);

        // No step reads fields written by another step, so their order does not change the result.
        resolveRuleAction(data);
        resolveZoneAndInterfaces(data);
        resolveNetworkObjects(data);
        resolveTimeRangeObjects(data);
        resolvePortObjects(data);

        return data;
    }

    private void resolveRuleAction(AccessRuleLinaData data) {
        AccessControlRuleBase.AcRuleAction ruleAction = data.getAccessRule().getRuleAction();

        // If there are any L7 features then the rule is permitted on the device
        if (data.getAccessRule().hasL7Features()) {
            ruleAction = AccessControlRuleBase.AcRuleAction.PERMIT;
        }
        data.setResolvedRuleAction(ruleAction);
    }

    private void resolveZoneAndInterfaces(final AccessRuleLinaData data) {
        ObjectGroupExpandUtils.SecurityZoneExpandResult srcResult = ObjectGroupExpandUtils.expandAndSortSecurityZones(
                data.getAccessRule().getSourceZones(), referenceResolver);
        ObjectGroupExpandUtils.SecurityZoneExpandResult destResult = ObjectGroupExpandUtils.expandAndSortSecurityZones(
                data.getAccessRule().getDestinationZones(), referenceResolver);

        // Source zones are copied into a new list, while destination zones below use the list
        // returned by the expand call as it is.
        data.setSourceSecurityZones(new ArrayList<>(srcResult.getSecurityZones()));
        data.setSourceInterfaces(srcResult.getMemberInterfaces());
        // With no zones, the interface list gets one null entry so per-interface iteration still
        // yields one pass. This requires the returned member-interface list to be mutable.
        if (data.getSourceSecurityZones().isEmpty()) {
            data.getSourceInterfaces().add(null);
        }

        data.setDestinationSecurityZones(destResult.getSecurityZones());
        data.setDestinationInterfaces(destResult.getMemberInterfaces());
        if (data.getDestinationSecurityZones().isEmpty()) {
            data.getDestinationInterfaces().add(null);
        }
    }

    /**
     * Only NetworkObjectBase entries are resolved and kept. GeoLocation and CountryBase entries
     * are counted, not kept, and any other Network type is dropped. For example, [object A,
     * country X, geolocation Y] gives one resolved object and a geo count of 2. A null list gives
     * an empty list and a count of 0.
     */
    private void resolveNetworkObjects(final AccessRuleLinaData data) {
        List<NetworkObjectBase> srcNobs = new ArrayList<>();
        int sourceGeoCount = 0;
        if (data.getAccessRule().getSourceNetworks() != null) {
            for (Network nw : data.getAccessRule().getSourceNetworks()) {
                if (nw instanceof NetworkObjectBase) {
                    srcNobs.add(referenceResolver.resolveReferencedEntity((NetworkObjectBase) nw));
                } else if (nw instanceof GeoLocation || nw instanceof CountryBase) {
                    sourceGeoCount++;
                }
            }
        }

        List<NetworkObjectBase> destNobs = new ArrayList<>();
        int destinationGeoCount = 0;
        if (data.getAccessRule().getDestinationNetworks() != null) {
            for (Network nw : data.getAccessRule().getDestinationNetworks()) {
                if (nw instanceof NetworkObjectBase) {
                    destNobs.add(referenceResolver.resolveReferencedEntity((NetworkObjectBase) nw));
                } else if (nw instanceof GeoLocation || nw instanceof CountryBase) {
                    destinationGeoCount++;
                }
            }
        }
        data.setSourceGeoCount(sourceGeoCount);
        data.setSourceNetworkObjects(srcNobs);
        data.setDestinationNetworkObjects(destNobs);
        data.setDestinationGeoCount(destinationGeoCount);
    }

    private void resolveTimeRangeObjects(final AccessRuleLinaData data) {
        List<TimeRangeObject> tros = new ArrayList<>();
        if (data.getAccessRule().getTimeRangeObjects() != null) {
            // Each reference is resolved in turn, and a null list gives an empty list rather than
            // null.
            data.getAccessRule().getTimeRangeObjects().forEach(tro -> tros.add(referenceResolver.resolveReferencedEntity(tro)));
        }
        data.setTimeRangeObjects(tros);
    }

    private void resolvePortObjects(final AccessRuleLinaData data) {
        PortGroupExpandUtils.PortGroupExpandResult srcResult = PortGroupExpandUtils.expandAndSortPortObjectGroups(
                data.getAccessRule().getSourcePorts(), referenceResolver);
        PortGroupExpandUtils.PortGroupExpandResult destResult = PortGroupExpandUtils.expandAndSortPortObjectGroups(
                data.getAccessRule().getDestinationPorts(), referenceResolver);

        // Source ports may only hold TCP or UDP objects. Any ICMPv4, ICMPv6 or other protocol
        // object there stops the resolve with an exception naming the rule.
        if (srcResult.getIcmpv4Objects().size() > 0 || srcResult.getIcmpv6Objects().size() > 0
                || srcResult.getProtocolObjects().size() > 0) {
            throw new IllegalStateException(
                    "Unexpected ICMP or other protocol object references in source-ports field! "
                            + "Access-rule name is " + data.getAccessRule().getName());
        }

        data.setSourceTcpPortRanges(PortObjectNumberUtils.getTcpPortRanges(srcResult.getTcpPortObjects()));
        data.setSourceUdpPortRanges(PortObjectNumberUtils.getUdpPortRanges(srcResult.getUdpPortObjects()));
        data.setDestinationTcpPortRanges(PortObjectNumberUtils.getTcpPortRanges(destResult.getTcpPortObjects()));
        data.setDestinationUdpPortRanges(PortObjectNumberUtils.getUdpPortRanges(destResult.getUdpPortObjects()));
        // ICMP and protocol objects come only from the destination ports, deduplicated and sorted.
        data.setIcmpv4Objects(ProtocolTypeCodeUtils.dedupeAndSortIcmpv4Objects(destResult.getIcmpv4Objects()));
        data.setIcmpv6Objects(ProtocolTypeCodeUtils.dedupeAndSortIcmpv6Objects(destResult.getIcmpv6Objects()));
        data.setProtocolObjects(ProtocolTypeCodeUtils.dedupeAndSortProtocolObjects(destResult.getProtocolObjects()));

        int srcTcpCount = data.getSourceTcpPortRanges().size();
        int destTcpCount = data.getDestinationTcpPortRanges().size();
        // If either side has TCP ranges, an empty side gets a single null entry so source and
        // destination ranges can still be paired. For example, source [] with destination [80]
        // becomes source [null] with destination [80]. When both sides are empty nothing is added.
        // The lists returned by getTcpPortRanges must therefore be mutable.
        if (srcTcpCount + destTcpCount > 0) {
            if (data.getSourceTcpPortRanges().isEmpty()) {
                data.getSourceTcpPortRanges().add(null);
            }
            if (data.getDestinationTcpPortRanges().isEmpty()) {
                data.getDestinationTcpPortRanges().add(null);
            }
        }

        int srcUdpCount = data.getSourceUdpPortRanges().size();
        int destUdpCount = data.getDestinationUdpPortRanges().size();
        // The same padding rule applies to UDP ranges, independently of TCP.
        if (srcUdpCount + destUdpCount > 0) {
            if (data.getSourceUdpPortRanges().isEmpty()) {
                data.getSourceUdpPortRanges().add(null);
            }
            if (data.getDestinationUdpPortRanges().isEmpty()) {
                data.getDestinationUdpPortRanges().add(null);
            }
        }
    }
}
