/*
 * Produces the device CLI lines that create, delete or update one route-map entry, appending them
 * to the line list held by a DeltaCliRuntime. Creation compares the new entry against nothing, so
 * each configured match reference, match value and true route-type flag becomes a "match" line
 * under a "route-map" header. Deletion emits a single negated header. An edit compares the
 * deployed and deploying entries field by field, and both the match helper and the set helper fill
 * the same two lists of "no" and add sub lines. The negate block is then written under the
 * deployed entry's header, followed by the add block under the deploying entry's header.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This class represents a route-map entry CLI generator.
 */
public class RouteMapEntryCliGenerator {

    /**
     * Filled with the map name, the action's command token and the sequence number; for a map RM1,
     * token T and sequence 10 it yields "route-map RM1 T 10". Used for the create header and for
     * both edit headers.
     */
    public static final String ENTRY_HEADER_LINE_FORMAT = "route-map %s %s %d";

    /**
     * Same fields as the entry header with a leading "no"; used only by generateDeleteEntryLines
     * to remove the whole entry at once.
     */
    public static final String NEGATE_ENTRY_HEADER_LINE_FORMAT = "no route-map %s %s %d";

    /**
     * Closes an entry's sub-command block; appended at indent 1 as the last sub line of every
     * block written by the create and edit methods.
     */
    public static final String EXIT = "exit";

    /**
     * Turns reference and value differences into indent-1 "match" and "no match" lines, sorting
     * names and values so output order does not depend on collection order.
     */
    private RouteMapEntryMatchCliHelper matchCliHelper = new RouteMapEntryMatchCliHelper();

    /**
     * Receives the same negate and add lists after all match lines are built, so set lines always
     * follow match lines within a block.
     */
    private RouteMapEntrySetCliHelper setCliHelper = new RouteMapEntrySetCliHelper();

    /**
     * Source of the map name for the create header and for the add header of an edit.
     */
    private RouteMap deployingMap = null;

    /**
     * Source of the map name for the delete header and for the negate header of an edit.
     */
    private RouteMap deployedMap = null;

    /**
     * Each method dereferences only the map it needs, so a map must be non-null before any method
     * that reads it runs; an edit reads the deployed map only when negate lines were produced.
     */
    public RouteMapEntryCliGenerator(RouteMap deployingMap, RouteMap deployedMap) {
        this.deployingMap = deployingMap;
        this.deployedMap = deployedMap;
    }

    /**
     * Generate the CLI lines to create the given entry.
     */
    public void generateCreateEntryLines(RouteMapEntry deployingEntry, DeltaCliRuntime deltaCliRuntime) {
        // Create the entry header line ...
        String line = String.format(ENTRY_HEADER_LINE_FORMAT, deployingMap.getName(),
                deployingEntry.getAction().getCommandToken(), deployingEntry.getSequence());

        // The header goes straight onto the runtime list before any sub line is computed, so the
        // entry's sub lines land directly after it.
        CliLine cliLine = new CliLine(0, line, CliLine.CommandType.ROUTE_MAP_ENTRY_ADD);
        deltaCliRuntime.getCliLines().add(cliLine);

        // Create entry sub lines ...
        List<CliLine> addSubLines = new ArrayList<CliLine>();
        List<CliLine> negateSubLines = new ArrayList<CliLine>(0);

        // Passing null as the deployed side turns every deploying reference into an addition;
        // interfaces named outside and inside give "match interface inside outside", because the
        // helper sorts the names.
        deltaLinesForRefsDiff(null, deployingEntry.getInterfaces(), deltaCliRuntime, "no match interface ",
                negateSubLines, "match interface ", addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getIpv4AccessListAddresses(), deltaCliRuntime,
                "no match ip address ", negateSubLines, "match ip address ", addSubLines);
        // The IPv6 fields hold a single entity rather than a collection, so makeList wraps them; a
        // null field becomes a null list, which the helper treats as having no references.
        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6AccessListAddress()), deltaCliRuntime,
                "no match ipv6 address ", negateSubLines, "match ipv6 address ",
                addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getIpv4PrefixListAddresses(), deltaCliRuntime,
                "no match ip address prefix-list ", negateSubLines,
                "match ip address prefix-list ", addSubLines);
        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6PrefixListAddress()), deltaCliRuntime,
                "no match ipv6 address prefix-list ", negateSubLines,
                "match ipv6 address prefix-list ", addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getIpv4AccessListNextHops(), deltaCliRuntime,
                "no match ip next-hop ", negateSubLines, "match ip next-hop ",
                addSubLines);
        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6AccessListNextHop()), deltaCliRuntime,
                "no match ipv6 next-hop ", negateSubLines, "match ipv6 next-hop ",
                addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getIpv4PrefixListNextHops(), deltaCliRuntime,
                "no match ip next-hop prefix-list ", negateSubLines,
                "match ip next-hop prefix-list ", addSubLines);
        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6PrefixListNextHop()), deltaCliRuntime,
                "no match ipv6 next-hop prefix-list ", negateSubLines,
                "match ipv6 next-hop prefix-list ", addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getIpv4AccessListRouteSources(), deltaCliRuntime,
                "no match ip route-source ", negateSubLines, "match ip route-source ",
                addSubLines);
        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6AccessListRouteSource()), deltaCliRuntime,
                "no match ipv6 route-source ", negateSubLines, "match ipv6 route-source ",
                addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getIpv4PrefixListRouteSources(), deltaCliRuntime,
                "no match ip route-source prefix-list ", negateSubLines,
                "match ip route-source prefix-list ", addSubLines);
        deltaLinesForRefsDiff(null, makeList(deployingEntry.getIpv6PrefixListRouteSource()), deltaCliRuntime,
                "no match ipv6 route-source prefix-list ", negateSubLines,
                "match ipv6 route-source prefix-list ", addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getAsPathLists(), deltaCliRuntime,
                "no match as-path ", negateSubLines, "match as-path ", addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getCommunityLists(), deltaCliRuntime,
                "no match community ", negateSubLines, "match community ", addSubLines);
        deltaLinesForRefsDiff(null, deployingEntry.getPolicyLists(), deltaCliRuntime,
                "no match policy-list ", negateSubLines, "match policy-list ", addSubLines);

        // With no deployed values, each distinct value is added in one line; Integer values 10 and
        // 5 would give "match metric 5 10" after sorting.
        matchCliHelper.deltaLinesForPrimitiveValuesDiff(null, deployingEntry.getMetricRouteValues(), deltaCliRuntime,
                "no match metric ", negateSubLines, "match metric ", addSubLines);
        matchCliHelper.deltaLinesForPrimitiveValuesDiff(null, deployingEntry.getTagValues(), deltaCliRuntime,
                "no match tag ", negateSubLines, "match tag ", addSubLines);

        // The six route-type booleans are combined into one line: each true keyword is appended
        // with a leading space and the result is trimmed, so local and internal both true give
        // "match route-type local internal", in call order rather than sorted.
        StringBuilder routeTypeAdd = new StringBuilder();
        StringBuilder routeTypeDelete = new StringBuilder();
        diffBooleanValues(null, deployingEntry.getRouteTypeLocal(), " local", routeTypeDelete,
                routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeInternal(), " internal", routeTypeDelete,
                routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeExternal1(), " external type-1",
                routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeExternal2(), " external type-2",
                routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeNSSAExternal1(), " nssa-external type-1",
                routeTypeDelete, routeTypeAdd);
        diffBooleanValues(null, deployingEntry.getRouteTypeNSSAExternal2(), " nssa-external type-2",
                routeTypeDelete, routeTypeAdd);

        String routeTypeStr = routeTypeAdd.toString().trim();
        // No route-type line is written when none of the six flags is true.
        if (routeTypeStr.length() > 0) {
            addSubLines.add(new CliLine(1, "match route-type " + routeTypeStr));
        }

        // Compare entry sub lines for set commands ...
        setCliHelper.diffAllSetCommands(null, deployingEntry, deltaCliRuntime, negateSubLines, addSubLines);

        // The exit is appended after the set lines so that it closes the whole block; the sub
        // lines are then copied in after the header.
        addSubLines.add(new CliLine(1, EXIT));
        deltaCliRuntime.getCliLines().addAll(addSubLines);

    }

    /**
     * Returns a fixed-size one-element list for a non-null entity, so single-valued fields can go
     * through the same collection diff as the multi-valued ones.
     */
    private <T extends ConfigEntity> List<T> makeList(T configEntity) {
        return configEntity == null ? null : Arrays.asList(configEntity);
    }

    /**
     * Generate the CLI lines to delete the given entry.
     */
    public void generateDeleteEntryLines(RouteMapEntry deployedEntry, DeltaCliRuntime deltaCliRuntime) {
        // Create the negate entry header line ...
        String line = String.format(NEGATE_ENTRY_HEADER_LINE_FORMAT,
                deployedMap.getName(), deployedEntry.getAction().getCommandToken(), deployedEntry.getSequence());

        // Only the negated header is emitted, because removing the entry needs no sub lines. It
        // reads the deployed map and entry, so the action and sequence are the ones already on the
        // device.
        CliLine cliLine = new CliLine(0, line, CliLine.CommandType.ROUTE_MAP_ENTRY_NEGATE);
        deltaCliRuntime.getCliLines().add(cliLine);
    }

    private void deltaLinesForRefsDiff(Collection<? extends ConfigEntity> deployedRefs,
                                       Collection<? extends ConfigEntity> deployingRefs, DeltaCliRuntime deltaCliRuntime,
                                       String negateCmdPrefix, List<CliLine> negateSubLines, String addCmdPrefix,
                                       List<CliLine> addSubLines) {

        // The helper appends at most one negate line, holding the names dropped or renamed away,
        // and at most one add line, holding the names added or renamed to; an empty difference
        // adds nothing.
        matchCliHelper.deltaLinesForRefsDiff(deployedRefs, deployingRefs, deltaCliRuntime, negateCmdPrefix, negateSubLines, addCmdPrefix,
                addSubLines);
    }

    /**
     * Generate the CLI lines to diff the two RouteMapEntry entities resulted in an edit operation.
     */
    public void generateDiffEntryLinesForEdit(RouteMapEntry deployedEntry, RouteMapEntry deployingEntry,
                                              DeltaCliRuntime deltaCliRuntime) {

        // Both lists start empty, and after all the diffs their sizes decide which of the two
        // blocks is written.
        List<CliLine> addSubLines = new ArrayList<CliLine>();
        List<CliLine> negateSubLines = new ArrayList<CliLine>(0);

        // References are matched by uuid, not by name: a referenced object renamed from A to B
        // yields "no match interface A" and "match interface B", while an unchanged reference
        // yields nothing.
        deltaLinesForRefsDiff(deployedEntry.getInterfaces(), deployingEntry.getInterfaces(), deltaCliRuntime,
                "no match interface ", negateSubLines, "match interface ", addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getIpv4AccessListAddresses(), deployingEntry.getIpv4AccessListAddresses(),
                deltaCliRuntime, "no match ip address ", negateSubLines, "match ip address ",
                addSubLines);
        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6AccessListAddress()),
                makeList(deployingEntry.getIpv6AccessListAddress()), deltaCliRuntime, "no match ipv6 address ",
                negateSubLines, "match ipv6 address ", addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getIpv4PrefixListAddresses(), deployingEntry.getIpv4PrefixListAddresses(),
                deltaCliRuntime, "no match ip address prefix-list ", negateSubLines,
                "match ip address prefix-list ", addSubLines);
        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6PrefixListAddress()),
                makeList(deployingEntry.getIpv6PrefixListAddress()), deltaCliRuntime,
                "no match ipv6 address prefix-list ", negateSubLines, "match ipv6 address prefix-list ",
                addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getIpv4AccessListNextHops(), deployingEntry.getIpv4AccessListNextHops(),
                deltaCliRuntime, "no match ip next-hop ", negateSubLines, "match ip next-hop ",
                addSubLines);
        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6AccessListNextHop()),
                makeList(deployingEntry.getIpv6AccessListNextHop()), deltaCliRuntime, "no match ipv6 next-hop ",
                negateSubLines, "match ipv6 next-hop ", addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getIpv4PrefixListNextHops(), deployingEntry.getIpv4PrefixListNextHops(),
                deltaCliRuntime, "no match ip next-hop prefix-list ", negateSubLines,
                "match ip next-hop prefix-list ", addSubLines);
        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6PrefixListNextHop()),
                makeList(deployingEntry.getIpv6PrefixListNextHop()), deltaCliRuntime,
                "no match ipv6 next-hop prefix-list ", negateSubLines, "match ipv6 next-hop prefix-list ",
                addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getIpv4AccessListRouteSources(), deployingEntry.getIpv4AccessListRouteSources(),
                deltaCliRuntime, "no match ip route-source ", negateSubLines,
                "match ip route-source ", addSubLines);
        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6AccessListRouteSource()),
                makeList(deployingEntry.getIpv6AccessListRouteSource()), deltaCliRuntime,
                "no match ipv6 route-source ", negateSubLines, "match ipv6 route-source ",
                addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getIpv4PrefixListRouteSources(), deployingEntry.getIpv4PrefixListRouteSources(),
                deltaCliRuntime, "no match ip route-source prefix-list ", negateSubLines,
                "match ip route-source prefix-list ", addSubLines);
        deltaLinesForRefsDiff(makeList(deployedEntry.getIpv6PrefixListRouteSource()),
                makeList(deployingEntry.getIpv6PrefixListRouteSource()), deltaCliRuntime,
                "no match ipv6 route-source prefix-list ", negateSubLines, "match ipv6 route-source prefix-list ",
                addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getAsPathLists(), deployingEntry.getAsPathLists(), deltaCliRuntime,
                "no match as-path ", negateSubLines, "match as-path ", addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getCommunityLists(), deployingEntry.getCommunityLists(), deltaCliRuntime,
                "no match community ", negateSubLines, "match community ", addSubLines);
        deltaLinesForRefsDiff(deployedEntry.getPolicyLists(), deployingEntry.getPolicyLists(), deltaCliRuntime,
                "no match policy-list ", negateSubLines, "match policy-list ", addSubLines);

        // Values are compared by equality; deployed metrics {5, 10} against deploying {10, 20}
        // give "no match metric 5" and "match metric 20".
        matchCliHelper.deltaLinesForPrimitiveValuesDiff(deployedEntry.getMetricRouteValues(),
                deployingEntry.getMetricRouteValues(), deltaCliRuntime, "no match metric ", negateSubLines,
                "match metric ", addSubLines);
        matchCliHelper.deltaLinesForPrimitiveValuesDiff(deployedEntry.getTagValues(), deployingEntry.getTagValues(),
                deltaCliRuntime, "no match tag ", negateSubLines, "match tag ", addSubLines);

        // Only changed flags are listed. A flag turning true goes to the add keywords and one
        // turning false goes to the delete keywords. Deployed local true and internal false,
        // against deploying local false and internal true, give "no match route-type local" and
        // "match route-type internal".
        StringBuilder routeTypeAdd = new StringBuilder();
        StringBuilder routeTypeDelete = new StringBuilder();
        diffBooleanValues(deployedEntry.getRouteTypeLocal(), deployingEntry.getRouteTypeLocal(),
                " local", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeInternal(), deployingEntry.getRouteTypeInternal(),
                " internal", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeExternal1(), deployingEntry.getRouteTypeExternal1(),
                " external type-1", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeExternal2(), deployingEntry.getRouteTypeExternal2(),
                " external type-2", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeNSSAExternal1(), deployingEntry.getRouteTypeNSSAExternal1(),
                " nssa-external type-1", routeTypeDelete, routeTypeAdd);
        diffBooleanValues(deployedEntry.getRouteTypeNSSAExternal2(), deployingEntry.getRouteTypeNSSAExternal2(),
                " nssa-external type-2", routeTypeDelete, routeTypeAdd);

        String routeTypeStr = routeTypeAdd.toString().trim();
        if (routeTypeStr.length() > 0) {
            addSubLines.add(new CliLine(1, "match route-type " + routeTypeStr));
        }

        String noRouteTypeStr = routeTypeDelete.toString().trim();
        if (noRouteTypeStr.length() > 0) {
            negateSubLines.add(new CliLine(1, "no match route-type " + noRouteTypeStr));
        }

        // Compare entry sub lines for set commands ...
        setCliHelper.diffAllSetCommands(deployedEntry, deployingEntry, deltaCliRuntime, negateSubLines, addSubLines);

        // Create entry update lines ...
        if (negateSubLines.size() > 0) {
            // The negate block opens with the plain header built from the deployed map, action and
            // sequence, so the "no" lines apply inside the entry as it currently exists. It is
            // typed ROUTE_MAP_ENTRY_NEGATE and written before the add block.
            negateSubLines.add(new CliLine(1, EXIT));
            // Create the entry header line for the negate sub lines ...
            String line = String.format(ENTRY_HEADER_LINE_FORMAT,
                    deployedMap.getName(), deployedEntry.getAction().getCommandToken(), deployedEntry.getSequence());

            CliLine cliLine = new CliLine(0, line, CliLine.CommandType.ROUTE_MAP_ENTRY_NEGATE);
            deltaCliRuntime.getCliLines().add(cliLine);
            deltaCliRuntime.getCliLines().addAll(negateSubLines);
        }
        // A changed action alone still produces an add block, consisting of only the header with
        // the new action token followed by exit. The actions are compared with != and therefore by
        // reference.
        if ((addSubLines.size() > 0) || (deployingEntry.getAction() != deployedEntry.getAction())) {
            addSubLines.add(new CliLine(1, EXIT));
            // Create the entry header line ...
            String line = String.format(ENTRY_HEADER_LINE_FORMAT, deployingMap.getName(),
                    deployingEntry.getAction().getCommandToken(), deployingEntry.getSequence());

            CliLine cliLine = new CliLine(0, line, CliLine.CommandType.ROUTE_MAP_ENTRY_ADD);
            deltaCliRuntime.getCliLines().add(cliLine);
            deltaCliRuntime.getCliLines().addAll(addSubLines);
        }
    }

    /**
     * A null deployedValue counts as a change, so on create every true flag is added.
     * deployingValue is unboxed on every path, so it must never be null.
     */
    private void diffBooleanValues(Boolean deployedValue, Boolean deployingValue, String key, StringBuilder deleteKeys,
                                   StringBuilder addKeys) {
        // Traces: deployed null with deploying false appends the key to deleteKeys; deployed true
        // with deploying true appends nothing; deployed false with deploying true appends the key
        // to addKeys.
        if (deployedValue == null || deployedValue.booleanValue() != deployingValue.booleanValue()) {
            if (deployingValue.booleanValue()) {
                addKeys.append(key);
            } else {
                deleteKeys.append(key);
            }
        }
    }

}
