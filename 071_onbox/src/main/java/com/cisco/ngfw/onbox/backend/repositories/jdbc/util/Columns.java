/*
 * Holds the column-name strings for the audit-events and entity-changes tables, shared by the
 * schema statements and the filter column map so both use the same names.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.util;

public class Columns {

    private Columns(){}

    /**
     * Used for the auditevents table; the filter map exposes seven of these, while EVENT_CLASS,
     * ENTITY_CLASS, PAYLOAD and ID cannot be filtered on.
     */
    public static class AuditEvent {

        public static final String EVENT_KIND = "event_kind";
        public static final String EVENT_CLASS = "event_class";

        public static final String TIMESTAMP = "timestamp";
        public static final String USERNAME = "username";
        public static final String SOURCE_IP = "source_ip";
        public static final String ENTITY_ID = "entity_id";
        public static final String ENTITY_NAME = "entity_name";
        public static final String ENTITY_KIND = "entity_kind";
        public static final String ENTITY_CLASS = "entity_class";

        public static final String PAYLOAD = "json_payload";
        public static final String ID = "id";
        private AuditEvent() {}
    }

    /**
     * Used for the entitychanges table; ENTITY_ID and ENTITY_NAME share their strings with the
     * AuditEvent ones but name columns of a different table.
     */
    public static class AuditEntityChange {

        public static final String ENTITY_ID = "entity_id";
        public static final String AUDIT_EVENT_ID = "audit_event_id";
        public static final String ENTITY_TYPE = "entity_type";
        public static final String ENTITY_NAME = "entity_name";

        public static final String REFERENCES_ADDED = "references_added";
        public static final String REFERENCES_DELETED = "references_deleted";
        public static final String VALUES_ADDED = "values_added";
        public static final String VALUES_DELETED = "values_deleted";
        public static final String VALUES_UPDATED = "values_updated";

        public static final String ID = "id";
        public static final String TYPE = "type";

        /**
         * Unlike the constants above, these three are not used as column names by the schema SQL.
         */
        public static final String ADD_CHANGE_TYPE_VALUE = "audit_entity_add_change";
        public static final String REMOVE_CHANGE_TYPE_VALUE = "audit_entity_remove_change";
        public static final String UPDATE_CHANGE_TYPE_VALUE = "audit_entity_update_change";

        private AuditEntityChange() {}
    }
}
