/*
 * Permits generating a PLR release code only when the licensing state shows a universal PLR
 * reservation, whether active or in transition, and the stored connection is of type universal
 * PLR. Update and delete always return an empty list. Each create reads the status and connection
 * singletons fresh from the management repository, and any missing object or mismatched state
 * yields one generic violation.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRReleaseCode;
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
public class PLRReleaseCodeValidator extends OperationalEntityValidator<PLRReleaseCode>
{
    /**
     * Field-injected by Spring and read only through Entities.getSingleton.
     */
    @Autowired
    ManagementEntityRepository              managementEntityRepository;

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, PLRReleaseCode entity,
            OperationalEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        SmartAgentStatus smartAgentStatus = Entities.getSingleton(managementEntityRepository,
                SmartAgentStatus.class);
        SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository,
                SmartAgentConnection.class);
        // The short-circuit ORs test each object for null before calling it, and every failure
        // maps to the same message; for example, status UNIVERSAL_PLR with a REGISTER connection
        // gives one unableToGeneratePLRReleaseCode.
        if (smartAgentStatus == null || !isValidPLRStatus(smartAgentStatus.getRegistrationStatus()) || connection == null ||
            !connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            constraintViolations.add(new MessageData("VAL.unableToGeneratePLRReleaseCode"));
        }

        return constraintViolations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, PLRReleaseCode entity,
            OperationalEntityValidationContext context) {
        // Collections.emptyList returns an immutable list, so callers cannot add violations to
        // this result.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, PLRReleaseCode entity,
            OperationalEntityValidationContext context) {
        return Collections.emptyList();
    }
    
    /**
     * Accepts exactly three states: activation in progress, deactivation in progress and active
     * universal PLR; UNREGISTERED or EVAL fail.
     */
    private boolean isValidPLRStatus(RegistrationStatus registrationStatus) {
        return registrationStatus.equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)
                || registrationStatus.equals(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS)
                || registrationStatus.equals(RegistrationStatus.UNIVERSAL_PLR);
    }
}
