/*
 * Keeps in-memory lookups from numeric rule IDs to rule UUIDs (access, tunnel and SSL), from UUID
 * to object name and back per model type, from intrusion rule sid:gid to message, and from IPS
 * classification ordinal to description. At startup and after a failed deployment it rebuilds
 * these from stored PolicyRuleIdMapDbCache and ObjectUuidMapDbCache records, loading historic ones
 * first and deployed ones last, then adding fixed default entries. After a successful deployment
 * it pages through the deployed objects and adds security-intelligence pseudo rules from the
 * SQLite file recorded by postDataExport, so that call must come first for them to be included. It
 * then demotes the old DEPLOYED records to HISTORIC, writes new DEPLOYED records and reloads the
 * maps from the records it now holds.
 */
package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPI;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DbCacheEntityBase;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.ObjectUuidMapDbCache;
import com.cisco.ngfw.onbox.models.PolicyRuleIdMapDbCache;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.TunnelRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.jayway.jsonpath.JsonPath;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * MemCache for UUID to NAME and NAME to UUID mapping of a set of config objects.
 */

@Component
public class ObjectUuidMemCache extends DeployedDataMemCacheBase {

    private static final Logger logger =
                    LoggerFactory.getLogger(ObjectUuidMemCache.class);

    /** Page size for reading deployed objects. */
    protected static Long MEMCACHE_PAGE = 1000L;

    /**
     * Model classes scanned after a successful deployment; each one's simple name, such as
     * "AccessRule", becomes the type key in the UUID-to-name map, and only the three rule classes
     * also feed the rule-ID maps.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends ConfigEntity>[]
                    OBJECT_CLASSES_FOR_UUID_TO_NAME_CACHE = new Class[] {
        AccessRule.class,
        TunnelRule.class,
        SecurityZone.class,
        SSLRule.class,
        FilePolicy.class
    };

    /**
     * Opens the exported SQLite file that is read for security-intelligence pseudo rules.
     */
    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    /** Number of days to cache historic rule ID to rule UUID mapping. */
    @Value("#{ new Integer(${historicRuleIdRetentionDays}) }")
    private Integer historicRuleIdRetentionDays = 10;
    /**
     * Memoized on the first call to the getter below, so a retention days value injected later
     * would not change it.
     */
    Long historicRuleIdRetentionMilliSeconds = null;
    /**
     * Converts the configured rule-ID retention days to milliseconds once; the result is
     * subtracted from the current time to get the cutoff passed to readAndPurgeDbCaches.
     */
    protected long getHistoricRuleIdRetentionMilliSeconds() {
        if (historicRuleIdRetentionMilliSeconds == null) {
            historicRuleIdRetentionMilliSeconds = getMilliSecondsFromDays(historicRuleIdRetentionDays.longValue());
        }
        return historicRuleIdRetentionMilliSeconds;
    }

    /** Number of days to cache historic object ID to object name mapping. */
    @Value("#{ new Integer(${historicObjectUuidRetentionDays}) }")
    private Integer historicObjectUuidRetentionDays = 3660;
    /**
     * Memoized on the first call to the getter below, like the rule-ID retention value.
     */
    Long historicObjectUuidRetentionMilliSeconds = null;
    /**
     * Converts the object-UUID retention days to milliseconds once; it sets the purge cutoff for
     * ObjectUuidMapDbCache records, separate from the shorter default rule-ID retention.
     */
    protected long getHistoricObjectUuidRetentionMilliSeconds() {
        if (historicObjectUuidRetentionMilliSeconds == null) {
            historicObjectUuidRetentionMilliSeconds = getMilliSecondsFromDays(historicObjectUuidRetentionDays.longValue());
        }
        return historicObjectUuidRetentionMilliSeconds;
    }

    /** Skyfire ruleId to docId cached map, reconstructed from DbCache-s. */
    Map<Long, String> accessRuleIdToRuleUuidMap = new HashMap<>();
    /**
     * Tunnel rule counterpart of the access rule map above, rebuilt together with it in
     * loadFromPolicyIdDbCacheObjects.
     */
    Map<Long, String> tunnelRuleIdToRuleUuidMap = new HashMap<>();

    /**
     * model type to UUID to object name mapping, reconstructed from DbCache-s.
     * for example: AccessRule -> docId -> Block Malware.
     */
    Map<String, Map<String, String>> modelTypeToUuidToNameMap = new HashMap<>();

    /**
     * model type to object name to UUID reverse mapping, reconstructed from DbCache-s.
     * for example: AccessRule -> Block Malware -> docId.
     */
    Map<String, Map<String, String>> modelTypeToNameToUuidReverseMap = new HashMap<>();

    /** SSL ruleId to docId cached map, reconstructed from DbCache-s. */
    Map<Long, String> sslRuleIdToRuleUuidMap = new HashMap<>();

    /**
     * Format for intrusion rule keys: sid 1000 and gid 1 give "1000:1"; the same format is used
     * when the map is filled and when it is looked up.
     */
    private static final String INTRUSION_RULE_HASH_KEY = "%s:%s";
    //Map<sid:gid, msg>
    Map<String, String> intrusionRuleSidGidRevisionToMessageMap = new HashMap<>();

    /** Map from ordinal to interesting rule description mapping. */
    Map<Integer, String> ipsRuleClassificationOrdinalToDescMap = new HashMap<>();


    /**
     * Path of the last exported SQLite file, stored by postDataExport and read during a successful
     * deployment; it stays null until an export has been reported.
     */
    String sqliteDataPath;
    /**
     * Reads the data column of the access policy row; that column holds JSON with the
     * security-intelligence pseudo rules.
     */
    private static final String QUERY_ACCESS_POLICY = "select data from policies where name=\"NGFW-Access-Policy\"";
    /**
     * Type key under which pseudo-rule ID to name entries are stored in the UUID-to-name map, next
     * to the model class names.
     */
    private static final String SI_RULE_TYPE = "SIRule";

    /**
     * Source of the intrusion policies that are read live on each reload of the name maps.
     */
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Gives the paged deployed-object rows used after a successful deployment.
     */
    @Autowired
    DeploymentRepository deploymentRepository;

    /**
     * Plain lookup in the current map; returns null for an unknown ID. The fixed default IDs
     * always resolve after any load.
     */
    public String getAccessRuleUuidFromRuleId(Long accessRuleId) {
        return accessRuleIdToRuleUuidMap.get(accessRuleId);
    }

    public String getTunnelRuleUuidFromRuleId(Long tunnelRuleId) {
        return tunnelRuleIdToRuleUuidMap.get(tunnelRuleId);
    }

    public String getSSLRuleUuidFromRuleId(Long sslRuleId) {
        return sslRuleIdToRuleUuidMap.get(sslRuleId);
    }

    /**
     * Get name for the corresponding entity uuid.
     *
     * @param entityType type name of the entity, e.g. AccessRule, FilePolicy
     * @param entityUuid the unique id for an entity, e.g. "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f"
     * @return name or null if not found
     */
    public String getObjectNameFromUuid(String entityType, String entityUuid) {
        // A type never loaded has no inner map, so null is returned instead of failing on the
        // nested lookup.
        Map<String, String> uuidToNameMap = modelTypeToUuidToNameMap.get(entityType);
        if (uuidToNameMap == null) {
            return null;
        }
        return uuidToNameMap.get(entityUuid);
    }

    /**
     * Get the uuid to name map of an entity type (the field cache ZoneUUID's data).
     *
     * @param entityType type name of the entity, e.g. SecurityZone
     * @return a copy of the map, empty if the type has no entries
     */
    public Map<String, String> getObjectUuidToNameMap(String entityType) {
        // The returned map is a new HashMap, so callers may change it without affecting the cache.
        Map<String, String> uuidToNameMap = modelTypeToUuidToNameMap.get(entityType);
        return uuidToNameMap == null ? new HashMap<>() : new HashMap<>(uuidToNameMap);
    }

    /**
     * Get uuid for the corresponding entity Name.
     *
     * @param entityType type name of the entity, e.g. AccessRule, FilePolicy
     * @param entityName the unique name for an entity, e.g."NGFW-Default-SSL-Policy"
     * @return uuid or null if not found
     */
    public String getObjectUuidFromName(String entityType, String entityName) {
        // Looks in the reverse map, which is filled in loadFromUuidToNameDbCacheObjects; when a
        // name is shared by two UUIDs of one type, only the one written last is kept.
        Map<String, String> nameToUuidMap = modelTypeToNameToUuidReverseMap.get(entityType);
        if (nameToUuidMap == null) {
            return null;
        }
        return nameToUuidMap.get(entityName);
    }

    /**
     * Source of the enabled intrusion rules and the IPS classification descriptions read at the
     * end of each name-map load.
     */
    @Autowired
    @Qualifier("externalIntrusionRepositoryAPI")
    protected ExternalIntrusionRepositoryAPI sruRepository;

    @Override
    public void initMemCache(RepositoryParam<?> repositoryParam) {
        logger.info("initMemCache() - Starts");

        // Rule-ID records are loaded first, then UUID-to-name records; -1 is passed as the cutoff
        // time here, while the deployment paths pass now minus the retention period.
        List<PolicyRuleIdMapDbCache> deployedCaches =
                        new ArrayList<PolicyRuleIdMapDbCache>(1);
        List<PolicyRuleIdMapDbCache> historicCaches =
                        new ArrayList<PolicyRuleIdMapDbCache>();
        readAndPurgeDbCaches(PolicyRuleIdMapDbCache.class, null,
                        deployedCaches, historicCaches, null, -1L, repositoryParam);
        // Turns the records read above into the three rule-ID maps and replaces the fields.
        loadFromPolicyIdDbCacheObjects(deployedCaches, historicCaches);

        List<ObjectUuidMapDbCache> deployedCachesUuid =
                        new ArrayList<ObjectUuidMapDbCache>(1);
        List<ObjectUuidMapDbCache> historicCachesUuid =
                        new ArrayList<ObjectUuidMapDbCache>();
        readAndPurgeDbCaches(ObjectUuidMapDbCache.class, null,
                        deployedCachesUuid, historicCachesUuid, null, -1L, repositoryParam);
        // Also reloads the intrusion rule messages and IPS classifications, so startup depends on
        // sruRepository as well as the DbCaches.
        loadFromUuidToNameDbCacheObjects(deployedCachesUuid, historicCachesUuid);

        logger.info("initMemCache() - Ends");
    }

    /**
     * Merges the given records into fresh maps and swaps them into the fields, so lookups are
     * never served from a half-filled map. Historic records go in first and deployed ones after,
     * so on a duplicate rule ID the deployed UUID overwrites the historic one; the fixed defaults
     * go in last and override both.
     */
    private void loadFromPolicyIdDbCacheObjects(List<PolicyRuleIdMapDbCache> deployedCaches,
                    List<PolicyRuleIdMapDbCache> historicCaches) {
        Map<Long, String> accessIdMap = new HashMap<>();
        Map<Long, String> tunnelIdMap = new HashMap<>();
        Map<Long, String> sslIdMap = new HashMap<>();

        // Order among historic records decides which UUID wins when two of them share a rule ID:
        // the one visited later.
        for (PolicyRuleIdMapDbCache historicCache : historicCaches) {
            addToRuleIdMap(historicCache.getAccessRuleIdToUuidMap(), accessIdMap);
            addToRuleIdMap(historicCache.getTunnelRuleIdToUuidMap(), tunnelIdMap);
            addToRuleIdMap(historicCache.getSSLRuleIdToUuidMap(), sslIdMap);
        }

        // Deployed entries are written after every historic one, so the current deployment wins
        // for reused IDs.
        for (PolicyRuleIdMapDbCache deployedCache : deployedCaches) {
            addToRuleIdMap(deployedCache.getAccessRuleIdToUuidMap(), accessIdMap);
            addToRuleIdMap(deployedCache.getTunnelRuleIdToUuidMap(), tunnelIdMap);
            addToRuleIdMap(deployedCache.getSSLRuleIdToUuidMap(), sslIdMap);
        }

        // hard coded for default access policy
        accessIdMap.put(1L, "3216defa-ec70-11e5-aa2b-35fbf11cca7b");
        // These puts run after both loops, so the two fixed access rule IDs always map to these
        // UUIDs, whatever the stored records hold.
        accessIdMap.put(4294967287L, "f0c24051-cb81-11e5-9f17-4544a7754e17");
        // Access and tunnel fields are swapped here; the SSL field is replaced only after its
        // default entry is added below.
        accessRuleIdToRuleUuidMap = accessIdMap;
        tunnelRuleIdToRuleUuidMap = tunnelIdMap;

        // hard coded for default ssl rule
        sslIdMap.put(999999L, "c3751ce1-d8f8-11e6-a1b7-91f07964d342");
        sslRuleIdToRuleUuidMap =sslIdMap;
    }

    /**
     * Copies every entry of the first map into the second, overwriting values for keys already
     * there; the first map must be non-null.
     */
    private void addToRuleIdMap(Map<Long, String> ruleIdToUuidMap, Map<Long, String> addToRuleIdToUuidMap) {

        for (Long ruleId : ruleIdToUuidMap.keySet()) {
            addToRuleIdToUuidMap.put(ruleId, ruleIdToUuidMap.get(ruleId));
        }
    }

    /**
     * Builds both the UUID-to-name and the name-to-UUID maps per type from the records, adds fixed
     * defaults and the current intrusion policies, and swaps them into the fields. It then
     * refreshes the intrusion rule messages and IPS classifications from sruRepository.
     */
    @Transactional(readOnly = true)
    private void loadFromUuidToNameDbCacheObjects(List<ObjectUuidMapDbCache> deployedCaches,
                    List<ObjectUuidMapDbCache> historicCaches) {
        /** model type to UUID to object name mapping, reconstructed from DbCache-s. */
        Map<String, Map<String, String>> uuidMap = new HashMap<>();

        // Reverse map keyed by type and then by name; it is filled alongside uuidMap by each
        // record and by every fixed entry.
        Map<String, Map<String, String>> reverseNameMap = new HashMap<>();

        // Historic first and deployed last, the same precedence as for rule IDs.
        for (ObjectUuidMapDbCache historicDbCache : historicCaches) {
            historicDbCache.addToTypeToUuidNameMaps(uuidMap, reverseNameMap);
        }

        for (ObjectUuidMapDbCache deployedDbCache : deployedCaches) {
            deployedDbCache.addToTypeToUuidNameMaps(uuidMap, reverseNameMap);
        }

        // hard coded for default access policy
        String typeName = AccessRule.class.getSimpleName();
        // Each fixed entry is written in both directions by hand so the reverse map stays in step
        // with the forward map.
        addEntryToNestedMap(uuidMap, typeName, "3216defa-ec70-11e5-aa2b-35fbf11cca7b", "Default Action");
        addEntryToNestedMap(reverseNameMap, typeName, "Default Action", "3216defa-ec70-11e5-aa2b-35fbf11cca7b");
        addEntryToNestedMap(uuidMap, typeName, "f0c24051-cb81-11e5-9f17-4544a7754e17", "Active Auth for Identity");
        addEntryToNestedMap(reverseNameMap, typeName, "Active Auth for Identity", "f0c24051-cb81-11e5-9f17-4544a7754e17");

        // hard coded for default ssl rule
        String sslType = SSLRule.class.getSimpleName();
        addEntryToNestedMap(uuidMap, sslType, "c3751ce1-d8f8-11e6-a1b7-91f07964d342", "Default Action");
        addEntryToNestedMap(reverseNameMap, sslType, "Default Action", "c3751ce1-d8f8-11e6-a1b7-91f07964d342");

        // hard coded for default ssl policy
        addEntryToNestedMap(uuidMap, SSLPolicy.class.getSimpleName(),
                        "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f", "NGFW-Default-SSL-Policy");
        addEntryToNestedMap(reverseNameMap, SSLPolicy.class.getSimpleName(),
                        "NGFW-Default-SSL-Policy", "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f");

        // get intrusion policy data
        RepositoryParam param = new RepositoryParam();
        // Intrusion policies are not read from the DbCaches; they come straight from the
        // configuration repository on each load and are added after the fixed entries.
        EntityList<IntrusionPolicy> intrusionPolicyEntityList = configurationEntityRepository.getAll(IntrusionPolicy.class, param.numRefLevels(0));
        Iterator<IntrusionPolicy> iter = intrusionPolicyEntityList.getEntities().iterator();
        while (iter.hasNext()) {
            IntrusionPolicy intrusionPolicy = iter.next();
            addEntryToNestedMap(uuidMap, IntrusionPolicy.class.getSimpleName(), intrusionPolicy.getUuid(), intrusionPolicy.getName());
            addEntryToNestedMap(reverseNameMap, IntrusionPolicy.class.getSimpleName(), intrusionPolicy.getName(), intrusionPolicy.getUuid());
        }

        // Name maps are published here, before the intrusion rule data below is fetched.
        modelTypeToUuidToNameMap = uuidMap;
        modelTypeToNameToUuidReverseMap = reverseNameMap;

        //Map<sid:gid, msg>
        Collection<IntrusionRule> enabledIntrusionRulesList =
                        sruRepository.getAllAssociatedIntrusionRules();
        // A null or empty rule list keeps the previous message map, so a failed or empty read does
        // not wipe messages already loaded.
        if (null != enabledIntrusionRulesList && enabledIntrusionRulesList.size() != 0) {
            Map<String, String> tempIntrusionRuleSidGidRevisionToMessageMap = new HashMap<>();
            for (IntrusionRule ir : enabledIntrusionRulesList) {
                tempIntrusionRuleSidGidRevisionToMessageMap.put(String.format(INTRUSION_RULE_HASH_KEY, ir.getSid(),
                                ir.getGid()), ir.getMsg());
            }
            intrusionRuleSidGidRevisionToMessageMap = tempIntrusionRuleSidGidRevisionToMessageMap;
        }

        // Replaced on every load with whatever the repository returns, unlike the message map
        // above.
        ipsRuleClassificationOrdinalToDescMap = sruRepository.getAllIPSRuleClassifications();
    }

    /**
     * Creates the inner map for a new outer key on first use, then puts or overwrites the inner
     * entry.
     */
    private void addEntryToNestedMap(Map<String, Map<String, String>> nestedMap, String firstKey,
            String secondKey, String value) {
        Map<String, String> map = nestedMap.get(firstKey);
        if (map == null) {
            map = new HashMap<>();
            nestedMap.put(firstKey, map);
        }
        map.put(secondKey, value);
    }

    /**
     * Only stores the path; it is read later when a successful deployment is handled.
     */
    @Override
    public void postDataExport(String sqliteFilePath, RepositoryParam<?> repositoryParam) {
        sqliteDataPath = sqliteFilePath;
    }

    /**
     * On failure nothing new is written: the stored records are re-read and purged by age. On
     * success the deployed objects are read and new records are written.
     */
    @Override
    public void postDeploymentComplete(DeploymentInfo deploymentInfo,
                    boolean isSuccess, RepositoryParam<?> repositoryParam) {
        logger.info("postDeploymentComplete() - Starts, isSuccess=" + isSuccess);

        // One timestamp is used for all cutoffs and new record timestamps of this completion.
        Date now = new Date();
        if (!isSuccess) {
            postDeploymentFailure(now, repositoryParam);
        } else {
            postDeploymentSuccess(now, repositoryParam);
        }

        logger.info("postDeploymentComplete() - Ends, isSuccess=" + isSuccess);
    }

    /**
     * Reloads the rule-ID maps and then the name maps from the existing records, each with its own
     * retention cutoff; no new DEPLOYED record is created.
     */
    private void postDeploymentFailure(Date now, RepositoryParam<?> repositoryParam) {
        // Records older than this time count as past retention, for example now minus the
        // configured rule-ID days.
        long ruleIdCutOffTime = now.getTime() -
                        getHistoricRuleIdRetentionMilliSeconds();
        List<PolicyRuleIdMapDbCache> deployedCachesRuleId =
                        new ArrayList<PolicyRuleIdMapDbCache>(1);
        List<PolicyRuleIdMapDbCache> historicCachesRuleId =
                        new ArrayList<PolicyRuleIdMapDbCache>();
        readAndPurgeDbCaches(PolicyRuleIdMapDbCache.class, null,
                        deployedCachesRuleId, historicCachesRuleId, null, ruleIdCutOffTime, repositoryParam);
        loadFromPolicyIdDbCacheObjects(deployedCachesRuleId, historicCachesRuleId);

        // Uses the object-UUID retention, which defaults to far longer than the rule-ID retention.
        long uuidCutOffTime = now.getTime() -
                        getHistoricObjectUuidRetentionMilliSeconds();
        List<ObjectUuidMapDbCache> deployedCachesUuid =
                        new ArrayList<ObjectUuidMapDbCache>(1);
        List<ObjectUuidMapDbCache> historicCachesUuid =
                        new ArrayList<ObjectUuidMapDbCache>();
        readAndPurgeDbCaches(ObjectUuidMapDbCache.class, null,
                        deployedCachesUuid, historicCachesUuid, null, uuidCutOffTime, repositoryParam);
        loadFromUuidToNameDbCacheObjects(deployedCachesUuid, historicCachesUuid);
    }

    /**
     * Collects the UUID-to-name entries for all classes and the rule-ID entries for the three rule
     * classes from the deployed objects. It then adds the pseudo rules and persists and reloads
     * everything through updateDbCaches.
     */
    private void postDeploymentSuccess(Date now, RepositoryParam<?> repositoryParam) {
        Map<String, Map<String, String>> typeNameToUuidToNameMap = new HashMap<>();
        Map<Long, String> accessIdMap = new HashMap<>();
        Map<Long, String> tunnelIdMap = new HashMap<>();
        Map<Long, String> sslIdMap = new HashMap<>();

        // pageCount restarts at zero for each class.
        for (Class<? extends ConfigEntity> objectClz : OBJECT_CLASSES_FOR_UUID_TO_NAME_CACHE) {
            int pageCount = 0;

            // Fetches pages of MEMCACHE_PAGE rows at offset pageCount * MEMCACHE_PAGE until an
            // empty page: for 2500 rows it reads offsets 0, 1000 and 2000, then stops at offset
            // 3000.
            for (Iterator<Map<String, Object>> result = deploymentRepository.getDeployedObjectsOfTypeForMemcache(objectClz,
                    pageCount * MEMCACHE_PAGE, MEMCACHE_PAGE); result.hasNext();
                    pageCount ++, result = deploymentRepository.getDeployedObjectsOfTypeForMemcache(objectClz,
                    pageCount * MEMCACHE_PAGE, MEMCACHE_PAGE)) {

                // Drains the current page before the loop update fetches the next one.
                while (result.hasNext()) {

                    Map<String, Object> objMap = result.next();
                    putConfigEntityToMap(objMap, objectClz, typeNameToUuidToNameMap);
                    // The "ruleId" value is read through Number so any numeric type from the row
                    // becomes a long; SecurityZone and FilePolicy rows only feed the name map.
                    if (AccessRule.class.isAssignableFrom(objectClz)) {
                        accessIdMap.put(((Number) objMap.get("ruleId")).longValue(), (String) objMap.get("uuid"));
                    } else if (TunnelRule.class.isAssignableFrom(objectClz)) {
                        tunnelIdMap.put(((Number) objMap.get("ruleId")).longValue(), (String) objMap.get("uuid"));
                    } else if (SSLRule.class.isAssignableFrom(objectClz)) {
                        sslIdMap.put(((Number) objMap.get("ruleId")).longValue(), (String) objMap.get("uuid"));
                    }
                }
            }
        }

        // construct SI PseudoRule ID to name
        constructSIPseudoRuleIDToUUID(typeNameToUuidToNameMap);

        // Persists rule-ID records first, then name records; each step reloads its own in-memory
        // maps.
        updateDbCaches(typeNameToUuidToNameMap, accessIdMap, tunnelIdMap, sslIdMap, now, repositoryParam);
    }

    /**
     * Runs only when the stored export path ends with "policy_deployment.db"; otherwise no pseudo
     * rules are added. A SQLException is logged and swallowed, so the deployment records are still
     * updated without them.
     */
    private void constructSIPseudoRuleIDToUUID(Map<String, Map<String, String>> typeNameToUuidToNameMap) {
        logger.info("constructSIPseudoRuleIDToUUID - starts");

        if (sqliteDataPath != null && sqliteDataPath.endsWith("policy_deployment.db")) {
            try{
                querySqliteFileForSIPseudoRules(sqliteDataPath, typeNameToUuidToNameMap);
            }
            catch (SQLException e) {
                logger.error("Got exception: ", e);
            }
        }

        logger.info("constructSIPseudoRuleIDToUUID - ends");
    }

    /**
     * Reads the access policy JSON from the SQLite file and puts each pseudo rule's id and name
     * into the "SIRule" inner map of the given map. That map is later saved in the new DEPLOYED
     * ObjectUuidMapDbCache.
     */
    private void querySqliteFileForSIPseudoRules(String sqlitedb, Map<String, Map<String, String>> typeNameToUuidToNameMap) throws SQLException {
        logger.info("Constructing PseudoRule to Name mapping for SI - starts, sqliteFile=" + sqlitedb);

        // The connection is closed in the finally block below, whichever way the query ends.
        Connection connection = sqliteConnectionHandler.connect(sqlitedb);
        Statement statement = null;
        try {
            connection.setAutoCommit(true);
            statement = connection.createStatement();
            // Only the first column of the current row is used, as the query selects a single data
            // column.
            ResultSet rs = statement.executeQuery(QUERY_ACCESS_POLICY);
            String columnValue = rs.getString(1);
            // JsonPath reads the pseudoRules array as a list of maps, one per rule.
            final List<Map<String,Object>> pseudoRules = JsonPath.parse(columnValue)
                                         .read("$.securityIntelligence.pseudoRules");

            if (pseudoRules != null) {
                // get all existing type specific mapping
                Map<String, String> uuidToNameMap = typeNameToUuidToNameMap.get(SI_RULE_TYPE);
                if (uuidToNameMap == null) {
                    uuidToNameMap = new HashMap<>();
                    typeNameToUuidToNameMap.put(SI_RULE_TYPE, uuidToNameMap);
                }

                // Each rule's entries are scanned for the keys "id" and "name"; the id is turned
                // into a string with toString, so a numeric id 5 is stored as "5".
                for (int i = 0; i < pseudoRules.size(); i++) {
                    // pick the id and name entries of each pseudo rule
                    Map<String, Object> rule = pseudoRules.get(i);
                    Iterator entryItr = rule.entrySet().iterator();
                    String pseudoRuleid = null;
                    String ruleName = null;
                    while (entryItr.hasNext()) {
                        Map.Entry thisEntry = (Map.Entry) entryItr.next();
                        Object key = thisEntry.getKey();
                        if (key.equals("id")) {
                            pseudoRuleid = thisEntry.getValue().toString();
                        }

                        if (key.equals("name")) {
                            ruleName = (String) thisEntry.getValue();
                        }
                    }

                    // Pseudorule ids are assumed to be unique
                    uuidToNameMap.put(pseudoRuleid, ruleName);
                }
            }
        } finally {
            // Nested finally: the connection is closed even if closing the statement throws.
            try {
                if (statement != null) {
                    statement.close();
                }
            } finally {
                connection.close();
            }
        }
    }

    /**
     * Adds one deployed row to the per-type map, keyed by the class simple name and then by the
     * row's "uuid"; a repeated UUID keeps the last name read.
     */
    private void putConfigEntityToMap(Map<String, Object> objMap,
            Class<?> objectClz,
            Map<String, Map<String, String>> typeNameToUuidToNameMap) {
        String name = (String) objMap.get("name");
        String typeName = objectClz.getSimpleName();
        String uuid = (String) objMap.get("uuid");
        Map<String, String> uuidToNameMap = typeNameToUuidToNameMap.get(typeName);
        if (uuidToNameMap == null) {
            uuidToNameMap = new HashMap<>();
            typeNameToUuidToNameMap.put(typeName, uuidToNameMap);
        }
        uuidToNameMap.put(uuid, name);
    }

    /**
     * Rule-ID records are updated first and UUID-to-name records second; the two are independent.
     */
    private void updateDbCaches(Map<String, Map<String, String>> typeNameToUuidToNameMapDeployed,
            Map<Long, String> accessIdMapDeployed, Map<Long, String> tunnelIdMapDeployed,
            Map<Long, String> sslIdMapDeployed, Date now, RepositoryParam<?> repositoryParam) {
        updatePolicyIdDbCaches(accessIdMapDeployed, tunnelIdMapDeployed, sslIdMapDeployed, now, repositoryParam);
        updateUuidDbCaches(typeNameToUuidToNameMapDeployed, now, repositoryParam);
    }

    /**
     * Reads and purges the stored records with the rule-ID cutoff, demotes each previous DEPLOYED
     * record to HISTORIC and calls removeDuplicateEntries on it with the new maps. A record that
     * ends up empty is deleted; any other is updated. It then creates a new DEPLOYED record from
     * the given maps and reloads the in-memory rule-ID maps.
     */
    private void updatePolicyIdDbCaches(Map<Long, String> accessIdMapDeployed, Map<Long, String> tunnelIdMapDeployed, Map<Long, String> sslIdMapDeployed, Date now, RepositoryParam<?> repositoryParam) {
        long cutOffTime = now.getTime() -
                        getHistoricRuleIdRetentionMilliSeconds();
        List<PolicyRuleIdMapDbCache> deployedCaches =
                        new ArrayList<PolicyRuleIdMapDbCache>(1);
        List<PolicyRuleIdMapDbCache> historicCaches =
                        new ArrayList<PolicyRuleIdMapDbCache>();
        List<PolicyRuleIdMapDbCache> deletedHistoricCaches =
                new ArrayList<PolicyRuleIdMapDbCache>();
        readAndPurgeDbCaches(PolicyRuleIdMapDbCache.class, null,
                        deployedCaches, historicCaches, deletedHistoricCaches, cutOffTime, repositoryParam);

        List<PolicyRuleIdMapDbCache> cleanDeployedCaches =
                        new ArrayList<PolicyRuleIdMapDbCache>(deployedCaches.size());
        // Demoted records take the current time as their timestamp, so their retention counts from
        // this deployment.
        for (PolicyRuleIdMapDbCache deployedCache : deployedCaches) {
            deployedCache.setState(DbCacheEntityBase.DbCacheState.HISTORIC);
            deployedCache.setTimestamp(now.getTime());
            deployedCache.removeDuplicateEntries(accessIdMapDeployed, tunnelIdMapDeployed, sslIdMapDeployed);
            // Only non-empty demoted records are kept, both in storage and in the reload list
            // below.
            if (deployedCache.isEmpty()) {
                logger.info("Previous DEPLOYED PolicyRuleIdMapDbCache is " +
                                "empty, deleting it, uuid={}",
                                deployedCache.getUuid());
                managementEntityRepository.delete(PolicyRuleIdMapDbCache.class,
                                deployedCache.getUuid(), repositoryParam);
            } else {
                managementEntityRepository.update(PolicyRuleIdMapDbCache.class,
                                deployedCache, repositoryParam);
                cleanDeployedCaches.add(deployedCache);
            }
        }

        PolicyRuleIdMapDbCache newCache = new PolicyRuleIdMapDbCache();
        newCache.setState(DbCacheEntityBase.DbCacheState.DEPLOYED);
        newCache.setTimestamp(now.getTime());
        // Entries are stored as "ruleId<TAB>uuid" strings, for example "42" then a tab then the
        // rule UUID.
        List<String> accessIdEntries = new ArrayList<>(accessIdMapDeployed.size());
        for (Long key: accessIdMapDeployed.keySet()) {
            accessIdEntries.add(key + "\t" + accessIdMapDeployed.get(key));
        }
        newCache.setAccessRuleIdToRuleUuidMapEntries(accessIdEntries);

        List<String> tunnelIdEntries = new ArrayList<>(tunnelIdMapDeployed.size());
        for (Long key: tunnelIdMapDeployed.keySet()) {
            tunnelIdEntries.add(key + "\t" + tunnelIdMapDeployed.get(key));
        }
        newCache.setTunnelRuleIdToRuleUuidMapEntries(tunnelIdEntries);

        List<String> sslIdEntries = new ArrayList<>(sslIdMapDeployed.size());
        for (Long key: sslIdMapDeployed.keySet()) {
            sslIdEntries.add(key + "\t" + sslIdMapDeployed.get(key));
        }
        newCache.setSslRuleIdToRuleUuidMapEntries(sslIdEntries);

        // The new record is created after the old ones are demoted, so a later load finds it as
        // the deployed record.
        managementEntityRepository.create(PolicyRuleIdMapDbCache.class, newCache, repositoryParam);

        List<PolicyRuleIdMapDbCache> newDeployedCaches =
                        new ArrayList<PolicyRuleIdMapDbCache>(1);
        newDeployedCaches.add(newCache);
        // Capacity covers all old deployed records, though only the kept ones are added.
        List<PolicyRuleIdMapDbCache> newHistoricCaches =
                        new ArrayList<PolicyRuleIdMapDbCache>(
                                        historicCaches.size() + deployedCaches.size());
        newHistoricCaches.addAll(historicCaches);
        newHistoricCaches.addAll(cleanDeployedCaches);
        // Reloads from the lists held here rather than reading the records back from storage.
        loadFromPolicyIdDbCacheObjects(newDeployedCaches, newHistoricCaches);
    }

    /**
     * Same steps as updatePolicyIdDbCaches, applied to ObjectUuidMapDbCache with the object-UUID
     * cutoff and without collecting deleted records.
     */
    @SuppressWarnings("unchecked")
    private void updateUuidDbCaches(Map<String, Map<String, String>> typeNameToUuidToNameMapDeployed,
                    Date now, RepositoryParam<?>  repositoryParam) {
        long cutOffTime = now.getTime() -
                        getHistoricObjectUuidRetentionMilliSeconds();
        List<ObjectUuidMapDbCache> deployedCaches =
                        new ArrayList<ObjectUuidMapDbCache>(1);
        List<ObjectUuidMapDbCache> historicCaches =
                        new ArrayList<ObjectUuidMapDbCache>();
        readAndPurgeDbCaches(ObjectUuidMapDbCache.class, null,
                        deployedCaches, historicCaches, null, cutOffTime, repositoryParam);

        List<ObjectUuidMapDbCache> cleanDeployedCaches =
                        new ArrayList<ObjectUuidMapDbCache>(deployedCaches.size());
        for (ObjectUuidMapDbCache deployedCache : deployedCaches) {
            deployedCache.setState(DbCacheEntityBase.DbCacheState.HISTORIC);
            deployedCache.setTimestamp(now.getTime());
            // removeDuplicateEntries is called with the fresh per-type map, the same map stored
            // whole in the new record below.
            deployedCache.removeDuplicateEntries(typeNameToUuidToNameMapDeployed);
            if (deployedCache.isEmpty()) {
                logger.info("The previous DEPLOYED ObjectUuidMapDbCache is " +
                                "empty, delete it, uuid={}",
                                deployedCache.getUuid());
                managementEntityRepository.delete(ObjectUuidMapDbCache.class,
                                deployedCache.getUuid(), repositoryParam);
            } else {
                managementEntityRepository.update(ObjectUuidMapDbCache.class,
                                deployedCache, repositoryParam);
                cleanDeployedCaches.add(deployedCache);
            }
        }

        // The new DEPLOYED record stores the per-type map built from the deployed rows, including
        // any "SIRule" pseudo-rule entries.
        ObjectUuidMapDbCache newCache = new ObjectUuidMapDbCache();
        newCache.setState(DbCacheEntityBase.DbCacheState.DEPLOYED);
        newCache.setTimestamp(now.getTime());
        newCache.setTypeUuidToNameMap(typeNameToUuidToNameMapDeployed);
        managementEntityRepository.create(ObjectUuidMapDbCache.class, newCache, repositoryParam);

        List<ObjectUuidMapDbCache> newDeployedCaches =
                        new ArrayList<ObjectUuidMapDbCache>(1);
        newDeployedCaches.add(newCache);
        List<ObjectUuidMapDbCache> newHistoricCaches =
                        new ArrayList<ObjectUuidMapDbCache>(
                                        historicCaches.size() + deployedCaches.size());
        newHistoricCaches.addAll(historicCaches);
        newHistoricCaches.addAll(cleanDeployedCaches);
        // This reload also adds the fixed defaults and intrusion policies and refreshes the
        // intrusion data from sruRepository.
        loadFromUuidToNameDbCacheObjects(newDeployedCaches, newHistoricCaches);
    }

    /**
     * get SRU rule message for given sid, gid
     *
     * @param sidLong rule sid
     * @param gidLong rule gid
     * @return rule message or null if not found
     */
    public String getIntrusionRuleMessage(Long sidLong, Long gidLong) {
        // Both values are turned into ints before formatting, so sid 1000 and gid 1 build the key
        // "1000:1". An unknown pair returns null.
        Integer sid = sidLong.intValue();
        Integer gid = gidLong.intValue();
        return intrusionRuleSidGidRevisionToMessageMap.get(String.format(INTRUSION_RULE_HASH_KEY, sid, gid));
    }

    /**
     * Returns null for an ordinal absent from the last map loaded.
     */
    public String getIPSRuleClassificationDesc(Integer ordinal) {
        return ipsRuleClassificationOrdinalToDescMap.get(ordinal);
    }
}
