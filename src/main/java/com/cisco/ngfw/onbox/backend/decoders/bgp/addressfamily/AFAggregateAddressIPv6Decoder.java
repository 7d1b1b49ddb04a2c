/*
 * Decodes IPv6 BGP aggregate addresses, writing each entry's IPv6 aggregate network as
 * network-object. It splits the input into eight route-map groups and passes each group to the
 * parent list decode, which opens every call with duplicateLast on the pseudo aggregate-address
 * qualifier. So one call here always produces eight of those calls, including for empty groups.
 * Stream filtering keeps each group in input order.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddressIPv6;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class AFAggregateAddressIPv6Decoder extends AFAggregateAddressDecoder<AFAggregateAddressIPv6> {

    /**
     * Receives the qualifier of whichever map-combination branch the parent selected for this
     * entity, so network-object is written on that branch's qualifier.
     */
    @Override
    protected void decodeAggregateNetwork(AFAggregateAddressIPv6 afAggregateAddressIPv6Entity, String qualifier,
                                          SmartCLIWriter smartCLIWriter) {
        smartCLIWriter.setValue(qualifier, "network-object", afAggregateAddressIPv6Entity.getIpv6AggregateNetwork());
    }

    // Entries are decoded in groups, one group per combination of route maps set
    @Override
    public void decode(Map<String, String> qualifierContext, List<AFAggregateAddressIPv6> afAggregateAddressIPv6Entities, SmartCLIWriter smartCLIWriter) {
        // All eight streams start again from the original list, with null read as empty. Their
        // predicates split the three maps' null/non-null states into disjoint sets that cover
        // every case, so each entry is decoded exactly once. Example: entries P (advertise only),
        // Q (no maps) and R (advertise and attribute) give groups [Q], empty, [P], empty, empty,
        // empty, [R], empty, and the write order is Q, P, R.
        List<AFAggregateAddressIPv6> noMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getSuppressMap() == null && afAggIpv6.getAttributeMap() == null && afAggIpv6.getAdvertiseMap() == null)
                .collect(Collectors.toList());
        // Entries without route maps are written before all others.
        super.decode(qualifierContext, noMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv6> suppressMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getSuppressMap() != null && afAggIpv6.getAdvertiseMap() == null && afAggIpv6.getAttributeMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, suppressMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv6> advertiseMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getAdvertiseMap() != null && afAggIpv6.getSuppressMap() == null && afAggIpv6.getAttributeMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, advertiseMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv6> attributeMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getAttributeMap() != null && afAggIpv6.getSuppressMap() == null && afAggIpv6.getAdvertiseMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, attributeMapEntries, smartCLIWriter);
        // This group precedes suppress-advertise, unlike the branch order in the parent's
        // single-entity decode; the written order follows the groups here.
        List<AFAggregateAddressIPv6> suppressAttributeMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getSuppressMap() != null && afAggIpv6.getAttributeMap() != null && afAggIpv6.getAdvertiseMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, suppressAttributeMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv6> suppressAdvertiseMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getSuppressMap() != null && afAggIpv6.getAdvertiseMap() != null && afAggIpv6.getAttributeMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, suppressAdvertiseMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv6> advertiseAttributeMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getAdvertiseMap() != null && afAggIpv6.getAttributeMap() != null && afAggIpv6.getSuppressMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, advertiseAttributeMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv6> allMapEntries = Optional.ofNullable(afAggregateAddressIPv6Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv6 -> afAggIpv6.getAdvertiseMap() != null && afAggIpv6.getAttributeMap() != null && afAggIpv6.getSuppressMap() != null)
                .collect(Collectors.toList());
        // Entries with all three maps are written last. A null input list still yields eight
        // super.decode calls, each with an empty list.
        super.decode(qualifierContext, allMapEntries, smartCLIWriter);
    }
}
