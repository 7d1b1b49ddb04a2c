/*
 * Decides whether a PLR release code may be generated, judging only the device's licensing state
 * and not any field of the entity. validateEntity accepts only CREATE and sends it to
 * validateCreate; other actions throw ApplicationException. validateCreate reads the smart agent
 * status and connection from repositories and returns at most one violation message.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.PLRReleaseCode;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PLRReleaseCodeValidator extends EntityValidator<PLRReleaseCode, BaseValidationContext> {

    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, PLRReleaseCode entity, BaseValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
        SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
        // Requires a status record whose registration passes isValidPLRStatus and a connection of
        // type UNIVERSAL_PLR. The null checks short-circuit before the getters. For example,
        // status PLR_DEACTIVATION_IN_PROGRESS with a UNIVERSAL_PLR connection passes, while any
        // status with a missing connection fails.
        if( smartAgentStatus == null || !isValidPLRStatus(smartAgentStatus.getRegistrationStatus())
                || connection == null || !connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {

            // This is the single possible message; an empty list means generation may go ahead.
            constraintViolations.add(new MessageData("VAL.unableToGeneratePLRReleaseCode"));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, PLRReleaseCode entity, BaseValidationContext context) {
        // Release codes are only ever created, so update is rejected with an exception.
        throw new ApplicationException("VAL.invalidAction", "getEntity() in " + PLRReleaseCode.class.getName());
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, PLRReleaseCode entity, BaseValidationContext context) {
        // Delete is rejected with an exception in the same way as update.
        throw new ApplicationException("VAL.invalidAction", "getEntity() in " + PLRReleaseCode.class.getName());
    }

    @Override
    protected List<MessageData> validateEntity(ActionType action, PLRReleaseCode entity, BaseValidationContext context) {
        List<MessageData> messageData;
        // Any action other than CREATE throws, so validateUpdate and validateDelete are not
        // reached through this path.
        switch (action) {
            case CREATE:
                messageData = validateCreate(action, entity, context);
                break;
            default:
                throw new ApplicationException("VAL.invalidAction", "getEntity() in " + PLRReleaseCode.class.getName());
        }
        return messageData;
    }

    /**
     * Accepts three states: activation in progress, deactivation in progress and UNIVERSAL_PLR.
     * This is wider than the authorization-code check, which allows only activation in progress.
     * The argument is dereferenced, so it must be non-null.
     */
    private boolean isValidPLRStatus(RegistrationStatus registrationStatus) {
        return (registrationStatus.equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS) ||
                registrationStatus.equals(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS) ||
                registrationStatus.equals(RegistrationStatus.UNIVERSAL_PLR));
    }

}
