/*
 * One static route. It sends traffic for a set of destination networks out a given interface,
 * optionally through a gateway, with a metric and an IP family. It is kept as a contained object
 * in an ordered chain through outgoing NEXT relationships, and a transient rulePosition reports
 * its place.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.relations.Next;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

public class StaticRouteEntry
extends ConfigEntity
implements ContainedObject {

    private static final long MIN_METRIC_VALUE = 1L;
    private static final long MAX_METRIC_VALUE = 255L;
    private static final int DEFAULT_METRIC_VALUE = 1;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    @NotNull(message = "VAL.nullValue")
    @NotHAInterface
    @NotMemberInterface(dependingObjectName="static route")
    AddressableNetworkInterface iface;

    @NotNull(message = "VAL.nullValue")
    private SortedSet<NetworkObject> networks = new TreeSet<>();

    private NetworkObject gateway;

    /**
     * A null metric passes the range check and later resolves to the default of 1.
     */
    @Range(min = MIN_METRIC_VALUE, max = MAX_METRIC_VALUE, message = "VAL.invalidRange")
    private Integer metricValue;

    @NotNull(message = "VAL.nullValue")
    private IPType ipType;
    private SLAMonitor slaMonitor;

    @JsonIgnore
    @Relationship(type = "NEXT", direction = "OUTGOING")
    private List<Next> nextRelationships = new ArrayList<>();

    /**
     * rulePosition is not persisted. With NON_DEFAULT it is left out of JSON while it is 0.
     */
    @Transient
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @FtsIgnore
    private int rulePosition;

    public StaticRouteEntry() {}

    /**
     * The name may begin with a letter, digit or underscore, and after that may also use dot, plus
     * and hyphen. For example "rt.1" is valid and ".rt" is not.
     */
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", 
            message = "VAL.invalidObjectName|${validatedValue}|")
    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AddressableNetworkInterface getIface() {
        return iface;
    }

    public void setIface(AddressableNetworkInterface iface) {
        this.iface = iface;
    }

    public SortedSet<NetworkObject> getNetworks() {
        return networks;
    }

    public void setNetworks(SortedSet<NetworkObject> networks) {
        this.networks = networks;
    }

    public NetworkObject getGateway() {
        return gateway;
    }

    public void setGateway(NetworkObject gateway) {
        this.gateway = gateway;
    }

    public Integer getMetricValue() {
        return metricValue;
    }

    /**
     * Returns the stored metric or, when it is null, the default. For example, unset gives 1 and
     * 20 gives 20.
     */
    public Integer parseMetricValue() {
        return this.metricValue == null ? DEFAULT_METRIC_VALUE : this.metricValue;
    }

    public void setMetricValue(Integer metricValue) {
        this.metricValue = metricValue;
    }

    public IPType getIpType() {
        return ipType;
    }

    public void setIpType(IPType ipType) {
        this.ipType = ipType;
    }

    /**
     * The IP family of the route.
     */
    public static enum IPType implements Serializable {
        IPv4, IPv6
    }

    public SLAMonitor getSlaMonitor() {
        return slaMonitor;
    }

    public void setSlaMonitor(SLAMonitor slaMonitor) {
        this.slaMonitor = slaMonitor;
    }

    /**
     * Outgoing NEXT links that tie this entry to the next one in its container's chain. The field
     * is hidden from JSON.
     */
    @Override
    public List<Next> getNextRelationships() {
        return nextRelationships;
    }

    public void setNextRelationships(List<Next> nextRelationships) {
        this.nextRelationships = nextRelationships;
    }

    public int getRulePosition() {        
        return rulePosition;
    }

    public void setRulePosition(int rulePosition) {
        this.rulePosition = rulePosition;
    }
}
