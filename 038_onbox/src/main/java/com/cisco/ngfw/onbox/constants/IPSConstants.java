/*
 * Constants for intrusion policy code: SQL column definitions for per-policy rule and rule-group
 * override tables, the prefix, suffix and version regex for LSP package tar names, two maps from
 * policy slugs to display names, service and method name strings, and two flag names with matching
 * in-memory limits. Every field is public static final, so the class holds no mutable state.
 */
package com.cisco.ngfw.onbox.constants;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Pattern;

public class IPSConstants {
  public static final String NO_RULES_ACTIVE = "No Rules Active";
  public static final String IPS_RULE_OVERRIDES_TABLE_NAME = "ips_rule_overrides";
  public static final String IPS_RULE_GROUP_OVERRIDES_TABLE_NAME = "ips_rule_group_overrides";
  /**
   * The composite key (policy_uuid, gid, sid) allows one override row per rule in each policy, so
   * a second row for the same policy, gid and sid breaks the ips_key constraint.
   */
  public static final String IPS_RULE_OVERRIDES_COLUMNS =
      "policy_uuid BINARY, "
          + "base_policy_uuid BINARY, gid INTEGER, sid INTEGER, rev INTEGER, "
          + "rule_action TEXT, CONSTRAINT ips_key PRIMARY KEY (policy_uuid, gid, sid)";

  /**
   * Keyed on (policy_uuid, group_uuid), this table allows one row per group in each policy; its
   * constraint is also named ips_key, as in the rule table.
   */
  public static final String IPS_RULE_GROUP_OVERRIDES_COLUMNS =
      "policy_uuid BINARY, "
          + "group_uuid BINARY, security_level INTEGER, group_state INTEGER, CONSTRAINT ips_key "
          + "PRIMARY KEY (policy_uuid, group_uuid)";
  public static final String LSP_PREFIX = "lsp";
  public static final String LSP_SUFFIX = "tar";
  /**
   * Group 1 captures two digit runs joined by a dash that follow two dash-separated tokens; for
   * example lsp-rel-100-2.pkg.tar gives 100-2.
   */
  public static final Pattern LSP_VERSION_INFO = Pattern.compile("\\S*-\\S*-(\\d*-\\d*).\\S*.tar");
  /**
   * ImmutableMap.of keeps insertion order and rejects duplicate keys, and get returns null for any
   * slug not listed.
   */
  public static final Map<String, String> SNORT3_NAME_SLUG_TO_POLICY_NAME =
      ImmutableMap.of(
          "max-detect-ips",
          "Maximum Detection",
          "balanced-ips",
          "Balanced Security and Connectivity",
          "no-rules-active",
          "No Rule Active",
          "security-ips",
          "Security Over Connectivity",
          "connectivity-ips",
          "Connectivity Over Security");

  /**
   * Holds the same five display names as the map above, keyed by a different set of slugs.
   */
  public static final Map<String, String> SNORT2EQ_T0_SNORT2NAME =
      ImmutableMap.of(
          "experimental-1",
          "Maximum Detection",
          "balanced-security-and-connectivity",
          "Balanced Security and Connectivity",
          "no-rules-active",
          "No Rule Active",
          "security-over-connectivity",
          "Security Over Connectivity",
          "connectivity-over-security",
          "Connectivity Over Security");
  public static final String IPS_SERVICE_CALL = "IntrusionPolicyService";
  public static final String UPDATE_RULES_METHOD = "updateRules";
  public static final String UPDATE_RULE_METHOD = "updateRule";
  public static final String UPDATE_RULE_GROUP_METHOD = "updateRuleGroup";
  public static final String CREATE_METHOD = "create";
  public static final String DELETE_METHOD = "delete";
  public static final String UPDATE_METHOD = "update";

  public static final String INTRUSION_RULE = "IntrusionRule";
  public static final String INTRUSION_RULE_GROUP = "IntrusionRuleGroup";

  public static final String OVERRIDEN_SIGNATURES = "overridenSignatures";
  public static final String OVERRIDEN_RULE_GROUPS = "overridenRuleGroups";
  public static final String OVERRIDE_RULES = "overrideRules";

  public static final String SNORT_TOGGLE_IN_PROGRESS = "SNORT_TOGGLE_IN_PROGRESS";

  public static final String SQLITE_BACKED_RULES = "SQLITE_BACKED_RULES";
  public static final int IMPORT_MAX_RULES_IN_MEM = 100;

  public static final String SQLITE_BACKED_GROUPS = "SQLITE_BACKED_GROUPS";
  public static final int IMPORT_MAX_GROUPS_IN_MEM = 100;
}
