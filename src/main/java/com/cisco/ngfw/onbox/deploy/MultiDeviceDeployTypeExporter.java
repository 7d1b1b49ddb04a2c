/*
 * Writes a multi-device deploy type and its paired device as one row into a SQLite file through
 * JDBC. exportMultiDeviceDeployTypeToSqliteFile turns the enum into its string value and passes it
 * to insertToSqliteFile. That method opens the file through the injected connection handler, turns
 * off auto-commit, creates the table if it is absent and inserts the row. It commits if that
 * succeeds and rolls back otherwise, then closes the connection. Each call appends a new row and
 * leaves existing rows in place.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.constants.MultiDeviceDeployType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class takes in the deployment type of a deploy object and writes it, together with
 * the paired device, to a SQLite file through jdbc.
 */
@Component
public class MultiDeviceDeployTypeExporter {
    private static Logger logger = LoggerFactory.getLogger(MultiDeviceDeployTypeExporter.class);
    /**
     * The columns have no declared types; SQLite accepts this and stores both strings as given.
     */
    private static final String MULTI_DEVICE_DEPLOY_TYPE_CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS multi_device_deploy_type" +
            " (deployment_type, paired_device)";
    private static final String MULTI_DEVICE_DEPLOY_TYPE_INSERT_SQL =
            "INSERT INTO multi_device_deploy_type (deployment_type, paired_device) VALUES (?, ?)";

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    /**
     * The success flag is set only after the insert returns, so an exception from table creation
     * or the insert leads to a rollback in the finally block. The exception still reaches the
     * caller after the connection is closed.
     */
    public void insertToSqliteFile(String sqliteFile, String deployType, String pairedDevice)
            throws SQLException {
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;
        try {
            connection.setAutoCommit(false);

            createTable(connection);

            PreparedStatement statement =
                    connection.prepareStatement(MULTI_DEVICE_DEPLOY_TYPE_INSERT_SQL);
            statement.setString(1, deployType);
            statement.setString(2, pairedDevice);
            statement.execute();

            success = true;
        } finally {
            try {
                if (success) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } finally {
                // The close is in an inner finally so that it still runs when commit or rollback
                // itself throws.
                connection.close();
            }
        }
    }

    public void exportMultiDeviceDeployTypeToSqliteFile(String sqliteFile,
            MultiDeviceDeployType deployType, String pairedDevice) throws SQLException {
        insertToSqliteFile(sqliteFile, deployType.value(), pairedDevice);
    }

    private void createTable(Connection connection) throws SQLException {
        // Try-with-resources closes the CREATE statement even if execute fails.
        try (PreparedStatement statement =
                connection.prepareStatement(MULTI_DEVICE_DEPLOY_TYPE_CREATE_SQL)) {
            statement.execute();
            logger.info("Created table multi_device_deploy_type");
        }
    }
}
