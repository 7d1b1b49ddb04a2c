/*
 * Blocks direct changes to the Snort version entity. Create and update pass only when the action
 * is an import, delete is always rejected, and dependent changes never add violations. Each
 * rejection returns a one-element list whose message carries the name of the refused action.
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
    private static final Logger logger = LoggerFactory.getLogger(SnortVersionValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, SnortVersion entity, ValidationContext context) {
        // Any action other than IMPORT, such as a user CREATE, is refused; an import returns null,
        // meaning no violations.
        if (ActionType.IMPORT != action) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
            // The message parameter is the CREATE action's name, not the incoming action, so a
            // refused create always reports CREATE.
            MessageData messageData = new MessageData("VAL.invalidAction", ActionType.CREATE.toString());
            constraintViolations.add(messageData);
            return constraintViolations;
        }
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SnortVersion entity, ValidationContext context) {
        // Same rule as create: only an import may change the stored version, and the refusal
        // reports EDIT.
        if (ActionType.IMPORT != action) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
            MessageData messageData = new MessageData("VAL.invalidAction", ActionType.EDIT.toString());
            constraintViolations.add(messageData);
            return constraintViolations;
        }
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SnortVersion entity, ValidationContext context) {
        // There is no import exception here, so every delete request returns the invalidAction
        // violation naming DEL.
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction", ActionType.DEL.toString());
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SnortVersion entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // Changes to related entities never add violations for this entity, whatever the relation
        // name or traversal depth.
        return null;
    }
}
