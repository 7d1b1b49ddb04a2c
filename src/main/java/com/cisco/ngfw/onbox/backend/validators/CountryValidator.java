/*
 * Rejects a country whose name clashes with an existing one by delegating to
 * CommonRules.checkForDuplicateName on both create and update, with the update passing the
 * entity's own uuid. notifyDependent reports false, and dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator Class to validate Create and Update Country
 */
@Component
public class CountryValidator extends ConfigEntityValidator<Country> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    /**
     * Always returns false, whatever the entity or its state.
     */
    public boolean notifyDependent() {
        return false;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, Country entity, ValidationContext context) {
        // An empty string is passed as the third argument, whereas update passes the entity's
        // uuid.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(Country.class, entity.getName(), "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, Country entity, ValidationContext context) {
        // The only difference from create is the entity's own uuid as the third argument.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(Country.class, entity.getName(), entity.getUuid(), context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(Country entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        // No checks are done when related entities change.
        return null;
    }
}
