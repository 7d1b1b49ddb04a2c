/*
 * Checks whether a PLR authorization code may be installed. The stored SmartAgentStatus must show
 * PLR activation in progress, the stored connection must be UNIVERSAL_PLR, and the code itself
 * must be non-empty. The state check and the code check run independently, so one request can
 * return two messages. Updates and deletes are always accepted with an empty list.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRAuthorizationCode;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PLRAuthorizationCodeValidator extends OperationalEntityValidator<PLRAuthorizationCode> {

    /**
     * Reads the singleton status and connection entities on every create check.
     */
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, PLRAuthorizationCode entity, OperationalEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        SmartAgentStatus smartAgentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        SmartAgentConnection smartAgentConnection =
                Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);

        // A PLR authorization code can only be installed while PLR activation is in progress
        // on a universal PLR connection
        if(smartAgentStatus == null ||
                !smartAgentStatus.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS) ||
                smartAgentConnection == null ||
                !smartAgentConnection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            // Example: status PLR_ACTIVATION_IN_PROGRESS with a connection of another type still
            // fails. A missing status or a missing connection also fails, and short-circuiting
            // stops before any field of it is read.
            constraintViolations.add(new MessageData("VAL.unableToInstallPLRAuthCode"));
        }

        // Check the code on the entity itself regardless of the activation state
        if (entity.getCode() == null || entity.getCode().isEmpty()) {
            // Example: code "" while activation is ready gives only emptyPLRAuthorizationCode,
            // tied to field "code". If activation is also not ready, both messages are returned.
            constraintViolations.add(new MessageData("VAL.emptyPLRAuthorizationCode","code",entity));
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, PLRAuthorizationCode entity, OperationalEntityValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, PLRAuthorizationCode entity, OperationalEntityValidationContext context) {
        return Collections.emptyList();
    }

}
