/*
 * Spring component that validates URLReputation entities by name uniqueness only. Create and
 * update each make a single call to the shared duplicate-name rule keyed on URLReputation.class
 * and return that list. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class URLReputationValidator extends ConfigEntityValidator<URLReputation> {

    /**
     * Injected repository; none of the methods shown here read it.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;
    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               URLReputation entity, ValidationContext context) {
        // The empty third argument marks a create, where the entity is checked against every
        // stored name.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLReputation.class, entity.getName(),
                "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               URLReputation entity, ValidationContext context) {

        // Passes the entity's own uuid as the third argument instead of the empty string.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(URLReputation.class, entity.getName(),
                entity.getUuid(), context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(URLReputation entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {

        // No dependent-change rules for reputations. Null means no violations.
        return null;
    }

}
