/*
 * Moves CLI command tables through committed, deploying and deployed stages. When a deployment
 * starts, the committed CLI commands and the next deployment type are copied into freshly created
 * deploying tables. The delta and next-type tables are then emptied, but the full committed table
 * is kept. After deployment, the full deploying snapshot replaces the deployed backup and the
 * deploying tables are dropped. On discard, all committed data is cleared and the full committed
 * table is rebuilt from that deployed backup.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;

import org.javers.common.collections.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for creating, dropping or exchanging tables for CLI commands in deployment.
 */
@Component
public class DeploymentCliCommandHandler implements DeploymentStateTableHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentCliCommandHandler.class);
    /**
     * Performs every table create, copy, delete, drop and existence check for this handler.
     */
    private final CliCommandDbOperations cliCommandDbOperations;

    @Autowired
    public DeploymentCliCommandHandler(CliCommandDbOperations cliCommandDbOperations) {
        this.cliCommandDbOperations = cliCommandDbOperations;
    }

    /**
     * Creates the deploying state tables and copies the committed CLI commands and the next
     * deployment type into them. Afterwards the committed delta CLI commands and the next
     * deployment type are cleared for the next deploy.
     */
    @Override
    public void initTablesForDeployment() {
        // CLI
        cliCommandDbOperations.createCliCommandTables(
                "delta_cli_commands_deploying",
                "full_cli_commands_deploying");

        // Deployment type
        cliCommandDbOperations.createDeploymentTypeTable("current_deployment_type_table");


        // The copies must follow table creation and come before the deletes below, or pending
        // delta commands and the next deployment type would be lost.
        cliCommandDbOperations.copyTableData("delta_cli_commands_committed",
                "delta_cli_commands_deploying");
        cliCommandDbOperations.copyTableData("full_cli_commands_committed",
                "full_cli_commands_deploying");
        cliCommandDbOperations.copyTableData("next_deployment_type_table",
                "current_deployment_type_table");

        // Delete stuff for next deploy
        cliCommandDbOperations.deleteTableData("delta_cli_commands_committed");
        // full_cli_commands_committed is left in place, so it stays the full command set that the
        // next deploy builds on.
        cliCommandDbOperations.deleteTableData("next_deployment_type_table");
    }

    @Override
    public void cleanUpTablesAfterDeployment() {
        // The deploying delta table exists only between initTablesForDeployment and the drop
        // below, so its absence means no deployment is in progress and the deployed backup is left
        // untouched.
        if (cliCommandDbOperations.doesTableExist("delta_cli_commands_deploying")) {
            // The deployed table is emptied first, so after the copy it holds only this
            // deployment's full snapshot.
            cliCommandDbOperations.deleteTableData("full_cli_commands_deployed");
            cliCommandDbOperations.copyTableData("full_cli_commands_deploying", "full_cli_commands_deployed");
            cliCommandDbOperations.dropTables(Lists.asList("full_cli_commands_deploying", "delta_cli_commands_deploying", "current_deployment_type_table"));
        }
        else {
            LOGGER.warn("No {} table exists in the DB, skipping clean up process", "full_cli_commands_deploying");
        }
    }

    /**
     * Creates the same deploying tables as initTablesForDeployment but copies and clears no data.
     */
    public void createDeployingStateTables() {
        // CLI
        cliCommandDbOperations.createCliCommandTables(
                "delta_cli_commands_deploying",
                "full_cli_commands_deploying");

        // Deployment type
        cliCommandDbOperations.createDeploymentTypeTable("current_deployment_type_table");
    }

    @Override
    public void removeDeployingStateTables() {
        // Drops the deploying tables without promoting the full snapshot to the deployed table.
        cliCommandDbOperations.dropTables(Lists.asList("full_cli_commands_deploying",
                "delta_cli_commands_deploying",
                "current_deployment_type_table"));
    }

    @Override
    public void cleanUpTablesOnDiscard() {
       // All three committed tables are emptied before the restore, so no uncommitted delta or
       // deployment type survives a discard.
       cliCommandDbOperations.deleteTableData("delta_cli_commands_committed");
       cliCommandDbOperations.deleteTableData("full_cli_commands_committed");
       cliCommandDbOperations.deleteTableData("next_deployment_type_table");
       // restore fullCliCommandsCommittedTable from deployed backup table
       cliCommandDbOperations.copyTableData("full_cli_commands_deployed", "full_cli_commands_committed");
    }
}
