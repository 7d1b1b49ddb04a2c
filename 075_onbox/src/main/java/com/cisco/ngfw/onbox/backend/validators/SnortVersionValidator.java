/*
 * Rejects create and update requests for the Snort version record unless the action is IMPORT, and
 * rejects every delete. Each rejection is a one-element list holding a VAL.invalidAction message
 * whose argument names the refused operation. Accepted cases and dependent changes return null and
 * carry no messages.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SnortVersionValidator extends ConfigEntityValidator<SnortVersion> {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(SnortVersionValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, SnortVersion entity, ValidationContext context) {
        if (ActionType.IMPORT != action) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()});
            constraintViolations.add(messageData);
            return constraintViolations;
        }

        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SnortVersion entity, ValidationContext context) {
        if (ActionType.IMPORT != action) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.EDIT.toString()});
            constraintViolations.add(messageData);
            return constraintViolations;
        }

        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SnortVersion entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SnortVersion entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
}
