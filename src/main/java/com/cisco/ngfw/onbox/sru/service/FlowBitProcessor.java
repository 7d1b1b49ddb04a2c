/*
 * Collects flowbit usages of intrusion rules during an import and writes them in one pass. Callers
 * fill two instance-level caches: entries of rule key, flowbit name and state through addToCache,
 * and rule key to UUID through addToGidSidUuidMapCache. Both must be complete before processCache
 * runs. processCache resolves each entry to a rule node, creates unknown flowbit names, replaces
 * the flowbit relations of every touched rule in batches, deletes orphaned flowbits and then
 * empties both caches.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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

    private final long FLOWBIT_UPDATE_TIMEOUT = 300000l; 

    private static Logger logger = LoggerFactory.getLogger(FlowBitProcessor.class);

    /**
     * Batch size for relation writes. The injected property value replaces the 500 initializer
     * after construction.
     */
    @Value("${sruImporter.flowbitPage.size}")
    int FLOW_BIT_BATCH_COUNT = 500;

    @Autowired
    FlowBitService flowBitService;

    @Autowired
    IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;

    // Cache to store Flowbit objects before they are written to DB
    private List<FlowBitCache> flowBitCacheList = new ArrayList<FlowBitCache>();
    // Cache Map to store gidsid as key and uuid as values
    private Map<String, String> gidSidToUuidCache = new HashMap<String, String>();

    /**
     * Swaps in fresh collections. processCache calls this only after all its writes return, so a
     * failed run leaves the caches filled.
     */
    public void clearCache() {

        flowBitCacheList = new ArrayList<FlowBitCache>();
        gidSidToUuidCache = new HashMap<String, String>();
    }

    
    /**
     * The key is built with the same getRuleNameFromGidSid call as in addToGidSidUuidMapCache, so
     * processCache can join the two caches. A null flowbitName is kept (see processCache).
     */
    public void addToCache(Integer gid, Integer sid, String flowbitName, FlowBitState state) {
        FlowBitCache cache = new FlowBitCache();
        cache.setGidSid(IntrusionPolicyUtils.getRuleNameFromGidSid(gid.toString(), sid.toString()));
        cache.setFlowbitName(flowbitName);
        cache.setState(state);

        flowBitCacheList.add(cache);
    }

    
    public void addToGidSidUuidMapCache(Integer gid, Integer sid, String uuid) {
        // Incomplete triples are dropped silently; a later addToCache entry for that rule then
        // makes processCache throw.
        if (null != gid && null != sid && null != uuid) {
            gidSidToUuidCache.put(IntrusionPolicyUtils.getRuleNameFromGidSid(gid.toString(), sid.toString()), uuid);
        }
    }

    @WriteLock(timeout = FLOWBIT_UPDATE_TIMEOUT)
    public void processCache() {

        logger.info("Objects in cache: " + flowBitCacheList.size());

        // Create set of flowbitnames which are not currently present in DB. Used to create
        // FlowBit objects, which are then used to create relations with rules.
        Set<String> flowBitNameSet = new HashSet<String>();
        ServiceParam param = new ServiceParam();
        // Fetch all flowbit names currently present in DB
        List<String> flowBitNamesFromDB = flowBitService.getAllFlowBitsName(param);

        // List to store node ids of rules with flowbit relations
        List<Long> updatedRuleNodeIds = new ArrayList<Long>();

        // Batches start lazily at the top of the loop, so no empty trailing batch appears. With
        // size 500 and 1200 named entries the batches are 500, 500 and 200. Because the first
        // batch is registered up front, an empty cache still yields one empty batch.
        List<FlowBitData> flowBitDataList = new ArrayList<>(FLOW_BIT_BATCH_COUNT);
        List<List<FlowBitData>> batchedLists = new ArrayList<>();
        batchedLists.add(flowBitDataList);

        for (FlowBitCache cache : flowBitCacheList) {

            if (FLOW_BIT_BATCH_COUNT == flowBitDataList.size()) {
                flowBitDataList = new ArrayList<>(FLOW_BIT_BATCH_COUNT);
                batchedLists.add(flowBitDataList);
            } 

            String ruleUuid = gidSidToUuidCache.get(cache.getGidSid());
            if (null == ruleUuid) {
                logger.error(
                        "Unable to find an IntrusionRule with gidsid " + cache.getGidSid());
               // Any unresolved entry aborts the run before anything is written, and the caches
               // are not cleared.
               throw new ApplicationException("VAL.invalidNodeId",
                            new String[] {});
            }

            Long nodeId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(ruleUuid);
            if (nodeId == null) {
                logger.error(
                        "Unable to find an IntrusionRule with UUID " + ruleUuid);
               throw new ApplicationException("VAL.invalidNodeId",
                            new String[] {});
            }
            // Recorded before the null-name check, so an entry without a flowbit name still has
            // its rule's existing relations deleted below while adding none.
            updatedRuleNodeIds.add(nodeId);

            String flowBitName = cache.getFlowbitName();
            if (flowBitName == null) {
                continue;
            }

            // If flowbit is not existing in DB and also not present in currently created list
            if (false == flowBitNamesFromDB.contains(flowBitName)
                    && false == flowBitNameSet.contains(flowBitName)) {
                flowBitNameSet.add(flowBitName);
            }

            flowBitDataList.add(new FlowBitData(flowBitName, cache.getState(), ruleUuid));
        }

        // Convert Set to List
        List<FlowBit> newFlowBitList = new ArrayList<FlowBit>(flowBitNameSet.size());
        for (String flowBitName : flowBitNameSet) {
            FlowBit newObj = new FlowBit();
            newObj.setName(flowBitName);
            newFlowBitList.add(newObj);
        }

        logger.info("Saving Flowbit objects. Count: " + newFlowBitList.size());
        // Created before the relation batches, whose FlowBitData refer to flowbits by name.
        flowBitService.create(newFlowBitList, param);

        // Delete flowbit-rule relation for all the rules being updated
        // Remember that the updatedRuleNodeIds may have duplicates.
        // But it is passed directly. (It is ok to have duplicates).
        flowBitService.deleteFlowbitsFromRuleById(updatedRuleNodeIds);

        logger.info("Saving Flowbits -> Rule relations.");
        // Create flowbit-rule relation objects
        for (List<FlowBitData> flowBitBatch : batchedLists) 
        {
           // Each batch is a separate call made after the old relations of all touched rules were
           // deleted, so the resulting relations reflect only the cache.
           flowBitService.addFlowBitRuleRelation(flowBitBatch, param);
        }

        // delete orphaned flowbits
        flowBitService.deleteOrphanedFlowBits();

        clearCache();
    }

    /**
     * Plain holder for one addToCache call, joined to a rule UUID through gidSid in processCache.
     */
    private class FlowBitCache {

        private String gidSid;
        private String flowbitName;
        private FlowBitState state;

        public String getGidSid() {
            return gidSid;
        }
        public void setGidSid(String gidSid) {
            this.gidSid = gidSid;
        }
        public String getFlowbitName() {
            return flowbitName;
        }
        public void setFlowbitName(String flowbitName) {
            this.flowbitName = flowbitName;
        }
        public FlowBitState getState() {
            return state;
        }
        public void setState(FlowBitState state) {
            this.state = state;
        }
    }
}
