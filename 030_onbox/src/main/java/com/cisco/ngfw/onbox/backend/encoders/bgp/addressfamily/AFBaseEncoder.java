/*
 * Builds a BGP address-family model of the subclass's type from a SmartCLIReader. Qualifier paths
 * are looked up by key in a per-family map, so the same steps serve IPv4 and IPv6. encode walks
 * the option entries and fills shared fields for the general and advanced sections. It hands each
 * section to a subclass hook, then reads inject maps once at the end. The distance, maximum-paths
 * and inject-map encoders share the caller's reader and qualifier map.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;

import java.util.Map;

/**
 * This class is responsible for interacting with the MVDB paths relevant for the class {@link AFBase} to obtain the info used for modules shared
 * by components of type {@link AFIPv4} and {@link AFIPv6}
 */
public abstract class AFBaseEncoder<T extends AFBase> extends BGPBaseEncoder<T> {
    /**
     * Helper encoders come from the subclass constructor, and each is called with this encoder's
     * qualifier map and reader.
     */
    private AFMaximumPathsEncoder afMaximumPathsEncoder;
    private AFInjectMapEncoder afInjectMapEncoder;
    private AFBGPDistanceEncoder afbgpDistanceEncoder;

    public AFBaseEncoder(AFMaximumPathsEncoder afMaximumPathsEncoder, AFInjectMapEncoder afInjectMapEncoder, AFBGPDistanceEncoder afbgpDistanceEncoder) {
        this.afMaximumPathsEncoder = afMaximumPathsEncoder;
        this.afInjectMapEncoder = afInjectMapEncoder;
        this.afbgpDistanceEncoder = afbgpDistanceEncoder;
    }

    @Override
    public T encode(Map<String, String> qualifiersContext, SmartCLIReader reader) {
        T addressFamily = getAddressFamily();
        // Each entry under the options qualifier carries a settings value naming one section; a
        // value other than general or advanced falls to the empty default and is skipped.
        while(reader.hasNext(qualifiersContext.get("pseudoAfBaseOptions"))) {
            switch (reader.getValue(qualifiersContext.get("pseudoAfBaseOptions"), "settings")) {
                case "general" -> {
                    // The current model value is passed as the fallback, so a missing entry leaves
                    // the model's default in place.
                    addressFamily.setScanTime(reader.getIntegerValue(qualifiersContext.get("bgpAfBaseScanTimeQualifier"), "scanner-interval", addressFamily.getScanTime()));
                    addressFamily.setAggregateTimer(reader.getIntegerValue(qualifiersContext.get("bgpAfBaseAggregateTimerQualifier"), "aggregate-timer-interval", addressFamily.getAggregateTimer()));
                    addressFamily.setDistance(afbgpDistanceEncoder.encode(qualifiersContext , reader));
                    generalSpecificFields(reader, addressFamily, qualifiersContext); //adds the fields specific to the implementing class
                }
                case "advanced" -> {
                    // Each of these flags is true only when an entry exists at its qualifier; if
                    // no entry exists, the flag is false.
                    addressFamily.setBgpRedistributeInternal(reader.hasNext(qualifiersContext.get("bgpAfBaseRedistributeIntervalQualifier")));
                    addressFamily.setBgpSupressInactive(reader.hasNext(qualifiersContext.get("bgpAfBaseSuppressInactiveQualifier")));
                    addressFamily.setSynchronization(reader.hasNext(qualifiersContext.get("bgpAfBaseSynchronizationQualifier")));
                    addressFamily.setDefaultInformationOrginate(reader.hasNext(qualifiersContext.get("bgpAfBaseDefaultInformationOrginateQualifier")));
                    addressFamily.setMaximumPaths(afMaximumPathsEncoder.encode(qualifiersContext, reader));
                    advancedSpecificFields(reader, addressFamily); //same as above
                }
                default -> {
                }
            }
        }
        // Inject maps are read after the loop, so they are set once even when no option entries
        // exist.
        addressFamily.setInjectMaps(afInjectMapEncoder.encodeAll(qualifiersContext, reader));
        return addressFamily;
    }

   abstract public T getAddressFamily();

    abstract public void generalSpecificFields(SmartCLIReader reader, T addressFamily, Map<String, String> qualifiersContext);

    abstract public void advancedSpecificFields(SmartCLIReader reader, T addressFamily);
}
