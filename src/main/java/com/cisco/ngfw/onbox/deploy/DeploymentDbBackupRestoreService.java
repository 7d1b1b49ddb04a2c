/*
 * Keeps copies of the Snort and CLI-command SQLite databases around a deployment. backUp vacuums
 * each live database into its own path plus "-deployment-backup", restore loads the live databases
 * back from those files, and deleteBackups removes them, so restore only works after a backUp
 * whose files were not deleted. saveFailedConfig and deleteFailedConfig do the same with the
 * "-failed-config" suffix to keep a failed deployment's data for troubleshooting. Database paths
 * are read from the data sources on every call, and each operation handles the Snort database
 * before the CLI one.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbDataSource;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbDataSource;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The bean is created on first use rather than at context start-up.
 */
@Lazy
@Component
public class DeploymentDbBackupRestoreService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentDbBackupRestoreService.class);

    /**
     * Appended to the live path: "x.db" is backed up to "x.db-deployment-backup".
     */
    @VisibleForTesting
    static final String CURRENT_DEPLOYMENT_DB_BACKUP_SUFFIX = "-deployment-backup";

    @VisibleForTesting
    static final String FAILED_DEPLOYMENT_CONFIG_TROUBLESHOOT_DB_SUFFIX = "-failed-config";

    /**
     * SQLite names its shared-memory and write-ahead-log companion files by adding these suffixes
     * to the database path.
     */
    private static final String SHARED_MEMORY_FILE_SUFFIX = "-shm";

    private static final String WRITE_AHEAD_LOGGING_SUFFIX = "-wal";

    private final SnortDbDataSource snortDbDataSource;

    private final CliCommandDbDataSource cliCommandDbDataSource;

    private final SnortDbOperations snortDbOperations;

    private final CliCommandDbOperations cliDbOperations;

    @Autowired
    public DeploymentDbBackupRestoreService(SnortDbDataSource snortDbDataSource,
                                            CliCommandDbDataSource cliCommandDbDataSource,
                                            SnortDbOperations snortDbOperations,
                                            CliCommandDbOperations cliDbOperations) {
        this.snortDbDataSource = snortDbDataSource;
        this.cliCommandDbDataSource = cliCommandDbDataSource;
        this.snortDbOperations = snortDbOperations;
        this.cliDbOperations = cliDbOperations;
    }

    public void backUp() {
        LOGGER.info("Backing up deployment DBs...");
        snortDbOperations.vacuumDbIntoNewLocation(getBackupDbFileName(snortDbDataSource.getDbFileLocation()));
        cliDbOperations.vacuumDbIntoNewLocation(getBackupDbFileName(cliCommandDbDataSource.getDbFileLocation()));
    }

    public void restore() {
        LOGGER.info("Restoring deployment DBs...");
        // Reads the files written by backUp, so both backups must exist at the names
        // getBackupDbFileName produces.
        snortDbOperations.restoreDbFromAnotherDb(getBackupDbFileName(snortDbDataSource.getDbFileLocation()));
        cliDbOperations.restoreDbFromAnotherDb(getBackupDbFileName(cliCommandDbDataSource.getDbFileLocation()));
    }

    public void deleteBackups() {
        LOGGER.info("Deleting deployment DB backups...");
        String snortDbLocation = snortDbDataSource.getDbFileLocation();
        String cliDbLocation = cliCommandDbDataSource.getDbFileLocation();
        // deleteQuietly ignores files that are missing or cannot be deleted, so calling this with
        // no backups present does nothing and never throws from the deletes.
        Stream.of(snortDbLocation, cliDbLocation)
                .forEach(dbLocation -> deleteAllSqliteFiles(dbLocation, DeploymentDbBackupRestoreService::getBackupDbFileName));
    }


    public void saveFailedConfig() {
        LOGGER.info("Backing up failed deployment DBs...");
        // Same vacuum as backUp but to the troubleshooting name, so a saved failed config never
        // overwrites the pre-deployment backup.
        snortDbOperations.vacuumDbIntoNewLocation(getTroubleshootFileName(snortDbDataSource.getDbFileLocation()));
        cliDbOperations.vacuumDbIntoNewLocation(getTroubleshootFileName(cliCommandDbDataSource.getDbFileLocation()));
    }

    public void deleteFailedConfig() {
        LOGGER.info("Deleting failed deployment DBs...");
        String cliDbLocation = cliCommandDbDataSource.getDbFileLocation();
        String snortDbLocation = snortDbDataSource.getDbFileLocation();
        Stream.of(snortDbLocation, cliDbLocation)
                .forEach(dbLocation -> deleteAllSqliteFiles(dbLocation, DeploymentDbBackupRestoreService::getTroubleshootFileName));
    }

    /**
     * The mapper gives the copy's base name, and the companions are deleted before the main file;
     * for "x.db" with getBackupDbFileName it removes "x.db-deployment-backup-wal",
     * "x.db-deployment-backup-shm" and "x.db-deployment-backup".
     */
    private static void deleteAllSqliteFiles(String dbLocation, Function<String, String> dbLocationMapper) {
        FileUtils.deleteQuietly(new File(dbLocationMapper.apply(dbLocation) + WRITE_AHEAD_LOGGING_SUFFIX));
        FileUtils.deleteQuietly(new File(dbLocationMapper.apply(dbLocation) + SHARED_MEMORY_FILE_SUFFIX));
        FileUtils.deleteQuietly(new File(dbLocationMapper.apply(dbLocation)));
    }

    private static String getBackupDbFileName(String dbLocation) {
        return dbLocation + CURRENT_DEPLOYMENT_DB_BACKUP_SUFFIX;
    }

    private static String getTroubleshootFileName(String dbLocation) {
        return dbLocation + FAILED_DEPLOYMENT_CONFIG_TROUBLESHOOT_DB_SUFFIX;
    }
}
