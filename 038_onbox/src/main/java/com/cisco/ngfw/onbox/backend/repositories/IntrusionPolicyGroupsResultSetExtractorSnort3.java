/*
 * Builds one IntrusionRuleGroup from the row the result set cursor already points at, and always
 * marks it as system defined. A non-null "children" column is read as comma-separated "id name"
 * tokens, each of which becomes a child group that carries only its uuid and name. When that
 * column is null the group is a leaf, and its default and override security levels are read, but
 * only from columns that hasColumn finds in the result set metadata. The method never calls
 * next(), so the caller positions the cursor.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class IntrusionPolicyGroupsResultSetExtractorSnort3 implements ResultSetExtractor<IntrusionRuleGroup> {

    @Override
    public IntrusionRuleGroup extractData(ResultSet rs) throws SQLException, DataAccessException {
        IntrusionRuleGroup ruleGroup = new IntrusionRuleGroup();
        ruleGroup.setDescription(rs.getString("description"));
        ruleGroup.setName(rs.getString("name"));
        ruleGroup.setUuid(rs.getString("id"));
        ruleGroup.setIsSystemDefined(true);
        String childGroupsResult = rs.getString("children");
        // The null test has to follow the getString call, because wasNull reports on the column
        // that was read last.
        if (!rs.wasNull() && childGroupsResult != null) {
            List<IntrusionRuleGroup> childGroups = new ArrayList<IntrusionRuleGroup>();
            String children = rs.getString("children");
            StringTokenizer childs = new StringTokenizer(children, ",");
            while (childs.hasMoreTokens()) {
                IntrusionRuleGroup childGroup = new IntrusionRuleGroup();
                // Each token must hold an id, a space and then a name; for example, the token "abc
                // Web" gives uuid abc and name Web.
                String[] childDetails = childs.nextToken().split(" ");
                childGroup.setUuid(childDetails[0]);
                childGroup.setName(childDetails[1]);
                childGroups.add(childGroup);
            }
            ruleGroup.setChildGroups(childGroups);
        } else {
            // set ruleGroups to null to denote a leaf rule group
            ruleGroup.setChildGroups(null);
            // Queries that select no default_sec_level column leave a leaf group with a null
            // default level, while a SQL NULL in that column maps to DISABLED.
            if (hasColumn(rs, "default_sec_level")) {
                String sec_lvl = rs.getString("default_sec_level");
                if (!rs.wasNull() && sec_lvl != null) {
                    // The column is read as a string first only to detect NULL, because getInt
                    // returns 0 for NULL.
                    ruleGroup.setDefaultSecurityLevel(SecurityLevel.get(rs.getInt("default_sec_level")));
                } else {
                    ruleGroup.setDefaultSecurityLevel(SecurityLevel.DISABLED);
                }
            } else {
                // security level should always be set on a leaf node
                ruleGroup.setDefaultSecurityLevel(null);
            }

            // The override level is set only when the column exists and holds a non-null value;
            // otherwise the field keeps whatever a new IntrusionRuleGroup starts with.
            if (hasColumn(rs, "override_sec_level")) {
                int overrideSecLevel = rs.getInt("override_sec_level");
                if (!rs.wasNull()) {
                    ruleGroup.setOverrideSecurityLevel(SecurityLevel.get(overrideSecLevel));
                }
            }
        }

        return ruleGroup;
    }

    /**
     * Scans the metadata columns from index 1 through getColumnCount and returns on the first
     * exact, case-sensitive match with getColumnName.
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
