/*
 * Defines string constants naming database columns, grouped into nested holder classes for audit
 * events, audit entity changes, Snort3 signatures, intrusion policies, their rule groups, and
 * custom rule groups with their actions. Code that builds or reads SQL refers to these constants
 * statically, so each column name is spelled in one place. Most holders have a private
 * constructor, but the two custom rule group holders do not and keep Java's default public
 * constructor.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.util;

public class Columns {

  private Columns() {
    // Private Constructor will prevent the instantiation of this class directly
  }

  public static class AuditEvent {
    public static final String EVENT_KIND = "event_kind";
    public static final String EVENT_CLASS = "event_class";
    public static final String TIMESTAMP = "timestamp";
    public static final String USERNAME = "username";
    public static final String SOURCE_IP = "source_ip";
    public static final String ENTITY_ID = "entity_id";
    public static final String ENTITY_NAME = "entity_name";
    public static final String ENTITY_KIND = "entity_kind";
    /**
     * PAYLOAD is stored under the column json_payload, so the constant name does not match the
     * column.
     */
    public static final String PAYLOAD = "json_payload";

    public static final String ID = "id";

    private AuditEvent() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }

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
     * Change-kind strings rather than column names; the three differ only in their add, remove or
     * update segment.
     */
    public static final String ADD_CHANGE_TYPE_VALUE = "audit_entity_add_change";
    public static final String REMOVE_CHANGE_TYPE_VALUE = "audit_entity_remove_change";
    public static final String UPDATE_CHANGE_TYPE_VALUE = "audit_entity_update_change";

    private AuditEntityChange() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }

  /**
   * In this holder ID is the plain id column and a single ACTION column is named, while MESSAGE
   * and REVISION map to the short names msg and rev.
   */
  public static class Snort3Signatures {
    public static final String ID = "id";
    public static final String ACTION = "action";
    public static final String MESSAGE = "msg";
    public static final String GID = "gid";
    public static final String SID = "sid";
    public static final String REVISION = "rev";
    public static final String RULE_TEXT = "rule_text";
    public static final String POLICY_ID = "policy_id";

    private Snort3Signatures() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }

  /**
   * Column names for intrusion policy rows: id, name and description.
   */
  public static class IntrusionPolicyColumns {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    private IntrusionPolicyColumns() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }

  public static class IntrusionPolicyRuleGroupsColumns {
    public static final String ID = "id";
    public static final String VERSION = "version";

    // Group definition fields
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    /**
     * Three separate security level columns, current, default and override, are named so each can
     * be read or written on its own.
     */
    public static final String CURRENT_SEC_LEVEL = "current_sec_level";
    public static final String DEFAULT_SEC_LEVEL = "default_sec_level";
    public static final String OVERRIDE_SEC_LEVEL = "override_sec_level";
    public static final String CHILDREN = "children";
    public static final String SYSTEM_DEFINED = "system_defined";
    public static final String COUNT = "count";
    public static final String INCLUDE = "include";

    // Contained rule fields
    public static final String CONTAINED_RULES = "contained_rules";

    private IntrusionPolicyRuleGroupsColumns() {
      // Private Constructor will prevent the instantiation of this class directly
    }
  }

  /**
   * This holder and the next lack a private constructor, so the implicit public one lets them be
   * instantiated.
   */
  public static class CustomRuleGroupsColumns {
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_NAME = "group_name";
    public static final String PARENT_ID = "parent_id";
    public static final String DESCRIPTION = "description";
  }

  public static class CustomRuleGroupActionsColumns {
    /**
     * The same column name group_id also appears in CustomRuleGroupsColumns, so both holders spell
     * it identically.
     */
    public static final String GROUP_ID = "group_id";
    public static final String IPS_RULE_ID = "ips_rule_id";
    public static final String IPS_RULE_ACTION = "ips_rule_action";
  }
}
