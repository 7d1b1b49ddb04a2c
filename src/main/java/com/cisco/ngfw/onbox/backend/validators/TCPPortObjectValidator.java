/*
 * Validates TCP port objects. Create, update and import each return the duplicate-name messages
 * from CommonRules under PortObjectBase. Delete is refused for system-defined objects before the
 * inherited delete check is reached. Dependency changes yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TCPPortObjectValidator extends ConfigEntityValidator<TCPPortObject> {
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, TCPPortObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // On create the uuid argument is an empty string, while update and import pass the
        // entity's own uuid.
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), "", context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, TCPPortObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), entity.getUuid(), context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, TCPPortObject entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // Import runs the same lookup as update, with the entity's own uuid.
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), entity.getUuid(), context);
        return constraintViolations;
    }


    @Override
    protected List<MessageData> validateDelete(ActionType action, TCPPortObject entity, ValidationContext context) {
        // A system-defined object gets a new list holding only VAL.systemDefinedObject, a message
        // built with no entity or name, and super.validateDelete is skipped. All other objects go
        // through the inherited delete checks unchanged.
        if(entity.getIsSystemDefined() == true) {
            List<MessageData> constraintViolations = new ArrayList<>();
            MessageData violationData = new MessageData("VAL.systemDefinedObject");
            constraintViolations.add(violationData);
            return constraintViolations;
        }
        return super.validateDelete(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDependentChange(TCPPortObject entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // Returns null for every dependency change.
        return null;
    }

}
