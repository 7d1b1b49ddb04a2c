/*
 * Adapts a ResultSetExtractor to a RowMapper: every mapRow call passes the whole ResultSet to the
 * extractor and ignores rowNum.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class IntrusionRuleGroupRowMapperSnort3 implements RowMapper<IntrusionRuleGroup>  {

	private ResultSetExtractor<IntrusionRuleGroup> extractor;

	public IntrusionRuleGroupRowMapperSnort3(ResultSetExtractor<IntrusionRuleGroup> extractor) {
		this.extractor = extractor;
	}

	@Override
	public IntrusionRuleGroup mapRow(ResultSet rs, int rowNum) throws SQLException {
		return extractor.extractData(rs);
	}

}
