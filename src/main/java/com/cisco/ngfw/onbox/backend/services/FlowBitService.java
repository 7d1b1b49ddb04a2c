/*
 * Manages flow bits and their links to intrusion rules, delegating storage to the flow bit
 * repository. Creating relations needs two lookups first: flow bit names are resolved to ids
 * through one repository map, and rule UUIDs to rule node ids through a shared cache. Both the
 * flow bits and the rules must therefore already be known before addFlowBitRuleRelation is called.
 * Create and relation calls take the write lock; reads and deletes do not.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.FlowBitRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.models.sru.relations.FlowBitRuleRelation;
import com.cisco.ngfw.onbox.sru.parser.models.FlowBitData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class FlowBitService {

    /**
     * A 60000 ms write-lock limit, the same value IntrusionRuleService uses.
     */
    private final long DB_WRITE_TIMEOUT_MSECS = 60 * 1000L;
    private static Logger logger = LoggerFactory.getLogger( FlowBitService.class );
    
    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;
    
    @Autowired
    FlowBitRepository flowBitRepository;
    
    /**
     * Source of rule node ids for relation creation; a UUID it cannot resolve aborts
     * addFlowBitRuleRelation.
     */
    @Autowired
    IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public FlowBit create(FlowBit newObject, ServiceParam param) {
        FlowBit result = flowBitRepository.create(newObject, (RepositoryParam) param);
        return result;
    }
    
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public Iterable<FlowBit> create(Iterable<FlowBit> newObjects, ServiceParam param) {
    	Iterable<FlowBit> results = flowBitRepository.create(newObjects, (RepositoryParam) param);
        return results;
    }
    
    public List<String> getAllFlowBitsName(ServiceParam param) {
    	List<String> results = flowBitRepository.getAllFlowBitsName((RepositoryParam) param);
    	return results;
    }

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
	public List<FlowBitRuleRelation> addFlowBitRuleRelation(List<FlowBitData> flowBitDataList, ServiceParam param) {
		// Fetched once per call, so every entry is matched against the same name-to-id map.
		Map<String, Long> flowBitNameToIdMap = flowBitRepository.getFlowBitNameToIdMap((RepositoryParam) param);
		String ruleUuid;
        Long ruleId;
        List<FlowBitRuleRelation> relations = new ArrayList<FlowBitRuleRelation>(flowBitDataList.size());
        for (FlowBitData flowBitData : flowBitDataList) {
            Long flowBitId = flowBitNameToIdMap.get(flowBitData.getName());
            // Entries that name an unknown flow bit are skipped without logging, while an unknown
            // rule UUID below aborts the whole call.
            if (null == flowBitId) {
                continue;
            }
            ruleUuid = flowBitData.getRuleUuid();
            ruleId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(ruleUuid);
            // A missing rule throws an ApplicationException with no arguments. Relations for
            // earlier entries in this call have already been passed to the repository by then.
            if (null == ruleId) {
                logger.error("Unable to find rule UUID for " + ruleUuid);
                throw new ApplicationException("VAL.invalidNodeId", new String[0]);
            }   
            FlowBitState state = flowBitData.getState();
            // The list is replaced by each call's result. The method therefore returns what the
            // last createFlowBitRuleRelation call gave, or the empty presized list when every
            // entry was skipped.
            relations = flowBitRepository.createFlowBitRuleRelation(flowBitId, ruleId, state);
        }
		return relations;
	}
	
	/**
	 * Removes the flow bit links of the given rule node ids; no write lock is taken here.
	 */
	public void deleteFlowbitsFromRuleById(List<Long> ruleNodeIds) {
		flowBitRepository.deleteFlowBitsFromRuleById( ruleNodeIds );
    }

	public void deleteOrphanedFlowBits() {
        flowBitRepository.deleteOrphanedFlowBits();
    }

}
