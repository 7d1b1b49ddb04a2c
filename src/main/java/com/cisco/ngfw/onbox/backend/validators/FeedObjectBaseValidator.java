/*
 * Shared create and update checks for feed objects: each returns the duplicate-name result from
 * CommonRules for the entity's runtime class and name, and dependent changes return null.
 * CommonRules arrives through the constructor, which each concrete subclass calls with its own
 * injected instance.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base validator class for FeedObjectBase.
 */
public abstract class FeedObjectBaseValidator <T extends FeedObjectBase> extends ConfigEntityValidator<T> {
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    CommonRules commonRules;

    /**
     * CommonRules uses constructor injection, unlike the field-injected repository, so every
     * subclass must declare a constructor that forwards it.
     */
    public FeedObjectBaseValidator(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(entity.getClass(), entity.getName(),
                "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
        // This is the same check as on create, with the entity's uuid in place of the empty
        // string.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(entity.getClass(), entity.getName(),
                entity.getUuid(), context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(T entity, ConfigEntity target, String relName,
                                                     int traversalDepth, ValidationContext context) {
        return null;
    }
}
