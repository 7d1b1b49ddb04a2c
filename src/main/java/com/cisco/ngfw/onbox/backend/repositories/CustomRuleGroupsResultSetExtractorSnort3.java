/*
 * Copies four columns of the current row (group_id, group_name, description and version) into a
 * new IntrusionRuleGroup, leaving every other field at its default.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Custom result set extractor to map the rule group attributes to the corresponding
 * IntrusionRuleGroup object.
 */
public class CustomRuleGroupsResultSetExtractorSnort3 implements ResultSetExtractor<IntrusionRuleGroup> {

    public CustomRuleGroupsResultSetExtractorSnort3() {}

    @Override
    public IntrusionRuleGroup extractData(ResultSet rs) throws SQLException, DataAccessException {
        final IntrusionRuleGroup ruleGroup = new IntrusionRuleGroup();
        ruleGroup.setUuid(rs.getString("group_id"));
        ruleGroup.setName(rs.getString("group_name"));
        ruleGroup.setDescription(rs.getString("description"));
        ruleGroup.setVersion(rs.getString("version"));
        return ruleGroup;
    }
}
