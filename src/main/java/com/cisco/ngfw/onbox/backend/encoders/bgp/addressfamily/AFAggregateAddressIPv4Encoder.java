/*
 * Reads IPv4 aggregate addresses by running the shared aggregate logic once per entry under the
 * IPv4 pseudo path and joining the results. Each network is placed in the IPv4 field.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddressIPv4;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This class is responsible for interacting with the mvdb paths to obtain data specific for class {@link AFIPv4#getAggregateAddressesIPv4s()}
 */
@Component
public class AFAggregateAddressIPv4Encoder extends AFAggregateAddressBaseEncoder<AFAggregateAddressIPv4>{
    @Override
    public List<AFAggregateAddressIPv4> encodeAll(Map<String, String> qualifiersContext, SmartCLIReader reader) {
        List<AFAggregateAddressIPv4> afAggregateAddressIPv4s = new ArrayList<>();
        // Each pseudo entry may carry its own map-type. For example, one no-map entry with two
        // networks and one suppress-map entry with one network yield a list of three in that
        // order.
        while(reader.hasNext("/pseudoBgpAddressFamilyIpv4AggregateAddress")) {
            afAggregateAddressIPv4s.addAll(super.encodeAll(qualifiersContext, reader));
        }
        return  afAggregateAddressIPv4s;
    }

    @Override
    protected AFAggregateAddressIPv4 getAggregateAddress() {
        // Returns a new object on each call, so no two list items share an instance.
        return new AFAggregateAddressIPv4();
    }

    @Override
    protected void setAggregateNetwork(AFAggregateAddressIPv4 entity, NetworkObject aggregateNetwork) {
        entity.setIpv4AggregateNetwork(aggregateNetwork);
    }
}
