/*
 * Accepts a smart agent sync request only when the stored connection is of type register and the
 * request has its sync flag set. Only create is checked; update and delete return null. Create
 * calls validate, which runs both checks independently, one against the repository's connection
 * singleton and one against the incoming entity, so a single request can collect both violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentSyncRequest;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartAgentSyncRequestValidator extends OperationalEntityValidator<SmartAgentSyncRequest>
{
    /**
     * Constructor-injected and used only to fetch the current SmartAgentConnection singleton.
     */
    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public SmartAgentSyncRequestValidator(ManagementEntityRepository managementEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartAgentSyncRequest entity,
            OperationalEntityValidationContext context) {

        return validate(entity);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartAgentSyncRequest entity,
            OperationalEntityValidationContext context) {

        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartAgentSyncRequest entity,
            OperationalEntityValidationContext context) {

        return null;
    }

    /**
     * Ensures the current connection is of type register and the request asks
     * for a sync.
     *
     * @param entity
     *            Candidate sync request
     * @return List of violations found.
     */
    private List<MessageData> validate(SmartAgentSyncRequest entity) {
        // A fresh list is always returned, so create yields an empty list, not null, when both
        // checks pass.
        List<MessageData> constraintViolations = new ArrayList<>();

        // Runs whatever the request contains, since the connection state is read from the
        // repository, not from the entity.
        if (!isConnectionTypeRegister()) {
            MessageData violationData = new MessageData("VAL.invalidConnectionTypeSync");
            constraintViolations.add(violationData);
        }

        if (!isSyncTrue(entity)) {
            MessageData violationData = new MessageData("VAL.invalidSyncType");
            constraintViolations.add(violationData);
        }

        return constraintViolations;
    }

    private Boolean isConnectionTypeRegister() {

        SmartAgentConnection currentConnection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
        // A missing stored connection counts as not register, and the null test guards the type
        // lookup.
        return (currentConnection != null) && (currentConnection.getConnectionType().equals(ConnectionType.REGISTER));
    }

    private Boolean isSyncTrue(SmartAgentSyncRequest entity) {
        // Reads the request's own sync flag, so a request with sync false gets invalidSyncType
        // even when the connection is of type register.
        return entity.isSync();
    }
}
