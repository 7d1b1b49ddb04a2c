/*
 * Copies enabled intrusion rules into an ips_rule table of a SQLite file.
 * populateIntrusionRuleTable takes rule node ids, loads the rules from the configuration
 * repository in slices of BATCH_COUNT ids, binds each rule's fields to one prepared insert and
 * executes one JDBC batch per slice. All slices share one transaction, committed only if every
 * slice succeeds and otherwise rolled back.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleTablePopulator {

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Caps both the ids sent to one repository lookup and the rows in one executed batch.
     */
    private static final int BATCH_COUNT = 500;
    private static final String CREATE_IPS_RULE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS ips_rule (uuid BINARY PRIMARY KEY, uuid_rev BINARY, gid INTEGER, sid INTEGER, rev INTEGER, action TEXT, category TEXT, msg TEXT, rule_text TEXT)";
    /**
     * Plain INSERT: a uuid already in the table, such as one from an earlier run on the same file,
     * fails the batch and rolls back the whole run.
     */
    private static final String INSERT_INTO_IPS_RULE_STATEMENT = "INSERT INTO ips_rule(uuid, uuid_rev, gid, sid, rev, action, category, msg, rule_text) values (?,?,?,?,?,?,?,?,?)";
    /**
     * Repository reads are made under the user name system-user.
     */
    private RepositoryParam param = new RepositoryParam().userName("system-user");

    private static Logger logger = LoggerFactory.getLogger(IntrusionRuleTablePopulator.class);

    /**
     * Null or empty input returns before the file is opened. The caller's set is emptied after
     * being copied into a list, so callers must not rely on its contents afterwards. A
     * SQLException is logged and rethrown once the finally block has rolled back.
     */
    public void populateIntrusionRuleTable(Set<Long> completeEnabledIntrusionRulesSet, final String sqliteFile) throws SQLException {

        if (null == completeEnabledIntrusionRulesSet || 0 == completeEnabledIntrusionRulesSet.size()) {
            return;
        }

        final Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;
        try {
            //disable auto-commit
            connection.setAutoCommit(false);

            prepareTables(connection);

            final PreparedStatement insertIpsRuleStatement =
                    connection.prepareStatement(INSERT_INTO_IPS_RULE_STATEMENT);

            int totalNoOfRules = completeEnabledIntrusionRulesSet.size();
            List<Long> completeEnabledIntrusionRulesArrayList = new ArrayList<Long>(completeEnabledIntrusionRulesSet);
            completeEnabledIntrusionRulesSet.clear();
            completeEnabledIntrusionRulesSet = null;

            // With 1,200 ids the counter takes 0, 500 and 1000, giving slices 0–500, 500–1000 and
            // 1000–1200, the last clipped because 1500 exceeds 1200. With exactly 1,000 ids the
            // counter also reaches 1000, where the slice is empty and skipped below.
            for(int arrayCounter = 0; arrayCounter<=totalNoOfRules; arrayCounter+=BATCH_COUNT) {
                List<Long> ruleNodeIdsList = null;
                if (null != completeEnabledIntrusionRulesArrayList && 0 != completeEnabledIntrusionRulesArrayList.size()) {
                    if (arrayCounter + BATCH_COUNT <= totalNoOfRules) {
                        ruleNodeIdsList = new ArrayList<>(completeEnabledIntrusionRulesArrayList.subList(arrayCounter, arrayCounter + BATCH_COUNT));
                    } else {
                        ruleNodeIdsList = new ArrayList<>(completeEnabledIntrusionRulesArrayList.subList(arrayCounter, totalNoOfRules));
                    }
                }
                if (null == ruleNodeIdsList || 0 == ruleNodeIdsList.size()) {
                    continue;
                }

                Collection<IntrusionRule> batchRulesList = configurationEntityRepository.getObjsByIds(IntrusionRule.class, ruleNodeIdsList, param);
                for (IntrusionRule intrusionRule : batchRulesList) {
                    insertRuleIntoDatabase(intrusionRule, insertIpsRuleStatement);
                    insertIpsRuleStatement.addBatch();
                }

                // Each slice is flushed before the next is fetched, so only one slice of rules is
                // held at a time.
                insertIpsRuleStatement.executeBatch();
                insertIpsRuleStatement.clearBatch();
            }

            // Reached only after every slice has executed; any exception leaves success false so
            // the finally block rolls back.
            success = true;
        } catch (SQLException e) {
            logger.error("Exception occured while creating/inserting ips_rule table in Db file " + sqliteFile + " : " + e);
            throw e;
        } finally {
            try {
                if (success) {
                    //commit the connection
                    connection.commit();
                    logger.info("Successfully committed IntrusionRule ips_rule Table in DB file : " + sqliteFile);
                } else {
                    connection.rollback();
                    logger.error("Could not commit IntrusionRule ips_rule Table in DB file : " + sqliteFile);
                }
            } finally {
                // The nested finally closes the connection even if commit or rollback throws.
                connection.close();
            }
        }
    }

    private void insertRuleIntoDatabase(final IntrusionRule intrusionRule,
                                        final PreparedStatement statement) throws SQLException {
        statement.setString( 1, intrusionRule.getUuid());
        statement.setString( 2, (null != intrusionRule.getRevisionUuid() ? intrusionRule.getRevisionUuid() : null));
        statement.setInt( 3, intrusionRule.getGid());
        statement.setInt( 4, intrusionRule.getSid());
        statement.setInt( 5, intrusionRule.getRevision());
        statement.setString( 6, intrusionRule.getAction());
        statement.setString( 7, intrusionRule.getCategory());
        statement.setString( 8, intrusionRule.getMsg());
        statement.setString( 9, intrusionRule.getRuleData());
    }

    public void prepareTables(final Connection connection) throws SQLException {
        createTable(connection, CREATE_IPS_RULE_TABLE_STATEMENT);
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
