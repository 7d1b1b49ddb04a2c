/*
 * Maps the current row of a rule query onto a new IntrusionRule: identity, gid, sid, revision,
 * system flag, version, message and rule text. It adds a sorted set of group names split from the
 * comma-separated group_name column.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * This is a result set extractor class
 * 
 * @see ResultSetExtractor
 */
public class IntrusionRuleExtractor implements ResultSetExtractor<IntrusionRule> {

    @Override
    public IntrusionRule extractData(ResultSet rs) throws SQLException, DataAccessException {
        final IntrusionRule rule = new IntrusionRule();

        rule.setUuid(rs.getString("rule_id"));
        rule.setName(rs.getString("rule_name"));
        // JDBC getInt gives 0 and getBoolean gives false for SQL NULL, so missing gid, sid, rev or
        // system_defined values arrive as 0 or false.
        rule.setGid(rs.getInt("gid"));
        rule.setSid(rs.getInt("sid"));
        rule.setRevision(rs.getInt("rev"));
        rule.setIsSystemDefined(rs.getBoolean("system_defined"));
        rule.setVersion(rs.getString("version"));
        rule.setMsg(rs.getString("msg"));
        rule.setRuleData(rs.getString("rule_text"));

        final SortedSet<String> groupNames = new TreeSet<>();
        final String groups = rs.getString("group_name");
        if (!StringUtils.isEmpty(groups) && !rs.wasNull()) {
            final StringTokenizer group = new StringTokenizer(groups, ",");
            while (group.hasMoreTokens()) {
                groupNames.add(group.nextToken());
            }
            // Group names are set only when group_name has text; otherwise setGroupNames is never
            // called for this rule.
            rule.setGroupNames(groupNames);
        }

        return rule;
    }
}
