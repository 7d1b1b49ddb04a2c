package com.cisco.ngfw.onbox.deployment.handlers;

import static com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortConstants.INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME;

import com.cisco.ngfw.onbox.backend.repositories.handlers.DeploymentStateTableHandler;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.DeployInitDbWrapper;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbSchemaManager;
import com.cisco.ngfw.onbox.discard.handlers.SnortDeploymentTableDiscardHandler;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps three sets of snort tables: committed (no prefix), DEPLOYING_ (being deployed) and
 * DEPLOYED_ (last deployed state). The prefix alone tells them apart.
 */
@Component
public class DeploymentSnortDataHandler implements DeploymentStateTableHandler {

    @VisibleForTesting
    public static final String DEPLOYING_PREFIX = "DEPLOYING_";

    @VisibleForTesting
    public static final String DEPLOYED_PREFIX = "DEPLOYED_";

    /**
     * Interface-to-zone mappings stay as committed when changes are discarded; they are neither
     * cleared nor restored from DEPLOYED_ tables.
     */
    private static final Set<String> COMMITTED_TABLES_TO_KEEP_ON_DISCARD = ImmutableSet.of(INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME);

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentSnortDataHandler.class);
    /**
     * SQL LIKE wildcard; DEPLOYING_% matches any table starting with DEPLOYING, as '_' in LIKE
     * matches any one character.
     */
    private static final String STARTS_WITH_SQL_OPERATOR = "%";
    private static final String ATTACHED_DB_ALIAS = "attached_alias";
    private static final String MAIN_DB_ALIAS = "main";

    private final SnortDbOperations dbOperations;
    private final SnortDbSchemaManager dbSchemaManager;
    private final List<SnortDeploymentTableDiscardHandler> discardHandlers;

    @Autowired
    public DeploymentSnortDataHandler(SnortDbOperations dbOperations, SnortDbSchemaManager dbSchemaManager, List<SnortDeploymentTableDiscardHandler> dataHandlers) {
        this.dbOperations = dbOperations;
        this.dbSchemaManager = dbSchemaManager;
        this.discardHandlers = dataHandlers;
    }

    /**
     * Prepare snort tables for deployment process.
     * Drops existing 'DEPLOYING_' tables and recreates them as copies of the committed tables.
     */
    @Override
    public void initTablesForDeployment() {
        // get all tables from DB
        List<String> allTableNames = dbOperations.getAllTableNames();

        // recreate deploying tables with the newest data from committed ones
        resetDeployingTables(allTableNames);
    }

    /**
     * Cleans up the deployment state tables after a deployment.
     * DEPLOYING tables are copied to DEPLOYED tables, which keep the deployed state, and are then dropped.
     */
    @Override
    public void cleanUpTablesAfterDeployment() {
        // clean up state tables after successful deploy
        // all data change in DEPLOYING tables must to become settled in DEPLOYED tables
        List<String> allTableNames = dbOperations.getAllTableNames();
        List<String> allDeployingTableNames = getDeployingTableNamesFrom(allTableNames);

        // With no DEPLOYING_ tables, continuing would drop the DEPLOYED_ tables and put nothing
        // back, losing the deployed state.
        if (allDeployingTableNames.isEmpty()) {
            LOGGER.warn("No deploying tables exist in the snort DB, skipping clean up process");
        } else {
            // DEPLOYED_ tables must be rebuilt from DEPLOYING_ before those are dropped.
            resetDeployedTables(allTableNames);
            dbOperations.dropTables(allDeployingTableNames);
        }
    }

    @Override
    public void createDeployingStateTables() {
        // Get all tables (deploying, deployed and committed)
        List<String> allTableNames = dbOperations.getAllTableNames();
        // Create deploying tables.
        dropAndCreateDeployingStateTables(allTableNames);
    }

    @Override
    public void removeDeployingStateTables() {
        // Remove all deploying tables
        dbOperations.dropTables(getAllDeployingTableNames());
    }

    @Override
    public void cleanUpTablesOnDiscard() {
        List<String> allTableNames = dbOperations.getAllTableNames();
        List<String> allDeployedTableNames = getDeployedTableNamesFrom(allTableNames);
        // With DEPLOYED_ tables present, committed data is rolled back to them; otherwise the
        // committed tables are recreated empty.
        if (allDeployedTableNames.size() > 0) {
            discardWithDeployedStateSnortTables(allTableNames, allDeployedTableNames);
        } else {
            // if no deployed tables exist, there is no deployed state -> recreate the committed tables
            dbSchemaManager.dropTablesAndIndices();
            dbSchemaManager.initializeTablesAndIndices();
        }
    }

    public DeployInitDbWrapper copyDeployingTablesToStagedFile(String newDbLocation) {
        // Order matters: checkpoint before attaching so the copy reads data that might still be in
        // the WAL file.
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<String> tablesToExport = getAllDeployingTableNames();
        // This step performed to flush all the data from temporary WAL-file to the DB file
        dbOperations.checkpoint();

        DeployInitDbWrapper deployInitDbWrapper = new DeployInitDbWrapper(newDbLocation);
        deployInitDbWrapper.attach(dbOperations, ATTACHED_DB_ALIAS);

        // We need to create all required tables before executing INSERT INTO
        tablesToExport.forEach(tbl -> copyDeployingTablesAsCommittedToAttachedDb(tbl, deployInitDbWrapper));
        // Data from DEPLOYING_... tables is copied to the attached DB file that is created based on the current 'committed' state (names of tables are used without prefixes).
        tablesToExport.forEach(tbl -> copyDeployingTableDataToCommittedTableOfAttachedDb(tbl, deployInitDbWrapper));

        // Detach before returning so the alias is free for the next export; the caller owns the
        // returned wrapper.
        deployInitDbWrapper.detach(ATTACHED_DB_ALIAS);
        LOGGER.info("Moving of DEPLOYING tables to '{}' took {} ms", newDbLocation, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return deployInitDbWrapper;
    }

    /**
     * Prepare snort tables for deployment process.
     * Old 'DEPLOYING_' tables are dropped and empty ones with the committed tables' schema are created.
     */
    private void dropAndCreateDeployingStateTables(List<String> allTableNames) {
        // Unlike resetDeployingTables, this copies only the schema, so the new DEPLOYING_ tables
        // start empty.
        List<String> allDeployingTableNames = getDeployingTableNamesFrom(allTableNames);
        // Drop all previously created 'DEPLOYING_' tables.
        dbOperations.dropTables(allDeployingTableNames);
        // Create empty tables for deployment with same structure as in committed, but with 'DEPLOYING_' prefix
        List<String> committedTableNames = getCommittedTableNamesFrom(allTableNames);
        committedTableNames.forEach(committedTableName -> dbOperations.copyTableSchema(committedTableName, getDeployingTableName(committedTableName)));
    }

    // restores the committed tables from the deployed state, except the tables kept on discard
    private void discardWithDeployedStateSnortTables(List<String> allTableNames, List<String> deployedTableNames) {
        // Committed tables are emptied and refilled from DEPLOYED_ tables; a committed table with
        // no DEPLOYED_ copy ends up empty.
        List<String> committedTables = getCommittedTableNamesFrom(allTableNames);
        committedTables.removeAll(COMMITTED_TABLES_TO_KEEP_ON_DISCARD);
        dbOperations.deleteAllRecordsFrom(committedTables);

        deployedTableNames.stream()
                .filter(deployedTableName -> !COMMITTED_TABLES_TO_KEEP_ON_DISCARD.contains(getCommittedTableName(deployedTableName)))
                .forEach(deployedTableName -> dbOperations.copyTableData(deployedTableName, getCommittedTableName(deployedTableName)));

        // Handlers run only after the committed data is restored, so they see the rolled-back
        // state.
        discardHandlers.forEach(SnortDeploymentTableDiscardHandler::onDiscard);
    }

    private void copyDeployingTableDataToCommittedTableOfAttachedDb(String deployingTableName, DeployInitDbWrapper deployInitDbWrapper) {
        String committedTableName = getCommittedTableName(deployingTableName);
        String tableToCopyDataInto = formatAttachedDbPrefixToTableName(committedTableName);
        deployInitDbWrapper.copyTableData(deployingTableName, tableToCopyDataInto);
    }

    /**
     * Only the committed table's schema is used here, created under the target name; data comes in
     * a later pass.
     */
    private void copyDeployingTablesAsCommittedToAttachedDb(String deployingTableName, DeployInitDbWrapper deployInitDbWrapper) {
        String committedTableName = getCommittedTableName(deployingTableName);
        // create Table in committed DB using deploying DB
        deployInitDbWrapper.copyTable(dbOperations, committedTableName, formatAttachedDbPrefixToTableName(committedTableName));
    }

    /**
     * Example: DEPLOYED_ips_rule becomes DEPLOYING_ips_rule, and ips_rule becomes
     * DEPLOYING_ips_rule. replace changes every occurrence, not just the prefix.
     */
    private String getDeployingTableName(String tableName) {
        return tableName.startsWith(DEPLOYED_PREFIX)
                ? tableName.replace(DEPLOYED_PREFIX, DEPLOYING_PREFIX)
                : DEPLOYING_PREFIX + tableName;
    }

    private void cloneToDeployedTablesIfNotExist(List<String> tableNames) {
        getDeployingTableNamesFrom(tableNames).forEach(this::cloneDeployingTableToDeployed);
    }

    private List<String> getCommittedTableNamesFrom(List<String> allTableNames) {
        return allTableNames
                .stream()
                .filter(tableName -> !tableName.startsWith(DEPLOYING_PREFIX) && !tableName.startsWith(DEPLOYED_PREFIX))
                .collect(Collectors.toList());
    }

    private List<String> getDeployingTableNamesFrom(List<String> allTableNames) {
        return allTableNames
                .stream()
                .filter(tableName -> tableName.startsWith(DEPLOYING_PREFIX))
                .collect(Collectors.toList());
    }

    private List<String> getDeployedTableNamesFrom(List<String> allTableNames) {
        return allTableNames
                .stream()
                .filter(tableName -> tableName.startsWith(DEPLOYED_PREFIX))
                .collect(Collectors.toList());
    }

    private List<String> getAllDeployingTableNames() {
        return dbOperations.getTablesWithNamesLike(DEPLOYING_PREFIX + STARTS_WITH_SQL_OPERATOR);
    }

    /**
     * Example: DEPLOYING_ssl_rule gives ssl_rule. A committed name is rejected because stripping
     * nothing would map a table onto itself.
     */
    private String getCommittedTableName(String deployedOrDeployingTableName) {
        final String committedName;
        if (deployedOrDeployingTableName.startsWith(DEPLOYED_PREFIX)) {
            committedName = deployedOrDeployingTableName.substring(DEPLOYED_PREFIX.length());
        } else if (deployedOrDeployingTableName.startsWith(DEPLOYING_PREFIX)) {
            committedName = deployedOrDeployingTableName.substring(DEPLOYING_PREFIX.length());
        } else {
            LOGGER.error("Committed table name can be received only from deployed or deploying one. Provided table name does not contain expected prefixes: {}", deployedOrDeployingTableName);
            throw new ApplicationException("GENERAL.unknownError"); // this should never happen, so will just throw as generic exception
        }
        return committedName;
    }

    /**
     * Clones committed tables with their data into DEPLOYING_ copies, skipping any whose
     * DEPLOYING_ copy is already in the list.
     */
    private void cloneToDeployingTablesIfNotExist(List<String> tableNames) {
        getTablesWithoutDeployingState(tableNames).forEach(this::cloneTableToDeployedOne);
    }

    /**
     * Prepare deploy tables for deployment process.
     * In preparation new copies of committed tables are made. Old tables are dropped.
     */
    private void resetDeployingTables(List<String> allTableNames) {
        // Remove all previously created 'DEPLOYING_' tables
        List<String> allDeployingTableNames = getDeployingTableNamesFrom(allTableNames);

        // The list was read before this drop, so later checks can still see the dropped DEPLOYING_
        // names.
        dbOperations.dropTables(allDeployingTableNames);

        // Get DB tables names that should hold data for deployment
        List<String> committedTableNames = getCommittedTableNamesFrom(allTableNames);

        // Create+recreate DEPLOYING tables with the newest data from committed's
        cloneToDeployingTablesIfNotExist(committedTableNames);
    }

    /**
     * Prepare deployed tables for deployment process.
     * In preparation all deploying tables are copied as new deployed tables to preserve them. Old tables are dropped.
     */
    private void resetDeployedTables(List<String> allTableNames) {
        List<String> allDeployedTableNames = getDeployedTableNamesFrom(allTableNames);
        // Drop all previously created 'DEPLOYED_' tables.
        dbOperations.dropTables(allDeployedTableNames);

        // Get DEPLOYING table names to copy into DEPLOYED tables
        List<String> deployingTableNames = getDeployingTableNamesFrom(allTableNames);
        // Every DEPLOYING_ table gets a DEPLOYED_ clone; there is no existence check, the earlier
        // drop makes room.
        cloneToDeployedTablesIfNotExist(deployingTableNames);
    }

    private void cloneDeployingTableToDeployed(String tableName) {
        // replace swaps every DEPLOYING_ in the name, not just the leading prefix.
        dbOperations.cloneTable(tableName, tableName.replace(DEPLOYING_PREFIX, DEPLOYED_PREFIX));
    }

    /**
     * A committed table is kept only when its DEPLOYING_ name is missing from tableNames. Given
     * committed names only, every table is kept.
     */
    private List<String> getTablesWithoutDeployingState(List<String> tableNames) {
        List<String> committedTableList = tableNames
                .stream()
                .filter(s -> !s.startsWith(DEPLOYED_PREFIX) && !s.startsWith(DEPLOYING_PREFIX))
                .collect(Collectors.toList());

        return committedTableList
                .stream()
                .filter(s -> !tableNames.contains(getDeployingTableName(s)))
                .collect(Collectors.toList());
    }

    private void cloneTableToDeployedOne(String tableName) {
        dbOperations.cloneTable(tableName, DEPLOYING_PREFIX + tableName);
    }

    /**
     * Example: ssl_rule becomes main.ssl_rule. Schema comes from dbOperations and data is inserted
     * through the wrapper, whose own database is "main".
     */
    private String formatAttachedDbPrefixToTableName(String tableName) {
        return String.format("%s.%s", MAIN_DB_ALIAS, tableName);
    }

}
