/*
 * Turns aggregate-address entries from a SmartCLIReader into a list of models of the subclass's
 * type. encodeAll reads one map-type value. That value chooses the qualifier to drain and which
 * route maps to read from each entry, from none up to suppress, advertise and attribute together.
 * Every entry goes through getAfAggregateAddress, which gets a fresh object and sets its network
 * through the subclass hooks. It then sets all three maps and sets the as-set and summary-only
 * flags from the options text.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * T is the family-specific aggregate model; subclasses supply how it is created and where its
 * network is stored.
 */
public abstract class AFAggregateAddressBaseEncoder<T extends AFAggregateAddress> extends BGPBaseEncoder<T> {

    /**
     * Subclasses call this once per outer pseudo entry and join the returned lists.
     */
    @Override
    public List<T> encodeAll(Map<String, String> qualifiersContext, SmartCLIReader reader) {
        List<T> aggregateAddresses = new ArrayList<>();
        // Map-type selects exactly one case, and a value matching no case leaves the list empty.
        // If the value were null, this string switch would throw NullPointerException.
        switch (reader.getValue(qualifiersContext.get("pseudoBgpAfBaseAggregateAddressQualifier"), "map-type")) {
            case "no-map" : {
                // Each case reads the network with getEntityValue first and the other fields of
                // that entry with peek calls on the same qualifier.
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressQualifier"), "network-object");
                    // Options default to the empty string, which splits into one empty token that
                    // sets no flag; text such as as-set summary-only splits into two tokens and
                    // sets both.
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressQualifier"), "options", "").split(" ");
                    // With no map, all three route-map arguments are null.
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, null, null, null, options));
                }
               break;
            }
            // Only the suppress map is read; advertise and attribute stay null.
            case "suppress-map" : {
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"), "network-object");
                    RouteMap suppressMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"), "suppress-route-map");
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapQualifier"), "options", "").split(" ");
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, suppressMap, null, null, options));
                }
                break;
            }
            // Only the advertise map is read; suppress and attribute stay null.
            case "advertise-map" : {
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"), "network-object");
                    RouteMap advertiseMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"), "advertise-route-map");
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapQualifier"), "options", "").split(" ");
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, null, advertiseMap, null, options));
                }
                break;
            }
            // Only the attribute map is read; suppress and advertise stay null.
            case "attribute-map" : {
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"), "network-object");
                    RouteMap attributeMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"), "attribute-route-map");
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressAttributeMapQualifier"), "options", "").split(" ");
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, null, null, attributeMap, options));
                }
                break;
            }
            // Suppress and advertise maps are read, and attribute stays null.
            case "suppress-advertise" : {
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), "network-object");
                    RouteMap suppressMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), "suppress-route-map");
                    RouteMap advertiseMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), "advertise-route-map");
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAdvertiseMapQualifier"), "options", "").split(" ");
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, suppressMap, advertiseMap, null, options));
                }
                break;
            }
            // Suppress and attribute maps are read, and advertise stays null.
            case "suppress-attribute" : {
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), "network-object");
                    RouteMap suppressMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), "suppress-route-map");
                    RouteMap attributeMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), "attribute-route-map");
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressSuppressMapAttributeMapQualifier"), "options", "").split(" ");
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, suppressMap, null, attributeMap, options));
                }
                break;
            }
            // Advertise and attribute maps are read, and suppress stays null.
            case "advertise-attribute" : {
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), "network-object");
                    RouteMap advertiseMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), "advertise-route-map");
                    RouteMap attributeMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), "attribute-route-map");
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressAdvertiseMapAttributeMapQualifier"), "options", "").split(" ");
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, null, advertiseMap, attributeMap, options));
                }
                break;
            }
            // All three route maps are read from each entry, each from its own field of the same
            // qualifier.
            case "all" : {
                while(reader.hasNext(qualifiersContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"))) {
                    NetworkObject aggregateNetwork = reader.getEntityValue(NetworkObject.class, qualifiersContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "network-object");
                    RouteMap suppressMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "suppress-route-map");
                    RouteMap advertiseMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "advertise-route-map");
                    RouteMap attributeMap = reader.peekEntityValue(RouteMap.class, qualifiersContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "attribute-route-map");
                    String [] options = reader.peekValue(qualifiersContext.get("bgpAfBaseAggregateAddressAllMapsQualifier"), "options", "").split(" ");
                    aggregateAddresses.add(getAfAggregateAddress(aggregateNetwork, suppressMap, advertiseMap, attributeMap, options));
                }
                break;
            }
        }
        // Entries keep the order in which the reader returned them, and if the chosen qualifier
        // has no entries the list is empty.
        return aggregateAddresses;
    }

    /**
     * Builds one model: a fresh object from getAggregateAddress, then the network placed by
     * setAggregateNetwork, then all three maps. Maps absent from the chosen case are therefore set
     * to null explicitly.
     */
    private T getAfAggregateAddress(NetworkObject aggregateNetwork, RouteMap suppressMap, RouteMap advertiseMap, RouteMap attributeMap, String[] options) {
        T afAggregateAddress = getAggregateAddress();
        setAggregateNetwork(afAggregateAddress, aggregateNetwork);
        afAggregateAddress.setSuppressMap(suppressMap);
        afAggregateAddress.setAdvertiseMap(advertiseMap);
        afAggregateAddress.setAttributeMap(attributeMap);
        // Each token is compared with as-set and summary-only, and each result is passed to when
        // with the matching setter and true. A token equal to neither, such as an empty one, gives
        // false for both checks, and a repeated token just repeats the call.
        Arrays.stream(options).forEach(option -> {
            when("as-set".equals(option), afAggregateAddress::setAsSet, true);
            when("summary-only".equals(option), afAggregateAddress::setSummaryOnly, true);
        });
        return afAggregateAddress;
    }

    //the classes inheriting this class are expected to set the proper value for the aggregate network field
     protected abstract void setAggregateNetwork(T entity, NetworkObject aggregateNetwork);

    //the inheriting class is expected to return a new object whose aggregate network is then set in {@link #getAfAggregateAddress(NetworkObject, RouteMap, RouteMap, RouteMap, String[])}
    protected abstract T getAggregateAddress();
}
