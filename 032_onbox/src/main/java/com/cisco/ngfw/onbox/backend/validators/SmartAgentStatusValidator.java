package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This class(= ManagementEntityValidator<SmartAgentStatus>) implements
 * validation of the Smart Agent status.
 */
@Component
public class SmartAgentStatusValidator extends ManagementEntityValidator<SmartAgentStatus> {

    /**
     * This method validates the task to create an object of
     * SmartAgentStatus.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartAgentStatus entity, ManagementEntityValidationContext context) {
        // Create and update apply the same rule, so an EVAL status can never be stored without a
        // start time.
        return validateEvaluationStartTime(entity);
    }

    /**
     * This method validates the task to update an object of
     * SmartAgentStatus.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartAgentStatus entity, ManagementEntityValidationContext context) {
        return validateEvaluationStartTime(entity);
    }

    /**
     * An EVAL status requires an evaluation start time.
     */
    private List<MessageData> validateEvaluationStartTime(SmartAgentStatus entity)
    {
        List<MessageData> constraintViolations = null;

        // Only EVAL needs a start time; other statuses pass even when the start time is null. Null
        // is returned when there is no violation.
        if ((entity.getRegistrationStatus() == RegistrationStatus.EVAL) && (null == entity.getEvaluationStartTime())) {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.invalidAgentStatus"));
        }

        return constraintViolations;
    }

    /**
     * This method validates the task to delete an object of
     * SmartAgentStatus. It does not perform any validation.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartAgentStatus entity, ManagementEntityValidationContext context) {
        // Status deletion is never restricted.
        return null;
    }
}
