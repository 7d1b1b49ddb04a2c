/*
 * Sends each command type, in the order of CliCommandCollector.COMMAND_TYPE_ORDER, to the
 * collector registered for it, and joins their line streams into one deployment stream.
 * Registration happens once, in the constructor: each injected collector is mapped to the types it
 * reports. Types with no mapping fall back to DefaultCliCommandCollector. Because the class is
 * prototype-scoped, every lookup from the container yields a new processor with its own map.
 */
package com.cisco.ngfw.onbox.cli.deployment.common;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.cli.deployment.collector.CliCommandCollector;
import com.cisco.ngfw.onbox.cli.deployment.collector.DefaultCliCommandCollector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CliDependencyProcessor {
    /**
     * Filled only during construction. If two collectors report the same type, the one later in
     * the injected list replaces the earlier one.
     */
    private final Map<CommandType, CliCommandCollector> typeToCollectorsMap = new HashMap<>();
    private final List<CliCommandCollector> collectors;
    private final DefaultCliCommandCollector defaultCliCommandCollector;

    @Autowired
    public CliDependencyProcessor(List<CliCommandCollector> collectors,
                                  DefaultCliCommandCollector defaultCliCommandCollector) {
        this.collectors = collectors;
        this.defaultCliCommandCollector = defaultCliCommandCollector;
        registerCliCommandCollectors();
    }

    @ReadLock(timeout = 30000)
    public Stream<CliCommandCollector.CommandWrapper> getCliDeploymentStream(boolean deltaDeployment, Set<String> excludeUuids) {
        // Each type's collectLines runs only when flatMap reaches that type, so its count and page
        // queries happen as the stream is consumed.
        return CliCommandCollector.COMMAND_TYPE_ORDER.stream().flatMap(
            type -> getCliCommandCollector(type).collectLines(type, excludeUuids, deltaDeployment)
        );
    }

    private CliCommandCollector getCliCommandCollector(CommandType type) {
        return typeToCollectorsMap.getOrDefault(type, defaultCliCommandCollector);
    }

    private void registerCliCommandCollectors() {
        collectors.forEach(this::registerCliCommandCollector);
    }

    private void registerCliCommandCollector(CliCommandCollector cliCommandCollector) {
        List<CommandType> commandTypes = cliCommandCollector.getDependentCommandTypes();
        for (CommandType commandType: commandTypes) {
            typeToCollectorsMap.put(commandType, cliCommandCollector);
        }
    }
}
