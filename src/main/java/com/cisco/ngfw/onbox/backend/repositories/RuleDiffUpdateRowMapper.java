/*
 * RowMapper that passes each row to the ruleDiffUpdateResultSetExtractor bean, producing one
 * field-to-{oldValue, newValue} diff map per updated rule row.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component("ruleDiffUpdateRowMapper")
public class RuleDiffUpdateRowMapper implements RowMapper<Map<String, Map<String, String>>> {

    /**
     * Injected by bean name, which selects RuleDiffUpdateResultSetExtractor as the extractor
     * behind every row.
     */
    @Autowired
    @Qualifier("ruleDiffUpdateResultSetExtractor")
    private ResultSetExtractor<Map<String, Map<String, String>>> extractor;

    @Override
    public Map<String, Map<String, String>> mapRow(ResultSet rs, int rowNum) throws SQLException {
        return extractor.extractData(rs);
    }
}
