/*
 * Store for deploying CLI commands: it writes and clears an owner's delta and full commands, and
 * reads them per owner or per owner list. It also pages commands by command type, counts them by
 * type, reads deployed full commands, and reports whether any full-deployment flag is set.
 */
package com.cisco.ngfw.onbox.cli.deployment.repositories;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface DeploymentCliCommandRepository
{
    void insertDeployingDeltaCliCommands(List<CliCommand> cliCommands);

    void insertDeployingFullCliCommands(List<CliCommand> cliCommands);

    int removeAllDeployingCliCommands(String ownerUuid);

    /**
     * Single-owner form, equivalent to the list form called with a one-element list.
     */
    @Deprecated
    List<CliCommand> getDeployingFullCliCommands(String ownerUuid);

    /**
     * Rows are grouped by owner in the order of the given list, then ordered by id.
     */
    List<CliCommand> getDeployingFullCliCommands(List<String> ownerUuids);

    @Deprecated
    List<CliCommand> getDeployingDeltaCliCommands(String ownerUuid);

    List<CliCommand> getDeployingDeltaCliCommands(List<String> ownerUuids);

    /**
     * A skip of -1 means no offset. limit and order are passed through unchanged to the paged
     * query.
     */
    default List<CliCommand> getDeployingFullCliCommands(final CommandType commandType,
                                                         long skip, long limit,
                                                         BaseCliCommandRepository.Order order) {
        return getDeployingFullCliCommands(commandType, Collections.emptySet(), skip, limit, order);
    }

    /**
     * Rows whose owner uuid is in excludeCommandOwnerIds are dropped before skip and limit are
     * applied.
     */
    List<CliCommand> getDeployingFullCliCommands(final CommandType commandType,
                                                 final Set<String> excludeCommandOwnerIds,
                                                 long skip, long limit,
                                                 BaseCliCommandRepository.Order order);

    default List<CliCommand> getDeployingDeltaCliCommands(final CommandType commandType,
                                                          long skip, long limit,
                                                          BaseCliCommandRepository.Order order) {
        return getDeployingDeltaCliCommands(commandType, Collections.emptySet(), skip, limit, order);
    }

    List<CliCommand> getDeployingDeltaCliCommands(final CommandType commandType,
                                                  final Set<String> excludeCommandOwnerIds,
                                                  long skip, long limit,
                                                  BaseCliCommandRepository.Order order);

    int getDeployingDeltaCliCommandCount(final CommandType commandType);

    int getDeployingFullCliCommandCount(final CommandType commandType);

    List<CliCommand> getDeployedFullCliCommands(String ownerUuid);

    /**
     * True when at least one row in current_deployment_type_table has its full-deployment flag
     * set.
     */
    boolean needsFullDeployment();
}
