/*
 * Holds one numbered entry of a route map as a plain bean with a sequence and an action that
 * defaults to PERMIT. Its fields reference other configured objects (interfaces, IPv4 and IPv6
 * access and prefix lists, AS path, community and policy lists) and hold numeric, flag and enum
 * values such as metrics, AS path prepends, communities, local preference, weight, origin and next
 * hops. Limits are declared as Bean Validation annotations on the fields, so they are enforced
 * only when a validator runs; no setter checks its argument. Every accessor reads or replaces a
 * field directly, and collection getters hand out the stored collection.
 */
package com.cisco.ngfw.onbox.models.routemap;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.acl.AccessListBase;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class RouteMapEntry extends NestedEntity {

    @NotNull(message = "VAL.nullValue")
    @Range(min = 0L, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private Integer sequence;

    @NotNull(message = "VAL.nullValue")
    private EntryAction action = EntryAction.PERMIT;

    /**
     * The three interface constraints report the same message key, so a caller sees one error text
     * whichever check fails. The TreeSet has no comparator, so interfaces are kept in natural
     * ordering and elements that compare as equal are stored once.
     */
    @RoutingInterface(state = RoutingInterface.State.EITHER, message = "VAL.invalidInterfaceForRouteMapEntry")
    @NotHAInterface(message = "VAL.invalidInterfaceForRouteMapEntry")
    @NotMemberInterface(message = "VAL.invalidInterfaceForRouteMapEntry")
    private SortedSet<AddressableNetworkInterface> interfaces = new TreeSet<>();

    /**
     * IPv4 address matching takes any number of access lists as a set, while the IPv6 counterpart
     * below holds a single ExtendedAccessList.
     */
    private SortedSet<AccessListBase> ipv4AccessListAddresses = new TreeSet<>();

    /**
     * A set of IPv4 prefix lists, ordered and de-duplicated by comparison like the other TreeSet
     * fields.
     */
    private SortedSet<IPV4PrefixList> ipv4PrefixListAddresses = new TreeSet<>();

    /**
     * The next-hop and route-source fields repeat the address pattern: one set of access lists and
     * one set of prefix lists for each IPv4 criterion.
     */
    private SortedSet<AccessListBase> ipv4AccessListNextHops = new TreeSet<>();

    private SortedSet<IPV4PrefixList> ipv4PrefixListNextHops = new TreeSet<>();

    private SortedSet<AccessListBase> ipv4AccessListRouteSources = new TreeSet<>();

    private SortedSet<IPV4PrefixList> ipv4PrefixListRouteSources = new TreeSet<>();

    /**
     * Each IPv6 criterion is a single reference that stays null when unset; no annotation in this
     * class checks these six fields.
     */
    private ExtendedAccessList ipv6AccessListAddress;

    private IPV6PrefixList ipv6PrefixListAddress;

    private ExtendedAccessList ipv6AccessListNextHop;

    private IPV6PrefixList ipv6PrefixListNextHop;

    private ExtendedAccessList ipv6AccessListRouteSource;

    private IPV6PrefixList ipv6PrefixListRouteSource;

    private SortedSet<ASPathList> asPathLists = new TreeSet<>(); //aspath userdefined list select

    /**
     * Community and policy lists share the TreeSet behaviour: sorted by natural ordering, one copy
     * of each element comparing as equal.
     */
    private SortedSet<CommunityListBase> communityLists = new TreeSet<>();

    private SortedSet<PolicyList> policyLists = new TreeSet<>();

    /**
     * Metric and tag values are plain lists, so order and duplicates are kept, and no range check
     * is declared on the elements.
     */
    private List<Long> metricRouteValues = new ArrayList<>();

    private List<Long> tagValues = new ArrayList<>();

    /**
     * The six route-type flags default to FALSE and must stay non-null; they are independent, so
     * any combination, including all false, passes validation here.
     */
    @NotNull(message = "VAL.nullValue")
    private Boolean routeTypeExternal1 = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean routeTypeExternal2 = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean routeTypeInternal = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean routeTypeLocal = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean routeTypeNSSAExternal1 = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean routeTypeNSSAExternal2 = Boolean.FALSE;

    @Range(min = 0, max = 0xffffffffL, message = "VAL.invalidRange")
    private Long metricBandwidth; // uint32

    private RouteMetricType metricType;

    /**
     * AS numbers to prepend, stored in the given order with no per-element bound declared.
     */
    private List<Long> asPathPrependASPath = new ArrayList<>();

    /**
     * A value of 0 or 11 fails; null is accepted as unset.
     */
    @Range(min = 1, max = 10, message = "VAL.notInRange|{min}|{max}") //1-10
    private Integer asPathPrependLastASToASPath;

    @NotNull(message = "VAL.nullValue")
    private Boolean asPathConvertRouteTagIntoASPath = Boolean.FALSE;

    /**
     * Optional value from 1 to 4294967295; 0 is rejected here, unlike metricBandwidth whose range
     * starts at 0.
     */
    @Range(min = 1, max = 0xffffffffL, message = "VAL.invalidRange")
    private Long communityListSetting;

    /**
     * These three community flags default to FALSE, must be non-null, and are stored independently
     * of communityListSetting.
     */
    @NotNull(message = "VAL.nullValue")
    private Boolean communityListSettingInternet = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean communityListSettingNoAdvertise = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean communityListSettingNoExport = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean automaticTagSetting = Boolean.FALSE;

    /**
     * From 1 to 4294967295 when set; null passes.
     */
    @Range(min = 1, max = 0xffffffffL, message = "VAL.notInRange|{min}|{max}")
    private Long localPreferenceSetting;

    /**
     * From 0 to 65535 inclusive when set, so 65536 is rejected; null passes.
     */
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private Integer weightSetting;

    /**
     * Null when no origin is set; no constraint is declared.
     */
    private EntryOriginType originSetting;

    /**
     * Next-hop type, specific address strings and prefix list are three separate fields; nothing
     * in this class makes the list or prefix list depend on the chosen type.
     */
    private IPV4NextHopType nextHopIPV4Setting;

    /**
     * Addresses are kept as raw strings; no format check is declared on them.
     */
    private List<String> specificIPsIPV4Setting = new ArrayList<>();

    private IPV4PrefixList prefixListIPV4Setting;

    /**
     * The IPv6 next-hop settings mirror the IPv4 trio with IPv6 types.
     */
    private IPV6NextHopType nextHopIPV6Setting;

    private List<String> specificIPsIPV6Setting = new ArrayList<>();

    private IPV6PrefixList prefixListIPV6Setting;


    public Integer getSequence() {
        return sequence;
    }

    /**
     * Any Integer is stored, including negatives or null; the 0 to 65535 rule is checked only by a
     * validator.
     */
    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public EntryAction getAction() {
        return action;
    }

    public void setAction(EntryAction action) {
        this.action = action;
    }

    /**
     * Returns the stored TreeSet itself, so adding to it changes this entry.
     */
    public SortedSet<AddressableNetworkInterface> getInterfaces() {
        return interfaces;
    }

    /**
     * Stores the argument reference directly, null included, so later changes to the caller's set
     * show through this entry.
     */
    public void setInterfaces(SortedSet<AddressableNetworkInterface> interfaces) {
        this.interfaces = interfaces;
    }

    /**
     * Like the other set getters, returns the live set rather than a copy.
     */
    public SortedSet<AccessListBase> getIpv4AccessListAddresses() {
        return ipv4AccessListAddresses;
    }

    public void setIpv4AccessListAddresses(SortedSet<AccessListBase> ipv4AccessListAddresses) {
        this.ipv4AccessListAddresses = ipv4AccessListAddresses;
    }

    public SortedSet<IPV4PrefixList> getIpv4PrefixListAddresses() {
        return ipv4PrefixListAddresses;
    }

    public void setIpv4PrefixListAddresses(SortedSet<IPV4PrefixList> ipv4PrefixListAddresses) {
        this.ipv4PrefixListAddresses = ipv4PrefixListAddresses;
    }

    public SortedSet<AccessListBase> getIpv4AccessListNextHops() {
        return ipv4AccessListNextHops;
    }

    public void setIpv4AccessListNextHops(SortedSet<AccessListBase> ipv4AccessListNextHops) {
        this.ipv4AccessListNextHops = ipv4AccessListNextHops;
    }

    public SortedSet<IPV4PrefixList> getIpv4PrefixListNextHops() {
        return ipv4PrefixListNextHops;
    }

    public void setIpv4PrefixListNextHops(SortedSet<IPV4PrefixList> ipv4PrefixListNextHops) {
        this.ipv4PrefixListNextHops = ipv4PrefixListNextHops;
    }

    public SortedSet<AccessListBase> getIpv4AccessListRouteSources() {
        return ipv4AccessListRouteSources;
    }

    public void setIpv4AccessListRouteSources(SortedSet<AccessListBase> ipv4AccessListRouteSources) {
        this.ipv4AccessListRouteSources = ipv4AccessListRouteSources;
    }

    public SortedSet<IPV4PrefixList> getIpv4PrefixListRouteSources() {
        return ipv4PrefixListRouteSources;
    }

    public void setIpv4PrefixListRouteSources(SortedSet<IPV4PrefixList> ipv4PrefixListRouteSources) {
        this.ipv4PrefixListRouteSources = ipv4PrefixListRouteSources;
    }

    /**
     * The IPv6 accessors read and replace single references; passing null leaves the criterion
     * unset.
     */
    public ExtendedAccessList getIpv6AccessListAddress() {
        return ipv6AccessListAddress;
    }

    public void setIpv6AccessListAddress(ExtendedAccessList ipv6AccessListAddress) {
        this.ipv6AccessListAddress = ipv6AccessListAddress;
    }

    public IPV6PrefixList getIpv6PrefixListAddress() {
        return ipv6PrefixListAddress;
    }

    public void setIpv6PrefixListAddress(IPV6PrefixList ipv6PrefixListAddress) {
        this.ipv6PrefixListAddress = ipv6PrefixListAddress;
    }

    public ExtendedAccessList getIpv6AccessListNextHop() {
        return ipv6AccessListNextHop;
    }

    public void setIpv6AccessListNextHop(ExtendedAccessList ipv6AccessListNextHop) {
        this.ipv6AccessListNextHop = ipv6AccessListNextHop;
    }

    public IPV6PrefixList getIpv6PrefixListNextHop() {
        return ipv6PrefixListNextHop;
    }

    public void setIpv6PrefixListNextHop(IPV6PrefixList ipv6PrefixListNextHop) {
        this.ipv6PrefixListNextHop = ipv6PrefixListNextHop;
    }

    public ExtendedAccessList getIpv6AccessListRouteSource() {
        return ipv6AccessListRouteSource;
    }

    public void setIpv6AccessListRouteSource(ExtendedAccessList ipv6AccessListRouteSource) {
        this.ipv6AccessListRouteSource = ipv6AccessListRouteSource;
    }

    public IPV6PrefixList getIpv6PrefixListRouteSource() {
        return ipv6PrefixListRouteSource;
    }

    public void setIpv6PrefixListRouteSource(IPV6PrefixList ipv6PrefixListRouteSource) {
        this.ipv6PrefixListRouteSource = ipv6PrefixListRouteSource;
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

    public SortedSet<PolicyList> getPolicyLists() {
        return policyLists;
    }

    public void setPolicyLists(SortedSet<PolicyList> policyLists) {
        this.policyLists = policyLists;
    }

    /**
     * Returns the live list; callers that need a snapshot must copy it.
     */
    public List<Long> getMetricRouteValues() {
        return metricRouteValues;
    }

    public void setMetricRouteValues(List<Long> metricRouteValues) {
        this.metricRouteValues = metricRouteValues;
    }

    public List<Long> getTagValues() {
        return tagValues;
    }

    public void setTagValues(List<Long> tagValues) {
        this.tagValues = tagValues;
    }

    /**
     * Returns the Boolean wrapper, which is null only after a setter stored null, so code that
     * unboxes it before validation should allow for that.
     */
    public Boolean getRouteTypeExternal1() {
        return routeTypeExternal1;
    }

    public void setRouteTypeExternal1(Boolean routeTypeExternal1) {
        this.routeTypeExternal1 = routeTypeExternal1;
    }

    public Boolean getRouteTypeExternal2() {
        return routeTypeExternal2;
    }

    public void setRouteTypeExternal2(Boolean routeTypeExternal2) {
        this.routeTypeExternal2 = routeTypeExternal2;
    }

    public Boolean getRouteTypeInternal() {
        return routeTypeInternal;
    }

    public void setRouteTypeInternal(Boolean routeTypeInternal) {
        this.routeTypeInternal = routeTypeInternal;
    }

    public Boolean getRouteTypeLocal() {
        return routeTypeLocal;
    }

    public void setRouteTypeLocal(Boolean routeTypeLocal) {
        this.routeTypeLocal = routeTypeLocal;
    }

    public Boolean getRouteTypeNSSAExternal1() {
        return routeTypeNSSAExternal1;
    }

    public void setRouteTypeNSSAExternal1(Boolean routeTypeNSSAExternal1) {
        this.routeTypeNSSAExternal1 = routeTypeNSSAExternal1;
    }

    public Boolean getRouteTypeNSSAExternal2() {
        return routeTypeNSSAExternal2;
    }

    public void setRouteTypeNSSAExternal2(Boolean routeTypeNSSAExternal2) {
        this.routeTypeNSSAExternal2 = routeTypeNSSAExternal2;
    }

    public Long getMetricBandwidth() {
        return metricBandwidth;
    }

    /**
     * Accepts any Long; values below 0 or above 4294967295 are caught only by validation.
     */
    public void setMetricBandwidth(Long metricBandwidth) {
        this.metricBandwidth = metricBandwidth;
    }

    public RouteMetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(RouteMetricType metricType) {
        this.metricType = metricType;
    }

    public List<Long> getAsPathPrependASPath() {
        return asPathPrependASPath;
    }

    public void setAsPathPrependASPath(List<Long> asPathPrependASPath) {
        this.asPathPrependASPath = asPathPrependASPath;
    }

    public Integer getAsPathPrependLastASToASPath() {
        return asPathPrependLastASToASPath;
    }

    /**
     * No bounds check here; 0 or 11 are stored and rejected only when validated.
     */
    public void setAsPathPrependLastASToASPath(Integer asPathPrependLastASToASPath) {
        this.asPathPrependLastASToASPath = asPathPrependLastASToASPath;
    }

    public Boolean getAsPathConvertRouteTagIntoASPath() {
        return asPathConvertRouteTagIntoASPath;
    }

    public void setAsPathConvertRouteTagIntoASPath(Boolean asPathConvertRouteTagIntoASPath) {
        this.asPathConvertRouteTagIntoASPath = asPathConvertRouteTagIntoASPath;
    }

    public Long getCommunityListSetting() {
        return communityListSetting;
    }

    public void setCommunityListSetting(Long communityListSetting) {
        this.communityListSetting = communityListSetting;
    }

    public Boolean getCommunityListSettingInternet() {
        return communityListSettingInternet;
    }

    public void setCommunityListSettingInternet(Boolean communityListSettingInternet) {
        this.communityListSettingInternet = communityListSettingInternet;
    }

    public Boolean getCommunityListSettingNoAdvertise() {
        return communityListSettingNoAdvertise;
    }

    public void setCommunityListSettingNoAdvertise(Boolean communityListSettingNoAdvertise) {
        this.communityListSettingNoAdvertise = communityListSettingNoAdvertise;
    }

    public Boolean getCommunityListSettingNoExport() {
        return communityListSettingNoExport;
    }

    public void setCommunityListSettingNoExport(Boolean communityListSettingNoExport) {
        this.communityListSettingNoExport = communityListSettingNoExport;
    }

    public Boolean getAutomaticTagSetting() {
        return automaticTagSetting;
    }

    public void setAutomaticTagSetting(Boolean automaticTagSetting) {
        this.automaticTagSetting = automaticTagSetting;
    }

    public Long getLocalPreferenceSetting() {
        return localPreferenceSetting;
    }

    /**
     * Any Long is stored; the 1 to 4294967295 limit applies only during validation.
     */
    public void setLocalPreferenceSetting(Long localPreferenceSetting) {
        this.localPreferenceSetting = localPreferenceSetting;
    }

    public Integer getWeightSetting() {
        return weightSetting;
    }

    /**
     * Any Integer is stored; the 0 to 65535 limit applies only during validation.
     */
    public void setWeightSetting(Integer weightSetting) {
        this.weightSetting = weightSetting;
    }

    public EntryOriginType getOriginSetting() {
        return originSetting;
    }

    public void setOriginSetting(EntryOriginType originSetting) {
        this.originSetting = originSetting;
    }

    public IPV4NextHopType getNextHopIPV4Setting() {
        return nextHopIPV4Setting;
    }

    public void setNextHopIPV4Setting(IPV4NextHopType nextHopIPV4Setting) {
        this.nextHopIPV4Setting = nextHopIPV4Setting;
    }

    /**
     * Returns the live list of IPv4 address strings.
     */
    public List<String> getSpecificIPsIPV4Setting() {
        return specificIPsIPV4Setting;
    }

    public void setSpecificIPsIPV4Setting(List<String> specificIPsIPV4Setting) {
        this.specificIPsIPV4Setting = specificIPsIPV4Setting;
    }

    public IPV4PrefixList getPrefixListIPV4Setting() {
        return prefixListIPV4Setting;
    }

    public void setPrefixListIPV4Setting(IPV4PrefixList prefixListIPV4Setting) {
        this.prefixListIPV4Setting = prefixListIPV4Setting;
    }

    public IPV6NextHopType getNextHopIPV6Setting() {
        return nextHopIPV6Setting;
    }

    public void setNextHopIPV6Setting(IPV6NextHopType nextHopIPV6Setting) {
        this.nextHopIPV6Setting = nextHopIPV6Setting;
    }

    /**
     * Returns the live list of IPv6 address strings.
     */
    public List<String> getSpecificIPsIPV6Setting() {
        return specificIPsIPV6Setting;
    }

    public void setSpecificIPsIPV6Setting(List<String> specificIPsIPV6Setting) {
        this.specificIPsIPV6Setting = specificIPsIPV6Setting;
    }

    public IPV6PrefixList getPrefixListIPV6Setting() {
        return prefixListIPV6Setting;
    }

    /**
     * Stores the reference as given; null leaves the IPv6 prefix-list setting unset.
     */
    public void setPrefixListIPV6Setting(IPV6PrefixList prefixListIPV6Setting) {
        this.prefixListIPV6Setting = prefixListIPV6Setting;
    }
}
