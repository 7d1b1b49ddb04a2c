/*
 * Collects string constants that name database columns, grouped into nested holder classes for
 * audit events, audit entity changes and Snort3 signatures. Code that builds or reads SQL refers
 * to these constants statically, so each column name is spelled in one place. Every holder, like
 * the outer class, has a private constructor, so none can be instantiated from other classes.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

public class Columns {

  private Columns() {
    // Private Constructor will prevent the instantiation of this class directly
  }

  /**
   * Column names for audit event rows; note that PAYLOAD maps to the column json_payload, not
   * payload.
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
    public static final String PAYLOAD = "json_payload";

    public static final String ID = "id";

    private AuditEvent() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }

  /**
   * Column names for audit entity change rows, followed by the change-kind strings below.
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
    public static final String MAP_UPDATED = "map_updated";

    public static final String ID = "id";
    public static final String TYPE = "type";

    /**
     * These three are not column names but change-kind strings; they differ only in their add,
     * remove or update segment.
     */
    public static final String ADD_CHANGE_TYPE_VALUE = "audit_entity_add_change";
    public static final String REMOVE_CHANGE_TYPE_VALUE = "audit_entity_remove_change";
    public static final String UPDATE_CHANGE_TYPE_VALUE = "audit_entity_update_change";

    private AuditEntityChange() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }

  /**
   * Constant names and column names differ here: ID maps to rule_id, NAME to rule_name, MESSAGE to
   * msg, REVISION to rev, and the plural GROUP_NAMES to the singular group_name.
   */
  public static class Snort3Signatures {
    public static final String ID = "rule_id";
    public static final String NAME = "rule_name";
    public static final String DEFAULT_ACTION = "default_action";
    public static final String OVERRIDDEN_ACTION = "overridden_action";
    public static final String CURRENT_ACTION = "current_action";
    public static final String MESSAGE = "msg";
    public static final String GID = "gid";
    public static final String SID = "sid";
    public static final String REVISION = "rev";
    public static final String RULE_TEXT = "rule_text";
    public static final String POLICY_ID = "policy_id";
    public static final String GROUP_NAMES = "group_name";
    public static final String SYSTEM_DEFINED = "system_defined";
    public static final String VERSION = "version";

    private Snort3Signatures() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }
}
