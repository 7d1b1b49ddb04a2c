/*
 * Adapts a Spring JDBC RowMapper to audit entity changes. The result set goes to the injected
 * AuditEntityChangesResultSetExtractor, and its return value is cast to AuditEntityChange.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.row;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.extractor.AuditEntityChangesResultSetExtractor;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Mapper implementation that maps database {@link ResultSet} to {@link AuditEntityChange}
 */
@Component
public class ChangesRowMapper implements RowMapper<AuditEntityChange> {
    @Autowired
    private AuditEntityChangesResultSetExtractor extractor;

    @Override
    public AuditEntityChange mapRow(ResultSet rs, int rowNum) throws SQLException {
        // rowNum is not used; reading columns is left to the extractor. If the extractor returns
        // an object of another type, the cast throws ClassCastException instead of mapping the
        // row.
        return (AuditEntityChange) extractor.extractData(rs);
    }
}
