/*
 * Service over IntrusionRuleRepository. A single create or update is first checked by
 * IntrusionRuleValidator and rejected with all of its messages if any are found. Bulk create and
 * deletes go straight to the repository. Methods taking a ServiceParam that change data hold a
 * write lock with a one-minute timeout. Reads run in read-only transactions. The cleanup methods
 * that take only ids or an update type run in transactions without the lock. Each ServiceParam is
 * cast to RepositoryParam.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.IntrusionRuleValidator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class IntrusionRuleService {
    /**
     * 60 * 1000 = 60000 ms. As a final field with a constant initializer it counts as a
     * compile-time constant, which is what lets the annotations below use it even though it is not
     * static.
     */
    private final long DB_WRITE_TIMEOUT_MSECS = 60*1000;

    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;

    @Autowired
    IntrusionRuleValidator intrusionRuleValidator;

    /**
     * Validates with ActionType.CREATE and a null third argument. Any non-empty message list
     * aborts before the repository is touched.
     */
    @Transactional
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public IntrusionRule create(@NotNull IntrusionRule newObject, @NotNull ServiceParam param) throws NGFWApplicationException {
        List<MessageData> messageData = intrusionRuleValidator.validateCreate(ActionType.CREATE, newObject, null);
        if (CollectionUtils.isNotEmpty(messageData)){
            throw new ApplicationException(messageData);
        }
        return intrusionRuleRepository.create(newObject, (RepositoryParam) param);
    }

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void create(@NotNull List<IntrusionRule> newObjects, @NotNull ServiceParam param) throws NGFWApplicationException {
        // bulk create is not validated
        intrusionRuleRepository.create(newObjects, (RepositoryParam) param);
    }

    /**
     * Same validate-then-write order as create, using validateUpdate with ActionType.EDIT.
     */
    @Transactional
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public IntrusionRule update(@NotNull IntrusionRule updObject, @NotNull ServiceParam param) throws NGFWApplicationException {
        List<MessageData> messageData = intrusionRuleValidator.validateUpdate(ActionType.EDIT, updObject, null);
        if (CollectionUtils.isNotEmpty(messageData)){
            throw new ApplicationException(messageData);
        }
        return intrusionRuleRepository.update(updObject, (RepositoryParam) param);
    }

    /**
     * Removes by numeric node id, whereas delete below takes the UUID. Neither runs the validator.
     */
    @Transactional
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void deleteByNodeId(@NotNull Long delNodeId, @NotNull ServiceParam param) throws NGFWApplicationException {
        intrusionRuleRepository.deleteByNodeId(delNodeId, (RepositoryParam) param);
    }

    @Transactional
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void delete(@NotEmpty String delUuid, @NotNull ServiceParam param) throws NGFWApplicationException {
        intrusionRuleRepository.delete(delUuid, (RepositoryParam) param);
    }

    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAll(@NotNull ServiceParam param){
        return intrusionRuleRepository.getAll((RepositoryParam) param);
    }

    @Transactional(readOnly = true)
    public IntrusionRule getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam param){
        return intrusionRuleRepository.getObjectByUuid(uuid, (RepositoryParam) param);
    }

    /**
     * Read-only lookup that returns the repository's String-keyed map for the given SRUUpdateType
     * unchanged.
     */
    @Transactional(readOnly = true)
    public Map<String, IntrusionRuleInfo> populateRuleInfoSet(SRUUpdateType updateType) {
        return intrusionRuleRepository.populateRuleInfoSet(updateType);
    }

    /**
     * The methods from here down take no ServiceParam and no lock. Under Spring's default
     * propagation, each joins the caller's transaction or starts its own.
     */
    @Transactional
    public void deleteRuleAndRelations(List<Long> ruleNodeIds) {
        intrusionRuleRepository.deleteRuleAndRelations(ruleNodeIds);
    }

    @Transactional
    public void deleteAllFlowBits() {
        intrusionRuleRepository.deleteAllFlowBits();
    }

    /**
     * Returns the repository's boolean result unchanged.
     */
    @Transactional
    public boolean deleteAllNonOverriddenIntrusionRules() {
        return intrusionRuleRepository.deleteAllNonOverriddenIntrusionRules();
    }

    @Transactional
    public void resetRuleVersionsForDanglingRules() {
        intrusionRuleRepository.resetRuleVersionsForDanglingRules();
    }
}
