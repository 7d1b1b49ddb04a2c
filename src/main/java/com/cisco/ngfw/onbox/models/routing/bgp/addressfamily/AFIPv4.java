/*
 * IPv4 address-family settings for BGP, adding to the shared base an optional table map, the
 * auto-summary flag, two deprecated next-hop trigger values and four lists of aggregate addresses,
 * distribute lists, neighbors and advertised networks. Every list starts empty and is required,
 * and @Valid carries validation into each element, so the constraints declared on each aggregate
 * address and network entry are checked as part of this object.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv4;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class AFIPv4 extends AFBase {

    @JsonPropertyDescription("An instance of type AFTableMap that modifies metric and tag values when the IP routing table is updated with BGP learned routes")
    @Valid
    private AFTableMap afTableMap;

    @JsonPropertyDescription("If true, enables automatic summarization of subnet routes into network-level routes.Default is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean autoSummary = false;

    /**
     * Deprecated and null by default; null passes, and a set value must lie within 0 to 100, so
     * 101 fails with VAL.notInRange.
     */
    @Deprecated
    @JsonPropertyDescription("Sets the delay to trigger nexthop address tracking. Range is from 0 to 100. Value is assigned from BGP General Settings.")
    @Range(min = 0, max = 100, message = "VAL.notInRange|{min}|{max}")
    private Integer bgpNextHopTriggerDelay;

    /**
     * Also deprecated, with no constraint at all, so null, true and false all pass validation.
     */
    @Deprecated
    @JsonPropertyDescription("If true, enables BGP next-hop address tracking immediately. Value is assigned from BGP General Settings.")
    private Boolean bgpNextHopTriggerEnable;

    /**
     * The four lists below sit beside the inject-map and redistribution lists kept in AFBase; the
     * neighbors list here holds NeighborIPv4 entries, while AFIPv6 keeps its own list of
     * NeighborIPv6.
     */
    @JsonPropertyDescription("Represents aggregateAddressesIPv4s for aggregation of specific routes into one route.")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<AFAggregateAddressIPv4> aggregateAddressesIPv4s = new ArrayList<>();

    @JsonPropertyDescription("Represents distributeLists for the configuration of filtering incoming or outgoing routes using access control lists")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<DistributeList> distributeLists = new ArrayList<>();

    @JsonPropertyDescription("Represents neighbors configured for this process")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<NeighborIPv4> neighbors = new ArrayList<>();

    @JsonPropertyDescription("Represents networks to be advertised by the BGP routing processes.")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<AFIPv4Network> networks = new ArrayList<>();


    public AFTableMap getAfTableMap() {
        return afTableMap;
    }

    public void setAfTableMap(AFTableMap afTableMap) {
        this.afTableMap = afTableMap;
    }

    public Boolean getAutoSummary() {
        return autoSummary;
    }

    public void setAutoSummary(Boolean autoSummary) {
        this.autoSummary = autoSummary;
    }

    public Integer getBgpNextHopTriggerDelay() {
        return bgpNextHopTriggerDelay;
    }

    public void setBgpNextHopTriggerDelay(Integer bgpNextHopTriggerDelay) {
        this.bgpNextHopTriggerDelay = bgpNextHopTriggerDelay;
    }

    public Boolean getBgpNextHopTriggerEnable() {
        return bgpNextHopTriggerEnable;
    }

    public void setBgpNextHopTriggerEnable(Boolean bgpNextHopTriggerEnable) {
        this.bgpNextHopTriggerEnable = bgpNextHopTriggerEnable;
    }

    public List<AFAggregateAddressIPv4> getAggregateAddressesIPv4s() {
        return aggregateAddressesIPv4s;
    }

    public void setAggregateAddressesIPv4s(List<AFAggregateAddressIPv4> aggregateAddressesIPv4s) {
        this.aggregateAddressesIPv4s = aggregateAddressesIPv4s;
    }

    public List<DistributeList> getDistributeLists() {
        return distributeLists;
    }

    public void setDistributeLists(List<DistributeList> distributeLists) {
        this.distributeLists = distributeLists;
    }

    public List<NeighborIPv4> getNeighbors() {
        return neighbors;
    }

    /**
     * Like the other list setters, keeps the given reference without copying, so the caller and
     * this object share one list.
     */
    public void setNeighbors(List<NeighborIPv4> neighbors) {
        this.neighbors = neighbors;
    }

    public List<AFIPv4Network> getNetworks() {
        return networks;
    }

    public void setNetworks(List<AFIPv4Network> networks) {
        this.networks = networks;
    }
}
