/*
 * Supplies the map from lowercase client filter keys to auditevents columns; entry order sets the
 * order of clauses and parameters in the built query.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.util.Columns;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

@Component
public class AuditEventsFilterQueryComposer extends FilterQueryComposer {

    @Override
    protected ImmutableMap<String, String> composeClientToDatabaseColumnMap() {
        // Called from the superclass field initialiser, so it uses only static constants; "type"
        // maps to event_kind.
        return ImmutableMap.<String, String>builder()
                .put("type", Columns.AuditEvent.EVENT_KIND)
                .put("entitytype", Columns.AuditEvent.ENTITY_KIND)
                .put("sourceip", Columns.AuditEvent.SOURCE_IP)
                .put("user", Columns.AuditEvent.USERNAME)
                .put("entityid", Columns.AuditEvent.ENTITY_ID)
                .put("name", Columns.AuditEvent.ENTITY_NAME)
                .put("timestamp", Columns.AuditEvent.TIMESTAMP)
                .build();
    }

}
