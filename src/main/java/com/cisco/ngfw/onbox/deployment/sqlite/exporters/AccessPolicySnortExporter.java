/*
 * Turns one access policy into a JSON row for the Snort export database, and decides when a change
 * to a dependency forces that row to be written again. Export runs in a fixed order. First, a
 * synthetic captive-portal permit rule is exported when the identity policy has an active
 * authentication rule. Then the security intelligence policy is refetched and its network groups
 * are flattened. Then the rule UUID list, file-policy flag, default network analysis policy,
 * file/malware logging and object map rows are gathered into an AccessPolicyWrapper. Jackson
 * converts the wrapper to the EO data class and writes it as a string, which the base class
 * stores. Several steps change the passed policy in place, so later steps see the refetched and
 * flattened objects.
 */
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
import com.cisco.ngfw.onbox.models.sru.models.NetworkAnalysisPolicy;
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
 * Exports just Access Policies.
 */

@Component
public class AccessPolicySnortExporter extends BasePolicyObjectSnortExporter<AccessPolicy> {
    private static Logger logger = LoggerFactory.getLogger(AccessPolicySnortExporter.class);
    /**
     * Used only to export the synthetic captive-portal rule built in exportCaptivePortalRule.
     */
    private final AccessRuleSnortExporter accessRuleExporter;
    /**
     * Supplies the UUIDs of entities held by a container, such as the rules of an access or
     * identity policy, and backs the iteration over identity rules.
     */
    private final ContainerEntityRepository containerEntityRepository;
    /**
     * Used only when Snort 3 is enabled: it maps intrusion base policies to network analysis
     * policies and supplies the security-level order of base policies.
     */
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    /**
     * Its isSnort3Enabled check picks the Snort 3 or Snort 2 path, both when choosing the NAP and
     * when building advanced settings.
     */
    private final SnortRepository snortRepository;
    /**
     * Exports both the revision and the entity of the NAP chosen in generateNetworkAnalysis, and
     * only when Snort 3 is enabled.
     */
    private final NetworkAnalysisPolicySnortExporter networkAnalysisPolicySnortExporter;

    @Autowired
    public AccessPolicySnortExporter(AccessRuleSnortExporter accessRuleExporter, ContainerEntityRepository containerEntityRepository,
                                     final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                     final SnortRepository snortRepository,
                                     NetworkAnalysisPolicySnortExporter networkAnalysisPolicySnortExporter) {
        this.accessRuleExporter = accessRuleExporter;
        this.containerEntityRepository = containerEntityRepository;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.snortRepository = snortRepository;
        this.networkAnalysisPolicySnortExporter = networkAnalysisPolicySnortExporter;
    }

    /**
     * A rule counts as an active authentication rule only when its action equals
     * AuthAction.ACTIVE; the state checks below pair this with COMMITTED or DEPLOYED.
     */
    private static boolean isIdentityRuleActive(IdentityRule identityRule) {
        return AuthAction.ACTIVE.equals(identityRule.getAction());
    }

    private static boolean isIdentityRuleCommitted(IdentityRule identityRule) {
        return ObjectState.COMMITTED.equals(identityRule.getObjectState());
    }

    private static boolean isIdentityRuleDeployed(IdentityRule identityRule) {
        return ObjectState.DEPLOYED.equals(identityRule.getObjectState());
    }

    /**
     * These combined checks feed doWeHaveCommittedActiveAuthRule and
     * doWeHaveDeployedActiveAuthRule. A rule must match both the state and the ACTIVE action, so a
     * committed rule with any other action does not count.
     */
    private static boolean isIdentityRuleCommittedAndActive(IdentityRule identityRule) {
        return AccessPolicySnortExporter.isIdentityRuleCommitted(identityRule)
                && AccessPolicySnortExporter.isIdentityRuleActive(identityRule);
    }

    private static boolean isIdentityRuleDeployedAndActive(IdentityRule identityRule) {
        return AccessPolicySnortExporter.isIdentityRuleDeployed(identityRule) && AccessPolicySnortExporter.isIdentityRuleActive(identityRule);
    }

    /**
     * The captive-portal rule is exported before serialization because its UUID must be put at the
     * head of the rule list. The security intelligence policy is refetched before
     * serializeEntityToJson flattens its network lists. The method always returns true.
     */
    @Override
    protected boolean doExportEntity(AccessPolicy configEntity, BaseDbOperations baseDbOperations, DeltaGenContext context) throws DataAccessException {
        Optional<AccessRule> captivePortalRule = this.exportCaptivePortalRule(configEntity, baseDbOperations, context);
        resolveSecurityIntelligence(configEntity, context);

        String jsonData = serializeEntityToJson(configEntity, captivePortalRule, baseDbOperations, context);

        // Hands the finished JSON to the base class, to be inserted through the same database
        // operations object that the captive-portal and NAP exports used.
        super.insertEOData(configEntity, jsonData, baseDbOperations);
        return true;
    }

    // The SI policy is only referenced by the Access Policy, so it is re-fetched here
    // together with its nested policies and set back on the Access Policy.
    private void resolveSecurityIntelligence(AccessPolicy configEntity, DeltaGenContext context) {
        long startTime = System.currentTimeMillis(); // Retrieve the current time in milliseconds

        /// Resolve Security Intelligence if exists
        SecurityIntelligencePolicy si = configEntity.getSecurityIntelligence();
        if(null != si) {
            // The depth argument fills the slot that getNumRefLevels fills in
            // exportCaptivePortalRule. Here it is fixed at 2 rather than taken from the context.
            SecurityIntelligencePolicy resolvedSi = context.fetchLatestEntity(SecurityIntelligencePolicy.class, si.getUuid(), 2);
            // This changes the passed policy, so serializeEntityToJson and every step after it see
            // the refetched object.
            configEntity.setSecurityIntelligence(resolvedSi);
        }
        long finishTime = System.currentTimeMillis(); // Retrieve the current time in milliseconds
        logger.info("Resolve Security Intelligence in {} millis", finishTime - startTime);

    }

    /**
     * Gathers every part of the EO row, then converts and writes it. The captive-portal UUID is
     * added to the rule list before the file-policy check, the NAP choice and the object-map query
     * read that list, so the synthetic rule takes part in all three.
     */
    protected String serializeEntityToJson(AccessPolicy configEntity,
                                           Optional<AccessRule> captivePortalRule,
                                           BaseDbOperations baseDbOperations,
                                           DeltaGenContext context) {
        // The returned list is changed in the next line, so it must be mutable.
        List<String> accessRuleUuids = this.containerEntityRepository
                .getContainedUuids(configEntity, context.getParam());
        // Example: contained rules [r1, r2] plus a captive-portal rule c become [c, r1, r2]. Index
        // 0 puts the synthetic rule first.
        captivePortalRule.ifPresent((rule) -> accessRuleUuids.add(0, rule.getUuid()));

        boolean hasFilePolicy = checkIfAccessRulesUseFilePolicies(accessRuleUuids, context);
        // Runs after resolveSecurityIntelligence, so the groups flattened here belong to the
        // refetched policy.
        resolveSecurityIntelligenceNetworkPolicy(configEntity, context);

        AdvancedSettings.NetworkAnalysis netAnalysis = generateNetworkAnalysis(configEntity, accessRuleUuids, baseDbOperations, context);
        AccessPolicyLogging accessPolicyLogging = generateAccessPolicyLogging(context);

        List<PolicyExporterBase.ObjectInfo> objectInfos = this.getObjectInfos(configEntity, accessRuleUuids, baseDbOperations, context);

        long startTime = System.currentTimeMillis();

        Boolean dnsReputationEnforcementEnabled;
        // With no advanced settings on the policy, DNS reputation enforcement defaults to enabled;
        // otherwise the stored value is passed on as it is.
        if (configEntity.getAdvancedSettings() == null) {
            dnsReputationEnforcementEnabled = Boolean.TRUE;
        } else {
            dnsReputationEnforcementEnabled = configEntity.getAdvancedSettings().getDnsReputationEnforcementEnabled();
        }
        // The wrapper's getters define the properties Jackson reads when converting it below.
        AccessPolicyWrapper wrapper = new AccessPolicyWrapper(configEntity, accessRuleUuids, objectInfos, netAnalysis, accessPolicyLogging,
                configEntity.getFilePolicyConfiguration(), hasFilePolicy, generateAdvancedSettings(dnsReputationEnforcementEnabled));

        // convertValue maps the wrapper onto the EO data class by matching property names. The
        // cast holds only while getEODataClass returns AccessPolicySnortEOData.
        AccessPolicySnortEOData policyData = (AccessPolicySnortEOData) objectMapper.convertValue(wrapper, getEODataClass());

        long finishTime = System.currentTimeMillis();
        logger.info("Convert AccessPolicy to EO data in {} millis", finishTime - startTime);

        try {
            // JsonProcessingException is a checked exception, so it is rethrown as
            // IllegalStateException and callers need not declare it.
            String jsonStr = objectWriter.writeValueAsString(policyData);
            return jsonStr;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Collects the root UUIDs whose object map rows are queried: first the policy itself, then
     * every rule UUID including the captive-portal one, then the rules held by the identity policy
     * when one is set. Example: policy p, rules [c, r1] and identity rules [i1] give [p, c, r1,
     * i1].
     */
    private List<PolicyExporterBase.ObjectInfo> getObjectInfos(AccessPolicy configEntity, List<String> accessRuleUuids,
                                            BaseDbOperations baseDbOperations, DeltaGenContext context) {
        List<String> rootObjectUuids = new ArrayList<>();
        rootObjectUuids.add(configEntity.getUuid());
        rootObjectUuids.addAll(accessRuleUuids);
        // Identity rule UUIDs go only into this query list; they are not added to accessRuleUuids.
        if (configEntity.getIdentityPolicy() != null) {
            rootObjectUuids.addAll(containerEntityRepository
                    .getContainedUuids(configEntity.getIdentityPolicy(), context.getParam()));
        }
        return queryObjectMapTables(rootObjectUuids, baseDbOperations);
    }

    /**
     * Returns true when at least one UUID in the rule list belongs to an entity that references
     * any file policy. It gathers the node IDs of every file policy, asks the configuration
     * repository for the UUIDs of entities pointing at those nodes, and looks for one in the rule
     * list. A referencing entity that is not in the rule list does not count.
     */
    private boolean checkIfAccessRulesUseFilePolicies(List<String> accessRuleUuids, DeltaGenContext context) {
        Collection<FilePolicy> filePolicies = context.fetchAllEntitiesOfType(FilePolicy.class).getEntities();
        List<Long> filePolicyNodeIds = filePolicies.stream().map(Entity::getNodeId).collect(Collectors.toList());

        Collection<String> incomingConfigEntityUuids = context.getConfigurationEntityRepository()
                .getAllIncomingConfigEntityUuids(FilePolicy.class, filePolicyNodeIds,
                        context.getParam());

        // contains on a List scans it, so the cost grows with the number of referencing entities
        // times the number of rules.
        return incomingConfigEntityUuids.stream().anyMatch(accessRuleUuids::contains);
    }

    /**
     * Replaces each network group in the whitelist and in the block list with the networks it
     * resolves to, and keeps plain networks as they are. Nothing happens when the policy has no
     * security intelligence, or when that policy has no network policy.
     */
    private void resolveSecurityIntelligenceNetworkPolicy(AccessPolicy configEntity, DeltaGenContext context) {
        long startTime = System.currentTimeMillis(); // Retrieve the current time in milliseconds

        Optional.ofNullable(configEntity.getSecurityIntelligence())
                .map(SecurityIntelligencePolicy::getSecurityIntelligenceNetworkPolicy)
                .ifPresent((siNet) -> {
                    // A TreeSet keeps natural order and drops duplicates, so a network listed
                    // directly and also inside a group appears once. The elements must be
                    // comparable with each other.
                    SortedSet<SecurityIntelligenceNetwork> resolvedWhiteListNetworks = new TreeSet<>();
                    for (SecurityIntelligenceNetwork intelligenceNetwork : siNet.getWhitelist()) {
                        if (intelligenceNetwork instanceof NetworkObjectGroup) {
                            resolvedWhiteListNetworks.addAll(
                                    resolveNetworkReferences(SecurityIntelligenceNetwork.class, (NetworkObjectGroup) intelligenceNetwork, context));
                        } else {
                            resolvedWhiteListNetworks.add(intelligenceNetwork);
                        }
                    }
                    // The original list is replaced on the shared network policy object, so the
                    // flattened form is what gets serialized later.
                    siNet.setWhitelist(resolvedWhiteListNetworks);

                    // The same flattening as for the whitelist, applied to the block list.
                    SortedSet<SecurityIntelligenceNetwork> resolvedBlackListNetworks = new TreeSet<>();
                    for (SecurityIntelligenceNetwork intelligenceNetwork : siNet.getBlacklistForBlock()) {
                        if (intelligenceNetwork instanceof NetworkObjectGroup) {
                            resolvedBlackListNetworks.addAll(
                                    resolveNetworkReferences(SecurityIntelligenceNetwork.class, (NetworkObjectGroup) intelligenceNetwork, context));
                        } else {
                            resolvedBlackListNetworks.add(intelligenceNetwork);
                        }
                    }
                    siNet.setBlacklistForBlock(resolvedBlackListNetworks);
                });

        long finishTime = System.currentTimeMillis(); // Retrieve the current time in milliseconds
        logger.info("Resolve Security Intelligence Network Policy in {} millis", finishTime - startTime);
    }

    /**
     * Returns null rather than an empty object when there are no device log settings or
     * file/malware logging is off, and the wrapper carries that null. Only the first
     * DeviceLogSettings from the iterator is read; any others are ignored.
     */
    private AccessPolicyLogging generateAccessPolicyLogging(DeltaGenContext context) {
        long startTime = System.currentTimeMillis();
        AccessPolicyLogging accessPolicyLogging = null;
        EntityList<DeviceLogSettings> deviceLogSettingsEntityList = context.fetchAllEntitiesOfType(DeviceLogSettings.class);
        Iterator<DeviceLogSettings> deviceLogSettingsIterator = deviceLogSettingsEntityList.getEntities().iterator();
        if (deviceLogSettingsIterator.hasNext()) {
            DeviceLogSettings deviceLogSettings = deviceLogSettingsIterator.next();
            if (shouldGenerateLogging(deviceLogSettings)) {
                // Converts the stored file/malware logging settings into the export model.
                // shouldGenerateLogging has already ruled out a missing filter or a missing
                // logging setting.
                FileMalwareLogging fileMalwareLogging =
                        FileMalwareLogging.convertNeo4jObjectToSqliteObject(
                                deviceLogSettings.getSyslogServerLogFilter().getFileMalwareLogging());
                accessPolicyLogging = new AccessPolicyLogging(fileMalwareLogging);
                logger.info("Created AccessPolicyLogging to export with AC Policy");
            }
        }
        long finishTime = System.currentTimeMillis();
        logger.info("Generate AccessPolicyLogging in {} millis", finishTime - startTime);
        return accessPolicyLogging;
    }


    /**
     * True only when the syslog filter exists, has file/malware logging, and that logging is
     * enabled. A missing filter or missing logging setting gives false, not an exception.
     */
    public boolean shouldGenerateLogging(DeviceLogSettings deviceLogSettings) {
        SyslogServerLogFilter syslogServerLogFilter = deviceLogSettings.getSyslogServerLogFilter();
        return syslogServerLogFilter != null && syslogServerLogFilter.getFileMalwareLogging() != null &&
                syslogServerLogFilter.getFileMalwareLogging().getLoggingEnabled();
    }

    /**
     * Chooses the default network analysis policy. Intrusion policies are ordered by the position
     * of their base policy in a security-level list, highest index first. The first policy that is
     * either the default action's intrusion policy or referenced by a rule in accessRuleUuids
     * decides. Under Snort 3 that policy's base is mapped to its NAP, falling back to the balanced
     * NAP, and the NAP is exported; under Snort 2 the intrusion policy UUID itself is used.
     */
    private AdvancedSettings.NetworkAnalysis generateNetworkAnalysis(AccessPolicy accessPolicy, List<String> accessRuleUuids, BaseDbOperations baseDbOperations, DeltaGenContext context) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // This is the object returned; only its default NAP is filled in.
        AdvancedSettings.NetworkAnalysis customNetAnalysis = new AdvancedSettings.NetworkAnalysis();

        // nap stays null under Snort 2. Under Snort 3 it starts as the balanced NAP, so that NAP
        // is exported when no policy matches.
        NetworkAnalysisPolicy nap = null;
        NetworkAnalysisPolicy balancedNap = null;
        List <String> orderedIds;
        if (snortRepository.isSnort3Enabled()) {
            // Grab the balanced NAP from the vdb metadata
            balancedNap = intrusionPolicyRepositorySnort3.getNAPFromBasePolicyUuid("6c66b83c-bc23-55b6-879d-c4d847443503");
            // Set whatever the default NAP is RIGHT NOW.  We'll change it below if needed.
            customNetAnalysis.setDefault_nap("db7dc865-16b5-5eab-8b5a-c85f3a61690b");
            nap = balancedNap;
            orderedIds = intrusionPolicyRepositorySnort3.getBasePoliciesUUIDsBySecurityLevel();
        }
        else {
            // Snort 2 compares against a fixed order from SnortDeployConsts instead of a
            // repository lookup.
            orderedIds = SnortDeployConsts.IPS_ORDER;
        }

        Collection<IntrusionPolicy> intrusionPolicies = context.fetchAllEntitiesOfType(IntrusionPolicy.class).getEntities();

        // Sort in descending order of intrusion policy
        Comparator<IntrusionPolicy> comparator = Comparator
                .<IntrusionPolicy>comparingInt(policy -> {
                    String comparingId;
                    if (snortRepository.isSnort3Enabled()) {
                        // The key is recomputed on every comparison, so each Snort 3 comparison
                        // calls the repository once for each side.
                        comparingId = intrusionPolicyRepositorySnort3.getBasePolicyUuid(policy.getUuid());
                    } else {
                        comparingId = policy.getSRUIntrusionPolicy().getUuid();
                    }
                    // indexOf gives -1 for a base policy missing from the order, so after reversal
                    // such policies sort last. Example: with the order [A, B, C], policies based
                    // on B, C and X get keys 1, 2 and -1 and are visited as C, B, X.
                    return orderedIds.indexOf(comparingId);
                })
                .reversed();

        List<IntrusionPolicy> sortedIntrusionPolicies =
                intrusionPolicies.stream()
                .sorted(comparator)
                .collect(Collectors.toList());

        // Looked up once, before the loop.
        Optional<String> defaultActionPolicy = getIntrusionPolicyUuidFromDefaultAction(accessPolicy);
        // The loop stops at the first match of either kind. So a policy referenced by a rule that
        // sorts ahead of the default action's policy wins over it.
        for (IntrusionPolicy policy: sortedIntrusionPolicies) {
            // defaultActionPolicy is empty when AC policy doesn't have default intrusion policy configured
            if (defaultActionPolicy.isPresent() && policy.getUuid().equals(defaultActionPolicy.get())) {
                // Under Snort 2 the intrusion policy UUID is written unchanged as the NAP UUID.
                String napUuid = policy.getUuid();
                if (snortRepository.isSnort3Enabled()) {
                    // Make sure to map to the NAP. The IntrusionPolicy uuid (which is DB metadata of the IntrusionPolicy)
                    // is not usable on the backend (it's not how NAPs are tracked).
                    nap = intrusionPolicyRepositorySnort3.getNAPFromBasePolicyUuid(policy.getBasePolicy().getUuid());

                    // If the nap we got back is NULL, fall back to the balanced NAP.
                    if (null == nap) {
                        nap = balancedNap;
                    }

                    napUuid = nap.getUuid();
                }
                logger.info("Setting default NAP policy to: {}, uuid: {}, based on default action of AccessPolicy: {}", policy.getName(),
                        napUuid, accessPolicy.getUuid());
                customNetAnalysis.setDefault_nap(napUuid);
                break;
            }

            // One repository query per visited policy. It returns the entities that reference this
            // intrusion policy's node, and only those that are rules of this access policy count,
            // including the captive-portal rule.
            Collection<String> incomingEntityUuids = context.getConfigurationEntityRepository()
                    .getAllIncomingConfigEntityUuids(IntrusionPolicy.class,
                            Collections.singletonList(policy.getNodeId()), context.getParam());

            Optional<String> incomingRuleUuid = incomingEntityUuids.stream().filter(accessRuleUuids::contains)
                    .findFirst();
            if (incomingRuleUuid.isPresent()) {
                String napUuid = policy.getUuid();
                if (snortRepository.isSnort3Enabled()) {
                    // Make sure to map to the NAP. The IntrusionPolicy uuid (which is DB metadata of the IntrusionPolicy)
                    // is not usable on the backend (it's not how NAPs are tracked).
                    nap = intrusionPolicyRepositorySnort3.getNAPFromBasePolicyUuid(policy.getBasePolicy().getUuid());

                    // If the nap we got back is NULL, fall back to the balanced NAP.
                    if (null == nap) {
                        nap = balancedNap;
                    }
                    napUuid = nap.getUuid();
                }
                logger.info("Setting default NAP policy to: {}, uuid: {}, based on AccessRule: {}", policy.getName(),
                        napUuid, incomingRuleUuid.get());
                customNetAnalysis.setDefault_nap(napUuid);
                break;
            }
        }

        // When nothing matched under Snort 3, nap is still the balanced NAP from above, so that
        // NAP is exported while default_nap keeps the fixed UUID set earlier.
        if (snortRepository.isSnort3Enabled()) {
            // Just in case the NAP has never been exported before, export it.
            networkAnalysisPolicySnortExporter.exportPolicyRevision(nap, baseDbOperations);

            // But its possible the NAP was already exported and just never deployed.
            // Doesn't matter. Export it so its up to date.
            networkAnalysisPolicySnortExporter.exportEntity(nap, baseDbOperations, context);
        }
        logger.info("Generated NetworkAnalysis in {} millis", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Under Snort 2 with no match, default_nap is left unset on the returned object.
        return customNetAnalysis;
    }

    /**
     * Empty when the policy has no default action, or when the default action names no intrusion
     * policy.
     */
    private Optional<String> getIntrusionPolicyUuidFromDefaultAction(AccessPolicy policy) {
        if (policy.getDefaultAction() == null || policy.getDefaultAction().getIntrusionPolicy() == null) {
            return Optional.empty();
        }
        return Optional.of(policy.getDefaultAction().getIntrusionPolicy().getUuid());
    }

    /**
     * Export the captive portal rule if there are active authentication rules for identity
     * policy. The rule permits all traffic on the active auth port of identity policy.
     *
     * @param accessPolicy     A policy entity
     * @param baseDbOperations Batch operations on JDBC
     * @param context          Context for time traveling
     * @return Optional access rule
     * @throws DataAccessException Data access
     */
    private Optional<AccessRule> exportCaptivePortalRule(final AccessPolicy accessPolicy,
                                                         final BaseDbOperations baseDbOperations,
                                                         final DeltaGenContext context)
            throws DataAccessException {
        long startTime = System.currentTimeMillis();
        if (accessPolicy.getIdentityPolicy() == null) {
            logger.info(
                    "No need to export Captive Portal rule because there is no Identity Policy");
            return Optional.empty();
        }
        // The identity policy referenced by the access policy is refetched at the context's
        // reference depth before its rules are checked.
        IdentityPolicy identityPolicy = context.fetchLatestEntity(
                IdentityPolicy.class, accessPolicy.getIdentityPolicy()
                        .getUuid(), context.getParam()
                        .getNumRefLevels());

        logger.info("Fetching IdentityRules");

        // Either a committed or a deployed active rule is enough. The deployed check runs only
        // when the committed check finds none.
        boolean hasActiveAuthRule = doWeHaveCommittedActiveAuthRule(identityPolicy)
                || doWeHaveDeployedActiveAuthRule(identityPolicy);
        if (!hasActiveAuthRule) {
            logger.info("No need to export Captive Portal rule because there is active Identity " +
                    "Rule");
            return Optional.empty();
        }
        TCPPortObject authPort = new TCPPortObject();
        // Concatenation with an empty string turns the port into the string that setPort takes.
        authPort.setPort("" + identityPolicy.getActiveAuthPort());
        authPort.setName("active authentication port");
        AccessRule captivePortalRule = new AccessRule();
        captivePortalRule.setName("Active Auth for Identity");
        captivePortalRule.setRuleAction(AccessControlRuleBase.AcRuleAction.PERMIT);
        captivePortalRule.getDestinationPorts().add(authPort);
        // The UUID and rule ID are fixed values, so every export produces the same rule identity.
        // This UUID is what serializeEntityToJson puts at the head of the rule list.
        captivePortalRule.setUuid("f0c24051-cb81-11e5-9f17-4544a7754e17");
        captivePortalRule.setRuleId(4294967287L);
        // The rule goes through the rule exporter before the policy row is built, so the row's
        // rule list names a rule that has already been passed to that exporter.
        accessRuleExporter.exportEntity(captivePortalRule, baseDbOperations, 
                                        context);
        long finishTime = System.currentTimeMillis();
        logger.info("Export Captive Portal Rule in {} millis", finishTime - startTime);
        return Optional.of(captivePortalRule);
    }

    /**
     * Builds the advanced settings for the row. The network analysis object here is a fresh empty
     * one, separate from the chosen NAP carried in the wrapper's netAnalysis. The Snort version
     * picks the default intrusion policy UUID and decides whether a performance statistics block
     * is added; under Snort 2 perfMonitor stays null.
     */
    private AdvancedSettings generateAdvancedSettings(boolean dnsReputationEnforcementEnabled) {
        AdvancedSettings.NetworkAnalysis networkAnalysis = new AdvancedSettings.NetworkAnalysis();

        // Default intrusion policy depends on the Snort version
        String ipsPolicyUuid = snortRepository.isSnort3Enabled() ? "ba8dc24f-f2a4-53dc-86b3-5252e5682579" : "abba416e-3127-11da-9f4c-d463d19aa744";
        AdvancedSettings.IntrusionDefaults intrusionDefaults = new AdvancedSettings.IntrusionDefaults(ipsPolicyUuid);
        AdvancedSettings.PerformanceStatistics perfMonitor = null;
        if (snortRepository.isSnort3Enabled()) {
            perfMonitor = new AdvancedSettings.PerformanceStatistics();
            // always zero: disabled
            perfMonitor.setConsole_flow(0);
            // Packet Count - always zero: disabled
            perfMonitor.setPktcnt(0);
            // Summary is always zero
            perfMonitor.setSummary(0);
            // The only non-zero performance statistics setting, fixed at 300.
            perfMonitor.setTime(300);
        }

        return new AdvancedSettings(intrusionDefaults, networkAnalysis, perfMonitor, dnsReputationEnforcementEnabled);
    }

    @Override
    protected String getDescription(AccessPolicy configEntity) {
        // Gives the same description for every policy passed in.
        return "Default singleton onbox AccessPolicy";
    }

    /**
     * Must stay in step with the cast in serializeEntityToJson.
     */
    protected Class<?> getEODataClass() {
        return AccessPolicySnortEOData.class;
    }

    /**
     * Decides whether a change to a dependency forces the access policy to be exported again. Any
     * change to a security intelligence policy or to the file policy configuration counts. An
     * identity policy counts when no deployed active auth rule exists. Rules and intrusion
     * policies count only when the intrusion policy reference changed, and every other type
     * returns false.
     */
    @Override
    public boolean shouldExportOnDependencyChange(final IncomingEntityMetadata affectedMetadata,
                                                  final ConfigEntity updatedTarget,
                                                  final ConfigEntity deployedTarget, final RepositoryParam param) {
        // isInstance also matches subclasses of these types.
        final List<Class> onAnyChangeUpdate = Arrays.asList(SecurityIntelligencePolicy.class,
                SecurityIntelligenceNetworkPolicy.class,
                SecurityIntelligenceURLPolicy.class,
                FilePolicyConfiguration.class);
        if (onAnyChangeUpdate.stream().anyMatch((c) -> c.isInstance(updatedTarget))) {
            return true;
        } else if (updatedTarget instanceof IdentityPolicy) {
            return hasNotDeployedActiveAuthRule((IdentityPolicy) updatedTarget,
                    (IdentityPolicy) deployedTarget);
        } else if (updatedTarget instanceof AccessRule) {
            // A null deployedTarget means a newly added rule, which counts as changed.
            if (deployedTarget == null) {
                return true;
            }
            // Example: a rule whose intrusion policy moved from P1 to P2 returns true; a rule
            // still on P1, or still on none, returns false.
            return isIntrusionPolicyChanged(((AccessRule) updatedTarget).getIntrusionPolicy(),
                    ((AccessRule) deployedTarget).getIntrusionPolicy());
        } else if (updatedTarget instanceof IntrusionPolicy) {
            return isIntrusionPolicyChanged((IntrusionPolicy) updatedTarget, (IntrusionPolicy) deployedTarget);
        } else {
            return false;
        }
    }

    /**
     * Two nulls mean no change, one null means a change, and two policies are compared by UUID
     * only.
     */
    private boolean isIntrusionPolicyChanged(IntrusionPolicy updatedIntrusionPolicy,
                                             IntrusionPolicy deployedIntrusionPolicy) {
        if (Objects.isNull(updatedIntrusionPolicy) && Objects.nonNull(deployedIntrusionPolicy)) {
            return true;
        } else if (Objects.isNull(deployedIntrusionPolicy) && Objects.nonNull(updatedIntrusionPolicy)) {
            return true;
        } else if (Objects.nonNull(updatedIntrusionPolicy) && Objects.nonNull(deployedIntrusionPolicy)) {
            return !updatedIntrusionPolicy.getUuid().equals(deployedIntrusionPolicy.getUuid());
        }
        return false;
    }

    /**
     * Returns true when nothing is deployed yet. Otherwise it checks the committed policy's rules
     * and returns true when none is both DEPLOYED and ACTIVE. The deployed policy is only tested
     * for null; its own rules are not read.
     */
    private boolean hasNotDeployedActiveAuthRule(final IdentityPolicy committedIdentityPolicy,
                                                 final IdentityPolicy deployedIdentityPolicy) {
        if (Objects.nonNull(deployedIdentityPolicy)) {
            boolean hasDeployedActiveAuthRule =
                    doWeHaveDeployedActiveAuthRule(committedIdentityPolicy);
            return !hasDeployedActiveAuthRule;
        }
        return true; // deployed does not exist
    }

    /**
     * Walks the identity rules held by the policy and stops at the first committed active one; an
     * identity policy with no rules gives false.
     */
    private boolean doWeHaveCommittedActiveAuthRule(@NotNull IdentityPolicy identityPolicy) {
        Iterable<IdentityRule> identityRules = new ContainedCrudIterable<>(this.containerEntityRepository,
                identityPolicy);
        for (IdentityRule rule : identityRules) {
            if (AccessPolicySnortExporter.isIdentityRuleCommittedAndActive(rule)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same walk as above with DEPLOYED in place of COMMITTED; each call iterates the container
     * afresh.
     */
    private boolean doWeHaveDeployedActiveAuthRule(@NotNull IdentityPolicy identityPolicy) {
        Iterable<IdentityRule> identityRules = new ContainedCrudIterable<>(this.containerEntityRepository,
                identityPolicy);
        for (IdentityRule rule : identityRules) {
            if (AccessPolicySnortExporter.isIdentityRuleDeployedAndActive(rule)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A plain holder whose getters Jackson reads in serializeEntityToJson, so getter names decide
     * the property names matched against the EO data class. For example, isHasFilePolicy yields
     * the property hasFilePolicy.
     */
    public static class AccessPolicyWrapper {
        private AccessPolicy accessPolicy;
        private List<PolicyExporterBase.ObjectInfo> objectInfo;
        /**
         * The same list object built in serializeEntityToJson, with the captive-portal UUID first
         * when that rule exists.
         */
        private List<String> accessRuleUuids;
        private AdvancedSettings.NetworkAnalysis netAnalysis;
        /**
         * Null when file/malware logging is not to be exported.
         */
        private AccessPolicyLogging logging;
        private FilePolicyConfiguration filePolicyConfiguration;
        private boolean hasFilePolicy;
        private AdvancedSettings advancedSettings;
        /**
         * Copied from the policy when the wrapper is built; setting it later changes only the
         * wrapper.
         */
        private Boolean certVisibilityEnabled;

        public AccessPolicyWrapper(AccessPolicy accessPolicy, List<String> accessRuleUuids, List<PolicyExporterBase.ObjectInfo> objectInfo,
                                   AdvancedSettings.NetworkAnalysis netAnalysis, AccessPolicyLogging logging,
                                   FilePolicyConfiguration filePolicyConfguration, boolean hasFilePolicy,
                                   AdvancedSettings advancedSettings) {
            this.accessPolicy = accessPolicy;
            this.accessRuleUuids = accessRuleUuids;
            this.objectInfo = objectInfo;
            this.netAnalysis = netAnalysis;
            this.logging = logging;
            this.filePolicyConfiguration = filePolicyConfguration;
            this.hasFilePolicy = hasFilePolicy;
            this.advancedSettings = advancedSettings;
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
