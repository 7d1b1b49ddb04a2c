/*
 * Adapts a ResultSetExtractor into a RowMapper so that the extractor runs once per row. mapRow
 * ignores rowNum and passes the already positioned result set straight through, so the extractor
 * must not move the cursor.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class IntrusionPolicyRuleGroupsRowMapperSnort3 implements RowMapper<IntrusionRuleGroup> {
	private ResultSetExtractor<IntrusionRuleGroup> extractor;
	public IntrusionPolicyRuleGroupsRowMapperSnort3(ResultSetExtractor<IntrusionRuleGroup> extractor){
		this.extractor = extractor;
	}

	@Override
	public IntrusionRuleGroup mapRow(ResultSet rs, int rowNum) throws SQLException {
        return extractor.extractData(rs);
	}
}
