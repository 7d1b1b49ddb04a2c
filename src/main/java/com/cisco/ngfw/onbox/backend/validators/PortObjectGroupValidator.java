/*
 * Validates port object groups on create and update. The duplicate-name messages from CommonRules,
 * looked up under PortObjectBase, are extended with a message when the group has no members.
 * Dependency changes yield null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validation logic for a PortObjectGroup.
 */
@Component
public class PortObjectGroupValidator extends ConfigEntityValidator<PortObjectGroup> {

    @Autowired
    CommonRules commonRules;

    @Override
    protected List<MessageData> validateCreate(ActionType action, PortObjectGroup entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // Common rules check
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), "", context);

        // Other checks
        isEmpty(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, PortObjectGroup entity, ValidationContext context) {
        List<MessageData> constraintViolations;
        // Update passes the group's own uuid to the name check, while create passes an empty
        // string.
        constraintViolations = commonRules.checkForDuplicateName(PortObjectBase.class, entity.getName(), entity.getUuid(), context);

        // Other checks
        isEmpty(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(PortObjectGroup group, ConfigEntity dependency, String relName, int traversalDepth, ValidationContext context) {
        // Returns null for every dependency change, whatever the dependency, relation name or
        // depth.
        return null;
    }

    /**
     * When getPortObjects is null or empty, adds one VAL.emptyGroup message and returns false.
     * That message is built from the group alone, with no name argument. Otherwise returns true.
     * Both callers ignore the return value and rely only on the added message.
     */
    private boolean isEmpty(PortObjectGroup portObjectGroup, List<MessageData> constraintViolations) {
        // Verify group has port objects or port object groups
        Collection<? extends PortObjectBase> portObjectBaseList = portObjectGroup.getPortObjects();
        if(portObjectBaseList == null || portObjectBaseList.isEmpty()) {
            MessageData violationData = new MessageData("VAL.emptyGroup", portObjectGroup);
            constraintViolations.add(violationData);
            return false;
        }
        return true;
    }
}
