/*
 * Rejects a continent whose name clashes with an existing one by delegating to
 * CommonRules.checkForDuplicateName on both create and update. The two calls differ only in their
 * third argument. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator Class to validate Create and Update Continent
 */
@Component
public class ContinentValidator extends ConfigEntityValidator<Continent> {
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, Continent entity, ValidationContext context) {
        // An empty string is passed as the third argument here, while the update path passes the
        // entity's own uuid.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(Continent.class, entity.getName(), "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, Continent entity, ValidationContext context) {
        // The entity's own uuid is passed, which is the only difference from the create call.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(Continent.class, entity.getName(), entity.getUuid(), context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(Continent entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        // No checks are done when related entities change.
        return null;
    }
}
