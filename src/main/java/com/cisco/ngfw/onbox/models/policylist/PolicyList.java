/*
 * Describes a policy list template object as a required EntryAction, nine sorted sets of
 * referenced objects and a few scalar values. Each set starts as an empty TreeSet and is read or
 * replaced through plain getters and setters. Only the action, the interfaces, the community match
 * flag, the metric and the tag carry validation here.
 */
package com.cisco.ngfw.onbox.models.policylist;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

@Template(name = "Policy List", category = "Objects")
public class PolicyList extends SmartCLIEntity {

    /**
     * Has no default, unlike IPPrefixEntry.action, so a new PolicyList fails validation with
     * VAL.nullValue until an action is set.
     */
    @NotNull(message = "VAL.nullValue")
    private EntryAction action;

    @RoutingInterface(state = RoutingInterface.State.EITHER, message = "VAL.invalidInterfaceForPolicyList")
    @NotHAInterface(message = "VAL.invalidInterfaceForPolicyList")
    @NotMemberInterface(message = "VAL.invalidInterfaceForPolicyList")
    private SortedSet<AddressableNetworkInterface> interfaces = new TreeSet<>();

    /**
     * Addresses, next hops and route sources each come as a pair of sets, one of standard access
     * lists and one of IPv4 prefix lists. These TreeSets have no comparator, so elements must be
     * comparable, and an element that compares equal to one already present is not added.
     */
    private SortedSet<StandardAccessList> standardAccessListAddresses = new TreeSet<>();
    private SortedSet<IPV4PrefixList> ipv4PrefixListAddresses = new TreeSet<>();

    private SortedSet<StandardAccessList> standardAccessListNextHops = new TreeSet<>();
    private SortedSet<IPV4PrefixList> ipv4PrefixListNextHops = new TreeSet<>();

    private SortedSet<StandardAccessList> standardAccessListRouteSources = new TreeSet<>();
    private SortedSet<IPV4PrefixList> ipv4PrefixListRouteSources = new TreeSet<>();

    /**
     * As with the sets above, order and duplicate removal come from the elements' natural
     * ordering.
     */
    private SortedSet<ASPathList> asPathLists = new TreeSet<>();
    private SortedSet<CommunityListBase> communityLists = new TreeSet<>();

    @NotNull(message = "VAL.nullValue")
    private Boolean matchCommunityExactly = Boolean.FALSE;
    @Range(min = 0, max = 4294967295L, message = "VAL.invalidRange")
    private Long metric;
    @Range(min = 0, max = 4294967295L, message = "VAL.invalidRange")
    private Long tag;

    public EntryAction getAction() {
        return action;
    }

    public void setAction(EntryAction action) {
        this.action = action;
    }

    /**
     * Getters return the stored set itself, so callers that add or remove elements change this
     * entity directly, and setters keep the caller's set rather than copying it.
     */
    public SortedSet<AddressableNetworkInterface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(SortedSet<AddressableNetworkInterface> interfaces) {
        this.interfaces = interfaces;
    }

    public SortedSet<StandardAccessList> getStandardAccessListAddresses() {
        return standardAccessListAddresses;
    }

    public void setStandardAccessListAddresses(SortedSet<StandardAccessList> standardAccessListAddresses) {
        this.standardAccessListAddresses = standardAccessListAddresses;
    }

    public SortedSet<IPV4PrefixList> getIpv4PrefixListAddresses() {
        return ipv4PrefixListAddresses;
    }

    public void setIpv4PrefixListAddresses(SortedSet<IPV4PrefixList> ipv4PrefixListAddresses) {
        this.ipv4PrefixListAddresses = ipv4PrefixListAddresses;
    }

    public SortedSet<StandardAccessList> getStandardAccessListNextHops() {
        return standardAccessListNextHops;
    }

    public void setStandardAccessListNextHops(SortedSet<StandardAccessList> standardAccessListNextHops) {
        this.standardAccessListNextHops = standardAccessListNextHops;
    }

    public SortedSet<IPV4PrefixList> getIpv4PrefixListNextHops() {
        return ipv4PrefixListNextHops;
    }

    public void setIpv4PrefixListNextHops(SortedSet<IPV4PrefixList> ipv4PrefixListNextHops) {
        this.ipv4PrefixListNextHops = ipv4PrefixListNextHops;
    }

    public SortedSet<StandardAccessList> getStandardAccessListRouteSources() {
        return standardAccessListRouteSources;
    }

    public void setStandardAccessListRouteSources(SortedSet<StandardAccessList> standardAccessListRouteSources) {
        this.standardAccessListRouteSources = standardAccessListRouteSources;
    }

    public SortedSet<IPV4PrefixList> getIpv4PrefixListRouteSources() {
        return ipv4PrefixListRouteSources;
    }

    public void setIpv4PrefixListRouteSources(SortedSet<IPV4PrefixList> ipv4PrefixListRouteSources) {
        this.ipv4PrefixListRouteSources = ipv4PrefixListRouteSources;
    }

    public SortedSet<ASPathList> getAsPathLists() {
        return asPathLists;
    }

    public void setAsPathLists(SortedSet<ASPathList> asPathLists) {
        this.asPathLists = asPathLists;
    }

    public SortedSet<CommunityListBase> getCommunityLists() {
        return communityLists;
    }

    public void setCommunityLists(SortedSet<CommunityListBase> communityLists) {
        this.communityLists = communityLists;
    }

    public Boolean getMatchCommunityExactly() {
        return matchCommunityExactly;
    }

    public void setMatchCommunityExactly(Boolean matchCommunityExactly) {
        this.matchCommunityExactly = matchCommunityExactly;
    }

    public Long getMetric() {
        return metric;
    }

    public void setMetric(Long metric) {
        this.metric = metric;
    }

    public Long getTag() {
        return tag;
    }

    public void setTag(Long tag) {
        this.tag = tag;
    }
}
