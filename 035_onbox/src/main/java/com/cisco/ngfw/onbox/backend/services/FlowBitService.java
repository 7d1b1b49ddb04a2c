/*
 * Persists flow bits and links them to intrusion rules. Creation and name listing pass straight to
 * FlowBitRepository. Linking resolves the flow-bit name and the rule UUID to ids before each
 * relation row is written. Each ServiceParam is cast to RepositoryParam, so callers must pass an
 * object of that type or get a ClassCastException. Because of the class-level @Transactional,
 * every public method runs in a Spring transaction.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.FlowBitRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.sru.parser.models.FlowBitData;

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
     * 60000 ms, one minute: the lock timeout shared by the three write-locked methods.
     */
    private static final long DB_WRITE_TIMEOUT_MSECS = 60000;
    private static final Logger LOGGER = LoggerFactory.getLogger(FlowBitService.class);
    private final FlowBitRepository flowBitRepository;
    private final IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;

    @Autowired
    public FlowBitService(final FlowBitRepository flowBitRepository, final IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache) {
        this.flowBitRepository = flowBitRepository;
        this.intrusionRuleUuidToIdCache = intrusionRuleUuidToIdCache;
    }

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public FlowBit create(final FlowBit newObject, final ServiceParam param) {
        return flowBitRepository.create(newObject, (RepositoryParam) param);
    }

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public Iterable<FlowBit> create(final Iterable<FlowBit> newObjects,
                                    final ServiceParam param) {
        Iterable<FlowBit> results = flowBitRepository.create(newObjects, (RepositoryParam) param);
        return results;
    }

    public List<String> getAllFlowBitsName(final ServiceParam param) {
        List<String> results = flowBitRepository.getAllFlowBitsName((RepositoryParam) param);
        return results;
    }

    /**
     * Reads the whole name-to-id map once, then handles each entry in list order. For example,
     * with entries A and B where only A's name is stored, one relation is written for A and B is
     * skipped. A rule UUID missing from the cache stops the loop with VAL.invalidNodeId. Relations
     * already written for earlier entries are not removed by this method.
     */
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void addFlowBitRuleRelation(final List<FlowBitData> flowBitDataList, final ServiceParam param) {
        LOGGER.info("adding rule relations for {} flowBits", flowBitDataList.size());
        Map<String, Long> flowBitNameToIdMap = flowBitRepository.getFlowBitNameToIdMap((RepositoryParam) param);
        for (FlowBitData flowBitData : flowBitDataList) {
            Long flowBitId = flowBitNameToIdMap.get(flowBitData.getName());
            // A flow-bit name that is not stored is skipped without logging.
            if (null == flowBitId) {
                continue;
            }
            String ruleUuid = flowBitData.getRuleUuid();
            Long ruleId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(ruleUuid);
            // An unknown rule UUID is fatal, unlike an unknown flow-bit name.
            if (null == ruleId) {
                LOGGER.error("Unable to find rule UUID for " + ruleUuid);
                throw new ApplicationException("VAL.invalidNodeId");
            }
            FlowBitState state = flowBitData.getState();
            flowBitRepository.createFlowBitRuleRelation(flowBitId, ruleId, state);
        }
    }

    /**
     * Delegates under the class-level transaction only, without the write lock.
     */
    public void deleteFlowbitsFromRuleById(List<Long> ruleNodeIds) {
        flowBitRepository.deleteFlowBitsFromRuleById(ruleNodeIds);
    }

    public void deleteOrphanedFlowBits() {
        flowBitRepository.deleteOrphanedFlowBits();
    }
}
