/*
 * Shared constants for intrusion rule storage and handling: table, index and column definitions
 * for rule, group and override tables, a pattern that reads a version from an LSP package file
 * name, maps from Snort3 slugs and Snort2-equivalent ids to Snort2 base policy names, service and
 * method name strings, and in-memory limits. The class holds no state and no methods, and every
 * field is static final.
 */
package com.cisco.ngfw.onbox.constants;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Pattern;

public class IPSConstants {

    /**
     * Differs from the "No Rule Active" values in the maps below, so the two strings cannot be
     * compared as equal.
     */
    public static final String NO_RULES_ACTIVE = "No Rules Active";

    // The rule override table stores per-policy overrides of system defined rules, keyed by policy, gid and sid
    public static final String IPS_RULE_OVERRIDES_TABLE_NAME = "ips_rule_overrides";
    /**
     * Index for finding the overrides of one rule by gid and sid across all policies.
     */
    public static final String IPS_RULE_OVERRIDES_TABLE_INDEX_GID_SID = "ips_rule_overrides_gid_sid_idx";
    public static final String IPS_RULE_OVERRIDES_TABLE_INDEX_POLICY = "ips_rule_overrides_policy_idx";

    public static final String IPS_RULE_GROUP_OVERRIDES_TABLE_NAME = "ips_rule_group_overrides";
    public static final String IPS_RULE_GROUP_OVERRIDES_TABLE_INDEX_GROUP = "ips_rule_group_overrides_group_uuid_idx";
    public static final String IPS_RULE_GROUP_OVERRIDES_TABLE_INDEX_POLICY = "ips_rule_group_overrides_policy_idx";


    /**
     * The primary key allows one override row per policy, gid and sid, so a second row for the
     * same rule in the same policy conflicts with the first.
     */
    public static final String IPS_RULE_OVERRIDES_COLUMNS = "policy_uuid BINARY, base_policy_uuid BINARY, gid INTEGER, sid INTEGER, rev INTEGER, rule_action TEXT, CONSTRAINT ips_key PRIMARY KEY (policy_uuid, gid, sid)";
    /**
     * One row per policy and group, keyed on policy_uuid and group_uuid.
     */
    public static final String IPS_RULE_GROUP_OVERRIDES_COLUMNS = "policy_uuid BINARY, group_uuid BINARY, group_uuid_standard BINARY, security_level INTEGER, group_state INTEGER, CONSTRAINT ips_key PRIMARY KEY (policy_uuid, group_uuid)";

    public static final String LSP_PREFIX = "lsp";

    public static final String LSP_SUFFIX = "tar";

    /**
     * Group 1 captures two digit runs joined by a hyphen, after two hyphen-ended non-space runs;
     * the unescaped dots match any character. For example, "lsp-x-12-34.y.tar" yields "12-34".
     */
    public static final Pattern LSP_VERSION_INFO = Pattern.compile("\\S*-\\S*-(\\d*-\\d*).\\S*.tar");

    public static final String CUSTOM_RULE_GROUPS_TABLE_NAME = "rule_groups";
    public static final String CUSTOM_RULE_GROUPS_TABLE_INDEX = "rule_groups_idx";
    /**
     * Every column is NOT NULL and group_id is the key, so each custom group needs a parent id, a
     * description and a version.
     */
    public static final String CUSTOM_RULE_GROUPS_COLUMNS = "group_id TEXT NOT NULL PRIMARY KEY, group_name TEXT NOT NULL, parent_id TEXT NOT NULL, description TEXT NOT NULL, version TEXT NOT NULL";

    public static final String CUSTOM_RULES_TABLE_NAME = "ips_rules";
    public static final String CUSTOM_RULES_TABLE_INDEX_SID = "ips_rules_sid_idx";
    public static final String CUSTOM_RULES_TABLE_INDEX_GID = "ips_rules_gid_idx";
    public static final String CUSTOM_RULES_TABLE_INDEX_ID = "ips_rules_id_idx";
    /**
     * Only id is unique in the schema; gid and sid are indexed separately but not constrained, and
     * reference is the only nullable column.
     */
    public static final String CUSTOM_RULES_COLUMNS = "id TEXT NOT NULL PRIMARY KEY, gid INTEGER NOT NULL, sid INTEGER NOT NULL, rule_text TEXT NOT NULL, msg TEXT NOT NULL, rev_uuid TEXT NOT NULL, rev INTEGER NOT NULL, version TEXT NOT NULL, action TEXT NOT NULL, reference TEXT";

    public static final String CUSTOM_RGA_TABLE_NAME = "rule_group_actions";
    public static final String CUSTOM_RGA_TABLE_INDEX_RULE = "rule_group_actions_rule_idx";
    public static final String CUSTOM_RGA_TABLE_INDEX_GROUP = "rule_group_actions_group_idx";
    /**
     * Keyed on the group and rule pair, so a rule may join many groups but appears once in each,
     * with its own action and security levels there.
     */
    public static final String CUSTOM_RGA_COLUMNS = "group_id TEXT NOT NULL, ips_rule_id TEXT NOT NULL, ips_rule_action INTEGER NOT NULL, sec_levels INTEGER NOT NULL, PRIMARY KEY (group_id, ips_rule_id)";

    public static final String CUSTOM_RULE_META_TABLE_NAME = "custom_ips_rule_metadata";
    /**
     * No primary key is declared, and every column except rule_id may be null.
     */
    public static final String CUSTOM_RULE_META_COLUMNS = "rule_id TEXT NOT NULL, checks TEXT, sets TEXT, services TEXT";
    // Snort3 nameSlug to Snort2 equivalent policy name
    public static final Map<String, String> SNORT3_NAME_SLUG_TO_POLICY_NAME = ImmutableMap.of(
            "max-detect-ips-IPS", "Maximum Detection",
            "balanced-ips-IPS", "Balanced Security and Connectivity",
            "no-rules-active-IPS", "No Rule Active",
            "security-ips-IPS", "Security Over Connectivity",
            "connectivity-ips-IPS", "Connectivity Over Security");

    // Snort2 equivalent base policy id to Snort2 basePolicy name
    public static final Map<String, String> SNORT2EQ_T0_SNORT2NAME = ImmutableMap.of(
            "experimental-1", "Maximum Detection",
            "balanced-security-and-connectivity", "Balanced Security and Connectivity",
            "no-rules-active", "No Rule Active",
            "security-over-connectivity", "Security Over Connectivity",
            "connectivity-over-security", "Connectivity Over Security");

    /**
     * Service and method names, kept as strings so they can be compared against names carried in
     * requests or records.
     */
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
    /**
     * Row count at which imported rules are held in memory, next to the SQLITE_BACKED_RULES flag
     * name above.
     */
    public static final int IMPORT_MAX_RULES_IN_MEM = 100;
    public static final String SQLITE_BACKED_GROUPS = "SQLITE_BACKED_GROUPS";
    public static final int IMPORT_MAX_GROUPS_IN_MEM = 100;
    /**
     * Declared as long, unlike the two int import limits above.
     */
    public static final long MAX_NUMBER_OF_RULES_IN_MEMORY = 500;
    public static final String DEPLOYED = "DEPLOYED_";
}
