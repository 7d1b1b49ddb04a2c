/*
 * Supplies the lines that clear the whole configuration, but only for a full deployment: the start
 * delimiter, every line of CliGenUtils.CLEAR_ALL_CLI_LINES, then the end delimiter. A delta
 * deployment gets an empty stream. The type and excludeUuids arguments are ignored.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.cli.deltagen.CliGenUtils;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.javers.common.collections.Lists;
import org.springframework.stereotype.Component;

@Component
public class ClearLinaConfigCliCommandCollector implements CliCommandCollector {
    @Override
    public List<CommandType> getDependentCommandTypes() {
        // DEFAULT_LINE is the only type reported, and it comes first in COMMAND_TYPE_ORDER.
        return Lists.asList(CommandType.DEFAULT_LINE);
    }

    @Override
    public Stream<CommandWrapper> collectLines(CommandType type, Set<String> excludeUuids, boolean deltaDeployment) {
        if (!deltaDeployment) {
            List<String> clearAllConfigCliCommands = new ArrayList<>();
            clearAllConfigCliCommands.add(LinaCliDelimiterUtils.getFdmCliDefaultStartLine());
            clearAllConfigCliCommands.addAll(Arrays.asList(CliGenUtils.CLEAR_ALL_CLI_LINES));
            clearAllConfigCliCommands.add(LinaCliDelimiterUtils.getFdmCliDefaultEndLine());

            // The one-argument constructor makes the masked text equal to the real text, since
            // these lines carry no secrets.
            return clearAllConfigCliCommands.stream().map(CommandWrapper::new);
        }

        return Stream.empty();
    }
}
