/*
 * Validates protocol objects by name only. Create and update each return just the duplicate-name
 * messages from CommonRules, looked up under PortObjectBase like the port object validators here.
 * Dependency changes yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for Protocol object entity.
 */
@Component
public class ProtocolObjectValidator extends ConfigEntityValidator<ProtocolObject> {
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    @Override
    public List<MessageData> validateDependentChange(ProtocolObject entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // Returns null regardless of target, relation name or traversal depth.
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, ProtocolObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // The uuid argument is an empty string on create, while update passes the entity's uuid
        // instead.
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), "", context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, ProtocolObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // Same lookup as create, but with the object's own uuid.
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), entity.getUuid(), context);

        return constraintViolations;
    }


}
