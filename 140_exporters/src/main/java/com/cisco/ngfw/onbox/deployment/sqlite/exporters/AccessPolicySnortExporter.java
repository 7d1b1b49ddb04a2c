package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.AccessPolicyLogging;
import com.cisco.ngfw.onbox.backend.models.deployment.AccessPolicySnortEOData;
import com.cisco.ngfw.onbox.backend.models.deployment.AdvancedSettings;
import com.cisco.ngfw.onbox.backend.models.deployment.ContainedCrudIterable;
import com.cisco.ngfw.onbox.backend.models.deployment.FileMalwareLogging;
import com.cisco.ngfw.onbox.backend.models.deployment.SnortDeployConsts;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.FilePolicyConfiguration;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceNetwork;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * Class to export Access Policy (Snort information)
 */
@Component
public class AccessPolicySnortExporter
    extends BasePolicyObjectSnortExporter<AccessPolicy> {

    private static Logger logger = LoggerFactory.getLogger(AccessPolicySnortExporter.class);

    private final AccessRuleSnortExporter accessRuleExporter;
    private final ContainerEntityRepository containerEntityRepository;
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final SnortRepository snortRepository;

    @Autowired
    public AccessPolicySnortExporter(AccessRuleSnortExporter accessRuleExporter,
                                     ContainerEntityRepository containerEntityRepository,
                                     IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                     SnortRepository snortRepository) {
        this.accessRuleExporter = accessRuleExporter;
        this.containerEntityRepository = containerEntityRepository;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.snortRepository = snortRepository;
    }

    // An identity rule counts as active only when its action is ACTIVE
    private static boolean isIdentityRuleActive(IdentityRule identityRule) {
        return AuthAction.ACTIVE.equals(identityRule.getAction());
    }

    private static boolean isIdentityRuleCommitted(IdentityRule identityRule) {
        return ObjectState.COMMITTED.equals(identityRule.getObjectState());
    }

    private static boolean isIdentityRuleDeployed(IdentityRule identityRule) {
        return ObjectState.DEPLOYED.equals(identityRule.getObjectState());
    }

    private static boolean isIdentityRuleCommittedAndActive(IdentityRule identityRule) {
        return isIdentityRuleCommitted(identityRule) && isIdentityRuleActive(identityRule);
    }

    private static boolean isIdentityRuleDeployedAndActive(IdentityRule identityRule) {
        return isIdentityRuleDeployed(identityRule) && isIdentityRuleActive(identityRule);
    }

    @Override
    protected boolean doExportEntity(AccessPolicy configEntity,
                                   BaseDbOperations baseDbOperations,
                                   DeltaGenContext context) throws DataAccessException {
        // Captive Portal rule is exported first, since its uuid is added in front of the access rule uuids
        Optional<AccessRule> captivePortalRule = exportCaptivePortalRule(configEntity, baseDbOperations, context);

        // Replace the referenced SecurityIntelligencePolicy with the latest fetched one
        resolveSecurityIntelligence(configEntity, context);

        String jsonData = serializeEntityToJson(configEntity, captivePortalRule, baseDbOperations, context);
        super.insertEOData(configEntity, jsonData, baseDbOperations);

        return true;
    }

    private void resolveSecurityIntelligence(AccessPolicy configEntity, DeltaGenContext context) {
        long startTime = System.currentTimeMillis();
        SecurityIntelligencePolicy si = configEntity.getSecurityIntelligence();
        if (null != si) {
            // The policy is fetched two reference levels deep, so its sub-policies come back
            // filled in rather than as bare references.
            SecurityIntelligencePolicy resolvedSi = context.fetchLatestEntity(SecurityIntelligencePolicy.class,
                    si.getUuid(),
                    2);
            configEntity.setSecurityIntelligence(resolvedSi);
        }
        long finishTime = System.currentTimeMillis();
        logger.info("Resolve Security Intelligence in {} millis", (finishTime - startTime));
    }

    /**
     * Exports the access policy, including contained access rules and exported captive portal rule (if exists)
     *
     * @param configEntity Access policy config to export
     * @param captivePortalRule exported captive portal rule if empty, the access policy doesn't have active identity rules
     * @param baseDbOperations database operations used to query the object map tables
     * @param context the delta generator context
     * @return Exported string
     */
    @SuppressWarnings("squid:S3776")
    protected String serializeEntityToJson(AccessPolicy configEntity, Optional<AccessRule> captivePortalRule, BaseDbOperations baseDbOperations,
            DeltaGenContext context) {
        // we're exporting the access rules separately, but we need a list of the usages for
        // CachedIpsRuleGroupStateTable, so we should add in the captive rule here
        List<String> accessRuleUuids = containerEntityRepository.getContainedUuids(configEntity, context.getParam());
        // The captive portal uuid goes to index 0, so it is listed ahead of every contained access
        // rule; this relies on getContainedUuids returning a mutable list.
        captivePortalRule.ifPresent(rule -> accessRuleUuids.add(0, rule.getUuid()));

        boolean hasFilePolicy = checkIfAccessRulesUseFilePolicies(accessRuleUuids, context);

        // Resolving security Intelligence network objects for this policy perspective.
        resolveSecurityIntelligenceNetworkPolicy(configEntity, context);

        AdvancedSettings.NetworkAnalysis netAnalysis = generateNetworkAnalysis(configEntity, accessRuleUuids, context);
        AccessPolicyLogging accessPolicyLogging = generateAccessPolicyLogging(context);

        List<PolicyExporterBase.ObjectInfo> objectInfos = getObjectInfos(configEntity, accessRuleUuids, baseDbOperations, context);

        long startTime = System.currentTimeMillis();
        AccessPolicyWrapper wrapper = new AccessPolicyWrapper(
            configEntity,
            accessRuleUuids,
            objectInfos,
            netAnalysis,
            accessPolicyLogging,
            configEntity.getFilePolicyConfiguration(),
            hasFilePolicy,
            generateAdvancedSettings());
        // The wrapper's getters are what the object mapper reads, so a renamed getter changes the
        // exported field name.
        AccessPolicySnortEOData policyData
            = (AccessPolicySnortEOData) objectMapper.convertValue(wrapper, getEODataClass());
        long finishTime = System.currentTimeMillis();
        logger.info("Convert AccessPolicy to EO data in {} millis", (finishTime - startTime));

        try {
            String jsonStr = objectWriter.writeValueAsString(policyData);
            return jsonStr;
        } catch (JsonProcessingException e) {
            // it's just to avoid checked exception
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generate ObjectInfo for the AccessPolicy, its contained AccessRules and the rules of its IdentityPolicy
     *
     * @param configEntity the access policy
     * @param accessRuleUuids uuids of the contained access rules
     * @param baseDbOperations database operations used to query the object map tables
     * @param context the delta generator context
     * @return object infos of all root objects
     */
    private List<PolicyExporterBase.ObjectInfo> getObjectInfos(AccessPolicy configEntity,
            List<String> accessRuleUuids,
            BaseDbOperations baseDbOperations,
            DeltaGenContext context) {
        // Get uuids of all objects inside AccessPolicy
        List<String> rootObjectUuids = new ArrayList<>();
        // The policy's own uuid comes first, then the access rules including the captive portal
        // one, then the identity policy's rules.
        rootObjectUuids.add(configEntity.getUuid());
        rootObjectUuids.addAll(accessRuleUuids);
        if (configEntity.getIdentityPolicy() != null) {
            rootObjectUuids.addAll(containerEntityRepository.getContainedUuids(configEntity.getIdentityPolicy(), context.getParam()));
        }

        return queryObjectMapTables(rootObjectUuids, baseDbOperations);
    }

    // Check if any access Rule uses a FilePolicy
    private boolean checkIfAccessRulesUseFilePolicies(List<String> accessRuleUuids, DeltaGenContext context) {
        Collection<FilePolicy> filePolicies
                = context.fetchAllEntitiesOfType(FilePolicy.class).getEntities();
        List<Long> filePolicyNodeIds
                = filePolicies.stream()
                        .map(Entity::getNodeId)
                        .collect(Collectors.toList());

        Collection<String> incomingConfigEntityUuids =
                context.getConfigurationEntityRepository().getAllIncomingConfigEntityUuids(FilePolicy.class, filePolicyNodeIds, context.getParam());
        // True as soon as one incoming FilePolicy reference comes from a rule of this access
        // policy, including the captive portal rule when it was added at index 0.
        return incomingConfigEntityUuids.stream().anyMatch(accessRuleUuids::contains);
    }

    private void resolveSecurityIntelligenceNetworkPolicy(AccessPolicy configEntity, DeltaGenContext context) {
        long startTime = System.currentTimeMillis();
        Optional.ofNullable(configEntity.getSecurityIntelligence())
                .map(SecurityIntelligencePolicy::getSecurityIntelligenceNetworkPolicy)
                .ifPresent(siNet -> {
                    // TreeSet orders the networks by their natural ordering and removes
                    // duplicates, so a network reached both directly and through a group appears
                    // once.
                    SortedSet<SecurityIntelligenceNetwork> resolvedWhiteListNetworks = new TreeSet<>();
                    for (SecurityIntelligenceNetwork intelligenceNetwork : siNet.getWhitelist()) {
                        if (intelligenceNetwork instanceof NetworkObjectGroup) {
                            resolvedWhiteListNetworks.addAll(resolveNetworkReferences(SecurityIntelligenceNetwork.class, (NetworkObjectGroup) intelligenceNetwork, context));
                        } else {
                            resolvedWhiteListNetworks.add(intelligenceNetwork);
                        }
                    }

                    // The entity is changed in place; the flattened lists are what end up in the
                    // serialized policy.
                    siNet.setWhitelist(resolvedWhiteListNetworks);

                    SortedSet<SecurityIntelligenceNetwork> resolvedBlackListNetworks = new TreeSet<>();
                    for (SecurityIntelligenceNetwork intelligenceNetwork : siNet.getBlacklistForBlock()) {
                        if (intelligenceNetwork instanceof NetworkObjectGroup) {
                            resolvedBlackListNetworks.addAll(resolveNetworkReferences(SecurityIntelligenceNetwork.class, (NetworkObjectGroup) intelligenceNetwork, context));
                        } else {
                            resolvedBlackListNetworks.add(intelligenceNetwork);
                        }
                    }

                    siNet.setBlacklistForBlock(resolvedBlackListNetworks);
                });

        long finishTime = System.currentTimeMillis();
        logger.info("Resolve Security Intelligence Network Policy in {} millis", (finishTime - startTime));

    }

    /**
     * Fetch AccessPolicySnortExporter Logging File config
     * returns null if file logging is disabled
     *
     * @param context the delta generator context
     * @return the logging config, or null
     */
    private AccessPolicyLogging generateAccessPolicyLogging(DeltaGenContext context) {
        long startTime = System.currentTimeMillis();
        AccessPolicyLogging accessPolicyLogging = null;

        EntityList<DeviceLogSettings> deviceLogSettingsEntityList
            = context.fetchAllEntitiesOfType(DeviceLogSettings.class);

        final Iterator<DeviceLogSettings> deviceLogSettingsIterator
            = deviceLogSettingsEntityList.getEntities().iterator();

        // Only the first DeviceLogSettings entity is read; when there is none, the method returns
        // null.
        if (deviceLogSettingsIterator.hasNext()) {
            DeviceLogSettings deviceLogSettings = deviceLogSettingsIterator.next();

            if (shouldGenerateLogging(deviceLogSettings)) {
                FileMalwareLogging fileMalwareLogging = FileMalwareLogging.convertNeo4jObjectToSqliteObject(
                        deviceLogSettings.getSyslogServerLogFilter().getFileMalwareLogging());

                accessPolicyLogging = new AccessPolicyLogging(fileMalwareLogging);
                logger.info("Created AccessPolicyLogging to export with AC Policy");
            }
        }
        long finishTime = System.currentTimeMillis();
        logger.info("Generate AccessPolicyLogging in {} millis", finishTime - startTime);

        return accessPolicyLogging;
    }

    public boolean shouldGenerateLogging(DeviceLogSettings deviceLogSettings) {
        SyslogServerLogFilter syslogServerLogFilter = deviceLogSettings.getSyslogServerLogFilter();
        // getLoggingEnabled is unboxed here, so a null flag throws a NullPointerException rather
        // than counting as disabled.
        return (syslogServerLogFilter != null
            && syslogServerLogFilter.getFileMalwareLogging() != null
            && syslogServerLogFilter.getFileMalwareLogging().getLoggingEnabled());
    }

    /**
     * Generate the NetworkAnalysis policy config
     * Intrusion policies are walked in reverse order of their base policy in the ordered id list. The first one
     * that is used by the default action of the access policy, or by one of the contained access rules,
     * becomes the default NAP.
     *
     * @param accessPolicy accessPolicy to be exported
     * @param accessRuleUuids list of uuids identifying contained accessRules
     * @param context the delta generator context
     * @return collection of Network Analysis configuration for snort-config
     */
    private AdvancedSettings.NetworkAnalysis generateNetworkAnalysis(AccessPolicy accessPolicy, List<String> accessRuleUuids,
                                                    DeltaGenContext context) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        AdvancedSettings.NetworkAnalysis customNetAnalysis = new AdvancedSettings.NetworkAnalysis();

        List<String> orderedIds;
        if (snortRepository.isSnort3Enabled()) {
            // Fixed default NAP for Snort 3, overridden below if an intrusion policy is in use
            customNetAnalysis.setDefault_nap("6c66b83c-bc23-55b6-879d-c4d847443503");
            orderedIds = intrusionPolicyRepositorySnort3.getBasePoliciesUUIDsBySecurityLevel();
        } else {
            orderedIds = SnortDeployConsts.IPS_ORDER;
        }

        final Collection<IntrusionPolicy> intrusionPolicies =
                context.fetchAllEntitiesOfType(IntrusionPolicy.class).getEntities();

        // Sort the intrusion policies by the position of their base policy in orderedIds, in reverse,
        // so that policies whose base comes later in the list are checked first
        final Comparator<IntrusionPolicy> comparator = Comparator.comparingInt((IntrusionPolicy policy) -> {
            final String comparingId;
            if (snortRepository.isSnort3Enabled()) {
                comparingId = intrusionPolicyRepositorySnort3.getBasePolicyUuid(policy.getUuid());
            } else {
                comparingId = policy.getSRUIntrusionPolicy().getUuid();
            }
            // A base policy missing from orderedIds gets index -1, which after the reversal sorts
            // it last, so such policies are checked only after every listed one.
            return orderedIds.indexOf(comparingId);
        }).reversed();
        final List<IntrusionPolicy> sortedIntrusionPolicies
                = intrusionPolicies.stream().sorted(comparator).collect(Collectors.toList());

        final Optional<String> defaultActionPolicy = getIntrusionPolicyUuidFromDefaultAction(accessPolicy);

        // The default action is checked before the rules for each policy, but the loop order
        // decides the winner: a rule using a later-ordered policy beats a default action using an
        // earlier-ordered one. If nothing matches, the Snort 3 fixed NAP stays, and without Snort
        // 3 default_nap is left unset.
        for (IntrusionPolicy policy : sortedIntrusionPolicies) {
            // if the default action of accPolicy is configured with this intrusionPolicy,
            // it becomes the default_nap for the onbox.
            if (defaultActionPolicy.isPresent() && policy.getUuid().equals(defaultActionPolicy.get())) {
                logger.info("Setting default NAP policy to: {}, uuid: {}, based on default action of AccessPolicy: {}",
                    policy.getName(), policy.getUuid(), accessPolicy.getUuid());
                customNetAnalysis.setDefault_nap(policy.getUuid());
                break;
            }

            // find the incoming uuids of configurationEntity type IntrusionPolicy for specific policy uuid as input
            Collection<String> incomingEntityUuids
                = context.getConfigurationEntityRepository().getAllIncomingConfigEntityUuids(IntrusionPolicy.class,
                    Collections.singletonList(policy.getNodeId()), context.getParam());

            // Only incoming references that are contained access rules of this policy count;
            // references from other entities are ignored.
            Optional<String> incomingRuleUuid = incomingEntityUuids.stream().filter(accessRuleUuids::contains).findFirst();
            if (incomingRuleUuid.isPresent()) {
                logger.info("Setting default NAP policy to: {}, uuid: {}, based on AccessRule: {}",
                    policy.getName(), policy.getUuid(), incomingRuleUuid.get());
                customNetAnalysis.setDefault_nap(policy.getUuid());
                break;
            }
        }
        logger.info("Generated NetworkAnalysis in {} millis", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return customNetAnalysis;
    }

   /**
    * fetch the intrusionPolicyUuid from the access policy's default action if it is configured.
    *
    * @param policy the access policy
    * @return the intrusion policy uuid, or empty
    */
    private Optional<String> getIntrusionPolicyUuidFromDefaultAction(AccessPolicy policy) {
        if (policy.getDefaultAction() != null
                && policy.getDefaultAction().getIntrusionPolicy() != null) {
            return Optional.of(policy.getDefaultAction().getIntrusionPolicy().getUuid());
        }
        return Optional.empty();
    }

    private Optional<AccessRule> exportCaptivePortalRule(AccessPolicy accessPolicy, BaseDbOperations baseDbOperations,
            DeltaGenContext context) throws DataAccessException {

        long startTime = System.currentTimeMillis();

        if (accessPolicy.getIdentityPolicy() == null) {
            logger.info("No need to export Captive Portal rule because there is no Identity Policy");
            return Optional.empty();
        }

        // Fetch identity policy data from repository as Complete object
        final IdentityPolicy identityPolicy = context.fetchLatestEntity(
            IdentityPolicy.class, accessPolicy.getIdentityPolicy().getUuid(),
            context.getParam().getNumRefLevels());

        // If we have active auth rule, then we need to export active auth rule
        logger.info("Fetching IdentityRules");
        // Either a committed or a deployed active rule is enough, so the captive portal rule is
        // still exported while an active rule waits to be deployed.
        boolean hasActiveAuthRule = doWeHaveCommittedActiveAuthRule(identityPolicy)
                || doWeHaveDeployedActiveAuthRule(identityPolicy);
        if (!hasActiveAuthRule) {
            logger.info("No need to export Captive Portal rule because there is no active Identity Rule");
            return Optional.empty();
        }

        // Construct captive portal rule
        TCPPortObject authPort = new TCPPortObject();
        // The port is written as the decimal text of the active auth port, e.g. 885 becomes "885".
        authPort.setPort("" + identityPolicy.getActiveAuthPort());
        authPort.setName("active authentication port");

        AccessRule captivePortalRule = new AccessRule();
        captivePortalRule.setName("Active Auth for Identity");
        captivePortalRule.setRuleAction(AccessControlRuleBase.AcRuleAction.PERMIT);
        captivePortalRule.getDestinationPorts().add(authPort);
        // Fixed uuid and rule id for the captive portal rule, kept apart from the ids of regular rules
        captivePortalRule.setUuid("f0c24051-cb81-11e5-9f17-4544a7754e17");
        // The uuid and rule id stay the same on every export, so repeated exports write the same
        // captive portal rule.
        captivePortalRule.setRuleId(4294967287L);

        // Exported through the access rule exporter so the rule gets its own rows before the
        // policy JSON lists its uuid.
        accessRuleExporter.exportEntity(captivePortalRule, baseDbOperations, context);
        long finishTime = System.currentTimeMillis();
        logger.info("Export Captive Portal Rule in {} millis", finishTime - startTime);

        return Optional.of(captivePortalRule);
    }

    private AdvancedSettings generateAdvancedSettings() {
        AdvancedSettings.NetworkAnalysis networkAnalysis = new AdvancedSettings.NetworkAnalysis();
        // Default IPS policy depends on whether Snort 3 is enabled
        final String ipsPolicyUuid;
        if (snortRepository.isSnort3Enabled()) {
            ipsPolicyUuid = "ba8dc24f-f2a4-53dc-86b3-5252e5682579";
        } else {
            ipsPolicyUuid = "abba416e-3127-11da-9f4c-d463d19aa744";
        }
        AdvancedSettings.IntrusionDefaults intrusionDefaults =
                new AdvancedSettings.IntrusionDefaults(ipsPolicyUuid);
        // Performance statistics are sent only with Snort 3; otherwise this stays null.
        AdvancedSettings.PerformanceStatistics perfMonitor = null;
        if (snortRepository.isSnort3Enabled()) {
            perfMonitor = new AdvancedSettings.PerformanceStatistics();
            perfMonitor.setConsole_flow(0);
            perfMonitor.setPktcnt(0);
            perfMonitor.setSummary(0);
            // Time is 300 while console_flow, pktcnt and summary are all zero.
            perfMonitor.setTime(300);
        }

        return new AdvancedSettings(intrusionDefaults, networkAnalysis, perfMonitor);
    }

    @Override
    protected String getDescription(AccessPolicy configEntity) {
        return "Default singleton onbox AccessPolicy";
    }

    protected Class<?> getEODataClass() {
        return AccessPolicySnortEOData.class;
    }

    @Override
    public boolean shouldExportOnDependencyChange(IncomingEntityMetadata affectedMetadata,
            final ConfigEntity updatedTarget,
            final ConfigEntity deployedTarget, final RepositoryParam param) {

        // any change of these types triggers an export of the access policy
        List<Class> onAnyChangeUpdate = Arrays.asList(SecurityIntelligencePolicy.class, SecurityIntelligenceNetworkPolicy.class
            , SecurityIntelligenceURLPolicy.class, FilePolicyConfiguration.class);

        // Matches subclasses too, since isInstance is used rather than an exact class comparison.
        boolean siExportNeeded = onAnyChangeUpdate.stream()
                .anyMatch(c -> c.isInstance(updatedTarget));
        if (siExportNeeded) {
            return true;
        }

        if (updatedTarget instanceof IdentityPolicy) {

            // deployedTarget is cast without a type check; this branch expects it to be an
            // IdentityPolicy or null.
            return hasNotDeployedActiveAuthRule((IdentityPolicy) updatedTarget, (IdentityPolicy) deployedTarget);
        } else if (updatedTarget instanceof AccessRule) {
            // Both casts assume updatedTarget and deployedTarget have the same type; a null
            // deployedTarget means a newly added rule, which counts as changed.
            if (deployedTarget == null) {
                return true;
            }
            return isIntrusionPolicyChanged(((AccessRule) updatedTarget).getIntrusionPolicy(),
                    ((AccessRule) deployedTarget).getIntrusionPolicy());
        } else if (updatedTarget instanceof IntrusionPolicy) {
            return isIntrusionPolicyChanged((IntrusionPolicy) updatedTarget, (IntrusionPolicy) deployedTarget);
        }

        return false;
    }

    // Changed if only one side is set, or both are set with different uuids
    private boolean isIntrusionPolicyChanged(IntrusionPolicy updatedIntrusionPolicy, IntrusionPolicy deployedIntrusionPolicy) {
        if (Objects.isNull(updatedIntrusionPolicy) && Objects.nonNull(deployedIntrusionPolicy)) {
            return true;
        }

        if (Objects.isNull(deployedIntrusionPolicy) && Objects.nonNull(updatedIntrusionPolicy)) {
            return true;
        }

        // Both null counts as unchanged; only the uuids are compared, so edits inside the same
        // intrusion policy do not count here.
        return Objects.nonNull(updatedIntrusionPolicy)
            && Objects.nonNull(deployedIntrusionPolicy)
            && !updatedIntrusionPolicy.getUuid().equals(deployedIntrusionPolicy.getUuid());
    }


    /**
     * Returns true when the policy is newly added (no deployed side) or when the updated policy
     * has no rule that is both deployed and active; the check runs against the committed policy,
     * not the deployed one.
     */
    private boolean hasNotDeployedActiveAuthRule(IdentityPolicy committedIdentityPolicy,
                                                 IdentityPolicy deployedIdentityPolicy) {

        // If there is no deployed active auth rule, then we need to trigger deployment (so that
        // captive portal rule will be exported into Access Policy)
        if (Objects.nonNull(deployedIdentityPolicy)) {
            // The committed policy is what gets scanned here, looking for rules whose state is
            // DEPLOYED.
            boolean hasDeployedActiveAuthRule = doWeHaveDeployedActiveAuthRule(committedIdentityPolicy);
            return !hasDeployedActiveAuthRule;
        }

        // Just trigger deployment if it's newly added
        return true;
    }


    private boolean doWeHaveCommittedActiveAuthRule(@NotNull IdentityPolicy identityPolicy) {
        Iterable<IdentityRule> identityRules
                = new ContainedCrudIterable<>(containerEntityRepository, identityPolicy);
        for (IdentityRule rule : identityRules) {
            if (isIdentityRuleCommittedAndActive(rule)) {
                return true;
            }
        }
        return false;
    }

    private boolean doWeHaveDeployedActiveAuthRule(@NotNull IdentityPolicy identityPolicy) {
        Iterable<IdentityRule> identityRules
                = new ContainedCrudIterable<>(containerEntityRepository, identityPolicy);
        for (IdentityRule rule : identityRules) {
            if (isIdentityRuleDeployedAndActive(rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simple wrapper class to convert Neo4j model to AccessPolicySnortEOData
     */
    public static class AccessPolicyWrapper {
        private AccessPolicy accessPolicy;
        private List<String> accessRuleUuids;
        private List<PolicyExporterBase.ObjectInfo> objectInfo;
        private AdvancedSettings.NetworkAnalysis netAnalysis;
        private AccessPolicyLogging logging;
        private FilePolicyConfiguration filePolicyConfiguration;
        private boolean                 hasFilePolicy;
        private AdvancedSettings advancedSettings;
        private Boolean certVisibilityEnabled;

        public AccessPolicyWrapper(AccessPolicy accessPolicy,
                List<String> accessRuleUuids,
                List<PolicyExporterBase.ObjectInfo> uuidToObjectMapId,
                AdvancedSettings.NetworkAnalysis netAnalysis,
                AccessPolicyLogging logging,
                FilePolicyConfiguration filePolicyConfiguration,
                boolean hasFilePolicy,
                AdvancedSettings advancedSettings) {
            this.accessPolicy = accessPolicy;
            this.accessRuleUuids = accessRuleUuids;
            this.objectInfo = uuidToObjectMapId;
            this.netAnalysis = netAnalysis;
            this.logging = logging;
            this.filePolicyConfiguration = filePolicyConfiguration;
            this.hasFilePolicy = hasFilePolicy;
            this.advancedSettings = advancedSettings;
            // Copied once at construction; later changes to the policy are not picked up unless
            // the setter is used.
            this.certVisibilityEnabled = accessPolicy.getCertVisibilityEnabled();
        }

        public AccessPolicy getAccessPolicy() {
            return accessPolicy;
        }

        public List<PolicyExporterBase.ObjectInfo> getObjectInfo() {
            return objectInfo;
        }

        public List<String> getAccessRuleUuids() {
            return accessRuleUuids;
        }

        public AdvancedSettings.NetworkAnalysis getNetAnalysis() {
            return netAnalysis;
        }

        public void setNetAnalysis(AdvancedSettings.NetworkAnalysis netAnalysis) {
            this.netAnalysis = netAnalysis;
        }

        public AccessPolicyLogging getLogging() {
            return logging;
        }

        public void setLogging(AccessPolicyLogging logging) {
            this.logging = logging;
        }

        public FilePolicyConfiguration getFilePolicyConfiguration() {
            return filePolicyConfiguration;
        }

        public boolean isHasFilePolicy() {
            return hasFilePolicy;
        }

        public AdvancedSettings getAdvancedSettings() {
            return advancedSettings;
        }

        public Boolean getCertVisibilityEnabled() {
            return certVisibilityEnabled;
        }

        public void setCertVisibilityEnabled(Boolean certVisibilityEnabled) {
            this.certVisibilityEnabled = certVisibilityEnabled;
        }
    }
}
