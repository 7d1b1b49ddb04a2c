/*
 * Builds one IntrusionRuleGroup from the current row and is the extractor that
 * IntrusionRuleGroupMetaRowMapperSnort3 runs on group rows. After the plain columns and the
 * contained_rules set, a non-null children column yields child groups. Otherwise the default and
 * override security levels are read, and hasColumn lets queries leave those columns out.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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
public class IntrusionPolicyGroupsResultSetExtractorSnort3 implements ResultSetExtractor<IntrusionRuleGroup> {

    @Override
    public IntrusionRuleGroup extractData(ResultSet rs) throws SQLException, DataAccessException {
        final IntrusionRuleGroup ruleGroup = new IntrusionRuleGroup();

        ruleGroup.setDescription(rs.getString("description"));
        ruleGroup.setName(rs.getString("name"));
        ruleGroup.setUuid(rs.getString("id"));
        ruleGroup.setVersion(rs.getString("version"));
        // system_defined must hold an integer string; 1 means system defined and any other number
        // means not.
        ruleGroup.setIsSystemDefined(Integer.parseInt(rs.getString("system_defined")) == 1 ? true : false);

        // A TreeSet sorts and drops duplicates, and StringTokenizer skips empty pieces, so
        // "r2,r1,,r2" gives [r1, r2]; an empty or NULL column leaves the set empty rather than
        // null.
        final SortedSet<String> containedRules = new TreeSet<>();
        final String rules = rs.getString("contained_rules");
        if (!StringUtils.isEmpty(rules) && !rs.wasNull()) {
            final StringTokenizer rule = new StringTokenizer(rules, ",");
            while (rule.hasMoreTokens()) {
                containedRules.add(rule.nextToken());
            }
        }
        ruleGroup.setContainedRules(containedRules);

        String childGroupsResult = rs.getString("children");
        if (!rs.wasNull() && childGroupsResult != null) {
            final List<IntrusionRuleGroup> childGroups = new ArrayList<>();
            final String children = rs.getString("children");
            final StringTokenizer childs = new StringTokenizer(children, ",");
            while (childs.hasMoreTokens()) {
                final IntrusionRuleGroup childGroup = new IntrusionRuleGroup();
                // Each child token is an id and a name split on a space, e.g. "g7 Malware" gives
                // uuid g7 and name Malware; children are always marked system defined.
                String[] childDetails = (childs.nextToken()).split(" ");
                childGroup.setUuid(childDetails[0]);
                childGroup.setName(childDetails[1]);
                childGroup.setIsSystemDefined(true);
                childGroups.add(childGroup);
            }
            ruleGroup.setChildGroups(childGroups);
        } else {
            // Only groups without children reach this branch, so only they get security levels and
            // get no child list.
            ruleGroup.setChildGroups(null);
            if (hasColumn(rs, "default_sec_level")) {
                String securityLevelResult = rs.getString("default_sec_level");
                if (!rs.wasNull() && (null!= securityLevelResult)) {
                    ruleGroup.setDefaultSecurityLevel(SecurityLevel.get(rs.getInt("default_sec_level")));
                }
            } else {
                ruleGroup.setDefaultSecurityLevel(null);
            }

            if (hasColumn(rs, "override_sec_level")) {
                // getInt returns 0 for SQL NULL, so wasNull decides whether an override exists; a
                // NULL leaves the override unset.
                int overrideSecLevel = rs.getInt("override_sec_level");
                if (!rs.wasNull()) {
                    ruleGroup.setOverrideSecurityLevel(SecurityLevel.get(overrideSecLevel));
                }
            }
        }
        return ruleGroup;
    }

    /**
     * Compares exact, case-sensitive column names taken from the metadata, whose indexes run from
     * 1 to the column count.
     */
    private static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columns = rsmd.getColumnCount();
        for (int i = 1; i <= columns; i++) {
            if (columnName.equals(rsmd.getColumnName(i))) {
                return true;
            }
        }
        return false;
    }

}
