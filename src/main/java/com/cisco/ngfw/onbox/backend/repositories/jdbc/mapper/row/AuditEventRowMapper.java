/*
 * Adapts a Spring JDBC RowMapper to audit events. Each row is handed to the injected
 * AuditEventResultSetExtractor, and whatever it returns is cast to AuditEvent.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.row;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.extractor.AuditEventResultSetExtractor;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Mapper implementation that maps database {@link ResultSet}
 * to {@link AuditEvent}
 *
 */
@Component
public class AuditEventRowMapper implements RowMapper<AuditEvent> {

    @Autowired
    private AuditEventResultSetExtractor extractor;

    @Override
    public AuditEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
        // rowNum is ignored, so the extractor alone decides what is read from the result set. A
        // return value that is not an AuditEvent fails the cast with a ClassCastException.
        return (AuditEvent) extractor.extractData(rs);
    }
}
