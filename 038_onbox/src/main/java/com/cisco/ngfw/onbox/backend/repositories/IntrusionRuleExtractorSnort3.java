/*
 * Maps the current row to an IntrusionRule and turns numeric action codes into IntrusionRuleState
 * values through the lookup map given at construction. With compressed set, only the id, name,
 * states, gid, sid and revision are filled; otherwise the message, rule text and group names are
 * filled too.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class IntrusionRuleExtractorSnort3 implements ResultSetExtractor<IntrusionRule> {
    private Map<Integer, IntrusionRuleState> actionLookUpMap;
    private boolean compressed;

    public IntrusionRuleExtractorSnort3(Map<Integer, IntrusionRuleState> actionLookUpMap, boolean compressed){
        this.actionLookUpMap = actionLookUpMap;
        this.compressed = compressed;
    }

    @Override
    public IntrusionRule extractData(ResultSet rs) throws SQLException, DataAccessException {
        IntrusionRule rule = new IntrusionRule();
        rule.setUuid(rs.getString("rule_id"));
        rule.setName(rs.getString("rule_name"));
        // Map.get returns null for a code the map lacks, so the default state can come out null.
        rule.setDefaultState(actionLookUpMap.get(rs.getInt("default_action")));
        int overriddenAction = rs.getInt("overridden_action");
        // getInt returns 0 for SQL NULL, so wasNull decides whether an override exists, and it
        // stays unset when there is none.
        if (!rs.wasNull()) {
            rule.setOverrideState(actionLookUpMap.get(overriddenAction));
        }
        rule.setGid(rs.getInt("gid"));
        rule.setSid(rs.getInt("sid"));
        rule.setRevision(rs.getInt("rev"));
        if(!compressed){
            rule.setMsg(rs.getString("msg"));
            rule.setRuleData(rs.getString("rule_text"));
            SortedSet<String> groupNames = new TreeSet<>();
            String groups = rs.getString("group_name");
            // group_name holds comma-separated names; the TreeSet sorts them and drops repeats, so
            // "b,a,b" becomes {a, b}.
            StringTokenizer group = new StringTokenizer(groups, ",");
            while (group.hasMoreTokens()) {
                groupNames.add(group.nextToken());
            }
            rule.setGroupNames(groupNames);
        }
        return rule;
    }
}
