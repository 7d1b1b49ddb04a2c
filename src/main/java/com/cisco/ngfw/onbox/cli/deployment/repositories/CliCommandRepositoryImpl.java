/*
 * Binds the committed-command operations to fixed tables. Delta commands go to
 * delta_cli_commands_committed, full commands to full_cli_commands_committed, and deployment-type
 * flags to next_deployment_type_table. Every method delegates to the BaseCliCommandRepository
 * helper of the same kind with one of these table names, so reads return an owner's rows in id
 * order.
 */
package com.cisco.ngfw.onbox.cli.deployment.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CliCommandRepositoryImpl extends BaseCliCommandRepository implements CliCommandRepository
{
    @Autowired
    public CliCommandRepositoryImpl(CliCommandDbOperations dataSourceService)
    {
        super(dataSourceService);
    }

    @Override
    public void insertDeltaCliCommands(final List<CliCommand> cliCommands)
    {
        insertCliCommand(cliCommands, "delta_cli_commands_committed");
    }

    @Override
    public void insertFullCliCommands(final List<CliCommand> cliCommands)
    {
        insertCliCommand(cliCommands, "full_cli_commands_committed");
    }

    @Override
    public int removeDeltaCliCommands(String ownerUuid)
    {
        return removeCliCommands(ownerUuid, "delta_cli_commands_committed");
    }

    @Override
    public int removeFullCliCommands(String ownerUuid)
    {
        return removeCliCommands(ownerUuid, "full_cli_commands_committed");
    }

    @Override
    public int removeAllCliCommands(String ownerUuid)
    {
        // Runs two separate deletes; the returned total is the delta count plus the full count.
        return removeCliCommands(ownerUuid, "delta_cli_commands_committed") +
                removeCliCommands(ownerUuid, "full_cli_commands_committed");
    }

    @Override
    public List<CliCommand> getFullCliCommands(String ownerUuid)
    {
        // A one-element owner list reuses the multi-owner query. With one owner, the CASE ordering
        // reduces to ordering by id.
        return getCliCommandsByOwner(Collections.singletonList(ownerUuid), "full_cli_commands_committed");
    }

    @Override
    public List<CliCommand> getDeltaCliCommands(String ownerUuid)
    {
        return getCliCommandsByOwner(Collections.singletonList(ownerUuid), "delta_cli_commands_committed");
    }

    @Override
    public void insertDeploymentType(String uuid, boolean needFullDeployment)
    {
        // Writes to next_deployment_type_table, while needsFullDeployment in the deploying
        // repository reads current_deployment_type_table.
        insertDeploymentType(uuid, needFullDeployment, "next_deployment_type_table");
    }
}
