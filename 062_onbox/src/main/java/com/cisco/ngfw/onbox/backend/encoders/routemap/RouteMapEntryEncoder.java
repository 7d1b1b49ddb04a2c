/*
 * Turns the route-map lines held by a SmartCLIReader into a list of RouteMapEntry objects, one for
 * each /routeMapAction the reader yields. Within each entry an inner loop walks the /pseudoMatch
 * nodes and dispatches on their clause kind: match, set, BGP match or BGP set. Each clause branch
 * probes optional paths with hasNext and, where present, fills either list fields (by addAll or
 * add) or single-valued fields (by setters). Space-separated values are split into tokens, numeric
 * tokens are parsed with NumberUtils.toLong, and named tokens switch boolean flags on through the
 * inherited when helper. The set-clause branch also records a validation violation on the reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.routemap;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.acl.AccessListBase;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;
import com.cisco.ngfw.onbox.models.routemap.EntryOriginType;
import com.cisco.ngfw.onbox.models.routemap.IPV4NextHopType;
import com.cisco.ngfw.onbox.models.routemap.IPV6NextHopType;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;
import com.cisco.ngfw.onbox.models.routemap.RouteMetricType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Component;

/**
 * Only encodeAll is overridden, because a route map carries several entries that all come from the
 * same reader.
 */
@Component
public class RouteMapEntryEncoder extends BaseEncoder<RouteMapEntry> {
    /**
     * The outer loop ends only when hasNext("/routeMapAction") returns false, so the reads in its
     * body are what move the reader on from one entry to the next. An input with no route-map
     * action gives an empty list, not null.
     */
    @Override
    public List<RouteMapEntry> encodeAll(SmartCLIReader reader) {
        List<RouteMapEntry> routeMapEntries = new ArrayList<>();
        while (reader.hasNext("/routeMapAction")) {
            RouteMapEntry routeMapEntry = new RouteMapEntry();
            // The action comes from the "redistribution" attribute and is mapped onto EntryAction
            // by EnumType.toEnum. The sequence is then taken from the same /routeMapAction node
            // with peekIntegerValue rather than a get call.
            routeMapEntry.setAction(EnumType.toEnum(EntryAction.class,
                    reader.getValue("/routeMapAction", "redistribution")));
            routeMapEntry.setSequence(reader.peekIntegerValue("/routeMapAction", "sequence-number"));

            // Every clause seen before the next /routeMapAction goes into this same entry. So list
            // fields grow across repeated clauses, while single-valued fields keep the value from
            // the last clause that set them.
            while (reader.hasNext("/pseudoMatch")) {
                String configuration = reader.getValue("/pseudoMatch", "clause");
                // A clause kind that none of the four cases names falls to the default and is
                // skipped without error.
                switch (configuration) {
                    case "match-clause":
                        // Match clause
                        if (reader.hasNext("/routeMapMatchInterface")) {
                            routeMapEntry.getInterfaces().addAll(reader.getEntitiesByNames(
                                    AddressableNetworkInterface.class,
                                    "/routeMapMatchInterface",
                                    "interface"));
                        }
                        // For each IPv4 match target (address, next hop, route source), a
                        // list-type node chooses between an access list and a prefix list, and
                        // only the chosen sub-path is read. Any other list type reads nothing
                        // more.
                        if (reader.hasNext("/pseudoMatchIPV4AddressListType")) {
                            String listType = reader.getValue("/pseudoMatchIPV4AddressListType", "list-type");
                            switch (listType) {
                                case "access-list":
                                    routeMapEntry.getIpv4AccessListAddresses().addAll(
                                            reader.getEntitiesByNames(
                                                    AccessListBase.class,
                                                    "/routeMapMatchIPV4AddressAccessList",
                                                    "access-list"));
                                    break;
                                case "prefix-list":
                                    routeMapEntry.getIpv4PrefixListAddresses().addAll(reader.getEntitiesByNames(
                                            IPV4PrefixList.class,
                                            "/routeMapMatchIPV4AddressPrefixList",
                                            "prefix-list"));
                                    break;
                              default:
                                  break;
                            }
                        }
                        if (reader.hasNext("/pseudoMatchIPV4NextHopListType")) {
                            String listType = reader.getValue("/pseudoMatchIPV4NextHopListType", "list-type");
                            switch (listType) {
                                case "access-list":
                                    routeMapEntry.getIpv4AccessListNextHops().addAll(reader.getEntitiesByNames(
                                            AccessListBase.class,
                                            "/routeMapMatchIPV4NextHopAccessList",
                                            "access-list"));
                                    break;
                                case "prefix-list":
                                    routeMapEntry.getIpv4PrefixListNextHops().addAll(reader.getEntitiesByNames(
                                            IPV4PrefixList.class,
                                            "/routeMapMatchIPV4NextHopPrefixList",
                                            "prefix-list"));
                                    break;
                              default:
                                  break;
                            }
                        }
                        if (reader.hasNext("/pseudoMatchIPV4RouteSourceListType")) {
                            String listType = reader.getValue("/pseudoMatchIPV4RouteSourceListType", "list-type");
                            switch (listType) {
                                case "access-list":
                                    routeMapEntry.getIpv4AccessListRouteSources().addAll(reader.getEntitiesByNames(
                                            AccessListBase.class,
                                            "/routeMapMatchIPV4RouteSourceAccessList",
                                            "access-list"));
                                    break;
                                case "prefix-list":
                                    routeMapEntry.getIpv4PrefixListRouteSources().addAll(reader.getEntitiesByNames(
                                            IPV4PrefixList.class,
                                            "/routeMapMatchIPV4RouteSourcePrefixList",
                                            "prefix-list"));
                                    break;
                              default:
                                  break;
                            }
                        }
                        // The IPv6 match targets differ from the IPv4 ones. getEntityValue
                        // resolves a single list, and the result is stored through a setter, so a
                        // later clause of the same type replaces the earlier one instead of adding
                        // to it.
                        if (reader.hasNext("/pseudoMatchIPV6AddressListType")) {
                            String listType = reader.getValue("/pseudoMatchIPV6AddressListType", "list-type");
                            switch (listType) {
                                case "access-list":
                                    routeMapEntry.setIpv6AccessListAddress(reader.getEntityValue(
                                            ExtendedAccessList.class,
                                            "/routeMapMatchIPV6AddressAccessList",
                                            "access-list"));
                                    break;
                                case "prefix-list":
                                    routeMapEntry.setIpv6PrefixListAddress(reader.getEntityValue(
                                            IPV6PrefixList.class,
                                            "/routeMapMatchIPV6AddressPrefixList",
                                            "prefix-list"));
                                    break;
                              default:
                                  break;
                            }
                        }
                        if (reader.hasNext("/pseudoMatchIPV6NextHopListType")) {
                            String listType = reader.getValue("/pseudoMatchIPV6NextHopListType", "list-type");
                            switch (listType) {
                                case "access-list":
                                    routeMapEntry.setIpv6AccessListNextHop(reader.getEntityValue(
                                            ExtendedAccessList.class,
                                            "/routeMapMatchIPV6NextHopAccessList",
                                            "access-list"));
                                    break;
                                case "prefix-list":
                                    routeMapEntry.setIpv6PrefixListNextHop(reader.getEntityValue(
                                            IPV6PrefixList.class,
                                            "/routeMapMatchIPV6NextHopPrefixList",
                                            "prefix-list"));
                                    break;
                              default:
                                  break;
                            }
                        }
                        if (reader.hasNext("/pseudoMatchIPV6RouteSourceListType")) {
                            String listType = reader.getValue("/pseudoMatchIPV6RouteSourceListType", "list-type");
                            switch (listType) {
                                case "access-list":
                                    routeMapEntry.setIpv6AccessListRouteSource(reader.getEntityValue(
                                            ExtendedAccessList.class,
                                            "/routeMapMatchIPV6RouteSourceAccessList",
                                            "access-list"));
                                    break;
                                case "prefix-list":
                                    routeMapEntry.setIpv6PrefixListRouteSource(reader.getEntityValue(
                                            IPV6PrefixList.class,
                                            "/routeMapMatchIPV6RouteSourcePrefixList",
                                            "prefix-list"));
                                    break;
                              default:
                                  break;
                            }
                        }
                        if (reader.hasNext("/routeMapMatchMetricValue")) {
                            // The metric value is split on single spaces and each token is parsed
                            // with NumberUtils.toLong, which returns 0 for a token it cannot
                            // parse. For example, "10 20" adds 10 and 20, "10 x" adds 10 and 0,
                            // and "10  20" (two spaces) produces an empty token in the middle, so
                            // it adds 10, 0 and 20.
                            String[] metricRouteValues = reader.getValue("/routeMapMatchMetricValue","metric-value").split(" ");
                            for (String metricRouteValue : metricRouteValues) {
                                routeMapEntry.getMetricRouteValues().add(NumberUtils.toLong(metricRouteValue));
                            }
                        }
                        if (reader.hasNext("/routeMapMatchRouteType")) {
                            String multiRouteTypeValue = reader.getValue("/routeMapMatchRouteType", "route-type");

                            // multivalue can be like "external-1 external-2"
                            String[] routeTypes =  Optional.ofNullable(multiRouteTypeValue).orElse("").split(" ");
                            // Each token is compared with the six known route-type names, and the
                            // setter of the one it equals is given true through when. Unknown
                            // tokens are ignored. For example, "external-1 external-2" turns on
                            // exactly those two flags and leaves the other four as they were.
                            Arrays.stream(routeTypes).forEach(rt -> {
                                when("external-1".equals(rt), routeMapEntry::setRouteTypeExternal1, true);
                                when("external-2".equals(rt), routeMapEntry::setRouteTypeExternal2, true );
                                when("internal".equals(rt), routeMapEntry::setRouteTypeInternal, true);
                                when("local".equals(rt), routeMapEntry::setRouteTypeLocal, true);
                                when("nssa-external-1".equals(rt), routeMapEntry::setRouteTypeNSSAExternal1, true);
                                when("nssa-external-2".equals(rt), routeMapEntry::setRouteTypeNSSAExternal2,true);
                            });
                        }
                        break;
                    case "set-clause":
                        // The metric in a set clause is read as a single long, with no splitting.
                        if (reader.hasNext("/routeMapSetMetricValue")) {
                            routeMapEntry.setMetricBandwidth(
                                    reader.getLongValue("/routeMapSetMetricValue", "metric-value"));
                        }
                        if (reader.hasNext("/routeMapSetMetricType")) {
                            routeMapEntry.setMetricType(EnumType.toEnum(
                                    RouteMetricType.class,
                                    reader.getValue("/routeMapSetMetricType", "metric-type")));
                        }
                        // A metric type is only accepted together with a metric value. The check
                        // runs after both reads, so a clause that sets a type but where no earlier
                        // or current set clause gave a bandwidth records this violation against
                        // the metric-type path. Encoding then goes on.
                        if (routeMapEntry.getMetricType() != null && routeMapEntry.getMetricBandwidth() == null) {
                            reader.addViolation("/routeMapSetMetricType", "VAL.metricBandwidthNullMetricTypeNotNull");
                        }
                        break;
                    case "bgp-match-clause":
                        // AS-path, community and policy lists can be named several times, and each
                        // resolved list is appended to the entry's matching collection.
                        if (reader.hasNext("/routeMapBgpMatchASPath")) {
                            routeMapEntry.getAsPathLists()
                                    .addAll(reader.getEntitiesByNames(
                                            ASPathList.class,
                                            "/routeMapBgpMatchASPath",
                                            "as-path"));
                        }
                        if (reader.hasNext("/routeMapBgpMatchCommunity")) {
                            routeMapEntry.getCommunityLists()
                                    .addAll(reader.getEntitiesByNames(
                                            CommunityListBase.class,
                                            "/routeMapBgpMatchCommunity",
                                            "community-list"));
                        }
                        if (reader.hasNext("/routeMapBgpMatchPolicyList")) {
                            routeMapEntry.getPolicyLists()
                                    .addAll(reader.getEntitiesByNames(
                                            PolicyList.class,
                                            "/routeMapBgpMatchPolicyList",
                                            "policy-list"));
                        }
                        if (reader.hasNext("/routeMapBgpMatchTag")) {
                            // Tags are parsed just like match metrics: each space-separated token
                            // becomes a long, and an unparsable token becomes 0.
                            String[] tagValues = reader.getValue("/routeMapBgpMatchTag","tag-value").split(" ");
                            for (String tagValue : tagValues) {
                                routeMapEntry.getTagValues().add(NumberUtils.toLong(tagValue));
                            }
                        }
                        break;
                    case "bgp-set-clause":
                        if (reader.hasNext("/pseudoRouteMapBgpSetASPath")) {
                            String option = reader.getValue("/pseudoRouteMapBgpSetASPath", "options");
                            // Only the "properties" option fills in any AS-path settings. Any
                            // other option value reads nothing more here.
                            switch (option) {
                                case "properties":
                                    if (reader.hasNext("/routeMapBgpSetASPathPrepend")) {
                                        // The prepend values are split on spaces and appended in
                                        // their original order, so "65001 65002" gives the list
                                        // [65001, 65002].
                                        String[] asPathPrependASPathValues = reader.getValue("/routeMapBgpSetASPathPrepend","as-path").split(" ");
                                        for (String asPathPrependASPathValue : asPathPrependASPathValues) {
                                            routeMapEntry.getAsPathPrependASPath().add(NumberUtils.toLong(asPathPrependASPathValue));
                                        }
                                    }
                                    if (reader.hasNext("/routeMapBgpSetASPathPrependLastAs")) {
                                        routeMapEntry.setAsPathPrependLastASToASPath(reader.getIntegerValue(
                                                "/routeMapBgpSetASPathPrependLastAs", "value"));
                                    }
                                    // Only the presence of this node matters: no value is read,
                                    // and the flag is set to TRUE.
                                    if (reader.hasNext("/routeMapBgpSetAsPathTag")) {
                                        routeMapEntry.setAsPathConvertRouteTagIntoASPath(Boolean.TRUE);
                                    }
                                    break;
                              default:
                                  break;
                            }
                        }

                        if (reader.hasNext("/routeMapBgpSetCommunityNumber")) {
                            // The community number is read as a long. The properties are then read
                            // from the same /routeMapBgpSetCommunityNumber node with peekValue,
                            // after that get call.
                            routeMapEntry.setCommunityListSetting(reader.getLongValue("/routeMapBgpSetCommunityNumber", "community-number"));

                            String multiEnumValue = reader.peekValue("/routeMapBgpSetCommunityNumber", "properties");
                            // As with route types, a null properties value becomes "", which sets
                            // no flag. Otherwise each token equal to "internet", "no-advertise" or
                            // "no-export" has its flag set to true, so "no-advertise no-export"
                            // turns on two flags.
                            String[] properties =  Optional.ofNullable(multiEnumValue).orElse("").split(" ");
                            Arrays.stream(properties).forEach(p->{
                                when("internet".equals(p), routeMapEntry::setCommunityListSettingInternet, true);
                                when("no-advertise".equals(p),  routeMapEntry::setCommunityListSettingNoAdvertise, true );
                                when("no-export".equals(p), routeMapEntry::setCommunityListSettingNoExport, true);
                            });
                        }
                        if (reader.hasNext("/routeMapBgpSetPreference")) {
                            routeMapEntry.setLocalPreferenceSetting(reader.getLongValue(
                                    "/routeMapBgpSetPreference", "preference-value"));
                        }
                        if (reader.hasNext("/routeMapBgpSetWeight")) {
                            routeMapEntry.setWeightSetting(reader.getIntegerValue(
                                    "/routeMapBgpSetWeight", "weight-value"));
                        }
                        if (reader.hasNext("/routeMapBgpSetOrigin")) {
                            routeMapEntry.setOriginSetting(EnumType.toEnum(
                                    EntryOriginType.class,
                                    reader.getValue("/routeMapBgpSetOrigin", "options")));
                        }
                        if (reader.hasNext("/pseudoRouteMapBgpNextHopIPV4")) {
                            String option = reader.getValue("/pseudoRouteMapBgpNextHopIPV4", "options");
                            // The next-hop kind is stored as an enum before the switch, so it is
                            // recorded even for options that read no addresses.
                            routeMapEntry.setNextHopIPV4Setting(EnumType.toEnum(
                                    IPV4NextHopType.class,
                                    option));
                            switch (option) {
                                case "specific-ip":
                                    // Only "specific-ip" reads the address node. Its
                                    // space-separated addresses are stored as plain strings, with
                                    // no parsing or checking, and are appended in order.
                                    String[] specificIPsIPV4Values = reader.getValue("/routeMapBgpSetNextHopIPV4Address", "ip-address").split(" ");
                                    for (String specificIPsIPV4Value : specificIPsIPV4Values) {
                                        routeMapEntry.getSpecificIPsIPV4Setting().add(specificIPsIPV4Value);
                                    }
                                    break;
                                case "user-peer-address":
                                // "user-peer-address" carries no extra data, so it shares the
                                // empty default branch.
                                default:
                                    break;
                            }
                        }
                        if (reader.hasNext("/pseudoRouteMapBgpNextHopIPV6")) {
                            // IPv6 next hops follow the same steps as IPv4: the enum is stored
                            // first, then the addresses are read only for "specific-ip" and kept
                            // as strings.
                            String option = reader.getValue("/pseudoRouteMapBgpNextHopIPV6", "options");
                            routeMapEntry.setNextHopIPV6Setting(EnumType.toEnum(
                                    IPV6NextHopType.class,
                                    option));
                            switch (option) {
                                case "specific-ip":
                                    String[] specificIPsIPV6Values = reader.getValue("/routeMapBgpSetNextHopIPV6Address", "ip-address").split(" ");
                                    for (String specificIPsIPV6Value : specificIPsIPV6Values) {
                                        routeMapEntry.getSpecificIPsIPV6Setting().add(specificIPsIPV6Value);
                                    }
                                    break;
                                case "user-peer-address":
                                default:
                                    break;
                            }
                        }
                        // Prefix-list settings hold one resolved list each, so a later BGP set
                        // clause replaces an earlier one.
                        if (reader.hasNext("/routeMapBgpSetIPV4PrefixList")) {
                            routeMapEntry.setPrefixListIPV4Setting(reader.getEntityValue(
                                    IPV4PrefixList.class,
                                    "/routeMapBgpSetIPV4PrefixList",
                                    "prefix-list"));
                        }
                        if (reader.hasNext("/routeMapBgpSetIPV6PrefixList")) {
                            routeMapEntry.setPrefixListIPV6Setting(reader.getEntityValue(
                                    IPV6PrefixList.class,
                                    "/routeMapBgpSetIPV6PrefixList",
                                    "prefix-list"));
                        }
                        // The automatic tag is a presence flag. Without the node the setting is
                        // left as it was and not forced to false.
                        if (reader.hasNext("/routeMapBgpSetAutomaticTag")) {
                            routeMapEntry.setAutomaticTagSetting(Boolean.TRUE);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The entry is added once all of its /pseudoMatch clauses have been consumed, so
            // entries stay in the order the reader yields their actions.
            routeMapEntries.add(routeMapEntry);
        }
        return routeMapEntries;
    }

}
