/*
 * Serves Snort 3 intrusion policies, their rules and their rule groups by joining two stores.
 * Policy entities, with their rule and rule-group override maps, are kept in the configuration
 * repository. Rule definitions, default actions and exported overrides are read from the attached
 * LSPDB SQLite schema over JDBC. Rule listings run one SQL template, loaded from the classpath and
 * cached, into which getAllRulesQueryFormatter splices group, rule, action, sort and paging
 * clauses while collecting positional parameters in the same order. Override changes in
 * updateRules and updateRuleGroups save the policy, flag Snort objects for the next deployment and
 * then export only the added and removed overrides to the SQL side.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.models.deployment.SignatureDataSnort3;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria.Operator;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer.IntrusionRuleGroupFilterQueryComposer;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleGroupDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.Snort3CustomIpsSchemaManager;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.constants.IPSConstants;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupMeta;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.NetworkAnalysisPolicy;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.onbox.utils.IntrusionRuleGroupFilterUtils;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.data.util.Pair;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class IntrusionPolicyRepositorySnort3Impl extends LSPDbOperationsRepository<IntrusionRule> implements IntrusionPolicyRepositorySnort3 {
    /**
     * Sentinel -1 passed as skip and limit to mean no offset and no caller limit. getAllRules
     * turns a -1 limit into a page of 10 rows, and the formatter writes no OFFSET for -1.
     */
    public static final long PAGING_ALLOWED = -1L;
    /**
     * Matches the literal 10 that getAllRules uses as the page size when limit is -1.
     */
    public static final long DEFAULT_QUERY_LIMIT = 10L;
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyRepositorySnort3Impl.class);
    /**
     * Slice size for splitting bulk rule and rule-group updates and uuid lookups. Rule slices go
     * through methods that reject more than 500 items, so a value above 500 makes those slices
     * throw.
     */
    @Value("${updateRules.maxBatchSize}")
    private int maxBatchSize;
    /**
     * Filter keys in the lowercase form that getFilterCriteria gives incoming keys; for example, a
     * key CurrentState becomes currentstate.
     */
    public static final String DEFAULTSTATE = "defaultstate";
    public static final String OVERRIDESTATE = "overridestate";
    public static final String CURRENTSTATE = "currentstate";
    public static final String INTRUSIONRULEGROUP = "intrusionrulegroup";
    public static final String GID = "gid";
    public static final String SID = "sid";
    public static final String UUID = "uuid";
    public static final String FTS = "fts";
    public static final String IS_SYSTEM_DEFINED = "issystemdefined";
    private static final String NULL = "null";
    private static final String NAME = "name";
    private static final String IR = "IR";
    private static final String COMMA_NAME_FORMAT = "\",\"";
    public static final String EXCLUDECOUNT = "excludecount";
    public static final String COMPRESSED_CUSTOM_PARAM = "compressed";
    /**
     * Maps uppercased sort keys to result column names. getAllRulesQueryFormatter drops any sort
     * key not found here, so "-currentstate" becomes current_action DESC while "msg" is ignored.
     */
    private static final Map<String, String> SORT_CRITERIA_LOOK_UP = ImmutableMap.of("GID", "gid", "SID", "sid",
            "DEFAULTSTATE", "default_action", "CURRENTSTATE", "current_action", "OVERRIDESTATE", "overridden_action");
    private static final String SELECT_NAME_SLUG = "SELECT name_slug FROM LSPDB.split_policies WHERE id = \"%s\"";
    /**
     * Column lists for the final SELECT. The compressed forms leave out group_name, msg and
     * rule_text. The WITH_COUNT forms first emit one row whose only non-null column is count(*)
     * over rules, with the same column layout as the rule rows so that UNION ALL can join them.
     */
    public static final String SELECT_RULES = "SELECT rule_id, rule_name, group_name, default_action, gid, sid, rev, msg, rule_text, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name";
    public static final String SELECT_RULES_COMPRESSED = "SELECT rule_id, rule_name, default_action, gid, sid, rev, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name";
    public static final String SELECT_RULES_WITH_COUNT = "SELECT NULL AS rule_id, NULL AS rule_name, NULL AS group_name, NULL AS default_action, NULL AS gid, NULL AS sid, NULL AS rev, NULL AS msg, NULL AS rule_text, NULL AS overridden_action, NULL AS current_action, NULL AS system_defined, NULL AS version, count(*) AS count FROM rules UNION ALL SELECT rule_id, rule_name, group_name, default_action, gid, sid, rev, msg, rule_text, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name";
    public static final String SELECT_RULES_WITH_COUNT_COMPRESSED = "SELECT NULL AS rule_id, NULL AS rule_name, NULL AS default_action, NULL AS gid, NULL AS sid, NULL AS rev, NULL AS overridden_action, NULL AS current_action, NULL AS system_defined, NULL AS version, count(*) AS count FROM rules UNION ALL SELECT rule_id, rule_name, default_action, gid, sid, rev, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name";
    private static final String LIMIT_CLAUSE = " LIMIT %s ";
    private static final String OFFSET_CLAUSE = " OFFSET %s ";
    private static final String FILTER_CLAUSE = " %s = ? ";
    private static final String FILTER_CLAUSE_NOT_EQUAL = " %s != ? ";
    private static final String OR_CLAUSE = " OR %s = ? ";
    private static final String AND_CLAUSE_NOT_EQUAL = " AND %s != ? ";
    private static final String NULL_CLAUSE = " %s IS NULL ";
    private static final String IS_NOT_NULL_CLAUSE = " %s IS NOT NULL ";
    private static final String OR = " OR ";
    private static final String SELECT_IPS_ACTIONS = "SELECT name, value FROM LSPDB.ips_actions";
    /**
     * Cached SQL template shared by all instances, filled once by getRulesQuery.
     */
    private static String selectAllRulesQuery;
    private ConfigurationEntityRepository configurationEntityRepository;
    private NextDeploymentConfigurator deploymentConfigurator;
    private OverriddenRuleDbOperations overriddenRuleDbOperations;
    private OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations;
    private IntrusionRuleGroupFilterQueryComposer intrusionRuleGroupFilterQueryComposer;
    private IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    private IntrusionPolicyUtils intrusionPolicyUtils;
    private NgfwTemplate ngfwTemplate;
    private Snort3CustomIpsSchemaManager snort3CustomIpsSchemaManager;
    /**
     * Produces a rule row mapper for the compressed or full column set; see
     * getRuleRowMapperGetter.
     */
    private Function<Boolean, RowMapper<IntrusionRule>> rowMapperGetter;
    protected RowMapper<IntrusionRuleGroupMeta> ruleGroupMetaRowMapper;
    /**
     * Maps an action value to a rule state, loaded from LSPDB.ips_actions on the first row-mapper
     * request.
     */
    private Map<Integer, IntrusionRuleState> ipsActionLookupMap;
    @Value("${getAllRulesUnderPolicy.location}")
    private String getAllRulesFileLocation;
    private static final String SELECT_SQL = "SELECT id, name, description FROM LSPDB.split_policies WHERE policy_type='ips_policy'";
    private static final String SELECT_BY_SECURITY_LEVEL_SQL = "SELECT id FROM LSPDB.split_policies WHERE policy_type='ips_policy' ORDER BY security_level";
    private static final String SELECT_NAP_SQL = "SELECT name, split_policy_nap_id FROM LSPDB.policies WHERE split_policy_ips_id=\"%s\";";
    private static final String SELECT_NAP_NAME_SLUG_SQL = "SELECT name_slug FROM LSPDB.split_policies WHERE id=\"%s\"";
    private static final String SELECT_SNORT2EQ_FROM_ID = "SELECT snort2_equivalent FROM LSPDB.split_policies WHERE id = \"%s\"";
    private static final String DELETE_RULES_AND_RULE_GROUPS = "call apoc.periodic.iterate(\"MATCH (n) WHERE n:IntrusionRule OR n:IntrusionRuleGroup RETURN n\", \"DETACH DELETE n\", {batchSize:500})\nYIELD batches, total RETURN batches, total";
    private static final String SELECT_SID_GID_FROM_UUID = "SELECT sid, gid, id from LSPDB.ips_rules WHERE id IN (\"%s\");";
    private static final String SELECT_UUID_FROM_SID_GID = "SELECT sid, gid, id from LSPDB.ips_rules WHERE gid || ':' || sid IN (\"%s\");";
    private static final String RULE3_MAPPING = "rule3_mapping";
    private static final String SELECT_NEW_RULE_MAPPING = "SELECT * from LSPDB.rule3_mapping WHERE old_rule IN (\"%s\");";
    private static final String SELECT_TABLES_FROM_LSPDB = "SELECT name FROM LSPDB.sqlite_master WHERE type='table' AND name='%s';";

    /**
     * Only stores collaborators. The row-mapper function built here reads LSPDB lazily, so
     * construction runs no query.
     */
    @Autowired
    public IntrusionPolicyRepositorySnort3Impl(SnortDbOperations snortDbOperations, ConfigurationEntityRepository configurationEntityRepository, NextDeploymentConfigurator deploymentConfigurator, OverriddenRuleDbOperations overriddenRuleDbOperations, OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations, IntrusionRuleGroupFilterQueryComposer intrusionRuleGroupFilterQueryComposer, IntrusionRuleGroupRepository intrusionRuleGroupRepository, IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3, IntrusionPolicyUtils intrusionPolicyUtils, NgfwTemplate ngfwTemplate, Snort3CustomIpsSchemaManager snort3CustomIpsSchemaManager) {
        super(snortDbOperations);
        this.configurationEntityRepository = configurationEntityRepository;
        this.deploymentConfigurator = deploymentConfigurator;
        this.overriddenRuleDbOperations = overriddenRuleDbOperations;
        this.overriddenRuleGroupDbOperations = overriddenRuleGroupDbOperations;
        this.intrusionRuleGroupFilterQueryComposer = intrusionRuleGroupFilterQueryComposer;
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.ngfwTemplate = ngfwTemplate;
        this.snort3CustomIpsSchemaManager = snort3CustomIpsSchemaManager;
        this.rowMapperGetter = this.getRuleRowMapperGetter();
        this.ruleGroupMetaRowMapper = new IntrusionRuleGroupMetaRowMapperSnort3();
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
        this.intrusionPolicyUtils = intrusionPolicyUtils;
    }

    /**
     * Returns a function that gives a fresh row mapper on each call. The first call loads the
     * action lookup under the instance lock, with a second null check inside so a thread that
     * waited on the lock does not load it again. Names are uppercased before
     * IntrusionRuleState.getByName, so a row named alert maps its value to the state named ALERT.
     */
    private Function<Boolean, RowMapper<IntrusionRule>> getRuleRowMapperGetter() {
        return (compressed) -> {
            if (this.ipsActionLookupMap == null) {
                synchronized(this) {
                    if (this.ipsActionLookupMap == null) {
                        this.ipsActionLookupMap = new HashMap<>();
                        this.getTemplate().query("SELECT name, value FROM LSPDB.ips_actions", (result) -> {
                            this.ipsActionLookupMap.put(result.getInt("value"), IntrusionRuleState.getByName(result.getString("name").toUpperCase()));
                        });
                    }
                }
            }

            // The compressed flag tells the extractor which column set to read. It has to match
            // the flag given to getAllRulesQueryFormatter for the same query.
            return new IntrusionRuleRowMapperSnort3(new IntrusionRuleExtractorSnort3(this.ipsActionLookupMap, compressed));
        };
    }

    /**
     * Reads the template once and caches it in the static field; the method is synchronized on
     * this instance so concurrent first calls do not both read it. Each line keeps only the text
     * before its first "--", which drops SQL line comments, and gets a newline back, so "SELECT a
     * -- note" becomes "SELECT a \n".
     */
    private synchronized String getRulesQuery() throws IOException {
        if (selectAllRulesQuery == null) {
            Resource resource = new ClassPathResource(this.getAllRulesFileLocation);
            InputStream inputStream = resource.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder srb = new StringBuilder();
            reader.lines().forEach((line) -> {
                srb.append(line.split("--")[0] + "\n");
            });
            selectAllRulesQuery = srb.toString();
        }

        return selectAllRulesQuery;
    }

    /**
     * Normalises rule-group filters for the group query composer. Keys are lowercased, and
     * childgroups EQUALS and NOTEQUALS get the values IS NULL and IS NOT NULL. The three
     * security-level keys have their value mapped through SecurityLevel. A null param or a param
     * without filters yields an empty list.
     */
    private List<FilterCriteria> getFilterCriteriaForRuleGroups(@NotNull RepositoryParam<?> param) {
        if (null != param && !CollectionUtils.isEmpty(param.getFilterCriterias())) {
            List<FilterCriteria> filters = IntrusionPolicyUtils.transformCommaSepFilterCriteria(param.getFilterCriterias());
            Iterator filterIterator = filters.iterator();

            while(filterIterator.hasNext()) {
                FilterCriteria filter = (FilterCriteria)filterIterator.next();
                String key = filter.getKey().toLowerCase();
                filter.setKey(key);
                String value;
                if (key.equals("childgroups") && filter.getOperator() == Operator.EQUALS) {
                    filter.setValue("IS NULL");
                } else if (key.equals("childgroups") && filter.getOperator() == Operator.NOTEQUALS) {
                    filter.setValue("IS NOT NULL");
                } else if (!key.equals("defaultsecuritylevel") && !key.equals("overridesecuritylevel") && !key.equals("currentsecuritylevel")) {
                    filter.setValue(filter.getValue());
                } else {
                    // Text that names no level becomes the string "null", not a Java null, so the
                    // composer still receives a value.
                    SecurityLevel level = SecurityLevel.mapToSecurityLevel(filter.getValue());
                    value = level != null ? SecurityLevel.getSecurityLevel(level).toString() : "null";
                    filter.setValue(value);
                }
            }

            return filters;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Applies one state change through the batch path, then reads the rule back for this policy.
     * The result is null when the read-back does not find exactly one matching rule.
     */
    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionRule updateRule(String policyUuid, IntrusionRule intrusionRule, IntrusionRuleState ruleState, @NotNull RepositoryParam<?> param) throws NGFWApplicationException {
        IntrusionRuleConfig ruleConfig = new IntrusionRuleConfig();
        ruleConfig.setUuid(intrusionRule.getUuid());
        ruleConfig.setState(ruleState);
        this.updateRules(policyUuid, Collections.singletonList(ruleConfig), param);
        return this.getRuleByUuid(policyUuid, intrusionRule.getUuid(), param);
    }

    /**
     * Loads the policy and the affected rules in compressed form, then sorts each config into an
     * added or a removed override: a state equal to the rule's default removes the override, and
     * any other state sets it. For example, a rule whose default is ALERT and that is asked to
     * DROP gets an override entry and an added signature, while one asked to ALERT loses its
     * entry. An unknown rule uuid throws before the policy is saved or anything is exported.
     */
    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionPolicy updateRules(String policyUuid, List<IntrusionRuleConfig> ruleConfigs, @NotNull RepositoryParam<?> param) {
        if (ruleConfigs.size() > 500L) {
            LOGGER.error(String.format("Number of intrusion rules (%s) being updated is greater than 500.", ruleConfigs.size()));
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            // Works on a copy, so the compressed flag set below is put on the copy and not on the
            // caller's param.
            RepositoryParam<?> copyParam = new RepositoryParam();
            copyParam.copyParamsFrom(param);
            IntrusionPolicy policyFromDb = this.getObjectByUuid(policyUuid, copyParam);
            Map<String, IntrusionRuleState> existingOverridden = policyFromDb.getOverridenSignatures();
            Map<SignatureDataSnort3, IntrusionRuleState> addedSignatures = new HashMap<>();
            Set<SignatureDataSnort3> removedSignatures = new HashSet<>();
            List<String> ruleConfigUuids = (List)ruleConfigs.stream().map(IntrusionRuleConfig::getUuid).collect(Collectors.toList());
            copyParam.putCustomParam("compressed", true);
            Map<String, IntrusionRule> uuidToRuleMap = this.getUuidToRuleMap(policyUuid, ruleConfigUuids, copyParam);
            Iterator ruleConfigIterator = ruleConfigs.iterator();

            while(ruleConfigIterator.hasNext()) {
                IntrusionRuleConfig ruleConfig = (IntrusionRuleConfig)ruleConfigIterator.next();
                IntrusionRule rule = uuidToRuleMap.get(ruleConfig.getUuid());
                if (rule == null) {
                    LOGGER.error("IntrusionRule with uuid=" + ruleConfig.getUuid() + " not found");
                    throw new ApplicationException(new MessageData("APP.CouldNotUpdateRule", new String[]{ruleConfig.getUuid()}));
                }

                SignatureDataSnort3 signature = new SignatureDataSnort3(rule.getGid(), rule.getSid(), rule.getRevision());
                // States are compared as strings, so a null on both sides counts as equal and also
                // removes the override.
                if (StringUtils.equals(String.valueOf(rule.getDefaultState()), String.valueOf(ruleConfig.getState()))) {
                    existingOverridden.remove(rule.getUuid());
                    removedSignatures.add(signature);
                } else {
                    existingOverridden.put(rule.getUuid(), ruleConfig.getState());
                    addedSignatures.put(signature, ruleConfig.getState());
                }
            }

            // The deployment flag is set and the policy saved before the export call. The export
            // receives only this batch's changes, not the whole override map.
            policyFromDb.setOverridenSignatures(existingOverridden);
            this.markSnortDeploymentRequired();
            IntrusionPolicy policy = this.configurationEntityRepository.update(IntrusionPolicy.class, policyFromDb, copyParam);
            // Exports are keyed by the policy uuid and its base policy uuid. Each signature
            // carries the gid, sid and revision of the stored rule.
            this.overriddenRuleDbOperations.exportOverrides(addedSignatures, removedSignatures, policyFromDb.getUuid(), policyFromDb.getBasePolicy().getUuid());
            return policy;
        }
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionPolicy clearPolicyOverrides(IntrusionPolicy policy, @NotNull RepositoryParam param) {
        String policyUuid = policy.getUuid();
        IntrusionPolicy policyFromDb = this.getObjectByUuid(policyUuid, param);
        policyFromDb.setOverridenSignatures(new HashMap());
        policyFromDb.setOverridenRuleGroups(new HashMap());
        this.markSnortDeploymentRequired();
        policy = this.configurationEntityRepository.update(IntrusionPolicy.class, policyFromDb, param);
        this.overriddenRuleDbOperations.removeExportedOverrides(policyUuid);
        this.overriddenRuleGroupDbOperations.removeExportedOverrides(policyUuid);
        return policy;
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public void clearRuleOverrides(@NotEmpty String ruleId, int gid, int sid, @NotNull RepositoryParam<?> param) {
        Collection<IntrusionPolicy> policies = this.getAll(param).getEntities();
        Iterator policyIterator = policies.iterator();

        while(policyIterator.hasNext()) {
            IntrusionPolicy policy = (IntrusionPolicy)policyIterator.next();
            if (MapUtils.isNotEmpty(policy.getOverridenSignatures())) {
                policy.getOverridenSignatures().remove(ruleId);
            }

            this.configurationEntityRepository.update(IntrusionPolicy.class, policy, param);
        }

        this.overriddenRuleDbOperations.removeAllOverridesForGidSid(gid, sid);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam param) {
        return this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, uuid, param);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull RepositoryParam param) {
        return this.configurationEntityRepository.getObjectByName(IntrusionPolicy.class, name, param);
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionPolicy create(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam param) throws NGFWApplicationException {
        this.markSnortDeploymentRequired();
        return this.configurationEntityRepository.create(IntrusionPolicy.class, policy, param);
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionPolicy update(@NotNull IntrusionPolicy updPolicyObject, @NotNull RepositoryParam param) throws NGFWApplicationException {
        this.markSnortDeploymentRequired();
        IntrusionPolicy policy = this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, updPolicyObject.getUuid(), param);
        if (policy == null) {
            LOGGER.error("Unable to find the policy " + updPolicyObject.getName());
            throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.entityNotFoundWithUuid", new String[]{IntrusionPolicy.class.getSimpleName(), updPolicyObject.getUuid()})));
        } else {
            updPolicyObject.setOverridenSignatures(policy.getOverridenSignatures());
            updPolicyObject.setOverridenRuleGroups(policy.getOverridenRuleGroups());
            return this.configurationEntityRepository.update(IntrusionPolicy.class, updPolicyObject, param);
        }
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionPolicy delete(@NotNull String uuid, @NotNull RepositoryParam param) {
        this.markSnortDeploymentRequired();
        this.overriddenRuleDbOperations.removeExportedOverrides(uuid);
        this.overriddenRuleGroupDbOperations.removeExportedOverrides(uuid);
        return this.configurationEntityRepository.delete(IntrusionPolicy.class, uuid, param);
    }

    private void markSnortDeploymentRequired() {
        this.deploymentConfigurator.enableSnortObjectsDeployment();
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public EntityList<IntrusionPolicy> getAll(@NotNull RepositoryParam param) {
        // Passes -1 for skip and limit, meaning no paging.
        return this.getAll(ConfigurationEntityRepository.NO_SORT, PAGING_ALLOWED, PAGING_ALLOWED, param);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit, @NotNull RepositoryParam param) {
        return this.configurationEntityRepository.getAll(IntrusionPolicy.class, sortBy, skip, limit, param);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public List<IntrusionPolicy> getAllPoliciesFromLSP() {
        // Builds bare policies, holding only uuid, name and description, straight from the
        // ips_policy rows of LSPDB.split_policies, without reading the configuration repository.
        List<IntrusionPolicy> policiesToReturn = new ArrayList();
        this.getTemplate().query("SELECT id, name, description FROM LSPDB.split_policies WHERE policy_type='ips_policy'", (resultSet) -> {
            IntrusionPolicy ips = new IntrusionPolicy();
            ips.setUuid(resultSet.getString("id"));
            ips.setName(resultSet.getString("name"));
            ips.setDescription(resultSet.getString("description"));
            policiesToReturn.add(ips);
        });
        return policiesToReturn;
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public List<String> getBasePoliciesUUIDsBySecurityLevel() {
        // Policy ids in ascending order of the security_level column, the SQL default for ORDER
        // BY.
        List<String> uuidList = new ArrayList();
        this.getTemplate().query("SELECT id FROM LSPDB.split_policies WHERE policy_type='ips_policy' ORDER BY security_level", (resultSet) -> {
            uuidList.add(resultSet.getString("id"));
        });
        return uuidList;
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public NetworkAnalysisPolicy getNAPFromBasePolicyUuid(String uuid) {
        // Each matching row writes into the same object, so when several rows reference the base
        // policy the last row read wins. With no row the uuid stays blank and null is returned.
        NetworkAnalysisPolicy nap = new NetworkAnalysisPolicy();
        String query = "SELECT name, split_policy_nap_id FROM LSPDB.policies WHERE split_policy_ips_id=?;";
        this.getTemplate().query(query, new Object[]{uuid}, (RowCallbackHandler) (resultSet) -> {
            nap.setUuid(resultSet.getString("split_policy_nap_id"));
            nap.setName(resultSet.getString("name"));
        });
        return StringUtils.isNotBlank(nap.getUuid()) ? nap : null;
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public String getNAPSlugNameFromNAPUuid(String napPolicyUuid) {
        String query = "SELECT name_slug FROM LSPDB.split_policies WHERE id=?";
        // Returns null for a network analysis policy that the rule package does not hold.
        List<String> slugs = this.getTemplate().queryForList(query, String.class, napPolicyUuid);
        // When several rows match, the first is used.
        return slugs.isEmpty() ? null : slugs.get(0);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public IntrusionRule getRuleByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleUuid, RepositoryParam<?> repositoryParam) {
        // Replaces any caller filters with a single uuid filter on a copied param and lists rules
        // without paging. getAllRules turns that into a page of 10 with a count query. Null is
        // returned for zero matches and also for more than one.
        RepositoryParam<?> paramCopy = new RepositoryParam();
        paramCopy.copyParamsFrom(repositoryParam);
        List<FilterCriteria> filterCriterias = new ArrayList();
        FilterCriteria filterCriteria = new FilterCriteria("uuid", ruleUuid, ":");
        filterCriterias.add(filterCriteria);
        paramCopy.setFilterCriterias(filterCriterias);
        Collection<IntrusionRule> rules = this.getAllRules(policyUuid, ConfigurationEntityRepository.NO_SORT, -1L, -1L, paramCopy).getEntities();
        if (rules.size() == 1) {
            return rules.iterator().next();
        } else {
            LOGGER.info(String.format("Unable to find rule with uuid %s", ruleUuid));
            return null;
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public Collection<IntrusionRule> getRulesByUuids(@NotEmpty String policyUuid, Collection<String> ruleUuids, RepositoryParam<?> repositoryParam) {
        // Builds one uuid filter per id plus excludecount=true, so getAllRules skips the count
        // query and asks for 500 rows plus one. Uuids with no matching rule are simply absent from
        // the result. Empty input returns an empty list without a query.
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyList();
        } else if (ruleUuids.size() > 500L) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", ruleUuids.size()));
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            RepositoryParam<?> paramCopy = new RepositoryParam();
            paramCopy.copyParamsFrom(repositoryParam);
            List<FilterCriteria> filterCriterias = new ArrayList();
            ruleUuids.forEach((ruleUuid) -> {
                FilterCriteria filterCriteria1 = new FilterCriteria("uuid", ruleUuid, ":");
                filterCriterias.add(filterCriteria1);
            });
            FilterCriteria filterCriteria = new FilterCriteria("excludecount", "true", ":");
            filterCriterias.add(filterCriteria);
            paramCopy.setFilterCriterias(filterCriterias);
            return this.getAllRules(policyUuid, ConfigurationEntityRepository.NO_SORT, -1L, 500L, paramCopy).getEntities();
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public Map<String, IntrusionRuleState> getRuleUuidToDefaultStateMap(@NotEmpty String policyUuid, Collection<String> ruleUuids) {
        // Looks rules up in slices of maxBatchSize using a fresh param that holds only the
        // compressed flag, so no caller filters apply. The results of all slices are merged into
        // one map from rule uuid to default state.
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        } else {
            RepositoryParam<?> param = new RepositoryParam();
            param.putCustomParam("compressed", true);
            Map<String, IntrusionRuleState> returnedRules = new HashMap();
            // Each slice is a separate query. With 1200 uuids and a batch size of 500, that is
            // three queries of 500, 500 and 200 uuids.
            Iterators.partition(ruleUuids.iterator(), this.maxBatchSize).forEachRemaining((x) -> {
                returnedRules.putAll((Map)this.getRulesByUuids(policyUuid, x, param).stream().collect(Collectors.toMap(IdEntity::getUuid, IntrusionRule::getDefaultState)));
            });
            return returnedRules;
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public Map<String, SecurityLevel> getRuleGroupUuidToDefaultSecLvlMap(@NotEmpty String policyUuid, Collection<String> ruleGroupUuids) {
        // Same slicing for rule groups, read with RepositoryParam.internal() and keyed by group
        // uuid, with each group's default security level as the value.
        if (CollectionUtils.isEmpty(ruleGroupUuids)) {
            return Collections.emptyMap();
        } else {
            Map<String, SecurityLevel> returnedRuleGroups = new HashMap();
            Iterators.partition(ruleGroupUuids.iterator(), this.maxBatchSize).forEachRemaining((x) -> {
                returnedRuleGroups.putAll((Map)this.getRuleGroupByUuid(policyUuid, x, RepositoryParam.internal()).stream().collect(Collectors.toMap(IdEntity::getUuid, IntrusionRuleGroup::getDefaultSecurityLevel)));
            });
            return returnedRuleGroups;
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull RepositoryParam<?> param) {
        // No sort and -1 for skip and limit, which gives a page of 10 rules together with the
        // total count.
        return this.getAllRules(policyUuid, ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public Map<String, IntrusionRule> getUuidToRuleMap(@NotEmpty String policyUuid, Collection<String> ruleUuids, RepositoryParam<?> param) {
        // Indexes the rules found for the given uuids by their uuid. Empty input gives an empty
        // map, and more than 500 uuids throws.
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        } else if (ruleUuids.size() > 500L) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", ruleUuids.size()));
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            Collection<IntrusionRule> rules = this.getRulesByUuids(policyUuid, ruleUuids, param);
            return (Map)rules.stream().collect(Collectors.toMap(IntrusionRule::getUuid, (x) -> {
                return x;
            }));
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit, @NotNull RepositoryParam<?> param) {
        // Lists a policy's rules, with the base policy supplying the defaults. Group filters are
        // resolved to group uuids, other filters are grouped by key, and getAllRulesQueryFormatter
        // builds the SQL and its parameter list together. In count mode a
        // CountableRowMapperResultSetExtractor maps the rows and gives the total. With
        // excludecount=true, one row beyond the page is requested instead, and the count only
        // reports whether more rows exist. A limit above 500 throws; -1 passes and means 10.
        if (limit > 500L) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", limit));
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            IntrusionPolicy intrusionPolicy = this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
            String basePolicyUuid = this.getBasePolicyUuid(intrusionPolicy);
            List<String> groupFilters = new ArrayList();
            Map<String, List<FilterCriteria>> filters = this.getFilterCriteria(param);
            // Group filter values are group names. A leaf group contributes its own uuid, while a
            // group with children contributes each child's uuid instead of its own, so filtering
            // on a parent matches its children's rules. Names that match no group add nothing.
            Iterator criteriaIterator = Optional.ofNullable((List)filters.get("intrusionrulegroup")).orElse(Collections.emptyList()).iterator();

            while(criteriaIterator.hasNext()) {
                FilterCriteria filterCriteria = (FilterCriteria)criteriaIterator.next();
                String selectedGroupName = filterCriteria.getValue();
                IntrusionRuleGroup intrusionRuleGroupSelected = this.intrusionRuleGroupRepository.getObjectByName(selectedGroupName, param);
                if (intrusionRuleGroupSelected != null) {
                    if (CollectionUtils.isEmpty(intrusionRuleGroupSelected.getChildGroups())) {
                        groupFilters.add(intrusionRuleGroupSelected.getUuid());
                    } else {
                        intrusionRuleGroupSelected.getChildGroups().forEach((group) -> {
                            groupFilters.add(group.getUuid());
                        });
                    }
                }
            }

            // A group filter that resolved to no uuid returns an empty page with count 0 without
            // querying, instead of dropping the filter and listing every rule.
            if (filters.get("intrusionrulegroup") != null && CollectionUtils.isEmpty(groupFilters)) {
                return this.asEntityList(Collections.emptyList(), 0L);
            } else {
                boolean excludeCount = false;
                criteriaIterator = Optional.ofNullable((List)filters.get("excludecount")).orElse(Collections.emptyList()).iterator();

                while(criteriaIterator.hasNext()) {
                    FilterCriteria filterCriteria = (FilterCriteria)criteriaIterator.next();
                    // Any excludecount criterion whose value is true, in any letter case, turns
                    // off the count query.
                    if (StringUtils.equalsIgnoreCase(Boolean.TRUE.toString(), filterCriteria.getValue())) {
                        excludeCount = true;
                        break;
                    }
                }

                boolean compressed = false;
                // The compressed flag comes from the custom param, not from a filter, and is false
                // when absent.
                boolean compressedCustomParam = Optional.ofNullable((Boolean)param.getCustomParam("compressed")).orElse(false);
                if (compressedCustomParam) {
                    compressed = true;
                }

                // Page size for the SQL LIMIT: the caller's limit, or 10 when it is -1.
                long queryLimit = limit != -1L ? limit : 10L;
                List<Object> queryParameters = new ArrayList();
                String queryAllRules = this.getAllRulesQueryFormatter(groupFilters, policyUuid, basePolicyUuid, sortBy, queryLimit, skip, filters, queryParameters, excludeCount, compressed);
                if (!excludeCount) {
                    CountableRowMapperResultSetExtractor<IntrusionRule> rse;
                    // The extractor gets the same page size as the query, 10 when limit is -1.
                    if (limit == -1L) {
                        rse = new CountableRowMapperResultSetExtractor((RowMapper)this.rowMapperGetter.apply(compressed), 10);
                    } else {
                        rse = new CountableRowMapperResultSetExtractor((RowMapper)this.rowMapperGetter.apply(compressed), limit.intValue());
                    }

                    Collection<IntrusionRule> returnedRules = (Collection)this.getTemplate().query(queryAllRules, queryParameters.toArray(), rse);
                    return this.asEntityList(returnedRules, rse.getCount());
                } else {
                    List<IntrusionRule> returnedRules = this.getTemplate().query(queryAllRules, queryParameters.toArray(), (RowMapper)this.rowMapperGetter.apply(compressed));
                    // one extra row was requested to detect whether more results exist
                    if ((long)returnedRules.size() > queryLimit) {
                        returnedRules.remove(returnedRules.size() - 1);
                        // A count of -1 marks that the extra row came back, so more rows follow
                        // this page. A count of 0 means this page is the last one, not that it is
                        // empty.
                        return this.asEntityList(returnedRules, -1L);
                    } else {
                        return this.asEntityList(returnedRules, 0L);
                    }
                }
            }
        }
    }

    /**
     * Splits comma-separated criteria, lowercases every key and groups the criteria by key. For
     * the three state keys, a DROP value in any letter case is rewritten to BLOCK. An ALERT value
     * gets a sibling REWRITE criterion with the same key and operator when that action exists. For
     * example, currentstate:ALERT with REWRITE defined yields currentstate -> [REWRITE, ALERT].
     */
    private Map<String, List<FilterCriteria>> getFilterCriteria(@NotNull RepositoryParam<?> param) {
        List<FilterCriteria> paramFilters = (List)Optional.ofNullable(param.getFilterCriterias()).orElse(Collections.emptyList());
        List<FilterCriteria> filterCriterias = IntrusionPolicyUtils.transformCommaSepFilterCriteria(paramFilters);
        List<FilterCriteria> finalFilterCriterias = new ArrayList();
        Iterator criteriaIterator = filterCriterias.iterator();

        while(criteriaIterator.hasNext()) {
            FilterCriteria filterCriteria = (FilterCriteria)criteriaIterator.next();
            filterCriteria.setKey(filterCriteria.getKey().toLowerCase());
            if (StringUtils.equalsIgnoreCase(filterCriteria.getKey(), "defaultstate") || StringUtils.equalsIgnoreCase(filterCriteria.getKey(), "overridestate") || StringUtils.equalsIgnoreCase(filterCriteria.getKey(), "currentstate")) {
                if (StringUtils.equalsIgnoreCase(filterCriteria.getValue(), "DROP")) {
                    filterCriteria.setValue("BLOCK");
                } else if (StringUtils.equalsIgnoreCase(filterCriteria.getValue(), "ALERT") && this.intrusionPolicyUtils.doesActionExist("REWRITE")) {
                    finalFilterCriterias.add(new FilterCriteria(filterCriteria.getKey(), "REWRITE", filterCriteria.getOperator().getOperator()));
                }
            }

            finalFilterCriterias.add(filterCriteria);
        }

        return (Map)finalFilterCriterias.stream().collect(Collectors.groupingBy(FilterCriteria::getKey));
    }

    /**
     * The template's %s slots are filled in this order: group filter, rule filter, group filter,
     * rule filter, action filter, action filter, ORDER BY with LIMIT and OFFSET, final SELECT,
     * then ORDER BY alone. The ? values are appended in the matching order: policy uuid twice,
     * rule filter values, base policy uuid, rule filter values again, action values twice. A new
     * or moved clause has to change the template, this list and the parameter order together, or
     * values bind to the wrong placeholders.
     */
    private String getAllRulesQueryFormatter(List<String> filteredGroups, String policyUuid, String basePolicyUuid, Collection<String> sortBy, long limit, long offset, Map<String, List<FilterCriteria>> filters, List<Object> queryParameters, boolean excludeCount, boolean compressed) {
        StringBuilder queryBuilder = new StringBuilder();

        try {
            queryBuilder.append(this.getRulesQuery());
        } catch (IOException e) {
            LOGGER.error("Failed to find getAllRulesFile", e);
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        // The policy uuid, in the form UUIDUtils.toStringForSqliteExport gives, feeds the
        // template's first two ? placeholders. The base policy uuid below is passed as is.
        queryParameters.add(UUIDUtils.toStringForSqliteExport(policyUuid));
        queryParameters.add(UUIDUtils.toStringForSqliteExport(policyUuid));
        StringBuilder groupFilterBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(filteredGroups)) {
            // Group uuids are inlined through listToSelectUnionQueryFormat instead of being bound,
            // so they add nothing to queryParameters.
            groupFilterBuilder.append("AND RGA.group_id IN (");
            groupFilterBuilder.append(IntrusionPolicyUtils.listToSelectUnionQueryFormat(filteredGroups));
            groupFilterBuilder.append(") ");
        }

        StringBuilder ruleFilterBuilder = new StringBuilder();
        List<Object> ruleQueryParameters = new ArrayList();
        // Each call appends the filter for one key on the IR alias, with uuid mapped to the id
        // column. fts and issystemdefined are passed a null column name.
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, ruleQueryParameters, "gid", "gid", "IR");
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, ruleQueryParameters, "sid", "sid", "IR");
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, ruleQueryParameters, "uuid", "id", "IR");
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, ruleQueryParameters, "fts", (String)null, "IR");
        IntrusionPolicyUtils.setFilteringOnRules(filters, ruleFilterBuilder, ruleQueryParameters, "issystemdefined", (String)null, "IR");
        // The rule filter text appears twice in the template, so its values are added twice, once
        // before and once after the base policy uuid.
        queryParameters.addAll(ruleQueryParameters);
        queryParameters.add(basePolicyUuid);
        queryParameters.addAll(ruleQueryParameters);
        StringBuilder actionFilterBuilder = new StringBuilder();
        List<Object> actionQueryParams = new ArrayList();
        // State filters become HAVING conditions on the action columns. That text is also used
        // twice, so its values are added twice.
        this.setStateFiltering(filters, actionFilterBuilder, actionQueryParams, "currentstate", "current_action");
        this.setStateFiltering(filters, actionFilterBuilder, actionQueryParams, "defaultstate", "default_action");
        this.setStateFiltering(filters, actionFilterBuilder, actionQueryParams, "overridestate", "overridden_action");
        queryParameters.addAll(actionQueryParams);
        queryParameters.addAll(actionQueryParams);
        StringBuilder orderByClauseBuilder = new StringBuilder();
        // A sort key may start with - for descending order, and keys are looked up
        // case-insensitively, so ["-sid", "gid"] gives " ORDER BY sid DESC , gid ASC ". Unknown
        // keys are skipped; if every key is unknown, no ORDER BY is written at all. The default
        // order applies only when sortBy is null or empty.
        if (sortBy != null && !sortBy.isEmpty()) {
            Iterator sortIterator = sortBy.iterator();

            while(sortIterator.hasNext()) {
                String criteria = (String)sortIterator.next();
                if (!StringUtils.isEmpty(criteria)) {
                    String temp = criteria;
                    boolean asc = true;
                    if (StringUtils.equals(String.valueOf(criteria.charAt(0)), "-")) {
                        temp = criteria.substring(1);
                        asc = false;
                    }

                    if (SORT_CRITERIA_LOOK_UP.containsKey(temp.toUpperCase())) {
                        orderByClauseBuilder.append(orderByClauseBuilder.length() == 0 ? " ORDER BY " : ", ");
                        orderByClauseBuilder.append(SORT_CRITERIA_LOOK_UP.get(temp.toUpperCase()));
                        orderByClauseBuilder.append(asc ? " ASC " : " DESC ");
                    }
                }
            }
        } else {
            // Rules with an overridden_action value come before those with NULL, since SQLite puts
            // NULLs last in descending order; ties are ordered by gid and then sid.
            orderByClauseBuilder.append(" ORDER BY overridden_action DESC, gid ASC, sid ASC ");
        }

        StringBuilder limitClause = new StringBuilder();
        limitClause.append(orderByClauseBuilder.toString());
        // With excludeCount the limit grows by one, so a page of 10 asks for 11 rows.
        if (excludeCount) {
            ++limit;
        }

        limitClause.append(String.format(" LIMIT %s ", limit));
        // An offset of -1 means no OFFSET clause is written.
        if (offset != -1L) {
            limitClause.append(String.format(" OFFSET %s ", offset));
        }

        StringBuilder countClauseBuilder = new StringBuilder();
        // Without excludeCount, the final SELECT is the UNION ALL form that starts with the count
        // row; with it, only rule rows are selected. The compressed flag picks the narrower column
        // list.
        if (excludeCount) {
            if (compressed) {
                countClauseBuilder.append("SELECT rule_id, rule_name, default_action, gid, sid, rev, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name");
            } else {
                countClauseBuilder.append("SELECT rule_id, rule_name, group_name, default_action, gid, sid, rev, msg, rule_text, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name");
            }
        } else if (compressed) {
            countClauseBuilder.append("SELECT NULL AS rule_id, NULL AS rule_name, NULL AS default_action, NULL AS gid, NULL AS sid, NULL AS rev, NULL AS overridden_action, NULL AS current_action, NULL AS system_defined, NULL AS version, count(*) AS count FROM rules UNION ALL SELECT rule_id, rule_name, default_action, gid, sid, rev, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name");
        } else {
            countClauseBuilder.append("SELECT NULL AS rule_id, NULL AS rule_name, NULL AS group_name, NULL AS default_action, NULL AS gid, NULL AS sid, NULL AS rev, NULL AS msg, NULL AS rule_text, NULL AS overridden_action, NULL AS current_action, NULL AS system_defined, NULL AS version, count(*) AS count FROM rules UNION ALL SELECT rule_id, rule_name, group_name, default_action, gid, sid, rev, msg, rule_text, overridden_action, current_action, system_defined, version, NULL AS count FROM attach_group_name");
        }

        // Blank and whitespace-only lines are removed after formatting, so empty clauses leave no
        // empty lines in the SQL.
        return String.format(queryBuilder.toString(), groupFilterBuilder.toString(), ruleFilterBuilder.toString(), groupFilterBuilder.toString(), ruleFilterBuilder.toString(), actionFilterBuilder.toString(), actionFilterBuilder.toString(), limitClause.toString(), countClauseBuilder.toString(), orderByClauseBuilder.toString()).trim().replaceAll("(?m)^[ \t]*\r?\n", "");
    }

    /**
     * Turns all criteria for one state key into one bracketed condition on filterClause. EQUALS
     * terms are joined with OR and NOTEQUALS terms with AND. The value null becomes IS NULL or IS
     * NOT NULL without a parameter; a known state is bound as the action value from
     * getActionValue, and values that name no IntrusionRuleState are ignored. For example,
     * currentstate:ALERT with no REWRITE action gives " HAVING ( current_action = ? ) " and one
     * parameter.
     */
    private void setStateFiltering(Map<String, List<FilterCriteria>> filters, StringBuilder actionFilterBuilder, List<Object> queryParameters, String filter, String filterClause) {
        List<FilterCriteria> filterCriteriaList = (List)filters.get(filter);
        if (!CollectionUtils.isEmpty(filterCriteriaList)) {
            StringBuilder typeFilterBuilder = new StringBuilder();
            Iterator criteriaIterator = filterCriteriaList.iterator();

            while(criteriaIterator.hasNext()) {
                FilterCriteria filterCriteria = (FilterCriteria)criteriaIterator.next();
                if (StringUtils.equalsIgnoreCase("null", filterCriteria.getValue())) {
                    if (Operator.EQUALS.equals(filterCriteria.getOperator())) {
                        typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? " %s IS NULL " : " OR  %s IS NULL ", filterClause));
                    } else if (Operator.NOTEQUALS.equals(filterCriteria.getOperator())) {
                        typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? " %s IS NOT NULL " : " OR  %s IS NOT NULL ", filterClause));
                    }
                } else {
                    IntrusionRuleState filterParamState = IntrusionRuleState.getByName(filterCriteria.getValue().toUpperCase());
                    if (filterParamState != null) {
                        if (Operator.EQUALS.equals(filterCriteria.getOperator())) {
                            typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? " %s = ? " : " OR %s = ? ", filterClause));
                            queryParameters.add(this.intrusionPolicyUtils.getActionValue(filterParamState.toString()));
                            // A DROP filter also matches BLOCK, and an ALERT filter also matches
                            // REWRITE when that action exists; each adds a second parameter.
                            if (IntrusionRuleState.DROP.equals(filterParamState)) {
                                typeFilterBuilder.append(String.format(" OR %s = ? ", filterClause));
                                queryParameters.add(this.intrusionPolicyUtils.getActionValue("BLOCK"));
                            } else if (IntrusionRuleState.ALERT.equals(filterParamState) && this.intrusionPolicyUtils.doesActionExist("REWRITE")) {
                                typeFilterBuilder.append(String.format(" OR %s = ? ", filterClause));
                                queryParameters.add(this.intrusionPolicyUtils.getActionValue("REWRITE"));
                            }
                        } else if (Operator.NOTEQUALS.equals(filterCriteria.getOperator())) {
                            // For NOTEQUALS, the DROP or ALERT companion action is excluded as
                            // well, joined with AND.
                            typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? " %s != ? " : " AND %s != ? ", filterClause));
                            queryParameters.add(this.intrusionPolicyUtils.getActionValue(filterParamState.toString()));
                            if (IntrusionRuleState.DROP.equals(filterParamState)) {
                                typeFilterBuilder.append(String.format(" AND %s != ? ", filterClause));
                                queryParameters.add(this.intrusionPolicyUtils.getActionValue("BLOCK"));
                            } else if (IntrusionRuleState.ALERT.equals(filterParamState) && this.intrusionPolicyUtils.doesActionExist("REWRITE")) {
                                typeFilterBuilder.append(String.format(" AND %s != ? ", filterClause));
                                queryParameters.add(this.intrusionPolicyUtils.getActionValue("REWRITE"));
                            }
                        }
                    }
                }
            }

            if (typeFilterBuilder.length() != 0) {
                // The first key opens HAVING and each further key is added with AND, so filters on
                // different state columns must all hold.
                actionFilterBuilder.append(actionFilterBuilder.length() == 0 ? " HAVING (" : " AND (");
                actionFilterBuilder.append(typeFilterBuilder.toString());
                actionFilterBuilder.append(") ");
            }
        }

    }

    /**
     * Renders a map as rows of a SELECT UNION, in the map's iteration order. {u1=A, u2=B}, with a
     * transform giving 1 and 2, becomes SELECT "u1", 1 UNION SELECT "u2", 2. An empty map gives
     * SELECT NULL, NULL.
     */
    private <E extends Enum<E>> String mapToSelectUnionQueryFormat(Map<String, E> map, Function<E, String> transform) {
        return map.size() != 0 ? "SELECT " + map.entrySet().stream().map((e) -> {
            return String.format("\"%s\", %s", e.getKey(), transform.apply(e.getValue()));
        }).collect(Collectors.joining(" UNION SELECT ")) : "SELECT NULL, NULL";
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate ruleUpdate, @NotNull RepositoryParam<?> param) {
        String policyUuid = ruleUpdate.getUuid();
        if (CollectionUtils.isNotEmpty(ruleUpdate.getRuleConfigs())) {
            Iterators.partition(ruleUpdate.getRuleConfigs().iterator(), this.maxBatchSize).forEachRemaining((ruleConfigSlice) -> {
                this.updateRules(policyUuid, ruleConfigSlice, param);
            });
        }

        if (CollectionUtils.isNotEmpty(ruleUpdate.getRuleGroupConfigs())) {
            Iterators.partition(ruleUpdate.getRuleGroupConfigs().iterator(), this.maxBatchSize).forEachRemaining((ruleConfigSlice) -> {
                this.updateRuleGroups(policyUuid, ruleConfigSlice, param);
            });
        }

        return this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, ruleUpdate.getUuid(), param);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public String getBasePolicyUuid(@NotNull String policyUuid) {
        IntrusionPolicy intrusionPolicy = this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, RepositoryParam.internal());
        if (intrusionPolicy == null) {
            LOGGER.error("Unable to find intrusionPolicy using UUID: " + policyUuid);
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            return this.getBasePolicyUuid(intrusionPolicy);
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    private String getBasePolicyUuid(IntrusionPolicy intrusionPolicy) {
        if (intrusionPolicy.getIsSystemDefined()) {
            return intrusionPolicy.getUuid();
        } else if (intrusionPolicy.getBasePolicy() != null) {
            return intrusionPolicy.getBasePolicy().getUuid();
        } else {
            LOGGER.error("intrusionPolicy should either be systemDefined or have a basePolicy: " + intrusionPolicy.getName());
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public String getSlugNameByBasePolicyUuId(String uuid) {
        // queryForObject expects exactly one row and throws when the id matches none.
        String query = "SELECT name_slug FROM LSPDB.split_policies WHERE id = ?";
        return this.getTemplate().queryForObject(query, String.class, uuid);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, Collection<String> sortBy, long skip, long limit, @NotNull RepositoryParam<?> repositoryParam) {
        List<FilterCriteria> filters = this.getFilterCriteriaForRuleGroups(repositoryParam);
        EntityList<IntrusionRuleGroup> intrusionRuleGroupsEntityList = new EntityList();
        IntrusionPolicy intrusionpolicy = this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, repositoryParam);
        if (null == intrusionpolicy) {
            LOGGER.error("IntrusionPolicy with uuid " + policyUuid + " does not exist");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            Pair<Long, List<IntrusionRuleGroup>> countAndRuleGroups = this.getAllRuleGroupsWithSecurityLevel(this.getBasePolicyUuid(policyUuid), policyUuid, sortBy, filters, skip, limit);
            Long count = countAndRuleGroups.getFirst();
            List<IntrusionRuleGroup> intrusionRuleGroups = (List)countAndRuleGroups.getSecond();
            intrusionRuleGroupsEntityList.setEntities(intrusionRuleGroups);
            intrusionRuleGroupsEntityList.setCount(count);
            return intrusionRuleGroupsEntityList;
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, @NotNull RepositoryParam param) {
        // Skip and limit come from the inherited argument helpers, each given -1.
        long querySkip = this.getQuerySkipFromArgument(-1L);
        long queryLimit = this.getQueryLimitFromArgument(-1L);
        return this.getAllRuleGroups(policyUuid, ConfigurationEntityRepository.NO_SORT, querySkip, queryLimit, param);
    }

    /**
     * Runs the composed group query and takes the count from the metadata rows. Each row then goes
     * through expandReferencesMapper with the filters and the whole list, rows not marked include
     * are dropped, and each remaining group has its children sorted.
     */
    private Pair<Long, List<IntrusionRuleGroup>> getAllRuleGroupsWithSecurityLevel(String basePolicyUuid, String policyUuid, Collection<String> sortBy, List<FilterCriteria> filterCriteriaList, long skip, long limit) {
        Pair<String, List<Object>> queryAndParams = this.intrusionRuleGroupFilterQueryComposer.makeQueryAndParams(basePolicyUuid, policyUuid, filterCriteriaList, sortBy, skip, limit);
        String query = queryAndParams.getFirst();
        List<Object> params = (List)queryAndParams.getSecond();
        List<IntrusionRuleGroupMeta> metaList = this.getTemplate().query(query, params.toArray(), this.ruleGroupMetaRowMapper);
        long count = IntrusionRuleGroupFilterUtils.parseCountFromMetaList(metaList);
        List<IntrusionRuleGroup> ruleGroups = (List)metaList.stream().map(IntrusionRuleGroupFilterUtils.expandReferencesMapper(filterCriteriaList, metaList)).filter(IntrusionRuleGroupMeta::isInclude).map(IntrusionRuleGroupMeta::getIntrusionRuleGroup).map(IntrusionRuleGroupFilterUtils::sortChildren).collect(Collectors.toList());
        return Pair.of(count, ruleGroups);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleGroupUuid, @NotNull RepositoryParam param) {
        IntrusionPolicy intrusionpolicy = this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
        if (null == intrusionpolicy) {
            LOGGER.error("IntrusionPolicy with uuid " + policyUuid + " does not exist");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            String basePolicyUuid = this.getBasePolicyUuid(policyUuid);
            List<FilterCriteria> filterCriteriaList = Collections.singletonList(new FilterCriteria("rulegroupid", ruleGroupUuid, ":"));
            Pair<Long, List<IntrusionRuleGroup>> response = this.getAllRuleGroupsWithSecurityLevel(basePolicyUuid, policyUuid, Collections.emptyList(), filterCriteriaList, -1L, -1L);
            List<IntrusionRuleGroup> ruleGroups = (List)response.getSecond();
            return CollectionUtils.isNotEmpty(ruleGroups) ? ruleGroups.iterator().next() : null;
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public Collection<IntrusionRuleGroup> getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty List<String> ruleGroupUuids, @NotNull RepositoryParam<?> param) {
        IntrusionPolicy intrusionpolicy = this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
        if (null == intrusionpolicy) {
            LOGGER.error("IntrusionPolicy with uuid " + policyUuid + " does not exist");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } else {
            String basePolicyUuid = this.getBasePolicyUuid(policyUuid);
            List<FilterCriteria> filterCriteriaList = new ArrayList();
            ruleGroupUuids.forEach((uuid) -> {
                filterCriteriaList.add(new FilterCriteria("rulegroupid", uuid, ":"));
            });
            Pair<Long, List<IntrusionRuleGroup>> response = this.getAllRuleGroupsWithSecurityLevel(basePolicyUuid, policyUuid, Collections.emptyList(), filterCriteriaList, -1L, -1L);
            List<IntrusionRuleGroup> ruleGroups = (List)response.getSecond();
            return (Collection)(CollectionUtils.isNotEmpty(ruleGroups) ? ruleGroups : Collections.emptyList());
        }
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionRuleGroup updateRuleGroup(@NotNull IntrusionPolicy intrusionPolicy, @NotNull IntrusionRuleGroup intrusionRuleGroup, @NotNull RepositoryParam<?> repositoryParam) {
        IntrusionRuleGroupConfig config = new IntrusionRuleGroupConfig(intrusionRuleGroup.getUuid(), intrusionRuleGroup.getOverrideSecurityLevel());
        this.updateRuleGroups(intrusionPolicy.getUuid(), Collections.singletonList(config), repositoryParam);
        return this.getRuleGroupByUuid(intrusionPolicy.getUuid(), intrusionRuleGroup.getUuid(), repositoryParam);
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public IntrusionPolicy updateRuleGroups(String policyUuid, List<IntrusionRuleGroupConfig> groupConfigs, RepositoryParam<?> param) {
        IntrusionPolicy policy = this.configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
        String basePolicyUuid = policy.getBasePolicy().getUuid();
        Map<String, SecurityLevel> addRuleGroup = new HashMap();
        Set<String> removedRuleGroup = new HashSet();
        String ruleGroupUuid = "";
        IntrusionPolicy changedpolicy = this.getObjectByUuid(policyUuid, param);
        Map<String, SecurityLevel> existingOverridden = changedpolicy.getOverridenRuleGroups();
        Iterator groupConfigIterator = groupConfigs.iterator();

        while(groupConfigIterator.hasNext()) {
            IntrusionRuleGroupConfig groupConfig = (IntrusionRuleGroupConfig)groupConfigIterator.next();
            if (groupConfig.getUuid() != null) {
                ruleGroupUuid = groupConfig.getUuid();
                SecurityLevel securityLevel = this.getRuleGroupByUuid(basePolicyUuid, ruleGroupUuid, param).getDefaultSecurityLevel();
                // Enum values compared by identity; a null requested level matches only a null
                // default.
                if (securityLevel == groupConfig.getSecurityLevel()) {
                    existingOverridden.remove(groupConfig.getUuid());
                    removedRuleGroup.add(groupConfig.getUuid());
                } else {
                    existingOverridden.put(groupConfig.getUuid(), groupConfig.getSecurityLevel());
                    addRuleGroup.put(groupConfig.getUuid(), groupConfig.getSecurityLevel());
                }
            }
        }

        changedpolicy.setOverridenRuleGroups(existingOverridden);
        this.markSnortDeploymentRequired();
        policy = this.configurationEntityRepository.update(IntrusionPolicy.class, changedpolicy, param);
        this.overriddenRuleGroupDbOperations.exportOverrides(addRuleGroup, removedRuleGroup, changedpolicy);
        return policy;
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public String getS2IpsNameFromS3IpsUuidUsingSnort2EquivalentMap(@NotNull String baseUuid) {
        // Reads the base policy's snort2_equivalent column and maps it to a Snort 2 policy name
        // through IPSConstants. Returns null when the value has no entry there.
        String snort2eq = this.getSnort2EqFromBasePolicyUuid(baseUuid);
        return IPSConstants.SNORT2EQ_T0_SNORT2NAME.get(snort2eq);
    }

    private String getSnort2EqFromBasePolicyUuid(String baseUuid) {
        String query = "SELECT snort2_equivalent FROM LSPDB.split_policies WHERE id = ?";
        return this.getTemplate().queryForObject(query, String.class, baseUuid);
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public String getS2IpsNameFromS3UuidUsingNameSlugMap(@NotNull String baseUuid) {
        // Same lookup, keyed on the base policy's name slug instead.
        String snort2eq = this.getSlugNameByBasePolicyUuId(baseUuid);
        return IPSConstants.SNORT3_NAME_SLUG_TO_POLICY_NAME.get(snort2eq);
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public void reExportAllRuleOverridesForPolicy(IntrusionPolicy policy) {
        this.overriddenRuleDbOperations.removeExportedOverrides(policy.getUuid());
        this.exportPolicyRuleOverrides(policy);
    }

    /**
     * Resolves each overridden rule uuid to its gid:sid:rev string and exports every override as
     * an added signature, with no removals. For example, "1:2000:3" becomes gid 1, sid 2000 and
     * revision 3.
     */
    private void exportPolicyRuleOverrides(IntrusionPolicy policy) {
        Map<String, IntrusionRuleState> overriddenSignatures = policy.getOverridenSignatures();
        if (MapUtils.isEmpty(overriddenSignatures)) {
            return;
        }
        Map<String, String> uuidToGidSidRevMappingFromUuid = this.intrusionRuleRepositorySnort3.getUuidToGidSidRevMappingFromUuid(overriddenSignatures.keySet());
        Map<SignatureDataSnort3, IntrusionRuleState> addedSignatures = new HashMap();
        overriddenSignatures.forEach((uuid, state) -> {
            String[] ruleInfo = uuidToGidSidRevMappingFromUuid.get(uuid).split(":");
            SignatureDataSnort3 signature = new SignatureDataSnort3(Integer.parseInt(ruleInfo[0]), Integer.parseInt(ruleInfo[1]), Integer.parseInt(ruleInfo[2]));
            addedSignatures.put(signature, state);
        });
        this.overriddenRuleDbOperations.exportOverrides(addedSignatures, Collections.emptySet(), policy.getUuid(), policy.getBasePolicy().getUuid());
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public void reExportAllRuleGroupOverridesForPolicy(IntrusionPolicy policy) {
        this.overriddenRuleGroupDbOperations.removeExportedOverrides(policy.getUuid());
        this.exportPolicyRuleGroupOverrides(policy);
    }

    /**
     * Exports the whole group override map as additions for this policy; an empty map exports
     * nothing.
     */
    private void exportPolicyRuleGroupOverrides(IntrusionPolicy policy) {
        Map<String, SecurityLevel> overridenSignatures = policy.getOverridenRuleGroups();
        if (MapUtils.isEmpty(overridenSignatures)) {
            return;
        }
        this.overriddenRuleGroupDbOperations.exportOverrides(overridenSignatures, Collections.emptySet(), policy);
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public void exportPolicyOverrides() {
        Collection<IntrusionPolicy> allPolicies = this.configurationEntityRepository.getAll(IntrusionPolicy.class, IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam()).getEntities();
        allPolicies.forEach((policy) -> {
            this.exportPolicyRuleOverrides(policy);
            this.exportPolicyRuleGroupOverrides(policy);
        });
    }

    @WriteLock(
            timeout = 21000L
    )
    @Transactional
    public void clearCustomRuleAndRuleGroups() {
        LOGGER.info("deleting all IntrusionRuleGroups and IntrusionRules ");
        Result query = this.ngfwTemplate.query("call apoc.periodic.iterate(\"MATCH (n) WHERE n:IntrusionRule OR n:IntrusionRuleGroup RETURN n\", \"DETACH DELETE n\", {batchSize:500})\nYIELD batches, total RETURN batches, total", Collections.EMPTY_MAP);
        // The procedure yields a single summary row, whose total and batches are logged below.
        Map<String, Object> next = (Map)query.queryResults().iterator().next();
        this.snort3CustomIpsSchemaManager.cleanTables();
        LOGGER.info("Deleted all custom rules and rule groups: total {} entities deleted in {} batch(s)", next.get("total"), next.get("batches"));
    }

    // Joins values into a double-quoted SQL list body, doubling any embedded quote
    private static String joinQuoted(Collection<String> values) {
        return values.stream().map((value) -> String.valueOf(value).replace("\"", "\"\"")).collect(Collectors.joining("\",\""));
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public BiMap<String, String> getUuidsToGidSidsBiMapFromUuidSet(Set<String> uuidSet) {
        if (CollectionUtils.isEmpty(uuidSet)) {
            return HashBiMap.create();
        } else {
            BiMap<String, String> uuidsToGidSidsBiMap = HashBiMap.create();
            // The uuids are inlined into the IN list by joinQuoted, so a and b give id IN
            // ("a","b").
            this.snortDbOperations.getTemplate().query(String.format("SELECT sid, gid, id from LSPDB.ips_rules WHERE id IN (\"%s\");", joinQuoted(uuidSet)), (result) -> {
                String gidSid = String.format("%s:%s", result.getString("gid"), result.getString("sid"));
                String uuid = result.getString("id");
                uuidsToGidSidsBiMap.put(uuid, gidSid);
            });
            return uuidsToGidSidsBiMap;
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public Map<String, String> getGidSidsToUuidsMapFromGisSids(Set<String> gidSidSet) {
        if (CollectionUtils.isEmpty(gidSidSet)) {
            return Collections.EMPTY_MAP;
        } else {
            Map<String, String> gidSidsToUuidsMap = new HashMap();
            this.snortDbOperations.getTemplate().query(String.format("SELECT sid, gid, id from LSPDB.ips_rules WHERE gid || ':' || sid IN (\"%s\");", joinQuoted(gidSidSet)), (result) -> {
                String gidSid = String.format("%s:%s", result.getString("gid"), result.getString("sid"));
                String uuid = result.getString("id");
                gidSidsToUuidsMap.put(gidSid, uuid);
            });
            return gidSidsToUuidsMap;
        }
    }

    @ReadLock(
            timeout = 21000L
    )
    @Transactional(
            readOnly = true
    )
    public Map<String, ArrayList<String>> getRule3MappingTable(Set<String> gidSidSet) {
        if (!this.doesTableExistInNtdDb("rule3_mapping")) {
            LOGGER.info("rule3_mapping table is not found. Skip Rule Mapping.");
            return null;
        } else if (CollectionUtils.isEmpty(gidSidSet)) {
            return Collections.EMPTY_MAP;
        } else {
            Map<String, ArrayList<String>> mappingResult = new HashMap();
            String sql = String.format("SELECT * from LSPDB.rule3_mapping WHERE old_rule IN (\"%s\");", joinQuoted(gidSidSet));
            this.snortDbOperations.getTemplate().query(sql, (result) -> {
                String oldRule = result.getString("old_rule");
                String newRule = result.getString("new_rule");
                ArrayList<String> newRules = (ArrayList)mappingResult.get(oldRule);
                if (newRules == null) {
                    newRules = new ArrayList();
                    newRules.add(newRule);
                    mappingResult.put(oldRule, newRules);
                } else if (!newRules.contains(newRule)) {
                    newRules.add(newRule);
                }

            });
            return mappingResult;
        }
    }

    /**
     * Looks the name up in LSPDB's sqlite_master, so it only sees tables of the attached LSPDB
     * schema.
     */
    private boolean doesTableExistInNtdDb(String tableName) {
        String checkTableExistenceQuery = String.format("SELECT name FROM LSPDB.sqlite_master WHERE type='table' AND name='%s';", tableName);
        List<String> actualTablesFromDb = this.snortDbOperations.getTemplate().query(checkTableExistenceQuery, (rs, rowNum) -> {
            return rs.getString(1);
        });
        return !actualTablesFromDb.isEmpty();
    }
}
