/*
 * Builds and maintains the SQLite tables that hold CLI commands and deployment type flags, on the
 * database chosen by CliCommandDbDataSource. SQL text is produced by formatting table names into
 * fixed templates and run in order through executeSqlStatements. It also copies and clears table
 * contents so one named table can be loaded from another.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CliCommandDbOperations extends DeploymentDbOperations {
    /**
     * Public names of the command and deployment type tables, for callers that pass them to the
     * methods below.
     */
    public static final String COMMITTED_DELTA_CLI_COMMAND_TABLE = "delta_cli_commands_committed";
    public static final String COMMITTED_FULL_CLI_COMMAND_TABLE = "full_cli_commands_committed";
    public static final String DEPLOYING_DELTA_CLI_COMMAND_TABLE = "delta_cli_commands_deploying";
    public static final String DEPLOYING_FULL_CLI_COMMAND_TABLE = "full_cli_commands_deploying";
    public static final String DEPLOYED_FULL_CLI_COMMAND_TABLE = "full_cli_commands_deployed";
    public static final String NEXT_DEPLOYMENT_TYPE_TABLE = "next_deployment_type_table";
    public static final String CURRENT_DEPLOYMENT_TYPE_TABLE = "current_deployment_type_table";
    private static final Logger LOGGER = LoggerFactory.getLogger(CliCommandDbOperations.class);
    /**
     * Template for one command table; %s is replaced by the table name. In SQLite an INTEGER
     * PRIMARY KEY column aliases the rowid, so id is filled in automatically when omitted.
     */
    private final static String CREATE_CLI_COMMANDS_TABLE =
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "id INTEGER PRIMARY KEY, " +
                    "owner_uuid TEXT NOT NULL, " +
                    "command_type TEXT NOT NULL, " +
                    "command TEXT NULL, " +
                    "template TEXT NULL, " +
                    "has_secret INTEGER NOT NULL, " +
                    "metadata TEXT NULL)";

    /**
     * Template for a deployment type table with one row per uuid and an integer
     * need_full_deployment value.
     */
    private static final String CREATE_DEPLOYMENT_TYPE_TABLE = "CREATE TABLE IF NOT EXISTS %s (" +
            "uuid TEXT PRIMARY KEY NOT NULL, " +
            "need_full_deployment INTEGER NOT NULL)";

    /**
     * Index names are derived from the table name. For example, table "t" gets "t_owner_uuid_i",
     * so two tables never share an index name. IF NOT EXISTS lets each statement be repeated.
     */
    private static final String CREATE_OWNER_UUID_INDEX_SQL = "CREATE INDEX IF NOT EXISTS %s_owner_uuid_i ON %s(owner_uuid);";
    private static final String CREATE_COMMAND_TYPE_INDEX_SQL = "CREATE INDEX IF NOT EXISTS %s_command_type_i ON %s(command_type);";
    private static final String CREATE_DEPLOYMENT_TYPE_INDEX_SQL = "CREATE INDEX IF NOT EXISTS %s_need_full_deployment ON %s(need_full_deployment);";

    private final CliCommandDbDataSource cliCommandsDataSource;

    @Autowired
    public CliCommandDbOperations(CliCommandDbDataSource cliCommandsDataSource) {
        this.cliCommandsDataSource = cliCommandsDataSource;
    }

    /**
     * Sends two statements, the table and then its need_full_deployment index, because the index
     * needs the table to exist first.
     */
    public void createDeploymentTypeTable(String currentDeploymentTableName){
        String[] deploymentTypeTableSql = new String[2];
        deploymentTypeTableSql[0] = String.format(CREATE_DEPLOYMENT_TYPE_TABLE, currentDeploymentTableName);
        deploymentTypeTableSql[1] = String.format(CREATE_DEPLOYMENT_TYPE_INDEX_SQL, currentDeploymentTableName, currentDeploymentTableName);
        executeSqlStatements(deploymentTypeTableSql);
    }

    /**
     * Each table name yields three statements in fixed order: table, owner_uuid index,
     * command_type index. Two names give six statements. An empty argument list yields an empty
     * array.
     */
    public void createCliCommandTables(String... tableNames) {
        String[] sqlStatements = Arrays.stream(tableNames)
                .map(tableName ->
                        Arrays.asList(
                                String.format(CREATE_CLI_COMMANDS_TABLE, tableName),
                                String.format(CREATE_OWNER_UUID_INDEX_SQL, tableName, tableName),
                                String.format(CREATE_COMMAND_TYPE_INDEX_SQL, tableName, tableName)
                        )
                )
                .flatMap(Collection::stream)
                .toArray(String[]::new);
        executeSqlStatements(sqlStatements);
    }

    /**
     * Destination rows are cleared first so the copy replaces them rather than adding to them,
     * which also avoids duplicate id keys. INSERT ... SELECT * relies on both tables having the
     * same columns in the same order, as tables built from CREATE_CLI_COMMANDS_TABLE do.
     */
    public void copyTableData(String srcTableName, String destTableName) {
        if (doesTableExist(destTableName)) {
            deleteTableData(destTableName);
        }
        // The elapsed time covers only the INSERT, not the earlier delete, and is logged at debug
        // level.
        long start = System.currentTimeMillis();
        executeSqlStatements(new String[]{String.format("INSERT INTO %s SELECT * FROM %s;", destTableName, srcTableName)});
        long end = System.currentTimeMillis();
        LOGGER.debug(String.format("Coping data from %s to %s took %s ms.", srcTableName, destTableName, end - start));
    }

    /**
     * Removes every row but keeps the table and its indexes.
     */
    public void deleteTableData(String tableName) {
        executeSqlStatements(new String[]{String.format("DELETE FROM %s;", tableName)});
    }

    @Override
    protected DbDataSource getDbDataSource() {
        return cliCommandsDataSource;
    }
}
