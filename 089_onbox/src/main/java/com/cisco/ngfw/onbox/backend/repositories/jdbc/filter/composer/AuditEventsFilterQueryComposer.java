/*
 * Supplies the superclass, through the composeClientToDatabaseColumnMap override, with a fixed
 * lookup from the filter field names a client sends to the column names of the audit event table.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer;

import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

@Component
public class AuditEventsFilterQueryComposer extends FilterQueryComposer {

    @Override
    protected ImmutableMap<String, String> composeClientToDatabaseColumnMap() {
        // Keys are client field names and values are column names; a duplicate key would make
        // build() throw IllegalArgumentException, and "timestamp" maps to itself.
        ImmutableMap<String, String> auditEventColumnMap = new ImmutableMap.Builder<String, String>()
                .put("type", "event_kind")
                .put("entitytype", "entity_kind")
                .put("sourceip", "source_ip")
                .put("user", "username")
                .put("entityid", "entity_id")
                .put("name", "entity_name")
                .put("timestamp", "timestamp")
                .build();

        return auditEventColumnMap;
    }
}
