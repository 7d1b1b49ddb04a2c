/*
 * Generates delta CLI for standard community lists. Each entry becomes one raw line, built as its
 * action token plus a signature of its unique communities in numeric order and its flags, and
 * lines whose signature repeats are dropped. An edit with an unchanged name diffs the old and new
 * raw lines as unordered collections with UnindexedListDiffer and wraps each diff action in a full
 * community-list command. A delete removes the whole list by its deployed name.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.UnindexedListDiffer;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityEntry;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard community lists are order-insensitive, so edits are diffed as unordered sets of lines.
 */
public class StandardCommunityListCli extends CommunityListCliBase<StandardCommunityList> {

    private static Logger logger = LoggerFactory.getLogger(StandardCommunityListCli.class);

    @Override
    protected void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime) {
        // The deployed name is used because, on a rename, the base class deletes the old list
        // under its old name before creating the new one.
        String line = "no community-list standard " + deployedObject.getName();
        deltaCliRuntime.getCliLines().add(new CliLine(0, line, CliLine.CommandType.REMOVE_FILTER_ENTRY));
    }

    @Override
    protected List<String> generateRawLines(StandardCommunityList commList, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {
        List<String> rawLines = new ArrayList<>();
        // Holds signatures without the action token, so a permit and a deny with equal communities
        // and flags count as duplicates.
        Set<String> sigLinesAdded = new HashSet<>();
        // One StandardCommunityEntry represents one space-separated raw line
        for (StandardCommunityEntry entry : commList.getEntries()) {
            // Entries with the same signature (communities plus flags) are deduplicated even if
            // their actions differ. The first one wins.
            String sigLine = getSignatureRawLine(entry);
            // Filter out duplicated entries
            if (sigLinesAdded.contains(sigLine)) {
                logger.info("Skip duplicate raw-line '{}' in StandardCommunityList {}", sigLine, commList.getName());
                continue;
            }
            sigLinesAdded.add(sigLine);
            // The stored line carries the action token, so the diff treats a changed action as a
            // different line.
            rawLines.add(entry.getAction().getCommandToken() + " " + sigLine);
        }
        return rawLines;
    }

    private String getSignatureRawLine(StandardCommunityEntry entry) {
        // Internet goes first, ahead of the communities. The separator check below relies on the
        // builder still being empty when internet is absent.
        StringBuilder sb = new StringBuilder("");
        if (entry.isInternet()) {
            sb.append("internet");
        }

        // Sort the unique communities by numeric value, "AA:NN" counting as AA * 65536 + NN
        List<String> comms = new ArrayList<>(new HashSet<>(entry.getCommunities()));
        // The entries are compared by the value from extractLong. For example, "100" gives 100 and
        // "1:2" gives 65536 * 1 + 2 = 65538, so "100" sorts first.
        comms.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Long.compare(extractLong(o1), extractLong(o2));
            }

            long extractLong(String s) {
                // Unlike the validator, this split drops trailing empty parts.
                String[] stringNumbers = s.split(":");
                if (stringNumbers.length == 2) {
                    long base = 65536;
                    // NumberUtils.toLong returns 0 for text that is not a number, so "x:5" gives
                    // 5.
                    long aa = NumberUtils.toLong(stringNumbers[0]);
                    long nn = NumberUtils.toLong(stringNumbers[1]);
                    return base * aa + nn;
                } else {
                    // A single number, or a value with three or more parts, uses only its first
                    // part. For example, "1:2:3" gives 1.
                    return NumberUtils.toLong(stringNumbers[0]);
                }
            }
        });

        for (String comm : comms) {
            // Adds a space only after earlier text, so the signature has no leading space before
            // the first community.
            if (sb.length() != 0) {
                sb.append(' ');
            }
            sb.append(comm);
        }
        if (entry.isNoExport()) {
            sb.append(" no-export");
        }
        if (entry.isNoAdvertise()) {
            sb.append(" no-advertise");
        }
        return sb.toString();
    }

    @Override
    protected void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime) {
        // Both sides pass through the same deduplication and signature sorting, so equal entries
        // produce equal strings whatever order they were written in.
        List<String> deployedRawLines = generateRawLines(deployedObject, deltaCliRuntime, false);
        List<String> deployingRawLines = generateRawLines(deployingObject, deltaCliRuntime, true);
        UnindexedListDiffer<String> differ = new UnindexedListDiffer<>(deployedRawLines, deployingRawLines);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        List<UnindexedListDiffer.DiffActionEntry<String>> actionEntries = differ.diffLists();
        // One command is emitted per diff entry, in the order that diffLists returns them.
        for (UnindexedListDiffer.DiffActionEntry<String> actionEntry : actionEntries) {
            // Negated actions name the deployed list, appends the deploying list; the two names
            // are equal on this path.
            String line = actionEntry.isNegateAction() ? getFullRemoveLine(deployedObject.getName(), actionEntry.getValue())
                    : getFullAppendLine(deployingObject.getName(), actionEntry.getValue());
            // The command type follows isNegateLine, which is separate from isNegateAction.
            CliLine.CommandType commandType = actionEntry.isNegateLine() ? CliLine.CommandType.REMOVE_FILTER_ENTRY : CliLine.CommandType.ADD_FILTER_ENTRY;
            CliLine cliLine = new CliLine(0, line, commandType);
            cliLines.add(cliLine);
        }
    }

    @Override
    public String getFullRemoveLine(String listName, String rawLine) {
        // For example, listName "L" and rawLine "permit 1:2" give "no community-list standard L
        // permit 1:2".
        return String.format("no community-list standard %s %s", listName, rawLine);
    }

    @Override
    public String getFullAppendLine(String listName, String rawLine) {
        return String.format("community-list standard %s %s", listName, rawLine);
    }
}
