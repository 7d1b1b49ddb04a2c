/*
 * Turns expanded community lists into device CLI lines: each entry becomes "action regex",
 * repeated regexes are dropped, and lines get the "community-list expanded <name>" prefix or its
 * "no" form. For an edit, the old and new raw lines are compared with an LCS diff. When the diff
 * only removes lines, or only appends lines after the old ones, just those lines are emitted. Any
 * other change rebuilds the whole list around a temporary dummy entry.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.LCSDiffer;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityEntry;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpandedCommunityListCli extends CommunityListCliBase<ExpandedCommunityList> {

    /**
     * Action prefixes used to strip the action from a raw line when choosing the dummy regex.
     */
    private static final String PERMIT_SPACE = "permit ";
    private static final String DENY_SPACE = "deny ";
    /**
     * Seed for the dummy regex, lengthened until it matches no old or new regex.
     */
    private static final String DUMMY_A = "a";

    private static Logger logger = LoggerFactory.getLogger(ExpandedCommunityListCli.class);

    @Override
    protected void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime) {
        String line = "no community-list expanded " + deployedObject.getName();
        deltaCliRuntime.getCliLines().add(new CliLine(0, line, CliLine.CommandType.REMOVE_FILTER_ENTRY));
    }

    @Override
    protected List<String> generateRawLines(ExpandedCommunityList commList, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {
        List<String> rawLines = new ArrayList<>();
        // Only the first entry with a given regex produces a line; later ones with the same regex
        // are skipped even if their action differs.
        Set<String> regexAdded = new HashSet<>();
        for (ExpandedCommunityEntry entry : commList.getEntries()) {
            // Filter out duplicated entries
            if (regexAdded.contains(entry.getRegularExpression())) {
                logger.info("Skip duplicate reg-ex '{}' in ExpandedCommunityList {}", entry.getRegularExpression(),
                        commList.getName());
                continue;
            }
            regexAdded.add(entry.getRegularExpression());
            // A raw line is the action token and the regex joined by one space, without the list
            // prefix.
            rawLines.add(entry.getAction().getCommandToken() + " " + entry.getRegularExpression());
        }
        return rawLines;
    }

    @Override
    public String getFullRemoveLine(String listName, String rawLine) {
        return String.format("no community-list expanded %s %s", listName, rawLine);
    }

    @Override
    public String getFullAppendLine(String listName, String rawLine) {
        return String.format("community-list expanded %s %s", listName, rawLine);
    }

    @Override
    protected void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime) {
        // Both sides are built the same way, so identical entries produce identical strings for
        // the diff.
        List<String> deployedRawLines = generateRawLines(deployedObject, deltaCliRuntime, false);
        List<String> deployingRawLines = generateRawLines(deployingObject, deltaCliRuntime, true);
        LCSDiffer<String> differ = new LCSDiffer<>(
                deployedRawLines.toArray(new String[deployedRawLines.size()]),
                deployingRawLines.toArray(new String[deployingRawLines.size()]));
        DiffEntry<String>[] diffEntries = differ.generateDiff();
        List<DiffEntry<String>> deleteEntries = new ArrayList<>(diffEntries.length);
        List<DiffEntry<String>> insertEntries = new ArrayList<>(diffEntries.length);
        List<DiffEntry<String>> sameEntries = new ArrayList<>(diffEntries.length);
        // Any action other than DELETE or INSERT is treated as an unchanged line.
        for (DiffEntry<String> entry : diffEntries) {
            if (entry.getAction() == DiffEntry.DiffAction.DELETE) {
                deleteEntries.add(entry);
            } else if (entry.getAction() == DiffEntry.DiffAction.INSERT) {
                insertEntries.add(entry);
            } else {
                sameEntries.add(entry);
            }
        }
        List<CliLine> cliLines = null;
        // With no insertions, the new list is the old one with lines removed, so emitting only
        // those removals is enough.
        if (insertEntries.isEmpty()) {
            cliLines = new ArrayList<>();
            // For deletion, we remove the lines with index from big to small, in case the old indics are changed by
            // previous deletions.
            for (int i = deleteEntries.size() - 1; i >= 0; i--) {
                DiffEntry<String> e = deleteEntries.get(i);
                String line = getFullRemoveLine(deployedObject.getName(), e.getValue());
                cliLines.add(new CliLine(0, line, CliLine.CommandType.REMOVE_FILTER_ENTRY));
            }
        } else if (deleteEntries.isEmpty()) {
            // Insertions can be sent as plain appends only if every new line sits past the old
            // list's length; for example, with 2 old lines a new line at index 2 passes but one at
            // index 0 does not.
            boolean isAllAppend = true;
            for (DiffEntry<String> e : insertEntries) {
                if (e.getIndexInNewArray() < deployedRawLines.size()) {
                    isAllAppend = false;
                    break;
                }
            }
            if (isAllAppend) {
                cliLines = new ArrayList<>();
                for (DiffEntry<String> e : insertEntries) {
                    String line = getFullAppendLine(deployingObject.getName(), e.getValue());
                    cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
                }
            }
        }
        // A null list means mixed deletes and inserts, or an insert among the old lines, which
        // plain appends cannot place; the list is then rebuilt.
        if (cliLines != null) {
            deltaCliRuntime.getCliLines().addAll(cliLines);
        } else {
            addDummyThenReplaceAll(deltaCliRuntime, deployedRawLines, deployingRawLines);
        }
    }

    /*
     * Add a dummy entry to the end of the list.
     * Delete all old entries existing in the list.
     * Append the first new entry, remove the dummy entry,
     * then append the rest of the new entries.
     */
    private void addDummyThenReplaceAll(DeltaCliRuntime deltaCliRuntime, List<String> deployedRawLines,
            List<String> deployingRawLines) {
        // Collects the regex part of every old and new line, so the dummy cannot collide with a
        // real entry.
        Set<String> sigLines = new HashSet<>();
        Set<String> allRawLines = new HashSet<>(deployedRawLines);
        allRawLines.addAll(deployingRawLines);
        for (String rawLine : allRawLines) {
            // A line not starting with "permit " is cut as if it began with "deny ".
            String sigLine = rawLine.startsWith(PERMIT_SPACE) ? rawLine.substring(PERMIT_SPACE.length())
                    : rawLine.substring(DENY_SPACE.length());
            sigLines.add(sigLine);
        }
        StringBuilder sb = new StringBuilder(DUMMY_A);
        // For example, with regexes "a" and "aa" present, the dummy becomes "aaa".
        while (sigLines.contains(sb.toString())) {
            sb.append(DUMMY_A);
        }
        String dummyRawLine = PERMIT_SPACE + sb.toString();
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Add a dummy entry to the end of the deployingObject's list.
        String line = getFullAppendLine(deployingObject.getName(), dummyRawLine);
        // The dummy is added before any removal and removed only after the first new entry is in,
        // so the list holds at least one entry throughout.
        cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
        // Delete all old entries existing in the list.
        for (int i = deployedRawLines.size() - 1; i >= 0; i--) {
            line = getFullRemoveLine(deployedObject.getName(), deployedRawLines.get(i));
            cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
        }
        // Append the first entry in deployingObject's list
        line = getFullAppendLine(deployedObject.getName(), deployingRawLines.get(0));
        cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
        // Remove the dummy entry
        line = getFullRemoveLine(deployingObject.getName(), dummyRawLine);
        cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
        // Append all rest entries in deployingObject's list
        for (int i = 1; i < deployingRawLines.size(); i++) {
            String rawLine = deployingRawLines.get(i);
            line = getFullAppendLine(deployedObject.getName(), rawLine);
            cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
        }
    }
}
