/*
 * Builds a PolicyList from one policy-list definition read through a SmartCLIReader, which is
 * queried by section path and field name. It copies the name and action, gathers AS path and
 * community lists, and then handles IP address, next hop and route source. For each of these three
 * it checks a pseudo list-type section to decide whether to resolve standard access lists or IPv4
 * prefix lists. Interfaces, metric and tag come last. The reader is queried in this fixed order,
 * and the encoder keeps no state between calls.
 */
package com.cisco.ngfw.onbox.backend.encoders.policylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.policylist.PolicyList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PolicyListEncoder extends BaseEncoder<PolicyList> {
    @Override
    public PolicyList encode(SmartCLIReader fmcpRouting) {
        PolicyList mri = new PolicyList();
        mri.setName(fmcpRouting.getValue("/policyList", "policy-list-name"));
        // The action text is turned into an EntryAction through EnumType.toEnum rather than stored
        // as a string.
        mri.setAction(EnumType.toEnum(EntryAction.class, fmcpRouting.peekValue("/policyList", "action")));

        // Names under the as-path field are resolved to ASPathList objects and appended, so the
        // list keeps whatever the model held before this call.
        mri.getAsPathLists().addAll(fmcpRouting.getEntitiesByNames(ASPathList.class, "/matchASPath", "as-path"));

        mri.getCommunityLists().addAll(fmcpRouting.getEntitiesByNames(CommunityListBase.class, "/matchCommunity", "community-list"));
        // StringUtils.isBlank is true for null, empty or whitespace-only text, so the flag keeps
        // its default unless options holds some text. Any non-blank text sets it to true; the
        // content itself is never checked.
        if (!StringUtils.isBlank(fmcpRouting.peekValue("/matchCommunity", "options"))) {
            mri.setMatchCommunityExactly(true);
        }

        // When the pseudo section is absent, neither address list is filled. When it is present,
        // its list-type value picks which of the two real sections is read.
        if (fmcpRouting.hasNext("/pseudoPolicyListMatchIPAddressListType")) {
            String value = fmcpRouting.getValue("/pseudoPolicyListMatchIPAddressListType", "list-type");
            // Only the exact strings "access-list" and "prefix-list" are handled, so at most one
            // of the two address lists is filled per call. Any other value leaves both lists
            // untouched.
            switch (value) {
                case "access-list":
                    mri.getStandardAccessListAddresses().addAll(fmcpRouting
                            .getEntitiesByNames(StandardAccessList.class,
                                    "/policyListMatchIPAddressAccessList",
                                    "access-list"));
                    break;
                case "prefix-list":
                    mri.getIpv4PrefixListAddresses().addAll(fmcpRouting
                            .getEntitiesByNames(IPV4PrefixList.class,
                                    "/policyListMatchIPAddressPrefixList",
                                    "prefix-list"));
                    break;
                default:
                    break;
            }
        }

        // Same selection as for addresses, applied to next hops with their own pseudo and real
        // sections.
        if (fmcpRouting.hasNext("/pseudoPolicyListMatchIPNextHopListType")) {
            String value = fmcpRouting.getValue("/pseudoPolicyListMatchIPNextHopListType", "list-type");
            switch (value) {
                case "access-list":
                    mri.getStandardAccessListNextHops().addAll(fmcpRouting
                            .getEntitiesByNames(StandardAccessList.class,
                                    "/policyListMatchIPNextHopAccessList",
                                    "access-list"));
                    break;
                case "prefix-list":
                    mri.getIpv4PrefixListNextHops().addAll(fmcpRouting
                            .getEntitiesByNames(IPV4PrefixList.class,
                                    "/policyListMatchIPNextHopPrefixList",
                                    "prefix-list"));
                    break;
                default:
                    break;
            }
        }

        // Same selection again, for route sources.
        if (fmcpRouting.hasNext("/pseudoPolicyListMatchIPRouteSourceListType")) {
            String value = fmcpRouting.getValue("/pseudoPolicyListMatchIPRouteSourceListType", "list-type");
            switch (value) {
                case "access-list":
                    mri.getStandardAccessListRouteSources().addAll(fmcpRouting
                            .getEntitiesByNames(StandardAccessList.class,
                                    "/policyListMatchIPRouteSourceAccessList",
                                    "access-list"));
                    break;
                case "prefix-list":
                    mri.getIpv4PrefixListRouteSources().addAll(fmcpRouting
                            .getEntitiesByNames(IPV4PrefixList.class,
                                    "/policyListMatchIPRouteSourcePrefixList",
                                    "prefix-list"));
                    break;
                default:
                    break;
            }
        }


        mri.getInterfaces().addAll(fmcpRouting.getEntitiesByNames(AddressableNetworkInterface.class, "/matchInterface", "interface"));

        // Metric and tag are read as Long values with no hasNext guard, unlike the list-type
        // sections above.
        mri.setMetric(fmcpRouting.getLongValue("/matchMetric", "metric-value"));

        mri.setTag(fmcpRouting.getLongValue("/matchTag", "tag-value"));

        return mri;
    }
}
