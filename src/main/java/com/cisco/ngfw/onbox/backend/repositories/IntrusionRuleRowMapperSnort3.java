/*
 * Adapts a ResultSetExtractor, supplied through the constructor, into a RowMapper by handing it
 * the ResultSet positioned on each row. The extractor must read only the current row, because
 * JdbcTemplate moves the cursor.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class IntrusionRuleRowMapperSnort3 implements RowMapper<IntrusionRule> {

    private ResultSetExtractor<IntrusionRule> extractor;

    public IntrusionRuleRowMapperSnort3(ResultSetExtractor<IntrusionRule> extractor) {
        this.extractor = extractor;
    }

    @Override
    public IntrusionRule mapRow(ResultSet rs, int rowNum) throws SQLException {
        return extractor.extractData(rs);
    }
}
