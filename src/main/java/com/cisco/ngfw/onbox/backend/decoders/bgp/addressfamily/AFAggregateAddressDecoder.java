/*
 * Writes BGP aggregate-address entries to a SmartCLIWriter, picking for each entry one of eight
 * qualifier families according to which of its suppress, advertise and attribute route maps are
 * set. The list decode makes one duplicateLast call on the pseudo aggregate-address qualifier and
 * then decodes each entry. The single-entry decode collects the summary-only and as-set options
 * and writes the network through the decodeAggregateNetwork hook. It then records a map-type on
 * the pseudo qualifier and writes the options and any route-map names on the chosen qualifier.
 * Subclasses supply only how the aggregate network is written.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AFAggregateAddressDecoder<T extends AFAggregateAddress> extends BGPBaseDecoder<T> {

    /**
     * The eight conditions test the three route maps for null in every combination, and no two
     * overlap, so each entity matches exactly one branch. For example, suppress set, advertise
     * null and attribute set matches only the suppress-attribute branch. Every branch runs the
     * same steps in order: duplicateLast on its own qualifier, then the network, then map-type on
     * the shared pseudo qualifier, then options and map names on its own qualifier.
     */
    @Override
    public void decode(Map<String, String> qualifierContext, T afAggregateAddressEntity, SmartCLIWriter smartCLIWriter) {
        // Built once and shared by whichever branch runs. When both flags lead to an add, the list
        // reads summary-only then as-set; when neither does, an empty list is written as options.
        List<String> options = new ArrayList<>();
        when(afAggregateAddressEntity.getSummaryOnly(), options::add, "summary-only");
        when(afAggregateAddressEntity.getAsSet(), options::add, "as-set");
        // No route map set: map-type is no-map, and only the network and options are written, with
        // no route-map name.
        if (afAggregateAddressEntity.getSuppressMap() == null && afAggregateAddressEntity.getAdvertiseMap() == null && afAggregateAddressEntity.getAttributeMap() == null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "no-map");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressQualifier"), "options", options);
        }


        // Only the suppress map set: its name goes into suppress-route-map on the suppress-map
        // qualifier.
        if (afAggregateAddressEntity.getSuppressMap() != null && afAggregateAddressEntity.getAdvertiseMap() == null && afAggregateAddressEntity.getAttributeMap() == null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "suppress-map");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"), "suppress-route-map", afAggregateAddressEntity.getSuppressMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"), "options", options);
        }

        // Only the advertise map set: its name goes into advertise-route-map on the advertise-map
        // qualifier.
        if (afAggregateAddressEntity.getAdvertiseMap() != null && afAggregateAddressEntity.getSuppressMap() == null && afAggregateAddressEntity.getAttributeMap() == null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "advertise-map");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"), "advertise-route-map", afAggregateAddressEntity.getAdvertiseMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"), "options", options);
        }

        // Only the attribute map set: its name goes into attribute-route-map on the attribute-map
        // qualifier.
        if (afAggregateAddressEntity.getAttributeMap() != null && afAggregateAddressEntity.getSuppressMap() == null && afAggregateAddressEntity.getAdvertiseMap() == null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "attribute-map");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"), "attribute-route-map", afAggregateAddressEntity.getAttributeMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"), "options", options);
        }

        // Suppress and advertise maps set, attribute null: map-type is suppress-advertise, and
        // options are written before the two map names.
        if (afAggregateAddressEntity.getSuppressMap() != null && afAggregateAddressEntity.getAdvertiseMap() != null && afAggregateAddressEntity.getAttributeMap() == null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "suppress-advertise");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), "options", options);
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), "suppress-route-map", afAggregateAddressEntity.getSuppressMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), "advertise-route-map", afAggregateAddressEntity.getAdvertiseMap());
        }

        // Suppress and attribute maps set, advertise null: map-type is suppress-attribute, with
        // both names on the combined qualifier.
        if (afAggregateAddressEntity.getSuppressMap() != null && afAggregateAddressEntity.getAttributeMap() != null && afAggregateAddressEntity.getAdvertiseMap() == null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "suppress-attribute");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), "options", options);
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), "suppress-route-map", afAggregateAddressEntity.getSuppressMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), "attribute-route-map", afAggregateAddressEntity.getAttributeMap());
        }

        // Advertise and attribute maps set, suppress null: map-type is advertise-attribute.
        if (afAggregateAddressEntity.getAdvertiseMap() != null && afAggregateAddressEntity.getAttributeMap() != null && afAggregateAddressEntity.getSuppressMap() == null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "advertise-attribute");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), "options", options);
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), "advertise-route-map", afAggregateAddressEntity.getAdvertiseMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), "attribute-route-map", afAggregateAddressEntity.getAttributeMap());
        }

        // All three maps set: map-type is all, and all three names are written on the all-maps
        // qualifier.
        if (afAggregateAddressEntity.getSuppressMap() != null && afAggregateAddressEntity.getAdvertiseMap() != null && afAggregateAddressEntity.getAttributeMap() != null) {
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"));
            decodeAggregateNetwork(afAggregateAddressEntity, qualifierContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), smartCLIWriter);
            smartCLIWriter.setValue(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type", "all");
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "options", options);
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "suppress-route-map", afAggregateAddressEntity.getSuppressMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "advertise-route-map", afAggregateAddressEntity.getAdvertiseMap());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "attribute-route-map", afAggregateAddressEntity.getAttributeMap());
        }
    }

    /**
     * The duplicateLast call on the pseudo qualifier happens before the loop, so it runs exactly
     * once per call even when the list is null or empty. A caller that decodes several lists makes
     * one such call per list.
     */
    @Override
    public void decode(Map<String, String> qualifierContext, List<T> afAggregateAddressEntities, SmartCLIWriter smartCLIWriter) {
        smartCLIWriter.duplicateLast(qualifierContext.get("pseudoBgpAfBaseAggregateAddressQualifier"));
        // A null list is treated as empty. Entries are decoded in list order through the
        // single-entity decode above.
        for (T afAggregateAddressEntity : Optional.ofNullable(afAggregateAddressEntities).orElse(Collections.emptyList()))
            decode(qualifierContext, afAggregateAddressEntity, smartCLIWriter);
    }

    /**
     * Subclasses write the entity's aggregate network on the given qualifier. It is called once
     * per entity, right after that branch qualifier's duplicateLast and before map-type is set.
     */
    protected abstract void decodeAggregateNetwork(T afAggregateAddressEntity, String qualifier, SmartCLIWriter smartCLIWriter);
}
