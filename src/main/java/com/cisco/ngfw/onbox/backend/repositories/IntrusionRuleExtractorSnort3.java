/*
 * Maps the current row of a rule query onto a new IntrusionRule, turning integer action codes into
 * IntrusionRuleState values through a lookup map given at construction. With the compressed flag
 * set, the rule gets only identity, actions, gid, sid, revision, system flag and version.
 * Otherwise message, rule text and group names are read too, so those columns need to exist only
 * when compressed is false.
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

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * This is a result set extractor class
 */
public class IntrusionRuleExtractorSnort3 implements ResultSetExtractor<IntrusionRule> {

    /**
     * Keyed by the integer action code stored in the row; a code with no entry yields a null
     * state.
     */
    private Map<Integer, IntrusionRuleState> actionLookUpMap;
    // When set, msg, rule text and group names are not read.
    private boolean compressed;
    
    public IntrusionRuleExtractorSnort3(Map<Integer, IntrusionRuleState> actionLookUpMap, boolean compressed) {
        this.actionLookUpMap = actionLookUpMap;
        this.compressed = compressed;
    }

    @Override
    public IntrusionRule extractData(ResultSet rs) throws SQLException, DataAccessException {
        final IntrusionRule rule = new IntrusionRule();

        rule.setUuid(rs.getString("rule_id"));
        rule.setName(rs.getString("rule_name"));
        // A NULL default_action is read as 0 by getInt and looked up under key 0.
        rule.setDefaultState(actionLookUpMap.get(rs.getInt("default_action")));
        int overriddenAction = rs.getInt("overridden_action");
        // wasNull tells a NULL override apart from a real code 0, so a rule with no override keeps
        // its override state unset.
        if (!rs.wasNull()) {
            rule.setOverrideState(actionLookUpMap.get(overriddenAction));
        }
        rule.setGid(rs.getInt("gid"));
        rule.setSid(rs.getInt("sid"));
        rule.setRevision(rs.getInt("rev"));
        rule.setIsSystemDefined(rs.getBoolean("system_defined"));
        rule.setVersion(rs.getString("version"));
        
        if(!this.compressed) {
            rule.setMsg(rs.getString("msg"));
            rule.setRuleData(rs.getString("rule_text"));
            
            final SortedSet<String> groupNames = new TreeSet<>();
            final String groups = rs.getString("group_name");
            if (!StringUtils.isEmpty(groups) && !rs.wasNull()) {
                final StringTokenizer group = new StringTokenizer(groups, ",");
                while (group.hasMoreTokens()) {
                    groupNames.add(group.nextToken());
                }
                rule.setGroupNames(groupNames);
            }
        }

        return rule;
    }
}
