/*
 * Stores and reads intrusion rules across two back ends: SQL rule tables (local ips_rules, the
 * attached LSPDB schema and rule_group_actions), reached through JDBC templates, and configuration
 * entities kept by configurationEntityRepository and the graph template. Each write method does
 * its steps in a fixed order. It reads the affected rule groups, changes the configuration entity,
 * changes the SQL rule rows through customRulesDbOperations, has intrusionRuleGroupUtils recompute
 * the groups' contained rules, and then flags a Snort deployment. Lookup methods split their keys
 * into batches of maxBatchSize and bind one placeholder per key. Paged reads fill a SQL template
 * loaded once from the classpath. Bulk deletion stages audit changes in a temporary SQLite-backed
 * list and logs them as one delete event at the end.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CustomRulesDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.audit.AuditEntityDeleteEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.RuleImportMeta;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.onbox.utils.IntrusionRuleGroupUtils;
import com.cisco.ngfw.onbox.utils.IntrusionRuleUtils;
import com.cisco.ngfw.utils.SqliteBackedList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton component. The base class receives the same SnortDbOperations that is kept in
 * snortDbOperations, so getTemplate() and snortDbOperations.getTemplate() both come from that one
 * object.
 */
@Component
public class IntrusionRuleRepositorySnort3Impl extends LSPDbOperationsRepository<IntrusionRule> implements IntrusionRuleRepositorySnort3 {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleRepositorySnort3Impl.class);

    /**
     * Number of keys bound into one generated query. Guava's Iterators.partition rejects a size
     * below 1, so this property must be at least 1 for any batched lookup to run.
     */
    @Value("${updateRules.maxBatchSize}")
    private int maxBatchSize;

    /**
     * Classpath path of the SQL template that getRulesQuery reads. The template must contain five
     * %s slots, and any literal percent sign in it must be written as %% because the text is
     * passed through String.format.
     */
    @Value("${getAllRules.location}")
    private String getAllRulesFileLocation;

    /**
     * Default parent for the audit temp directory when deleteRulesByUuids gets no directory. It
     * ends with a separator because the directory name is appended by plain string concatenation.
     */
    private static final String NGFW_PARENT_DIR = "/ngfw/var/cisco/ngfwWebUi/";

    private static final String INTRUSION_AUDIT_TMP = "intrusion_audit_tmp";

    /**
     * Keys are the upper-cased sort names that callers may use, and values are the SQL columns. A
     * sort name missing from this map is skipped, not rejected.
     */
    private static final Map<String, String> SORT_CRITERIA_LOOK_UP = ImmutableMap.of("GID", "gid", "SID", "sid");

    /**
     * Merges the LSPDB rules with the local rules. UNION drops rows that are identical in id, gid
     * and sid. The caller appends OR'ed gid/sid conditions after the trailing WHERE.
     */
    private static final String GET_RULE_FROM_GID_SID = "WITH rules (id, gid, sid) AS (SELECT id, gid, sid FROM LSPDB.ips_rules "
            + " UNION "
            + " SELECT id AS id, gid, sid FROM ips_rules) "
            + " SELECT id, gid, sid FROM rules WHERE ";

    /**
     * The same merged view as the gid/sid query, filtered by id. The caller appends the
     * placeholders and the closing parenthesis of the IN list.
     */
    private static final String GET_RULE_FROM_ID = "WITH rules (id, gid, sid) AS (SELECT id, gid, sid FROM LSPDB.ips_rules "
            + " UNION "
            + " SELECT id AS id, gid, sid FROM ips_rules) "
            + " SELECT id, gid, sid FROM rules WHERE id IN (";

    /**
     * Like the id query but also returns rev, so a caller can build a name that includes the
     * revision.
     */
    private static final String GET_RULE_AND_REV_FROM_ID = "WITH rules (id, gid, sid, rev) AS (SELECT id, gid, sid, rev FROM LSPDB.ips_rules "
            + " UNION "
            + " SELECT id AS id, gid, sid, rev FROM ips_rules) "
            + " SELECT id, gid, sid, rev FROM rules WHERE id IN (";

    private static final String LIMIT_CLAUSE = " LIMIT %s ";

    private static final String OFFSET_CLAUSE = " OFFSET %s ";

    /**
     * Shared cache of the loaded rule-query template. It stays null until getRulesQuery reads the
     * file, and after that it is never reloaded.
     */
    private static String selectAllRuleGroupsQuery = null;

    private static final String GID = "gid";

    private static final String SID = "sid";

    /**
     * Table alias passed to every setFilteringOnRules call, so the rule filters are written
     * against the AR alias used in the template.
     */
    private static final String AR = "AR";

    private final ConfigurationEntityRepository configurationEntityRepository;

    private final CustomRulesDbOperations customRulesDbOperations;

    private final NextDeploymentConfigurator deploymentConfigurator;

    private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;

    private final SnortDbOperations snortDbOperations;

    private final IntrusionRuleGroupUtils intrusionRuleGroupUtils;

    private final NgfwTemplate template;

    private final AuditService auditService;

    /**
     * Despite the constant's name, the query returns group_id values, one row per link between the
     * rule and a group.
     */
    private static final String QUERY_RULE_GROUP_NAME = "SELECT group_id FROM rule_group_actions WHERE ips_rule_id = ?";

    /**
     * Groups the LSPDB mapping rows by Snort 2 rule name and joins the distinct Snort 3 names with
     * commas. HAVING keeps only the requested keys, and the caller appends the placeholders and
     * the closing parenthesis.
     */
    private static final String QUERY_2_TO_3 = "SELECT s2rule AS left, group_concat(DISTINCT s3rule) AS right from LSPDB.rule_mapping "
            + "group by s2rule HAVING s2rule in (";

    /**
     * The reverse of QUERY_2_TO_3: groups by Snort 3 rule and lists the distinct Snort 2 rules.
     */
    private static final String QUERY_3_TO_2 = "SELECT s3rule AS left, group_concat(DISTINCT s2rule) AS right from LSPDB.rule_mapping "
            + "group by s3rule HAVING s3rule in (";

    /**
     * Constructor injection. dbOperations goes to the base class and is also kept as
     * snortDbOperations for direct template access.
     */
    @Autowired
    public IntrusionRuleRepositorySnort3Impl(SnortDbOperations dbOperations,
                                             ConfigurationEntityRepository configurationEntityRepository,
                                             CustomRulesDbOperations customRulesDbOperations,
                                             NextDeploymentConfigurator deploymentConfigurator,
                                             IntrusionRuleGroupRepository intrusionRuleGroupRepository,
                                             IntrusionRuleGroupUtils intrusionRuleGroupUtils,
                                             NgfwTemplate ngfwTemplate,
                                             AuditService auditService) {
        super(dbOperations);
        this.configurationEntityRepository = configurationEntityRepository;
        snortDbOperations = dbOperations;
        this.customRulesDbOperations = customRulesDbOperations;
        this.deploymentConfigurator = deploymentConfigurator;
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.intrusionRuleGroupUtils = intrusionRuleGroupUtils;
        template = ngfwTemplate;
        this.auditService = auditService;
    }

    /**
     * Maps rule names ("gid:sid" style, split by parseRuleName) to rule uuids. Each key adds a "
     * (gid = ? AND sid = ?) " group and two bound values, so a batch of 3 keys yields 3 groups
     * joined by OR and 6 parameters. Names with no matching row are absent from the result. If
     * both tables hold the same gid/sid under different ids, the row read last wins.
     */
    @Override
    public Map<String, String> getGidSidToUuidMappingFromGidSid(@NotEmpty Collection<String> ruleGidSids) {
        if (CollectionUtils.isEmpty(ruleGidSids)) {
            return Collections.emptyMap();
        }

        Map<String, String> ruleMap = new HashMap<>();

        // Batches run one after another into the same map. For example, 1200 keys with
        // maxBatchSize 500 run three queries of 500, 500 and 200 keys.
        Iterators.partition(ruleGidSids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            List<Object> queryParameters = new ArrayList<>();
            // queryParameters is filled as a side effect inside map(). Because the stream is
            // sequential, the values are added in the same order as the placeholders they match.
            String finalQuery = GET_RULE_FROM_GID_SID.concat(ruleGidSidsPartition.stream()
                    .map(gidsid -> {
                        String[] gidSidArr = IntrusionPolicyUtils.parseRuleName(gidsid);
                        queryParameters.add(gidSidArr[0]);
                        queryParameters.add(gidSidArr[1]);
                        return " (gid = ? AND sid = ?) ";
                    }).collect(Collectors.joining("OR")));

            // The map key is rebuilt from the returned gid and sid columns rather than from the
            // caller's string, so it follows getRuleNameFromGidSid's format.
            getTemplate().query(finalQuery, queryParameters.toArray(),
                    (RowCallbackHandler) result -> ruleMap.put(IntrusionPolicyUtils.getRuleNameFromGidSid(result.getString("gid"),
                            result.getString("sid")), result.getString("id")));
        });

        return ruleMap;
    }

    /**
     * Returns rule name to uuid for the given uuids. One "?" is bound per uuid inside the IN list.
     * Unknown uuids produce no entry.
     */
    @Override
    public Map<String, String> getGidSidToUuidMappingFromUuid(@NotEmpty Collection<String> ruleUuids) {
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }

        Map<String, String> ruleMap = new HashMap<>();

        Iterators.partition(ruleUuids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            List<Object> queryParameters = new ArrayList<>();
            String finalQuery = GET_RULE_FROM_ID.concat(ruleGidSidsPartition.stream()
                    .map(uuid -> {
                        queryParameters.add(uuid);
                        return "?";
                    }).collect(Collectors.joining(", ")))
                    .concat(")");

            snortDbOperations.getTemplate().query(finalQuery, queryParameters.toArray(),
                    (RowCallbackHandler) result -> ruleMap.put(IntrusionPolicyUtils.getRuleNameFromGidSid(result.getString("gid"),
                            result.getString("sid")), result.getString("id")));
        });

        return ruleMap;
    }

    /**
     * Returns uuid to a name that includes the revision, built by getRuleNamePlusRevFromGidSidRev
     * from the gid, sid and rev columns. If a uuid appears in both tables with different
     * revisions, the row read last wins.
     */
    @Override
    public Map<String, String> getUuidToGidSidRevMappingFromUuid(@NotEmpty Collection<String> ruleUuids) {
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }

        Map<String, String> ruleMap = new HashMap<>();

        Iterators.partition(ruleUuids.iterator(), maxBatchSize).forEachRemaining(ruleUuidPartition -> {
            List<Object> queryParameters = new ArrayList<>();
            String finalQuery = GET_RULE_AND_REV_FROM_ID.concat(ruleUuidPartition.stream()
                    .map(uuid -> {
                        queryParameters.add(uuid);
                        return "?";
                    }).collect(Collectors.joining(", ")))
                    .concat(")");

            getTemplate().query(finalQuery, queryParameters.toArray(),
                    (RowCallbackHandler) result -> ruleMap.put(result.getString("id"),
                            IntrusionPolicyUtils.getRuleNamePlusRevFromGidSidRev(result.getString("gid"),
                                    result.getString("sid"),
                                    result.getString("rev"))));
        });

        return ruleMap;
    }

    /**
     * Returns uuid to rule name. This is the inverse direction of getGidSidToUuidMappingFromUuid,
     * using the same query.
     */
    @Override
    public Map<String, String> getUuidToGidSidMappingFromUuid(@NotEmpty Collection<String> ruleUuids) {
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }

        Map<String, String> ruleMap = new HashMap<>();

        Iterators.partition(ruleUuids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            List<Object> queryParameters = new ArrayList<>();
            String finalQuery = GET_RULE_FROM_ID.concat(ruleGidSidsPartition.stream()
                    .map(uuid -> {
                        queryParameters.add(uuid);
                        return "?";
                    })
                    .collect(Collectors.joining(", ")))
                    .concat(")");

            getTemplate().query(finalQuery, queryParameters.toArray(),
                    (RowCallbackHandler) result -> ruleMap.put(result.getString("id"),
                            IntrusionPolicyUtils.getRuleNameFromGidSid(result.getString("gid"),
                                    result.getString("sid"))));
        });

        return ruleMap;
    }

    /**
     * Returns a Snort 2 rule name mapped to the set of Snort 3 names from the LSPDB rule_mapping
     * table.
     */
    @Override
    public Map<String, Set<String>> getSnort2ToSnort3RuleMapping(@NotEmpty Collection<String> ruleGidSids) {
        return ruleMappingsLookUp(true, ruleGidSids);
    }

    /**
     * Returns a Snort 3 rule name mapped to the set of Snort 2 names. It uses the same lookup with
     * the reverse query.
     */
    @Override
    public Map<String, Set<String>> getSnort3ToSnort2RuleMapping(@NotEmpty Collection<String> ruleGidSids) {
        return ruleMappingsLookUp(false, ruleGidSids);
    }

    /**
     * Inserts one rule-group action row per group id with the given action, then marks that Snort
     * needs redeploying. The group entities' contained-rule lists are not recomputed here.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public void addRuleToGroupRelationships(String ruleID, Integer action, Set<String> groupIds) {
        customRulesDbOperations.insertRuleGroupActions(ruleID, action, groupIds);
        deploymentConfigurator.enableSnortDeployment();
    }

    /**
     * Returns at once when there is nothing to add or remove. The group entity is read before its
     * links change, and that object is then handed to updateContainedRules. Additions run before
     * removals, so an id in both sets ends up unlinked.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public void bulkLinkRulesToGroup(String groupId, Set<String> addedRuleIDs, Set<String> removedRuleIds, RepositoryParam<?> repositoryParam) {
        if (CollectionUtils.isEmpty(addedRuleIDs) && CollectionUtils.isEmpty(removedRuleIds)) {
            return;
        }
        IntrusionRuleGroup oldRuleGroup = configurationEntityRepository.getObjectByUuid(IntrusionRuleGroup.class, groupId, repositoryParam);
        customRulesDbOperations.addRulesToGroup(groupId, addedRuleIDs);
        customRulesDbOperations.removeRulesFromGroup(groupId, removedRuleIds);
        intrusionRuleGroupUtils.updateContainedRules(Collections.singletonList(oldRuleGroup), repositoryParam);
        deploymentConfigurator.enableSnortDeployment();
    }

    /**
     * Creates the configuration entity first, so the stored entity and its group names drive the
     * rest. The groups are resolved by name twice: once as entities for the refresh and once as
     * uuids for the SQL insert. Names with no custom group are dropped.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public IntrusionRule create(IntrusionRule object, RepositoryParam<?> repositoryParam) {
        IntrusionRule intrusionRule = configurationEntityRepository.create(IntrusionRule.class, object, repositoryParam);
        Collection<IntrusionRuleGroup> oldRuleGroups = intrusionRuleGroupRepository.getCustomRuleGroupsByNames(intrusionRule.getGroupNames(), repositoryParam);
        customRulesDbOperations.insertRule(intrusionRule, getRuleGroupUuids(intrusionRule.getGroupNames()));
        intrusionRuleGroupUtils.updateContainedRules(oldRuleGroups, repositoryParam);
        deploymentConfigurator.enableSnortDeployment();
        return intrusionRule;
    }

    /**
     * Each rule is created as its own configuration entity. The SQL batch insert then receives the
     * input collection, not the returned copies, and links every rule to every id in groupIDs. The
     * group refresh can be skipped with updateContainedRules, for example when a caller refreshes
     * once after several batches.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public Collection<IntrusionRule> create(Collection<IntrusionRule> rules, Set<String> groupIDs, boolean updateContainedRules, RepositoryParam<?> repositoryParam) {
        Collection<IntrusionRule> created = new ArrayList<>();
        Collection<IntrusionRuleGroup> oldRuleGroup = intrusionRuleGroupRepository.getCustomRuleGroupsByUuids(groupIDs, repositoryParam);
        for (IntrusionRule rule : rules) {
            created.add(configurationEntityRepository.create(IntrusionRule.class, rule, repositoryParam));
        }
        customRulesDbOperations.insertRulesBatch(rules, groupIDs);
        deploymentConfigurator.enableSnortDeployment();
        if (updateContainedRules) {
            intrusionRuleGroupUtils.updateContainedRules(oldRuleGroup, repositoryParam);
        }
        return created;
    }

    /**
     * The groups to refresh come from updatedRuleGroupNames, which the caller supplies. The SQL
     * rule row gets the group uuids resolved from the updated entity's own group names.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public IntrusionRule update(IntrusionRule object, Set<String> updatedRuleGroupNames, RepositoryParam<?> repositoryParam) {
        Collection<IntrusionRuleGroup> oldRuleGroup = intrusionRuleGroupRepository.getCustomRuleGroupsByNames(updatedRuleGroupNames, repositoryParam);
        IntrusionRule intrusionRule = configurationEntityRepository.update(IntrusionRule.class, object, repositoryParam);
        customRulesDbOperations.updateRule(intrusionRule, getRuleGroupUuids(intrusionRule.getGroupNames()));
        intrusionRuleGroupUtils.updateContainedRules(oldRuleGroup, repositoryParam);
        deploymentConfigurator.enableSnortDeployment();
        return intrusionRule;
    }

    /**
     * Takes group uuids directly and skips name resolution. The SQL update receives the caller's
     * object rather than the entity returned by the update.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public IntrusionRule updateOptimized(IntrusionRule object, Set<String> groupIds, boolean updateContainedRules, RepositoryParam<?> repositoryParam) {
        Collection<IntrusionRuleGroup> oldRuleGroup = intrusionRuleGroupRepository.getCustomRuleGroupsByUuids(groupIds, repositoryParam);
        IntrusionRule intrusionRule = configurationEntityRepository.update(IntrusionRule.class, object, repositoryParam);
        customRulesDbOperations.updateRule(object, groupIds, false);
        deploymentConfigurator.enableSnortDeployment();
        if (updateContainedRules) {
            intrusionRuleGroupUtils.updateContainedRules(oldRuleGroup, repositoryParam);
        }
        return intrusionRule;
    }

    /**
     * Reads the rule's current group links from the SQL table. The HashSet collapses duplicate
     * links and gives no order.
     */
    private Set<String> getRuleGroupNamesForRuleByUuid(String intrusionRuleUuid) {
        List<String> groupUuidList = snortDbOperations.getTemplate().query(QUERY_RULE_GROUP_NAME, (rs, rowNum) -> rs.getString(1), intrusionRuleUuid);
        return new HashSet<>(groupUuidList);
    }

    /**
     * The rule's group links are read before deleteRule runs. After the rule rows are gone, the
     * affected groups could no longer be found. shouldLog is passed straight to the SQL delete.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public IntrusionRule delete(String object, boolean shouldLog, boolean updateContainedRules, RepositoryParam<?> repositoryParam) {
        Set<String> affectedGroups = getRuleGroupNamesForRuleByUuid(object);
        Collection<IntrusionRuleGroup> oldRuleGroup = intrusionRuleGroupRepository.getCustomRuleGroupsByUuids(affectedGroups, repositoryParam);
        IntrusionRule intrusionRule = configurationEntityRepository.delete(IntrusionRule.class, object, repositoryParam);
        customRulesDbOperations.deleteRule(object, shouldLog);
        deploymentConfigurator.enableSnortDeployment();
        if (updateContainedRules) {
            // update rule group to reflect rule may be removed from it
            intrusionRuleGroupUtils.updateContainedRules(oldRuleGroup, repositoryParam);
        }
        return intrusionRule;
    }

    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public IntrusionRule delete(String object, RepositoryParam<?> repositoryParam) {
        // Default delete: passes the logging flag and always recomputes the affected groups.
        return delete(object, true, true, repositoryParam);
    }

    /**
     * Removes a single rule-group link. The group is read beforehand so it can be recomputed when
     * updateContainedRules is true.
     */
    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public void deleteRuleGroupRelationship(String ruleId, String groupId, boolean updateContainedRules, RepositoryParam<?> repositoryParam) {
        Collection<IntrusionRuleGroup> oldRuleGroup = intrusionRuleGroupRepository.getCustomRuleGroupsByUuids(Collections.singleton(groupId), repositoryParam);
        customRulesDbOperations.deleteRuleGroupAction(ruleId, groupId);
        deploymentConfigurator.enableSnortDeployment();
        if (updateContainedRules) {
            intrusionRuleGroupUtils.updateContainedRules(oldRuleGroup, repositoryParam);
        }
    }

    /**
     * Picks the direction's query before checking for empty input, and returns an empty map when
     * there are no keys. Each row's comma-joined right column is split into a set. For example,
     * left "1:100" with right "1:200,1:201" becomes {"1:200", "1:201"}. Keys with no mapping rows
     * are absent.
     */
    private Map<String, Set<String>> ruleMappingsLookUp(@NotNull boolean snort2to3, @NotEmpty Collection<String> ruleGidSids) {
        String query;
        if (snort2to3) {
            query = QUERY_2_TO_3;
        } else {
            query = QUERY_3_TO_2;
        }

        if (CollectionUtils.isEmpty(ruleGidSids)) {
            return Collections.emptyMap();
        }

        Map<String, Set<String>> ruleMap = new HashMap<>();

        Iterators.partition(ruleGidSids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            List<Object> queryParameters = new ArrayList<>();
            String finalQuery = query.concat(ruleGidSidsPartition.stream()
                    .map(gidsid -> {
                        queryParameters.add(gidsid);
                        return "?";
                    })
                    .collect(Collectors.joining(", ")))
                    .concat(")");

            getTemplate().query(finalQuery, queryParameters.toArray(), (RowCallbackHandler) result -> {
                Set<String> gidSidList = new HashSet<>();
                String rightGidSid = result.getString("right");
                StringTokenizer group = new StringTokenizer(rightGidSid, ",");
                while (group.hasMoreTokens()) {
                    gidSidList.add(group.nextToken());
                }
                ruleMap.put(result.getString("left"), gidSidList);
            });
        });

        return ruleMap;
    }

    /**
     * Resolves names through an internal repository parameter, not the caller's, and keeps only
     * the uuids. Names that match no custom group are silently dropped.
     */
    private Set<String> getRuleGroupUuids(Set<String> ruleGroupNames) {
        // Internal access; only the group uuids are returned.
        return intrusionRuleGroupRepository.getCustomRuleGroupsByNames(ruleGroupNames, RepositoryParam.internal())
                .stream()
                .map(IdEntity::getUuid).collect(Collectors.toSet());
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    public EntityList<IntrusionRule> getAll(@NotNull RepositoryParam<?> param) {
        // Unpaged read: passes -1 for both offset and limit. -1 passes the 500 check, no OFFSET is
        // added, and "LIMIT -1" is written into the query as is.
        return getAllRules(NO_SORT, -1L, -1L, param);
    }

    /**
     * Returns a page of rules, sorted and filtered by the given parameters.
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    public EntityList<IntrusionRule> getAll(Collection<String> sortBy, long skip, long limit, @NotNull RepositoryParam<?> repositoryParam) {
        return getAllRules(sortBy, skip, limit, repositoryParam);
    }

    /**
     * Builds and runs one paged rule query. Any limit above 500 is refused with a generic error
     * before any database work.
     */
    private EntityList<IntrusionRule> getAllRules(Collection<String> sortBy, Long offset, Long limit, RepositoryParam<?> param) {
        // Throw exception if more than 500 rules
        if (limit > 500) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", limit));
            throw new ApplicationException("GENERAL.unknownError");
        }

        // Resolves each intrusionrulegroup filter value by group name. A group with no children
        // adds its own uuid. A parent adds only its children's uuids, not its own. Names that
        // resolve to nothing add nothing.
        List<String> groupFilters = new ArrayList<>();
        Map<String, List<FilterCriteria>> filters = IntrusionPolicyUtils.transformFilterCriterias(param);
        for (FilterCriteria filterCriteria : Optional.ofNullable(filters.get("intrusionrulegroup")).orElse(Collections.emptyList())) {
            String selectedGroupName = filterCriteria.getValue();
            IntrusionRuleGroup intrusionRuleGroupSelected = intrusionRuleGroupRepository.getObjectByName(selectedGroupName, param);
            if (intrusionRuleGroupSelected != null) {
                if (CollectionUtils.isEmpty(intrusionRuleGroupSelected.getChildGroups())) {
                    groupFilters.add(intrusionRuleGroupSelected.getUuid());
                } else {
                    intrusionRuleGroupSelected.getChildGroups().forEach(group -> groupFilters.add(group.getUuid()));
                }
            }
        }

        // A group filter was requested but matched no group. The method returns an empty page with
        // count 0 instead of dropping the filter and returning every rule.
        if ((filters.get("intrusionrulegroup") != null) && CollectionUtils.isEmpty(groupFilters)) {
            return asEntityList(Collections.emptyList(), 0);
        }

        // The query's parameters come only from the rule filters. The group filters below are
        // written into the SQL text and add no bound values.
        StringBuilder queryBuilder = new StringBuilder();
        List<Object> queryParameters = new ArrayList<>();

        try {
            queryBuilder.append(getRulesQuery());
        } catch (IOException e) {
            LOGGER.error("Failed to find " + "getAllRuleFile", e);
            throw new ApplicationException("GENERAL.unknownError");
        }

        // These two fragments fill the first two %s slots of the template, one for the RG alias
        // and one for the CRG alias. They stay empty when no group filter applies.
        StringBuilder groupFilterBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(groupFilters)) {
            groupFilterBuilder.append("WHERE RG.id IN (");
            groupFilterBuilder.append(IntrusionPolicyUtils.listToSelectUnionQueryFormat(groupFilters));
            groupFilterBuilder.append(") ");
        }

        StringBuilder groupFilterBuilderCustom = new StringBuilder();
        if (CollectionUtils.isNotEmpty(groupFilters)) {
            groupFilterBuilderCustom.append("WHERE CRG.group_id IN (");
            groupFilterBuilderCustom.append(IntrusionPolicyUtils.listToSelectUnionQueryFormat(groupFilters));
            groupFilterBuilderCustom.append(") ");
        }

        StringBuilder ruleFilterBuilder = new StringBuilder();

        //set filtering criteria in query parameters
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, "gid", "gid", AR);
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, "sid", "sid", AR);
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, "uuid", "rule_id", AR);
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, "fts", null, AR);
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, "issystemdefined", null, AR);

        StringBuilder orderByClauseBuilder = new StringBuilder();

        // Each non-empty sort key may start with "-" for descending. For example, ["gid", "-sid"]
        // gives " ORDER BY gid ASC , sid DESC ". Keys outside the lookup map are skipped, so a
        // list of only unknown keys produces no ORDER BY at all. A null or empty list falls back
        // to gid, then sid, ascending.
        if ((sortBy != null) && !sortBy.isEmpty()) {
            for (String criteria : sortBy) {
                if (StringUtils.isEmpty(criteria)) {
                    continue;
                }
                String temp = criteria;
                boolean asc = true;
                if (StringUtils.equals(String.valueOf(criteria.charAt(0)), "-")) {
                    temp = criteria.substring(1);
                    asc = false;
                }
                if (SORT_CRITERIA_LOOK_UP.containsKey(temp.toUpperCase())) {
                    orderByClauseBuilder.append((orderByClauseBuilder.length() == 0) ? " ORDER BY " : ", ");
                    orderByClauseBuilder.append(SORT_CRITERIA_LOOK_UP.get(temp.toUpperCase())).append((asc) ? " ASC " : " DESC ");
                }
            }
        } else {
            orderByClauseBuilder.append(" ORDER BY gid ASC, sid ASC ");
        }

        // The fourth slot gets the ordering plus paging. For example, limit 50 and offset 100 give
        // the ORDER BY text, then " LIMIT 50 ", then " OFFSET 100 ". Offset -1 means that no
        // OFFSET clause is added.
        StringBuilder limitClause = new StringBuilder();
        limitClause.append(orderByClauseBuilder.toString()).append(String.format(" LIMIT %s ", limit));
        if (offset != -1) {
            limitClause.append(String.format(" OFFSET %s ", offset));
        }

        // Slots are filled in template order: group filter, custom group filter, rule filter,
        // ordering with paging, and ordering alone. Lines left blank by empty fragments are then
        // removed.
        String queryAllRules =
                String.format(queryBuilder.toString(), groupFilterBuilder.toString(), groupFilterBuilderCustom.toString(), ruleFilterBuilder.toString(), limitClause.toString(), orderByClauseBuilder.toString())
                        .trim().replaceAll("(?m)^[ \t]*\r?\n", "");
        // The extractor maps the rows and counts them. Its second argument is the page limit, or
        // 10 when the read is unlimited. getCount becomes the total reported in the EntityList.
        CountableRowMapperResultSetExtractor<IntrusionRule> rse = new CountableRowMapperResultSetExtractor(
                new IntrusionRuleRowMapperSnort3(new IntrusionRuleExtractor()),
                limit == -1 ? 10 : limit.intValue());

        Collection<IntrusionRule> rules = getTemplate().query(queryAllRules, queryParameters.toArray(), rse);

        return asEntityList(rules, rse.getCount());
    }

    /**
     * Loads the template once and caches it in the static field. Later calls return the cached
     * text without touching the classpath. Everything from the first "--" on each line is dropped
     * as a SQL comment, which would also cut a "--" inside a string literal.
     */
    private synchronized String getRulesQuery() throws IOException {
        if (selectAllRuleGroupsQuery == null) {
            Resource resource = new ClassPathResource(getAllRulesFileLocation);
            InputStream inputStream = resource.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder srb = new StringBuilder();
            reader.lines().forEach(line -> srb.append(line.split("--")[0] + "\n"));
            selectAllRuleGroupsQuery = srb.toString();
        }

        return selectAllRuleGroupsQuery;
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    public IntrusionRule getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam<?> param) {
        // An empty uuid returns null without querying.
        if (StringUtils.isEmpty(uuid)) {
            return null;
        }

        // Works on a copy of the parameter, so the caller's filter list is not replaced. The copy
        // keeps only a single uuid filter.
        RepositoryParam<?> paramCopy = new RepositoryParam<>();
        paramCopy.copyParamsFrom(param);
        List<FilterCriteria> filterCriterias = new ArrayList<>();
        FilterCriteria filterCriteria = new FilterCriteria("uuid", uuid, ":");
        filterCriterias.add(filterCriteria);
        paramCopy.setFilterCriterias(filterCriterias);

        Collection<IntrusionRule> rules = getAll(paramCopy).getEntities();

        // Only an exact single match is returned. Zero rows, or more than one, produce null and an
        // info log.
        if (CollectionUtils.size(rules) == 1) {
            return rules.iterator().next();
        }

        LOGGER.info(String.format("Unable to find rule with uuid %s", uuid));
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    public Collection<IntrusionRule> getObjectsByUuids(@NotEmpty List<String> uuids, @NotNull RepositoryParam<?> param) {
        // Empty input returns null, not an empty collection, so callers must check for null.
        if (CollectionUtils.isEmpty(uuids)) {
            return null;
        }

        // At most 500 uuids, matching the page cap below. Each uuid becomes its own "uuid" filter
        // criterion on a copied parameter.
        if (CollectionUtils.size(uuids) > 500) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", CollectionUtils.size(uuids)));
            throw new ApplicationException("GENERAL.unknownError");
        }

        RepositoryParam<?> paramCopy = new RepositoryParam<>();
        paramCopy.copyParamsFrom(param);
        List<FilterCriteria> filterCriterias = new ArrayList<>();
        uuids.forEach(uuid -> {
            FilterCriteria filterCriteria = new FilterCriteria("uuid", uuid, ":");
            filterCriterias.add(filterCriteria);
        });
        paramCopy.setFilterCriterias(filterCriterias);

        return getAll(NO_SORT, -1, 500, paramCopy).getEntities();
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30000)
    public Map<String, RuleImportMeta> getGidSidToMetaMapping(Collection<IntrusionRule> intrusionRules) {
        // Matches stored rules by sid only, one placeholder per input rule. The result key is
        // rebuilt from each row's gid and sid, so a row whose gid differs from the input's still
        // appears under its own gid:sid key.
        List<Object> args = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();

        for (IntrusionRule intrusionRule : intrusionRules) {
            args.add(intrusionRule.getSid());
            placeholders.add("?");
        }

        String whereClause = String.format("WHERE sid in (%s)", String.join(", ", placeholders));
        String queryString = String.join(" ", SELECT_NAME_REVISION_GROUP_ID, whereClause);

        return snortDbOperations.getTemplate().query(queryString, args.toArray(), NAME_META_RSE);
    }

    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public void reExportAllCustomIntrusionRules() {
        // Rewrites every group's contained rules into the SQL tables, 500 uuids per batch. Each
        // batch is loaded with its references and inserted linked to that one group, so a rule
        // found in two groups is inserted once for each group.
        EntityList<IntrusionRuleGroup> allRuleGroups = configurationEntityRepository.getAll(IntrusionRuleGroup.class, RepositoryParam.internal());

        allRuleGroups.getEntities().forEach(ruleGroup -> {
            Iterators.partition(ruleGroup.getContainedRules().iterator(), 500).forEachRemaining(ruleUuids -> {
                customRulesDbOperations.insertRulesBatch(
                        this.configurationEntityRepository.getObjsAndRefsByUuids(IntrusionRule.class, ruleUuids, RepositoryParam.internal()),
                        Collections.singleton(ruleGroup.getUuid()));
            });
        });
    }

    /**
     * Stateless extractor, so one static instance is shared by all calls.
     */
    private static final NameMetaRSE NAME_META_RSE = new NameMetaRSE();

    /**
     * Returns one row per link between a rule and a group, with the rule's gid, sid, rev and id
     * plus the action stored on the link.
     */
    private static final String SELECT_NAME_REVISION_GROUP_ID = String.format("SELECT DISTINCT gid, sid, rev, ips_rule_id, group_id, ips_rule_action FROM %s ir JOIN %s rga ON ir.id = rga.ips_rule_id",
            "ips_rules", "rule_group_actions");

    /**
     * Number of uuids per graph deletion round. It is also given to SqliteBackedList as its chunk
     * argument.
     */
    private static final int CHUNK_SIZE = 250;

    /**
     * Finds committed rule nodes in the given uuid list that have no outgoing relationship of any
     * type. These are read before the delete queries run, so their data can still be audited.
     */
    private static final String GET_ALL_NOT_DEPLOYED_RULE = "MATCH (n:IntrusionRule:ConfigEntity) WHERE n.uuid IN {idList} AND n.objectState = 'COMMITTED'" +
            "AND NOT ()<-[]-(n)" +
            "RETURN n";

    /**
     * Removes, with all their relationships, the committed rule nodes that have no outgoing
     * PREDECESSOR relationship with action DEL. It returns how many were removed.
     */
    private static final String DELETE_ALL_COMMIT_COPY = "MATCH (n:IntrusionRule:ConfigEntity) WHERE n.uuid IN {idList} AND n.objectState = 'COMMITTED'" +
            "AND NOT ()<-[:PREDECESSOR {action:'DEL'}]-(n) " +
            "DETACH DELETE n " +
            "RETURN COUNT(n)";

    /**
     * Passes every deployed rule node that is not already the target of a PREDECESSOR DEL
     * relationship to the markDeployedNodeForDeleted procedure. It returns the marked nodes.
     */
    private static final String DELETE_RULES_BY_BATCH = "MATCH (n:IntrusionRule:ConfigEntity) WHERE n.uuid IN {idList} AND n.objectState = 'DEPLOYED'" +
            "AND NOT (n)<-[:PREDECESSOR {action:'DEL'}]-() " +
            "CALL cisco.markDeployedNodeForDeleted(n) " +
            "RETURN n";

    /**
     * Folds the joined rows into one RuleImportMeta per gid:sid. The first row sets the revision,
     * id and action, and every later row only adds its group id. For example, rows (1, 100, g1)
     * and (1, 100, g2) give one entry whose old group ids are g1 and g2.
     */
    private static class NameMetaRSE implements ResultSetExtractor<Map<String, RuleImportMeta>> {
        @Override
        public Map<String, RuleImportMeta> extractData(ResultSet rs) throws SQLException, DataAccessException {
            Map<String, RuleImportMeta> map = new HashMap<>();

            while (rs.next()) {
                int gid = rs.getInt("gid");
                int sid = rs.getInt("sid");
                String key = IntrusionRuleUtils.basicRuleName(gid, sid);
                String groupID = rs.getString("group_id");
                RuleImportMeta meta = map.get(key);

                if (meta != null) {
                    meta.getOldGroupIds().add(groupID);
                } else {
                    meta = new RuleImportMeta();
                    meta.setGid(gid);
                    meta.setSid(sid);
                    meta.setRuleRev(rs.getInt("rev"));
                    meta.setRuleID(rs.getString("ips_rule_id"));
                    meta.getOldGroupIds().add(groupID);
                    meta.setRuleAction(rs.getInt("ips_rule_action"));
                    map.put(key, meta);
                }
            }

            return map;
        }
    }

    @Override
    public Map<String, List<String>> getAllCustomRuleUuidToGroupNamesMapping() {
        // The LEFT JOIN keeps link rows whose group is missing from rule_groups, so such a row
        // adds a null name to the rule's list.
        String query =
                "SELECT rga.ips_rule_id AS ips_rule_id, g.group_name AS group_name FROM rule_group_actions rga LEFT JOIN rule_groups g ON rga.group_id = g.group_id";
        // Builds rule uuid to the list of group names. Names are kept in row order and duplicates
        // are not removed.
        ResultSetExtractor<Map<String, List<String>>> extractor = new ResultSetExtractor<Map<String, List<String>>>() {

            @Override
            public Map<String, List<String>> extractData(ResultSet rs) throws SQLException, DataAccessException {
                Map<String, List<String>> map = new HashMap<>();

                while (rs.next()) {
                    String ruleUuid = rs.getString("ips_rule_id");
                    String groupName = rs.getString("group_name");
                    List<String> groupNames = map.get(ruleUuid);
                    if (groupNames == null) {
                        groupNames = new ArrayList<>();
                        map.put(ruleUuid, groupNames);
                    }
                    groupNames.add(groupName);
                }

                return map;
            }
        };
        return snortDbOperations.getTemplate().query(query, extractor);
    }

    @Override
    public void deleteRulesByUuids(Set<String> ruleUuids, RepositoryParam repositoryParam) {
        // Uses the default temp directory under NGFW_PARENT_DIR.
        deleteRulesByUuids(ruleUuids, null, repositoryParam);
    }

    @Override
    @Transactional
    @WriteLock(timeout = 30000)
    public void deleteRulesByUuids(Set<String> ruleUuids, String sqliteTmpDir, RepositoryParam repositoryParam) {
        // Ids are listed once from the input set, because Lists.partition needs a List.
        List<String> ruleUuidsList = new ArrayList<>(ruleUuids);

        String tempDirPath;
        // A caller-given directory is joined to the temp name without a separator, so it must end
        // with one. For example, "/tmp/" gives "/tmp/intrusion_audit_tmp".
        if (StringUtils.isNotEmpty(sqliteTmpDir)) {
            tempDirPath = sqliteTmpDir + INTRUSION_AUDIT_TMP;
        } else {
            tempDirPath = NGFW_PARENT_DIR + INTRUSION_AUDIT_TMP;
        }

        // An existing directory is wiped first so an old deleted.db is not reused. A failed wipe
        // is only logged. mkdir creates just the last level, so the parent must already exist.
        File auditTmpDir = new File(tempDirPath);
        if (auditTmpDir.exists()) {
            try {
                FileUtils.deleteDirectory(auditTmpDir);
            } catch (Exception e) {
                LOGGER.error("Error deleting dir:" + auditTmpDir.getAbsolutePath());
            }
        }
        auditTmpDir.mkdir();

        SqliteBackedList<AuditEntityChange> deletedRulesSqliteList = new SqliteBackedList<>(new File(auditTmpDir, "deleted.db"), true, CHUNK_SIZE);

        LOGGER.info("Requested to delete {} intrusion rules.", ruleUuidsList.size());

        long startTime = System.nanoTime();
        // Runs in rounds of CHUNK_SIZE uuids. For example, 600 uuids run as 250, 250 and 100. Each
        // round audits the committed copies, deletes them, marks and audits the deployed nodes,
        // and then deletes the SQL rows.
        for (List<String> ruleUuidsPartition : Lists.partition(ruleUuidsList, CHUNK_SIZE)) {
            // Collect committed, not yet deployed rules for the audit log
            Iterable<IntrusionRule> notDeployedRulesDeleted =
                    this.template.queryForObjects(IntrusionRule.class, GET_ALL_NOT_DEPLOYED_RULE, ImmutableMap.of("idList", ruleUuidsPartition));

            Iterator<IntrusionRule> notDeployedRulesDeletedIter = notDeployedRulesDeleted.iterator();
            while (notDeployedRulesDeletedIter.hasNext()) {
                IntrusionRule rule = notDeployedRulesDeletedIter.next();
                // Captures gid, sid, revision, message and rule text as deleted values, keyed by
                // the rule uuid as the audit event id.
                List<ValueDelete> deleteList = new ArrayList<>();
                deleteList.add(new ValueDelete("gid", rule.getGid().toString()));
                deleteList.add(new ValueDelete("sid", rule.getSid().toString()));
                deleteList.add(new ValueDelete("rev", rule.getRevision().toString()));
                deleteList.add(new ValueDelete("msg", rule.getMsg()));
                deleteList.add(new ValueDelete("ruleData", rule.getRuleData()));
                BaseEntityDiff diff = new EntityDelete(rule.getUuid(), rule.getKind(), rule.getName(), deleteList, null);
                AuditEntityChange change = new AuditEntityChange(diff);
                change.setAuditEventId(rule.getUuid());
                deletedRulesSqliteList.add(change);
            }

            // Must run after the audit read above, because these nodes are gone once it returns.
            Iterable<Long> committedRulesDeleted =
                    this.template.query(Long.TYPE, DELETE_ALL_COMMIT_COPY, ImmutableMap.of("idList", ruleUuidsPartition));

            // Marking Deployed nodes for deleted
            Iterable<IntrusionRule> deployedRulesDeleted =
                    this.template.queryForObjects(IntrusionRule.class, DELETE_RULES_BY_BATCH, ImmutableMap.of("idList", ruleUuidsPartition));

            Iterator<IntrusionRule> deployedRulesDeletedIter = deployedRulesDeleted.iterator();
            // Counts the deployed nodes marked in this round, only for the log line below.
            int ruleCounter = 0;
            while (deployedRulesDeletedIter.hasNext()) {
                IntrusionRule rule = deployedRulesDeletedIter.next();
                List<ValueDelete> deleteList = new ArrayList<>();
                deleteList.add(new ValueDelete("gid", rule.getGid().toString()));
                deleteList.add(new ValueDelete("sid", rule.getSid().toString()));
                deleteList.add(new ValueDelete("rev", rule.getRevision().toString()));
                deleteList.add(new ValueDelete("msg", rule.getMsg()));
                deleteList.add(new ValueDelete("ruleData", rule.getRuleData()));
                BaseEntityDiff diff = new EntityDelete(rule.getUuid(), rule.getKind(), rule.getName(), deleteList, null);
                AuditEntityChange change = new AuditEntityChange(diff);
                change.setAuditEventId(rule.getUuid());
                deletedRulesSqliteList.add(change);
                ruleCounter++;
            }

            // The COUNT query always returns exactly one row, so the single next() call has a
            // value to read.
            LOGGER.info("Provided {} intrusion rule uuids, total {} committed rules deleted and {} deployed rules deleted", ruleUuidsPartition.size(),
                    committedRulesDeleted.iterator().next(), ruleCounter);

            // Marking rules deleted at snort DB level
            customRulesDbOperations.deleteRules(new HashSet<>(ruleUuidsPartition));
        }

        long endTime = System.nanoTime();
        LOGGER.info("Time spent on deletion: {}nano sec.", (endTime - startTime));

        //Generate audit event
        try {
            handlingAuditEvent(deletedRulesSqliteList, repositoryParam);
        } catch (Exception e) {
            LOGGER.error("Unexpected error during audit event generating: " + e.getMessage());
        } finally {
            try {
                FileUtils.deleteDirectory(auditTmpDir);
            } catch (Exception e) {
                LOGGER.error("Error deleting dir:" + auditTmpDir.getAbsolutePath());
            }
        }
    }

    @Override
    public Set<String> getAllRuleUuidsByGroupUuid(String groupUuid) {
        // Returns each rule id linked to the group once. The set has no order, and an unknown
        // group gives an empty set.
        String query = "SELECT DISTINCT ips_rule_id FROM rule_group_actions WHERE group_id = ?";
        return new HashSet<>(snortDbOperations.getTemplate().query(query, (rs, rowNum) -> rs.getString(1), groupUuid));
    }

    private void handlingAuditEvent(SqliteBackedList<AuditEntityChange> deletedRulesSqliteList, RepositoryParam repositoryParam) {
        // The list is switched to read-only before the event takes it, so no further changes are
        // added while the audit service reads it. All staged changes go into one delete event,
        // carrying the IP address and user name from the repository parameter.
        deletedRulesSqliteList.enterReadOnlyMode();
        AuditEntityDeleteEvent event = new AuditEntityDeleteEvent(repositoryParam.getIpAddress(), repositoryParam.getUserName(), IntrusionRule.class.getSimpleName(), null, null);
        event.setSqliteBackedChanges(deletedRulesSqliteList);
        auditService.log(event);
    }
}
