/*
 * Builds one IntrusionRule from the current row of a rule diff add/delete query, reading gid, sid,
 * rev, msg, rule_text and rule_id without moving the cursor.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

@Component("ruleDiffAddDeleteResultSetExtractor")
public class RuleDiffAddDeleteResultSetExtractor implements ResultSetExtractor<IntrusionRule> {

    @Override
    public IntrusionRule extractData(ResultSet rs) throws SQLException, DataAccessException {
        IntrusionRule rule = new IntrusionRule();
        // JDBC getInt returns 0 for a SQL NULL, so a missing gid, sid or rev becomes 0.
        rule.setGid(rs.getInt("gid"));
        rule.setRuleData(rs.getString("rule_text"));
        rule.setSid(rs.getInt("sid"));
        rule.setMsg(rs.getString("msg"));
        rule.setRevision(rs.getInt("rev"));
        // The UUID is taken from the rule_id column.
        rule.setUuid(rs.getString("rule_id"));

        return rule;
    }
}
