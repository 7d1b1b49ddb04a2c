/*
 * Writes a route policy list into the CLI writer, starting with its name and action and then each
 * match clause. Access-list and prefix-list matches for addresses, next hops and route sources are
 * written only when their list is non-empty. Each such match first sets a list-type on a pseudo
 * selector shared by both kinds. Community, interface, metric and tag matches follow.
 */
package com.cisco.ngfw.onbox.backend.decoders.policylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;

import org.springframework.stereotype.Component;

/**
 * Decoder for Policy List model
 */
@Component
public class PolicyListDecoder extends BaseDecoder<PolicyList> {
    @Override
    public void decode(PolicyList policyList, SmartCLIWriter writer) {

        // policyList has no null check, so a null model throws on this first call.
        writer.setValue("/policyList", "policy-list-name", policyList.getName());
        writer.setValue("/policyList", "action", policyList.getAction());
        // AS-path lists are written as returned, with no null or empty check, unlike the IP match
        // lists below.
        writer.setValue("/matchASPath", "as-path", policyList.getAsPathLists());

        // Null and empty lists are treated alike: both skip the clause, so neither list-type nor
        // access-list is written.
        if(policyList.getStandardAccessListAddresses() != null && !policyList.getStandardAccessListAddresses().isEmpty()) {
            writer.setValue("/pseudoPolicyListMatchIPAddressListType", "list-type", "access-list");
            writer.setValue("/policyListMatchIPAddressAccessList", "access-list", policyList.getStandardAccessListAddresses());
        }

        if(policyList.getStandardAccessListNextHops() != null && !policyList.getStandardAccessListNextHops().isEmpty()) {
            writer.setValue("/pseudoPolicyListMatchIPNextHopListType", "list-type", "access-list");
            writer.setValue("/policyListMatchIPNextHopAccessList", "access-list", policyList.getStandardAccessListNextHops());
        }

        if(policyList.getStandardAccessListRouteSources() != null && !policyList.getStandardAccessListRouteSources().isEmpty()) {
            writer.setValue("/pseudoPolicyListMatchIPRouteSourceListType", "list-type", "access-list");
            writer.setValue("/policyListMatchIPRouteSourceAccessList", "access-list", policyList.getStandardAccessListRouteSources());
        }

        if(policyList.getIpv4PrefixListAddresses() != null && !policyList.getIpv4PrefixListAddresses().isEmpty()) {
            // This shares the address list-type selector with the access-list branch above; when
            // both lists are non-empty, list-type is set to access-list and then set again to
            // prefix-list.
            writer.setValue("/pseudoPolicyListMatchIPAddressListType", "list-type", "prefix-list");
            writer.setValue("/policyListMatchIPAddressPrefixList", "prefix-list", policyList.getIpv4PrefixListAddresses());
        }

        if(policyList.getIpv4PrefixListNextHops() != null && !policyList.getIpv4PrefixListNextHops().isEmpty()) {
            writer.setValue("/pseudoPolicyListMatchIPNextHopListType", "list-type", "prefix-list");
            writer.setValue("/policyListMatchIPNextHopPrefixList", "prefix-list", policyList.getIpv4PrefixListNextHops());
        }

        if(policyList.getIpv4PrefixListRouteSources() != null && !policyList.getIpv4PrefixListRouteSources().isEmpty()) {
            writer.setValue("/pseudoPolicyListMatchIPRouteSourceListType", "list-type", "prefix-list");
            writer.setValue("/policyListMatchIPRouteSourcePrefixList", "prefix-list", policyList.getIpv4PrefixListRouteSources());
        }

        if( policyList.getCommunityLists() != null && !policyList.getCommunityLists().isEmpty()) {
            writer.setValue("/matchCommunity", "community-list", policyList.getCommunityLists());
            // options is exact-match only when the flag is the Boolean.TRUE instance; null or
            // false pass null. Example: lists [c1] with a null flag write community-list [c1] and
            // options null.
            writer.setValue("/matchCommunity", "options",
                    policyList.getMatchCommunityExactly() == Boolean.TRUE ?
                            "exact-match" : null);
        }

        // Interfaces, metric and tag are written unconditionally, with no null or empty check.
        writer.setValue("/matchInterface", "interface", policyList.getInterfaces());
        writer.setValue("/matchMetric", "metric-value", policyList.getMetric());
        writer.setValue("/matchTag", "tag-value", policyList.getTag());
    }
}
