/*
 * Serves intrusion policies together with their per-rule and per-rule-group overrides. Policy
 * objects are read and written through the configuration entity repository, while rule and
 * rule-group listings come from JDBC queries. The rule query is a classpath SQL template that is
 * filled in with override tables, filters, sorting and paging, with its bind parameters collected
 * in the same order. Override edits load the stored policy, change its override maps, save it, and
 * only then mirror the added and removed entries into export tables. Both IPS action lookups are
 * loaded lazily from the database once, then shared by the row mappers and the state filters.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.models.deployment.SignatureDataSnort3;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer.IntrusionRuleGroupFilterQueryComposer;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.LspDbDataOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleGroupDbOperations;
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
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.onbox.utils.IntrusionRuleGroupFilterUtils;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.data.util.Pair;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component whose JDBC template, entity-list helpers and paging helpers are inherited from
 * LSPDbOperationsRepository. Public methods carry read or write lock annotations with a 21000 ms
 * timeout, plus transactional boundaries.
 */
@Component
public class IntrusionPolicyRepositorySnort3Impl extends LSPDbOperationsRepository<IntrusionRule> implements IntrusionPolicyRepositorySnort3 {

    private static final String NO_RULES_ACTIVE  = "No Rules Active";
    /**
     * Sentinel value -1. As a skip it suppresses the OFFSET clause. As a limit it makes the rule
     * query fall back to DEFAULT_QUERY_LIMIT. It is also returned as the count of an excludeCount
     * page to signal that a further page exists.
     */
    public static final long PAGING_ALLOWED = -1;
    /**
     * Row limit used when the caller passes PAGING_ALLOWED as the limit, so an unpaged rule
     * request returns at most 10 rows.
     */
    public static final long DEFAULT_QUERY_LIMIT = 10;
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyRepositorySnort3Impl.class);

    /**
     * Partition size used to split large rule and rule-group update lists and uuid lookups into
     * batches. Guava's Iterators.partition rejects a size below 1. Each rule batch is also checked
     * against MAX_RULE_LIMIT downstream, so values above 500 make large batches fail.
     */
    @Value ("${updateRules.maxBatchSize}")
    private int maxBatchSize;

    /**
     * Upper bound of 500 on the rule configs per update, the uuids per lookup and the limit per
     * rule page. Exceeding it logs an error and throws GENERAL.unknownError.
     */
    private static final long MAX_RULE_LIMIT = 500;
    /**
     * Maximum number of rule overrides placed in one generated "overridesN" table expression
     * before a new one is started.
     */
    @Value ("${getAllRules.maxTableSize}")
    private int maxTableSize;

    /** FilterCriteria Constants Start **/
    public static final String DEFAULTSTATE = "defaultstate";
    /**
     * Filter keys are lowercased before they are compared against these constants, so callers may
     * send any case.
     */
    public static final String OVERRIDESTATE = "overridestate";
    public static final String CURRENTSTATE = "currentstate";
    public static final String INTRUSIONRULEGROUP = "intrusionrulegroup";
    public static final String GID = "gid";
    public static final String SID = "sid";
    public static final String UUID = "uuid";
    public static final String FTS = "fts";
    private static final String NULL = "null";
    /**
     * Filter key whose value "true" (any case) drops the count row from the rule query and
     * switches to the fetch-one-extra-row paging check.
     */
    public static final String EXCLUDECOUNT = "excludecount";

    /**
     * Custom param key read as a Boolean. When it is absent the value is taken as false; when it
     * is true the rule query uses the narrower column lists.
     */
    public static final String COMPRESSED_CUSTOM_PARAM = "compressed";

    /**
     * Maps an uppercased sort key, with any leading "-" already removed, to its SQL column. Sort
     * keys not in this map are silently ignored.
     */
    private static final Map<String, String> SORT_CRITERIA_LOOK_UP =
            ImmutableMap.of("GID", GID,
                            "SID", SID,
                            "DEFAULTSTATE", "default_action",
                            "CURRENTSTATE", "current_action",
                            "OVERRIDESTATE", "overridden_action");

    /**
     * Looks up the name slug of a base policy by its split_policy_ips_id.
     */
    private static final String SELECT_NAME_SLUG = "SELECT name_slug FROM policies WHERE split_policy_ips_id = ?";

    /**
     * Full rule column list. The trailing NULL AS count keeps the same shape as the count
     * variants, so one row mapper handles both.
     */
    public static final String SELECT_RULES = "SELECT rule_id, rule_name, group_name, default_action, gid, sid, rev, msg, rule_text, overridden_action, current_action, NULL AS count " +
                                                "FROM attach_group_name";
    /**
     * Compressed column list that omits group_name, msg and rule_text, used when the compressed
     * custom param is true.
     */
    public static final String SELECT_RULES_COMPRESSED = "SELECT rule_id, rule_name, default_action, gid, sid, rev, overridden_action, current_action, NULL AS count " +
                                                "FROM attach_group_name";
    /**
     * Prepends one row holding count(*) over rules, with every other column NULL, via UNION ALL.
     * The row mapper can then tell the count row apart from the rule rows by the non-null count
     * column.
     */
    public static final String SELECT_RULES_WITH_COUNT = "SELECT NULL AS rule_id, NULL AS rule_name, NULL AS group_name, NULL AS default_action, NULL AS gid, NULL AS sid, NULL AS rev, " +
                                                            "NULL AS msg, NULL AS rule_text, NULL AS overridden_action, NULL AS current_action, count(*) AS count " +
                                                            "FROM rules " +
                                                "UNION ALL " +
                                                    "SELECT rule_id, rule_name, group_name, default_action, gid, sid, rev, msg, rule_text, overridden_action, current_action, NULL AS count " +
                                                    "FROM attach_group_name";
    /**
     * Compressed counterpart of SELECT_RULES_WITH_COUNT. Both halves of the UNION ALL list the
     * same nine columns in the same order, which the union requires.
     */
    public static final String SELECT_RULES_WITH_COUNT_COMPRESSED = "SELECT NULL AS rule_id, NULL AS rule_name, NULL AS default_action, NULL AS gid, NULL AS sid, NULL AS rev, " +
                                                    "NULL AS overridden_action, NULL AS current_action, count(*) AS count " +
                                                    "FROM rules " +
                                                "UNION ALL " +
                                                    "SELECT rule_id, rule_name, default_action, gid, sid, rev, overridden_action, current_action, NULL AS count " +
                                                    "FROM attach_group_name";
    /**
     * LIMIT and OFFSET values are formatted straight into the SQL text rather than bound as
     * parameters.
     */
    private static final String LIMIT_CLAUSE = " LIMIT %s ";
    private static final String OFFSET_CLAUSE = " OFFSET %s ";
    /**
     * The state clause templates below take the column name via %s and leave a ? for the numeric
     * action value. The NULL and NOT NULL forms bind no parameter.
     */
    private static final String FILTER_CLAUSE = " %s = ? ";
    private static final String FILTER_CLAUSE_NOT_EQUAL = " %s != ? ";
    private static final String OR_CLAUSE = " OR %s = ? ";
    private static final String AND_CLAUSE_NOT_EQUAL = " AND %s != ? ";
    private static final String NULL_CLAUSE = " %s IS NULL ";
    private static final String IS_NOT_NULL_CLAUSE = " %s IS NOT NULL ";
    private static final String OR = " OR ";
    /**
     * Each full-text criterion matches rule name, rule text or group name and needs three bound
     * copies of the search value. The trailing OR is cut off after the last criterion.
     */
    private static final String FTS_CLAUSE = "(rule_name LIKE '%'||?||'%' OR rule_text LIKE '%'||?||'%' OR group_name LIKE '%'||?||'%') OR";
    /**
     * Source of both IPS action lookups: one maps the numeric value to a rule state, the other
     * maps the uppercased name to the numeric value.
     */
    private static final String SELECT_IPS_ACTIONS = "SELECT name, value FROM ips_actions";
    /** FilterCriteria Constants End **/

    private static String selectAllRulesQuery;

    /** Components Start **/
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Used to flag that a deployment is needed after any policy or override change made through
     * markSnortDeploymentRequired.
     */
    private NextDeploymentConfigurator deploymentConfigurator;
    /**
     * Writes and removes the exported per-signature rule overrides of a policy.
     */
    private OverriddenRuleDbOperations overriddenRuleDbOperations;
    /**
     * Writes and removes the exported rule-group overrides of a policy.
     */
    private OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations;
    /**
     * Builds the rule-group listing SQL and its parameters from the filter criteria, sort and
     * paging values.
     */
    private IntrusionRuleGroupFilterQueryComposer intrusionRuleGroupFilterQueryComposer;
    private IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    /**
     * Given the compressed flag, returns a rule row mapper. The first call triggers the lazy load
     * of the action lookup.
     */
    private Function<Boolean, RowMapper<IntrusionRule>> rowMapperGetter;
    /**
     * Turns each rule-group query row into an IntrusionRuleGroupMeta, which the listing pipeline
     * later expands and filters.
     */
    protected RowMapper<IntrusionRuleGroupMeta> ruleGroupMetaRowMapper;
    /** Components End **/

    /** LookUps Start **/
    private Map<Integer, IntrusionRuleState> ipsActionLookupMap;
    /**
     * Reverse of the action-to-state lookup: uppercased action name to numeric value. It is filled
     * on the first getActionValue call.
     */
    private Map<String, Integer> ipsActionNumberLookupMap;
    /** Lookups End **/

    @Value("${getAllRules.location}")
    private String getAllRulesFileLocation;

    /** Snort3 Enabled Mode related parameters Start**/
    private static final String SELECT_SQL = "SELECT split_policy_ips_id, name, description FROM policies";
    /**
     * Returns base-policy ids ordered by the security_level column, in ascending order by SQL
     * default.
     */
    private static final String SELECT_NAP_SQL = "SELECT split_policy_ips_id FROM policies ORDER BY security_level;";
    /**
     * Reads the snort2_equivalent column of one base policy.
     */
    private static final String SELECT_SNORT2EQ_FROM_ID = "SELECT snort2_equivalent FROM policies WHERE split_policy_ips_id = ?";

    /***********************************
     **                               **
     **    Construction & Loading     **
     **                               **
     ***********************************/
    @Autowired
    public IntrusionPolicyRepositorySnort3Impl(LspDbDataOperations dbOperations,
                                               ConfigurationEntityRepository configurationEntityRepository,
                                               NextDeploymentConfigurator deploymentConfigurator,
                                               OverriddenRuleDbOperations overriddenRuleDbOperations, OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations,
                                               IntrusionRuleGroupFilterQueryComposer intrusionRuleGroupFilterQueryComposer,
                                               IntrusionRuleGroupRepository intrusionRuleGroupRepository,
                                               IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
                                               @Qualifier("intrusionRuleGroupMetaResultSetExtractorSnort3") RowMapper<IntrusionRuleGroupMeta> ruleGroupMetaRowMapper) {
        // The superclass keeps the data operations object, from which getTemplate() later supplies
        // the JDBC template.
        super(dbOperations);
        this.configurationEntityRepository = configurationEntityRepository;
        this.deploymentConfigurator = deploymentConfigurator;
        this.overriddenRuleDbOperations = overriddenRuleDbOperations;
        this.overriddenRuleGroupDbOperations = overriddenRuleGroupDbOperations;
        this.intrusionRuleGroupFilterQueryComposer = intrusionRuleGroupFilterQueryComposer;
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        // Only the mapper factory is built here; no database access happens until the first rule
        // query applies it.
        this.rowMapperGetter = getRuleRowMapperGetter();
        this.ruleGroupMetaRowMapper = ruleGroupMetaRowMapper;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
    }

    /*****************Mapper***********************/
    private Function<Boolean, RowMapper<IntrusionRule>> getRuleRowMapperGetter() {
        // Uses double-checked locking on this instance, so the action lookup is queried at most
        // once even when several threads map rules concurrently.
        return compressed -> {
            // lazily load the IPS action value to rule state lookup
            if (this.ipsActionLookupMap == null) {
                synchronized (this) {
                    if (this.ipsActionLookupMap == null) {
                        this.ipsActionLookupMap = new HashMap<>();
                        // Each ips_actions row maps its numeric value to the IntrusionRuleState
                        // found by the uppercased action name.
                        getTemplate().query(SELECT_IPS_ACTIONS, (RowCallbackHandler) result -> this.ipsActionLookupMap.put(result.getInt("value"), IntrusionRuleState
                                                                                                .getByName(result.getString("name").toUpperCase())));
                    }
                }
            }
            // A fresh mapper is created on every call. All mappers share the single lookup map and
            // differ only in whether they read the compressed column set.
            return new IntrusionRuleRowMapperSnort3(new IntrusionRuleExtractorSnort3(this.ipsActionLookupMap, compressed));
        };
    }

    /**
     * Synchronized and cached in a static field, so the SQL template is read from the classpath
     * once for every instance of this class.
     */
    private synchronized String getRulesQuery() throws IOException {
        if (selectAllRulesQuery == null) {
            // The location comes from the getAllRules.location property and is resolved against
            // the classpath.
            Resource resource = new ClassPathResource(getAllRulesFileLocation);
            InputStream inputStream = resource.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder srb = new StringBuilder();
            // Keeps only the text before the first "--" on each line and restores the newline. SQL
            // line comments are therefore dropped before the text is used as a String.format
            // template, and any "--" cuts its line at that point.
            reader.lines().forEach(line -> srb.append(line.split("--")[0] + "\n"));
            String string = srb.toString();
            selectAllRulesQuery = string;
        }
        return selectAllRulesQuery;
    }

    /*****************Universal***********************/
    private List<FilterCriteria> getFilterCriteriaForRuleGroups(@NotNull RepositoryParam<?> param) {
        // A null param or an empty criteria list yields an empty, immutable list, meaning no
        // rule-group filtering.
        if (null == param || CollectionUtils.isEmpty(param.getFilterCriterias())) {
            return Collections.emptyList();
        }

        // Criteria go through the comma-separated transform first. Keys are then lowercased in
        // place so the composer sees uniform names.
        List<FilterCriteria> filters = IntrusionPolicyUtils.transformCommaSepFilterCriteria(param.getFilterCriterias());
        for (FilterCriteria filter : filters) {
            String key = filter.getKey().toLowerCase();
            filter.setKey(key);
            // For the childgroups key, EQUALS is turned into the value "IS NULL" and NOTEQUALS
            // into "IS NOT NULL". The original value is discarded.
            if (key.equals("childgroups") && filter.getOperator() == FilterCriteria.Operator.EQUALS) {
                filter.setValue("IS NULL");
            } else if (key.equals("childgroups") && filter.getOperator() == FilterCriteria.Operator.NOTEQUALS) {
                filter.setValue("IS NOT NULL");
            } else if (key.equals("defaultsecuritylevel") ||
                    key.equals("overridesecuritylevel") ||
                    key.equals("currentsecuritylevel")) {

                // A security-level value is normalised through SecurityLevel. Input that does not
                // map to a level becomes the literal string "null".
                SecurityLevel level = SecurityLevel.mapToSecurityLevel(filter.getValue());
                String value = level != null ? SecurityLevel.getSecurityLevel(level).toString() : NULL;
                filter.setValue(value);
            } else {
                filter.setValue(filter.getValue());
            }
        }

        return filters;
    }

    /**
     * Updates a single rule's state through the batch updateRules path, then re-reads the rule.
     * The caller's compressed flag is preserved.
     */
    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionRule updateRule(String policyUuid, IntrusionRule intrusionRule, IntrusionRuleState ruleState, @NotNull RepositoryParam<?> param) throws NGFWApplicationException {
        // Wraps the rule uuid and target state in a one-element config list for the batch method.
        IntrusionRuleConfig ruleConfig = new IntrusionRuleConfig();
        ruleConfig.setUuid(intrusionRule.getUuid());
        ruleConfig.setState(ruleState);

        // Saves the caller's compressed flag, because updateRules overwrites it with true on this
        // same param object.
        final Boolean compressedBefore = (Boolean) Optional.ofNullable(param.getCustomParam(COMPRESSED_CUSTOM_PARAM)).orElse(false);
        updateRules(policyUuid, Collections.singletonList(ruleConfig), param);
        // Restores the flag so the re-read rule comes back in the caller's form. A flag that was
        // absent is now stored explicitly as false.
        param.putCustomParam(COMPRESSED_CUSTOM_PARAM, compressedBefore);
        // Returns the freshly queried rule, with current and overridden actions as stored after
        // the update. It is null if the uuid no longer matches exactly one rule.
        return getRuleByUuid(policyUuid, intrusionRule.getUuid(), param);
    }

    /**
     * Applies up to 500 rule state changes to one policy. A requested state equal to the rule's
     * default removes the override; any other state stores it.
     */
    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionPolicy updateRules(String policyUuid, List<IntrusionRuleConfig> ruleConfigs, @NotNull RepositoryParam<?> param) {
        // Rejects the whole batch before any read or write when it holds more than MAX_RULE_LIMIT
        // configs.
        if (ruleConfigs.size() > MAX_RULE_LIMIT) {
            LOGGER.error(String.format("Number of intrusion rules (%s) being updated is greater than 500.", ruleConfigs.size()));
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }

        // The stored policy's override map is edited in place and written back, so overrides not
        // named in ruleConfigs are kept.
        IntrusionPolicy policyFromDb = getObjectByUuid(policyUuid, param);
        Map<String, IntrusionRuleState> existingOverridden = policyFromDb.getOverridenSignatures();
        // Export changes are keyed by gid, sid and revision, while the policy's own override map
        // is keyed by rule uuid.
        Map<SignatureDataSnort3, IntrusionRuleState> addedSignatures = new HashMap<>();
        Set<SignatureDataSnort3> removedSignatures = new HashSet<>();

        List<String> ruleConfigUuids =
                ruleConfigs.stream()
                        .map(IntrusionRuleConfig::getUuid)
                        .collect(Collectors.toList());
        // Forces the compressed column set for the lookup, since only gid, sid, revision and
        // default state are needed. This mutates the caller's param.
        param.putCustomParam(COMPRESSED_CUSTOM_PARAM, true);
        // Loads all referenced rules in one query instead of one query per config.
        Map<String, IntrusionRule> uuidToRuleMap = getUuidToRuleMap(policyUuid, ruleConfigUuids, param);
        for (IntrusionRuleConfig ruleConfig : ruleConfigs) {
            IntrusionRule rule = uuidToRuleMap.get(ruleConfig.getUuid());
            // An unknown uuid aborts the whole update with APP.CouldNotUpdateRule before anything
            // is saved, because all changes are made only after the loop.
            if (rule == null) {
                LOGGER.error("IntrusionRule with uuid=" + ruleConfig.getUuid() + " not found");
                throw new ApplicationException(new MessageData("APP.CouldNotUpdateRule", new String[]{ruleConfig.getUuid()}));
            }
            SignatureDataSnort3 signature = new SignatureDataSnort3(rule.getGid(), rule.getSid(), rule.getRevision());
            // Compares the string forms of the default and requested states. For example, default
            // ALERT with requested ALERT removes the override and queues the signature for
            // removal, while requested DROP stores DROP and queues (gid, sid, rev) for export.
            if (StringUtils.equals(String.valueOf(rule.getDefaultState()), String.valueOf(ruleConfig.getState()))) {
                existingOverridden.remove(rule.getUuid());
                removedSignatures.add(signature);
            } else {
                existingOverridden.put(rule.getUuid(), ruleConfig.getState());
                addedSignatures.put(signature, ruleConfig.getState());
            }
        }

        // Writes the edited map back onto the loaded policy before persisting.
        policyFromDb.setOverridenSignatures(existingOverridden);
        markSnortDeploymentRequired();

        // Persists the policy first, so the export tables change only once the policy update has
        // succeeded.
        IntrusionPolicy policy = (IntrusionPolicy)configurationEntityRepository.update(IntrusionPolicy.class, policyFromDb, param);

        //Update in export table only after policy obj is updated in DB
        overriddenRuleDbOperations.exportOverrides(addedSignatures, removedSignatures, policyFromDb.getUuid(), policyFromDb.getBasePolicy().getUuid());

        // Returns the policy as returned by the update call, not a re-read copy.
        return policy;
    }

    /**
     * Clears all rule and rule group overrides of the policy and removes their exported entries.
     */
    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionPolicy clearPolicyOverrides(IntrusionPolicy policy, @NotNull RepositoryParam param) {
        // Only the uuid of the passed policy is used; the override state is taken from a fresh
        // database read.
        String policyUuid = policy.getUuid();

        IntrusionPolicy policyFromDb = getObjectByUuid(policyUuid, param);

        // Both override maps are replaced with empty maps, so every rule and rule-group override
        // is dropped in a single update.
        policyFromDb.setOverridenSignatures(new HashMap<>());
        policyFromDb.setOverridenRuleGroups(new HashMap<>());
        markSnortDeploymentRequired();

        policy = (IntrusionPolicy)configurationEntityRepository.update(IntrusionPolicy.class, policyFromDb, param);

        // Clears the exported rule and rule-group entries after the policy itself has been saved.
        overriddenRuleDbOperations.removeExportedOverrides(policyUuid);
        overriddenRuleGroupDbOperations.removeExportedOverrides(policyUuid);

        return policy;
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam param) {
        // Plain delegation. The result is cast to IntrusionPolicy, as in the other delegating
        // methods.
        return (IntrusionPolicy)configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, uuid, param);
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull RepositoryParam param) {
        return (IntrusionPolicy)configurationEntityRepository.getObjectByName(IntrusionPolicy.class, name, param);
    }

    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionPolicy create(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam param) throws NGFWApplicationException {
        // Sets the deployment flag before the entity is created.
        markSnortDeploymentRequired();
        return (IntrusionPolicy)configurationEntityRepository.create(IntrusionPolicy.class, policy, param);
    }

    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionPolicy update(@NotNull IntrusionPolicy updPolicyObject, @NotNull RepositoryParam param) throws NGFWApplicationException {
        // The deployment flag is set before the existence check, so it is set even when the lookup
        // below fails.
        markSnortDeploymentRequired();
        // The stored copy supplies the override maps that replace whatever the caller sent.
        IntrusionPolicy policy = (IntrusionPolicy)configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, 
                        updPolicyObject.getUuid(), param);
        // A missing policy is reported as VAL.entityNotFoundWithUuid, wrapped in an
        // NGFWApplicationException.
        if (policy == null) {
            LOGGER.error("Unable to find the policy " + updPolicyObject.getName());
            throw new NGFWApplicationException(
                            new ApplicationException(new MessageData("VAL.entityNotFoundWithUuid", IntrusionPolicy.class.getSimpleName(), updPolicyObject.getUuid())));
        }
        // Rule and rule group overrides are always kept as stored in the DB; incoming override info is ignored
        updPolicyObject.setOverridenSignatures(policy.getOverridenSignatures());
        updPolicyObject.setOverridenRuleGroups(policy.getOverridenRuleGroups());
        return (IntrusionPolicy)configurationEntityRepository.update(IntrusionPolicy.class, updPolicyObject, param);
    }

    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionPolicy delete(@NotNull String uuid, @NotNull RepositoryParam param) {
        // Exported overrides are removed before the policy entity is deleted, all within this
        // method's transaction.
        markSnortDeploymentRequired();
        overriddenRuleDbOperations.removeExportedOverrides(uuid);
        overriddenRuleGroupDbOperations.removeExportedOverrides(uuid);
        return (IntrusionPolicy)configurationEntityRepository.delete(IntrusionPolicy.class, uuid, param);
    }

    /**
     * Single place where changes here request a new deployment.
     */
    private void markSnortDeploymentRequired() {
        deploymentConfigurator.enableSnortObjectsDeployment();
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull RepositoryParam param) {
        // Passes PAGING_ALLOWED for both skip and limit, leaving their interpretation to the
        // configuration entity repository.
        return getAll(NO_SORT, PAGING_ALLOWED, PAGING_ALLOWED, param);
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit, @NotNull RepositoryParam param) {
        return configurationEntityRepository.getAll(IntrusionPolicy.class, sortBy, skip, limit, param);
    }

    /**
     * Reads the policies directly from the LSP database.
     *
     * @return Base policies in Snort3 format
     */
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public List<IntrusionPolicy> getAllPoliciesFromLSP() {
        // Reads the policies table directly and fills only uuid, name and description. No
        // overrides or base-policy links are set on the returned objects.
        List<IntrusionPolicy> policiesToReturn = new ArrayList<>();
        getTemplate().query(SELECT_SQL, (RowCallbackHandler) resultSet -> {
            IntrusionPolicy ips = new IntrusionPolicy();
            ips.setUuid(resultSet.getString("split_policy_ips_id"));
            ips.setName(resultSet.getString("name"));
            ips.setDescription(resultSet.getString("description"));
            policiesToReturn.add(ips);
        });
        return policiesToReturn;
    }

    /**
     * @return Base policies in Snort3 format ordered by security level
     */
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public List<String> getBasePoliciesUUIDsBySecurityLevel() {
        // The list order is the query's order by security_level; an empty table gives an empty
        // list.
        List<String> uuidList = new ArrayList<>();

        getTemplate().query(SELECT_NAP_SQL, (RowCallbackHandler) resultSet -> uuidList.add(resultSet.getString("split_policy_ips_id")));

        return uuidList;
    }

    /***************************
     **                       **
     **    Rule Operations     **
     **                       **
     ***************************/
    /*****************FindByUuid***********************/
    /**
     * Queries all rules of the policy filtered by the given rule uuid.
     *
     * @return single rule associated with uuid
     */
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public IntrusionRule getRuleByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleUuid, RepositoryParam<?> repositoryParam) {
        // Works on a new param filled from the caller's, so replacing its filters leaves the
        // caller's filter list untouched.
        RepositoryParam<?> paramCopy = new RepositoryParam<>();
        paramCopy.copyParamsFrom(repositoryParam);

        List<FilterCriteria> filterCriterias = new ArrayList<>();
        // Restricts the query to the single uuid; the listing method turns this into a rule_id IN
        // (?) condition.
        FilterCriteria filterCriteria = new FilterCriteria(UUID, ruleUuid, ":");
        filterCriterias.add(filterCriteria);
        paramCopy.setFilterCriterias(filterCriterias);

        // Uses the unpaged overload with the count row included, so at most DEFAULT_QUERY_LIMIT
        // rows come back.
        Collection<IntrusionRule> rules = getAllRules(policyUuid, ConfigurationEntityRepository.NO_SORT, PAGING_ALLOWED, PAGING_ALLOWED, paramCopy).getEntities();
        // Exactly one match is required. Zero matches, or more than one, fall through to the log
        // and a null result.
        if (rules.size() == 1) {
            return rules.iterator().next();
        }

        // A missing rule is logged at info level and returns null rather than throwing.
        LOGGER.info(String.format("Unable to find rule with uuid %s", ruleUuid));
        return null;
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public Collection<IntrusionRule> getRulesByUuids(@NotEmpty String policyUuid, Collection<String> ruleUuids, RepositoryParam<?> repositoryParam) {
        // if nothing to query, return empty
        if (CollectionUtils.isEmpty(ruleUuids)) {
            // An empty or null uuid collection returns an immutable empty list without querying.
            return Collections.emptyList();
        }

        // More than MAX_RULE_LIMIT uuids is rejected, matching the limit passed to the query
        // below.
        if (ruleUuids.size() > MAX_RULE_LIMIT) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", ruleUuids.size()));
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }

        RepositoryParam<?> paramCopy = new RepositoryParam<>();
        paramCopy.copyParamsFrom(repositoryParam);

        List<FilterCriteria> filterCriterias = new ArrayList<>();
        // Each uuid becomes its own uuid criterion. setFilteringOnRules joins them into one
        // rule_id IN (?, ?, ...) clause with one bound value per uuid.
        ruleUuids.forEach(ruleUuid -> {
            FilterCriteria filterCriteria = new FilterCriteria(UUID, ruleUuid, ":");
            filterCriterias.add(filterCriteria);
        });
        // Skips the count row. Paging then uses the extra-row probe, so with limit 500 the SQL
        // asks for 501 rows.
        FilterCriteria filterCriteria = new FilterCriteria(EXCLUDECOUNT, "true", ":");
        filterCriterias.add(filterCriteria);

        paramCopy.setFilterCriterias(filterCriterias);

        // Offset is PAGING_ALLOWED, so no OFFSET clause is added and the limit of 500 covers every
        // requested uuid.
        return getAllRules(policyUuid, ConfigurationEntityRepository.NO_SORT, PAGING_ALLOWED, MAX_RULE_LIMIT, paramCopy).getEntities();
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public Map<String, IntrusionRuleState> getRuleUuidToDefaultStateMap(@NotEmpty String policyUuid, Collection<String> ruleUuids) {
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }

        // Uses a fresh param with only the compressed flag set, so the caller's filters cannot
        // affect this lookup.
        RepositoryParam<?> param = new RepositoryParam<>();
        param.putCustomParam(COMPRESSED_CUSTOM_PARAM, true);

        Map<String, IntrusionRuleState> returnedRules = new HashMap<>();

        // Query with maxBatchSize uuids at a time
        Iterators.partition(ruleUuids.iterator(), maxBatchSize)
                .forEachRemaining(x -> returnedRules.putAll(getRulesByUuids(policyUuid, x, param)
                                                        .stream()
                                                        .collect(Collectors.toMap(IdEntity::getUuid, IntrusionRule::getDefaultState))));
        return returnedRules;
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public Map<String, SecurityLevel> getRuleGroupUuidToDefaultSecLvlMap(@NotEmpty String policyUuid, Collection<String> ruleGroupUuids) {
        if (CollectionUtils.isEmpty(ruleGroupUuids)) {
            return Collections.emptyMap();
        }

        Map<String, SecurityLevel> returnedRuleGroups = new HashMap<>();

        // Query with maxBatchSize uuids at a time
        Iterators.partition(ruleGroupUuids.iterator(), maxBatchSize)
                .forEachRemaining(x -> returnedRuleGroups.putAll(getRuleGroupByUuid(policyUuid, x, RepositoryParam.internal())
                        .stream()
                        .collect(Collectors.toMap(IdEntity::getUuid, IntrusionRuleGroup::getDefaultSecurityLevel))));
        return returnedRuleGroups;
    }

    /*************************FindMany***********************/
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull RepositoryParam<?> param) {
        // Unpaged, unsorted listing that returns at most DEFAULT_QUERY_LIMIT rules with a total
        // count.
        return getAllRules(policyUuid, ConfigurationEntityRepository.NO_SORT, PAGING_ALLOWED, PAGING_ALLOWED, param);
    }

    /**
     * Returns the requested rules keyed by uuid. Uuids that match no rule are missing from the
     * map, and callers such as updateRules treat that as not found.
     */
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public Map<String, IntrusionRule> getUuidToRuleMap(@NotEmpty String policyUuid, Collection<String> ruleUuids, RepositoryParam<?> param) {
        // if nothing to query, return empty
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }

        // Checked here as well as in getRulesByUuids, so the map call fails early for oversized
        // input.
        if (ruleUuids.size() > MAX_RULE_LIMIT) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", ruleUuids.size()));
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }

        Collection<IntrusionRule> rules =  getRulesByUuids(policyUuid, ruleUuids, param);
        // Collectors.toMap throws on duplicate keys. Each rule uuid is expected at most once in
        // the query result.
        return rules.stream().collect(Collectors.toMap(IdEntity::getUuid, x -> x));
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull Collection<String> sortBy,
                                                 @NotNull Long skip, @NotNull Long limit, @NotNull RepositoryParam<?> param) {
        // Limits above MAX_RULE_LIMIT are rejected. PAGING_ALLOWED (-1) passes and later becomes
        // DEFAULT_QUERY_LIMIT.
        if (limit > MAX_RULE_LIMIT) {
            LOGGER.error(String.format("Number of intrusion rules (%s) requested is greater than 500.", limit));
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }

        final IntrusionPolicy intrusionPolicy = (IntrusionPolicy) configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
        // A system-defined policy is its own base; otherwise the base policy's uuid is used. Rules
        // are always read from the base policy.
        final String basePolicyUuid = getBasePolicyUuid(intrusionPolicy);
        //rule group overrides of the policy
        final Map<String, SecurityLevel> groupOverrides = intrusionPolicy.getOverridenRuleGroups();
        //rule overrides of the policy
        final Map<String, IntrusionRuleState> ruleOverrides = intrusionPolicy.getOverridenSignatures();

        //identify side-filtering required at rule-group level
        final List<String> groupFilters = new ArrayList<>();
        // Criteria are grouped by lowercased key. A DROP value on a state key has already been
        // rewritten to block at this point.
        final Map<String, List<FilterCriteria>> filters = getFilterCriteria(param);

        // Resolves each group-name filter to rule-group uuids. A leaf group contributes its own
        // uuid; a parent contributes only its children's uuids. Names that do not resolve add
        // nothing.
        for (FilterCriteria filterCriteria : Optional.ofNullable(filters.get(INTRUSIONRULEGROUP)).orElse(Collections.emptyList())) {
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

        // A group filter that resolved to no groups returns an empty list with count 0, without
        // running SQL.
        if ((filters.get(INTRUSIONRULEGROUP) != null) && (CollectionUtils.isEmpty(groupFilters))) {
            return asEntityList(Collections.emptyList(), 0L);
        }

        boolean excludeCount = false;
        // Any excludecount criterion whose value is "true" (any case) enables excludeCount.
        for (FilterCriteria filterCriteria : Optional.ofNullable(filters.get(EXCLUDECOUNT)).orElse(Collections.emptyList())) {
            if (StringUtils.equalsIgnoreCase(Boolean.TRUE.toString(), filterCriteria.getValue())) {
                excludeCount = true;
                break;
            }
        }

        boolean compressed = false;
        final boolean compressedCustomParam = (Boolean) Optional.ofNullable(param.getCustomParam(COMPRESSED_CUSTOM_PARAM)).orElse(false);
        if (compressedCustomParam) {
            compressed = true;
        }

        // An unpaged request is capped at DEFAULT_QUERY_LIMIT; otherwise the caller's limit
        // applies.
        long qeryLimit = DEFAULT_QUERY_LIMIT;
        if (limit != PAGING_ALLOWED) {
            qeryLimit = limit;
        }

        // Filled by the formatter in the exact order the placeholders appear in the generated SQL.
        List<Object> queryParameters = new ArrayList<>();
        String queryAllRules = getAllRulesQueryFormatter(groupFilters, ruleOverrides, groupOverrides,
                                                          basePolicyUuid, sortBy, qeryLimit, skip, filters, queryParameters, excludeCount, compressed);

        if (!excludeCount) {
            // TODO see how to get count metadata without breaking out in subquery
            CountableRowMapperResultSetExtractor<IntrusionRule>
                    rse = new CountableRowMapperResultSetExtractor<>(rowMapperGetter.apply(compressed), (limit == PAGING_ALLOWED) ? (int) DEFAULT_QUERY_LIMIT : limit.intValue());
            Collection<IntrusionRule> returnedRules = getTemplate().query(queryAllRules, queryParameters.toArray(), rse);
            // The total comes from the count row read by the extractor, not from the number of
            // rules returned.
            return asEntityList(returnedRules, rse.getCount());
        } else {
            // Without the count row every result row is a rule, so the plain row mapper is used.
            List<IntrusionRule> returnedRules = getTemplate().query(queryAllRules, queryParameters.toArray(), rowMapperGetter.apply(compressed));
            // The query asked for one row more than the limit. If that row arrives it is dropped,
            // and the count is set to PAGING_ALLOWED to signal another page. For example, limit 10
            // sends LIMIT 11; 11 rows return 10 with count -1, while 7 rows return 7 with count 0.
            if (returnedRules.size() > qeryLimit) {
                returnedRules.remove(returnedRules.size() - 1);
                return asEntityList(returnedRules, PAGING_ALLOWED);
            }
            return asEntityList(returnedRules, 0L);
        }
    }

    private Map<String, List<FilterCriteria>> getFilterCriteria(@NotNull RepositoryParam<?> param) {
        // A null criteria list is treated as empty, which yields an empty map.
        List<FilterCriteria> paramFilters = Optional.ofNullable(param.getFilterCriterias()).orElse(Collections.emptyList());
        List<FilterCriteria> filterCriterias = IntrusionPolicyUtils.transformCommaSepFilterCriteria(paramFilters);

        for (FilterCriteria filterCriteria : filterCriterias) {
            // Lowercases keys in place so the lookups by lowercase constants match.
            filterCriteria.setKey(filterCriteria.getKey().toLowerCase());

            // For the three state keys, a value of DROP (any case) is replaced with "block" before
            // state filtering runs.
            if ((StringUtils.equalsIgnoreCase(filterCriteria.getKey(), DEFAULTSTATE) || StringUtils.equalsIgnoreCase(filterCriteria.getKey(), OVERRIDESTATE) || StringUtils.equalsIgnoreCase(filterCriteria.getKey(), CURRENTSTATE))
                    && StringUtils.equalsIgnoreCase(filterCriteria.getValue(), "DROP")) {
                filterCriteria.setValue("block");
            }
        }

        // Groups criteria by lowercased key so each filter type is handled once, with all of its
        // values together.
        return filterCriterias.stream().collect(Collectors.groupingBy(FilterCriteria::getKey));
    }

    /**
     * Fills the classpath SQL template with nine String.format arguments, in order: group
     * overrides select, rule override table definitions, their UNION, group filter, WHERE rule
     * filters, HAVING state filters, ORDER BY with LIMIT and OFFSET, the select column list, and
     * the ORDER BY alone. queryParameters receives the bound values in placeholder order.
     */
    @SuppressWarnings("SqlConstantExpression")
    private String getAllRulesQueryFormatter(List<String> filteredGroups, Map<String, IntrusionRuleState> ruleOverrides, Map<String, SecurityLevel> groupOverrides, String basePolicyUuid,
                                             Collection<String> sortBy, long limit, long offset, Map<String, List<FilterCriteria>> filters, List<Object> queryParameters, boolean excludeCount, boolean compressed) {
        StringBuilder queryBuilder = new StringBuilder();
        try {
            // The template is loaded lazily. A read failure is logged and surfaced as
            // GENERAL.unknownError.
            queryBuilder.append(getRulesQuery());
        }
        catch (IOException e ) {
            LOGGER.error("Failed to find getAllRulesFile", e);
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }

        //rule-overrides (default and current action) are split into tables of at most maxTableSize entries,
        //which are then joined via UNION
        final StringBuilder rulebuilder = new StringBuilder();
        final StringBuilder ruleJoinBuilder = new StringBuilder();
        // Splits the overrides into chunks of maxTableSize. For example, 5 overrides with a chunk
        // size of 2 produce overrides0, overrides1 and overrides2 holding 2, 2 and 1 rows, joined
        // as SELECT ... FROM overrides0 UNION SELECT ... FROM overrides1 UNION SELECT ... FROM
        // overrides2.
        if (MapUtils.isNotEmpty(ruleOverrides)) {
            final AtomicInteger count = new AtomicInteger(0);
            Iterators.partition(ruleOverrides.entrySet().iterator(), maxTableSize)
                    .forEachRemaining(rules -> {
                        rulebuilder.append("overrides").append(count.get())
                                .append(" (id, override_action) AS (")
                                .append(listToSelect(rules, s -> String.valueOf(getActionValue(s.toString()))))
                                .append("), ");

                        if (ruleJoinBuilder.length() != 0) {
                            ruleJoinBuilder.append(" UNION ");
                        }
                        ruleJoinBuilder.append("SELECT id, override_action FROM overrides").append(count.get());

                        // The counter numbers the next chunk's table. AtomicInteger is used
                        // because a local captured by the lambda must be effectively final.
                        count.incrementAndGet();
                    });
        }
        else {
            // With no rule overrides, a one-row NULL table named overrides is emitted, so the
            // template's join on the override union still has a table to read.
            rulebuilder.append("overrides (id, override_action) AS (SELECT NULL, NULL), ");
            ruleJoinBuilder.append("SELECT id, override_action FROM overrides");
        }

        //only required when group filtering is enabled
        final StringBuilder groupFilterBuilder = new StringBuilder();
        // Group uuids are inlined as double-quoted values in an IN list on RGA.group_id. They are
        // not bound parameters.
        if (CollectionUtils.isNotEmpty(filteredGroups)) {
            groupFilterBuilder.append("AND RGA.group_id IN (");
            groupFilterBuilder.append(listToSelectUnionQueryFormat(filteredGroups));
            groupFilterBuilder.append(") ");
        }

        // ****************Filtering conditions****************
        // Filter by gid, sid, uuid
        final StringBuilder ruleFilterBuilder = new StringBuilder();
        // Parameters bind positionally, so these calls must run in this order: gid, sid, uuid,
        // then full-text, followed by the base policy id and the state filters. This matches where
        // their text lands in the template.
        setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, GID, "gid");
        setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, SID, "sid");
        setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, UUID, "rule_id");
        // The full-text filter passes no column name because setFilteringOnRules uses FTS_CLAUSE
        // for it instead.
        setFilteringOnRules(filters, ruleFilterBuilder, queryParameters, FTS, null);
        // The base policy id is bound after all rule-filter values and before all state-filter
        // values.
        queryParameters.add(basePolicyUuid);

        // Filter by currentstate, defaultstate, overridestate
        final StringBuilder actionFilterBuilder = new StringBuilder();
        // State filters go into a HAVING clause and compare numeric action values on the current,
        // default and overridden action columns.
        setStateFiltering(filters, actionFilterBuilder, queryParameters, CURRENTSTATE, "current_action");
        setStateFiltering(filters, actionFilterBuilder, queryParameters, DEFAULTSTATE, "default_action");
        setStateFiltering(filters, actionFilterBuilder, queryParameters, OVERRIDESTATE, "overridden_action");

        // Sorting
        final StringBuilder orderByClauseBuilder = new StringBuilder();
        // A leading "-" selects DESC. For example, ["-sid", "gid"] gives " ORDER BY sid DESC , gid
        // ASC ". Unknown or empty keys are skipped, so the ORDER BY can end up empty.
        if (sortBy != null && !sortBy.isEmpty()) {
            for (String criteria : sortBy) {
                if (StringUtils.isEmpty(criteria))
                    continue;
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
        } else {
            // Default ordering lists overridden rules first, then sorts by gid and sid.
            orderByClauseBuilder.append(" ORDER BY overridden_action DESC, gid ASC, sid ASC ");
        }

        // Set Limit and offset
        final StringBuilder limitClause = new StringBuilder();
        // The paging clause starts with the ORDER BY text, so LIMIT and OFFSET always follow the
        // ordering.
        limitClause.append(orderByClauseBuilder.toString());

        if (excludeCount) {
            // increment limit by 1 so we can know if a next page exists
            limit += 1;
        }
        // LIMIT is formatted as a literal. With excludeCount it is already one higher than the
        // caller's page size.
        limitClause.append(String.format(LIMIT_CLAUSE, limit));

        // A skip of PAGING_ALLOWED omits OFFSET entirely.
        if (offset != PAGING_ALLOWED) {
            limitClause.append(String.format(OFFSET_CLAUSE, offset));
        }

        // Chooses one of four select lists from the two flags: with or without the count row, and
        // full or compressed columns.
        final StringBuilder countClauseBuilder = new StringBuilder();
        if (excludeCount) {
            if (compressed) {
                countClauseBuilder.append(SELECT_RULES_COMPRESSED);
            } else {
                countClauseBuilder.append(SELECT_RULES);
            }
        } else {
            if (compressed) {
                countClauseBuilder.append(SELECT_RULES_WITH_COUNT_COMPRESSED);
            } else {
                countClauseBuilder.append(SELECT_RULES_WITH_COUNT);
            }
        }

        // After formatting, trims the text and removes lines that hold only spaces or tabs, which
        // are left behind by empty arguments.
        return String.format(queryBuilder.toString(), mapToSelectUnionQueryFormat(groupOverrides, s -> s.getValue().toString()), rulebuilder.toString(), ruleJoinBuilder.toString(),
                groupFilterBuilder.toString(), ruleFilterBuilder.toString(), actionFilterBuilder.toString(),
                limitClause.toString(), countClauseBuilder.toString(), orderByClauseBuilder.toString())
                .trim()
                .replaceAll("(?m)^[ \t]*\r?\n", "");
    }

    /**
     * Appends one parenthesised condition for a filter key, prefixed with WHERE for the first
     * condition and AND for later ones. Bound values are added to queryParameters in the same
     * order as their placeholders.
     */
    private void setFilteringOnRules(Map<String, List<FilterCriteria>> filters, StringBuilder ruleFilterBuilder,
                                     List<Object> queryParameters, String filter, String filterClause) {
        List<FilterCriteria> filterCriteriaList = filters.get(filter);
        // A key with no criteria adds no text and no parameters.
        if (CollectionUtils.isEmpty(filterCriteriaList)) return;
        StringBuilder innerStringBuilder = new StringBuilder();
        if (FTS.equals(filter)) {
            Iterator<FilterCriteria> iterator = filterCriteriaList.iterator();
            StringBuilder ftsClauseBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                FilterCriteria filterCriteria = iterator.next();
                // Only SIMILAR criteria take part in full-text search; other operators on the fts
                // key are ignored.
                if (FilterCriteria.Operator.SIMILAR.equals(filterCriteria.getOperator())) {
                    ftsClauseBuilder.append(FTS_CLAUSE);
                    queryParameters.add(filterCriteria.getValue());
                    queryParameters.add(filterCriteria.getValue());
                    queryParameters.add(filterCriteria.getValue());
                }
            }
            String ftsClause = ftsClauseBuilder.toString();
            if (!ftsClause.isEmpty()) {
                // Cuts the trailing " OR" (3 characters). For example, two searches produce "(A)
                // OR(B) OR", which becomes "(A) OR(B)" with six bound values.
                innerStringBuilder.append(ftsClause.subSequence(0, ftsClause.length() - 3 /* " OR" length*/));
            }
        } else {
            // EQUALS values become one IN list and NOTEQUALS values one NOT IN list, joined with
            // AND. Other operators are ignored. For example, gid EQUALS 1, gid EQUALS 3 and gid
            // NOTEQUALS 2 give "gid IN ( ? , ? ) AND gid NOT IN ( ? )" with bound values 1, 3, 2.
            String equalsFilterList =
                    filterCriteriaList.stream()
                            .filter(filterCriteria -> FilterCriteria.Operator.EQUALS.equals(filterCriteria.getOperator()))
                            .map(filterCriteria -> {
                                queryParameters.add(filterCriteria.getValue());
                                return " ? ";
                            }).collect(Collectors.joining(","));

            if (StringUtils.isNotEmpty(equalsFilterList)) {
                innerStringBuilder.append(filterClause).append(" IN (").append(equalsFilterList).append(") ");
            }

            String notEqualsFilterList =
                    filterCriteriaList.stream()
                            .filter(filterCriteria -> FilterCriteria.Operator.NOTEQUALS.equals(filterCriteria.getOperator()))
                            .map(filterCriteria -> {
                                queryParameters.add(filterCriteria.getValue());
                                return " ? ";
                            }).collect(Collectors.joining(","));

            if (StringUtils.isNotEmpty(notEqualsFilterList)) {
                if (innerStringBuilder.length() != 0) {
                    innerStringBuilder.append(" AND ");
                }
                innerStringBuilder.append(filterClause).append(" NOT IN (").append(notEqualsFilterList).append(") ");
            }
        }

        // Only non-empty conditions are appended, so keys whose criteria all use unsupported
        // operators leave the query unchanged.
        if (innerStringBuilder.length() != 0) {
            ruleFilterBuilder
                    .append(ruleFilterBuilder.length() == 0 ? " WHERE ( " : " AND ( ")
                    .append(innerStringBuilder.toString())
                    .append(") ");
        }
    }

    /**
     * Builds one parenthesised HAVING group per state key. The first group opens HAVING and later
     * groups join with AND.
     */
    private void setStateFiltering(Map<String, List<FilterCriteria>> filters, StringBuilder actionFilterBuilder,
                                   List<Object> queryParameters, String filter, String filterClause) {
        List<FilterCriteria> filterCriteriaList = filters.get(filter);
        if (CollectionUtils.isEmpty(filterCriteriaList)) return;
        StringBuilder typeFilterBuilder = new StringBuilder();
        for (FilterCriteria filterCriteria : filterCriteriaList) {
            // The value "null" (any case) maps to IS NULL for EQUALS or IS NOT NULL for NOTEQUALS,
            // without a bound parameter.
            if (StringUtils.equalsIgnoreCase(NULL, filterCriteria.getValue())) {
                if (FilterCriteria.Operator.EQUALS.equals(filterCriteria.getOperator())) {
                    typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? NULL_CLAUSE : " OR  %s IS NULL ", filterClause));
                } else if (FilterCriteria.Operator.NOTEQUALS.equals(filterCriteria.getOperator())) {
                    typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? IS_NOT_NULL_CLAUSE : " OR  %s IS NOT NULL ", filterClause));
                }
            } else {
                // Values that name no IntrusionRuleState are skipped and add neither text nor
                // parameters.
                IntrusionRuleState filterParamState = IntrusionRuleState.getByName(filterCriteria.getValue().toUpperCase());
                if (filterParamState == null)
                    continue;

                // EQUALS clauses after the first are joined with OR. For example, currentstate
                // EQUALS alert plus currentstate EQUALS null gives " current_action = ?  OR
                // current_action IS NULL " with one bound action value.
                if (FilterCriteria.Operator.EQUALS.equals(filterCriteria.getOperator())) {
                    typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? FILTER_CLAUSE : OR_CLAUSE, filterClause));
                    queryParameters.add(getActionValue(filterParamState.toString()));
                    // DROP also matches the block action value, which adds a second OR clause and
                    // parameter.
                    if (IntrusionRuleState.DROP.equals(filterParamState)) {
                        typeFilterBuilder.append(String.format(OR_CLAUSE, filterClause));
                        queryParameters.add(getActionValue("block"));
                    }
                } else if (FilterCriteria.Operator.NOTEQUALS.equals(filterCriteria.getOperator())) {
                    // NOTEQUALS clauses after the first are joined with AND, so all excluded
                    // values must differ. DROP also excludes block.
                    typeFilterBuilder.append(String.format(typeFilterBuilder.length() == 0 ? FILTER_CLAUSE_NOT_EQUAL : AND_CLAUSE_NOT_EQUAL, filterClause));
                    queryParameters.add(getActionValue(filterParamState.toString()));
                    if (IntrusionRuleState.DROP.equals(filterParamState)) {
                        typeFilterBuilder.append(String.format(AND_CLAUSE_NOT_EQUAL, filterClause));
                        queryParameters.add(getActionValue("block"));
                    }
                }
            }
        }
        if (typeFilterBuilder.length() != 0) {
            actionFilterBuilder
                    .append(actionFilterBuilder.length() == 0 ? " HAVING (" : " AND (");
            actionFilterBuilder
                    .append(typeFilterBuilder.toString())
                    .append(") ");
        }
    }

    /**
     * Returns the numeric action value for a name, case-insensitively. An unknown name yields a
     * null lookup result, and unboxing it to int throws NullPointerException.
     */
    private int getActionValue(String action) {
        // Same double-checked lazy load as the state lookup, using this instance as the lock.
        if (this.ipsActionNumberLookupMap == null) {
            synchronized (this) {
                if (this.ipsActionNumberLookupMap == null) {
                    this.ipsActionNumberLookupMap = new HashMap<>();
                    getTemplate().query(SELECT_IPS_ACTIONS, (RowCallbackHandler) result -> this.ipsActionNumberLookupMap.put(result.getString("name").toUpperCase(), result.getInt("value")));
                }
            }
        }
        return this.ipsActionNumberLookupMap.get(action.toUpperCase());
    }

    /**
     * Turns a uuid-to-enum map into an inline row source. For example, entries a to X and b to Y
     * become SELECT "a", X UNION SELECT "b", Y. An empty map gives SELECT NULL, NULL so the
     * template still has one row.
     */
    private <E extends Enum<E>> String mapToSelectUnionQueryFormat(Map<String, E> map, Function<E, String> transform) {
        if (map.size() != 0)
            return "SELECT " + map.entrySet().stream().map(e -> String.format("\"%s\", %s", e.getKey(), transform.apply(e.getValue())))
                                                      .collect(Collectors.joining(" UNION SELECT "));
        else return "SELECT NULL, NULL";
    }

    /**
     * Same inline row format for one partition slice of rule overrides, with values transformed to
     * numeric actions by the caller.
     */
    private <E extends Enum<E>> String listToSelect(List<Map.Entry<String, E>> list, Function<E, String> transform) {
        if (list.size() != 0) {
            return "SELECT " + list.stream()
                    .map(e -> String.format("\"%s\", %s", e.getKey(), transform.apply(e.getValue())))
                    .collect(Collectors.joining(" UNION SELECT "));
        } else return "SELECT NULL, NULL";
    }

    /**
     * Produces a comma-separated list of double-quoted values for an IN clause. An empty list
     * returns a single space, but the only caller checks for emptiness first.
     */
    private String listToSelectUnionQueryFormat(List<String> list) {
        if (list.size() != 0)
            return list.stream().map(e -> String.format("\"%s\"", e)).collect(Collectors.joining(", "));
        return " ";
    }

    /*********************Update***************************/
    /**
     * Applies the rule and rule group overrides in batches of maxBatchSize.
     */
    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate ruleUpdate, @NotNull RepositoryParam<?> param) {
        final String policyUuid = ruleUpdate.getUuid();
        if (CollectionUtils.isNotEmpty(ruleUpdate.getRuleConfigs())) {
            Iterators.partition(ruleUpdate.getRuleConfigs().iterator(), maxBatchSize)
                    .forEachRemaining(ruleConfigSlice -> updateRules(policyUuid, ruleConfigSlice, param));
        }

        if (CollectionUtils.isNotEmpty(ruleUpdate.getRuleGroupConfigs())) {
            Iterators.partition(ruleUpdate.getRuleGroupConfigs().iterator(), maxBatchSize)
                    .forEachRemaining(ruleConfigSlice -> updateRuleGroups(policyUuid, ruleConfigSlice, param));
        }

        // Re-reads the policy so the result reflects every batch.
        return (IntrusionPolicy)configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, ruleUpdate.getUuid(), param);
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public String getBasePolicyUuid(@NotNull String policyUuid) {
        IntrusionPolicy intrusionPolicy = (IntrusionPolicy)configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, RepositoryParam.internal());
        if (intrusionPolicy == null) {
            LOGGER.error("Unable to find intrusionPolicy using UUID: " + policyUuid);
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }
        return getBasePolicyUuid(intrusionPolicy);
    }

    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    private String getBasePolicyUuid(IntrusionPolicy intrusionPolicy) {
        if (intrusionPolicy.getIsSystemDefined()) {
            return intrusionPolicy.getUuid();
        } else if (intrusionPolicy.getBasePolicy() != null) {
            return intrusionPolicy.getBasePolicy().getUuid();
        } else {
            LOGGER.error("intrusionPolicy should either be systemDefined or have a basePolicy: " + intrusionPolicy.getName());
        }

        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    /**************************************
     **                                  **
     **    Snort 3 Policy Operations     **
     **                                  **
     **************************************/
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public String getSlugNameByBasePolicyUuId(String uuid) {
        // Uses Spring's queryForObject, which throws EmptyResultDataAccessException when no policy
        // row has this id.
        return getTemplate().queryForObject(SELECT_NAME_SLUG, String.class, uuid);
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, Collection<String> sortBy, long skip, long limit, @NotNull RepositoryParam<?> repositoryParam) {
        // Normalises filter keys and values before querying, including the childgroups and
        // security-level rewrites.
        List<FilterCriteria> filters = getFilterCriteriaForRuleGroups(repositoryParam);
        EntityList<IntrusionRuleGroup> intrusionRuleGroupsEntityList = new EntityList<>();
        IntrusionPolicy intrusionpolicy = (IntrusionPolicy)configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, repositoryParam);
        if (null == intrusionpolicy) {
            LOGGER.error("IntrusionPolicy with uuid " + policyUuid + " does not exist");
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
        }
        // The base policy is looked up by uuid again here, so the policy is read twice per call.
        Pair<Long, List<IntrusionRuleGroup>> countAndRuleGroups = getAllRuleGroupsWithSecurityLevel(getBasePolicyUuid(policyUuid), policyUuid, sortBy, filters, skip, limit, repositoryParam);
        Long count = countAndRuleGroups.getFirst();
        List<IntrusionRuleGroup> intrusionRuleGroups = countAndRuleGroups.getSecond();
        intrusionRuleGroupsEntityList.setEntities(intrusionRuleGroups);
        intrusionRuleGroupsEntityList.setCount(count);
        return intrusionRuleGroupsEntityList;
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, @NotNull RepositoryParam param) {
        // Both -1 arguments are passed through the inherited skip and limit helpers before
        // delegating to the paged overload.
        long querySkip = getQuerySkipFromArgument(-1L);
        long queryLimit = getQueryLimitFromArgument(-1L);
        return getAllRuleGroups(policyUuid, NO_SORT, querySkip, queryLimit, param);
    }

    private Pair<Long, List<IntrusionRuleGroup>> getAllRuleGroupsWithSecurityLevel(String basePolicyUuid, String policyUuid,
                                                                                   Collection<String> sortBy, List<FilterCriteria> filterCriteriaList,
                                                                                   long skip, long limit, @NotNull RepositoryParam param) {
        // Returns count 0 and no groups without querying when the filters ask for
        // non-system-defined groups, per IntrusionRuleGroupFilterUtils.systemDefinedFalse.
        if (IntrusionRuleGroupFilterUtils.systemDefinedFalse(filterCriteriaList)) {
            return Pair.of(0L, Collections.emptyList());
        }
        // The composer returns the SQL and its ordered bind values together, so the two cannot
        // drift apart.
        Pair<String, List<Object>> queryAndParams = intrusionRuleGroupFilterQueryComposer.makeQueryAndParams(
                basePolicyUuid, policyUuid, filterCriteriaList, sortBy, skip, limit, param);
        String query = queryAndParams.getFirst();
        List<Object> params = queryAndParams.getSecond();
        List<IntrusionRuleGroupMeta> metaList = getTemplate().query(query, params.toArray(), ruleGroupMetaRowMapper);
        // The total count is taken from the meta rows rather than from the size of the final list.
        long count = IntrusionRuleGroupFilterUtils.parseCountFromMetaList(metaList);
        // Expands references using the filters and the full meta list, keeps only included
        // entries, unwraps the groups and sorts their children, preserving query order.
        List<IntrusionRuleGroup> ruleGroups = metaList.stream()
                .map(IntrusionRuleGroupFilterUtils.expandReferencesMapper(filterCriteriaList, metaList))
                .filter(IntrusionRuleGroupMeta::isInclude)
                .map(IntrusionRuleGroupMeta::getIntrusionRuleGroup)
                .map(IntrusionRuleGroupFilterUtils::sortChildren)
                .collect(Collectors.toList());
        return Pair.of(count, ruleGroups);
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleGroupUuid,
                                                 @NotNull RepositoryParam param) {
        // Returns one rule group with its levels resolved for the policy, or null if no group
        // matches. A missing policy throws.
        IntrusionPolicy intrusionpolicy = (IntrusionPolicy)configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
        if (null == intrusionpolicy) {
            LOGGER.error("IntrusionPolicy with uuid " + policyUuid + " does not exist");
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
        }
        String basePolicyUuid = getBasePolicyUuid(policyUuid);
        // Uses a single rulegroupid criterion with no sort or paging. When several groups come
        // back, the first in query order is returned.
        List<FilterCriteria> filterCriteriaList = Collections.singletonList(
                new FilterCriteria("rulegroupid", ruleGroupUuid, ":"));
        Pair<Long, List<IntrusionRuleGroup>> response = getAllRuleGroupsWithSecurityLevel(basePolicyUuid, policyUuid,
                Collections.emptyList(), filterCriteriaList, PAGING_ALLOWED, PAGING_ALLOWED, param);
        List<IntrusionRuleGroup> ruleGroups = response.getSecond();
        if (CollectionUtils.isNotEmpty(ruleGroups)) {
            return ruleGroups.iterator().next();
        }
        return null;
    }

    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public Collection<IntrusionRuleGroup> getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty List<String> ruleGroupUuids,
                                                             @NotNull RepositoryParam<?> param) {
        // List version of the lookup. It returns an empty list, never null, when nothing matches.
        IntrusionPolicy intrusionpolicy = (IntrusionPolicy) configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
        if (null == intrusionpolicy) {
            LOGGER.error("IntrusionPolicy with uuid " + policyUuid + " does not exist");
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
        }
        String basePolicyUuid = getBasePolicyUuid(policyUuid);
        List<FilterCriteria> filterCriteriaList = new ArrayList<>();
        // One rulegroupid criterion per uuid, handed to the composer together.
        ruleGroupUuids.forEach( uuid -> {
            filterCriteriaList.add(new FilterCriteria("rulegroupid", uuid, ":"));
        });

        Pair<Long, List<IntrusionRuleGroup>> response = getAllRuleGroupsWithSecurityLevel(basePolicyUuid, policyUuid,
                Collections.emptyList(), filterCriteriaList, PAGING_ALLOWED, PAGING_ALLOWED, param);
        List<IntrusionRuleGroup> ruleGroups = response.getSecond();
        if (CollectionUtils.isNotEmpty(ruleGroups)) {
            return ruleGroups;
        }
        return Collections.emptyList();
    }

    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionRuleGroup updateRuleGroup(@NotNull IntrusionPolicy intrusionPolicy, @NotNull IntrusionRuleGroup intrusionRuleGroup, @NotNull RepositoryParam<?> repositoryParam) {
        // The group's override security level is treated as the requested level and applied
        // through the batch path. The group is then re-read for the result.
        IntrusionRuleGroupConfig config = new IntrusionRuleGroupConfig(intrusionRuleGroup.getUuid(), intrusionRuleGroup.getOverrideSecurityLevel());
        updateRuleGroups(intrusionPolicy.getUuid(), Collections.singletonList(config), repositoryParam);
        return getRuleGroupByUuid(intrusionPolicy.getUuid(), intrusionRuleGroup.getUuid(), repositoryParam);
    }

    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public IntrusionPolicy updateRuleGroups(String policyUuid, List<IntrusionRuleGroupConfig> groupConfigs, RepositoryParam<?> param) {
        // This first load is used only for the base policy uuid, which is where each group's
        // default level is read.
        IntrusionPolicy policy = (IntrusionPolicy)configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param);
        String basePolicyUuid = policy.getBasePolicy().getUuid();
        Map<String, SecurityLevel> addRuleGroup = new HashMap<>();
        Set<String> removedRuleGroup = new HashSet<>();
        String ruleGroupUuid="";
        // A second load supplies the override map that is edited in place and saved.
        IntrusionPolicy changedpolicy = getObjectByUuid(policyUuid, param);
        Map<String, SecurityLevel> existingOverridden = changedpolicy.getOverridenRuleGroups();
        for (IntrusionRuleGroupConfig groupConfig : groupConfigs) {
            // Configs without a uuid are skipped.
            if (groupConfig.getUuid() != null) {
                ruleGroupUuid = groupConfig.getUuid();
                // The default level is read from the base policy. The group is expected to exist
                // there, as the result is dereferenced directly.
                SecurityLevel securityLevel = getRuleGroupByUuid(basePolicyUuid, ruleGroupUuid, param).getDefaultSecurityLevel();
                // Equal to the default means the override is removed and the uuid is queued for
                // export removal. Any other level is stored and queued for export.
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
        markSnortDeploymentRequired();
        // Saves the policy before touching the export tables, so exports follow only a successful
        // update.
        policy = (IntrusionPolicy)configurationEntityRepository.update(IntrusionPolicy.class, changedpolicy, param);

        //Update in export table only after policy obj is updated in DB
        overriddenRuleGroupDbOperations.exportOverrides(addRuleGroup, removedRuleGroup, changedpolicy);

        return policy;
    }

    /**
     * Get Snort2 name of a Snort3 base policy using its snort2 equivalent value
     *
     * @return Snort2 name of the policy
     */
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public String getS2IpsNameFromS3IpsUuidUsingSnort2EquivalentMap(@NotNull String baseUuid) {
        // Reads the base policy's snort2_equivalent value and maps it to a name through
        // IPSConstants.SNORT2EQ_T0_SNORT2NAME.
        String snort2eq = getSnort2EqFromBasePolicyUuid(baseUuid);
        return IPSConstants.SNORT2EQ_T0_SNORT2NAME.get(snort2eq);
    }

    private String getSnort2EqFromBasePolicyUuid(String baseUuid) {
        // queryForObject throws EmptyResultDataAccessException when the base uuid matches no row.
        return getTemplate().queryForObject(SELECT_SNORT2EQ_FROM_ID, String.class, baseUuid);
    }

    /**
     * Get Snort2 name of a Snort3 base policy using its name slug
     *
     * @return Snort2 name of the policy
     */
    @Override
    @ReadLock(timeout = 21000L)
    @Transactional(readOnly = true)
    public String getS2IpsNameFromS3UuidUsingNameSlugMap(@NotNull String baseUuid) {
        // Maps the base policy's name slug to a policy name through
        // IPSConstants.SNORT3_NAME_SLUG_TO_POLICY_NAME.
        String snort2eq = getSlugNameByBasePolicyUuId(baseUuid);
        return IPSConstants.SNORT3_NAME_SLUG_TO_POLICY_NAME.get(snort2eq);
    }

    /**
     * Removes and re-exports all rule overrides of the policy
     */
    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public void reExportAllRuleOverridesForPolicy(IntrusionPolicy policy) {
        // Removes first, so the export ends up matching exactly the overrides stored on the given
        // policy object.
        overriddenRuleDbOperations.removeExportedOverrides(policy.getUuid());
        exportPolicyRuleOverrides(policy);
    }

    /**
     * Converts the policy's uuid-keyed rule overrides into signature-keyed entries and exports
     * them, with nothing marked for removal.
     */
    private void exportPolicyRuleOverrides(IntrusionPolicy policy) {
        Map<String, IntrusionRuleState> overriddenSignatures = policy.getOverridenSignatures();
        // A policy without rule overrides exports nothing.
        if (MapUtils.isEmpty(overriddenSignatures)) {
            return;
        }

        // Fetches "gid:sid:rev" strings for every overridden uuid in one call.
        Map<String, String> uuidToGidSidRevMappingFromUuid = intrusionRuleRepositorySnort3.getUuidToGidSidRevMappingFromUuid(overriddenSignatures.keySet());
        Map<SignatureDataSnort3, IntrusionRuleState> addedSignatures = new HashMap<>();
        overriddenSignatures.forEach((uuid, state) -> {
            // For example, "1:2000:3" splits into gid 1, sid 2000 and revision 3. A uuid missing
            // from the mapping makes get return null, and the split then throws.
            String[] ruleInfo = uuidToGidSidRevMappingFromUuid.get(uuid).split(":");
            SignatureDataSnort3 signature = new SignatureDataSnort3(Integer.parseInt(ruleInfo[0]), Integer.parseInt(ruleInfo[1]), Integer.parseInt(ruleInfo[2]));
            addedSignatures.put(signature, state);
        });

        // Export uses the policy's own uuid and its base policy's uuid, as in the single-batch
        // update path.
        overriddenRuleDbOperations.exportOverrides(addedSignatures, Collections.emptySet(),
                                                   policy.getUuid(), policy.getBasePolicy().getUuid());
    }

    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public void reExportAllRuleGroupOverridesForPolicy(IntrusionPolicy policy) {
        // Same remove-then-export sequence for rule-group overrides.
        overriddenRuleGroupDbOperations.removeExportedOverrides(policy.getUuid());
        exportPolicyRuleGroupOverrides(policy);
    }

    private void exportPolicyRuleGroupOverrides(IntrusionPolicy policy) {
        // The group override map is exported as is, since it is already keyed by group uuid.
        Map<String, SecurityLevel> overridenSignatures = policy.getOverridenRuleGroups();
        if (MapUtils.isEmpty(overridenSignatures)) {
            return;
        }
        overriddenRuleGroupDbOperations.exportOverrides(overridenSignatures, Collections.emptySet(), policy);
    }

    @Override
    @WriteLock(timeout = 21000L)
    @Transactional
    public void exportPolicyOverrides() {
        // Loads the policies selected by IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam and
        // exports their rule and rule-group overrides. Nothing is removed first, unlike the
        // re-export methods.
        Collection<IntrusionPolicy> allPolicies =
                configurationEntityRepository
                        .getAll(IntrusionPolicy.class, IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam())
                        .getEntities();
        allPolicies.forEach(policy -> {
            exportPolicyRuleOverrides(policy);
            exportPolicyRuleGroupOverrides(policy);
        });
    }
}
