-- The intrusion rules of the Snort 3 rule package (LSPDB) and the custom ones, each with the names
-- of its rule groups, and a first row with their count (IntrusionRuleRepositorySnort3Impl).
-- Its %s, in order: the package's group filter (RG), the custom group filter (CRG), the rule
-- filter (AR), ORDER BY with LIMIT and OFFSET, ORDER BY alone.
WITH groups (group_id, group_name, system_defined) AS (
    SELECT RG.id, RG.name, 1 FROM LSPDB.rule_groups RG
    %s
    UNION ALL
    SELECT CRG.group_id, CRG.group_name, 0 FROM rule_groups CRG
    %s
),
all_rules AS (
    SELECT IR.id AS rule_id, IR.gid || ':' || IR.sid AS rule_name, IR.gid, IR.sid, IR.rev, IR.msg, IR.rule_text,
           NULL AS version, G.system_defined, G.group_name
    FROM LSPDB.ips_rules IR
    JOIN LSPDB.rule_group_actions RGA ON RGA.ips_rule_id = IR.id
    JOIN groups G ON G.group_id = RGA.group_id AND G.system_defined = 1
    UNION ALL
    SELECT IR.id, IR.gid || ':' || IR.sid, IR.gid, IR.sid, IR.rev, IR.msg, IR.rule_text,
           IR.version, G.system_defined, G.group_name
    FROM ips_rules IR
    JOIN rule_group_actions RGA ON RGA.ips_rule_id = IR.id
    JOIN groups G ON G.group_id = RGA.group_id AND G.system_defined = 0
),
rules AS (
    SELECT rule_id, rule_name, gid, sid, rev, msg, rule_text, version, system_defined,
           group_concat(DISTINCT group_name) AS group_name
    FROM all_rules AR
    %s
    GROUP BY rule_id
),
page AS (
    SELECT * FROM rules
    %s
)
SELECT NULL AS rule_id, NULL AS rule_name, NULL AS gid, NULL AS sid, NULL AS rev, NULL AS msg, NULL AS rule_text,
       NULL AS version, NULL AS system_defined, NULL AS group_name, count(*) AS count
FROM rules
UNION ALL
SELECT rule_id, rule_name, gid, sid, rev, msg, rule_text, version, system_defined, group_name, NULL
FROM page
%s
