/*
 * Builds the device command lines that bring an AS-path access list from its deployed state to its
 * deploying state, appending them to the list held by the shared DeltaCliRuntime.
 * generateDeltaCliLines picks a path from the inherited deployingAction. Create emits one append
 * line per distinct regular expression, delete emits a single removal by list name, and edit
 * either diffs the raw entry lines of both objects or, when the names differ, removes the old list
 * and then creates the new one. All lines use indent 0.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.UnindexedListDiffer;
import com.cisco.ngfw.onbox.models.aspath.ASPathEntry;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASPathListCli extends GenericDeployingObjectCli<ASPathList> {

    private static Logger logger = LoggerFactory.getLogger(ASPathListCli.class);
    /**
     * A raw line is the entry's action token and regular expression joined by one space; the full
     * formats below prefix it with the list name.
     */
    private static final String RAW_LINE_FORMAT = "%s %s"; //acl action followed by regEx
    private static final String FULL_RM_LINE_FORMAT = "no as-path access-list %s %s";
    private static final String FULL_APPEND_LINE_FORMAT = "as-path access-list %s %s";

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Runs before the dispatch, so every branch works on the objects as left by this step.
        restoreNestedEntityOrders();
        if (deployingAction == ActionType.CREATE) {
            generateCreateCliLines(deltaCliRuntime);
        }  else if (deployingAction == ActionType.DEL) {
            generateDeleteCliLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            generateEditCliLines(deltaCliRuntime);
        } else {
            // Any other action value, including null, only logs and adds no lines.
            logger.error("Invalid deployingAction {}, deployingObject is {}, deployedObject is {}",
                    deployingAction, deployingObject, deployedObject);
        }
    }

    protected void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime) {
        ASPathList deployingAsList = deployingObject;
        List<String> rawLines = generateRawLines(deployingAsList, deltaCliRuntime, true);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        for(String rawLine: rawLines) {
            // For a list named "AL1" and raw line "T ^100$" this gives "as-path access-list AL1 T
            // ^100$".
            String line = getFullAppendLine(deployingAsList.getName(), rawLine);
            cliLines.add(new CliLine(0, line, CliLine.CommandType.ADD_FILTER_ENTRY));
        }
    }

    protected void generateDeleteCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Names only the list and no entry text, so this one line removes the whole list; it uses
        // the deployed name, which is what the device currently holds.
        String line = "no as-path access-list "  +  deployedObject.getName();
        deltaCliRuntime.getCliLines().add(new CliLine(0, line, CliLine.CommandType.REMOVE_FILTER_ENTRY));
    }

    private void generateEditCliLines(DeltaCliRuntime deltaCliRuntime)  {
        // StringUtils.equals is null-safe, so two null names count as equal and take the diff
        // path.
        if (StringUtils.equals(deployingObject.getName(), deployedObject.getName())) { //diff the lines on two objects
            diffCliLinesForEdit(deltaCliRuntime);
        } else {
            // if the names differ then delete and recreate the list
            generateDeleteCliLines(deltaCliRuntime);
            // Order matters: the old list's removal is added before the new list's lines.
            generateCreateCliLines(deltaCliRuntime);
        }
    }

    /**
     * Generate aspath cli text lines in the format "<action token> <regular expression>",
     * skipping entries whose regular expression was already added.
     */
    protected List<String> generateRawLines(ASPathList asList,
                                         DeltaCliRuntime deltaCliRuntime,
                                         boolean isForDeploying) {
        List<String> lines = new ArrayList<>();
        // Tracks regular expressions already emitted, so duplicates collapse to the first entry's
        // line regardless of their actions.
        Set<String> regExAdded = new HashSet<>();
        for (ASPathEntry entry : asList.getEntries()) {
            // With entries (A, "^1$") then (B, "^1$"), only "A ^1$" is kept; the result follows
            // the entries' iteration order.
            if (regExAdded.contains(entry.getRegularExpression())) {
                continue;
            }
            String line = String.format(RAW_LINE_FORMAT, entry.getAction().getCommandToken(),
                    entry.getRegularExpression());
            lines.add(line);
            regExAdded.add(entry.getRegularExpression());
        }

        return lines;
    }

    public String getFullRemoveLine(String aslName, String rawLine)
    {
        return String.format(FULL_RM_LINE_FORMAT, aslName, rawLine);
    }

    public String getFullAppendLine(String aslName, String rawLine)
    {
        return String.format(FULL_APPEND_LINE_FORMAT, aslName, rawLine);
    }

    protected void diffCliLinesForEdit(DeltaCliRuntime deltaCliRuntime) {
        ASPathList deployedAsl = deployedObject;
        ASPathList deployingAsl = deployingObject;
        List<String> deployedRawLines = generateRawLines(deployedAsl, deltaCliRuntime, false);
        List<String> deployingRawLines = generateRawLines(deployingAsl, deltaCliRuntime, true);
        // Both sides are built with the same dedupe rule, so the differ compares like with like.
        UnindexedListDiffer<String> differ = new UnindexedListDiffer(deployedRawLines, deployingRawLines);

        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        List<UnindexedListDiffer.DiffActionEntry<String>> actionEntries = differ.diffLists();
        for (UnindexedListDiffer.DiffActionEntry<String> actionEntry : actionEntries) {
            // The deploying name is safe here because this method is reached from edit only when
            // both names are equal.
            String format = actionEntry.isNegateAction() ? FULL_RM_LINE_FORMAT :
                                                           FULL_APPEND_LINE_FORMAT;
            String line = String.format(format, deployingAsl.getName(), actionEntry.getValue());
            // The command type follows isNegateLine, while the text format above follows
            // isNegateAction; the two flags are read separately.
            CliLine.CommandType commandType = actionEntry.isNegateLine() ?
                                                CliLine.CommandType.REMOVE_FILTER_ENTRY :
                                                CliLine.CommandType.ADD_FILTER_ENTRY;

            CliLine cliLine = new CliLine(0, line, commandType);
            cliLines.add(cliLine);
        }
    }
}
