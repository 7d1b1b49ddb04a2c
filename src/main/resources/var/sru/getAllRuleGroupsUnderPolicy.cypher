-- The rule groups of a policy: those of the Snort 3 rule package (LSPDB) and the custom ones, each
-- with its rules, its child groups ("id name") and its security levels: the base policy's
-- (default), the policy's override and the current one; and a first row with their count
-- (IntrusionRuleGroupFilterQueryComposer fills the placeholders, IntrusionPolicyRepositorySnort3Impl
-- reads the rows). A row is included when it is one of the page's groups; with expanded references
-- their child groups come along, not included.
WITH group_overrides AS (
    SELECT group_uuid_standard AS group_id, security_level FROM ips_rule_group_overrides WHERE policy_uuid = {policy_id}
),
base AS (
    SELECT security_level AS level FROM LSPDB.split_policies WHERE id = {base_policy_id}
),
memberships AS (
    SELECT group_id, ips_rule_id FROM LSPDB.rule_group_actions
    UNION ALL
    SELECT group_id, ips_rule_id FROM rule_group_actions
),
all_groups AS (
    SELECT G.id, G.name, G.parent_id, G.description, G.version, G.system_defined,
           base.level AS default_sec_level, GO.security_level AS override_sec_level,
           COALESCE(GO.security_level, base.level) AS current_sec_level
    FROM (SELECT id, name, parent_id, description, NULL AS version, 1 AS system_defined FROM LSPDB.rule_groups
          UNION ALL
          SELECT group_id, group_name, NULLIF(parent_id, ''), description, version, 0 FROM rule_groups) G
    CROSS JOIN base
    LEFT JOIN group_overrides GO ON GO.group_id = G.id
),
filtered_groups AS (
    SELECT id, name, parent_id, description, default_sec_level, override_sec_level, false AS parent_of_match, current_sec_level
    FROM all_groups
    {filtered_groups}
    {final_groups}
),
groups AS (
    SELECT FG.id, FG.name, max(FG.default_sec_level) AS default_sec_level, max(FG.override_sec_level) AS override_sec_level,
           max(FG.current_sec_level) AS current_sec_level
    FROM filtered_groups FG
    {groups}
    GROUP BY FG.id
),
final_group_ids AS (
    SELECT id FROM groups
    {final_group_ids}
)
SELECT count(*) AS count, NULL AS include, NULL AS id, NULL AS name, NULL AS description, NULL AS version,
       NULL AS system_defined, NULL AS contained_rules, NULL AS children,
       NULL AS default_sec_level, NULL AS override_sec_level, NULL AS current_sec_level
FROM groups
UNION ALL
SELECT NULL, max(AG.id = FGI.id), AG.id, AG.name, AG.description, AG.version, AG.system_defined,
       (SELECT group_concat(M.ips_rule_id) FROM memberships M WHERE M.group_id = AG.id),
       (SELECT group_concat(C.id || ' ' || C.name) FROM all_groups C WHERE C.parent_id = AG.id),
       AG.default_sec_level, AG.override_sec_level, AG.current_sec_level
FROM final_group_ids FGI
{main_join}
GROUP BY AG.id
{main_order}
