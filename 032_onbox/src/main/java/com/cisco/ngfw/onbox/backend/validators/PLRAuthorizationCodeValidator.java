/*
 * Decides whether a permanent license reservation (PLR) authorization code may be installed.
 * validateEntity accepts only CREATE and sends it to validateCreate; every other action throws
 * ApplicationException. validateCreate reads the current smart agent status and connection from
 * their repositories. It collects violation messages in a list instead of throwing, so a wrong
 * licensing state and a missing code can be reported in the same response.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.PLRAuthorizationCode;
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
public class PLRAuthorizationCodeValidator extends EntityValidator<PLRAuthorizationCode, BaseValidationContext> {

    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, PLRAuthorizationCode entity, BaseValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
        SmartAgentConnection smartAgentConnection = smartAgentConnectionRepository.getConnection();
        // Passes only when a status record exists with registration PLR_ACTIVATION_IN_PROGRESS and
        // a connection record exists with type UNIVERSAL_PLR. Short-circuiting means a null record
        // adds the message without its getters being called. For example, status
        // PLR_ACTIVATION_IN_PROGRESS with a non-UNIVERSAL_PLR connection is rejected.
        if(smartAgentStatus == null || !(smartAgentStatus.getRegistrationStatus().equals(
                RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)) || smartAgentConnection == null ||
                !smartAgentConnection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            constraintViolations.add(new MessageData("VAL.unableToInstallPLRAuthCode"));
        }
        // The null test runs first, so isEmpty is never called on null. Both null and "" produce
        // the message tied to the "code" field, but a whitespace-only code such as " " passes.
        if(entity.getCode() == null || entity.getCode().isEmpty()) {
            constraintViolations.add(new MessageData("VAL.emptyPLRAuthorizationCode", "code", entity));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, PLRAuthorizationCode entity, BaseValidationContext context) {
        // Updating an installed code is not allowed, so this throws instead of returning messages.
        throw new ApplicationException("VAL.invalidAction", "getEntity() in " + PLRAuthorizationCode.class.getName());
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, PLRAuthorizationCode entity, BaseValidationContext context) {
        throw new ApplicationException("VAL.invalidAction", "getEntity() in " + PLRAuthorizationCode.class.getName());
    }

    @Override
    protected List<MessageData> validateEntity(ActionType action, PLRAuthorizationCode entity, BaseValidationContext context) {
        List<MessageData> messageData;
        // Only CREATE reaches validateCreate; UPDATE and DELETE throw here before their own
        // methods would be called.
        switch (action) {
            case CREATE:
                messageData = validateCreate(action, entity, context);
                break;
            default:
                throw new ApplicationException("VAL.invalidAction", "getEntity() in " + PLRAuthorizationCode.class.getName());
        }
        return messageData;
    }

}
