/*
 * IPv6 address-family settings for BGP, adding to the shared base three required lists of
 * aggregate addresses, neighbors and advertised networks, each started empty and validated element
 * by element through @Valid.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv6;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class AFIPv6 extends AFBase {

    /**
     * Jackson derives the property name aggregateAddressesIPv6 from the accessors, which differs
     * from the plural aggregateAddressesIPv4s in AFIPv4, so client input must use each spelling
     * exactly.
     */
    @JsonPropertyDescription("Represents aggregateAddressesIPv6s for  aggregation of specific routes into one route.")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<AFAggregateAddressIPv6> aggregateAddressesIPv6 = new ArrayList<>();

    @JsonPropertyDescription("Represents neighbors configured for this process")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<NeighborIPv6> neighbors = new ArrayList<>();

    @JsonPropertyDescription("Represents networks to be advertised by the BGP routing processes.")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<AFIPv6Network> networks = new ArrayList<>();


    public List<AFAggregateAddressIPv6> getAggregateAddressesIPv6() {
        return aggregateAddressesIPv6;
    }

    public void setAggregateAddressesIPv6(List<AFAggregateAddressIPv6> aggregateAddressesIPv6) {
        this.aggregateAddressesIPv6 = aggregateAddressesIPv6;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object without a setter call.
     */
    public List<NeighborIPv6> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(List<NeighborIPv6> neighbors) {
        this.neighbors = neighbors;
    }

    public List<AFIPv6Network> getNetworks() {
        return networks;
    }

    public void setNetworks(List<AFIPv6Network> networks) {
        this.networks = networks;
    }

}
