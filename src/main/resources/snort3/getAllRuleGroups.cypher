-- The rule groups of the Snort 3 rule package (LSPDB) and the custom ones, each with its rules and
-- child groups ("id name"), and a first row with their count (IntrusionRuleGroupRepositoryImpl).
-- Its %s, in order: the WHERE clause, ORDER BY with LIMIT and OFFSET, ORDER BY alone.
WITH all_groups AS (
    SELECT RG.id, RG.name, RG.parent_id, RG.description, NULL AS version, 1 AS system_defined,
           (SELECT group_concat(RGA.ips_rule_id) FROM LSPDB.rule_group_actions RGA WHERE RGA.group_id = RG.id) AS contained_rules
    FROM LSPDB.rule_groups RG
    UNION ALL
    SELECT CRG.group_id, CRG.group_name, NULLIF(CRG.parent_id, ''), CRG.description, CRG.version, 0,
           (SELECT group_concat(RGA.ips_rule_id) FROM rule_group_actions RGA WHERE RGA.group_id = CRG.group_id)
    FROM rule_groups CRG
),
groups AS (
    SELECT id, name, description, version, system_defined, contained_rules,
           (SELECT group_concat(C.id || ' ' || C.name) FROM all_groups C WHERE C.parent_id = G.id) AS children
    FROM all_groups G
    %s
),
page AS (
    SELECT * FROM groups
    %s
)
SELECT NULL AS id, NULL AS name, NULL AS description, NULL AS version, NULL AS system_defined,
       NULL AS contained_rules, NULL AS children, count(*) AS count
FROM groups
UNION ALL
SELECT id, name, description, version, system_defined, contained_rules, children, NULL
FROM page
%s
