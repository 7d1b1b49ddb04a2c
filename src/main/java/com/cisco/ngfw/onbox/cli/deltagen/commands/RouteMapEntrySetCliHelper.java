/*
 * Builds the "set" clause part of a route-map CLI delta by comparing the deployed entry (null when
 * the entry is new) with the entry being deployed. Removal lines go to negateSubLines and
 * additions or changes go to addSubLines, all at indent level 1. diffAllSetCommands runs six area
 * differs in a fixed order. Scalar fields share one nullable comparer, while address lists and
 * prefix-list references are handed to the match helper. As-path prepend, as-path tag,
 * automatic-tag and community have their own rules. Every differ reads deployingEntry without a
 * null check, so the target entry must be non-null.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.routemap.IPV4NextHopType;
import com.cisco.ngfw.onbox.models.routemap.IPV6NextHopType;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;

import java.util.Arrays;
import java.util.List;

public class RouteMapEntrySetCliHelper {

    /**
     * Reused for next-hop address lists and prefix-list references, so these set lines follow the
     * same list and reference comparison as the match lines.
     */
    private RouteMapEntryMatchCliHelper matchCliHelper = new RouteMapEntryMatchCliHelper();

    /**
     * Joins the values in their list order, separated by a space character. The "match" lines'
     * join sorts its values, which would hide a reordered as-path.
     */
    private String concatValuesInOrder(List<Long> values) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list gives "", which the as-path differ treats as "no prepend
        // configured"; [65001, 65002] gives "65001 65002".
        if (values != null) {
            for (Long value : values) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * The call order fixes the order of lines within each output list: metric, as-path, community,
     * other, IPv4, then IPv6.
     */
    public void diffAllSetCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRunTime, List<CliLine> negateSubLines, List<CliLine> addSubLines) {
        diffSetMetricFieldsCommands(deployedEntry, deployingEntry, deltaCliRunTime, negateSubLines, addSubLines);
        diffSetAsPathCommands(deployedEntry, deployingEntry, deltaCliRunTime, negateSubLines, addSubLines);
        diffSetCommunityCommands(deployedEntry, deployingEntry, deltaCliRunTime, negateSubLines, addSubLines);
        diffSetOtherFieldsCommands(deployedEntry, deployingEntry, deltaCliRunTime, negateSubLines, addSubLines);
        diffSetOtherIpv4FieldsCommands(deployedEntry, deployingEntry, deltaCliRunTime, negateSubLines, addSubLines);
        diffSetOtherIpv6FieldsCommands(deployedEntry, deployingEntry, deltaCliRunTime, negateSubLines, addSubLines);
    }

    private void diffSetMetricFieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRunTime, List<CliLine> negateSubLines, List<CliLine> addSubLines) {
        // With no deployed entry every deployed value is null, so each non-null target value
        // becomes an add line and nothing is negated.
        Long bandDeployed = (deployedEntry == null) ? null : deployedEntry.getMetricBandwidth();
        Long bandDeploying = deployingEntry.getMetricBandwidth();
        diffSetNullableFieldCommands(bandDeployed, bandDeploying, deltaCliRunTime, "no set metric ", negateSubLines, "set metric ", addSubLines);

        // Metric types are compared by command token, so two types with the same token count as
        // unchanged.
        String metricTypeDeployed = (deployedEntry == null || deployedEntry.getMetricType() == null) ? null : deployedEntry.getMetricType().getCommandToken();
        String metricTypeDeploying = (deployingEntry.getMetricType() == null) ? null : deployingEntry.getMetricType().getCommandToken();
        diffSetNullableFieldCommands(metricTypeDeployed, metricTypeDeploying, deltaCliRunTime, "no set metric-type ", negateSubLines, "set metric-type ", addSubLines);
    }

    private void diffSetAsPathCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRunTime, List<CliLine> negateSubLines, List<CliLine> addSubLines) {
        List<Long> prependAsPathsDeployed = (deployedEntry == null) ? null : deployedEntry.getAsPathPrependASPath();
        List<Long> prependAsPathsDeploying = deployingEntry.getAsPathPrependASPath();
        {
            String pathsDeployed = concatValuesInOrder(prependAsPathsDeployed);
            String pathsDeploying = concatValuesInOrder(prependAsPathsDeploying);
            // Comparing the joined strings keeps order significant: deployed [100, 200] and target
            // [200, 100] emit "no set as-path prepend 100 200" and then "set as-path prepend 200
            // 100". An empty side emits no line for that side.
            if (!pathsDeploying.equals(pathsDeployed)) {
                if (pathsDeployed.length() > 0) {
                    negateSubLines.add(new CliLine(1, "no set as-path prepend " + pathsDeployed));
                }
                if (pathsDeploying.length() > 0) {
                    addSubLines.add(new CliLine(1, "set as-path prepend " + pathsDeploying));
                }
            }
        }
        Integer lastAsDeployed = (deployedEntry == null) ? null : deployedEntry.getAsPathPrependLastASToASPath();
        Integer lastAsDeploying = deployingEntry.getAsPathPrependLastASToASPath();
        // A cleared value negates the old one. A changed value emits only the new set line, with
        // no negation of the old number.
        if (lastAsDeploying == null) {
            if (lastAsDeployed != null) {
                negateSubLines.add(new CliLine(1, "no set as-path prepend last-as " + lastAsDeployed));
            }
        } else {
            if (!lastAsDeploying.equals(lastAsDeployed)) {
                addSubLines.add(new CliLine(1, "set as-path prepend last-as " + lastAsDeploying));
            }
        }
        Boolean tagDeployed = (deployedEntry == null) ? null : deployedEntry.getAsPathConvertRouteTagIntoASPath();
        Boolean tagDeploying = deployingEntry.getAsPathConvertRouteTagIntoASPath();
        // tagDeploying must be non-null here. For a new entry (tagDeployed null) with target
        // false, neither branch matches and no line is emitted. Deployed true with target false
        // emits the negation.
        if (!tagDeploying.equals(tagDeployed)) {
            if (!tagDeploying && tagDeployed != null) {
                negateSubLines.add(new CliLine(1, "no set as-path tag"));
            } else if (tagDeploying) {
                addSubLines.add(new CliLine(1, "set as-path tag"));
            }
        }
    }

    private void diffSetCommunityCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRunTime, List<CliLine> negateSubLines, List<CliLine> addSubLines) {
        // Returns null only for a null entry. Because the target entry is non-null, commDeploying
        // is never null, which the equals call depends on.
        String commDeployed = makeCommunityLineValue(deployedEntry);
        String commDeploying = makeCommunityLineValue(deployingEntry);
        if (!commDeploying.equals(commDeployed)) {
            if (commDeployed != null) {
                negateSubLines.add(new CliLine(1, "no set community " + commDeployed));
            }
            // Any change always emits a set line. Clearing the list therefore yields "set
            // community none" after negating the old value.
            addSubLines.add(new CliLine(1, "set community " + commDeploying));
        }
    }

    private void diffSetOtherFieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRunTime, List<CliLine> negateSubLines, List<CliLine> addSubLines) {
        // A new entry defaults to FALSE, so a false target emits nothing. autoTagDeploying must be
        // non-null for equals.
        Boolean autoTagDeployed = (deployedEntry == null) ? Boolean.FALSE : deployedEntry.getAutomaticTagSetting();
        Boolean autoTagDeploying = deployingEntry.getAutomaticTagSetting();
        if (!autoTagDeploying.equals(autoTagDeployed)) {
            // The values differ here, so a true deployed value means the target is false and only
            // a negation is needed.
            if (autoTagDeployed) {
                negateSubLines.add(new CliLine(1, "no set automatic-tag"));
            } else {
                addSubLines.add(new CliLine(1, "set automatic-tag"));
            }
        }

        Long localDeployed = (deployedEntry == null) ? null : deployedEntry.getLocalPreferenceSetting();
        Long localDeploying = deployingEntry.getLocalPreferenceSetting();
        diffSetNullableFieldCommands(localDeployed, localDeploying, deltaCliRunTime, "no set local-preference ", negateSubLines, "set local-preference ", addSubLines);

        Integer weightDeployed = (deployedEntry == null) ? null : deployedEntry.getWeightSetting();
        Integer weightDeploying = deployingEntry.getWeightSetting();
        diffSetNullableFieldCommands(weightDeployed, weightDeploying, deltaCliRunTime, "no set weight ", negateSubLines, "set weight ", addSubLines);

        String originDeployed = (deployedEntry == null || deployedEntry.getOriginSetting() == null) ? null : deployedEntry.getOriginSetting().getCommandToken();
        String originDeploying = (deployingEntry.getOriginSetting() == null) ? null : deployingEntry.getOriginSetting().getCommandToken();
        diffSetNullableFieldCommands(originDeployed, originDeploying, deltaCliRunTime, "no set origin ", negateSubLines, "set origin ", addSubLines);

    }

    private void diffSetOtherIpv4FieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRunTime, List<CliLine> negateSubLines, List<CliLine> addSubLines) {
        IPV4NextHopType deployedIpv4Type = (deployedEntry == null) ? null : deployedEntry.getNextHopIPV4Setting();
        IPV4NextHopType deployingIpv4Type = deployingEntry.getNextHopIPV4Setting();
        // Only USE_PEER_ADDRESS produces lines in this step. A change between any other two types
        // emits nothing here.
        if (deployedIpv4Type != deployingIpv4Type) {
            if (deployedIpv4Type == IPV4NextHopType.USE_PEER_ADDRESS) {
                negateSubLines.add(new CliLine(1, "no set ip next-hop peer-address"));
            }
            if (deployingIpv4Type == IPV4NextHopType.USE_PEER_ADDRESS) {
                addSubLines.add(new CliLine(1, "set ip next-hop peer-address"));
            }
        }

        List<String> ipv4AddrsDeployed = (deployedEntry == null) ? null : deployedEntry.getSpecificIPsIPV4Setting();
        List<String> ipv4AddrsDeploying = deployingEntry.getSpecificIPsIPV4Setting();
        matchCliHelper.deltaLinesForPrimitiveValuesDiff(ipv4AddrsDeployed, ipv4AddrsDeploying, deltaCliRunTime, "no set ip next-hop ", negateSubLines, "set ip next-hop ", addSubLines);

        // The single prefix-list is wrapped in a one-element list so the shared reference diff can
        // compare it; an absent prefix-list stays null.
        List<IPV4PrefixList> deployedIpv4Prefs = (deployedEntry == null || deployedEntry.getPrefixListIPV4Setting() == null) ? null : Arrays.asList(deployedEntry.getPrefixListIPV4Setting());
        List<IPV4PrefixList> deployingIpv4Prefs = (deployingEntry.getPrefixListIPV4Setting() == null) ? null : Arrays.asList(deployingEntry.getPrefixListIPV4Setting());
        matchCliHelper.deltaLinesForRefsDiff(deployedIpv4Prefs, deployingIpv4Prefs, deltaCliRunTime, "no set ip address prefix-list ", negateSubLines, "set ip address prefix-list ", addSubLines);

    }

    private void diffSetOtherIpv6FieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRunTime, List<CliLine> negateSubLines, List<CliLine> addSubLines) {
        IPV6NextHopType deployedIpv6Type = (deployedEntry == null) ? null : deployedEntry.getNextHopIPV6Setting();
        IPV6NextHopType deployingIpv6Type = deployingEntry.getNextHopIPV6Setting();
        if (deployedIpv6Type != deployingIpv6Type) {
            if (deployedIpv6Type == IPV6NextHopType.USE_PEER_ADDRESS) {
                negateSubLines.add(new CliLine(1, "no set ipv6 next-hop peer-address"));
            }
            if (deployingIpv6Type == IPV6NextHopType.USE_PEER_ADDRESS) {
                addSubLines.add(new CliLine(1, "set ipv6 next-hop peer-address"));
            }
        }

        List<String> ipv6AddrsDeployed = (deployedEntry == null) ? null : deployedEntry.getSpecificIPsIPV6Setting();
        List<String> ipv6AddrsDeploying = deployingEntry.getSpecificIPsIPV6Setting();
        matchCliHelper.deltaLinesForPrimitiveValuesDiff(ipv6AddrsDeployed, ipv6AddrsDeploying, deltaCliRunTime, "no set ipv6 next-hop ", negateSubLines, "set ipv6 next-hop ", addSubLines);

        List<IPV6PrefixList> deployedIpv6Prefs = (deployedEntry == null || deployedEntry.getPrefixListIPV6Setting() == null) ? null : Arrays.asList(deployedEntry.getPrefixListIPV6Setting());
        List<IPV6PrefixList> deployingIpv6Prefs = (deployingEntry.getPrefixListIPV6Setting() == null) ? null : Arrays.asList(deployingEntry.getPrefixListIPV6Setting());
        matchCliHelper.deltaLinesForRefsDiff(deployedIpv6Prefs, deployingIpv6Prefs, deltaCliRunTime, "no set ipv6 address prefix-list ", negateSubLines, "set ipv6 address prefix-list ", addSubLines);

    }

    /**
     * A null target negates the old value. Otherwise equals decides, and a change emits only the
     * new value. For example, weight 10 to 20 yields "set weight 20", and 10 to null yields "no
     * set weight 10". Values are appended in their string form.
     */
    private <T> void diffSetNullableFieldCommands(T deployedValue, T deployingValue, DeltaCliRuntime deltaCliRunTime, String negatePrefix, List<CliLine> negateSubLines, String addPrefix, List<CliLine> addSubLines) {
        if (deployingValue == null) {
            if (deployedValue != null) {
                //remove this
                negateSubLines.add(new CliLine(1, negatePrefix + deployedValue));
            }
        } else {
            if (!deployingValue.equals(deployedValue)) {
                //add/modify this
                addSubLines.add(new CliLine(1, addPrefix + deployingValue));
            }
        }
    }

    /**
     * Builds a canonical community string so the two entries compare by text. With internet and
     * no-export set, no-advertise clear and list 100:1, the result is "internet 100:1 no-export",
     * and trim drops the trailing space.
     */
    private String makeCommunityLineValue(RouteMapEntry entry) {
        if (entry == null) {
            return null;
        }
        // An absent list maps to "none" rather than null, so clearing the community still compares
        // unequal and produces a set line.
        if (entry.getCommunityListSetting() == null) {
            return "none";
        }
        StringBuilder sb = new StringBuilder("");
        if (entry.getCommunityListSettingInternet()) {
            sb.append("internet ");
        }
        sb.append(entry.getCommunityListSetting()).append(' ');
        if (entry.getCommunityListSettingNoExport()) {
            sb.append("no-export ");
        }
        if (entry.getCommunityListSettingNoAdvertise()) {
            sb.append("no-advertise ");
        }
        return sb.toString().trim();
    }

}
