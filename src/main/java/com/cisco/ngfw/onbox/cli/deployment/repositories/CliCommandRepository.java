/*
 * Store for committed CLI commands: it adds, deletes and reads an owner's delta and full command
 * lists, and records whether a uuid needs a full deployment.
 */
package com.cisco.ngfw.onbox.cli.deployment.repositories;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;

import java.util.List;

public interface CliCommandRepository
{
    void insertDeltaCliCommands(List<CliCommand> delta);

    void insertFullCliCommands(List<CliCommand> cliCommands);

    int removeDeltaCliCommands(String ownerUuid);

    int removeFullCliCommands(String ownerUuid);

    int removeAllCliCommands(String ownerUuid);

    List<CliCommand> getFullCliCommands(String ownerUuid);

    List<CliCommand> getDeltaCliCommands(String ownerUuid);

    void insertDeploymentType(String uuid, boolean needFullDeployment);
}
