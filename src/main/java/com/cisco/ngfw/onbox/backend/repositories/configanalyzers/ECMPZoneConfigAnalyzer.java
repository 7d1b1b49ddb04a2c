/*
 * Emits a warning for each rule type whose destination security zones cover only part of an ECMP
 * zone's security zones, and names the affected ECMP zones. On each call, getMessages loads the
 * committed rules, ECMP zones and security zones, and reduces each group to a checksum. It reuses
 * cached results when the checksums and the force flag show that nothing changed. The zone-to-zone
 * map is shared across rule types, while each rule type's combinations, checksum and offending
 * ECMP zones are kept in its own RuleConfigAnalyzer. A completed deployment sets the force flag
 * and runs a fresh analysis.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentStatusListener;
import com.cisco.ngfw.onbox.backend.repositories.ECMPZoneRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ECMPZoneConfigAnalyzer implements ConfigAnalyzer, DeploymentStatusListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ECMPZoneConfigAnalyzer.class);

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final ECMPZoneRepository ecmpZoneRepository;
    /**
     * Parameter passed to every ECMP zone lookup made when building message text.
     */
    private final RepositoryParam param = RepositoryParam.internal();
    private final ChecksumGenerator checksumGenerator;
    /**
     * Holds one analyzer per rule class, filled in the constructor and never changed after that,
     * so every rule class always has an entry.
     */
    private final Map<Class<? extends ConfigEntity>, RuleConfigAnalyzer> ruleConfigAnalyzerMap = new HashMap<>();

    /**
     * Insertion order is SSL, Identity, Access, and ImmutableMap keeps that order, so messages and
     * log entries come out in this order.
     */
    private final Map<Class<? extends ConfigEntity>, String> ruleClassMessageTemplateMap;
    /**
     * Maps the simple names that the query returns as "type" back to rule classes; if two classes
     * shared a simple name, the last one would win.
     */
    private final Map<String, Class<? extends ConfigEntity>> ruleClassNameMap;

    /**
     * Stays null until the first call to getMessages, which forces a load; after that it is
     * replaced only when a zone checksum changes or a run is forced.
     */
    private Map<String, Set<String>> updatedECMPZoneSecurityCombinationMap = null;

    /**
     * Starts empty and is never equal to a generated checksum, because generated checksums are
     * never empty, so the first call always treats the zones as changed.
     */
    private String prevCommittedECMPZonesChecksum = "";
    private String prevCommittedSecurityZonesChecksum = "";
    /**
     * Used only for the timing log line, recording whether each rule class reused its cached
     * result on the latest run.
     */
    private Map<Class<? extends ConfigEntity>, Boolean> isCachedRecentlyUsed = new LinkedHashMap<>();

    /**
     * Set by onDeploymentComplete and cleared at the end of every getMessages run.
     */
    private boolean forceRunAnalysis = false;

    @Autowired
    public ECMPZoneConfigAnalyzer(ConfigurationEntityRepository configurationEntityRepository, ECMPZoneRepository ecmpZoneRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.ecmpZoneRepository = ecmpZoneRepository;
        // The double-brace block fills an anonymous LinkedHashMap so that the immutable copy keeps
        // the insertion order.
        this.ruleClassMessageTemplateMap = ImmutableMap.copyOf(new LinkedHashMap<Class<? extends ConfigEntity>, String>() {

            {
                put(SSLRule.class, "VAL.ecmpZoneWithConfigSSLRules");
                put(IdentityRule.class, "VAL.ecmpZonesWithIdentityRules");
                put(AccessRule.class, "VAL.ecmpZoneWithConfigAccessRules");
            }
        });
        LinkedHashMap<String, ? extends Class<? extends ConfigEntity>> mutableRuleClassnameMap = ruleClassMessageTemplateMap.keySet().stream()
                                                                                                                                    .collect(Collectors.toMap(Class::getSimpleName,
                                                                                                                                                              v -> v,
                                                                                                                                                              (x, y) -> y,
                                                                                                                                                              LinkedHashMap::new));
        this.ruleClassNameMap = ImmutableMap.copyOf(mutableRuleClassnameMap);

        // Gives every rule class an analyzer and a "NOCACHE" log state before the first run.
        this.ruleClassNameMap.values().forEach(ruleClass -> {
            ruleConfigAnalyzerMap.put(ruleClass, new RuleConfigAnalyzer(ruleClass));
            isCachedRecentlyUsed.put(ruleClass, false);
        });
        checksumGenerator = new ChecksumGenerator();
    }

    @Override
    public synchronized List<ConfigIssueMessage> getMessages() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<ConfigIssueMessage> configIssueMessageList = new ArrayList<>();

        // Produces the type list for the committed-entity query, for example [SSLRule,
        // IdentityRule, AccessRule, ECMPZone, SecurityZone].
        List<String> entityTypes = ruleClassNameMap.keySet().stream().distinct().collect(Collectors.toList());
        entityTypes.add(ECMPZone.class.getSimpleName());
        entityTypes.add(SecurityZone.class.getSimpleName());

        Collection<Map<String, String>> modifiedEntities = ecmpZoneRepository.getCommittedEntities(entityTypes);

        // TreeSets sort by uuid, so the serialized bytes, and therefore the checksums, depend on
        // content and not on row order; entries with the same uuid collapse into one.
        Set<ConfigEntityInfo> committedECMPZoneInfos = new TreeSet<>();
        Set<ConfigEntityInfo> committedSecurityZoneInfos = new TreeSet<>();
        Map<Class<? extends ConfigEntity>, Set<ConfigEntityInfo>> committedRuleInfosMap = new HashMap<>();

        for (Class<? extends ConfigEntity> ruleClass : ruleClassNameMap.values()) {
            // Every rule class gets a set, even an empty one, so the lookup at checksum time never
            // returns null.
            committedRuleInfosMap.putIfAbsent(ruleClass, new TreeSet<>());
        }

        // Group the entities based on their types
        modifiedEntities.forEach(e -> {
            // Rows whose type matches neither a zone nor a known rule class fall through the
            // default branch and are dropped.
            switch (e.get("type")) {
                case "ECMPZone":
                    committedECMPZoneInfos.add(ConfigEntityInfo.newInstance(e));
                    break;
                case "SecurityZone":
                    committedSecurityZoneInfos.add(ConfigEntityInfo.newInstance(e));
                    break;
                default:
                    Optional.ofNullable(ruleClassNameMap.get(e.get("type")))
                            .map(committedRuleInfosMap::get)
                            .ifPresent(cri -> cri.add(ConfigEntityInfo.newInstance(e)));
            }
        });

        // The checksum covers uuid, name and version, so a rename or a version change also counts
        // as a change.
        String committedSecurityZonesChecksum = checksumGenerator.generate((Serializable) committedSecurityZoneInfos);
        boolean securityZoneCacheValid = prevCommittedSecurityZonesChecksum.equals(committedSecurityZonesChecksum);
        String committedECMPZonesChecksum = checksumGenerator.generate((Serializable) committedECMPZoneInfos);
        boolean ecmpZoneCacheValid = prevCommittedECMPZonesChecksum.equals(committedECMPZonesChecksum);

        // If cache not valid or is null then we need to generate a new one
        if (forceRunAnalysis || !securityZoneCacheValid || !ecmpZoneCacheValid || updatedECMPZoneSecurityCombinationMap == null) {
            // Refreshed whenever either zone group changed, because the ECMP-to-security-zone
            // mapping depends on both groups.
            updatedECMPZoneSecurityCombinationMap = ecmpZoneRepository.getECMPZoneSecurityZoneCombinations();
        }

        ruleClassNameMap.values().forEach(ruleClass -> {
            RuleConfigAnalyzer ruleConfigAnalyzer = ruleConfigAnalyzerMap.get(ruleClass);
            // Each rule class is checked against its own cached checksum, so one changed rule type
            // does not force re-analysis of the others.
            String committedRulesChecksum = checksumGenerator.generate((Serializable) committedRuleInfosMap.get(ruleClass));
            boolean ruleCacheValid = ruleConfigAnalyzer.getCachedCommittedRulesChecksum().equals(committedRulesChecksum);
            // The cached result is reused only when the run is not forced and the rules, security
            // zones and ECMP zones are all unchanged.
            if (!forceRunAnalysis && securityZoneCacheValid && ecmpZoneCacheValid && ruleCacheValid) {
                // Message text is rebuilt on every call, so ECMP zone names are looked up again
                // even when the result comes from the cache.
                configIssueMessageList.addAll(constructConfigIssueMessages(ruleClassMessageTemplateMap.get(ruleClass),
                                                                           ruleConfigAnalyzer.getCachedOffendingECMPZoneUUIDs()));
                isCachedRecentlyUsed.put(ruleClass, true);
            }
            else {
                // reload the rule's zone combinations and re-run the analysis
                ruleConfigAnalyzer.setUpdatedRuleSecurityZoneCombinations(ecmpZoneRepository.getRuleDestinationSecurityZoneCombinations(ruleClass));
                // analyze also stores its result as the new cache, which the branch above reads on
                // later calls.
                Set<String> offendingECMPZones = ruleConfigAnalyzer.analyze(updatedECMPZoneSecurityCombinationMap);
                configIssueMessageList.addAll(constructConfigIssueMessages(ruleClassMessageTemplateMap.get(ruleClass), offendingECMPZones));

                isCachedRecentlyUsed.put(ruleClass, false);

                // update the rules checksum only after a fresh analysis
                ruleConfigAnalyzer.setCachedCommittedRulesChecksum(committedRulesChecksum);
            }
        });

        // remember the zone checksums for the next run
        prevCommittedSecurityZonesChecksum = committedSecurityZonesChecksum;
        // The zone checksums are saved only after every rule class has compared against the old
        // values, so all rule classes in this run see the same validity flags.
        prevCommittedECMPZonesChecksum = committedECMPZonesChecksum;
        // Cleared after the loop so that a forced run covers every rule class.
        forceRunAnalysis = false;

        // Logs, for example, "SSLRule:CACHE, IdentityRule:NOCACHE, AccessRule:CACHE".
        LOGGER.info("Analyzing ECMP Zone config took {} ms - [{}]",
                    stopwatch.elapsed(TimeUnit.MILLISECONDS),
                    isCachedRecentlyUsed.entrySet().stream().map(e -> e.getKey().getSimpleName() + ":" + (e.getValue() ? "CACHE" : "NOCACHE")).collect(Collectors.joining(", ")));
        return configIssueMessageList;
    }

    @Override
    public synchronized void onDeploymentComplete() {
        // force a run of the analysis after the deployment
        forceRunAnalysis = true;
        // getMessages is synchronized on the same monitor, and intrinsic locks are reentrant, so
        // this nested call proceeds. The messages are discarded; the call runs only to refresh the
        // caches.
        getMessages();
    }

    private List<ConfigIssueMessage> constructConfigIssueMessages(String messageTemplate, Set<String> offendingECMPZoneUUIDSet) {
        List<ConfigIssueMessage> configIssueMessageList = new ArrayList<>();
        // An empty set gives an empty list, so each rule class adds at most one warning.
        if (!offendingECMPZoneUUIDSet.isEmpty()) {
            Set<String> offendingECMPZoneNameSet = new HashSet<>();
            for (String offendingECMPZoneUUID : offendingECMPZoneUUIDSet) {
                // Get the ECMP zone entity so we can get the name
                ECMPZone ecmpZone = configurationEntityRepository.getObjectByUuid(ECMPZone.class, offendingECMPZoneUUID, param);
                // Uuids that no longer resolve to an entity are skipped; the names come from a
                // HashSet, so their order in the message is not fixed.
                if (ecmpZone != null) {
                    offendingECMPZoneNameSet.add(ecmpZone.getName());
                }
            }

            ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
            configIssueMessage.setConfigResolution(ConfigResolution.ECMP_ZONE);
            configIssueMessage.setErrorType(ConfigIssueMessageType.WARNING);
            // The template key is filled with a single argument: the comma-joined ECMP zone names.
            configIssueMessage.setDescription(new MessageData(messageTemplate,
                                                              new String[] { String.join(", ", offendingECMPZoneNameSet) }).getMessage());

            configIssueMessageList.add(configIssueMessage);
        }

        return configIssueMessageList;
    }

    /**
     * Holds one rule type's cached rules checksum, last offending ECMP zones, and latest
     * destination-zone combinations; its state is changed only from the synchronized getMessages.
     */
    private static class RuleConfigAnalyzer {

        private final Class<? extends ConfigEntity> ruleClass;
        private String cachedCommittedRulesChecksum = "";
        private Set<String> cachedOffendingECMPZoneUUIDs = new HashSet<>();
        /**
         * Null until setUpdatedRuleSecurityZoneCombinations is called, which getMessages always
         * does before analyze.
         */
        private Map<Set<String>, Long> updatedRuleSecurityZoneCombinations;

        private RuleConfigAnalyzer(Class<? extends ConfigEntity> ruleClass) {
            this.ruleClass = ruleClass;
        }

        private Class<? extends ConfigEntity> getRuleClass() {
            return ruleClass;
        }

        private String getCachedCommittedRulesChecksum() {
            return cachedCommittedRulesChecksum;
        }

        private void setCachedCommittedRulesChecksum(String cachedCommittedRulesChecksum) {
            this.cachedCommittedRulesChecksum = cachedCommittedRulesChecksum;
        }

        private Set<String> getCachedOffendingECMPZoneUUIDs() {
            return cachedOffendingECMPZoneUUIDs;
        }

        private Map<Set<String>, Long> getUpdatedRuleSecurityZoneCombinations() {
            return updatedRuleSecurityZoneCombinations;
        }

        private void setUpdatedRuleSecurityZoneCombinations(Map<Set<String>, Long> updatedRuleSecurityZoneCombinations) {
            this.updatedRuleSecurityZoneCombinations = updatedRuleSecurityZoneCombinations;
        }

        /**
         * An ECMP zone is flagged when some rule's zone combination shares a security zone with it
         * but does not cover all of its zones. With ECMP zone zones {A, B}: combination {A}
         * overlaps and misses B, so the zone is flagged; {A, B, C} covers both, so it is not; {C}
         * does not overlap, so it is ignored. Only the map keys (the combinations) are used, not
         * the rule counts.
         */
        private Set<String> analyze(Map<String, Set<String>> ecmpZoneSecurityZoneCombinationMap) {
            Set<String> offendingECMPZoneUUIDs = new HashSet<>();
            ecmpZoneSecurityZoneCombinationMap.keySet().forEach(ECMPZoneUUID -> {
                Set<String> ecmpZoneSecurityZones = ecmpZoneSecurityZoneCombinationMap.get(ECMPZoneUUID);
                for (Set<String> securityZoneUUIDCombination : updatedRuleSecurityZoneCombinations.keySet()) {
                    // The break stops at the first failing combination, since one is enough to
                    // flag this ECMP zone.
                    if (securityZoneUUIDCombination.stream().anyMatch(ecmpZoneSecurityZones::contains)) {
                        if (!securityZoneUUIDCombination.containsAll(ecmpZoneSecurityZones)) {
                            offendingECMPZoneUUIDs.add(ECMPZoneUUID);
                            break;
                        }
                    }
                }
            });
            // Replaces the cache on every run, including with an empty set when nothing is
            // flagged.
            this.cachedOffendingECMPZoneUUIDs = offendingECMPZoneUUIDs;
            return offendingECMPZoneUUIDs;
        }

    }

    /**
     * The fields are serialized to compute checksums, so adding a field changes every checksum and
     * causes a full re-analysis on the next call.
     */
    private static class ConfigEntityInfo implements Serializable, Comparable<ConfigEntityInfo> {

        private String uuid;
        private String name;
        private String version;

        private ConfigEntityInfo(String uuid, String name, String version) {
            this.uuid = uuid;
            this.name = name;
            this.version = version;
        }

        private String getUuid() {
            return uuid;
        }

        private String getName() {
            return name;
        }

        private String getVersion() {
            return version;
        }

        @Override
        public int compareTo(ConfigEntityInfo o) {
            // Orders null before any value; the uuid must be non-null, or the comparison below
            // throws.
            if (o == null) {
                return -1;
            }
            return uuid.compareTo(o.getUuid());
        }

        /**
         * Builds from the name, uuid and version fields returned by getCommittedEntities; the type
         * field is not kept.
         */
        private static ConfigEntityInfo newInstance(Map<String, String> infoMap) {
            return new ConfigEntityInfo(infoMap.get("uuid"), infoMap.get("name"), infoMap.get("version"));
        }
    }

    /**
     * Only used inside the synchronized getMessages, so the single MessageDigest instance is not
     * shared by concurrent callers.
     */
    private static class ChecksumGenerator {

        private MessageDigest messageDigest;

        private ChecksumGenerator() {
            try {
                // If MD5 is unavailable, the digest is left null and generate falls back to
                // hashCode.
                messageDigest = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e) {
                messageDigest = null;
            }
        }

        /**
         * Method to generate the MD5 checksum of a given object
         *
         * @param obj the object to generate checksum of
         * @return the MD5 checksum as a string
         */
        private String generate(Serializable obj) {
            if (messageDigest != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] objBytes;
                try {
                    // Java serialization writes the whole object graph, so a TreeSet of
                    // ConfigEntityInfo gives bytes that follow the sorted uuid order.
                    ObjectOutput out = new ObjectOutputStream(baos);
                    out.writeObject(obj);
                    objBytes = baos.toByteArray();
                    out.close();
                    baos.close();
                }
                catch (IOException e) {
                    throw new IllegalStateException("There was a problem trying to get the byte stream of this object: " +
                                                    obj.toString());
                }
                // digest resets the MessageDigest afterward, so each call starts from a clean
                // state.
                byte[] hash = messageDigest.digest(objBytes);

                // Create hex string
                StringBuilder hexString = new StringBuilder();
                for (byte b : hash) {
                    // The mask turns a negative byte into its unsigned value, so byte -1 becomes
                    // "ff".
                    String hex = Integer.toHexString(0xFF & b);
                    // Pads single-digit values so that each byte is two characters; byte 10 gives
                    // "a", which becomes "0a".
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }

                return hexString.toString();
            }

            // If MessageDigest is not available just return the hashcode of the object as the checksum
            return String.valueOf(obj.hashCode());
        }
    }
}
