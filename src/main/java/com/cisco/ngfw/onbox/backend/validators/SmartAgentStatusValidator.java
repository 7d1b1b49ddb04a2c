/*
 * Rejects a smart agent status that claims evaluation mode without an evaluation start time;
 * create and update run the same check and every delete is accepted.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SmartAgentStatusValidator extends ManagementEntityValidator<SmartAgentStatus>
{
    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartAgentStatus entity,
            ManagementEntityValidationContext context) {
        return validateEvaluationStartTime(entity);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartAgentStatus entity,
            ManagementEntityValidationContext context) {
        return validateEvaluationStartTime(entity);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartAgentStatus entity,
            ManagementEntityValidationContext context) {
        // Null stands for no violations here, as it does in validateEvaluationStartTime.
        return null;
    }

    private List<MessageData> validateEvaluationStartTime(SmartAgentStatus entity) {
        List<MessageData> constraintViolations = null;
        // Only the EVAL state requires a start time; for example, UNREGISTERED with a null start
        // time passes, and the enum is compared by identity.
        if (entity.getRegistrationStatus() == RegistrationStatus.EVAL && entity.getEvaluationStartTime() == null) {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.invalidAgentStatus"));
        }
        // Null rather than an empty list is returned when the status is valid.
        return constraintViolations;
    }
}
