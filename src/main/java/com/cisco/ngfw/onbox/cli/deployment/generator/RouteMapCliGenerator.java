/*
 * Turns route-map objects into CLI commands for creating, updating and deleting them. Creation
 * emits each entry's lines through one shared entry generator, and deletion negates the whole
 * route map in a single command. An update with a changed name deletes the old route map and
 * recreates it. An update with an unchanged name diffs the entries by sequence number, sorting
 * each group in ascending order. When no sequence is shared, a placeholder deny entry brackets the
 * old entries' deletion and the new entries' creation.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routemap.RouteMapEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteMapCliGenerator extends ConfigEntityCliGenerator<RouteMap> {
    /**
     * Inclusive bounds of the sequence range that findNonConflictSequence scans for a free
     * placeholder sequence.
     */
    private static final int MIN_SEQUENCE = 0;
    private static final int MAX_SEQUENCE = 65535;
    private static final Logger LOGGER = LoggerFactory.getLogger(RouteMapCliGenerator.class);
    /**
     * One static entry generator is shared by every instance and call, and it produces all
     * per-entry command lines here.
     */
    private static final RouteMapEntryCliGenerator ENTRY_CLI = new RouteMapEntryCliGenerator();

    /**
     * Entries are emitted in the order getEntries returns them, with no sorting by sequence,
     * unlike the edit path.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(RouteMap committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        for (RouteMapEntry entry : committedObject.getEntries()) {
            cliCommands.addAll(ENTRY_CLI.generateCreateEntryLines(entry, context, committedObject));
        }
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(RouteMap committedObject, RouteMap deployedObject,
            DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // if the Name field has not been changed
        if (committedObject.getName().equals(deployedObject.getName())) {
            cliCommands.addAll(diffCliLinesForEdit(committedObject, deployedObject, context));
        } else { // if the Name field has been changed
            // Delete route map and re-create it under the new name
            cliCommands.addAll(generateDeleteCliCommands(deployedObject, context));
            // The old name is negated before the new entries are added, so the delete command
            // always precedes the create lines in the list.
            cliCommands.addAll(generateCreateCliCommands(committedObject, context));
        }

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(RouteMap deployedObject, DeltaGenContext context) {
        // One negation removes the route map with all its entries, and the command is tied to the
        // deployed object's uuid.
        String line = "no route-map " + deployedObject.getName();
        return Collections.singletonList(
                CliCommand.newCommand(deployedObject.getUuid(), CommandType.ROUTE_MAP_ENTRY_NEGATE, line));
    }

    // Only changes to first level dependencies regenerate the route map
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
            V updatedChild, V originalChild, DeltaGenContext context) {
        // Only the metadata is checked, so the updated and original child values never affect the
        // result.
        return isFirstLevelDependency(affectedMetadata);
    }

    /**
     * Splits the entry sequences into deleted, updated and added ones and
     * generates the matching entry commands, ordered by sequence.
     */
    private List<CliCommand> diffCliLinesForEdit(RouteMap committedObject, RouteMap deployedObject,
            DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // Keying by sequence makes entries with the same sequence in both versions pair up as
        // updates, whatever else in them changed.
        Map<Integer, RouteMapEntry> seqToEntryDeploying = getSeqToEntryMap(committedObject);
        Map<Integer, RouteMapEntry> seqToEntryDeployed = getSeqToEntryMap(deployedObject);
        List<Integer> seqsToDelete = new ArrayList<>(seqToEntryDeployed.size());
        List<Integer> seqsToAdd = new ArrayList<>(seqToEntryDeploying.size());
        List<Integer> seqsToUpdate = new ArrayList<>(seqToEntryDeploying.size());

        // Example: deployed sequences {10, 20} and committed {20, 30} give update [20], delete
        // [10] and add [30].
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

        Collections.sort(seqsToDelete);
        Collections.sort(seqsToUpdate);
        Collections.sort(seqsToAdd);

        // The placeholder path is taken only when the two versions share no sequence, including
        // when either has no entries.
        if (seqsToUpdate.size() > 0) {
            cliCommands.addAll(diffEntriesOverlap(seqToEntryDeployed, seqToEntryDeploying, seqsToDelete, seqsToUpdate,
                    seqsToAdd, committedObject, deployedObject, context));
        } else {
            cliCommands.addAll(diffEntriesNonOverlap(seqToEntryDeployed, seqToEntryDeploying, seqsToDelete, seqsToAdd,
                    committedObject, deployedObject, context));
        }

        return cliCommands;
    }

    private List<CliCommand> diffEntriesOverlap(Map<Integer, RouteMapEntry> seqToEntryDeployed,
            Map<Integer, RouteMapEntry> seqToEntryDeploying, List<Integer> seqsToDelete, List<Integer> seqsToUpdate,
            List<Integer> seqsToAdd, RouteMap committedObject, RouteMap deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // Deletes come first, then updates, then additions, each in ascending sequence order.
        for (Integer seq : seqsToDelete) {
            cliCommands.addAll(ENTRY_CLI.generateDeleteEntryLines(seqToEntryDeployed.get(seq), deployedObject));
        }
        for (Integer seq : seqsToUpdate) {
            cliCommands.addAll(ENTRY_CLI.generateDiffEntryLinesForEdit(seqToEntryDeployed.get(seq),
                    seqToEntryDeploying.get(seq), context, committedObject, deployedObject));
        }
        for (Integer seq : seqsToAdd) {
            cliCommands.addAll(ENTRY_CLI.generateCreateEntryLines(seqToEntryDeploying.get(seq), context,
                    committedObject));
        }

        return cliCommands;
    }

    private List<CliCommand> diffEntriesNonOverlap(Map<Integer, RouteMapEntry> seqToEntryDeployed,
            Map<Integer, RouteMapEntry> seqToEntryDeploying, List<Integer> seqsToDelete, List<Integer> seqsToAdd,
            RouteMap committedObject, RouteMap deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();

        /*
         * No entry sequence is shared between the deployed and the deploying route
         * map: first add a dummy entry to 'deployedObject', then delete the old
         * entries and add the new ones, finally remove the dummy entry again.
         */
        int dummySeq = findNonConflictSequence(seqsToDelete, seqsToAdd, committedObject);
        // add a dummy CLI line
        String addLine = String.format("route-map %s %s %d", deployedObject.getName(),
                EntryAction.DENY.getCommandToken(), dummySeq);
        // The deployed name can be used here because this method is only reached when the deployed
        // and committed names are equal.
        CliCommand cliCommand = CliCommand.newCommand(deployedObject.getUuid(), CommandType.ROUTE_MAP_ENTRY_NEGATE,
                addLine);
        cliCommands.add(cliCommand);
        // The exit sub-command closes the placeholder entry opened by the add line before the
        // deletions that follow.
        cliCommands.add(cliCommand.newSubCommand("exit"));

        // delete all others except the one just added
        for (Integer seq : seqsToDelete) {
            // Because the placeholder sequence is in neither list, these deletions never remove
            // it, so the route map keeps one entry between the deletions and the additions.
            cliCommands.addAll(ENTRY_CLI.generateDeleteEntryLines(seqToEntryDeployed.get(seq), deployedObject));
        }

        for (Integer seq : seqsToAdd) {
            cliCommands.addAll(ENTRY_CLI.generateCreateEntryLines(seqToEntryDeploying.get(seq), context,
                    committedObject));
        }

        // remove the dummy entry
        String noLine = String.format("no route-map %s %s %d", committedObject.getName(),
                EntryAction.DENY.getCommandToken(), dummySeq);
        cliCommands.add(
                CliCommand.newCommand(committedObject.getUuid(), CommandType.ROUTE_MAP_ENTRY_ADD, noLine));

        return cliCommands;
    }

    /*
     * Collects all sequences to be added or deleted into a set and returns the
     * highest sequence number in range that is not in it.
     */
    private int findNonConflictSequence(List<Integer> seqsToDelete, List<Integer> seqsToAdd, RouteMap committedObject) {
        // The two lists are disjoint, as they come from keys present in only one map, so the set
        // holds their combined count.
        Set<Integer> allSeqs = new HashSet<>(seqsToDelete.size() + seqsToAdd.size());
        allSeqs.addAll(seqsToAdd);
        allSeqs.addAll(seqsToDelete);

        // scan downwards from the upper bound
        for (int i = MAX_SEQUENCE; i >= MIN_SEQUENCE; --i) {
            if (!allSeqs.contains(i)) {
                return i;
            }
        }
        // This is reached only when the added and deleted sequences together cover every value
        // from 0 to 65535.
        String msg = "The deployed RouteMap and deploying RouteMap are using all possible sequence numbers from 0 to 65535, please remove some entries from Route-Map '"
                + committedObject.getName() + "' and re-try deployment";
        LOGGER.error(msg);
        throw new IllegalStateException(msg);
    }

    private Map<Integer, RouteMapEntry> getSeqToEntryMap(RouteMap routeMap) {
        Map<Integer, RouteMapEntry> seqToEntryMap = new HashMap<>(routeMap.getEntries().size());
        for (RouteMapEntry entry : routeMap.getEntries()) {
            // If two entries share a sequence, the later one in getEntries overwrites the earlier,
            // so only one of them is diffed.
            seqToEntryMap.put(entry.getSequence(), entry);
        }
        return seqToEntryMap;
    }

}
