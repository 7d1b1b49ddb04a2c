/*
 * Generates CLI for standard community lists. Each entry is reduced to a canonical signature, and
 * entries with the same signature collapse into one raw line. An update hands the deployed and
 * committed raw lines to an unordered list differ and turns each resulting action into an add or a
 * "no" command.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.common.UnindexedListDiffer;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityEntry;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

public class StandartCommunityListCliGenerator extends CommunityListCliGenerator<StandardCommunityList> {
    /**
     * Deleting removes the whole list by name in one REMOVE_FILTER_ENTRY command.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(StandardCommunityList deployedObject, DeltaGenContext context) {
        return Collections.singletonList(
                CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_FILTER_ENTRY,
                        "no community-list standard " + deployedObject.getName()));
    }

    @Override
    List<String> getAccessCliCommands(StandardCommunityList communityList) {
        // Keyed by canonical signature, so two entries that differ only in community order or
        // duplicates become one line, and the first entry's action wins.
        Map<String, StandardCommunityEntry> expressions = communityList
                .getEntries()
                .stream()
                .collect(Collectors.toMap(
                        this::getSignatureCliCommand,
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
        return String.format("community-list standard %s %s", listName, rawLine);
    }

    @Override
    String generateRemoveCliCommand(String listName, String rawLine) {
        return String.format("no community-list standard %s %s", listName, rawLine);
    }

    @Override
    List<CliCommand> generateUpdateCliCommands(StandardCommunityList committedEntity, StandardCommunityList deployedEntity) {
        List<String> deployedRawLines = getAccessCliCommands(deployedEntity);
        List<String> deployingRawLines = getAccessCliCommands(committedEntity);

        // UnindexedListDiffer compares the lists without regard to position, unlike the LCS differ
        // used for expanded lists.
        UnindexedListDiffer<String> differ = new UnindexedListDiffer<>(deployedRawLines, deployingRawLines);
        List<UnindexedListDiffer.DiffActionEntry<String>> actionEntries = differ.diffLists();

        List<CliCommand> cliCommands = new ArrayList<>();
        for (UnindexedListDiffer.DiffActionEntry<String> actionEntry : actionEntries) {
            // A negating action uses the "no" form under the deployed name; otherwise the line is
            // added under the committed name. The command type is chosen separately from
            // isNegateLine.
            String line = actionEntry.isNegateAction() ?
                    generateRemoveCliCommand(deployedEntity.getName(), actionEntry.getValue())
                    : generateAddCliCommand(committedEntity.getName(), actionEntry.getValue());
            CommandType commandType = actionEntry.isNegateLine() ?
                    CommandType.REMOVE_FILTER_ENTRY
                    : CommandType.ADD_FILTER_ENTRY;
            cliCommands.add(CliCommand.newCommand(committedEntity.getUuid(), commandType, line));
        }

        return cliCommands;
    }

    /**
     * Builds the signature as "internet", then the distinct communities in numeric order, then "
     * no-export" and " no-advertise". For example, internet with ["2:5","100","100"] and no-export
     * gives "internet 100 2:5 no-export", since 100 < 131077.
     */
    private String getSignatureCliCommand(StandardCommunityEntry entry) {
        StringBuilder sb = new StringBuilder();
        if (entry.isInternet()) {
            sb.append("internet");
        }

        // Passing through a HashSet drops literal duplicates, and the sort below fixes the order
        // that the set leaves undefined.
        List<String> communities = new ArrayList<>(new HashSet<>(entry.getCommunities()));

        communities.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Long.compare(extractLong(o1), extractLong(o2));
            }

            long extractLong(String s) {
                // This split has no -1 limit, so trailing empty parts are dropped: "5:" becomes
                // one part and sorts as 5. Values are computed as in the validator, 65536*aa+nn.
                String[] stringNumbers = s.split(":");
                if (stringNumbers.length == 2) {
                    long base = 65536;
                    long aa = NumberUtils.toLong(stringNumbers[0]);
                    long nn = NumberUtils.toLong(stringNumbers[1]);
                    return base * aa + nn;
                } else {
                    return NumberUtils.toLong(stringNumbers[0]);
                }
            }
        });

        for (String community : communities) {
            // A space is added only after something has already been written, so a signature with
            // no "internet" starts directly with its first community.
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(community);
        }
        if (entry.isNoExport()) {
            sb.append(" no-export");
        }
        if (entry.isNoAdvertise()) {
            sb.append(" no-advertise");
        }

        return sb.toString();
    }
}
