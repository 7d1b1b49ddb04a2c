/*
 * Shared base for turning a community list into device CLI. Create emits one add command per raw
 * line of the list. Update either delegates to the subclass's diff-based update when the list name
 * is unchanged, or deletes the deployed list and recreates the committed one. Subclasses supply
 * the raw lines, the add and remove command text, and the same-name update.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.communitylist.CommunityListBase;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

abstract class CommunityListCliGenerator<T extends CommunityListBase> extends ConfigEntityCliGenerator<T> {
    /**
     * Each raw line becomes its own ADD_FILTER_ENTRY command, prefixed with the list name by the
     * subclass's generateAddCliCommand, and the list order is preserved.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(T committedObject, DeltaGenContext context) {
        return getAccessCliCommands(committedObject)
                .stream()
                .map(rawLine -> CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY,
                        generateAddCliCommand(committedObject.getName(), rawLine)))
                .collect(Collectors.toList());
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject, DeltaGenContext context) {
        // A rename cannot be patched line by line, so the old list is removed under its deployed
        // name before the new one is created. The subclass update is only ever reached when both
        // names are equal.
        if (StringUtils.equals(committedObject.getName(), deployedObject.getName()))
            return generateUpdateCliCommands(committedObject, deployedObject);
        else
            return concatCommands(generateDeleteCliCommands(deployedObject, context), generateCreateCliCommands(committedObject, context));
    }

    /**
     * Returns one line per distinct entry, consisting of the action's command token followed by
     * the entry body; create and both update paths build their commands from these lines.
     */
    abstract List<String> getAccessCliCommands(T communityList);

    abstract List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject);

    abstract String generateAddCliCommand(String listName, String rawLine);

    abstract String generateRemoveCliCommand(String listName, String rawLine);
}
