/*
 * Decodes IPv4 BGP aggregate addresses, writing each entry's IPv4 aggregate network as
 * network-object. It splits the input list into eight groups by route-map combination and hands
 * each group to the shared list decode. Because that parent list decode starts with a
 * duplicateLast call on the pseudo aggregate-address qualifier, every call here makes eight such
 * calls, one per group, whether or not the group has entries. Within a group, entries keep their
 * input order.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddressIPv4;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class AFAggregateAddressIPv4Decoder extends AFAggregateAddressDecoder<AFAggregateAddressIPv4> {
    /**
     * Called by the parent's single-entity decode with the branch qualifier that matches the
     * entity's route maps, so the network lands on that qualifier rather than on one fixed
     * qualifier.
     */
    @Override
    protected void decodeAggregateNetwork(AFAggregateAddressIPv4 afAggregateAddressIPv4Entity, String qualifier,
                                          SmartCLIWriter smartCLIWriter) {
        smartCLIWriter.setValue(qualifier, "network-object", afAggregateAddressIPv4Entity.getIpv4AggregateNetwork());
    }

    // Entries are decoded in groups, one group per combination of route maps set
    @Override
    public void decode(Map<String, String> qualifierContext, List<AFAggregateAddressIPv4> afAggregateAddressIPv4Entities, SmartCLIWriter smartCLIWriter) {
        // Each of the eight filters re-reads the original list, treating null as empty. The
        // predicates cover every null/non-null combination of the three maps without overlap, so
        // every entry lands in exactly one group. Example: entries A (no maps), B (suppress only),
        // C (no maps) and D (all maps) give the groups [A, C], [B], five empty groups, then [D],
        // and the output order is A, C, B, D.
        List<AFAggregateAddressIPv4> noMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getSuppressMap() == null && afAggIpv4.getAttributeMap() == null && afAggIpv4.getAdvertiseMap() == null)
                .collect(Collectors.toList());
        // No-map entries go first, so they are written ahead of every entry that has a route map.
        super.decode(qualifierContext, noMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv4> suppressMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getSuppressMap() != null && afAggIpv4.getAdvertiseMap() == null && afAggIpv4.getAttributeMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, suppressMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv4> advertiseMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getAdvertiseMap() != null && afAggIpv4.getSuppressMap() == null && afAggIpv4.getAttributeMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, advertiseMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv4> attributeMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getAttributeMap() != null && afAggIpv4.getSuppressMap() == null && afAggIpv4.getAdvertiseMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, attributeMapEntries, smartCLIWriter);
        // Suppress-attribute is decoded before suppress-advertise here, the reverse of the branch
        // order in the parent's single-entity decode; the output follows this group order.
        List<AFAggregateAddressIPv4> suppressAttributeMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getSuppressMap() != null && afAggIpv4.getAttributeMap() != null && afAggIpv4.getAdvertiseMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, suppressAttributeMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv4> suppressAdvertiseMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getSuppressMap() != null && afAggIpv4.getAdvertiseMap() != null && afAggIpv4.getAttributeMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, suppressAdvertiseMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv4> advertiseAttributeMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getAdvertiseMap() != null && afAggIpv4.getAttributeMap() != null && afAggIpv4.getSuppressMap() == null)
                .collect(Collectors.toList());
        super.decode(qualifierContext, advertiseAttributeMapEntries, smartCLIWriter);
        List<AFAggregateAddressIPv4> allMapEntries = Optional.ofNullable(afAggregateAddressIPv4Entities).orElse(Collections.emptyList()).stream()
                .filter(afAggIpv4 -> afAggIpv4.getAdvertiseMap() != null && afAggIpv4.getAttributeMap() != null && afAggIpv4.getSuppressMap() != null)
                .collect(Collectors.toList());
        // The all-maps group comes last. With a null input list, each of the eight super.decode
        // calls receives an empty list.
        super.decode(qualifierContext, allMapEntries, smartCLIWriter);
    }
}
