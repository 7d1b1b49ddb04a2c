package com.cisco.ngfw.onbox.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for creating table APPLYER_VERSION_INFO in a newly created
 * Deployment Job Config Database and populating it with necessary info
 */
@Component
public class ApplyerVersionInfoTableExporter {

    private static Logger logger = LoggerFactory.getLogger(ApplyerVersionInfoTableExporter.class);

    /**
     * The columns are declared without types, so SQLite stores whatever type each bound value has.
     */
    private static final String APPLYER_VERSION_INFO_CREATE_SQL = "CREATE TABLE IF NOT EXISTS applyer_version_info (name, version)";

    private static final String APPLYER_VERSION_INFO_INSERT_SQL = "INSERT INTO applyer_version_info (name, version) VALUES (?, ?)";

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    /**
     * Fills Applyer Version Info table of Deployment Job Config database with the given data
     * @param sqliteFile Absolute path to Deployment Job Config database file
     * @param keyValues {@link Properties object containing key-value pairs to write to Applyer Version Info table}
     * @throws SQLException
     */
    private void insertToSqliteFile(String sqliteFile, Properties keyValues) throws SQLException {
        // Each call opens its own connection and closes it before returning, so no connection
        // outlives one export.
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;
        try {
            // Auto-commit is turned off so the table creation and every insert commit together or
            // roll back together.
            connection.setAutoCommit(false);

            //calls "createTable"
            createTable(connection);

            //inserts a row for every element of the keyValues Properties object
            for (Object key : keyValues.keySet()) {
                // A new statement is prepared for every key; an empty Properties object still
                // creates the table and commits with no rows.
                PreparedStatement statement = connection.prepareStatement(APPLYER_VERSION_INFO_INSERT_SQL);
                statement.setString(1, key.toString());
                statement.setString(2, keyValues.get(key).toString());
                statement.execute();
            }
            // This is reached only if every insert returned without throwing; any exception leaves
            // it false and the work is rolled back.
            success = true;
        }
        finally {
            try {
                // Commit or rollback runs in its own try so the connection is closed even when
                // that call throws.
                if (success) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            }
            finally {
                connection.close();
            }

        }
    }

    /**
     * Utility method to call "insertToSqliteFile" with a single key-value pair
     * @param sqliteFile Absolute path to Deployment Job Config database file
     * @param name The property key String
     * @param version The property value String
     * @throws SQLException
     */
    public void exportApplyerVersionInfoToSqliteFile(String sqliteFile, String name, String version) throws SQLException {
        // A single pair is wrapped in Properties so the multi-row path is reused; a null name or
        // version makes setProperty throw before any file is opened.
        Properties keyValues = new Properties();
        keyValues.setProperty(name, version);
        insertToSqliteFile(sqliteFile, keyValues);
    }

    /**
     * Utility method to call "insertToSqliteFile"
     * @param sqliteFile Absolute path to Deployment Job Config database file
     * @param keyValues {@link Properties object containing key-value pairs to write to Applyer Version Info table}
     * @throws SQLException
     */
    public void exportMultipleApplyerVersionInfoToSqliteFile(String sqliteFile, Properties keyValues) throws SQLException {
        insertToSqliteFile(sqliteFile, keyValues);
    }
    /**
     * Creates table in the database
     * @param connection SQL database connection
     * @throws SQLException
     */
    private void createTable(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(APPLYER_VERSION_INFO_CREATE_SQL)) {
            statement.execute();
            logger.info("Created table APPLYER_VERSION_INFO");
        }

    }

}
