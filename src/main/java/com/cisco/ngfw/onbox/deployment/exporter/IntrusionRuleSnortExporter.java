/*
 * Writes intrusion rules into the ips_rule table through the JdbcTemplate obtained from
 * SnortDbOperations. Inserts are split into chunks of at most 500 rules. Each chunk becomes one
 * multi-row INSERT OR REPLACE statement, and a PreparedStatementSetter binds its placeholders rule
 * by rule in column order, so a rule whose key already exists replaces the stored row. Deletions
 * and revision resets each run as one JDBC batch, with a single UUID parameter per entry.
 */
package com.cisco.ngfw.onbox.deployment.exporter;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.stereotype.Component;

/**
 * Writes SRU intrusion rules into the ips_rule table of SNORTDB: batched inserts/replacements,
 * deletions and revision resets by rule UUID.
 */
@Component
public class IntrusionRuleSnortExporter {
    /**
     * Caps the rules per statement; each rule adds nine placeholders, so a full chunk binds 4500
     * parameters.
     */
    private static final int MAX_NUMBER_OF_RULES_TO_INSERT_SIMULTANEOUSLY = 500;
    /**
     * The column order here must match the order of the setter calls in
     * prepareStatementSetterForPartition, because binding is purely positional.
     */
    private static final String INSERT_OR_REPLACE_IPS_RULE_SQL_BASE = "INSERT OR REPLACE INTO ips_rule(uuid, uuid_rev, gid, sid, rev, action, category, msg, rule_text) values ";
    /**
     * One tuple per rule, with one placeholder for each of the nine columns named in the base SQL.
     */
    private static final String INTRUSION_RULE_SQL_PARAMS_FORMAT = "(?,?,?,?,?,?,?,?,?)";
    private static final String SEMICOLON = ";";
    private static final String DELETE_IPS_RULE_SQL = "DELETE FROM ips_rule WHERE uuid = ?";
    private static final String ZERO_OUT_REVISION_SQL = "UPDATE ips_rule SET rev=0 WHERE uuid = ?";

    private SnortDbOperations snortDbOperations;

    protected IntrusionRuleSnortExporter(final SnortDbOperations snortDbOperations) {
        this.snortDbOperations = snortDbOperations;
    }

    public void insertOrUpdateRuleData(final List<IntrusionRule> intrusionRules) throws DataAccessException {
        // Lists.partition yields consecutive views of at most 500 rules, so 1201 rules give chunks
        // of 500, 500 and 201, which means three statements; an empty list yields no chunks and no
        // SQL.
        final List<List<IntrusionRule>> partitionList = Lists.partition(intrusionRules, MAX_NUMBER_OF_RULES_TO_INSERT_SIMULTANEOUSLY);
        // Each chunk is a separate update call, so an exception on a later chunk stops the loop
        // after the earlier chunks have already been sent.
        partitionList.forEach(this::executeInsertForPartition);
    }

    public void removeRuleData(final List<String> ruleUuids) throws DataAccessException {
        final JdbcTemplate jdbcTemplate = snortDbOperations.getTemplate();

        final List<Object[]> queryParams = ruleUuids.stream().map(uuid -> new Object[] { uuid }).collect(Collectors.toList());
        jdbcTemplate.batchUpdate(DELETE_IPS_RULE_SQL, queryParams);
    }

    /**
     * Keeps the rows and only sets their rev to 0; a UUID with no matching row changes nothing.
     */
    public void zeroOutRevisionRuleData(final List<String> ruleUuids) throws DataAccessException {
        final JdbcTemplate jdbcTemplate = snortDbOperations.getTemplate();

        final List<Object[]> queryParams = ruleUuids.stream().map(uuid -> new Object[] { uuid }).collect(Collectors.toList());
        jdbcTemplate.batchUpdate(ZERO_OUT_REVISION_SQL, queryParams);
    }

    private void executeInsertForPartition(final List<IntrusionRule> intrusionRulesList) {
        // Fails with IllegalArgumentException above 500 rules; chunks from insertOrUpdateRuleData
        // never exceed this.
        Preconditions.checkArgument(intrusionRulesList.size() <= MAX_NUMBER_OF_RULES_TO_INSERT_SIMULTANEOUSLY, "The number of '%s's to insert simultaneously should not exceed '%s' inclusively. Actual: '%s'", IntrusionRule.class.getSimpleName(), MAX_NUMBER_OF_RULES_TO_INSERT_SIMULTANEOUSLY, intrusionRulesList.size());

        final StringBuilder sqlToExecuteBuilder = new StringBuilder(INSERT_OR_REPLACE_IPS_RULE_SQL_BASE);
        // For three rules this builds the base SQL followed by three placeholder tuples joined by
        // ", " and a closing semicolon, giving 27 placeholders for the setter to fill.
        final String sqlToExecute = Joiner.on(", ").appendTo(sqlToExecuteBuilder, Collections.nCopies(intrusionRulesList.size(), INTRUSION_RULE_SQL_PARAMS_FORMAT)).append(SEMICOLON).toString();

        snortDbOperations.getTemplate().update(sqlToExecute, prepareStatementSetterForPartition(intrusionRulesList));
    }

    private PreparedStatementSetter prepareStatementSetterForPartition(final List<IntrusionRule> partition) {
        return ps -> {
            // JDBC indexes start at 1 and keep counting across rules, so rule k (counting from 0)
            // fills indexes 9k+1 to 9k+9; the second rule starts at 10.
            int parameterIndex = 1;
            for (final IntrusionRule intrusionRule : partition) {
                ps.setString(parameterIndex++, intrusionRule.getUuid());
                ps.setString(parameterIndex++, intrusionRule.getRevisionUuid());
                ps.setInt(parameterIndex++, intrusionRule.getGid());
                ps.setInt(parameterIndex++, intrusionRule.getSid());
                ps.setInt(parameterIndex++, intrusionRule.getRevision());
                ps.setString(parameterIndex++, intrusionRule.getAction());
                ps.setString(parameterIndex++, intrusionRule.getCategory());
                ps.setString(parameterIndex++, intrusionRule.getMsg());
                ps.setString(parameterIndex++, intrusionRule.getRuleData());
            }
        };
    }
}
