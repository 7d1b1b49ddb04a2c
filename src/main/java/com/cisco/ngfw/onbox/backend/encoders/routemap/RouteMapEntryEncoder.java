/*
 * Turns the route-map entries in a SmartCLIReader into a list of RouteMapEntry objects. encodeAll
 * builds one entry per /routeMapAction record, reading its action and sequence first. It then
 * loops over /pseudoMatch records, and each record's clause value (match-clause, set-clause,
 * bgp-match-clause or bgp-set-clause) picks which group of sections is read into that same entry.
 * Within a clause, each section is read only when hasNext reports it, so an absent section leaves
 * the entry's default. Space-separated multi-values are split into lists of numbers or strings, or
 * into boolean flags.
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

@Component
public class RouteMapEntryEncoder extends BaseEncoder<RouteMapEntry> {
    /**
     * Only encodeAll is overridden here, so entries are produced as a batch. If no /routeMapAction
     * record is present, the result is an empty list.
     */
    @Override
    public List<RouteMapEntry> encodeAll(SmartCLIReader scliReader) {
        List<RouteMapEntry> rmes = new ArrayList<>();

        // The loop can end only if the reads inside move the reader past each /routeMapAction
        // record; otherwise hasNext would keep returning true.
        while (scliReader.hasNext("/routeMapAction")) {
            RouteMapEntry rme = new RouteMapEntry();
            rme.setAction(EnumType.toEnum(EntryAction.class, scliReader.getValue("/routeMapAction", "redistribution")));
            rme.setSequence(scliReader.peekIntegerValue("/routeMapAction", "sequence-number"));
            // One entry can take several clause records. List fields accumulate across them, while
            // single-value setters keep the last value read.
            while (scliReader.hasNext("/pseudoMatch")) {
                String pseudoMatch = scliReader.getValue("/pseudoMatch", "clause");
                // Clause values other than the four handled cases read nothing for that record.
                switch (pseudoMatch) {
                    case "match-clause":
                        if (scliReader.hasNext("/routeMapMatchInterface")) {
                            rme.getInterfaces().addAll(scliReader.getEntitiesByNames(AddressableNetworkInterface.class, "/routeMapMatchInterface", "interface"));
                        }
                        // IPv4 access lists are resolved as AccessListBase, so any access-list
                        // type is accepted here. The results are added to lists, so repeated
                        // clauses add more lists.
                        if (scliReader.hasNext("/pseudoMatchIPV4AddressListType")) {
                            String value = scliReader.getValue("/pseudoMatchIPV4AddressListType", "list-type");
                            switch (value) {
                                case "access-list":
                                    rme.getIpv4AccessListAddresses().addAll(scliReader.peekEntitiesByNames(AccessListBase.class, "/routeMapMatchIPV4AddressAccessList", "access-list"));
                                    break;
                                case "prefix-list":
                                    rme.getIpv4PrefixListAddresses().addAll(scliReader.peekEntitiesByNames(IPV4PrefixList.class, "/routeMapMatchIPV4AddressPrefixList", "prefix-list"));
                                    break;
                                default:
                            }
                        }
                        if (scliReader.hasNext("/pseudoMatchIPV4NextHopListType")) {
                            String value = scliReader.getValue("/pseudoMatchIPV4NextHopListType", "list-type");
                            switch (value) {
                                case "access-list":
                                    rme.getIpv4AccessListNextHops().addAll(scliReader.peekEntitiesByNames(AccessListBase.class, "/routeMapMatchIPV4NextHopAccessList", "access-list"));
                                    break;
                                case "prefix-list":
                                    rme.getIpv4PrefixListNextHops().addAll(scliReader.peekEntitiesByNames(IPV4PrefixList.class, "/routeMapMatchIPV4NextHopPrefixList", "prefix-list"));
                                    break;
                                default:
                            }
                        }
                        if (scliReader.hasNext("/pseudoMatchIPV4RouteSourceListType")) {
                            String value = scliReader.getValue("/pseudoMatchIPV4RouteSourceListType", "list-type");
                            switch (value) {
                                case "access-list":
                                    rme.getIpv4AccessListRouteSources().addAll(scliReader.peekEntitiesByNames(AccessListBase.class, "/routeMapMatchIPV4RouteSourceAccessList", "access-list"));
                                    break;
                                case "prefix-list":
                                    rme.getIpv4PrefixListRouteSources().addAll(scliReader.peekEntitiesByNames(IPV4PrefixList.class, "/routeMapMatchIPV4RouteSourcePrefixList", "prefix-list"));
                                    break;
                                default:
                            }
                        }
                        // IPv6 matches store one ExtendedAccessList or IPV6PrefixList through a
                        // setter, so a later clause of the same kind replaces the earlier one
                        // instead of adding to it.
                        if (scliReader.hasNext("/pseudoMatchIPV6AddressListType")) {
                            String value = scliReader.getValue("/pseudoMatchIPV6AddressListType", "list-type");
                            switch (value) {
                                case "access-list":
                                    rme.setIpv6AccessListAddress(scliReader.peekEntityValue(ExtendedAccessList.class, "/routeMapMatchIPV6AddressAccessList", "access-list"));
                                    break;
                                case "prefix-list":
                                    rme.setIpv6PrefixListAddress(scliReader.peekEntityValue(IPV6PrefixList.class, "/routeMapMatchIPV6AddressPrefixList", "prefix-list"));
                                    break;
                                default:
                            }
                        }
                        if (scliReader.hasNext("/pseudoMatchIPV6NextHopListType")) {
                            String value = scliReader.getValue("/pseudoMatchIPV6NextHopListType", "list-type");
                            switch (value) {
                                case "access-list":
                                    rme.setIpv6AccessListNextHop(scliReader.peekEntityValue(ExtendedAccessList.class, "/routeMapMatchIPV6NextHopAccessList", "access-list"));
                                    break;
                                case "prefix-list":
                                    rme.setIpv6PrefixListNextHop(scliReader.peekEntityValue(IPV6PrefixList.class, "/routeMapMatchIPV6NextHopPrefixList", "prefix-list"));
                                    break;
                                default:
                            }
                        }
                        if (scliReader.hasNext("/pseudoMatchIPV6RouteSourceListType")) {
                            String value = scliReader.getValue("/pseudoMatchIPV6RouteSourceListType", "list-type");
                            switch (value) {
                                case "access-list":
                                    rme.setIpv6AccessListRouteSource(scliReader.peekEntityValue(ExtendedAccessList.class, "/routeMapMatchIPV6RouteSourceAccessList", "access-list"));
                                    break;
                                case "prefix-list":
                                    rme.setIpv6PrefixListRouteSource(scliReader.peekEntityValue(IPV6PrefixList.class, "/routeMapMatchIPV6RouteSourcePrefixList", "prefix-list"));
                                    break;
                                default:
                            }
                        }
                        if (scliReader.hasNext("/routeMapMatchMetricValue")) {
                            // The value is split on single spaces, and each token goes through
                            // NumberUtils.toLong, which yields 0 for text that is not a number.
                            // For example, "10 20" gives [10, 20] and "10 x" gives [10, 0]. Two
                            // spaces in a row produce an empty token and therefore an extra 0.
                            String[] metricRouteValues = scliReader.getValue("/routeMapMatchMetricValue", "metric-value").split(" ");
                            for (String metricRouteValue : metricRouteValues) {
                                rme.getMetricRouteValues().add(NumberUtils.toLong(metricRouteValue));
                            }
                        }
                        if (scliReader.hasNext("/routeMapMatchRouteType")) {
                            String multiRouteTypeValue = scliReader.getValue("/routeMapMatchRouteType", "route-type");
                            // A null route-type becomes "", and splitting that gives a single
                            // empty token that matches no name, so no flag is set.
                            String[] routeTypes = Optional.ofNullable(multiRouteTypeValue).orElse("").split(" ");
                            // Each token is compared with six fixed route-type names, and the
                            // matching setter is handed to when with true. For example, "internal
                            // local" sets the internal and local flags. No flag is ever passed
                            // false in this code.
                            Arrays.stream(routeTypes).forEach(rt -> {
                                when("external-1".equals(rt), rme::setRouteTypeExternal1, true);
                                when("external-2".equals(rt), rme::setRouteTypeExternal2, true);
                                when("internal".equals(rt), rme::setRouteTypeInternal, true);
                                when("local".equals(rt), rme::setRouteTypeLocal, true);
                                when("nssa-external-1".equals(rt), rme::setRouteTypeNSSAExternal1, true);
                                when("nssa-external-2".equals(rt), rme::setRouteTypeNSSAExternal2, true);

                            });
                        }
                        break;
                    case "set-clause":
                        if (scliReader.hasNext("/routeMapSetMetricValue")) {
                            // Stored in the metric bandwidth field, although it is read from the
                            // metric-value field.
                            rme.setMetricBandwidth(scliReader.getLongValue("/routeMapSetMetricValue", "metric-value"));
                        }
                        if (scliReader.hasNext("/routeMapSetMetricType")) {
                            rme.setMetricType(EnumType.toEnum(RouteMetricType.class, scliReader.getValue("/routeMapSetMetricType", "metric-type")));
                        }
                        // The check runs after both reads in this clause, but it also sees values
                        // set by earlier set-clauses of the same entry. A metric value in one
                        // clause and a type in a later one raise no violation. A type with no
                        // value at all records the violation against /routeMapSetMetricType, and
                        // encoding then continues.
                        if (rme.getMetricType() != null && rme.getMetricBandwidth() == null) {
                            scliReader.addViolation("/routeMapSetMetricType", "VAL.metricBandwidthNullMetricTypeNotNull");
                        }
                        break;
                    case "bgp-match-clause":
                        if (scliReader.hasNext("/routeMapBgpMatchASPath")) {
                            rme.getAsPathLists().addAll(scliReader.getEntitiesByNames(ASPathList.class, "/routeMapBgpMatchASPath", "as-path"));
                        }
                        if (scliReader.hasNext("/routeMapBgpMatchCommunity")) {
                            rme.getCommunityLists().addAll(scliReader.getEntitiesByNames(CommunityListBase.class, "/routeMapBgpMatchCommunity", "community-list"));
                        }
                        if (scliReader.hasNext("/routeMapBgpMatchPolicyList")) {
                            rme.getPolicyLists().addAll(scliReader.getEntitiesByNames(PolicyList.class, "/routeMapBgpMatchPolicyList", "policy-list"));
                        }
                        if (scliReader.hasNext("/routeMapBgpMatchTag")) {
                            // Tags are parsed the same way as metric values: split on spaces, with
                            // non-numeric tokens becoming 0.
                            String[] tagValues = scliReader.getValue("/routeMapBgpMatchTag", "tag-value").split(" ");
                            for (String tagValue : tagValues) {
                                rme.getTagValues().add(NumberUtils.toLong(tagValue));
                            }
                        }
                        break;
                    case "bgp-set-clause":
                        if (scliReader.hasNext("/pseudoRouteMapBgpSetASPath")) {
                            String option = scliReader.getValue("/pseudoRouteMapBgpSetASPath", "options");
                            // Only the "properties" option leads to reading the three
                            // prepend-related sections; any other option reads nothing more here.
                            switch (option) {
                                case "properties":
                                    if (scliReader.hasNext("/routeMapBgpSetASPathPrepend")) {
                                        // Each AS number is parsed to a long and appended in the
                                        // order given. For example, "65001 65002" becomes [65001,
                                        // 65002].
                                        String[] asPathPrependASPathValues = scliReader.getValue("/routeMapBgpSetASPathPrepend", "as-path").split(" ");
                                        for (String asPathPrependASPathValue : asPathPrependASPathValues) {
                                            rme.getAsPathPrependASPath().add(NumberUtils.toLong(asPathPrependASPathValue));
                                        }
                                    }
                                    if (scliReader.hasNext("/routeMapBgpSetASPathPrependLastAs")) {
                                        rme.setAsPathPrependLastASToASPath(scliReader.getIntegerValue("/routeMapBgpSetASPathPrependLastAs", "value"));
                                    }
                                    if (scliReader.hasNext("/routeMapBgpSetAsPathTag")) {
                                        // This flag depends only on the section being present; no
                                        // field value is read from it.
                                        rme.setAsPathConvertRouteTagIntoASPath(Boolean.TRUE);
                                    }
                                    break;
                                default:
                            }
                        }
                        if (scliReader.hasNext("/routeMapBgpSetCommunityNumber")) {
                            // The community number and its properties come from the same section;
                            // the number is stored as a long.
                            rme.setCommunityListSetting(scliReader.getLongValue("/routeMapBgpSetCommunityNumber", "community-number"));

                            String multiEnumValue = scliReader.peekValue("/routeMapBgpSetCommunityNumber", "properties");
                            // As with route types, a null properties value gives one empty token
                            // and sets no flag. Each known token (internet, no-advertise,
                            // no-export) turns on its own flag.
                            String[] properties = Optional.ofNullable(multiEnumValue).orElse("").split(" ");
                            Arrays.stream(properties).forEach(p -> {
                                when("internet".equals(p), rme::setCommunityListSettingInternet, true);
                                when("no-advertise".equals(p), rme::setCommunityListSettingNoAdvertise, true);
                                when("no-export".equals(p), rme::setCommunityListSettingNoExport, true);
                            });
                        }
                        if (scliReader.hasNext("/routeMapBgpSetPreference")) {
                            rme.setLocalPreferenceSetting(scliReader.getLongValue("/routeMapBgpSetPreference", "preference-value"));
                        }
                        if (scliReader.hasNext("/routeMapBgpSetWeight")) {
                            rme.setWeightSetting(scliReader.getIntegerValue("/routeMapBgpSetWeight", "weight-value"));
                        }
                        if (scliReader.hasNext("/routeMapBgpSetOrigin")) {
                            rme.setOriginSetting(EnumType.toEnum(EntryOriginType.class, scliReader.getValue("/routeMapBgpSetOrigin", "options")));
                        }
                        if (scliReader.hasNext("/pseudoRouteMapBgpNextHopIPV4")) {
                            String option = scliReader.getValue("/pseudoRouteMapBgpNextHopIPV4", "options");
                            // The option is stored as an enum and also switched on as a string.
                            // Only "specific-ip" goes on to read the address section;
                            // "user-peer-address" and any other option store just the enum.
                            rme.setNextHopIPV4Setting(EnumType.toEnum(IPV4NextHopType.class, option));
                            switch (option) {
                                case "specific-ip":
                                    // Addresses are kept as the raw space-separated strings and
                                    // are not parsed or checked here.
                                    String[] specificIPsIPV4Values = scliReader.getValue("/routeMapBgpSetNextHopIPV4Address", "ip-address").split(" ");
                                    for (String specificIPsIPV4Value : specificIPsIPV4Values) {
                                        rme.getSpecificIPsIPV4Setting().add(specificIPsIPV4Value);
                                    }
                                    break;
                                case "user-peer-address":
                                default:
                            }
                        }
                        if (scliReader.hasNext("/pseudoRouteMapBgpNextHopIPV6")) {
                            String option = scliReader.getValue("/pseudoRouteMapBgpNextHopIPV6", "options");
                            // Same handling as the IPv4 next hop, using the IPv6 sections and
                            // IPV6NextHopType.
                            rme.setNextHopIPV6Setting(EnumType.toEnum(IPV6NextHopType.class, option));
                            switch (option) {
                                case "specific-ip":
                                    String[] specificIPsIPV6Values = scliReader.getValue("/routeMapBgpSetNextHopIPV6Address", "ip-address").split(" ");
                                    for (String specificIPsIPV6Value : specificIPsIPV6Values) {
                                        rme.getSpecificIPsIPV6Setting().add(specificIPsIPV6Value);
                                    }
                                    break;
                                case "user-peer-address":
                                default:
                            }
                        }
                        if (scliReader.hasNext("/routeMapBgpSetIPV4PrefixList")) {
                            // Each prefix-list setting resolves a single named entity, so a repeat
                            // replaces the earlier one.
                            rme.setPrefixListIPV4Setting(scliReader.getEntityValue(IPV4PrefixList.class, "/routeMapBgpSetIPV4PrefixList", "prefix-list"));
                        }
                        if (scliReader.hasNext("/routeMapBgpSetIPV6PrefixList")) {
                            rme.setPrefixListIPV6Setting(scliReader.getEntityValue(IPV6PrefixList.class, "/routeMapBgpSetIPV6PrefixList", "prefix-list"));
                        }
                        if (scliReader.hasNext("/routeMapBgpSetAutomaticTag")) {
                            // Like the AS-path tag flag, automatic tagging is set only by the
                            // section's presence.
                            rme.setAutomaticTagSetting(Boolean.TRUE);
                        }
                    default:
                }
            }
            // An entry is added only after all of its clause records are read, so the list follows
            // the reader's order of /routeMapAction records.
            rmes.add(rme);
        }
        return rmes;
    }
}
