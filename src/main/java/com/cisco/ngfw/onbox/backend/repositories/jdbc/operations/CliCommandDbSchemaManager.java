/*
 * Creates and drops the CLI command database schema through CliCommandDbOperations, outside the
 * test profile. Initialization creates three command tables and the next deployment type table.
 * Dropping lists seven tables, including the two deploying tables and the current deployment type
 * table, which this initialization does not create.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import org.javers.common.collections.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!test")
public class CliCommandDbSchemaManager implements DeploymentDbSchemaManager {

    /**
     * These values equal the public constants in CliCommandDbOperations. Changing one side alone
     * would make the two classes address different tables.
     */
    private static final String COMMITTED_DELTA_CLI_COMMAND_TABLE = "delta_cli_commands_committed";
    private static final String COMMITTED_FULL_CLI_COMMAND_TABLE = "full_cli_commands_committed";
    private static final String DEPLOYING_DELTA_CLI_COMMAND_TABLE = "delta_cli_commands_deploying";
    private static final String DEPLOYING_FULL_CLI_COMMAND_TABLE = "full_cli_commands_deploying";
    private static final String DEPLOYED_FULL_CLI_COMMAND_TABLE = "full_cli_commands_deployed";
    private static final String NEXT_DEPLOYMENT_TYPE_TABLE_NAME = "next_deployment_type_table";
    private static final String CURRENT_DEPLOYMENT_TYPE_TABLE = "current_deployment_type_table";
    /**
     * Matches the columns of CREATE_DEPLOYMENT_TYPE_TABLE in CliCommandDbOperations.
     */
    private static final String DEPLOYMENT_TYPE_TABLE_COLUMNS =
            "uuid TEXT PRIMARY KEY NOT NULL, " +
                    "need_full_deployment INTEGER NOT NULL";

    protected final CliCommandDbOperations dbOperations;

    @Autowired
    public CliCommandDbSchemaManager(CliCommandDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    public void initializeTablesAndIndices() {
        dbOperations.createCliCommandTables(
                COMMITTED_DELTA_CLI_COMMAND_TABLE,
                COMMITTED_FULL_CLI_COMMAND_TABLE,
                DEPLOYED_FULL_CLI_COMMAND_TABLE);

        // Created through the generic createTable rather than createDeploymentTypeTable, so it
        // does not get the need_full_deployment index.
        dbOperations.createTable(NEXT_DEPLOYMENT_TYPE_TABLE_NAME, DEPLOYMENT_TYPE_TABLE_COLUMNS);
    }

    @Override
    public void dropTablesAndIndices() {
        dbOperations.dropTables(Lists.asList(
                COMMITTED_DELTA_CLI_COMMAND_TABLE,
                COMMITTED_FULL_CLI_COMMAND_TABLE,
                DEPLOYING_FULL_CLI_COMMAND_TABLE,
                DEPLOYING_DELTA_CLI_COMMAND_TABLE,
                DEPLOYED_FULL_CLI_COMMAND_TABLE,
                NEXT_DEPLOYMENT_TYPE_TABLE_NAME,
                CURRENT_DEPLOYMENT_TYPE_TABLE));
    }
}
