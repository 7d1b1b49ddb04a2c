/*
 * Prepares an empty SQLite deployment database when the deployment is Lina only and carries no
 * Snort objects. execute picks a fresh file path under the configured archive directory and stores
 * it on the context. createTables then opens that path and creates the five tables in a single
 * transaction. createSqliteFile must run first, because createTables reads the path back from the
 * context.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LinaOnlyExportTask extends FTDDeploymentTask
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LinaOnlyExportTask.class);

    private static final String SQLITE_FILE_NAME = "policy_deployment.db";

    private static final String POLICY_ROLLBACK_INFO_TABLE =
        "CREATE TABLE POLICY_ROLLBACK_INFO(ROLLBACK_REQUIRED TEXT NOT NULL,CONFIG_START_INDEX INTEGER,CONFIG_END_INDEX INTEGER,ROLLBACK_CLI TEXT);";
    private static final String LINA_DIR_TABLE = "CREATE TABLE IF NOT EXISTS lina_config (delta_cli TEXT, full_cli TEXT, delta_cli_checksum  TEXT)";
    private static final String LINA_DIR_PURGE_TABLE = "CREATE TABLE IF NOT EXISTS LINA_DIR_PURGE (LINA_DIR_PATH  TEXT, DELETE_FLAG INTEGER(0,1))";
    private static final String LINA_FILE_DEPLOYMENT_TABLE = "CREATE TABLE IF NOT EXISTS LINA_FILE_DEPLOYMENT (NAME TEXT,DEPLOYMENT_FILE_PATH TEXT, LINA_FILE_PATH TEXT, md5sum TEXT)";
    private static final String MULTI_DEVICE_DEPLOY_TYPE = "CREATE TABLE IF NOT EXISTS multi_device_deploy_type (deployment_type TEXT, paired_device TEXT)";


    /**
     * Used as a plain string prefix, so it needs its trailing slash: with the default and
     * deployment id 42, the file becomes /ngfw/var/cisco/deploy/db/42/policy_deployment.db.
     */
    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    private String deployArchiveDir;

    @Autowired
    private SqliteConnectionHandler sqliteConnectionHandler;

    @Override
    protected void execute() throws DeploymentException
    {
        LOGGER.info("context.isLinaOnlyDeployment() is {} and isHasSnortObject is {}",
                context.isLinaOnlyDeployment(),
                context.isHasSnortObject()
        );

        if (DeploymentUtils.linaOnlyWithoutSnortObjects(context))
        {
            //create db needed for Lina only deploy
            deployDBLocation = createSqliteFile();
            context.setDeployDbLocation(deployDBLocation);

            createTables();
        }
    }

    private void createTables()
    {
        String sqliteFile = context.getDeployDbLocation();
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        Boolean success = false;
        // Autocommit is off so all five CREATE statements commit together. If any of them throws,
        // success stays false and the finally block rolls everything back; the connection is
        // closed in every case.
        try
        {
            try
            {
                connection.setAutoCommit(false);
                createTable(connection, LINA_DIR_TABLE);
                createTable(connection, LINA_DIR_PURGE_TABLE);
                createTable(connection, LINA_FILE_DEPLOYMENT_TABLE);
                createTable(connection, MULTI_DEVICE_DEPLOY_TYPE);
                // This statement has no IF NOT EXISTS, so it relies on createSqliteFile having
                // removed any earlier file at this path.
                createTable(connection, POLICY_ROLLBACK_INFO_TABLE);
                success = true;
            }
            finally
            {
                try
                {
                    if (success)
                    {
                        connection.commit();
                    }
                    else
                    {
                        connection.rollback();
                    }
                }
                finally
                {
                    connection.close();
                }

            }
        }
        catch (SQLException e)
        {
            // Any SQLException ends here, including one thrown by commit, rollback or close, and
            // becomes a DeploymentException.
            LOGGER.error("Lina only deployment table creation failed.");
            throw new DeploymentException("Lina only deployment table creation failed.", e);
        }
    }

    private void createTable(Connection connection, String sql) throws SQLException
    {
        // The statement is closed in finally even when execute throws; the null check covers
        // prepareStatement failing before assignment.
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.execute();
        }
        finally
        {
            if (statement != null)
            {
                statement.close();
            }
        }
    }

    public String createSqliteFile()
    {
        Long deploymentId = context.getDeploymentId();
        // Each deployment id gets its own subdirectory, which is created along with any missing
        // parents.
        File parentDir = new File(deployArchiveDir + deploymentId + "/");
        if (!parentDir.exists())
        {
            LOGGER.info("Creating parent directory: {}", parentDir.getPath());
            parentDir.mkdirs();
        }
        File fileObj = new File(parentDir, SQLITE_FILE_NAME);
        //always delete an old file
        if (fileObj.exists())
        {
            // An earlier database at the same path is deleted so the tables go into a new file.
            // Only the path is returned; nothing here creates the file itself.
            LOGGER.info("Deleting Lina only sqlite file before exporting data: {}", fileObj.getAbsolutePath());
            fileObj.delete();
        }
        String dbFile = fileObj.getAbsolutePath();
        return dbFile;
    }

}
