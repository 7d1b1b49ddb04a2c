/*
 * Checks requested create, update and delete operations on the smart licensing connection entity
 * and collects message keys for every rule broken, rather than stopping at the first one. Each
 * operation first looks at stored state: the existing connection, read through the management
 * repository, and whether any license registration job is in progress, read from job history. The
 * REGISTER and UNIVERSAL_PLR checks are shared helpers that append to the caller's list. The
 * UNIVERSAL_PLR helper also reads the current agent status.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class(= ManagementEntityValidator<SmartAgentConnection>) implements
 * methods to validate various tasks on Smart Agent Connection like create, update, delete.
 */
@Component
public class SmartAgentConnectionValidator extends ManagementEntityValidator<SmartAgentConnection> {
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    /**
     * Supplies the current agent registration status used only by the UNIVERSAL_PLR check.
     */
    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    /**
     * Job history repository chosen by qualifier, read only to find registration jobs that are
     * still in progress.
     */
    @Autowired
    @Qualifier("JobHistoryEntityRepository")
    JobHistoryEntityRepository<LicenseRegistrationJobHistory> registrationJobHistoryRepository;

    private static Logger logger = LoggerFactory.getLogger(SmartAgentConnectionValidator.class);

    /**
     * This method validates the task to create an object of Smart Agent Connection. In this method
     * validation logic is implemented based on each connection types. The create can only be
     * invoked when there is no object of the Smart Agent Connection already present.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartAgentConnection entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Query parameters carry the caller's user name, one reference level and includeCurrent
        // set to false; only the count of returned connections is used below.
        ContextParam contextParam = ((ContextParam) ((ContextParam) new ContextParam().userName(context.getParam().getUserName())).numRefLevels(1)).includeCurrent(false);

        EntityList<SmartAgentConnection> smartAgentConnectionList = managementEntityRepository.getAll(SmartAgentConnection.class, null, null, null, contextParam);
        // Any stored connection blocks creation, so at most one connection exists at a time.
        // Checking continues after this, so type-specific violations may be reported alongside it.
        if (smartAgentConnectionList.getEntities().size() > 0) {
            logger.error("Connection object already exists cannot create another one");
            constraintViolations.add(new MessageData("VAL.existingConnection", ActionType.CREATE));
        }

        // Types not listed, such as EVALUATION, get no type-specific check on create; only the
        // existence rule applies to them.
        switch (entity.getConnectionType()) {
            case REGISTER:
                validateConnectionTypeRegister(entity, constraintViolations);
                break;

            case UNIVERSAL_PLR:
                validateConnectionTypeUniversalPLR(action, constraintViolations);
                break;

            default:
                break;
        }

        return constraintViolations;
    }

    /**
     * This method validates the task to update an object of Smart Agent Connection. In this method
     * validation logic is implemented based on each connection types.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartAgentConnection entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        RepositoryParam param =  new RepositoryParam().userName(context.getParam().getUserName());

        SmartAgentConnection currentConnection = (SmartAgentConnection) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), param);

        // A missing current connection adds entityNotFoundWithUuid, and both branches below are
        // skipped, so this is the only message returned.
        if (null == currentConnection) {
            logger.error("Unable to modify this connection object as it does not exist.");
            constraintViolations.add(new MessageData("VAL.entityNotFoundWithUuid", ActionType.EDIT));
        }

        // Only a connection currently in EVALUATION may change type; any other stored type is
        // rejected whatever the requested type is.
        if (null != currentConnection && !currentConnection.getConnectionType().equals(ConnectionType.EVALUATION)) {
            constraintViolations.add(new MessageData("VAL.invalidConnectionTypeUpdate"));
        }  else if (null != currentConnection && (currentConnection.getConnectionType().equals(ConnectionType.EVALUATION))) {
                // The requested type decides the checks. For example, going from EVALUATION to
                // REGISTER with a null token while a job runs yields two messages: noToken and
                // licensingJobInProgress.
                switch (entity.getConnectionType()) {
                    case REGISTER:
                        validateConnectionTypeRegister(entity, constraintViolations);
                        break;

                    case UNIVERSAL_PLR:
                        validateConnectionTypeUniversalPLR(action, constraintViolations);
                        break;

                    // Staying in EVALUATION is also rejected, so an update must move the
                    // connection to another type.
                    case EVALUATION:
                        constraintViolations.add(new MessageData("VAL.invalidConnectionTypeUpdate"));
                        break;

                    default:
                        break;
                }
        }
        return constraintViolations;
    }

    /**
     * This method validates the task to delete an object of Smart Agent Connection. In this method
     * validation logic is implemented based on each connection types.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartAgentConnection entity, ManagementEntityValidationContext context) {

        // Stays null when nothing is wrong, so callers get null rather than an empty list on
        // success.
        List<MessageData> constraintViolations = null;
        // A running registration job blocks any delete before the connection is even looked up.
        if (isLicenseRegistrationInProgress()) {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
        } else {
            RepositoryParam param =  new RepositoryParam().userName(context.getParam().getUserName());
            SmartAgentConnection currentConnection = (SmartAgentConnection) managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), param);

            if (null == currentConnection) {
                constraintViolations = new ArrayList<>(1);
                logger.error("The object does not exist so you cannote delete it.");
                constraintViolations.add(new MessageData("VAL.entityNotFoundWithUuid", ActionType.DEL));
            } else if (currentConnection != null && entity.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
                constraintViolations = new ArrayList<>(1);
                validateConnectionTypeUniversalPLR(action, constraintViolations);
            }
        }
        return constraintViolations;
    }

    /**
     * This method validates a connection of type REGISTER: a token is required and no
     * license registration job may be in progress.
     */
    public void validateConnectionTypeRegister(SmartAgentConnection connection, List<MessageData> constraintViolations) {
        // Only a null token counts as missing here; an empty token is not rejected by this check.
        if (null == connection.getToken()) {
            constraintViolations.add(new MessageData("VAL.noToken"));
        }
        if (isLicenseRegistrationInProgress()) {
            constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
        }
    }

    /**
     * This method query the database for validations for connection type PLR.
     */
    public void validateConnectionTypeUniversalPLR(ActionType action, List<MessageData> constraintViolations) {
        // With a job in progress this message is added but the status check still runs, so more
        // than one violation may result.
        if (isLicenseRegistrationInProgress()) {
            constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
        }

        SmartAgentStatus status = smartAgentStatusRepository.getStatus();

        // A null status skips every status rule. For CREATE or EDIT, only UNREGISTERED or EVAL
        // status allows a PLR connection. Any other action falls through to the DEL branch.
        if ((null != status) && (action.equals(ActionType.CREATE) || action.equals(ActionType.EDIT))) {
            if ((status.getRegistrationStatus() != RegistrationStatus.UNREGISTERED) && !(status.getRegistrationStatus().equals(RegistrationStatus.EVAL)))
                constraintViolations.add(new MessageData("VAL.invalidConnectionType"));
        } else if (action.equals(ActionType.DEL) && (null != status) && status.getRegistrationStatus().equals(RegistrationStatus.UNIVERSAL_PLR)) {
            constraintViolations.add(new MessageData("VAL.unableToDeletePLRReservation"));
        }
    }

    /**
     * This method query the database for license registration job in progress.
     *
     * @return boolean
     */
    private boolean isLicenseRegistrationInProgress() {
        List<LicenseRegistrationJobHistory> inProgressRegistration = registrationJobHistoryRepository.findJobHistoryByStatus(LicenseRegistrationJobHistory.class, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        // A null or empty result both mean no job is running.
        return inProgressRegistration != null && !inProgressRegistration.isEmpty();
    }
}
