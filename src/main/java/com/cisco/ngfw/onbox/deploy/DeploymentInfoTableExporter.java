package com.cisco.ngfw.onbox.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for creating DEPLOYMENT_INFO table in a newly created Deployment Job Config Database
 * and populating with necessary data
 */
@Component
public class DeploymentInfoTableExporter {

    /**
     * This logger is registered under ApplyerVersionInfoTableExporter, so these messages show up
     * under that class name.
     */
    private static Logger logger = LoggerFactory.getLogger(ApplyerVersionInfoTableExporter.class);

    private static final String DEPLOYMENT_INFO_CREATE_SQL = "CREATE TABLE IF NOT EXISTS deployment_info (version INTEGER, date INTEGER, manager_uuid  TEXT, domain_uuid  TEXT, user TEXT, force INTEGER)";

    private static final String DEPLOYMENT_INFO_INSERT_SQL = "INSERT INTO deployment_info (version, date, manager_uuid, domain_uuid, user, force) VALUES (?, ?, ?, ?, ?, ?)";

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    /**
     * Populate deployment_info table with provided data
     * @param version Deployment job identifier
     * @param date Creation date of the deployment
     * @param forceDeployment 1 if force enabled, 0 if not
     * @param sqliteFile Absolute path to Deployment Job Config database file
     * @param managerUuid Value written to the manager_uuid column
     * @throws SQLException
     */
    public void insertToSqliteFile(Long version, Long date, int forceDeployment, String sqliteFile, String managerUuid) throws SQLException {
        // A single connection holds table creation and the insert in one transaction; it is closed
        // on every path.
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;
        try {
            connection.setAutoCommit(false);

            //create table deployment_info if not exist
            try (PreparedStatement statement = connection.prepareStatement(DEPLOYMENT_INFO_CREATE_SQL)) {
                statement.execute();
                logger.info("Created table DEPLOYMENT_INFO");
            }

            //insert the row
            PreparedStatement statement = connection.prepareStatement(DEPLOYMENT_INFO_INSERT_SQL);
            // version and date are boxed Longs; passing null throws on unboxing, success stays
            // false, and the transaction is rolled back.
            statement.setLong(1, version);
            statement.setLong(2, date);
            statement.setString(3, managerUuid);
            // domain_uuid and user are always written as NULL.
            statement.setString(4, null);
            statement.setString(5, null);
            // forceDeployment is stored exactly as passed; this method does not check that it is 0
            // or 1.
            statement.setInt(6, forceDeployment);
            statement.execute();
            success = true;
        }
        finally {
            try {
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
     * Utility wrapper around "insertToSqliteFile" that uses the same time stamp for both
     * the version and the date
     * @param sqliteFile Absolute path to Deployment Job Config database file
     * @param timeStamp This is the value that will be put into both 'version' and 'date' columns
     * @param forceDeployment 1 if force, 0 if otherwise
     * @param managerUuid Value written to the manager_uuid column
     * @throws SQLException
     */
    public void exportDeploymentInfoToSqliteFile(String sqliteFile, Long timeStamp, int forceDeployment, String managerUuid) throws SQLException {
        // A timestamp of 1700000000000 is written unchanged into both the version and the date
        // columns.
        insertToSqliteFile(timeStamp, timeStamp, forceDeployment, sqliteFile, managerUuid);
    }
}
