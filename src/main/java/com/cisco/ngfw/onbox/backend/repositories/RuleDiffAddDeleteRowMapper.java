/*
 * RowMapper that passes each row to the ruleDiffAddDeleteResultSetExtractor bean, so every row of
 * an added or deleted rules query becomes one IntrusionRule.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component("ruleDiffAddDeleteRowMapper")
public class RuleDiffAddDeleteRowMapper implements RowMapper<IntrusionRule> {

    /**
     * Injected by bean name, which selects RuleDiffAddDeleteResultSetExtractor from among the
     * ResultSetExtractor beans.
     */
    @Autowired
    @Qualifier("ruleDiffAddDeleteResultSetExtractor")
    private ResultSetExtractor<IntrusionRule> extractor;

    @Override
    public IntrusionRule mapRow(ResultSet rs, int rowNum) throws SQLException {
        return extractor.extractData(rs);
    }
}
