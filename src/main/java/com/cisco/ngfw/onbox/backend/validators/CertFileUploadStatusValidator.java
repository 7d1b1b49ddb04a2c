/*
 * Rejects every operation on certificate upload status entities. Create, update, delete and
 * dependent-change validation each return a new list holding exactly one VAL.invalidAction
 * violation. None of them inspect the entity, so the outcome is the same for any input.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CertFileUploadStatus;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name instead of the default derived name.
 */
@Component("CertFileUploadStatusValidator")
public class CertFileUploadStatusValidator extends ConfigEntityValidator<CertFileUploadStatus> {

    private static final long serialVersionUID = 1L;

    @Override
    protected List<MessageData> validateCreate(ActionType action, CertFileUploadStatus entity, ValidationContext context) {
        // Sized for the single violation that is always returned.
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        {
            // The argument is the DEL action's name even though this is a create.
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
            constraintViolations.add(messageData);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, CertFileUploadStatus entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        {
            // The argument is DEL here as well, not the update action.
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
            constraintViolations.add(messageData);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, CertFileUploadStatus entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        {
            // Deletes are refused like every other action, with the same single violation.
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
            constraintViolations.add(messageData);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(CertFileUploadStatus entity, ConfigEntity target, String relName, int traversalDepth,
            ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        {
            // A dependent change is also rejected, with the same DEL argument as the other
            // methods.
            MessageData messageData = new MessageData("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
            constraintViolations.add(messageData);
        }
        return constraintViolations;
    }

}
