/*
 * Generates CLI for expanded community lists, whose entries are keyed by regular expression. An
 * update diffs the deployed and committed raw lines with an LCS differ. Pure removals and pure
 * end-appends are emitted as targeted commands. Anything else falls back to a full rebuild, in
 * which a temporary dummy entry keeps the list non-empty while every old line is removed and every
 * new line is added.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.LCSDiffer;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityEntry;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ExpandedCommunityListCliGenerator extends CommunityListCliGenerator<ExpandedCommunityList> {
    private static final String PERMIT_SPACE = "permit ";
    private static final String DENY_SPACE = "deny ";
    /**
     * Seed for the dummy expression; it is lengthened until it matches no real expression.
     */
    private static final String DUMMY_A = "a";

    /**
     * Deleting removes the whole list by name in a single command, without removing its lines one
     * by one.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(ExpandedCommunityList deployedObject, DeltaGenContext context) {
        return Collections.singletonList(
                CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_FILTER_ENTRY,
                        "no community-list expanded " + deployedObject.getName()));
    }

    @Override
    List<String> getAccessCliCommands(ExpandedCommunityList communityList) {
        // Entries are keyed by regular expression, and the merge function keeps the first entry,
        // so a later entry with the same expression is dropped along with its action. The
        // LinkedHashMap keeps first-seen order.
        Map<String, ExpandedCommunityEntry> expressions = communityList
                .getEntries()
                .stream()
                .collect(Collectors.toMap(
                        ExpandedCommunityEntry::getRegularExpression,
                        Function.identity(),
                        (e1, e2) -> e1,
                        LinkedHashMap::new)
                );

        return expressions.entrySet().stream().
                map(entry -> entry.getValue().getAction().getCommandToken() + " " + entry.getKey())
                .collect(Collectors.toList());
    }

    @Override
    String generateAddCliCommand(String listName, String rawLine) {
        return String.format("community-list expanded %s %s", listName, rawLine);
    }

    @Override
    String generateRemoveCliCommand(String listName, String rawLine) {
        return String.format("no community-list expanded %s %s", listName, rawLine);
    }


    @Override
    List<CliCommand> generateUpdateCliCommands(ExpandedCommunityList committedObject, ExpandedCommunityList deployedObject) {
        // Both lines lists are built the same way, so equal entries produce identical strings that
        // the LCS differ can match.
        List<String> deployedRawLines = getAccessCliCommands(deployedObject);
        List<String> committedRawLines = getAccessCliCommands(committedObject);

        LCSDiffer<String> differ = new LCSDiffer<>(deployedRawLines.toArray(new String[0]),
                committedRawLines.toArray(new String[0]));

        DiffEntry<String>[] diffEntries = differ.generateDiff();

        List<DiffEntry<String>> deleteEntries = new ArrayList<>(diffEntries.length);
        List<DiffEntry<String>> insertEntries = new ArrayList<>(diffEntries.length);
        for (DiffEntry<String> entry : diffEntries) {
            if (entry.getAction() == DiffEntry.DiffAction.DELETE) {
                deleteEntries.add(entry);
            } else if (entry.getAction() == DiffEntry.DiffAction.INSERT) {
                insertEntries.add(entry);
            }
        }

        // With no inserts, only removals are needed, issued from the last deleted line to the
        // first. If there are no deletes either, this returns an empty command list.
        if (CollectionUtils.isEmpty(insertEntries)) {
            Collections.reverse(deleteEntries);
            return deleteEntries.stream()
                    .map(entry -> CliCommand.newCommand(committedObject.getUuid(),
                            CommandType.REMOVE_FILTER_ENTRY,
                            generateRemoveCliCommand(deployedObject.getName(), entry.getValue())))
                    .collect(Collectors.toList());
        }

        // Pure inserts can be added directly only if every one lands at an index at or past the
        // deployed length, i.e. after all existing lines. For deployed [A,B] and committed
        // [A,B,C], C's index 2 ≥ 2 appends; for [C,A,B], C's index 0 forces the rebuild.
        if (CollectionUtils.isEmpty(deleteEntries)) {
            boolean isAllAppend = true;
            for (DiffEntry<String> e : insertEntries) {
                if (e.getIndexInNewArray() < deployedRawLines.size()) {
                    isAllAppend = false;
                    break;
                }
            }
            if (isAllAppend) {
                return insertEntries.stream()
                        .map(entry -> CliCommand.newCommand(committedObject.getUuid(),
                                CommandType.ADD_FILTER_ENTRY,
                                generateAddCliCommand(committedObject.getName(), entry.getValue())))
                        .collect(Collectors.toList());
            }
        }

        // Reached with both deletes and inserts, or with inserts in the middle. Either way the
        // committed list has at least one line, which addDummyThenReplaceAll needs for its get(0).
        return addDummyThenReplaceAll(committedObject, deployedObject, deployedRawLines, committedRawLines);
    }

    // Keeps a dummy entry in the list while all its entries are replaced, so the list never becomes empty
    private List<CliCommand> addDummyThenReplaceAll(ExpandedCommunityList committedObject,
                                                    ExpandedCommunityList deployedObject,
                                                    List<String> deployedRawLines,
                                                    List<String> deployingRawLines) {
        // Strips the action prefix to get each bare expression; a line not starting with "permit "
        // has the length of "deny " cut off.
        Set<String> sigLines = new HashSet<>();
        Set<String> allRawLines = new HashSet<>(deployedRawLines);
        allRawLines.addAll(deployingRawLines);

        for (String rawLine : allRawLines) {
            String sigLine = rawLine.startsWith(PERMIT_SPACE) ? rawLine.substring(PERMIT_SPACE.length())
                    : rawLine.substring(DENY_SPACE.length());
            sigLines.add(sigLine);
        }

        // Picks the shortest run of "a" that equals no expression in either version; if "a" and
        // "aa" exist, the dummy is "aaa".
        StringBuilder sb = new StringBuilder(DUMMY_A);
        while (sigLines.contains(sb.toString())) {
            sb.append(DUMMY_A);
        }

        String dummyRawLine = PERMIT_SPACE + sb.toString();

        List<CliCommand> cliCommands = new ArrayList<>();

        String line = generateAddCliCommand(committedObject.getName(), dummyRawLine);
        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));

        // Deployed lines are removed from last to first. Every command in this sequence uses the
        // ADD_FILTER_ENTRY type, including the removals.
        for (int i = deployedRawLines.size() - 1; i >= 0; i--) {
            line = generateRemoveCliCommand(deployedObject.getName(), deployedRawLines.get(i));
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }

        // The first committed line is added before the dummy is removed, so the list always holds
        // at least one entry.
        line = generateAddCliCommand(deployedObject.getName(), deployingRawLines.get(0));
        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));

        line = generateRemoveCliCommand(committedObject.getName(), dummyRawLine);
        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));

        // The remaining committed lines follow in order, giving the device the committed sequence
        // after the first line.
        for (int i = 1; i < deployingRawLines.size(); i++) {
            String rawLine = deployingRawLines.get(i);
            line = generateAddCliCommand(deployedObject.getName(), rawLine);
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }

        return cliCommands;
    }

}
