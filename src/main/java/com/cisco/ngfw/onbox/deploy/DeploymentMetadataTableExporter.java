/*
 * Writes one key/value row into the DEPLOYMENT_METADATA table of a given SQLite file, creating the
 * table first if it does not exist. Table creation and insert share one transaction that is
 * committed only when both succeed and rolled back otherwise, and the connection is closed in
 * every case.
 */
package com.cisco.ngfw.onbox.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeploymentMetadataTableExporter {
    /**
     * Public column names matching the create and insert SQL below.
     */
    public static final String DEP_KEY = "dep_key";
    public static final String DEP_VALUE = "dep_value";

    private static Logger logger = LoggerFactory.getLogger(DeploymentMetadataTableExporter.class);

    private static final String DEPLOYMENT_METADATA_CREATE_SQL = "CREATE TABLE IF NOT EXISTS DEPLOYMENT_METADATA (dep_key, dep_value)";

    private static final String DEPLOYMENT_METADATA_INSERT_SQL = "INSERT INTO DEPLOYMENT_METADATA (dep_key, dep_value) VALUES (?, ?)";

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    /**
     * Each call opens and closes its own connection; the table has no key constraint, so repeating
     * a key adds another row.
     */
    public void insertToSqliteFile(String sqliteFile, String deployKey, String deployValue) throws SQLException {
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;
        try {
            // With auto-commit off, the create and the insert become visible together at the
            // commit below.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(DEPLOYMENT_METADATA_CREATE_SQL)) {
                statement.execute();
                logger.info("Created table DEPLOYMENT_METADATA");
            }
            PreparedStatement statement = connection.prepareStatement(DEPLOYMENT_METADATA_INSERT_SQL);
            statement.setString(1, deployKey);
            statement.setString(2, deployValue);
            statement.execute();
            success = true;
        } finally {
            // The inner finally closes the connection even if commit or rollback throws; such an
            // exception replaces any exception from the insert.
            try {
                if (success) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } finally {
                connection.close();
            }
        }
    }

    public void exportDeploymentMetadataToSqliteFile(String sqliteFile, String deployKey, String deployValue) throws SQLException {
        insertToSqliteFile(sqliteFile, deployKey, deployValue);
    }
}
