/*
 * Produces the device CLI commands that create, delete or change one entry of a route map, given
 * the entry as it is on the device, the entry being deployed, or both. Each method builds a header
 * command naming the map, the action token and the sequence number, then hangs sub-commands under
 * it for every match and set clause. Reference and numeric match clauses are diffed by a shared
 * match helper, route-type flags are folded into a single line here, and set clauses go to a
 * shared set helper. Each of these appends to one of two lists, add lines and negate lines. Those
 * lists are then emitted after their header, and each block is closed with an exit line.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Generate delta CLI commands for {@link RouteMapEntry}.
 *
 */
class RouteMapEntryCliGenerator {
    /**
     * Header that enters an entry's configuration mode, filled with the map name, the action's
     * command token and the sequence number, for example "route-map RM permit 10"; the edit path
     * also uses it to open the negate block.
     */
    static final String ENTRY_HEADER_LINE_FORMAT = "route-map %s %s %d";
    /**
     * Removes a whole entry in one line; only the delete path uses it.
     */
    static final String NEGATE_ENTRY_HEADER_LINE_FORMAT = "no route-map %s %s %d";
    
    /**
     * Closes an entry's configuration mode; every emitted block ends with it so later commands run
     * outside the entry.
     */
    static final String EXIT = "exit";
    
    /**
     * A single match helper is shared by all calls; it turns reference and numeric match values
     * into add or negate sub-commands.
     */
    private static final RouteMapEntryMatchCliHelper MATCH_CLI_HELPER = new RouteMapEntryMatchCliHelper();
    /**
     * A single set helper is shared by all calls; it diffs all set clauses of two entries into the
     * same add and negate lists.
     */
    private static final RouteMapEntrySetCliHelper SET_CLI_HELPER = new RouteMapEntrySetCliHelper();
    
    /**
     * Generate CLI commands for the creation of a RouteMap entry.
     * @param deployingEntry Deploying entry to be added
     * @param context Delta generation context for references
     * @param deployingMap Route Map for which the entry is to be added
     * @return List of CLI commands
     */
    List<CliCommand> generateCreateEntryLines(RouteMapEntry deployingEntry, DeltaGenContext context, RouteMap deployingMap) {
        // Result order is the header first, then every add sub-line, with exit last.
        List<CliCommand> cliCommands = new ArrayList<>();
        
        // Header comes from the deploying map and entry, so a map "RM", action token "permit" and
        // sequence 10 give "route-map RM permit 10".
        String line = String.format(ENTRY_HEADER_LINE_FORMAT, deployingMap.getName(), 
                deployingEntry.getAction().getCommandToken(), deployingEntry.getSequence());
        
        // The command is keyed by the deploying map's UUID and is the parent of every sub-command
        // built below.
        CliCommand mainCliCommand = CliCommand.newCommand(
                deployingMap.getUuid(), 
                CommandType.ROUTE_MAP_ENTRY_ADD, 
                line);
        
        cliCommands.add(mainCliCommand);

        // Every diff below is called with a null deployed side, so each value present on the
        // deploying entry lands here as a "match ..." or "set ..." line.
        List<CliCommand> addSubLines = new ArrayList<>();
        // The helpers also need a negate list, so one is filled here, but only the add list is put
        // into the result.
        List<CliCommand> negateSubLines = new ArrayList<>(0);
        
        // Generate commands for match criteria
        deltaLinesForRefsDiff(null, deployingEntry.getInterfaces(), context, 
                "no match interface ", negateSubLines, "match interface ", addSubLines, mainCliCommand, mainCliCommand);

        // The same header command is passed as both the add and the negate parent, because a new
        // entry has no deployed header of its own.
        deltaLinesForRefsDiff(null, deployingEntry.getIpv4AccessListAddresses(), context, 
                "no match ip address ", negateSubLines, "match ip address ", addSubLines, mainCliCommand, mainCliCommand);

        // The IPv6 match fields hold a single reference, so makeList wraps it to reuse the
        // collection diff; an absent reference stays null and produces no line.
        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6AccessListAddress()), context, 
                "no match ipv6 address ", negateSubLines, "match ipv6 address ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getIpv4PrefixListAddresses(), context, 
                "no match ip address prefix-list ", negateSubLines, "match ip address prefix-list ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6PrefixListAddress()), context, 
                "no match ipv6 address prefix-list ", negateSubLines, "match ipv6 address prefix-list ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getIpv4AccessListNextHops(), context, 
                "no match ip next-hop ", negateSubLines, "match ip next-hop ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6AccessListNextHop()), context, 
                "no match ipv6 next-hop ", negateSubLines, "match ipv6 next-hop ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getIpv4PrefixListNextHops(), context, 
                "no match ip next-hop prefix-list ", negateSubLines, "match ip next-hop prefix-list ", addSubLines,
                mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6PrefixListNextHop()), context, 
                "no match ipv6 next-hop prefix-list ", negateSubLines, "match ipv6 next-hop prefix-list ", addSubLines,
                mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getIpv4AccessListRouteSources(), context, 
                "no match ip route-source ", negateSubLines, "match ip route-source ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6AccessListRouteSource()), context, 
                "no match ipv6 route-source ", negateSubLines, "match ipv6 route-source ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getIpv4PrefixListRouteSources(), context, 
                "no match ip route-source prefix-list ", negateSubLines, "match ip route-source prefix-list ", addSubLines,
                mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6PrefixListRouteSource()), context, 
                "no match ipv6 route-source prefix-list ", negateSubLines, "match ipv6 route-source prefix-list ", addSubLines,
                mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getAsPathLists(), context, 
                "no match as-path ", negateSubLines, "match as-path ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getCommunityLists(), context, 
                "no match community ", negateSubLines, "match community ", addSubLines, mainCliCommand, mainCliCommand);

        deltaLinesForRefsDiff(null, deployingEntry.getPolicyLists(), context, 
                "no match policy-list ", negateSubLines, "match policy-list ", addSubLines, mainCliCommand, mainCliCommand);

        // Metric and tag values are plain values, not references, so the helper's primitive diff
        // builds these lines without the context.
        MATCH_CLI_HELPER.deltaLinesForPrimitiveValuesDiff(null, deployingEntry.getMetricRouteValues(), 
                "no match metric ", negateSubLines, "match metric ", addSubLines, mainCliCommand, mainCliCommand);

        MATCH_CLI_HELPER.deltaLinesForPrimitiveValuesDiff(null, deployingEntry.getTagValues(), 
                "no match tag ", negateSubLines, "match tag ", addSubLines, mainCliCommand, mainCliCommand);

        // All route-type flags share one "match route-type" line, so the keywords are gathered
        // here first, each with a leading space.
        StringBuilder routeTypeAdd = new StringBuilder();
        StringBuilder routeTypeDelete = new StringBuilder();

        // With deployed null, a true flag goes to the add buffer and a false one to the delete
        // buffer; for example local true and external type-1 true give " local external type-1". A
        // null deploying flag throws here, because it is unboxed.
        diffBooleanValues(null, deployingEntry.getRouteTypeLocal(), " local", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeInternal(), " internal", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeExternal1(), " external type-1", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeExternal2(), " external type-2", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeNSSAExternal1(), " nssa-external type-1", 
                routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeNSSAExternal2(), " nssa-external type-2", 
                routeTypeDelete, routeTypeAdd);
        
        // Trim drops the leading space, so the example above becomes "match route-type local
        // external type-1"; when no flag is true, no route-type line is added.
        String routeTypeStr = routeTypeAdd.toString().trim();
        if (routeTypeStr.length() > 0) {
            addSubLines.add(mainCliCommand.newSubCommand("match route-type " + routeTypeStr));
        }

        // Generate commands for set options
        SET_CLI_HELPER.diffAllSetCommands(null, deployingEntry, context, negateSubLines, addSubLines, mainCliCommand, mainCliCommand);

        // Exit is always appended, even when the entry has no clauses, so the create output has at
        // least two lines.
        addSubLines.add(mainCliCommand.newSubCommand(EXIT));

        // Add sub-lines follow the header in the order the diffs produced them: match references,
        // metric, tag, route type, then set clauses.
        cliCommands.addAll(addSubLines);
        
        return cliCommands;
    }
    
    /**
     * Generate the negate commands for the deletion of a deployed entry.
     * @param deployedEntry Deployed entry, which needs to be deleted
     * @param deployedMap Deployed map for which the entry needs to be deleted
     * @return List of CLI commands
     */
    List<CliCommand> generateDeleteEntryLines(RouteMapEntry deployedEntry, RouteMap deployedMap) {
        // Deleting needs only the header line; the entry's clauses go away with it, so no
        // sub-lines are built.
        List<CliCommand> cliCommands = new ArrayList<>();

        // Built from the deployed map and entry, for example "no route-map RM deny 20", so it
        // names the entry as the device has it.
        String line = String.format(NEGATE_ENTRY_HEADER_LINE_FORMAT, deployedMap.getName(),
                deployedEntry.getAction().getCommandToken(), deployedEntry.getSequence());
        
        // The command is keyed by the deployed map's UUID and uses the negate command type.
        final CliCommand cliCommand = CliCommand.newCommand(
                deployedMap.getUuid(),
                CommandType.ROUTE_MAP_ENTRY_NEGATE,
                line);

        // The returned list always holds exactly this one command.
        cliCommands.add(cliCommand);
        return cliCommands;
    }
    
    /**
     * Diff the deployed entry with the deploying entry and generate the necessary commands
     * @param deployedEntry Deployed entry
     * @param deployingEntry Deploying entry
     * @param context Delta generation context for references
     * @param deployingMap Deploying map for which the set has to be done
     * @param deployedMap Deployed map for which the negate has to be done
     * @return List of CLI commands
     */
    List<CliCommand> generateDiffEntryLinesForEdit(RouteMapEntry deployedEntry,
                                                   RouteMapEntry deployingEntry,
                                                   DeltaGenContext context,
                                                   RouteMap deployingMap,
                                                   RouteMap deployedMap) {
        // The result holds up to two blocks, a negate block for the deployed entry and then an add
        // block for the deploying entry, each led by its header and closed with exit.
        List<CliCommand> cliCommands = new ArrayList<>();
        
        // The add header is built from the deploying map and entry and becomes the parent of every
        // add sub-line.
        String addLine = String.format(ENTRY_HEADER_LINE_FORMAT, deployingMap.getName(), 
                deployingEntry.getAction().getCommandToken(), deployingEntry.getSequence());

        final CliCommand addCliCommand = CliCommand.newCommand(deployingMap.getUuid(), CommandType.ROUTE_MAP_ENTRY_ADD, addLine);

        // The negate header uses the positive format on purpose: it enters the deployed entry's
        // mode so that the "no match ..." and "no set ..." sub-lines remove single clauses, not
        // the entry.
        String negateLine = String.format(ENTRY_HEADER_LINE_FORMAT, deployedMap.getName(), 
                deployedEntry.getAction().getCommandToken(), deployedEntry.getSequence());
        
        // The negate header is keyed by the deployed map's UUID; it is emitted only when at least
        // one negate sub-line exists.
        final CliCommand negateCommand = CliCommand.newCommand(deployedMap.getUuid(), CommandType.ROUTE_MAP_ENTRY_NEGATE, negateLine);
        
        // The match and set helpers fill both lists in the order they are called, so each block
        // keeps the clause order of these calls.
        List<CliCommand> addSubLines = new ArrayList<>();
        List<CliCommand> negateSubLines = new ArrayList<>(0);

        // Generate commands for match criteria
        deltaLinesForRefsDiff(deployedEntry.getInterfaces(), deployingEntry.getInterfaces(), context, 
                        "no match interface ", negateSubLines, "match interface ", addSubLines, addCliCommand, negateCommand);

        // Each reference diff compares the deployed and deploying collections, putting removed
        // references under the negate header and added ones under the add header.
        deltaLinesForRefsDiff(deployedEntry.getIpv4AccessListAddresses(), deployingEntry.getIpv4AccessListAddresses(), context, 
                        "no match ip address ", negateSubLines, "match ip address ", addSubLines, addCliCommand, negateCommand);

        // Both single IPv6 references are wrapped so that a reference that was set, unset or
        // replaced shows up as a collection difference.
        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6AccessListAddress()), makeList(deployingEntry.getIpv6AccessListAddress()), context, 
                        "no match ipv6 address ", negateSubLines, "match ipv6 address ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getIpv4PrefixListAddresses(), deployingEntry.getIpv4PrefixListAddresses(), context, 
                        "no match ip address prefix-list ", negateSubLines, "match ip address prefix-list ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6PrefixListAddress()), makeList(deployingEntry.getIpv6PrefixListAddress()), context, 
                        "no match ipv6 address prefix-list ", negateSubLines, "match ipv6 address prefix-list ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getIpv4AccessListNextHops(), deployingEntry.getIpv4AccessListNextHops(), context, 
                        "no match ip next-hop ", negateSubLines, "match ip next-hop ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6AccessListNextHop()), makeList(deployingEntry.getIpv6AccessListNextHop()), context, 
                        "no match ipv6 next-hop ", negateSubLines, "match ipv6 next-hop ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getIpv4PrefixListNextHops(), deployingEntry.getIpv4PrefixListNextHops(), context, 
                        "no match ip next-hop prefix-list ", negateSubLines, "match ip next-hop prefix-list ", addSubLines, 
                        addCliCommand, negateCommand);

        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6PrefixListNextHop()), makeList(deployingEntry.getIpv6PrefixListNextHop()), context, 
                        "no match ipv6 next-hop prefix-list ", negateSubLines, "match ipv6 next-hop prefix-list ", addSubLines, 
                        addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getIpv4AccessListRouteSources(), deployingEntry.getIpv4AccessListRouteSources(), context, 
                        "no match ip route-source ", negateSubLines, "match ip route-source ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6AccessListRouteSource()), makeList(deployingEntry.getIpv6AccessListRouteSource()),
                        context, "no match ipv6 route-source ", negateSubLines, "match ipv6 route-source ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getIpv4PrefixListRouteSources(), deployingEntry.getIpv4PrefixListRouteSources(), context, 
                        "no match ip route-source prefix-list ", negateSubLines, "match ip route-source prefix-list ", addSubLines, 
                        addCliCommand, negateCommand);

        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6PrefixListRouteSource()), makeList(deployingEntry.getIpv6PrefixListRouteSource()),
                        context, "no match ipv6 route-source prefix-list ", negateSubLines, "match ipv6 route-source prefix-list ", 
                        addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getAsPathLists(), deployingEntry.getAsPathLists(), context, 
                        "no match as-path ", negateSubLines, "match as-path ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getCommunityLists(), deployingEntry.getCommunityLists(), context, 
                        "no match community ", negateSubLines, "match community ", addSubLines, addCliCommand, negateCommand);

        deltaLinesForRefsDiff(deployedEntry.getPolicyLists(), deployingEntry.getPolicyLists(), context, 
                        "no match policy-list ", negateSubLines, "match policy-list ", addSubLines, addCliCommand, negateCommand);

        // Metric and tag values are diffed as plain values, with the same add and negate split as
        // the reference diffs.
        MATCH_CLI_HELPER.deltaLinesForPrimitiveValuesDiff(deployedEntry.getMetricRouteValues(), deployingEntry.getMetricRouteValues(), 
                        "no match metric ", negateSubLines, "match metric ", addSubLines, addCliCommand, negateCommand);

        MATCH_CLI_HELPER.deltaLinesForPrimitiveValuesDiff(deployedEntry.getTagValues(), deployingEntry.getTagValues(), 
                        "no match tag ", negateSubLines, "match tag ", addSubLines, addCliCommand, negateCommand);

        // Route-type flags are gathered into one add line and one delete line, not one line per
        // flag.
        StringBuilder routeTypeAdd = new StringBuilder();
        StringBuilder routeTypeDelete = new StringBuilder();

        // Only flags that changed, or that had no deployed value, are recorded; for example local
        // true on the device and false now puts " local" in the delete buffer, and an unchanged
        // flag adds nothing.
        diffBooleanValues(deployedEntry.getRouteTypeLocal(), deployingEntry.getRouteTypeLocal(), " local", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeInternal(), deployingEntry.getRouteTypeInternal(), " internal", 
                        routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeExternal1(), deployingEntry.getRouteTypeExternal1(), " external type-1", 
                        routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeExternal2(), deployingEntry.getRouteTypeExternal2(), " external type-2", 
                        routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeNSSAExternal1(), deployingEntry.getRouteTypeNSSAExternal1(), 
                        " nssa-external type-1", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeNSSAExternal2(), deployingEntry.getRouteTypeNSSAExternal2(), 
                        " nssa-external type-2", routeTypeDelete, routeTypeAdd);

        // Flags turned on are joined into one "match route-type" line under the add header.
        String routeTypeStr = routeTypeAdd.toString().trim();
        if (routeTypeStr.length() > 0) {
            // add route-type
            addSubLines.add(addCliCommand.newSubCommand("match route-type " + routeTypeStr));
        }

        // Flags turned off are joined into one "no match route-type" line under the negate header,
        // for example "no match route-type local".
        String noRouteTypeStr = routeTypeDelete.toString().trim();
        if (noRouteTypeStr.length() > 0) {
            // delete route-type
            negateSubLines.add(negateCommand.newSubCommand("no match route-type " + noRouteTypeStr));
        }

        // Generate commands for set options
        SET_CLI_HELPER.diffAllSetCommands(deployedEntry, deployingEntry, context, negateSubLines, addSubLines, addCliCommand, negateCommand);

        // The negate block goes first in the result, so clauses are removed before the add block
        // adds the new ones.
        if (negateSubLines.size() > 0) {
            negateSubLines.add(negateCommand.newSubCommand(EXIT));
            cliCommands.add(negateCommand);
            cliCommands.addAll(negateSubLines);
        }

        // The add block is also emitted when only the action changed, for example permit 10 to
        // deny 10, so the header with the new action is sent even with no clause changes; the
        // actions are compared by reference.
        if (addSubLines.size() > 0 || deployingEntry.getAction() != deployedEntry.getAction()) {
            addSubLines.add(addCliCommand.newSubCommand(EXIT));
            cliCommands.add(addCliCommand);
            cliCommands.addAll(addSubLines);
        }
        
        // An edit with no changes and the same action returns an empty list.
        return cliCommands;
    }
    
    /**
     * @param configEntity input object
     * @return configEntity wrapped in a single-element list, or null if configEntity is null
     */
    private <T extends ConfigEntity> List<T> makeList(T configEntity) {
        // A null argument gives null, not an empty list, and any other value gives a fixed-size
        // one-element list.
        return configEntity == null ? null : Arrays.asList(configEntity);
    }
    
    /**
     * Diff the reference collections and do the necessary addition to cli commands
     * @param deployedRefs collection of reference entity as deployed on device
     * @param deployingRefs collection of reference entity from current transaction
     * @param context Delta generation context for references
     * @param negateCmdPrefix cli command prefix for deleting reference
     * @param negateSubLines List to which negate cli command needs to be added
     * @param addCmdPrefix cli command prefix for adding reference
     * @param addSubLines List to which add cli command needs to be added
     */
    private void deltaLinesForRefsDiff(Collection<? extends ConfigEntity> deployedRefs,
                    Collection<? extends ConfigEntity> deployingRefs, DeltaGenContext context, String negateCmdPrefix,
                    List<CliCommand> negateSubLines, String addCmdPrefix, List<CliCommand> addSubLines, 
                    CliCommand addCliClommand, CliCommand negateCliCommand) {
        // delegate
        MATCH_CLI_HELPER.deltaLinesForRefsDiff(deployedRefs, deployingRefs, context, negateCmdPrefix, negateSubLines, 
                        addCmdPrefix, addSubLines, addCliClommand, negateCliCommand);
    }
    
    /**
     * Sorts one route-type flag into the add or the delete keyword buffer. A null deployed value
     * counts as changed, and the keyword is appended with its leading space, so the caller must
     * trim the joined result.
     */
    private void diffBooleanValues(Boolean deployedValue, Boolean deployingValue, String key, 
            StringBuilder deleteKeys, StringBuilder addKeys) {
        
        // When deployedValue is null, the second comparison is skipped because of the
        // short-circuit; deployingValue is unboxed in both checks, so it must not be null whenever
        // it is reached.
        if (deployedValue == null || deployedValue.booleanValue() != deployingValue.booleanValue()) {
            if (deployingValue) {
                addKeys.append(key);
            } else {
                deleteKeys.append(key);
            }
        }
    } 
}
