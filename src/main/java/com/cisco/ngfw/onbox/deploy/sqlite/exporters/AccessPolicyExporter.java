/*
 * Exports the access policy into the SQLite deployment tables as one JSON record, along with an
 * access rule it may have to generate. doExportObject first calls exportCaptivePortalRule, which
 * may export a generated permit rule through AccessRuleExporter and leave it in the runtime cache.
 * It then resolves the security intelligence references. serializeEntityToJson reads the cached
 * rule list, flattens intelligence network groups, builds network analysis and logging settings,
 * and converts an AccessPolicyWrapper into AccessPolicyEOData. shouldWeExport decides whether the
 * policy needs exporting, and it can seed the cached active authentication flag that
 * exportCaptivePortalRule later reuses.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.AccessPolicyEOData;
import com.cisco.ngfw.onbox.backend.models.deployment.AccessPolicyLogging;
import com.cisco.ngfw.onbox.backend.models.deployment.AdvancedSettings;
import com.cisco.ngfw.onbox.backend.models.deployment.ContainedIterable;
import com.cisco.ngfw.onbox.backend.models.deployment.DefaultRuleEntry;
import com.cisco.ngfw.onbox.backend.models.deployment.FileMalwareLogging;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.utils.DeviceLogSettingsExporterUtils;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetwork;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessPolicyExporter extends PolicyExporterBase<AccessPolicy> {
    private static Logger logger = LoggerFactory.getLogger(AccessPolicyExporter.class);
    /**
     * Runtime cache key under which exportCaptivePortalRule stores the one-element list of
     * generated rules, which serializeEntityToJson reads back; nothing is stored under it when no
     * rule is generated.
     */
    private static final String CAPTIVE_PORTAL_RULES_KEY = "captivePortalACPRules";
    /**
     * Cache key for the Boolean active authentication flag. shouldWeExport and
     * exportCaptivePortalRule write it, and exportCaptivePortalRule reads it so the scan of
     * contained identity rules is skipped when a value is already cached.
     */
    public static final String CAPTIVE_PORTAL_CHECK_KEY = "AreWeUsingCaptivePortalToday";

    /**
     * Exports the generated captive portal rule with the same connection and statements as the
     * policy itself.
     */
    @Autowired
    private AccessRuleExporter accessRuleExporter;

    /**
     * Order matters here: the captive portal rule must be exported and cached before
     * serialization, because serializeEntityToJson reads it from the cache to include it among the
     * policy's rules.
     */
    @Override
    protected void doExportObject(
            AccessPolicy configEntity,
            Connection connection,
            PreparedStatement insertObjectStatement,
            PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement,
            DeployRuntime deployRuntime) throws SQLException {

        exportCaptivePortalRule(configEntity, connection, insertObjectStatement,
                insertPolicyStatement, insertRawDataStatement, deployRuntime);

        SecurityIntelligencePolicy si = configEntity.getSecurityIntelligence();
        if (null != si) {
            // Replaces the security intelligence reference with the resolved entity and does the
            // same for its network and URL sub-policies. The resolved copies are set back onto
            // configEntity, so serialization below works on full objects rather than references.
            SecurityIntelligencePolicy resolvedSi =
                    (SecurityIntelligencePolicy)deployRuntime.resolveReferencedEntity(si, true);
            SecurityIntelligenceNetworkPolicy siNet = resolvedSi.getSecurityIntelligenceNetworkPolicy();
            if (null != siNet) {
                SecurityIntelligenceNetworkPolicy resolvedSiNet =
                    (SecurityIntelligenceNetworkPolicy)deployRuntime.resolveReferencedEntity(siNet, true);
                resolvedSi.setSecurityIntelligenceNetworkPolicy(resolvedSiNet);
            }

            SecurityIntelligenceURLPolicy siUrl = resolvedSi.getSecurityIntelligenceURLPolicy();
            if (null != siUrl) {
                SecurityIntelligenceURLPolicy resolvedSiUrl =
                        (SecurityIntelligenceURLPolicy)deployRuntime.resolveReferencedEntity(siUrl, true);
                resolvedSi.setSecurityIntelligenceURLPolicy(resolvedSiUrl);
            }
            configEntity.setSecurityIntelligence(resolvedSi);
        }
        // Runs before serialization, which passes objectInfoHolder's contents into the wrapper.
        queryObjectMapTables(configEntity, connection);
        String jsonData = serializeEntityToJson(configEntity, deployRuntime);
        insertJsonIntoDatabase(configEntity, jsonData, insertPolicyStatement, insertObjectStatement);
        // Clears objectInfoHolder once the policy row is inserted, so its contents do not carry
        // over past this export.
        objectInfoHolder.remove();
    }


    @Override
    protected String serializeEntityToJson(AccessPolicy configEntity, DeployRuntime deployRuntime) {
        // Null when exportCaptivePortalRule generated no rule in this runtime; otherwise a
        // one-element list handed to ContainedIterable together with the policy uuid.
        List<AccessRule> captivePortalRules = (List<AccessRule>) deployRuntime.getCachedData(CAPTIVE_PORTAL_RULES_KEY);
        Iterable<AccessRule> accessRuleIterable =
                new ContainedIterable<AccessRule>(deployRuntime, configEntity.getUuid(), captivePortalRules);

        // Flattens the whitelist and the block blacklist. Each NetworkObjectGroup entry is
        // replaced by the networks resolveNetworkReferences yields for it, and other entries are
        // kept as they are. The TreeSet keeps the result sorted and drops entries that compare
        // equal, so a group holding hosts A and B plus a separate A becomes {A, B}. Nothing
        // happens when either the intelligence policy or its network policy is null.
        Optional.ofNullable(configEntity.getSecurityIntelligence())
                .map(si -> si.getSecurityIntelligenceNetworkPolicy())
                .ifPresent(siNet -> {
                    SortedSet<SecurityIntelligenceNetwork> resolvedWhiteListNetworks = new TreeSet<>();
                    for (SecurityIntelligenceNetwork intelligenceNetwork : siNet.getWhitelist()) {
                        if (intelligenceNetwork instanceof NetworkObjectGroup) {
                            resolvedWhiteListNetworks.addAll(resolveNetworkReferences(SecurityIntelligenceNetwork.class, (NetworkObjectGroup) intelligenceNetwork, deployRuntime));
                        } else {
                            resolvedWhiteListNetworks.add(intelligenceNetwork);
                        }
                    }
                    siNet.setWhitelist(resolvedWhiteListNetworks);
                    SortedSet<SecurityIntelligenceNetwork> resolvedBlackListNetworks = new TreeSet<>();
                    for (SecurityIntelligenceNetwork intelligenceNetwork : siNet.getBlacklistForBlock()) {
                        if (intelligenceNetwork instanceof NetworkObjectGroup) {
                            resolvedBlackListNetworks.addAll(resolveNetworkReferences(SecurityIntelligenceNetwork.class, (NetworkObjectGroup) intelligenceNetwork, deployRuntime));
                        } else {
                            resolvedBlackListNetworks.add(intelligenceNetwork);
                        }
                    }
                    siNet.setBlacklistForBlock(resolvedBlackListNetworks);
                });

        AdvancedSettings.NetworkAnalysis netAnalysis = generateNetworkAnalysis(configEntity, deployRuntime);
        // Logging stays null unless file malware syslog logging is enabled.
        AccessPolicyLogging accessPolicyLogging = generateAccessPolicyLogging(deployRuntime);
        AccessPolicyWrapper wrapper =
                new AccessPolicyWrapper(configEntity, accessRuleIterable, objectInfoHolder.get(), netAnalysis, accessPolicyLogging);
        // Jackson's convertValue maps the wrapper's getters onto AccessPolicyEOData, which is then
        // written out as the JSON string stored for the policy.
        AccessPolicyEOData policyData = (AccessPolicyEOData)objectMapper.convertValue(wrapper, getEODataClass());

        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(policyData);
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown unchecked, which aborts this export.
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }

    /**
     * Returns null unless the applying device log settings have a syslog filter with file malware
     * logging enabled. In that case the stored setting is converted to its SQLite form and
     * wrapped.
     */
    private AccessPolicyLogging generateAccessPolicyLogging(DeployRuntime deployRuntime) {
        AccessPolicyLogging accessPolicyLogging = null;
        DeviceLogSettings deviceLogSettings = DeviceLogSettingsExporterUtils.getApplyingDeviceLogSettingsObject(deployRuntime);
        SyslogServerLogFilter syslogServerLogFilter = deviceLogSettings.getSyslogServerLogFilter();
        if (syslogServerLogFilter != null && syslogServerLogFilter.getFileMalwareLogging() != null
                && syslogServerLogFilter.getFileMalwareLogging().getLoggingEnabled()) {
            FileMalwareLogging fileMalwareLogging =
                    FileMalwareLogging.convertNeo4jObjectToSqliteObject(syslogServerLogFilter.getFileMalwareLogging());
            accessPolicyLogging = new AccessPolicyLogging(fileMalwareLogging);
        }

        return accessPolicyLogging;
    }

    /**
     * Builds network analysis settings from the intrusion policies used by the policy's rules and
     * its default action. Each rule with an intrusion policy node id yields a NAP rule made of its
     * zone uuids, network object uuids, an empty VLAN entry and the policy uuid. The map keeps the
     * first uuid seen for each node id. With exactly one distinct policy, only default_nap is set;
     * otherwise, zero included, the rule list and its size are set. For example, rules on node ids
     * 7, 7 and 9 give map size 2, three NAP rules and a count of 3.
     */
    private AdvancedSettings.NetworkAnalysis generateNetworkAnalysis(AccessPolicy accessPolicy, DeployRuntime deployRuntime) {
        Map<Long, String> intrusionPolicyIdToUuidMap = new HashMap<>(0);
        AdvancedSettings.NetworkAnalysis customNetAnalysis = new AdvancedSettings.NetworkAnalysis();
        List<AdvancedSettings.NetworkAnalysisRule> customNapRules = new ArrayList<>(0);
        List<AccessRule> appendedRules = new ArrayList<>(1);

        // The default action's intrusion policy is carried by a bare AccessRule holding only that
        // policy, so it counts toward the distinct-policy total like any rule.
        if (accessPolicy.getDefaultAction().getIntrusionPolicy() != null) {
            AccessRule defAccRule = new AccessRule();
            defAccRule.setIntrusionPolicy(accessPolicy.getDefaultAction().getIntrusionPolicy());
            appendedRules.add(defAccRule);
        }

        Iterable<AccessRule> accessRuleIterable =
                new ContainedIterable<AccessRule>(deployRuntime, accessPolicy.getUuid(), null, appendedRules);

        for (AccessRule ruleInstance : accessRuleIterable) {
            AdvancedSettings.NetworkAnalysisRule netAnalysisRuleInstance = new AdvancedSettings.NetworkAnalysisRule();
            IntrusionPolicy currentIntPolicy = ruleInstance.getIntrusionPolicy();
            if ((currentIntPolicy != null) && (currentIntPolicy.getNodeId() != null)) {
                if (!intrusionPolicyIdToUuidMap.containsKey(currentIntPolicy.getNodeId())) {
                    intrusionPolicyIdToUuidMap.put(currentIntPolicy.getNodeId(), currentIntPolicy.getUuid());
                }
                String intPolicyUuid = intrusionPolicyIdToUuidMap.get(currentIntPolicy.getNodeId());
                // A null uuid stored for a node id skips the NAP rule but still counts in the map
                // size below.
                if (intPolicyUuid != null) {
                    SortedSet<ZoneBase> srcZones = ruleInstance.getSourceZones();
                    SortedSet<ZoneBase> dstZones = ruleInstance.getDestinationZones();
                    SortedSet<Network> srcNetworks = resolveNetworkReferences(ruleInstance.getSourceNetworks(), deployRuntime);
                    SortedSet<Network> dstNetworks = resolveNetworkReferences(ruleInstance.getDestinationNetworks(), deployRuntime);

                    netAnalysisRuleInstance.setSourceZones(getZoneUuidList(srcZones));
                    netAnalysisRuleInstance.setDestZones(getZoneUuidList(dstZones));
                    netAnalysisRuleInstance.setSourceNetworks(getNetworkDefRuleEntry(srcNetworks));
                    netAnalysisRuleInstance.setDestNetworks(getNetworkDefRuleEntry(dstNetworks));
                    netAnalysisRuleInstance.setVlanTags(new DefaultRuleEntry());
                    netAnalysisRuleInstance.setNa_policy(intPolicyUuid);
                    customNapRules.add(netAnalysisRuleInstance);
                    logger.info("Generated an auto-nap for accessRule " + ruleInstance.getName() + ":"
                            + stringifyNapRule(netAnalysisRuleInstance));
                }
            }
        }

        // number of int policies is 1 then set default nap; else set custom NAP rules
        if (intrusionPolicyIdToUuidMap.size() == 1) {
            // With a single entry, the iterator's first value is that sole policy's uuid.
            Iterator<String> myiterator = intrusionPolicyIdToUuidMap.values().iterator();
            customNetAnalysis.setDefault_nap(myiterator.next());
        } else {
            customNetAnalysis.setNap_rules(customNapRules);
            customNetAnalysis.setCustom_nap_rule_count(customNapRules.size());
        }

        return customNetAnalysis;
    }

    /**
     * Collects uuids only from NetworkObjectBase members, leaving out other Network types. A null
     * or empty collection gives an entry with an empty object list rather than null.
     */
    private DefaultRuleEntry getNetworkDefRuleEntry(Collection<Network> networkList) {
        DefaultRuleEntry defRuleEntry = new DefaultRuleEntry();
        ArrayList<String> networkObjectList = new ArrayList<String>();
        if((networkList != null) && (networkList.size() > 0)) {
            for(Network net : networkList) {
                if (net instanceof NetworkObjectBase) {
                    networkObjectList.add(((NetworkObjectBase) net).getUuid());
                }
            }
        }
        defRuleEntry.setObjects(networkObjectList);
        return defRuleEntry;
    }

    /**
     * Null or empty input yields an empty list, never null.
     */
    private List<String> getZoneUuidList(Collection<ZoneBase> zoneBaseList) {
        List<String> zblist = new ArrayList<>(0);
        if((zoneBaseList != null) && (zoneBaseList.size() > 0)) {
            for(ZoneBase zb : zoneBaseList) {
                zblist.add(zb.getUuid());
            }
        }
        return zblist;
    }


    /**
     * Generates a permit rule to the identity policy's active authentication TCP port when the
     * access policy has an identity policy containing at least one ACTIVE identity rule. The rule
     * is exported at once through accessRuleExporter, linked to the policy in the object map
     * tables and cached for serializeEntityToJson. The return value reports whether a rule was
     * generated.
     */
    private boolean exportCaptivePortalRule(
            AccessPolicy accessPolicy,
            Connection connection,
            PreparedStatement insertObjectStatement,
            PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement,
            DeployRuntime deployRuntime) throws SQLException {

        if (accessPolicy.getIdentityPolicy() == null) {
            return false;
        }

        IdentityPolicy identityPolicy = (IdentityPolicy)deployRuntime.resolveReferencedEntity(
                accessPolicy.getIdentityPolicy(), true);

        // Reuses the flag cached by shouldWeExport when present; otherwise it scans the identity
        // policy's contained rules and caches the result.
        Boolean hasActiveAuthRule = (Boolean)deployRuntime.getCachedData(CAPTIVE_PORTAL_CHECK_KEY);
        if (null == hasActiveAuthRule) {
            Iterator<ConfigEntityDeployEntry> it = deployRuntime.getConfigEntityDeployEntriesProcessor()
                    .getContainedObjectEntries(identityPolicy.getUuid());
            hasActiveAuthRule = doWeHaveAnActiveAuthRule(it);
            deployRuntime.putCachedData(CAPTIVE_PORTAL_CHECK_KEY, hasActiveAuthRule);
        }

        if (!hasActiveAuthRule) {
            return false;
        }

        TCPPortObject authPort = new TCPPortObject();
        // The port is stored as text, so the concatenation turns the active auth port value into
        // its string form.
        authPort.setPort("" + identityPolicy.getActiveAuthPort());
        authPort.setName("active authentication port");

        AccessRule captivePortalRule = new AccessRule();
        captivePortalRule.setName("Active Auth for Identity");
        captivePortalRule.setRuleAction(AccessControlRuleBase.AcRuleAction.PERMIT);
        captivePortalRule.getDestinationPorts().add(authPort);
        // fixed identifiers of the generated active authentication rule
        captivePortalRule.setUuid("f0c24051-cb81-11e5-9f17-4544a7754e17");
        captivePortalRule.setRuleId(4294967287L);
        // Exported before populatePolicyObjectMapTables links it to the policy.
        accessRuleExporter.doExportObject(captivePortalRule, connection,
                insertObjectStatement, insertPolicyStatement, insertRawDataStatement, deployRuntime);

        populatePolicyObjectMapTables(accessPolicy, captivePortalRule, connection);
        List<AccessRule> newRules = new ArrayList<>(1);
        newRules.add(captivePortalRule);
        // Replaces any earlier cached list with a list holding only this rule.
        deployRuntime.putCachedData(CAPTIVE_PORTAL_RULES_KEY, newRules);

        return true;
    }


    @Override
    protected String getName(AccessPolicy configEntity) {
        return configEntity.getName();
    }

    @Override
    protected String getDescription(AccessPolicy configEntity) {
        return "Default singleton onbox AccessPolicy";
    }

    /**
     * A bean whose getters Jackson reads when converting to AccessPolicyEOData. accessRules is an
     * Iterable rather than a list, and Jackson walks it during conversion.
     */
    static public class AccessPolicyWrapper {

        private AccessPolicy accessPolicy;
        private Iterable<AccessRule> accessRules;
        private List<ObjectInfo> objectInfo;
        private AdvancedSettings.NetworkAnalysis netAnalysis;
        private AccessPolicyLogging logging;
        public AccessPolicyWrapper() {
        }
        public AccessPolicyWrapper(AccessPolicy accessPolicy,
                                                       Iterable<AccessRule> accessRules,
                                                       List<ObjectInfo> objectInfo,
                                                       AdvancedSettings.NetworkAnalysis netAnalysis,
                                                       AccessPolicyLogging logging) {
            this.accessPolicy = accessPolicy;
            this.accessRules = accessRules;
            this.objectInfo = objectInfo;
            this.netAnalysis = netAnalysis;
            this.logging = logging;
        }
        public AccessPolicy getAccessPolicy() {
            return accessPolicy;
        }
        public Iterable<AccessRule> getAccessRules() {
            return accessRules;
        }
        public List<ObjectInfo> getObjectInfo() {
            return objectInfo;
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
    }

    @Override
    protected Class<?> getEODataClass() {
        return AccessPolicyEOData.class;
    }

    /**
     * Renders a NAP rule as JSON only for the log line in generateNetworkAnalysis; a failure is
     * rethrown unchecked.
     */
    private String stringifyNapRule(AdvancedSettings.NetworkAnalysisRule napRule) {
        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(napRule);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return jsonStr;
    }


    /**
     * Checks in this order. First, an affected or deploying security intelligence policy forces
     * export. Next, for a policy with an identity policy, active authentication decides: if the
     * deployed policy is absent or had no identity policy, the contained-rule scan result is
     * cached and returned. If instead the identity policy is deploying, a change from no ACTIVE
     * rule to some ACTIVE rule caches true and forces export, while a false result is not cached.
     * Last, an affected device log settings entry forces export.
     */
    @Override
    public boolean shouldWeExport(AccessPolicy configEntity, DeployRuntime deployRuntime, boolean isAffected) {
        if (null != configEntity.getSecurityIntelligence()) {
            ConfigEntityDeployEntry secIntEntry = deployRuntime.getConfigEntityDeployEntriesProcessor()
                    .getEntryByUuid(configEntity.getSecurityIntelligence().getUuid());
            if (secIntEntry.isAffected() ||
                 ObjectState.DEPLOYING.equals(configEntity.getSecurityIntelligence().getObjectState())) {
                return true;
            }
        }
        if (null != configEntity.getIdentityPolicy()) {
            AccessPolicy deployedACP = (AccessPolicy)deployRuntime.getDeployedEntityByUuid(configEntity.getUuid());
            IdentityPolicy identityPolicy = (IdentityPolicy)deployRuntime
                    .resolveReferencedEntity(configEntity.getIdentityPolicy(), true);

            if ((null == deployedACP || null == deployedACP.getIdentityPolicy())) {
                Iterator<ConfigEntityDeployEntry> it = deployRuntime.getConfigEntityDeployEntriesProcessor()
                        .getContainedObjectEntries(identityPolicy.getUuid());
                Boolean shouldGenerateActiveAuthRule = doWeHaveAnActiveAuthRule(it);
                deployRuntime.putCachedData(CAPTIVE_PORTAL_CHECK_KEY, shouldGenerateActiveAuthRule);
                return shouldGenerateActiveAuthRule;
            }
            else if (ObjectState.DEPLOYING.equals(identityPolicy.getObjectState())) {
                Iterator<ConfigEntityDeployEntry> it = deployRuntime.getConfigEntityDeployEntriesProcessor()
                        .getEntriesByLeafType(IdentityRule.class);
                Boolean shouldGenerateActiveAuthRule = doWeHaveToGenerateActiveAuthRule(it);
                if (shouldGenerateActiveAuthRule) {
                    deployRuntime.putCachedData(CAPTIVE_PORTAL_CHECK_KEY, shouldGenerateActiveAuthRule);
                    return shouldGenerateActiveAuthRule;
                }
            }
        }
        ConfigEntityDeployEntry entry = DeviceLogSettingsExporterUtils.getDeviceLogSettingsDeployEntry(deployRuntime);
        if (entry != null && entry.isAffected()) {
            return true;
        }
        return false;
    }


    /**
     * Returns true when any entry's deploying-or-deployed IdentityRule has action ACTIVE; a null
     * or empty iterator gives false. Each entry is cast to IdentityRule, so the iterator must
     * carry only identity rule entries.
     */
    public static Boolean doWeHaveAnActiveAuthRule(Iterator<ConfigEntityDeployEntry> it) {
        if (null == it) {
            return false;
        }
        Boolean hasActiveAuthRule = false;
        while (it.hasNext()) {
            ConfigEntityDeployEntry entry = it.next();
            IdentityRule rule = (IdentityRule)entry.getDeployingOrDeployedEntity();
            if (AuthAction.ACTIVE.equals(rule.getAction())) {
                hasActiveAuthRule = true;
            }
        }
        return hasActiveAuthRule;
    }

    /**
     * True only when some entry's deploying rule is ACTIVE and no entry's deployed rule is ACTIVE;
     * a null deploying or deployed side is ignored. For example, deploying rules ACTIVE and
     * non-ACTIVE with deployed non-ACTIVE gives true, but any deployed ACTIVE rule gives false.
     */
    public static Boolean doWeHaveToGenerateActiveAuthRule(Iterator<ConfigEntityDeployEntry> it) {
        if (null == it) {
            return false;
        }
        Boolean currentlyHasActiveAuth = false;
        Boolean previouslyHadActiveAuth = false;
        while (it.hasNext()) {
            ConfigEntityDeployEntry entry = it.next();
            IdentityRule deployingRule = (IdentityRule)entry.getDeployingEntity();
            if (!currentlyHasActiveAuth && null != deployingRule &&
                    AuthAction.ACTIVE.equals(deployingRule.getAction())) {
                currentlyHasActiveAuth = true;
            }
            IdentityRule deployedRule = (IdentityRule)entry.getDeployedEntity();
            if (!previouslyHadActiveAuth && null != deployedRule &&
                    AuthAction.ACTIVE.equals(deployedRule.getAction())) {
                previouslyHadActiveAuth = true;
            }
        }
        return currentlyHasActiveAuth && !previouslyHadActiveAuth;
    }

}
