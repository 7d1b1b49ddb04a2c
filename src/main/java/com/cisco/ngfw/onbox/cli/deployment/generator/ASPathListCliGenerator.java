/*
 * Builds CLI commands that bring a device's AS path access-list in line with the committed
 * configuration. A create emits one "as-path access-list <name> <line>" command per unique regular
 * expression, and a delete emits a single "no as-path access-list <name>". An update diffs the two
 * lists' entry lines when the name is unchanged. Otherwise it removes the deployed list and
 * recreates the committed one. Both the create and diff paths share generateRawLines, so entries
 * are deduplicated and formatted identically on both sides.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.common.UnindexedListDiffer;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.aspath.ASPathEntry;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ASPathListCliGenerator extends ConfigEntityCliGenerator<ASPathList> {
    /**
     * Command head that negates a whole list or a single line, depending on what follows it.
     */
    private static final String FULL_RM_LINE_FORMAT = "no as-path access-list";
    private static final String FULL_APPEND_LINE_FORMAT = "as-path access-list";

    @Override
    public List<CliCommand> generateCreateCliCommands(ASPathList committedObject, DeltaGenContext context) {
        return generateCreateCliLines(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(ASPathList committedObject, ASPathList deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // Every command line embeds the list name, so a renamed list cannot be edited in place.
        // The old name is removed first, then the new one is created in full.
        if(Objects.equals(committedObject.getName(), deployedObject.getName())) {
            cliCommands.addAll(diffCliLinesForEdit(committedObject, deployedObject));
        } else {
            cliCommands.addAll(generateDeleteCliLines(deployedObject));
            cliCommands.addAll(generateCreateCliLines(committedObject));
        }

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(ASPathList deployedObject, DeltaGenContext context) {
        return generateDeleteCliLines(deployedObject);
    }

    /**
     * Each line is tagged with the list's UUID and ADD_FILTER_ENTRY. For list "AS1" with one
     * entry, the result is "as-path access-list AS1 <action token> ^100$". A list with no entries
     * yields no commands.
     */
    private List<CliCommand> generateCreateCliLines(ASPathList asPathList) {
        return generateRawLines(asPathList).stream()
                .map(line -> getFullAppendLine(asPathList.getName(), line))
                .map(line -> CliCommand.newCommand(asPathList.getUuid(), CommandType.ADD_FILTER_ENTRY, line))
                .collect(Collectors.toList());
    }

    /**
     * One command drops the whole list, however many entries it has, and the returned list is
     * immutable.
     */
    private List<CliCommand> generateDeleteCliLines(ASPathList asPathList) {
        String line = getRemoveLine(asPathList.getName());
        CliCommand cliCommand = CliCommand.newCommand(asPathList.getUuid(), CommandType.REMOVE_FILTER_ENTRY, line);
        return ImmutableList.of(cliCommand);
    }

    private List<String> generateRawLines(ASPathList asPathList) {
        List<String> lines = new ArrayList<>();
        Set<String> regExAdded = new HashSet<>();
        // The filter keeps only the first entry for each regular expression, even when a later
        // duplicate has a different action. Surviving entries keep their original order.
        asPathList.getEntries().stream()
                .filter(entry -> regExAdded.add(entry.getRegularExpression()))
                .map((entry) -> String.join(" ", entry.getAction().getCommandToken(), entry.getRegularExpression()))
                .forEach(lines::add);
        return lines;
    }

    private List<CliCommand> diffCliLinesForEdit(ASPathList committedObject,
                                                 ASPathList deployedObject) {
        // Both sides are normalized the same way, so the differ compares identically formatted
        // strings.
        List<String> deployedRawLines = generateRawLines(deployedObject);
        List<String> committedRawLines = generateRawLines(committedObject);

        UnindexedListDiffer<String> differ = new UnindexedListDiffer<>(deployedRawLines, committedRawLines);
        List<UnindexedListDiffer.DiffActionEntry<String>> actionEntries = differ.diffLists();

        // Each diff entry becomes one command built from the committed list's name and UUID. Both
        // lists share the same name on this path.
        return actionEntries.stream()
                .map(actionEntry -> getEditCommand(actionEntry, committedObject))
                .collect(Collectors.toList());
    }

    private CliCommand getEditCommand(UnindexedListDiffer.DiffActionEntry<String> actionEntry, ASPathList asPathList) {

        // The head comes from isNegateAction and the command type from isNegateLine. For example,
        // a negating entry "<token> ^100$" on "AS1" gives "no as-path access-list AS1 <token>
        // ^100$".
        String commandHead = actionEntry.isNegateAction() ? FULL_RM_LINE_FORMAT : FULL_APPEND_LINE_FORMAT;
        CommandType commandType = actionEntry.isNegateLine() ? CommandType.REMOVE_FILTER_ENTRY : CommandType.ADD_FILTER_ENTRY;
        String command = String.join(" ", commandHead, asPathList.getName(), actionEntry.getValue());

        return CliCommand.newCommand(asPathList.getUuid(), commandType, command);
    }

    private String getRemoveLine(String aslName) {
        // For "AS1" this gives "no as-path access-list AS1".
        return String.join(" ", FULL_RM_LINE_FORMAT, aslName);
    }

    private String getFullAppendLine(String aslName, String rawLine) {
        return String.join(" ", FULL_APPEND_LINE_FORMAT, aslName, rawLine);
    }
}
