/*
 * Shared create and update checks for feed categories: both ask CommonRules for a duplicate-name
 * check on the entity's runtime class and name and return that list unchanged. Dependent changes
 * return null, and subclasses only fix the category type.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedCategoryBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the base Validator for FeedCategoryBase.
 **/
public abstract class FeedCategoryBaseValidator<T extends FeedCategoryBase> extends ConfigEntityValidator<T> {
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Spring injects this field after construction, so the validator has to come from the
     * container for the checks below to work.
     */
    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, T entity, ValidationContext context) {
        // Passes an empty string as the uuid argument, where update passes the entity's own uuid;
        // getClass() hands the check the concrete category class rather than the base type.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(entity.getClass(), entity.getName(),
                "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, T entity, ValidationContext context) {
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
