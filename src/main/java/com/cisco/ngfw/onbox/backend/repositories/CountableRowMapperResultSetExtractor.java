package com.cisco.ngfw.onbox.backend.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * Maps the rows of a result set, except for a row carrying a non-null
 * "count" column, whose value is kept and exposed through {@link #getCount()}.
 *
 */
public class CountableRowMapperResultSetExtractor<T> extends RowMapperResultSetExtractor<T> {
    private int count;
    private final int rowsExpected;
    private final RowMapper<T> rowMapper;

    public CountableRowMapperResultSetExtractor(RowMapper<T> rowMapper, int limit) {
        super(rowMapper, limit);
        this.rowsExpected = limit;
        this.rowMapper = rowMapper;
    }

    @Override
    public List<T> extractData(ResultSet rs) throws SQLException {
        // The limit only presizes the list; it does not cap how many rows are read.
        List<T> results = new ArrayList<T>(rowsExpected);
        for (int rowNum = 0; rs.next(); rowNum++) {
            // A row with a non-null count is taken as the total-count row and is never mapped. If
            // several such rows appear, the last one wins.
            String count = rs.getString("count");
            if (!rs.wasNull() && count != null) {
                this.count = rs.getInt("count");
                continue;
            }
            results.add(rowMapper.mapRow(rs, rowNum));
        }
        return results;
    }

    /**
     * Returns 0 until extractData has seen a count row.
     */
    public int getCount() {
        return count;
    }
}
