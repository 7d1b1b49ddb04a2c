/*
 * Accepts every DeployedConfigChecksum unconditionally: create, update and dependent-change
 * validation each return null, reporting no constraint violations for any change.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DeployedConfigChecksumValidator extends ConfigEntityValidator<DeployedConfigChecksum> {

    @Override
    protected List<MessageData> validateCreate(ActionType action, DeployedConfigChecksum entity,
            ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DeployedConfigChecksum entity,
            ValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDependentChange(DeployedConfigChecksum entity, ConfigEntity target,
            String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
    
    
}
