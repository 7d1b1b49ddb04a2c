/*
 * Reads IPv6 aggregate addresses by running the shared aggregate logic once per entry under the
 * IPv6 pseudo path and joining the results. Each network is placed in the IPv6 field.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddressIPv6;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This class is responsible for interacting with the mvdb paths to obtain data specific for class {@link AFIPv6#getAggregateAddressesIPv6s()}
 */
@Component
public class AFAggregateAddressIPv6Encoder extends AFAggregateAddressBaseEncoder<AFAggregateAddressIPv6>{
    @Override
    public List<AFAggregateAddressIPv6> encodeAll(Map<String, String> qualifiersContext, SmartCLIReader reader) {
        List<AFAggregateAddressIPv6> afAggregateAddressIPv6s = new ArrayList<>();
        // Each pseudo entry may carry its own map-type. For example, one advertise-map entry with
        // one network and one no-map entry with two networks yield a list of three in that order.
        while(reader.hasNext("/pseudoBgpAddressFamilyIpv6AggregateAddress")) {
            afAggregateAddressIPv6s.addAll(super.encodeAll(qualifiersContext, reader));
        }
        return  afAggregateAddressIPv6s;
    }

    @Override
    protected AFAggregateAddressIPv6 getAggregateAddress() {
        // Returns a new object on each call, so no two list items share an instance.
        return new AFAggregateAddressIPv6();
    }

    @Override
    protected void setAggregateNetwork(AFAggregateAddressIPv6 entity, NetworkObject aggregateNetwork) {
        entity.setIpv6AggregateNetwork(aggregateNetwork);
    }
}
