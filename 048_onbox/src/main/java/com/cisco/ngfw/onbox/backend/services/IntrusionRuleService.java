/*
 * Wraps the intrusion rule repository, adding validation on single-rule create and update, and a
 * write lock of up to 60 seconds on create, update and the two delete methods. Single-rule create
 * and update run the validator first and throw an ApplicationException carrying all its messages
 * if any are returned. The batch create, the deletes and the maintenance helpers pass straight
 * through to the repository. Every public method runs in a Spring transaction because of the
 * class-level annotation.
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

import java.util.HashMap;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class IntrusionRuleService {

    private final long DB_WRITE_TIMEOUT_MSECS = 60 * 1000L;

    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;

    @Autowired
    IntrusionRuleValidator intrusionRuleValidator;

    /**
     * Validation uses ActionType.CREATE with a null third argument. The returned list is read with
     * size() directly, so the validator must return an empty list, not null, for a valid rule.
     */
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public IntrusionRule create(@NotNull IntrusionRule newObject, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        List<MessageData> messageData = intrusionRuleValidator.validateCreate(ActionType.CREATE, newObject, null);
        if (messageData.size() != 0) {
            throw new ApplicationException(messageData);
        }
        IntrusionRule result = intrusionRuleRepository.create(newObject, (RepositoryParam) param);
        return result;
    }

    /**
     * The batch insert skips the validator, so callers must supply rules that are already valid.
     */
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void create(@NotNull Iterable<IntrusionRule> newObjects, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        intrusionRuleRepository.create(newObjects, (RepositoryParam) param);
    }

    /**
     * Follows the same pattern as create, but with ActionType.EDIT and validateUpdate; any message
     * aborts before the repository write.
     */
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public IntrusionRule update(@NotNull IntrusionRule updObject, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        List<MessageData> messageData = intrusionRuleValidator.validateUpdate(ActionType.EDIT, updObject, null);
        if (messageData.size() != 0) {
            throw new ApplicationException(messageData);
        }
        IntrusionRule result = intrusionRuleRepository.update(updObject, (RepositoryParam) param);
        return result;
    }

    /**
     * Deletes by internal numeric node id rather than by UUID, under the same write lock as the
     * UUID-based delete below.
     */
    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void deleteByNodeId(@NotNull Long delNodeId, @NotNull ServiceParam param) throws NGFWApplicationException {
        intrusionRuleRepository.deleteByNodeId(delNodeId, (RepositoryParam) param);
    }

    @WriteLock(timeout = DB_WRITE_TIMEOUT_MSECS)
    public void delete(@NotEmpty String delUuid, @NotNull ServiceParam param) throws NGFWApplicationException {
        intrusionRuleRepository.delete(delUuid, (RepositoryParam) param);
    }

    /**
     * This and the other read-only passthroughs take no write lock.
     */
    public EntityList<IntrusionRule> getAll(@NotNull ServiceParam param) {
        final EntityList<IntrusionRule> entityList = intrusionRuleRepository.getAll((RepositoryParam) param);
        return entityList;
    }

    public IntrusionRule getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam param) {
        IntrusionRule result = intrusionRuleRepository.getObjectByUuid(uuid, (RepositoryParam) param);
        return result;
    }

    /**
     * This function creates a map of sru-id-String to rule info
     */
    public HashMap<String, IntrusionRuleInfo> populateRuleInfoSet() {
        return intrusionRuleRepository.populateRuleInfoSet();
    }

    /**
     * This function deletes the given rules and their relations.
     */
    public void deleteRuleAndRelations(List<Long> ruleNodeIds) {
        intrusionRuleRepository.deleteRuleAndRelations(ruleNodeIds);
    }
    
    /**
     * This function deletes flowbits through the intrusion rule repository
     */
    public void deleteAllFlowBits() {
        intrusionRuleRepository.deleteAllFlowBits();
    }

    /**
     * This function deletes all the non overridden intrusion rules.
     */
    public boolean deleteAllNonOverriddenIntrusionRules() {
        // Passes the repository's boolean result through unchanged.
        return intrusionRuleRepository.deleteAllNonOverriddenIntrusionRules();
    }

    /**
     * This function resets the rule versions of dangling intrusion rules.
     */
    public void resetRuleVersionsForDanglingRules() {
        intrusionRuleRepository.resetRuleVersionsForDanglingRules();
    }
}
