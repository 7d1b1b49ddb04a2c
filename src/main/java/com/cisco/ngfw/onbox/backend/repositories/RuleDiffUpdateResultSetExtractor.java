/*
 * Turns one row holding OLD_ and NEW_ prefixed rule columns into a map from field name to an
 * {oldValue, newValue} pair. The row is read into two IntrusionRule objects, which are then
 * compared field by field. The uuid, kind, name and rev entries are always present, while gid,
 * sid, ruleData and msg appear only when their old and new values differ. A caller can therefore
 * tell which of those four fields changed from which keys are present.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

@Component("ruleDiffUpdateResultSetExtractor")
public class RuleDiffUpdateResultSetExtractor implements ResultSetExtractor<Map<String, Map<String, String>>> {

    @Override
    public Map<String, Map<String, String>> extractData(ResultSet rs) throws SQLException, DataAccessException {
        IntrusionRule oldRule = new IntrusionRule();
        IntrusionRule newRule = new IntrusionRule();
        Map<String, Map<String, String>> diff = new HashMap<>();

        oldRule.setGid(rs.getInt("OLD_gid"));
        oldRule.setRuleData(rs.getString("OLD_rule_text"));
        oldRule.setSid(rs.getInt("OLD_sid"));
        oldRule.setMsg(rs.getString("OLD_msg"));
        oldRule.setRevision(rs.getInt("OLD_rev"));
        oldRule.setUuid(rs.getString("OLD_id"));

        newRule.setGid(rs.getInt("NEW_gid"));
        newRule.setRuleData(rs.getString("NEW_rule_text"));
        newRule.setSid(rs.getInt("NEW_sid"));
        newRule.setMsg(rs.getString("NEW_msg"));
        newRule.setRevision(rs.getInt("NEW_rev"));
        newRule.setUuid(rs.getString("NEW_id"));

        // Both halves of the uuid, kind and name pairs are read from newRule, so each pair holds
        // the same value twice.
        diff.put("uuid", setOldNewValues(newRule.getUuid(), newRule.getUuid()));
        diff.put("kind", setOldNewValues(newRule.getKind(), newRule.getKind()));
        diff.put("name", setOldNewValues(newRule.getName(), newRule.getName()));
        diff.put("rev", setOldNewValues(oldRule.getRevision().toString(), newRule.getRevision().toString()));

        // Integers are compared as strings after getInt, which maps SQL NULL to 0, so an old NULL
        // and a new 0 count as unchanged.
        if (!StringUtils.equals(oldRule.getGid().toString(), newRule.getGid().toString())) {
            diff.put("gid", setOldNewValues(oldRule.getGid().toString(), newRule.getGid().toString()));
        }
        if (!StringUtils.equals(oldRule.getSid().toString(), newRule.getSid().toString())) {
            diff.put("sid", setOldNewValues(oldRule.getSid().toString(), newRule.getSid().toString()));
        }
        // StringUtils.equals treats two nulls as equal and null versus text as different, so rule
        // text going from NULL to a value is reported.
        if (!StringUtils.equals(oldRule.getRuleData(), newRule.getRuleData())) {
            diff.put("ruleData", setOldNewValues(oldRule.getRuleData(), newRule.getRuleData()));
        }
        if (!StringUtils.equals(oldRule.getMsg(), newRule.getMsg())) {
            diff.put("msg", setOldNewValues(oldRule.getMsg(), newRule.getMsg()));
        }

        return diff;
    }

    /**
     * Builds a new two-entry map for each field; a null value is stored as given.
     */
    private Map<String, String> setOldNewValues(String oldValue, String newValue) {
        Map<String, String> oldNewValues = new HashMap<>();
        oldNewValues.put("oldValue", oldValue);
        oldNewValues.put("newValue", newValue);

        return oldNewValues;
    }
}
