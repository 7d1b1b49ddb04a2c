/*
 * Validates create, update and delete requests for the smart licensing connection and returns the
 * violations as MessageData lists. Create first asks the validation context whether another
 * connection already exists, then dispatches on the requested connection type. Update and delete
 * instead load the stored connection by UUID through the management repository. The register and
 * universal PLR checks are shared across actions, and both consult the job history repository for
 * an in-progress license registration. The universal PLR check also reads the SmartAgentStatus
 * singleton to decide whether the current registration state permits the action.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartAgentConnectionValidator extends ManagementEntityValidator<SmartAgentConnection>
{
    /**
     * Logs go to the named cloudServicesLogger rather than a class-named logger, so these
     * validation errors appear with the other cloud service logs.
     */
    private static Logger                   logger = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Used for UUID lookups of the stored connection and, in the universal PLR check, to read the
     * SmartAgentStatus singleton.
     */
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Queried only to find license registration jobs whose status is IN_PROGRESS.
     */
    private final JobHistoryEntityRepository jobHistoryEntityRepository;

    @Autowired
    public SmartAgentConnectionValidator(ManagementEntityRepository managementEntityRepository,
            JobHistoryEntityRepository jobHistoryEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartAgentConnection entity,
            ManagementEntityValidationContext context) {

        // Starts empty and is filled by the type-specific checks, so a create with no violations
        // returns an empty list.
        List<MessageData> constraintViolations = new ArrayList<>();
        new RepositoryParam().userName(context.getParam().getUserName());

        /*
         * Check if connection object exists, then this object cannot be created.
         */
        ContextParam contextParam = ((ContextParam) ((ContextParam) new ContextParam()
                .userName(context.getParam().getUserName()))
                .numRefLevels(1))
                .includeCurrent(false);
        // The query runs as the requesting user, follows one reference level and excludes the
        // entity under validation, so the candidate itself never counts as an existing connection.
        Collection<SmartAgentConnection> connectionList = context.getAll(SmartAgentConnection.class, contextParam);
        // Any existing connection blocks creation and skips the type checks, so at most one
        // connection object can be created through this path.
        if (!connectionList.isEmpty()) {
            constraintViolations = new ArrayList<>(1);
            logger.error("Connection object already exists cannot create another one");
            constraintViolations.add(
                    new MessageData("VAL.existingConnection", ActionType.CREATE));
            return constraintViolations;
        }
        // Any type other than the three listed falls to default and adds no violations; EVALUATION
        // checks only the stored statuses, not running registration jobs.
        switch (entity.getConnectionType()) {
            case REGISTER:
                validateConnectionTypeRegister(entity, constraintViolations);
                break;
            case EVALUATION:
                validateEvaluationNotExpired(constraintViolations, context);
                break;
            case UNIVERSAL_PLR:
                validateConnectionTypeUniversalPLR(constraintViolations, action);
                break;
            default:
                break;
        }

        return constraintViolations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartAgentConnection entity,
            ManagementEntityValidationContext context) {

        List<MessageData> constraintViolations = null;

        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());
        // The stored copy is read as the requesting user, so the checks below judge the persisted
        // connection type, not the one in the request.
        SmartAgentConnection currentConnection = managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), param);

        if (currentConnection == null) {
            constraintViolations = new ArrayList<>(1);
            logger.error("Unable to modify this connection object as it does not exist.");
            constraintViolations.add(
                    new MessageData("VAL.entityNotFoundWithUuid", ActionType.EDIT));
            return constraintViolations;
        }

        // Only a stored EVALUATION connection may be edited; for example, a stored REGISTER
        // connection being changed to UNIVERSAL_PLR is rejected here before the new type is
        // examined.
        if ((currentConnection != null) && (!currentConnection.getConnectionType().equals(ConnectionType.EVALUATION))) {
            constraintViolations = new ArrayList<>(1);

            // This message receives the action as a string, whereas the others receive the
            // ActionType itself.
            MessageData violationData = new MessageData("VAL.invalidConnectionTypeUpdate", ActionType.EDIT.toString());
            constraintViolations.add(violationData);
            return constraintViolations;
        }

        // The requested type decides which further checks run; a request that keeps the type
        // EVALUATION adds nothing more.
        if (entity.getConnectionType().equals(ConnectionType.REGISTER)) {
            validateConnectionTypeRegister(entity, constraintViolations);
        } else if (entity.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            validateConnectionTypeUniversalPLR(constraintViolations, action);
        }

        return constraintViolations;
    }

    /**
     * Ensures a token has been provided and no license registration
     * job is in progress.
     *
     * @param entity
     *            Candidate connection type register entity
     * @param constraintViolations
     *            List to push violations to.
     */
    public void validateConnectionTypeRegister(SmartAgentConnection entity, List<MessageData> constraintViolations) {
        // Both conditions are checked independently, so a register request without a token made
        // while a job runs collects two violations.
        if (entity.getToken() == null) {
            constraintViolations.add(new MessageData("VAL.noToken"));
        }

        if (isLicenseRegistrationInProgress()) {
            constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
        }
    }

    /**
     * Ensures no license registration job is in progress. On create or edit the
     * device must be unregistered or in evaluation; on delete the PLR reservation
     * must not be active or being activated.
     *
     * @param constraintViolations
     *            List to push violations to.
     * @param action
     *            Action being validated
     */
    public void validateConnectionTypeUniversalPLR(List<MessageData> constraintViolations,
            ActionType action) {

        // The job check runs for every action and does not stop the status checks, so one call can
        // report both a running job and a bad registration state.
        if (isLicenseRegistrationInProgress()) {
            constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
        }
        SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);

        // For CREATE and EDIT only UNREGISTERED or EVAL allow universal PLR; for example, a device
        // already in UNIVERSAL_PLR gets invalidConnectionType.
        if (action.equals(ActionType.CREATE) || action.equals(ActionType.EDIT)) {
            if (status.getRegistrationStatus() != RegistrationStatus.UNREGISTERED
                    && !status.getRegistrationStatus().equals(RegistrationStatus.EVAL)) {
                constraintViolations.add(new MessageData("VAL.invalidConnectionType"));
            }
        }

        else if (action.equals(ActionType.DEL)) {

            // For DEL a missing status means no state check; deletion is refused while the
            // reservation is active or its activation is still in progress.
            if (status != null) {
                if (status.getRegistrationStatus().equals(RegistrationStatus.UNIVERSAL_PLR) 
                		|| status.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)) {
                    constraintViolations.add(new MessageData("VAL.unableToDeletePLRReservation"));
                }

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartAgentConnection entity,
            ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = null;

        // A running registration job blocks every delete, and in that case the stored connection
        // is never looked up.
        if (isLicenseRegistrationInProgress()) {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
        } else {
            RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName());
            // The lookup uses the requesting user's name, matching the update path.
            SmartAgentConnection currentConnection = managementEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), param);
            if (currentConnection == null) {
                constraintViolations = new ArrayList<>(1);
                logger.error("The object does not exist so you cannote delete it.");
                
                constraintViolations.add(
                        new MessageData("VAL.entityNotFoundWithUuid", ActionType.DEL));
            } else if ((currentConnection != null) && (entity.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR))) {
                // This branch returns a list even when empty, whereas a found connection of any
                // other type leaves the result null.
                constraintViolations = new ArrayList<>(1);
                // The incoming action is passed on, so a DEL request reaches the reservation-state
                // branch; the job check inside runs again and passes, since it already passed
                // above.
                validateConnectionTypeUniversalPLR(constraintViolations, action);
            }
        }

        return constraintViolations;
    }

    /**
     * Checks if a license registration job is currently in progress
     * @return Whether any license registration job is in progress
     */
    private boolean isLicenseRegistrationInProgress() {
        // The query uses RepositoryParam.internal() instead of the caller's user name.
        List<LicenseRegistrationJobHistory> inProgressRegistration =
                jobHistoryEntityRepository.findJobHistoryByStatus(LicenseRegistrationJobHistory.class, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS,
                        RepositoryParam.internal());
        // A null result from the repository is treated like an empty one, meaning no job is in
        // progress.
        return inProgressRegistration != null && !inProgressRegistration.isEmpty();
    }

    private static void validateEvaluationNotExpired(Collection<MessageData> constraintViolations, ManagementEntityValidationContext context) {
        
        // A default ContextParam is used here, unlike the existing-connection query; the violation
        // is added whenever the context returns at least one SmartAgentStatus.
        Collection<SmartAgentStatus> statuses = context.getAll(SmartAgentStatus.class, new ContextParam());
        if (!statuses.isEmpty()) {
            constraintViolations
                    .add(new MessageData("VAL.evalExpired"));
        }
    }

}
