-- The intrusion rules of a policy: the custom rules and those of the Snort 3 rule package (LSPDB),
-- each with the names of its rule groups, its default action in the base policy, the policy's
-- override and its current action, and a first row with their count unless the caller leaves it
-- out (IntrusionPolicyRepositorySnort3Impl). A rule's action in a group is the group's action when
-- the group's security level (the policy's override of the group, else the base policy's level)
-- is one of the group's levels (sec_levels, bit N-1 for level N), else disabled; a rule in several
-- groups takes the highest. Its ?, in order: the policy twice, the rule filter's values, the base
-- policy, the rule filter's values, the action filter's values twice.
-- Its %s, in order: the group filter (RGA), the rule filter (IR), the same two again, the action
-- filter (HAVING) twice, ORDER BY with LIMIT and OFFSET, the final SELECT, ORDER BY alone.
WITH rule_overrides AS (
    SELECT O.gid, O.sid, A.value AS action
    FROM ips_rule_overrides O JOIN LSPDB.ips_actions A ON A.name = O.rule_action
    WHERE O.policy_uuid = ?
),
group_overrides AS (
    SELECT group_uuid_standard AS group_id, security_level FROM ips_rule_group_overrides WHERE policy_uuid = ?
),
custom_rules AS (
    SELECT IR.*, RGA.group_id, RGA.ips_rule_action, RGA.sec_levels, G.group_name
    FROM (SELECT id, gid, sid, rev, msg, rule_text, gid || ':' || sid AS rule_name, 0 AS system_defined, version
          FROM ips_rules) IR
    JOIN rule_group_actions RGA ON RGA.ips_rule_id = IR.id
    %s
    JOIN (SELECT group_id, group_name FROM rule_groups) G ON G.group_id = RGA.group_id
    %s
),
base AS (
    SELECT security_level AS level, (SELECT value FROM LSPDB.ips_actions WHERE name = 'disabled') AS disabled
    FROM LSPDB.split_policies WHERE id = ?
),
package_rules AS (
    SELECT IR.*, RGA.group_id, RGA.ips_rule_action, RGA.sec_levels, G.group_name
    FROM (SELECT id, gid, sid, rev, msg, rule_text, gid || ':' || sid AS rule_name, 1 AS system_defined, NULL AS version
          FROM LSPDB.ips_rules) IR
    JOIN LSPDB.rule_group_actions RGA ON RGA.ips_rule_id = IR.id
    %s
    JOIN (SELECT id AS group_id, name AS group_name FROM LSPDB.rule_groups) G ON G.group_id = RGA.group_id
    %s
),
group_actions AS (
    SELECT R.*,
           CASE WHEN base.level > 0 AND (R.sec_levels & (1 << (base.level - 1))) != 0
                THEN R.ips_rule_action ELSE base.disabled END AS group_default_action,
           CASE WHEN COALESCE(GO.security_level, base.level) > 0
                     AND (R.sec_levels & (1 << (COALESCE(GO.security_level, base.level) - 1))) != 0
                THEN R.ips_rule_action ELSE base.disabled END AS group_current_action,
           RO.action AS overridden_action
    FROM (SELECT * FROM custom_rules UNION ALL SELECT * FROM package_rules) R
    CROSS JOIN base
    LEFT JOIN group_overrides GO ON GO.group_id = R.group_id
    LEFT JOIN rule_overrides RO ON RO.gid = R.gid AND RO.sid = R.sid
),
rules AS (
    SELECT id AS rule_id, rule_name, group_concat(DISTINCT group_name) AS group_name, max(group_default_action) AS default_action,
           gid, sid, rev, msg, rule_text, overridden_action, COALESCE(overridden_action, max(group_current_action)) AS current_action,
           system_defined, version
    FROM group_actions WHERE system_defined = 0 GROUP BY id
    %s
    UNION ALL
    SELECT id AS rule_id, rule_name, group_concat(DISTINCT group_name) AS group_name, max(group_default_action) AS default_action,
           gid, sid, rev, msg, rule_text, overridden_action, COALESCE(overridden_action, max(group_current_action)) AS current_action,
           system_defined, version
    FROM group_actions WHERE system_defined = 1 GROUP BY id
    %s
),
attach_group_name AS (
    SELECT * FROM rules
    %s
)
%s
%s
