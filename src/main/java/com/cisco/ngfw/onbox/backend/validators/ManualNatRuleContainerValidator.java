/*
 * Checks manual NAT rule containers for duplicate names when they are created or updated, through
 * the shared CommonRules helper. The update check differs only in passing the entity's own uuid,
 * where the create check passes an empty string.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManualNatRuleContainerValidator extends ConfigEntityValidator<ManualNatRuleContainer>{

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    /**
     * Always returns false, whatever the entity.
     */
    public boolean notifyDependent() {
        return false;
    }

    @Override
    public List<MessageData> validateDependentChange(ManualNatRuleContainer entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // Returns null rather than an empty list for every dependent change, so callers that
        // handle the result must allow for null.
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, ManualNatRuleContainer entity, ValidationContext context) {
        // The list from checkForDuplicateName is returned as is, with no further rules applied.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(ManualNatRuleContainer.class, entity.getName(), "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, ManualNatRuleContainer entity, ValidationContext context) {
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(ManualNatRuleContainer.class, entity.getName(), entity.getUuid(), context);

        return constraintViolations;
    }
}
