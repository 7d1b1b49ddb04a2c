/*
 * Writes a revisions table into a SQLite file, with one row per intrusion policy in the given map
 * plus one row for a fixed custom default policy UUID. populateIntrusionRevisionsTable opens the
 * file through the connection handler, creates the table if absent, batches one insert per policy
 * and commits all rows in one transaction. Each row uses the policy UUID, converted for SQLite
 * export, as both key and revision.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.utils.UUIDUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRevisionsTablePopulator {

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private static Logger logger = LoggerFactory.getLogger(IntrusionRevisionsTablePopulator.class);

    /**
     * A null or empty map returns before the file is opened, so not even the default-policy row is
     * written. A SQLException from table creation or inserts is logged and rolled back but not
     * rethrown, so the caller returns normally; exceptions from rollback or close do propagate.
     */
    public void populateIntrusionRevisionsTable(Map<Long, IntrusionPolicy> intrusionPolicyMap, String sqliteFile) throws SQLException {
        if (null == intrusionPolicyMap || 0 == intrusionPolicyMap.size()) {
            return;
        }
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        try {
            //disable auto-commit
            connection.setAutoCommit(false);

            prepareTables(connection);
            // INSERT OR REPLACE lets a rerun on the same file overwrite the row keyed by uuid
            // instead of failing on the primary key.
            PreparedStatement insertIntrusionRevisionsStatement =
                    connection.prepareStatement("INSERT OR REPLACE INTO revisions(uuid, revision) values (?,?)");

            for (Map.Entry<Long,IntrusionPolicy> intrusionPolicyEntryMap : intrusionPolicyMap.entrySet()) {
                IntrusionPolicy intrusionPolicy = intrusionPolicyEntryMap.getValue();
                insertIntrusionRevisionIntoDatabase(intrusionPolicy, insertIntrusionRevisionsStatement);

                insertIntrusionRevisionsStatement.addBatch();
            }

            //adding custom default policy uuid as its own revision
            IntrusionPolicy customDefaultIntrusionPolicy = new IntrusionPolicy();
            customDefaultIntrusionPolicy.setUuid("abba00a0-cf29-425c-9d75-49699aadc898");
            insertIntrusionRevisionIntoDatabase(customDefaultIntrusionPolicy, insertIntrusionRevisionsStatement);
            insertIntrusionRevisionsStatement.addBatch();

            insertIntrusionRevisionsStatement.executeBatch();
            insertIntrusionRevisionsStatement.clearBatch();

            //commit the connection
            connection.commit();
            logger.info("Successfully committed revisions Table in DB file : " + sqliteFile);
        } catch (SQLException e) {
            logger.error("Exception occured while creating/inserting revisions table in Db file " + sqliteFile + " : " + e);
            connection.rollback();
            logger.error("Could not commit revisions Table in DB file : " + sqliteFile);
        } finally {
            connection.close();
        }
    }

    private void insertIntrusionRevisionIntoDatabase(IntrusionPolicy intrusionPolicy, PreparedStatement statement) throws SQLException {
        // The same string is bound to both columns, so each policy is stored as its own revision.
        String policyUuidStr = UUIDUtils.toStringForSqliteExport(intrusionPolicy.getUuid());
        statement.setString(1, policyUuidStr);
        statement.setString(2, policyUuidStr);
    }

    public void prepareTables(Connection connection) throws SQLException {
        // IF NOT EXISTS keeps an existing table and its rows, so runs add to the table rather than
        // rebuild it.
        createTable(connection, "CREATE TABLE IF NOT EXISTS revisions (uuid BINARY PRIMARY KEY, revision BINARY)");
    }

    private void createTable(Connection connection, String sql) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.execute();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
