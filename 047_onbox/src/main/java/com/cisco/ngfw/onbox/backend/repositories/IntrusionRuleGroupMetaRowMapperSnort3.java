/*
 * Turns each row of an intrusion rule group query into an IntrusionRuleGroupMeta, where a row
 * carries either a total in its count column or one group's data. Count rows give a meta holding
 * only the parsed count, and other rows read the include flag and pass the same row to an
 * IntrusionPolicyGroupsResultSetExtractorSnort3 to build the group.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupMeta;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class IntrusionRuleGroupMetaRowMapperSnort3 implements RowMapper<IntrusionRuleGroupMeta> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleGroupMetaRowMapperSnort3.class);
    /**
     * Built once per mapper and reused for every row; it reads only the row the cursor is on, so
     * mapRow never moves the cursor.
     */
    private ResultSetExtractor<IntrusionRuleGroup> extractor;

    @Autowired
    public IntrusionRuleGroupMetaRowMapperSnort3() {
        extractor = new IntrusionPolicyGroupsResultSetExtractorSnort3();
    }

    @Override
    public IntrusionRuleGroupMeta mapRow(ResultSet rs, int rowNum) throws SQLException {
        String count = rs.getString("count");
        // A non-null count marks a count row, e.g. "42" becomes a meta with count 42, include
        // false and no group.
        if (!rs.wasNull() && count != null) {   // Row with count set 
            return new IntrusionRuleGroupMeta(Long.parseLong(count), false, null);
        } else {
            boolean include = false;
            String includeString = rs.getString("include");
            if (!rs.wasNull() && includeString != null) {
                // A value that parses to 1 gives true; "0" or any other number gives false, and a
                // NULL keeps false after logging.
                include = Integer.parseInt(includeString) == 1;
            } else {
                LOGGER.error("unexpected null value for column 'include'");
            }
            IntrusionRuleGroup intrusionRuleGroup = extractor.extractData(rs);
            return new IntrusionRuleGroupMeta(null, include, intrusionRuleGroup);
        }
    }
}
