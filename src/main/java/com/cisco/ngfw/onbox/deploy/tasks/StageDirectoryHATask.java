/*
 * Creates a fresh SQLite deployment file under a directory named after the current Unix second and
 * records its path and that second on the deployment context as location and deployment id.
 * createSqliteFile builds the directories and file path, then runs four CREATE TABLE IF NOT EXISTS
 * statements, each through its own connection with autocommit off, committed on success and rolled
 * back on failure.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StageDirectoryHATask extends FTDDeploymentTask {

    /**
     * The four statements are idempotent, so running them against an existing file leaves present
     * tables untouched.
     */
    protected static final String LINA_CONFIG_CREATE_SQL = "CREATE TABLE IF NOT EXISTS lina_config " +
            "(delta_cli, full_cli, delta_cli_checksum)";

    protected static final String LINA_DIR_PURGE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS LINA_DIR_PURGE " +
            "(LINA_DIR_PATH TEXT, DELETE_FLAG INTEGER(0,1))";

    protected static final String REQUIRED_PACKAGES_CREATE_SQL = "CREATE TABLE IF NOT EXISTS required_packages " +
            "(name TEXT, path TEXT, md5sum TEXT, destpath TEXT)";

    protected static final String LINA_FILE_DEPLOYMENT_CREATE_SQL = "CREATE TABLE IF NOT EXISTS LINA_FILE_DEPLOYMENT " +
            "(NAME TEXT, DEPLOYMENT_FILE_PATH TEXT, LINA_FILE_PATH TEXT, md5sum TEXT)";
    /**
     * Base directory for deployment files; each run adds a timestamp subdirectory below it.
     */
    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public
    String deployDbDir;

    @Autowired
    private SqliteConnectionHandler sqliteConnectionHandler;

    @Override
    protected void execute() {
        // Whole seconds since the epoch, e.g. 123456789 ms becomes 123456; two runs in the same
        // second resolve to the same directory and file.
        long timestampLong = System.currentTimeMillis() / 1000;
        deployDBLocation = createSqliteFile(timestampLong);
        logger.info("SqliteFile location : {}", getDeployDBLocation());
        context.setDeployDbLocation(deployDBLocation);
        // The deployment id equals the timestamp in the directory name, linking the two.
        context.setDeploymentId(timestampLong);
    }

    private String createSqliteFile(long unixTime) {
        File parentDir = new File(deployDbDir);
        if(!parentDir.exists()){
            logger.info("Creating parent directory: {}", parentDir.getPath());
            parentDir.mkdirs();
        }
        // With the default base the path becomes /ngfw/var/cisco/deploy/db/123456 for second
        // 123456, since File drops the trailing slash before the extra slash is appended.
        parentDir = new File(parentDir+"/"+String.valueOf(unixTime));
        if(!parentDir.exists()){
            logger.info("Creating parent directory for current timestamp: {}", parentDir.getPath());
            parentDir.mkdirs();
        }
        File fileObj = new File(parentDir, "policy_deployment.db");
        String dbFile = fileObj.getAbsolutePath();

        deployDBLocation = dbFile;
        try {
            createTableInSqliteFile(deployDBLocation, LINA_CONFIG_CREATE_SQL);
            createTableInSqliteFile(deployDBLocation, LINA_DIR_PURGE_CREATE_SQL);
            createTableInSqliteFile(deployDBLocation, REQUIRED_PACKAGES_CREATE_SQL);
            createTableInSqliteFile(deployDBLocation, LINA_FILE_DEPLOYMENT_CREATE_SQL);

            return dbFile;
        } catch (SQLException e) {
            throw new DeploymentException("SQL exception when initializing tables in predeployment", e);
        }
    }

    /**
     * The second argument is a full SQL statement, executed as given.
     */
    private void createTableInSqliteFile(String sqliteFile, String tableName) throws SQLException {
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;

        try {
            // With autocommit off, the commit or rollback in finally decides whether the
            // statement's effect is kept.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(tableName)) {
                statement.execute();
                logger.info("Created table : " + tableName);
            }
            success = true;
        } finally {
            try {
                if (success) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } finally {
                // Nested finally closes the connection even if commit or rollback throws.
                connection.close();
            }
        }
    }
}
