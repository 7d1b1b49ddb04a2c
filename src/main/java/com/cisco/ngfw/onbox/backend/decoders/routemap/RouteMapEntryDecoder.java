/*
 * Translates a route-map entry model into writer calls, grouping its settings into up to four
 * clauses: match-clause, set-clause, bgp-match-clause and bgp-set-clause. For each entry the
 * action and sequence number are written first. Each clause is then written only when at least one
 * of its inputs is set, with the clause name stored at /pseudoMatch. The set-clause,
 * bgp-match-clause and bgp-set-clause blocks call writer.duplicateLast on /pseudoMatch before
 * setting their name, so the order of the clause blocks matters. The list overload drives the
 * single-entry decode and calls duplicateLast on /routeMapAction between consecutive entries.
 */
package com.cisco.ngfw.onbox.backend.decoders.routemap;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routemap.IPV4NextHopType;
import com.cisco.ngfw.onbox.models.routemap.IPV6NextHopType;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RouteMapEntryDecoder extends BaseDecoder<RouteMapEntry> {

    public RouteMapEntryDecoder() {
    }

    /**
     * Writes one entry, and a null entity writes nothing at all, not even the action. Each clause
     * flag is computed from the entity alone, so a clause can be written even when an earlier
     * clause was skipped.
     */
    @Override
    public void decode(final RouteMapEntry entity, final SmartCLIWriter writer) {
        if (entity != null) {

            // Action and sequence number are written for every non-null entry, before any clause.
            writer.setValue("/routeMapAction", "redistribution", entity.getAction());
            writer.setValue("/routeMapAction", "sequence-number", entity.getSequence());

            // Route type "local" counts toward enabling the match clause and is added to the
            // route-type list below.
            final boolean matchClauseRouteTypeEnabled = entity.getRouteTypeExternal1()
                                                        || entity.getRouteTypeExternal2()
                                                        || entity.getRouteTypeInternal()
                                                        || entity.getRouteTypeLocal()
                                                        || entity.getRouteTypeNSSAExternal1()
                                                        || entity.getRouteTypeNSSAExternal2();

            // match clause properties flag
            final boolean matchClauseSettingsEnabled = Utils.anyNonEmpty(new Collection[]{
                entity.getInterfaces(),
                entity.getIpv4AccessListAddresses(),
                entity.getIpv4AccessListNextHops(),
                entity.getIpv4AccessListRouteSources(),
                entity.getIpv4PrefixListAddresses(),
                entity.getIpv4PrefixListNextHops(),
                entity.getIpv4PrefixListRouteSources(),
                entity.getMetricRouteValues()
            }) || Utils.anyNotNull(new Object[]{entity.getIpv6AccessListAddress(),
                entity.getIpv6AccessListNextHop(),
                entity.getIpv6AccessListRouteSource(),
                entity.getIpv6PrefixListAddress(),
                entity.getIpv6PrefixListNextHop(),
                entity.getIpv6PrefixListRouteSource()})
                || matchClauseRouteTypeEnabled;

            // The match clause opens when any match list is non-empty, any IPv6 list reference is
            // non-null, or any route-type flag is true. For example, an entry with only
            // routeTypeLocal true still gets a match-clause whose route-type list holds just
            // local.
            if (matchClauseSettingsEnabled) {
                // Inside this clause, interfaces and metric values are passed to the writer as
                // they are, even if null or empty. Each access list or prefix list below is
                // written only when present.
                writer.setValue("/pseudoMatch", "clause", "match-clause");

                // interface
                writer.setValue("/routeMapMatchInterface", "interface", entity.getInterfaces());

                // ipv4 access list address
                if (entity.getIpv4AccessListAddresses() != null && !entity.getIpv4AccessListAddresses().isEmpty()) {
                    // IPv4 lists are collections and need both a null check and an emptiness
                    // check. The IPv6 counterparts below are single values and are checked for
                    // null only.
                    writer.setValue("/pseudoMatchIPV4AddressListType","list-type", "access-list");
                    writer.setValue("/routeMapMatchIPV4AddressAccessList", "access-list", entity.getIpv4AccessListAddresses());
                }

                // ipv4 access-list next hops
                if (entity.getIpv4AccessListNextHops() != null && !entity.getIpv4AccessListNextHops().isEmpty()) {
                    writer.setValue("/pseudoMatchIPV4NextHopListType", "list-type", "access-list");
                    writer.setValue("/routeMapMatchIPV4NextHopAccessList", "access-list",  entity.getIpv4AccessListNextHops());
                }

                // ipv4 access-list route sources
                if (entity.getIpv4AccessListRouteSources() != null && !entity.getIpv4AccessListRouteSources().isEmpty()) {
                    writer.setValue("/pseudoMatchIPV4RouteSourceListType", "list-type", "access-list");
                    writer.setValue("/routeMapMatchIPV4RouteSourceAccessList", "access-list",  entity.getIpv4AccessListRouteSources());
                }

                // ipv6 access-list address
                if (entity.getIpv6AccessListAddress() != null) {
                    writer.setValue("/pseudoMatchIPV6AddressListType", "list-type", "access-list");
                    writer.setValue("/routeMapMatchIPV6AddressAccessList", "access-list",  entity.getIpv6AccessListAddress());
                }

                // ipv6 next hops access-list
                if (entity.getIpv6AccessListNextHop() != null) {
                    writer.setValue("/pseudoMatchIPV6NextHopListType", "list-type", "access-list");
                    writer.setValue("/routeMapMatchIPV6NextHopAccessList", "access-list",  entity.getIpv6AccessListNextHop());
                }

                // ipv6 access-list route source
                if (entity.getIpv6AccessListRouteSource() != null) {
                    writer.setValue("/pseudoMatchIPV6RouteSourceListType", "list-type", "access-list");
                    writer.setValue("/routeMapMatchIPV6RouteSourceAccessList", "access-list",  entity.getIpv6AccessListRouteSource());
                }

                // ipv4 address prefix list
                if (entity.getIpv4PrefixListAddresses() != null && !entity.getIpv4PrefixListAddresses().isEmpty()) {
                    // The list-type paths set to access-list above are set again here to
                    // prefix-list. When an IPv4 address access list and prefix list both exist,
                    // the prefix-list value is the later of the two writes to that path.
                    writer.setValue("/pseudoMatchIPV4AddressListType", "list-type", "prefix-list");
                    writer.setValue("/routeMapMatchIPV4AddressPrefixList", "prefix-list", entity.getIpv4PrefixListAddresses());
                }

                // ipv4 next hop prefix list
                if (entity.getIpv4PrefixListNextHops() != null && !entity.getIpv4PrefixListNextHops().isEmpty()) {
                    writer.setValue("/pseudoMatchIPV4NextHopListType", "list-type", "prefix-list");
                    writer.setValue("/routeMapMatchIPV4NextHopPrefixList", "prefix-list", entity.getIpv4PrefixListNextHops());
                }

                // ipv4 route source prefix list
                if (entity.getIpv4PrefixListRouteSources() != null && !entity.getIpv4PrefixListRouteSources().isEmpty()) {
                    writer.setValue("/pseudoMatchIPV4RouteSourceListType", "list-type", "prefix-list");
                    writer.setValue("/routeMapMatchIPV4RouteSourcePrefixList", "prefix-list", entity.getIpv4PrefixListRouteSources());
                }

                // ipv6 address prefix list
                if (entity.getIpv6PrefixListAddress() != null) {
                    writer.setValue("/pseudoMatchIPV6AddressListType", "list-type", "prefix-list");
                    writer.setValue("/routeMapMatchIPV6AddressPrefixList", "prefix-list", entity.getIpv6PrefixListAddress());
                }

                // ipv6 next hops prefix list
                if (entity.getIpv6PrefixListNextHop() != null) {
                    writer.setValue("/pseudoMatchIPV6NextHopListType", "list-type", "prefix-list");
                    writer.setValue("/routeMapMatchIPV6NextHopPrefixList", "prefix-list", entity.getIpv6PrefixListNextHop());
                }

                // ipv6 route source prefix list
                if (entity.getIpv6PrefixListRouteSource() != null) {
                    writer.setValue("/pseudoMatchIPV6RouteSourceListType", "list-type", "prefix-list");
                    writer.setValue("/routeMapMatchIPV6RouteSourcePrefixList", "prefix-list", entity.getIpv6PrefixListRouteSource());
                }

                // metric
                writer.setValue("/routeMapMatchMetricValue","metric-value", entity.getMetricRouteValues());

                // route type
                final List<String> routeTypes = new ArrayList<>();
                // Fixed order: external-1, external-2, internal, local, nssa-external-1, nssa-external-2;
                // each is added only when its flag is true.
                when(entity.getRouteTypeExternal1(), routeTypes::add, "external-1");
                when(entity.getRouteTypeExternal2(), routeTypes::add, "external-2");
                when(entity.getRouteTypeInternal(), routeTypes::add, "internal");
                when(entity.getRouteTypeLocal(), routeTypes::add, "local");
                when(entity.getRouteTypeNSSAExternal1(), routeTypes::add, "nssa-external-1");
                when(entity.getRouteTypeNSSAExternal2(), routeTypes::add, "nssa-external-2");
                // Written even when empty.
                writer.setValue("/routeMapMatchRouteType", "route-type", routeTypes);

            }

            // metric clause
            final boolean metricClauseEnabled = Utils.anyNotNull(new Object[]{entity.getMetricType(), entity.getMetricBandwidth()});
            // The set clause opens when metric type or metric bandwidth is non-null, and the
            // bandwidth is written as the metric-value. For an entry with only metricType set, no
            // match-clause is written, yet duplicateLast on /pseudoMatch is still called before
            // set-clause is stored.
            if (metricClauseEnabled) {
                writer.duplicateLast("/pseudoMatch");
                writer.setValue("/pseudoMatch", "clause", "set-clause");
                writer.setValue("/routeMapSetMetricValue","metric-value", entity.getMetricBandwidth());
                writer.setValue("/routeMapSetMetricType","metric-type", entity.getMetricType());
            }

            // bgp match clause
            final boolean bgpMatchClauseEnabled = Utils.anyNonEmpty(new Collection[]{
                entity.getAsPathLists(),
                entity.getCommunityLists(),
                entity.getPolicyLists(),
                entity.getTagValues()});

            // BGP match settings are all collections, so an entry whose AS-path, community, policy
            // and tag lists are all null or empty skips this clause. When one of them is
            // non-empty, all four are passed to the writer, including the empty ones.
            if (bgpMatchClauseEnabled) {
                writer.duplicateLast("/pseudoMatch");
                writer.setValue("/pseudoMatch", "clause", "bgp-match-clause");
                writer.setValue("/routeMapBgpMatchASPath", "as-path", entity.getAsPathLists());
                writer.setValue("/routeMapBgpMatchCommunity", "community-list", entity.getCommunityLists());
                writer.setValue("/routeMapBgpMatchPolicyList", "policy-list", entity.getPolicyLists());
                writer.setValue("/routeMapBgpMatchTag", "tag-value", entity.getTagValues());
            }

            // flag for any of the bgp property in Set clause
            final boolean bgpSetClauseSettingsEnabled = Utils.anyNotNull(new Object[]{entity.getCommunityListSetting(),
                entity.getLocalPreferenceSetting(),
                entity.getWeightSetting(),
                entity.getPrefixListIPV4Setting(),
                entity.getPrefixListIPV6Setting(),
                entity.getOriginSetting()}) || entity.getAutomaticTagSetting();

            // flag for any of the as-path properties in bgp-set-clause
            final boolean bgpSetClauseASPathPropertiesEnabled = entity.getAsPathConvertRouteTagIntoASPath()
                || Utils.anyNonEmpty(new Collection[]{entity.getAsPathPrependASPath()})
                || Utils.anyNotNull(new Object[]{entity.getAsPathPrependLastASToASPath()});

            // flag for any of the next hop properties in bgp-set-clause
            final boolean bgpSetClauseNextHopSettingsEnabled = Utils.anyNonEmpty(new Collection[]{
                entity.getSpecificIPsIPV4Setting(),
                entity.getSpecificIPsIPV6Setting()
            }) || Utils.anyNotNull(new Object[]{entity.getNextHopIPV4Setting(), entity.getNextHopIPV6Setting()});

            // Three separate flags feed the bgp-set-clause: scalar settings plus the automatic-tag
            // boolean, the AS-path options, and the next-hop options. Any one of them opens the
            // clause. For example, an entry with only automaticTagSetting true opens it and passes
            // the unset community, preference, weight, origin and prefix-list values to the writer
            // as they are.
            if (bgpSetClauseSettingsEnabled
                || bgpSetClauseASPathPropertiesEnabled
                || bgpSetClauseNextHopSettingsEnabled) {

                writer.duplicateLast("/pseudoMatch");
                writer.setValue("/pseudoMatch", "clause", "bgp-set-clause");

                // The AS-path option is marked properties only when one of its three inputs is
                // set: the convert-tag flag, a non-empty prepend list, or a non-null
                // prepend-last-AS value.
                if (bgpSetClauseASPathPropertiesEnabled) {
                    writer.setValue("/pseudoRouteMapBgpSetASPath", "options", "properties");
                    writer.setValue("/routeMapBgpSetASPathPrepend", "as-path", entity.getAsPathPrependASPath());
                    writer.setValue("/routeMapBgpSetASPathPrependLastAs", "value", entity.getAsPathPrependLastASToASPath());
                    // The tag node is driven by the same boolean that helped open this branch, so
                    // with only a prepend list it is passed false.
                    writer.enableIfTrue(entity.getAsPathConvertRouteTagIntoASPath(), "/routeMapBgpSetAsPathTag");
                }

                // community
                writer.setValue("/routeMapBgpSetCommunityNumber", "community-number", entity.getCommunityListSetting());
                // Community properties are collected in a fixed order (internet, no-advertise,
                // no-export). The list is written to the same /routeMapBgpSetCommunityNumber path
                // as the community number, even when empty.
                final List<String> properties = new ArrayList<>();
                when(entity.getCommunityListSettingInternet(), properties::add, "internet");
                when(entity.getCommunityListSettingNoAdvertise(), properties::add, "no-advertise");
                when(entity.getCommunityListSettingNoExport(), properties::add, "no-export");
                writer.setValue("/routeMapBgpSetCommunityNumber", "properties", properties);

                // local preference and weight
                writer.setValue("/routeMapBgpSetPreference", "preference-value", entity.getLocalPreferenceSetting());
                writer.setValue("/routeMapBgpSetWeight", "weight-value", entity.getWeightSetting());

                // origin
                writer.setValue("/routeMapBgpSetOrigin", "options", entity.getOriginSetting());

                // prefix list
                writer.setValue("/routeMapBgpSetIPV4PrefixList", "prefix-list", entity.getPrefixListIPV4Setting());
                writer.setValue("/routeMapBgpSetIPV6PrefixList", "prefix-list", entity.getPrefixListIPV6Setting());

                // automatic tag
                writer.enableIfTrue(entity.getAutomaticTagSetting(), "/routeMapBgpSetAutomaticTag");


                // next hop
                if (IPV4NextHopType.SPECIFIC_IP == entity.getNextHopIPV4Setting()) {
                    // Enum comparisons with == are null-safe, so a null next-hop type skips all
                    // four branches. Specific addresses are written only under SPECIFIC_IP, so
                    // addresses set with another type or no type still open this clause but are
                    // not written themselves.
                    writer.setValue("/pseudoRouteMapBgpNextHopIPV4", "options", entity.getNextHopIPV4Setting());
                    writer.setValue("/routeMapBgpSetNextHopIPV4Address", "ip-address", entity.getSpecificIPsIPV4Setting());
                }

                // For IPv4 the options value is the enum constant itself, while the IPv6 branches
                // below write fixed strings.
                if (IPV4NextHopType.USE_PEER_ADDRESS == entity.getNextHopIPV4Setting()) {
                    writer.setValue("/pseudoRouteMapBgpNextHopIPV4", "options", entity.getNextHopIPV4Setting());
                    writer.enable("/routeMapBgpSetNextHopIPV4PeerAddress");
                }

                if (IPV6NextHopType.SPECIFIC_IP == entity.getNextHopIPV6Setting()) {
                    writer.setValue("/pseudoRouteMapBgpNextHopIPV6", "options", "specific-ip");
                    writer.setValue("/routeMapBgpSetNextHopIPV6Address", "ip-address", entity.getSpecificIPsIPV6Setting());
                }

                if (IPV6NextHopType.USE_PEER_ADDRESS == entity.getNextHopIPV6Setting()) {
                    writer.setValue("/pseudoRouteMapBgpNextHopIPV6", "options", "user-peer-address");
                    writer.enable("/routeMapBgpSetNextHopIPV6PeerAddress");
                }

            }

        } // end of if (entity != null)
    }

    /**
     * Decodes entries in list order. A null list writes nothing, and so does an empty one, since
     * the loop never runs.
     */
    @Override
    public void decode(final List<RouteMapEntry> entitySet, final SmartCLIWriter writer) {
        if (entitySet != null) {
            final Iterator<RouteMapEntry> iterator = entitySet.iterator();
            while (iterator.hasNext()) {
                this.decode(iterator.next(), writer);
                // Checking hasNext puts duplicateLast between entries only, never after the last:
                // three entries give three decodes and two duplicateLast calls on /routeMapAction.
                // A null element is skipped by the single-entry decode but is still followed by a
                // duplicateLast if more entries follow.
                if (iterator.hasNext()) {
                    writer.duplicateLast("/routeMapAction");
                }
            }
        }
    }

}
