/*
 * Collects flowbit references found while rules are imported and writes them to the database in
 * one pass. Callers queue gid:sid, flowbit name and state with addToCache, which stores them in a
 * SQLite-backed list in the sru temp folder, and record each rule's gid:sid to UUID mapping with
 * addToGidSidUuidMapCache. processCache then maps each queued entry to a rule UUID and node id,
 * creates flowbit names not yet stored, drops the old flowbit links of every touched rule, writes
 * the new links in batches, removes flowbits left without rules and resets both caches. Every
 * queued gid:sid needs a mapping before processCache runs, or it throws.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.FlowBitService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.sru.parser.models.FlowBitData;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.utils.SqliteBackedList;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FlowBitProcessor {

    /**
     * 5 * 60 * 1000 = 300000 ms, the write lock timeout on processCache.
     */
    private static final long FLOWBIT_UPDATE_TIMEOUT = 5L * 60L * 1000L; // 5 minutes in ms
    private static final Logger LOGGER = LoggerFactory.getLogger(FlowBitProcessor.class);

    private final FlowBitService flowBitService;
    private final IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;
    /**
     * Defaults to 500; it is passed as the third argument to each SqliteBackedList and is also the
     * number of links sent per addFlowBitRuleRelation call.
     */
    private final int FLOW_BIT_BATCH_COUNT;
    private final String sruTmpPath;
    /**
     * Not final because clearCache replaces it with a new list on the same file.
     */
    private SqliteBackedList<FlowBitCache> sqliteBackedFlowBitCacheList;
    private final File flowBitCacheDb;

    /*
     gidSidToUuidCache: gid:sid to uuid cache. We need this to find node id.
     */
    private Map<String, String> gidSidToUuidCache = new HashMap<>();

    @Autowired
    public FlowBitProcessor(FlowBitService flowBitService, IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache,
                            @Value("${sruImporter.flowbitPage.size:500}") int FLOW_BIT_BATCH_COUNT,
                            @Value("${sru.tmpDir:/ngfw/var/cisco/ngfwWebUi/sru-tmp}") String sruTmpPath) {
        this.flowBitService = flowBitService;
        this.intrusionRuleUuidToIdCache = intrusionRuleUuidToIdCache;
        this.FLOW_BIT_BATCH_COUNT = FLOW_BIT_BATCH_COUNT;
        this.sruTmpPath = sruTmpPath;

        File sruTmpDir = new File(this.sruTmpPath);
        if(!sruTmpDir.exists()) {
            // mkdir creates only the last folder of the path, so the parent of sruTmpPath must
            // already exist or construction fails.
            boolean success = sruTmpDir.mkdir();
            if (!success) {
                LOGGER.error("failed to create sru temp dir at {}", sruTmpPath);
                throw new ApplicationException("GENERAL.unknownError");
            }
        }

        this.flowBitCacheDb = new File(sruTmpDir, "flowBitCache.db");
        // A cache file left from an earlier run is deleted so the new list starts empty; if it
        // cannot be deleted, construction fails.
        if (this.flowBitCacheDb.exists()) {
            boolean success = NGFWFileUtils.deleteQuietly(this.flowBitCacheDb);
            if (!success) {
                LOGGER.error("failed to delete previous flowBitCache at {}", this.flowBitCacheDb);
                throw new ApplicationException("GENERAL.unknownError");
            }
        }

        sqliteBackedFlowBitCacheList = new SqliteBackedList<>(this.flowBitCacheDb, true, FLOW_BIT_BATCH_COUNT);
    }

    /**
     * A SQLException from destroy is only logged; the list is then rebuilt on the same file and
     * the gid:sid map replaced, leaving the processor ready for the next import.
     */
    public void clearCache() {
        try {
            sqliteBackedFlowBitCacheList.destroy();
        } catch(SQLException e) {
            LOGGER.error("error when destroying flowBitCacheList", e);
        }

        sqliteBackedFlowBitCacheList = new SqliteBackedList<>(flowBitCacheDb, true, FLOW_BIT_BATCH_COUNT);
        gidSidToUuidCache = new HashMap<>();
    }


    /**
     * gid and sid must not be null, since toString is called on them; the key comes from the same
     * getRuleNameFromGidSid helper used for the UUID map, so both caches use matching keys.
     */
    public void addToCache(Integer gid, Integer sid, String flowbitName, FlowBitState state) {
        FlowBitCache cache = new FlowBitCache();
        cache.setGidSid(IntrusionPolicyUtils.getRuleNameFromGidSid(gid.toString(), sid.toString()));
        cache.setFlowbitName(flowbitName);
        cache.setState(state);
        sqliteBackedFlowBitCacheList.add(cache);
    }

    public void addToGidSidUuidMapCache(Integer gid, Integer sid, String uuid) {
        // Any null argument makes the call a no-op, so a flowbit queued for that gid:sid later
        // makes processCache throw.
        if(null == gid || null == sid || null == uuid) {
            return;
        }
        gidSidToUuidCache.put(IntrusionPolicyUtils.getRuleNameFromGidSid(gid.toString(), sid.toString()), uuid);
    }

    @WriteLock(timeout = FLOWBIT_UPDATE_TIMEOUT)
    public void processCache() {
        LOGGER.info("Objects in cache: " + sqliteBackedFlowBitCacheList.size());

        //create a set that contains all unique flowbits that found in intrusionRules
        Set<String> flowBitNameSet = new HashSet<>();

        //flowbit names have to be unique, so we create a list for existing flowbit names, so that we
        // don't create ones that exist already in DB.
        ServiceParam param = new ServiceParam();
        // Names already in the database are read once so that only unseen names are created.
        List<String> flowBitNamesFromDB = flowBitService.getAllFlowBitsName(param);

        //create a list for nodeIdList so it removes all the flowbits that related to these rules
        List<Long> updatedRuleNodeIds = new ArrayList< >();

        // A second temp file holds the resolved links; one left from an earlier run is deleted
        // first.
        File flowBitDataDb = new File(sruTmpPath, "flowBitDataDb.db");
        if (flowBitDataDb.exists()) {
            boolean success = NGFWFileUtils.deleteQuietly(flowBitDataDb);
            if (!success) {
                LOGGER.error("failed to delete previous flowBitData at {}", flowBitDataDb);
                throw new ApplicationException("GENERAL.unknownError");
            }
        }

        SqliteBackedList<FlowBitData> sqliteBackedFlowBitDataList = new SqliteBackedList<>(flowBitDataDb,
                true, FLOW_BIT_BATCH_COUNT);
        String ruleUuid;
        Long nodeId;

        if(!sqliteBackedFlowBitCacheList.isReadOnlyMode()) {
            sqliteBackedFlowBitCacheList.enterReadOnlyMode();
        }
        for(FlowBitCache fbc : sqliteBackedFlowBitCacheList) {
            // An unmapped gid:sid throws VAL.invalidNodeId before anything has been written to the
            // database.
            ruleUuid = this.gidSidToUuidCache.get(fbc.getGidSid());
            if(null == ruleUuid) {
                LOGGER.error("Unable to find an IntrusionRule with gidsid "+ fbc.getGidSid());
                throw new ApplicationException("VAL.invalidNodeId");
            }

            nodeId = this.intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(ruleUuid);
            if(nodeId == null){
                LOGGER.error("Unable to find an IntrusionRule with UUID "+ ruleUuid);
                throw new ApplicationException("VAL.invalidNodeId");
            } else {
                // Added once per queued entry, so a rule with three flowbits appears three times;
                // the list is not deduplicated.
                updatedRuleNodeIds.add(nodeId); //here we prepare a list for nodes that nodes that we need to remove flowbits from
            }

            String flowBitName = fbc.getFlowbitName();

            if(flowBitName == null){
                // With a null name the rule's node id has already been recorded, so its old
                // flowbit links are still removed but no new link is written.
                continue; //move on to the next gid:sid
            }

            // Example: the database holds a and the entries name a, b and b; only b is created,
            // once, while all three entries still get a link.
            if(false == flowBitNamesFromDB.contains(flowBitName) && false == flowBitNameSet.contains(flowBitName)) {
                //Lets add new flow bit to set and update flow bit table to add this flow bit.
                flowBitNameSet.add(flowBitName);
            }
            //preparing for adding the flowbit/rule to database
            sqliteBackedFlowBitDataList.add(new FlowBitData(flowBitName, fbc.getState(), ruleUuid));
        }

        // converting the set to a list of FlowBit objects so we can save them to db
        List<FlowBit> newFlowBitList = new ArrayList<>(flowBitNameSet.size());
        for(String flowBitName : flowBitNameSet) {
            FlowBit newObj = new FlowBit();
            newObj.setName(flowBitName);
            newFlowBitList.add(newObj);
        }

        LOGGER.info("Saving Flowbit objects. Count: " + newFlowBitList.size());
        flowBitService.create(newFlowBitList, param);

        //we need to remove flowbits associated to the nodes in updatedRuleNodeIds
        flowBitService.deleteFlowbitsFromRuleById(updatedRuleNodeIds);

        // The old links of all touched rules were removed just above, so the links written next
        // replace them rather than add to them.
        LOGGER.info("Saving Flowbits -> Rule relations.");

        List<FlowBitData> flowBitDataBatch = new ArrayList<>();
        if(!sqliteBackedFlowBitDataList.isReadOnlyMode()) {
            sqliteBackedFlowBitDataList.enterReadOnlyMode();
        }
        for(FlowBitData fbd : sqliteBackedFlowBitDataList) {
            flowBitDataBatch.add(fbd);
            // With a batch size of 500 and 1234 links, the loop sends 500 and 500 and the final
            // call below sends the remaining 234.
            if(flowBitDataBatch.size() >= FLOW_BIT_BATCH_COUNT) {
                flowBitService.addFlowBitRuleRelation(flowBitDataBatch, param);
                flowBitDataBatch.clear();
            }
        }
        if(flowBitDataBatch.size() > 0) {
            flowBitService.addFlowBitRuleRelation(flowBitDataBatch, param);
            flowBitDataBatch.clear();
        }

        try {
            // The links temp file is dropped once written; a failure here is logged without its
            // exception.
            sqliteBackedFlowBitDataList.destroy();
        } catch(SQLException e) {
            LOGGER.error("error when destroying sqliteBackedFlowBitData");
        }
        // now that our corresponding IntrusionRules have been updated with new flowbits,
        // delete all flowbits not associated with any rules
        flowBitService.deleteOrphanedFlowBits();

        // Resets both caches so the next import starts from empty.
        clearCache();
    }
}
