/*
 * Builds the add and negate CLI sub-commands for the set clauses of a route-map entry by comparing
 * the deployed entry with the one being deployed. diffAllSetCommands runs the per-topic diffs in a
 * fixed order, and each appends to the same two caller-owned lists, so the emitted lines follow
 * that order. Single-valued fields go through diffSetNullableFieldCommands, the AS-path prepend
 * list and the community clause are compared as whole strings, and next-hop addresses and prefix
 * lists are delegated to the shared RouteMapEntryMatchCliHelper. A null deployed entry stands for
 * an entry with nothing deployed yet, so the deploying entry's configured values produce add
 * lines. The deploying entry itself is dereferenced without checks and must not be null.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.cisco.ngfw.onbox.models.routemap.IPV4NextHopType;
import com.cisco.ngfw.onbox.models.routemap.IPV6NextHopType;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

class RouteMapEntrySetCliHelper {

    /**
     * The helper keeps no state, so one static instance serves every call.
     */
    private static final RouteMapEntryMatchCliHelper MATCH_CLI_HELPER = new RouteMapEntryMatchCliHelper();

    /**
     * Negate lines are created from negateCliCommand and go to negateSubLines. Add lines are
     * created from addCliCommand and go to addSubLines. The call order below fixes the order of
     * lines within each list.
     */
    void diffAllSetCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry, DeltaGenContext context,
        List<CliCommand> negateSubLines, List<CliCommand> addSubLines, CliCommand addCliCommand,
        CliCommand negateCliCommand) {

        // Set Metric Fields
        diffSetMetricFieldsCommands(
                deployedEntry,
                deployingEntry,
                negateSubLines,
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Set As-Path Fields
        diffSetAsPathCommands(
                deployedEntry,
                deployingEntry,
                negateSubLines,
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Community List Setting
        diffSetCommunityCommands(
                deployedEntry,
                deployingEntry,
                negateSubLines,
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Other Partial Commands
        diffSetOtherFieldsCommands(
                deployedEntry,
                deployingEntry,
                negateSubLines,
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Other IPv4 Partial Commands
        diffSetOtherIpv4FieldsCommands(
                deployedEntry,
                deployingEntry,
                context,
                negateSubLines,
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Other IPv6 Partial Commands
        diffSetOtherIpv6FieldsCommands(
                deployedEntry,
                deployingEntry,
                context,
                negateSubLines,
                addSubLines,
                addCliCommand,
                negateCliCommand);
    }

    /**
     * Keeps the configured order, unlike concatValues, which sorts. For example [65002, 65001]
     * gives "65002 65001", and null gives an empty string.
     */
    private String concatValuesInOrder(List<Long> values) {
        StringBuilder sb = new StringBuilder();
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

    private void diffSetMetricFieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry,
        List<CliCommand> negateSubLines, List<CliCommand> addSubLines,
        CliCommand addCliCommand, CliCommand negateCliCommand) {

        // Set Metric
        Long bandDeployed = (deployedEntry == null ? null : deployedEntry.getMetricBandwidth());
        // Read without a null check, as is the deploying entry everywhere in this class.
        Long bandDeploying = deployingEntry.getMetricBandwidth();
        diffSetNullableFieldCommands(
                bandDeployed,
                bandDeploying,
                "no set metric ",
                negateSubLines,
                "set metric ",
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Set Metric Type
        String metricTypeDeployed =
                ((deployedEntry != null) && (deployedEntry.getMetricType() != null) ? deployedEntry.getMetricType()
                        .getCommandToken() : null);
        String metricTypeDeploying =
                (deployingEntry.getMetricType() == null ? null : deployingEntry.getMetricType()
                        .getCommandToken());
        diffSetNullableFieldCommands(
                metricTypeDeployed,
                metricTypeDeploying,
                "no set metric-type ",
                negateSubLines,
                "set metric-type ",
                addSubLines,
                addCliCommand,
                negateCliCommand);
    }

    private void diffSetAsPathCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry,
        List<CliCommand> negateSubLines, List<CliCommand> addSubLines,
        CliCommand addCliCommand, CliCommand negateCliCommand) {

        // Set As-Path Prepend ...
        List<Long> prependAsPathsDeployed = (deployedEntry == null ? null : deployedEntry
                .getAsPathPrependASPath());
        List<Long> prependAsPathsDeploying = deployingEntry.getAsPathPrependASPath();
        String pathsDeployed = concatValuesInOrder(prependAsPathsDeployed);
        String pathsDeploying = concatValuesInOrder(prependAsPathsDeploying);
        // The prepend list is replaced whole, not diffed per value, because AS order in a prepend
        // matters. The values are joined in their configured order, so a reordering is a change.
        if (!pathsDeploying.equals(pathsDeployed)) {
            // An empty side emits nothing: clearing the list only negates, and a first prepend
            // only adds.
            if (pathsDeployed.length() > 0) {
                negateSubLines.add(negateCliCommand.newSubCommand("no set as-path prepend " + pathsDeployed));
            }
            if (pathsDeploying.length() > 0) {
                addSubLines.add(addCliCommand.newSubCommand("set as-path prepend " + pathsDeploying));
            }
        }

        // Set As-Path Prepend Last AS ...
        Integer lastAsDeployed = (deployedEntry == null ? null : deployedEntry
                .getAsPathPrependLastASToASPath());
        Integer lastAsDeploying = deployingEntry.getAsPathPrependLastASToASPath();
        // Follows the same rule as diffSetNullableFieldCommands. Removal negates the old value. A
        // change emits only the new line, so last-as 2 to 3 gives "set as-path prepend last-as 3"
        // with no negate.
        if (lastAsDeploying == null) {
            if (lastAsDeployed != null) {
                negateSubLines.add(negateCliCommand.newSubCommand("no set as-path prepend last-as " + lastAsDeployed));
            }
        } else if (!lastAsDeploying.equals(lastAsDeployed)) {
            addSubLines.add(addCliCommand.newSubCommand("set as-path prepend last-as " + lastAsDeploying));
        }

        // Convert Route Tag into AS Path
        Boolean tagDeployed =
                (deployedEntry == null ? null : deployedEntry.getAsPathConvertRouteTagIntoASPath());
        Boolean tagDeploying = deployingEntry.getAsPathConvertRouteTagIntoASPath();
        // A false deploying flag negates only when a deployed value exists, so a new entry with
        // false emits nothing. A true flag adds the line whenever it differs from the deployed
        // one.
        if (!tagDeploying.equals(tagDeployed)) {
            if (!tagDeploying && (tagDeployed != null)) {
                negateSubLines.add(negateCliCommand.newSubCommand("no set as-path tag"));
            } else if (tagDeploying) {
                addSubLines.add(addCliCommand.newSubCommand("set as-path tag"));
            }
        }
    }

    private void diffSetCommunityCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry,
        List<CliCommand> negateSubLines, List<CliCommand> addSubLines,
        CliCommand addCliCommand, CliCommand negateCliCommand) {

        // A missing deployed entry yields null, which never equals the deploying string, so a new
        // entry always gets a community line.
        String commDeployed = makeCommunityLineValue(deployedEntry);
        String commDeploying = makeCommunityLineValue(deployingEntry);
        // The whole community clause is replaced. When the strings differ, the old clause is
        // negated if a deployed entry exists, and the new one is always added; with no community
        // list that line is "set community none".
        if (!commDeploying.equals(commDeployed)) {
            if (commDeployed != null) {
                negateSubLines.add(negateCliCommand.newSubCommand("no set community " + commDeployed));
            }
            addSubLines.add(addCliCommand.newSubCommand("set community " + commDeploying));
        }
    }

    private void diffSetOtherFieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry,
        List<CliCommand> negateSubLines, List<CliCommand> addSubLines,
        CliCommand addCliCommand, CliCommand negateCliCommand) {

        // Automatic Tag
        boolean autoTagDeployed = (deployedEntry == null ? Boolean.FALSE : deployedEntry.getAutomaticTagSetting());
        boolean autoTagDeploying = deployingEntry.getAutomaticTagSetting();
        if (autoTagDeploying != autoTagDeployed) {
            if (autoTagDeployed) {
                negateSubLines.add(negateCliCommand.newSubCommand("no set automatic-tag"));
            } else {
                addSubLines.add(addCliCommand.newSubCommand("set automatic-tag"));
            }
        }

        // Local Preference
        Long localDeployed = (deployedEntry == null ? null : deployedEntry.getLocalPreferenceSetting());
        Long localDeploying = deployingEntry.getLocalPreferenceSetting();
        diffSetNullableFieldCommands(
                localDeployed,
                localDeploying,
                "no set local-preference ",
                negateSubLines,
                "set local-preference ",
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Weight
        Integer weightDeployed = (deployedEntry == null ? null : deployedEntry.getWeightSetting());
        Integer weightDeploying = deployingEntry.getWeightSetting();
        diffSetNullableFieldCommands(
                weightDeployed,
                weightDeploying,
                "no set weight ",
                negateSubLines,
                "set weight ",
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Origin
        String originDeployed =
                ((deployedEntry != null) && (deployedEntry.getOriginSetting() != null) ? deployedEntry.getOriginSetting()
                        .getCommandToken() : null);
        String originDeploying =
                (deployingEntry.getOriginSetting() == null ? null : deployingEntry.getOriginSetting()
                        .getCommandToken());
        diffSetNullableFieldCommands(
                originDeployed,
                originDeploying,
                "no set origin ",
                negateSubLines,
                "set origin ",
                addSubLines,
                addCliCommand,
                negateCliCommand);
    }

    private void diffSetOtherIpv4FieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry,
        DeltaGenContext context, List<CliCommand> negateSubLines, List<CliCommand> addSubLines,
        CliCommand addCliCommand, CliCommand negateCliCommand) {

        // A missing deployed entry gives a null type, so a new entry using the peer address only
        // gets the add line.
        IPV4NextHopType deployedIpv4Type = (deployedEntry == null ? null : deployedEntry
                .getNextHopIPV4Setting());
        IPV4NextHopType deployingIpv4Type = deployingEntry.getNextHopIPV4Setting();
        // Types are compared by identity, and only the peer-address type produces lines here. A
        // change between two other types emits nothing from this block.
        if (deployedIpv4Type != deployingIpv4Type) {
            if (deployedIpv4Type == IPV4NextHopType.USE_PEER_ADDRESS) {
                negateSubLines.add(negateCliCommand.newSubCommand("no set ip next-hop peer-address"));
            }
            if (deployingIpv4Type == IPV4NextHopType.USE_PEER_ADDRESS) {
                addSubLines.add(addCliCommand.newSubCommand("set ip next-hop peer-address"));
            }
        }

        List<String> ipv4AddrsDeployed = (deployedEntry == null ? null : deployedEntry
                .getSpecificIPsIPV4Setting());
        List<String> ipv4AddrsDeploying = deployingEntry.getSpecificIPsIPV4Setting();
        // Specific next-hop addresses are diffed as sets. Only addresses that appear or disappear
        // produce lines, each side joined in sorted string order.
        MATCH_CLI_HELPER.deltaLinesForPrimitiveValuesDiff(
                ipv4AddrsDeployed,
                ipv4AddrsDeploying,
                "no set ip next-hop ",
                negateSubLines,
                "set ip next-hop ",
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // The single prefix-list reference is wrapped in a one-element list so it can go through
        // the reference diff, which compares by UUID and name. A null setting becomes a null list,
        // meaning no reference.
        List<IPV4PrefixList> deployedIpv4Prefs =
                (deployedEntry == null || deployedEntry.getPrefixListIPV4Setting() == null ? null
                        : Collections.singletonList(deployedEntry.getPrefixListIPV4Setting()));
        List<IPV4PrefixList> deployingIpv4Prefs =
                (deployingEntry.getPrefixListIPV4Setting() == null ? null : Collections.singletonList(deployingEntry
                        .getPrefixListIPV4Setting()));
        MATCH_CLI_HELPER.deltaLinesForRefsDiff(
                (Collection) deployedIpv4Prefs,
                (Collection) deployingIpv4Prefs,
                context,
                "no set ip address prefix-list ",
                negateSubLines,
                "set ip address prefix-list ",
                addSubLines,
                addCliCommand,
                negateCliCommand);
    }

    private void diffSetOtherIpv6FieldsCommands(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry,
        DeltaGenContext context, List<CliCommand> negateSubLines, List<CliCommand> addSubLines,
        CliCommand addCliCommand, CliCommand negateCliCommand) {

        IPV6NextHopType deployedIpv6Type = (deployedEntry == null ? null : deployedEntry
                .getNextHopIPV6Setting());
        IPV6NextHopType deployingIpv6Type = deployingEntry.getNextHopIPV6Setting();
        if (deployedIpv6Type != deployingIpv6Type) {
            if (deployedIpv6Type == IPV6NextHopType.USE_PEER_ADDRESS) {
                negateSubLines.add(negateCliCommand.newSubCommand("no set ipv6 next-hop peer-address"));
            }
            if (deployingIpv6Type == IPV6NextHopType.USE_PEER_ADDRESS) {
                addSubLines.add(addCliCommand.newSubCommand("set ipv6 next-hop peer-address"));
            }
        }

        // Same set diff as the IPv4 addresses, with the IPv6 command prefixes.
        List<String> ipv6AddrsDeployed = (deployedEntry == null ? null : deployedEntry
                .getSpecificIPsIPV6Setting());
        List<String> ipv6AddrsDeploying = deployingEntry.getSpecificIPsIPV6Setting();
        MATCH_CLI_HELPER.deltaLinesForPrimitiveValuesDiff(
                ipv6AddrsDeployed,
                ipv6AddrsDeploying,
                "no set ipv6 next-hop ",
                negateSubLines,
                "set ipv6 next-hop ",
                addSubLines,
                addCliCommand,
                negateCliCommand);

        // Same wrapping as the IPv4 prefix list. A renamed list yields a negate of the old name
        // and an add of the new one.
        List<IPV6PrefixList> deployedIpv6Prefs =
                (deployedEntry == null || deployedEntry.getPrefixListIPV6Setting() == null ? null
                        : Collections.singletonList(deployedEntry.getPrefixListIPV6Setting()));
        List<IPV6PrefixList> deployingIpv6Prefs =
                (deployingEntry.getPrefixListIPV6Setting() == null ? null : Collections.singletonList(deployingEntry
                        .getPrefixListIPV6Setting()));
        MATCH_CLI_HELPER.deltaLinesForRefsDiff(
                deployedIpv6Prefs,
                deployingIpv6Prefs,
                context,
                "no set ipv6 address prefix-list ",
                negateSubLines,
                "set ipv6 address prefix-list ",
                addSubLines,
                addCliCommand,
                negateCliCommand);
    }

    /**
     * Null means unset. Going to null negates the deployed value, a new or changed value adds only
     * the new line with no negate of the old one, and equal values emit nothing. Example: local
     * preference 100 to 200 adds "set local-preference 200", while 100 to null negates "no set
     * local-preference 100".
     */
    private <T> void diffSetNullableFieldCommands(T deployedValue, T deployingValue, String negatePrefix,
        List<CliCommand> negateSubLines, String addPrefix, List<CliCommand> addSubLines,
        CliCommand addCliCommand, CliCommand negateCliCommand) {

        if (deployingValue == null) {
            if (deployedValue != null) {
                negateSubLines.add(negateCliCommand.newSubCommand(negatePrefix + deployedValue));
            }
        } else if (!deployingValue.equals(deployedValue)) {
            addSubLines.add(addCliCommand.newSubCommand(addPrefix + deployingValue));
        }

    }

    /**
     * Builds the community clause text, or null when there is no entry. Without a community list
     * it gives "none". Otherwise it puts the internet keyword first, then the list value, then
     * no-export and no-advertise when their flags are set, e.g. "internet V no-export" for list
     * value V; the trim removes the trailing space.
     */
    private String makeCommunityLineValue(RouteMapEntry entry) {
        if (entry == null) {
            return null;
        } else if (entry.getCommunityListSetting() == null) {
            return "none";
        } else {
            StringBuilder sb = new StringBuilder("");
            if (entry.getCommunityListSettingInternet()) {
                sb.append("internet ");
            }
            sb.append(entry.getCommunityListSetting())
                    .append(' ');
            if (entry.getCommunityListSettingNoExport()) {
                sb.append("no-export ");
            }
            if (entry.getCommunityListSettingNoAdvertise()) {
                sb.append("no-advertise ");
            }

            return sb.toString()
                    .trim();
        }
    }
}
