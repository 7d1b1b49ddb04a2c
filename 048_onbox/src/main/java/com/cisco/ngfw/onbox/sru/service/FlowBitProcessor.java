/*
 * Gathers flowbit references from intrusion rules and then writes them to the database in one
 * locked pass. Callers first fill the shared flowBitCacheList through addToCache, one entry per
 * rule and flowbit, and then call processCache. processCache resolves each rule's node id and
 * splits the entries into batches of FlowBitData. It creates any flowbit names the database lacks,
 * drops the old flowbit relations of every cached rule, adds the new relations batch by batch and
 * removes orphaned flowbits. The cache is cleared only when the whole pass succeeds.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.FlowBitService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.sru.parser.models.FlowBitData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Class to process FLOWBITS from a SRU package.
 */

@Component
public class FlowBitProcessor {

    // Lock timeout
    private final long FLOWBIT_UPDATE_TIMEOUT = 300 * 1000; // 5 mins

    /**
     * Logger.
     */
    private static Logger logger = LoggerFactory.getLogger(FlowBitProcessor.class);


    /**
     * The injected property value replaces the 500 initializer. A negative value makes the
     * ArrayList constructors in processCache throw IllegalArgumentException.
     */
    @Value("${sruImporter.flowbitPage.size}")
    int FLOW_BIT_BATCH_COUNT = 500;
    /*
     * Repo and Service objects
     */
    @Autowired
    FlowBitService flowBitService;

    /**
     * Maps a rule UUID to its database node id, which deleteFlowbitsFromRuleById needs.
     */
    @Autowired
    IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;


    /**
     * Instance state of a singleton component, so entries added by any caller stay pending until
     * processCache or clearCache runs.
     */
    private List<FlowBitCache> flowBitCacheList = new ArrayList<>();


    public void clearCache(){
        flowBitCacheList.clear();;
    }

    /**
     * A null flowbitName is accepted. That rule still has its old flowbit relations deleted in
     * processCache, but no new relation is added for it.
     */
    public void addToCache(IntrusionRule rule, String flowbitName, FlowBitState state){
        FlowBitCache cache = new FlowBitCache();
        cache.setRule(rule);
        cache.setFlowbitName(flowbitName);
        cache.setState(state);
        flowBitCacheList.add(cache);

    }

    @WriteLock(timeout = FLOWBIT_UPDATE_TIMEOUT)
    public void processCache(){
        logger.info("Objects in cache: " + flowBitCacheList.size());
        Set<String> flowBitNameSet = new HashSet<>();
        ServiceParam param = new ServiceParam();
        // Names already stored, checked so that create is not asked to insert an existing flowbit
        // again.
        List<String> flowBitNamesFromDB = flowBitService.getAllFlowBitsName(param);
        List<Long> updatedRuleNodeIds = new ArrayList<>();
        // The first batch is registered before the loop, so an empty cache still yields one empty
        // batch and one addFlowBitRuleRelation call.
        List<FlowBitData> flowBitDataList = new ArrayList<>(FLOW_BIT_BATCH_COUNT);
        List<List<FlowBitData>> batchedLists = new ArrayList<>();
        batchedLists.add(flowBitDataList);
        for (FlowBitCache cache: flowBitCacheList){
            // The size check runs before the add, so a new list starts only when another entry
            // needs room. With 500 per batch, 1200 named entries give batches of 500, 500 and 200.
            if(FLOW_BIT_BATCH_COUNT == flowBitDataList.size()){
                flowBitDataList = new ArrayList<>(FLOW_BIT_BATCH_COUNT);
                batchedLists.add(flowBitDataList);
            }
            Long nodeId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(cache.getRule().getUuid());
            // The throw happens before any write, so nothing is saved and the cache keeps its
            // entries.
            if(nodeId == null){
                logger.error("Unable to find an IntrusionRule with UUID " + cache.getRule().getUuid());
                throw new ApplicationException("VAL.invalidNodeId");
            }
            // The id is recorded for every entry, including ones with a null name. A rule with
            // several flowbits is listed once per entry.
            updatedRuleNodeIds.add(intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(cache.getRule().getUuid()));
            String flowBitName = cache.getFlowbitName();
            if(flowBitName ==  null) {
                continue;
            }
            // The set keeps one copy of each new name. Three entries naming the same unknown
            // flowbit therefore create one FlowBit.
            if(false == flowBitNamesFromDB.contains(flowBitName) && false == flowBitNameSet.contains(flowBitName)) {
                flowBitNameSet.add(flowBitName);
            }
            // The relation carries the rule UUID, not the node id resolved above.
            flowBitDataList.add(new FlowBitData(flowBitName, cache.getState(), cache.getRule().getUuid()));
        }
        /* create only the flowbit objects whose names are not yet in the database */
        List<FlowBit> newFlowBitList = new ArrayList<>(flowBitNameSet.size());
        for (String flowBitName: flowBitNameSet){
            FlowBit newObj = new FlowBit();
            newObj.setName(flowBitName);
            newFlowBitList.add(newObj);
        }
        /* save Flowbit objects first, before creating FlowBit -> Rule relations */
        logger.info("Saving Flowbit objects. Count: " + newFlowBitList.size());
        // Called even when the list is empty.
        flowBitService.create(newFlowBitList, param);
        /* Delete Flowbit Rule relation for all the updated Rule Objects */
        flowBitService.deleteFlowbitsFromRuleById(updatedRuleNodeIds);
        logger.info("Saving Flowbits -> Rule relations.");
        // One service call per batch bounds how many relations each call handles.
        for(List<FlowBitData> flowBitBatch: batchedLists){
            flowBitService.addFlowBitRuleRelation(flowBitBatch, param);
        }
        // Runs after the old relations are deleted and the new ones are added, so it sees the
        // final set of relations.
        flowBitService.deleteOrphanedFlowBits();
        // Reached only when every earlier step returned normally.
        clearCache();
    }


    /**
     * One pending cache entry. It is an inner class, so each instance is tied to the enclosing
     * processor.
     */
    private class FlowBitCache {
        private IntrusionRule rule;
        private String flowbitName;
        private FlowBitState state;

        public IntrusionRule getRule() {
            return rule;
        }

        public void setRule(IntrusionRule rule) {
            this.rule = rule;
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
