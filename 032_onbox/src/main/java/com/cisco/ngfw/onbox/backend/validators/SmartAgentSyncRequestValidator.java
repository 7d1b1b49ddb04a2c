package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentSyncRequest;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class (=ManagementEntityValidator<SmartAgentSyncRequest>) implements
 * methods to validate various tasks on creation of SmartAgent Synchronization Request.
 */
@Component
public class SmartAgentSyncRequestValidator extends ManagementEntityValidator<SmartAgentSyncRequest> {

    /**
     * The logger is named after SmartAgentSyncRequest, not after this validator class.
     */
    private static Logger logger = LoggerFactory.getLogger(SmartAgentSyncRequest.class);

    @Autowired
    private NgfwTemplate ngfwTemplate;

    /**
     * This method validates the task to create a SmartAgent Synchronization entity.
     *
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartAgentSyncRequest entity, ManagementEntityValidationContext context) {
        return validate(entity, context);
    }

    private List<MessageData> validate(SmartAgentSyncRequest entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = null;
        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());

        // Both checks always run, so a request can get two messages. The list is created only when
        // it is needed and stays null when the request is valid.
        if (!isConnectionTypeRegister(context)) {
            constraintViolations = new ArrayList<>(1);
            MessageData violationData = new MessageData("VAL.invalidConnectionTypeSync");
            constraintViolations.add(violationData);
        }

        if (!isSyncTrue(entity)) {
            if (constraintViolations == null) {
                constraintViolations = new ArrayList<>(1);
            }
            MessageData violationData = new MessageData("VAL.invalidSyncType");
            constraintViolations.add(violationData);
        }
        return constraintViolations;
    }

    /**
     * This method validates the entity only for an import; other updates are not validated.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartAgentSyncRequest entity, ManagementEntityValidationContext context) {
        // Only IMPORT updates are validated; every other update action is accepted with a null
        // result.
        if (ActionType.IMPORT == action) {
            return validate(entity, context);
        }
        return null;
    }

    /**
     * This method validates the task to delete a SmartAgent Synchronization entity. It does not
     * perform any validation.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartAgentSyncRequest entity, ManagementEntityValidationContext context) {
        return null;
    }

    /**
     * This method validates if the connection type is register.
     */
    protected Boolean isConnectionTypeRegister(ManagementEntityValidationContext context) {
        // The two-argument getOnlyElement returns null when there is no connection but throws when
        // more than one exists; sync requires a single REGISTER connection.
        SmartAgentConnection currentConnection = Iterables.getOnlyElement(ngfwTemplate.loadAll(SmartAgentConnection.class), null);
        if (currentConnection != null && currentConnection.getConnectionType().equals(ConnectionType.REGISTER)) {
            return true;
        }
        return false;
    }

    /**
     * This method validates if the sync flag of the request is set.
     */
    protected Boolean isSyncTrue(SmartAgentSyncRequest entity) {
        if (entity.isSync()) {
            return true;
        }
        return false;
    }
}
