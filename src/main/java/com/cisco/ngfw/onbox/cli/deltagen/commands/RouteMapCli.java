/*
 * Turns a deploying and a deployed route-map into ordered CLI lines that move the device from one
 * to the other. generateDeltaCliLines prepares both objects, then acts on the deploying action.
 * Create emits every deploying entry, and delete negates the whole route-map by name. Edit either
 * rebuilds the map when the names differ or diffs entries keyed by sequence number. Per-entry
 * lines come from RouteMapEntryCliGenerator, built from the same pair of objects, and every line
 * is appended to the runtime's shared list, so the order they are emitted in is the order they
 * run.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;
import com.cisco.ngfw.onbox.relations.ActionType;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the delta CLI lines for a route-map. On edit, entries are matched by sequence number:
 * deployed entries missing from the deploying route-map are deleted, shared ones are diffed and new
 * ones are created. When no sequence is shared, a temporary dummy entry is added first and removed
 * last.
 */
public class RouteMapCli extends GenericDeployingObjectCli<RouteMap> {
    private static Logger logger = LoggerFactory.getLogger(RouteMapCli.class);
    /**
     * Bounds of the downward search for a free dummy sequence, 0 to 65535 inclusive.
     */
    private static final int MIN_SEQUENCE = 0;
    private static final int MAX_SEQUENCE = 0xffff;

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Both preparation steps run before the action is checked, so each branch below works from
        // the prepared objects.
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        restoreNestedEntityOrders();
        if (deployingAction == ActionType.CREATE) {
            generateCreateCliLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.DEL) {
            generateDeleteCliLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            generateEditCliLines(deltaCliRuntime);
        } else {
            // Any other action, null included, only logs, and no CLI lines are produced.
            logger.error("Invalid deployingAction {}, deployingObject is {}, deployedObject is {}",
                    deployingAction, deployingObject, deployedObject);
        }
    }

    protected void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime) {
        RouteMapEntryCliGenerator entryCli =
                new RouteMapEntryCliGenerator(deployingObject, deployedObject);
        // Entries are emitted in the order getEntries returns them, not sorted by sequence.
        for (RouteMapEntry entry : deployingObject.getEntries()) {
            entryCli.generateCreateEntryLines(entry, deltaCliRuntime);
        }
    }

    protected void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime) {
        // A single negation removes the route-map with all of its entries at once.
        String line = "no route-map " + deployedObject.getName();
        CliLine cliLine = new CliLine(0, line, CliLine.CommandType.ROUTE_MAP_ENTRY_NEGATE);
        deltaCliRuntime.getCliLines().add(cliLine);
    }

    private void generateEditCliLines(DeltaCliRuntime deltaCliRuntime) {
        // When the names differ, the map under the old name is removed whole and the deploying map
        // is created in full, with no per-entry diff.
        if (equalStrings(deployingObject.getName(), deployedObject.getName(), false)) {
            diffCliLinesForEdit(deltaCliRuntime);
        } else {
            // need delete and create
            generateDeleteCliLines(deltaCliRuntime);
            generateCreateCliLines(deltaCliRuntime);
        }
    }

    protected void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime) {
        /* PART I: diff the two entry lists, write down the sequences needed to add, delete and update */
        Map<Integer, RouteMapEntry> seqToEntryDeploying = getSeqToEntryMap(deployingObject);
        Map<Integer, RouteMapEntry> seqToEntryDeployed = getSeqToEntryMap(deployedObject);
        // Each deployed sequence lands in exactly one of update or delete, and each deploying
        // sequence not yet deployed goes to add. Example: deployed {10, 20} and deploying {20, 30}
        // give delete [10], update [20] and add [30].
        List<Integer> seqsToDelete = new ArrayList<Integer>(seqToEntryDeployed.size());
        List<Integer> seqsToAdd = new ArrayList<Integer>(seqToEntryDeploying.size());
        List<Integer> seqsToUpdate = new ArrayList<Integer>(seqToEntryDeploying.size());
        for (Integer seq : seqToEntryDeployed.keySet()) {
            if (seqToEntryDeploying.containsKey(seq)) {
                seqsToUpdate.add(seq);
            } else {
                seqsToDelete.add(seq);
            }
        }
        for (Integer seq : seqToEntryDeploying.keySet()) {
            if (!seqToEntryDeployed.containsKey(seq)) {
                seqsToAdd.add(seq);
            }
        }
        // HashMap key order is unspecified, so sorting makes each group emit in ascending sequence
        // order and keeps the output the same between runs.
        Collections.sort(seqsToDelete);
        Collections.sort(seqsToUpdate);
        Collections.sort(seqsToAdd);

        /* PART II: translate the delete, update and create lists into CLI lines
         * if seqsToUpdate is empty, no sequence is shared, so a dummy entry keeps the route-map alive meanwhile */
        if (seqsToUpdate.size() > 0) {
            diffEntriesOverlap(seqToEntryDeployed, seqToEntryDeploying, seqsToDelete, seqsToUpdate,
                    seqsToAdd, deltaCliRuntime);
        } else {
            diffEntriesNonOverlap(seqToEntryDeployed, seqToEntryDeploying, seqsToDelete,
                    seqsToAdd, deltaCliRuntime);
        }
    }

    private void diffEntriesOverlap(Map<Integer, RouteMapEntry> seqToEntryDeployed,
            Map<Integer, RouteMapEntry> seqToEntryDeploying, List<Integer> seqsToDelete,
            List<Integer> seqsToUpdate, List<Integer> seqsToAdd, DeltaCliRuntime deltaCliRuntime) {
        RouteMapEntryCliGenerator entryCli =
                new RouteMapEntryCliGenerator(deployingObject, deployedObject);
        // Deletes run first, then updates, then adds; with at least one shared sequence the
        // route-map keeps an entry at every step.
        for (Integer seq : seqsToDelete) {
            entryCli.generateDeleteEntryLines(seqToEntryDeployed.get(seq), deltaCliRuntime);
        }
        for (Integer seq : seqsToUpdate) {
            entryCli.generateDiffEntryLinesForEdit(seqToEntryDeployed.get(seq),
                    seqToEntryDeploying.get(seq), deltaCliRuntime);
        }
        for (Integer seq : seqsToAdd) {
            entryCli.generateCreateEntryLines(seqToEntryDeploying.get(seq), deltaCliRuntime);
        }
    }

    private void diffEntriesNonOverlap(Map<Integer, RouteMapEntry> seqToEntryDeployed,
            Map<Integer, RouteMapEntry> seqToEntryDeploying, List<Integer> seqsToDelete,
            List<Integer> seqsToAdd, DeltaCliRuntime deltaCliRuntime) {
        RouteMapEntryCliGenerator entryCli =
                new RouteMapEntryCliGenerator(deployingObject, deployedObject);
        // add the dummy FIRST then delete then add then delete the dummy
        int dummySeq = findNonConflictSequence(seqsToDelete, seqsToAdd);
        // The dummy is a deny entry; the following exit at level 1 leaves that entry's mode before
        // the real deletes begin.
        String addLine = String.format("route-map %s %s %d", deployedObject.getName(),
                EntryAction.DENY.getCommandToken(), dummySeq);
        deltaCliRuntime.getCliLines()
                .add(new CliLine(0, addLine, CliLine.CommandType.ROUTE_MAP_ENTRY_NEGATE));
        deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        // delete
        for (Integer seq : seqsToDelete) {
            entryCli.generateDeleteEntryLines(seqToEntryDeployed.get(seq), deltaCliRuntime);
        }
        // add
        for (Integer seq : seqsToAdd) {
            entryCli.generateCreateEntryLines(seqToEntryDeploying.get(seq), deltaCliRuntime);
        }
        // delete the dummy
        String noLine = String.format("no route-map %s %s %d", deployingObject.getName(),
                EntryAction.DENY.getCommandToken(), dummySeq);
        deltaCliRuntime.getCliLines()
                .add(new CliLine(0, noLine, CliLine.CommandType.ROUTE_MAP_ENTRY_ADD));
    }

    /**
     * Find the highest sequence that isn't used in the deployed or deploying config, for the
     * temporary dummy entry.
     */
    private int findNonConflictSequence(List<Integer> seqsToDelete, List<Integer> seqsToAdd) {
        // Delete and add together hold every used sequence here, because this path runs only when
        // the update list is empty.
        Set<Integer> allSeqs = new HashSet<Integer>(seqsToDelete.size() + seqsToAdd.size());
        allSeqs.addAll(seqsToAdd);
        allSeqs.addAll(seqsToDelete);
        // Scans down from 65535 and returns the first unused value; for example, if 65535 is taken
        // and 65534 is free, the result is 65534.
        for(int i = MAX_SEQUENCE; i >= MIN_SEQUENCE; i--) {
            if(!allSeqs.contains(new Integer(i))) {
                return i;
            }
        }
        // Reached only when all 65536 values are taken; the exception stops line generation for
        // this route-map.
        String msg = "The deployed RouteMap and deploying RouteMap " + 
                "are using all possible sequence numbers from " +
                MIN_SEQUENCE + " to " + MAX_SEQUENCE + 
                ", please remove some entries from Route-Map '"+
                deployingObject.getName() + "' and re-try deployment";
        logger.error(msg);
        throw new IllegalStateException(msg);
    }

    private Map<Integer, RouteMapEntry> getSeqToEntryMap(RouteMap routeMap) {
        Map<Integer, RouteMapEntry> seqToEntryMap =
                new HashMap<Integer, RouteMapEntry>(routeMap.getEntries().size());
        for (RouteMapEntry entry : routeMap.getEntries()) {
            // If two entries share a sequence, the later one overwrites the earlier, so only the
            // last is diffed or emitted on the edit path.
            seqToEntryMap.put(entry.getSequence(), entry);
        }
        return seqToEntryMap;
    }

}
