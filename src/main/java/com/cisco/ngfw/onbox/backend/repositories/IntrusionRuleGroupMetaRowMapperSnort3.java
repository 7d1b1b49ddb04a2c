/*
 * Maps each row to an IntrusionRuleGroupMeta and tells a total-count row, marked by a non-null
 * "count" column, apart from group rows. A count row gives meta with the count, include false and
 * no group; any other row reads its include flag and hands the group columns to
 * IntrusionPolicyGroupsResultSetExtractorSnort3.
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
import org.springframework.stereotype.Component;

@Component("intrusionRuleGroupMetaResultSetExtractorSnort3")
public class IntrusionRuleGroupMetaRowMapperSnort3 implements RowMapper<IntrusionRuleGroupMeta> {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(IntrusionRuleGroupMetaRowMapperSnort3.class);

    private ResultSetExtractor<IntrusionRuleGroup> extractor;

    @Autowired
    public IntrusionRuleGroupMetaRowMapperSnort3() {
        super();
        extractor = new IntrusionPolicyGroupsResultSetExtractorSnort3();
    }

    @Override
    public IntrusionRuleGroupMeta mapRow(ResultSet rs, int rowNum) throws SQLException {
        String count = rs.getString("count");
        // Long.parseLong throws NumberFormatException on a count that is not numeric.
        if (!rs.wasNull() && count != null) {
            return new IntrusionRuleGroupMeta(Long.parseLong(count), false, null);
        } else {
            boolean include = false;
            String includeString = rs.getString("include");
            if (!rs.wasNull() && includeString != null) {
                // include is true only when the value parses to exactly 1, so "0" or "2" give
                // false; a NULL is logged and leaves it false rather than failing the row.
                include = Integer.parseInt(includeString) == 1;
            } else {
                LOGGER.error("unexpected null value for column 'include'");
            }
            IntrusionRuleGroup intrusionRuleGroup = extractor.extractData(rs);

            return new IntrusionRuleGroupMeta(null, include, intrusionRuleGroup);
        }
    }
}
