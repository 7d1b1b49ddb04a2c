/*
 * Binds the deploying-side operations to fixed tables. Delta commands go to
 * delta_cli_commands_deploying, full commands to full_cli_commands_deploying, and deployed full
 * commands are read from full_cli_commands_deployed. Reads of full-deployment flags go to
 * current_deployment_type_table. Every method is a one-line delegation to a
 * BaseCliCommandRepository helper, so the ordering, paging and error behavior of that class
 * applies unchanged.
 */
package com.cisco.ngfw.onbox.cli.deployment.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeploymentCliCommandRepositoryImpl extends BaseCliCommandRepository implements DeploymentCliCommandRepository
{
    @Autowired
    public DeploymentCliCommandRepositoryImpl(CliCommandDbOperations dataSourceService)
    {
        super(dataSourceService);
    }

    @Override
    public void insertDeployingDeltaCliCommands(final List<CliCommand> cliCommands)
    {
        insertCliCommand(cliCommands, "delta_cli_commands_deploying");
    }

    @Override
    public void insertDeployingFullCliCommands(final List<CliCommand> cliCommands)
    {
        insertCliCommand(cliCommands, "full_cli_commands_deploying");
    }

    @Override
    public int removeAllDeployingCliCommands(String ownerUuid)
    {
        // Clears both deploying tables for the owner and returns the combined number of deleted
        // rows; full_cli_commands_deployed is not touched.
        return removeCliCommands(ownerUuid, "delta_cli_commands_deploying") +
                removeCliCommands(ownerUuid, "full_cli_commands_deploying");
    }

    @Override
    public List<CliCommand> getDeployingFullCliCommands(String ownerUuid)
    {
        return getCliCommandsByOwner(Collections.singletonList(ownerUuid), "full_cli_commands_deploying");
    }

    @Override
    public List<CliCommand> getDeployingFullCliCommands(List<String> ownerUuids)
    {
        // Passes the owner list through whole, so results follow its order, grouped per owner.
        return getCliCommandsByOwner(ownerUuids, "full_cli_commands_deploying");
    }

    @Override
    public List<CliCommand> getDeployingDeltaCliCommands(String ownerUuid)
    {
        return getCliCommandsByOwner(Collections.singletonList(ownerUuid), "delta_cli_commands_deploying");
    }

    @Override
    public List<CliCommand> getDeployingDeltaCliCommands(List<String> ownerUuids)
    {
        return getCliCommandsByOwner(ownerUuids, "delta_cli_commands_deploying");
    }

    @Override
    public List<CliCommand> getDeployingFullCliCommands(CommandType commandType,
                                                        Set<String> excludeCommandOwnerIds,
                                                        long skip, long limit, BaseCliCommandRepository.Order order)
    {
        // Pages by id within one command type. The count from getDeployingFullCliCommandCount
        // covers all owners, including any excluded here.
        return getCliCommandsByType(commandType, excludeCommandOwnerIds, skip, limit,
                                    order, "full_cli_commands_deploying");
    }

    @Override
    public List<CliCommand> getDeployingDeltaCliCommands(CommandType commandType,
                                                         Set<String> excludeCommandOwnerIds,
                                                         long skip, long limit, BaseCliCommandRepository.Order order)
    {
        return getCliCommandsByType(commandType, excludeCommandOwnerIds, skip, limit,
                                    order, "delta_cli_commands_deploying");
    }

    @Override
    public int getDeployingDeltaCliCommandCount(CommandType commandType)
    {
        // Counts every row of the type regardless of owner, so it can exceed what the paged reads
        // with exclusions return.
        return getCliCommandsCount(commandType, "delta_cli_commands_deploying");
    }

    @Override
    public int getDeployingFullCliCommandCount(CommandType commandType)
    {
        return getCliCommandsCount(commandType, "full_cli_commands_deploying");
    }

    @Override
    public List<CliCommand> getDeployedFullCliCommands(String ownerUuid)
    {
        // This class only reads the deployed table; its inserts and removes target the deploying
        // tables.
        return getCliCommandsByOwner(Collections.singletonList(ownerUuid), "full_cli_commands_deployed");
    }

    @Override
    public boolean needsFullDeployment() {
        // Any single flagged row, for any uuid, makes the answer true; an empty table gives false.
        return !getAnyFullDeploymentMatch().isEmpty();
    }
}
