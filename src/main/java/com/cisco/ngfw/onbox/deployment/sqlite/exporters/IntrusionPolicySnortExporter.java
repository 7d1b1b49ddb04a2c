/*
 * Exports intrusion policies into the deployment SQLite tables and chooses one of two output
 * shapes by reading `snortRepository.isSnort3Enabled()` on each call. `doExportEntity` is the
 * per-policy entry point. With the flag on, it writes a revision row and hands a JSON wrapper to
 * the base exporter. With the flag off, it first builds layer and PDL objects from rule metadata
 * and flowbit dependencies, then exports the policy, sometimes under fixed UUIDs. When
 * `shouldDataBeRecalculated` returns false, `copyDataFromPreviousDeployment` copies the matching
 * DEPLOYED_ rows into the DEPLOYING_ tables instead. `exportConfigPostToggle` re-exports the
 * access policy and every access rule that references an intrusion policy.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IntrusionPolicyEOData;
import com.cisco.ngfw.onbox.backend.models.deployment.IntrusionPolicySnort3EOData;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.OverriddenRuleGroupDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Stopwatch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Spring component holding no mode state of its own: every branch re-reads the snort3 flag, so
 * getEODataClass, getEoType, serialization and export all follow whatever the repository reports
 * at the moment of the call.
 */
@Component
public class IntrusionPolicySnortExporter extends BasePolicyObjectSnortExporter<IntrusionPolicy>
        implements OnDeploymentSnortExporter<IntrusionPolicy> {

    // Table names for Intrusion Policy
    private static final String DEPLOYING_POLICIES = "DEPLOYING_policies";
    /**
     * Objects table, used only on the non-snort3 path, where each policy's PDL and layer objects
     * are stored apart from the policy row.
     */
    private static final String DEPLOYING_OBJECTS = "DEPLOYING_objects";
    /**
     * Revisions tables hold one (uuid, revision) pair per exported policy; the DEPLOYED_ side is
     * the source when a previous revision is reused.
     */
    private static final String DEPLOYING_REVISIONS = "DEPLOYING_revisions";
    private static final String DEPLOYED_POLICIES = "DEPLOYED_policies";
    private static final String DEPLOYED_OBJECTS = "DEPLOYED_objects";
    private static final String DEPLOYED_REVISIONS = "DEPLOYED_revisions";

    /**
     * Type string written in place of the entity's own EO type whenever the snort3 flag is on; see
     * getEoType.
     */
    protected static final String SNORT3_INTRUSION_POLICY_TYPE = "Snort3IntrusionPolicy";
    // Copies the IPS object data in previous deployment to the current deployment
    private static final String COPY_DEPLOYED_POLICY_TO_DEPLOYING_POLICY_BY_UUID = "INSERT OR REPLACE INTO " + DEPLOYING_POLICIES
            + " (uuid, last_changed, name, description, type, data, modified, md5sum, authority) SELECT uuid, last_changed,"
            + " name, description, type, data, modified, md5sum, authority FROM " + DEPLOYED_POLICIES + " WHERE uuid = ?";

    /**
     * Same column list as the policies copy. copyDataFromPreviousDeployment runs it twice per
     * legacy policy, once with the PDL uuid and once with the layer uuid. If no DEPLOYED_ row
     * matches, the SELECT returns nothing and no row is written.
     */
    private static final String COPY_DEPLOYED_OBJECT_TO_DEPLOYING_OBJECT_BY_UUID =
            "INSERT OR REPLACE INTO " + DEPLOYING_OBJECTS
            + " (uuid, last_changed, name, description, type, data, modified, md5sum, authority) SELECT uuid,"
            + " last_changed, name, description, type, data, modified, md5sum, authority FROM " + DEPLOYED_OBJECTS
            + " WHERE uuid = ?";

    /**
     * INSERT OR REPLACE lets a staged row with a conflicting key be overwritten instead of failing
     * the statement, so rerunning the copy for the same uuid does not raise a constraint error.
     */
    private static final String COPY_DEPLOYED_REVISIONS_TO_DEPLOYING_REVISIONS_BY_UUID =
            "INSERT OR REPLACE INTO " + DEPLOYING_REVISIONS + " (uuid, revision)"
            + " SELECT uuid, revision FROM " + DEPLOYED_REVISIONS + " WHERE uuid = ?";

    /**
     * The %s placeholder is filled by resolveTableName with the logical name "revisions"; the two
     * bound values are the policy uuid and a freshly generated revision string.
     */
    private static final String INSERT_INTO_REVISIONS_TABLE_STATEMENT  =
            "INSERT OR REPLACE INTO %s (uuid, revision) values (?,?)";

    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicySnortExporter.class);

    private final IntrusionRuleRepository intrusionRuleRepository;

    private final IntrusionPolicyRepository intrusionPolicyRepository;

    private final IntrusionLayerSnortExporter intrusionLayerSnortExporter;

    private final IntrusionPDLSnortExporter intrusionPDLSnortExporter;

    private final SnortRepository snortRepository;

    private final DeploymentUtils deploymentUtils;

    /**
     * Used only in serializeEntityToJson to look up the name slug for a policy's base policy uuid.
     */
    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;

    /**
     * Both overridden-rule operation fields are used only by exportConfigPostToggle, which empties
     * their tables when the toggle turns snort3 on.
     */
    private OverriddenRuleDbOperations overriddenRuleDbOperations;
    private OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations;

    /**
     * Used by exportConfigPostToggle to re-export the singleton access policy before any rules.
     */
    private AccessPolicySnortExporter accessPolicySnortExporter;

    private AccessRuleSnortExporter accessRuleExporter;

    /**
     * Source of the IntrusionSettings entity; both lookups in this class demand that exactly one
     * exists.
     */
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Internal parameter shared by the IntrusionSettings lookups; other calls use
     * context.getParam() or build their own RepositoryParam.internal().
     */
    private RepositoryParam param = RepositoryParam.internal();

    /**
     * All collaborators arrive through this constructor and are stored unchanged; none of them is
     * checked for null here.
     */
    @Autowired(required = false)
    public IntrusionPolicySnortExporter(ConfigurationEntityRepository configurationEntityRepository,
                                        IntrusionRuleRepository intrusionRuleRepository,
                                        IntrusionPolicyRepository intrusionPolicyRepository,
                                        IntrusionLayerSnortExporter intrusionLayerSnortExporter,
                                        IntrusionPDLSnortExporter intrusionPDLSnortExporter,
                                        SnortRepository snortRepository,
                                        OverriddenRuleDbOperations overriddenRuleDbOperations,
                                        OverriddenRuleGroupDbOperations overriddenRuleGroupDbOperations,
                                        AccessPolicySnortExporter accessPolicySnortExporter,
                                        AccessRuleSnortExporter accessRuleExporter,
                                        IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                        DeploymentUtils deploymentUtils) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.intrusionRuleRepository = intrusionRuleRepository;
        this.intrusionPolicyRepository = intrusionPolicyRepository;
        this.intrusionLayerSnortExporter = intrusionLayerSnortExporter;
        this.intrusionPDLSnortExporter = intrusionPDLSnortExporter;
        this.snortRepository = snortRepository;
        this.overriddenRuleDbOperations = overriddenRuleDbOperations;
        this.overriddenRuleGroupDbOperations = overriddenRuleGroupDbOperations;
        this.accessPolicySnortExporter = accessPolicySnortExporter;
        this.accessRuleExporter = accessRuleExporter;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.deploymentUtils = deploymentUtils;
    }

    /**
     * Picks the EO data class from the flag at call time, so the same bean gives
     * IntrusionPolicySnort3EOData or IntrusionPolicyEOData depending on the current mode.
     */
    protected Class<?> getEODataClass() {
        if (snortRepository.isSnort3Enabled()) {
            return IntrusionPolicySnort3EOData.class;
        } else {
            return IntrusionPolicyEOData.class;
        }
    }

    @Override
    protected String serializeEntityToJson(IntrusionPolicy intrusionPolicy, DeltaGenContext context) {
        if (snortRepository.isSnort3Enabled()) {
            // A policy with no base policy looks up the slug by its own uuid; otherwise the base
            // policy's uuid is used.
            String basePolicyUuid =
                    null == intrusionPolicy.getBasePolicy() ? intrusionPolicy.getUuid()
                            : intrusionPolicy.getBasePolicy().getUuid();
            String nameSlug =
                    intrusionPolicyRepositorySnort3.getSlugNameByBasePolicyUuId(basePolicyUuid);
            EntityList<IntrusionSettings> intrusionSettingsList =
                    configurationEntityRepository.getAll(IntrusionSettings.class, param);
            // Zero or several settings rows both abort serialization with
            // ApplicationException("DEPLOY.error"), so the export of this policy fails instead of
            // choosing one.
            if (intrusionSettingsList.getCount() != 1) {
                logger.error("Unable to find intrusion settings in database " + intrusionSettingsList.getCount());
                throw new ApplicationException("DEPLOY.error");
            }
            // It starts empty, so a settings entity without syslog servers serializes
            // syslogAlertConfig as an empty string rather than null.
            String syslogUuid = "";
            IntrusionSettings intrusionSettings = intrusionSettingsList.getEntities().iterator().next();
            SortedSet<SyslogServer> syslogServers = intrusionSettings.getSyslogServers();
            if (syslogServers != null && syslogServers.size() > 0) {
                Iterator<SyslogServer> iterator = syslogServers.iterator();
                logger.info("syslog object found");
                // Joins server uuids in the sorted set's iteration order, adding a comma only when
                // another server follows: servers "a" and "b" give "a,b", and a single server "a"
                // gives "a" with no trailing comma.
                while (iterator.hasNext()) {
                    SyslogServer syslogServer = iterator.next();
                    syslogUuid = syslogUuid.concat(syslogServer.getUuid());
                    if (iterator.hasNext()) {
                        syslogUuid = syslogUuid.concat(",");
                    }
                }
            }
            IntrusionPolicySnort3Wrapper snort3Wrapper =
                    new IntrusionPolicySnort3Wrapper(intrusionPolicy, nameSlug, syslogUuid);
            return super.serializeObjectToJson(snort3Wrapper);
        } else {
            IntrusionPolicyWrapper wrapper = new IntrusionPolicyWrapper(intrusionPolicy);
            return super.serializeObjectToJson(wrapper);
        }
    }

    /**
     * Fixed identifier handed to the base exporter; the copy statements carry the resulting
     * authority column from DEPLOYED_ to DEPLOYING_ unchanged.
     */
    protected String getAuthority() {
        return "63e0799a-9aeb-11d9-90c8-000d56c722b0";
    }

    @Override
    protected boolean doExportEntity(IntrusionPolicy intrusionPolicy,
                                     BaseDbOperations baseDbOperations,
                                     DeltaGenContext context) throws DataAccessException {
        boolean isExported = false;
        intrusionPolicy =
                context.fetchLatestEntity(IntrusionPolicy.class, intrusionPolicy.getUuid(), 2);
        logger.info("Intrusion Policy with name {} will be exported now", intrusionPolicy.getName());

        if (snortRepository.isSnort3Enabled()) {
            logger.info("exporting snort3 intrusion policy");
            // System-defined policies return false and write nothing, including no revision, with
            // two exceptions: the two listed uuids go on to be exported like user policies.
            if (intrusionPolicy.getIsSystemDefined()
                    && !intrusionPolicy.getUuid().equals("ba8dc24f-f2a4-53dc-86b3-5252e5682579")
                    && !intrusionPolicy.getUuid().equals("6c66b83c-bc23-55b6-879d-c4d847443503")) {
                logger.info(
                        "This is a system defined intrusion policy skipping export to Snort: "
                                + intrusionPolicy.getName());
                return false;
            }
            // The revision row and deployment flags are written before the base export, so a
            // failure in the base export leaves the revision already written.
            exportSnort3PolicyRevision(intrusionPolicy, baseDbOperations, context);
            return super.doExportEntity(intrusionPolicy, baseDbOperations, context);
        } else {
            logger.info("Start export PDL and Layer object for the Intrusion Policy with name {} and uuid {}", intrusionPolicy.getName(),
                    intrusionPolicy.getUuid());
            // Layer and PDL objects are written before the policy row; this call re-fetches the
            // policy at depth 3 itself and does not change the local variable here.
            exportPDLLayerObjects(intrusionPolicy, baseDbOperations, context);
            // When the SRU policy has this uuid, the fetched entity's own uuid is overwritten, so
            // the policy row is exported under that fixed uuid rather than the policy's own.
            if ("abba416e-3127-11da-9f4c-d463d19aa744"
                    .equals(intrusionPolicy.getSRUIntrusionPolicy().getUuid())) {
                intrusionPolicy.setUuid("abba416e-3127-11da-9f4c-d463d19aa744");
            }
            if ("abba416e-3127-11da-9f4c-d463d19aa744"
                    .equals(intrusionPolicy.getSRUIntrusionPolicy().getUuid())) {
                intrusionPolicy.setUuid("abba416e-3127-11da-9f4c-d463d19aa744");
            }
            isExported =
                    super.doExportEntity(intrusionPolicy, baseDbOperations, context);
            // For this SRU uuid, the policy is exported a second time under the fixed uuid after
            // the first export under its own uuid. The return value reflects only the first
            // export.
            if ("abba00a0-cf29-425c-9d75-49699aadc898"
                    .equals(intrusionPolicy.getSRUIntrusionPolicy().getUuid())) {
                intrusionPolicy.setUuid("abba00a0-cf29-425c-9d75-49699aadc898");
                super.doExportEntity(intrusionPolicy, baseDbOperations,
                        context);
            }
            return isExported;
        }
    }

    private void exportPDLLayerObjects(IntrusionPolicy intrusionPolicy,
                                       BaseDbOperations baseDbOperations,
                                       DeltaGenContext context) {
        //Need to fetch references of Intrusion policy for layer object
        intrusionPolicy = context.fetchLatestEntity(IntrusionPolicy.class, intrusionPolicy.getUuid(), 3);

        Map<Long, String> ruleIdToUuidMap = intrusionRuleRepository.getRuleIdToUuidMap();
        // Both flowbit maps are passed empty to getRuleToFlowBitMaps, which is expected to fill
        // them: reader flowbits per rule id, and the modifier rule ids per flowbit.
        Map<Long, List<String>> ruleToReaderFlowbitMap = new HashMap<>();
        Map<String, List<Long>> flowbitToModifierRuleMap = new HashMap<>();

        intrusionRuleRepository.getRuleToFlowBitMaps(
                ruleToReaderFlowbitMap,
                flowbitToModifierRuleMap,
                context.getParam()
        );

        logger.info("Processing IntrusionPolicy: " + intrusionPolicy.getName() + " uuid:" + intrusionPolicy.getUuid());
        Map<Long, IntrusionRuleMetaData> intermediateTempIntrusionRuleMap =
                intrusionPolicyRepository.getRuleMetaData(intrusionPolicy, context.getParam());

        // Create Layer setting for the Snort Context
        logger.info("Generating IntrusionLayer object.");
        // The layer is built from the metadata before flowbit processing. Moving this call below
        // processIntrusionRuleMap would feed the layer the processed map instead.
        intrusionLayerSnortExporter.exportObject(
                intrusionPolicy, intermediateTempIntrusionRuleMap, ruleIdToUuidMap, baseDbOperations
        );

        // Process the intrusion rule map using the flowbit dependencies
        logger.info("Process Intrusion Rule Map.");
        // The reassignment means only the PDL export below sees the processed map; the layer
        // export above has already used the unprocessed one.
        intermediateTempIntrusionRuleMap = IntrusionPolicyTablesUtil.processIntrusionRuleMap(
                ruleToReaderFlowbitMap,
                flowbitToModifierRuleMap,
                intermediateTempIntrusionRuleMap,
                ruleIdToUuidMap
        );

        // Create PDL and save in Snort Context
        logger.info("Generating IntrusionPDL object.");
        intrusionPDLSnortExporter.exportObject(
                intrusionPolicy, intermediateTempIntrusionRuleMap, ruleIdToUuidMap, baseDbOperations
        );
    }

    @Override
    public void copyDataFromPreviousDeployment(IntrusionPolicy intrusionPolicy, SnortDbOperations dbOperations) {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        if (snortRepository.isSnort3Enabled()) {
            String uuid = UUIDUtils.toStringForSqliteExport(intrusionPolicy.getUuid());
            jdbcTemplate.update(COPY_DEPLOYED_POLICY_TO_DEPLOYING_POLICY_BY_UUID, uuid);
            jdbcTemplate.update(COPY_DEPLOYED_REVISIONS_TO_DEPLOYING_REVISIONS_BY_UUID, uuid);
        } else {
            // Matches the uuid rewrite in doExportEntity: for this SRU uuid the policy row was
            // stored under the fixed uuid, so the copy reads and writes that key instead of the
            // policy's own.
            if ("abba416e-3127-11da-9f4c-d463d19aa744".equals(intrusionPolicy.getSRUIntrusionPolicy().getUuid())) {
                jdbcTemplate.update(COPY_DEPLOYED_POLICY_TO_DEPLOYING_POLICY_BY_UUID,
                        UUIDUtils.toStringForSqliteExport("abba416e-3127-11da-9f4c-d463d19aa744"));
            } else {
                jdbcTemplate.update(COPY_DEPLOYED_POLICY_TO_DEPLOYING_POLICY_BY_UUID,
                        UUIDUtils.toStringForSqliteExport(intrusionPolicy.getUuid()));
            }

            // Revisions are always copied by the policy's own uuid, even when the policy row above
            // was copied under the fixed uuid.
            jdbcTemplate.update(COPY_DEPLOYED_REVISIONS_TO_DEPLOYING_REVISIONS_BY_UUID,
                    UUIDUtils.toStringForSqliteExport(intrusionPolicy.getUuid()));

            jdbcTemplate.update(COPY_DEPLOYED_OBJECT_TO_DEPLOYING_OBJECT_BY_UUID,
                    UUIDUtils.toStringForSqliteExport(intrusionPolicy.getPdlUuid()));

            jdbcTemplate.update(COPY_DEPLOYED_OBJECT_TO_DEPLOYING_OBJECT_BY_UUID,
                    UUIDUtils.toStringForSqliteExport(intrusionPolicy.getLayerUuid()));

            // Mirrors the second export in doExportEntity: the extra policy and revision rows
            // stored under this fixed uuid are copied as well.
            if ("abba00a0-cf29-425c-9d75-49699aadc898"
                    .equals(intrusionPolicy.getSRUIntrusionPolicy().getUuid())) {
                jdbcTemplate.update(COPY_DEPLOYED_POLICY_TO_DEPLOYING_POLICY_BY_UUID,
                        UUIDUtils.toStringForSqliteExport("abba00a0-cf29-425c-9d75-49699aadc898"));
                jdbcTemplate.update(COPY_DEPLOYED_REVISIONS_TO_DEPLOYING_REVISIONS_BY_UUID,
                        UUIDUtils.toStringForSqliteExport("abba00a0-cf29-425c-9d75-49699aadc898"));
            }
        }
    }

    @Override
    public boolean shouldDataBeRecalculated(IntrusionPolicy deployingEntity, IntrusionPolicy deployedEntity, DeltaGenContext context) {
        if (deploymentUtils.isForceRefreshDeploymentData()) {
            logger.info("Force refresh deployment is enabled, recalculating IntrusionPolicy...");
            return true;
        }

        // A non-null deployingEntity alone forces recalculation; its contents are not compared
        // with the deployed one.
        if (deployingEntity != null) { //If the entity is in a deploying state, it must be recalculated to reflect those changes
            logger.info("IntrusionPolicy {} is in DEPLOYING state, recalculating it...", deployingEntity.getUuid());
            return true;
        }

        String policyUuid = deployedEntity.getUuid();

        // A single fixed SRUVersion entity is read from the context; if it is in DEPLOYING state,
        // every intrusion policy is recalculated.
        SRUVersion sruVersion = context.fetchLatestEntity(SRUVersion.class, "00000003-0000-0000-0000-000000000001");
        if (sruVersion.getObjectState() == ObjectState.DEPLOYING) {
            logger.info("SRUVersion has changed, recalculating IntrusionPolicy {}", policyUuid);
            return true;
        }

        EntityList<IntrusionSettings> intrusionSettingsList =
                configurationEntityRepository.getAll(IntrusionSettings.class, param);
        // Same exactly-one rule as serialization: a missing or duplicated settings row throws
        // instead of deciding.
        if (intrusionSettingsList.getCount() != 1) {
            logger.error("Unable to find intrusion settings in database " + intrusionSettingsList.getCount());
            throw new ApplicationException("DEPLOY.error");
        }
        Optional<IntrusionSettings> settingsOptional = Optional.<IntrusionSettings>ofNullable(
                intrusionSettingsList.getEntities().iterator().next());
        // Reached only if the single settings entry is itself null; the policy is then treated as
        // unchanged and reused.
        if (!settingsOptional.isPresent()) {
            logger.info("Nothing has changed in IntrusionPolicy {}, reusing its data from previous deployment", policyUuid);
            return false;
        }
        IntrusionSettings settings = settingsOptional.get();

        if (settings.getObjectState() == ObjectState.DEPLOYING) {
            logger.info("IntrusionSettings has changed, recalculating IntrusionPolicy {}", policyUuid);
            return true;
        }

        //Intrusion policy references(direct references) and its sub-entries has to be considered to find whether recalculation of the intrusion policy data is needed
        SortedSet<SyslogServer> syslogsForIntrusion = new TreeSet<>();
        boolean syslogForIntrusionChanged = false;
        if(settings.getSyslogServers() != null && settings.getSyslogServers().size() >0) {
            // Each server is re-fetched from the context so its current object state is tested,
            // not the state held inside the settings entity.
            settings.getSyslogServers().forEach(entity -> {
                syslogsForIntrusion.add(context.fetchLatestEntity(SyslogServer.class, entity.getUuid()));
            });
            // One syslog server in DEPLOYING state is enough: with servers in states (DEPLOYED,
            // DEPLOYING), this yields true.
            syslogForIntrusionChanged = syslogsForIntrusion.stream().anyMatch(syslog -> syslog.getObjectState() == ObjectState.DEPLOYING);
        }

        logger.info("SyslogServer in IntrusionSettings for IntrusionPolicy {} has changed: {}", policyUuid, syslogForIntrusionChanged);

        return syslogForIntrusionChanged;
    }

    /**
     * Re-exports access configuration after a snort mode toggle. The isSnort3Enabled argument, not
     * the repository flag, decides whether the overridden rule and rule-group tables are emptied
     * first. It exports the singleton access policy, then every access rule with an incoming
     * relationship to any intrusion policy. The first failed rule export returns false at once,
     * leaving the rest unexported.
     */
    public boolean exportConfigPostToggle(boolean isSnort3Enabled, BaseDbOperations baseDbOperations, DeltaGenContext context) {
        boolean isSuccess = false;
        EntityList<IntrusionPolicy> policies = context.fetchAllEntitiesOfType(IntrusionPolicy.class);
        logger.info("export intrusion config post toggle - start");


        if (isSnort3Enabled) {
            overriddenRuleDbOperations.cleanTable();
            overriddenRuleGroupDbOperations.cleanTable();
        }

        AccessPolicy policy = Entities.getSingleton(context.getConfigurationEntityRepository(),
                AccessPolicy.class,
                RepositoryParam.internal());
        // This result is returned only when no intrusion policy has a referencing access rule;
        // otherwise each rule export overwrites it.
        isSuccess = accessPolicySnortExporter.exportEntity(policy, baseDbOperations, context);

        for (IntrusionPolicy intrusionPolicy : policies.getEntities()) {
            Stopwatch stopwatch = Stopwatch.createStarted();

            // Incoming relationships are filtered by comparing their type string with AccessRule's
            // simple class name, so only access rules are re-exported.
            List<IncomingEntityMetadata> incomingRules = context.getConfigurationEntityRepository()
                    .getAllIncomingRelationships(intrusionPolicy.getNodeId(), context.getParam())
                    .stream()
                    .filter(meta -> AccessRule.class.getSimpleName().equals(meta.getType()))
                    .collect(Collectors.toList());

            // re-export every access rule that references this intrusion policy
            for (IncomingEntityMetadata rule : incomingRules) {
                // Each rule is loaded with two reference levels before export; a rule referencing
                // several intrusion policies is exported once per policy.
                AccessRule accessRule =
                        context.getConfigurationEntityRepository().getObjById(AccessRule.class,
                                rule.getId(),
                                RepositoryParam.internal().numRefLevels(2));

                isSuccess = accessRuleExporter.exportEntity(accessRule, baseDbOperations, context);
                if (!isSuccess) {
                    logger.error("could not export rule with name: {}", accessRule.getName());
                    return isSuccess;
                }
            }

            logger.info("Re-exported AccessRules for Snort3 Policy ({}) in {}ms", intrusionPolicy.getName(),
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }

        logger.info("export intrusion config post toggle - end");

        return isSuccess;
    }

    @Override
    protected String getEoType(IntrusionPolicy configEntity) {
        if (snortRepository.isSnort3Enabled()) {
            return SNORT3_INTRUSION_POLICY_TYPE;
        }
        return configEntity.getEoType();
    }

    /**
     * Legacy JSON shape: it copies only name, description, layer uuid, PDL uuid, uptodate and
     * inspection mode, so fields such as the uuid are not set on the wrapper.
     */
    private static class IntrusionPolicyWrapper extends IntrusionPolicy {
        public IntrusionPolicyWrapper(IntrusionPolicy intrusionPolicy) {
            setName(intrusionPolicy.getName());
            setDescription(intrusionPolicy.getDescription());
            setLayerUuid(intrusionPolicy.getLayerUuid());
            setPdlUuid(intrusionPolicy.getPdlUuid());
            setUptodate(intrusionPolicy.getUptodate());
            setInspectionMode(intrusionPolicy.getInspectionMode());
        }

        @Override
        @JsonIgnore(false)
        public String getLayerUuid() {
            return layerUuid;
        }

        @Override
        @JsonIgnore(false)
        public String getPdlUuid() {
            return pdlUuid;
        }

        @Override
        @JsonIgnore(false)
        public String getUptodate() {
            return uptodate;
        }

    }

    /**
     * Snort3 JSON shape: the same copied fields as the legacy wrapper, plus the base policy's name
     * slug and the syslog server list.
     */
    private static class IntrusionPolicySnort3Wrapper extends IntrusionPolicy {
        @JsonProperty("nameSlug")
        String nameSlug;
        /**
         * Serialized under the JSON key syslogAlertConfig; it holds the comma-joined server uuids,
         * or an empty string when there are none.
         */
        @JsonProperty("syslogAlertConfig")
        String syslogUuid;

        public IntrusionPolicySnort3Wrapper(IntrusionPolicy intrusionPolicy, String nameSlug, String syslogUuid) {
            setName(intrusionPolicy.getName());
            setDescription(intrusionPolicy.getDescription());
            setLayerUuid(intrusionPolicy.getLayerUuid());
            setPdlUuid(intrusionPolicy.getPdlUuid());
            setUptodate(intrusionPolicy.getUptodate());
            setInspectionMode(intrusionPolicy.getInspectionMode());
            setNameSlug(nameSlug);
            setSyslogUuid(syslogUuid);
        }

        /**
         * @return the syslogUuid
         */
        public String getSyslogUuid() {
            return syslogUuid;
        }

        /**
         * @param syslogUuid the syslogUuid to set
         */
        public void setSyslogUuid(String syslogUuid) {
            this.syslogUuid = syslogUuid;
        }

        /**
         * @return the nameSlug
         */
        public String getNameSlug() {
            return nameSlug;
        }

        /**
         * @param nameSlug the nameSlug to set
         */
        public void setNameSlug(String nameSlug) {
            this.nameSlug = nameSlug;
        }

        @Override
        @JsonIgnore(false)
        public String getLayerUuid() {
            return layerUuid;
        }

        @Override
        @JsonIgnore(false)
        public String getPdlUuid() {
            return pdlUuid;
        }

        @Override
        @JsonIgnore(false)
        public String getUptodate() {
            return uptodate;
        }
    }

    public void exportSnort3PolicyRevision(IntrusionPolicy policy,
                                           BaseDbOperations dbOperations,
                                           DeltaGenContext context) throws DataAccessException {
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();

        // store a newly generated revision for the policy
        jdbcTemplate.update(resolveTableName(INSERT_INTO_REVISIONS_TABLE_STATEMENT,
                "revisions"), UUIDUtils.toStringForSqliteExport(policy.getUuid()),
                generateRevisionString());
        // update deployment flags
        updateSnortDeploymentFlags(policy, true, context);
    }
}
