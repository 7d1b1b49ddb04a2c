/*
 * Handles create, update and delete of the smart licensing connection record, and keeps that
 * record and the registration and deregistration job histories in step with callbacks from the
 * smart agent and the evaluation licence manager. Create and update choose an action by connection
 * type. Evaluation is stored and started at once, while registration and Universal PLR run
 * asynchronously through SmartAgentManagerAssistant and only create or convert the record when the
 * agent later reports success. Deletion works the same way: it stops evaluation directly, but for
 * registered and PLR records it leaves removal to the deregistration and disable callbacks.
 * Failure text from the agent is normalized by getStatusMessage before it reaches job history, and
 * values returned to callers have any token masked.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.backend.adapters.PLRUnhandledNotificationHandler;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentSyncNotification;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.DeregistrationJobManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.RegistrationJobManager;
import com.cisco.ngfw.onbox.backend.util.SmartAgentManagerAssistant;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.EvaluationAlreadyStartedException;
import com.cisco.ngfw.onbox.exceptions.EvaluationNotStartedException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateImmediate;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartAgentConnectionServiceDelegate implements EntityServiceDelegate<SmartAgentConnection>, SmartAgentLifecycleListener, EvalLicenseManagerLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Phrases that mark an agent failure message as echoing the registration token. An array
     * element containing either phrase is replaced by a message key, so the token text is never
     * written to job history.
     */
    private static final List<String> STATUS_MSG_WITH_TOKEN_PHRASE = Arrays.asList(
            "The token",
            "is not valid"
    );
    
    private final SmartAgentManager smartAgentManager;
    private final SmartAgentConnectionRepository smartAgentConnectionRepository;
    private final EvalLicenseManager evalLicenseManager;
    private final RegistrationJobManager registrationJobManager;
    private final DeregistrationJobManager deregistrationJobManager;
    private final JobExecutionService jobExecutionService;

    @Autowired
    public SmartAgentConnectionServiceDelegate(final SmartAgentManager smartAgentManager,
                                               final RegistrationJobManager registrationJobManager,
                                               final DeregistrationJobManager deregistrationJobManager,
                                               final SmartAgentConnectionRepository smartAgentConnectionRepository,
                                               final EvalLicenseManager evalLicenseManager,
                                               final JobExecutionService jobExecutionService) {
        this.smartAgentManager = smartAgentManager;
        this.registrationJobManager = registrationJobManager;
        this.deregistrationJobManager = deregistrationJobManager;
        this.smartAgentConnectionRepository = smartAgentConnectionRepository;
        this.evalLicenseManager = evalLicenseManager;
        this.jobExecutionService = jobExecutionService;

        // Register as lifecycle listener with the given listener order
        smartAgentManager.addListener(5, this);
        evalLicenseManager.addListener(100, this);
    }

    @Override
    public SmartAgentConnection create(@NotNull final Class<SmartAgentConnection> entityClass,
                                       @NotNull final SmartAgentConnection smartAgentConnection,
                                       @NotNull final ServiceParam serviceParam,
                                       final NgfwCallable<SmartAgentConnection> entityService)
            throws NGFWApplicationException {
        final SmartAgentConnection createdSmartAgentConnection = createSmartAgentConnection(smartAgentConnection,
                serviceParam);
        // The stored or registered object keeps its real token; only the value handed back to the
        // caller is masked.
        return maskToken(createdSmartAgentConnection);
    }

    @Override
    public SmartAgentConnection update(@NotNull final Class<SmartAgentConnection> entityClass,
                                       @NotNull final SmartAgentConnection object,
                                       @NotNull final ServiceParam serviceParam,
                                       final NgfwCallable<SmartAgentConnection> entityService)
            throws NGFWApplicationException {
        final SmartAgentConnection updatedConnection = updateSmartAgentConnection(entityClass, object, serviceParam);
        return maskToken(updatedConnection);
    }

    @Override
    public SmartAgentConnection delete(@NotNull final Class<SmartAgentConnection> entityClass,
                                       @NotNull final String uuid,
                                       @NotNull final ServiceParam serviceParam,
                                       final NgfwCallable<SmartAgentConnection> service)
            throws NGFWApplicationException {
        // The result is always null, because deleteSmartAgentConnection never returns the removed
        // entity.
        return deleteSmartAgentConnection(uuid, serviceParam);
    }

    @Override
    public void onSyncFail(final SmartAgentDelegate delegate, final SmartAgentSyncNotification failureNotification) {
        // The notification is ignored and a fixed message key is recorded. That key is not JSON,
        // so getStatusMessage falls back to storing it verbatim.
        failRegistrationJobHistory("GENERAL.smartLicenseRegistrationJobFailed");
    }

    @Override
    public void onSyncSuccess(final SmartAgentConnection connection, final SmartAgentDelegate delegate,
                              final SmartAgentSyncNotification successNotification) {
        // A successful sync and a successful registration share one path, which converts the
        // record only if the agent reports REGISTERED.
        finishSmartLicenseRegistration(connection, delegate);
    }

    @Override
    public void onRegistrationSuccess(final SmartAgentConnection connection, final SmartAgentDelegate delegate) {
        finishSmartLicenseRegistration(connection, delegate);
    }

    @Override
    public void onDeregistrationSuccess(final SmartAgentDelegate delegate) {
        try {
            // Delete connection object if the agent is now unregistered
            if (RegistrationStatus.UNREGISTERED.equals(delegate.getCurrentRegistrationStatus())) {
                deleteConnection();
                markDeregistrationAsSuccessful("GENERAL.smartLicenseDeRegistrationJobCompleteSuccessfully");
            }
        } catch (ApplicationException e) {
            updateDeregistrationJobWithGenericFailureReason();
        }
    }

    @Override
    public void onDeregistrationFail(final SmartAgentDelegate smartAgentDelegate, final String failureReason) {
        try {
            // Delete connection object if the agent is now unregistered
            if (RegistrationStatus.UNREGISTERED.equals(smartAgentDelegate.getCurrentRegistrationStatus())) {
                deleteConnection();
                failDeregistrationJobHistory("GENERAL.smartLicenseDeRegistrationNeslaFailure");
            }
        } catch (ApplicationException e) {
            updateDeregistrationJobWithGenericFailureReason();
        }
    }

    @Override
    public void onRegistrationFail(final SmartAgentDelegate smartAgentDelegate, final String failureReason) {
        // failureReason may be agent JSON; getStatusMessage flattens it and hides token-bearing
        // text before it is recorded.
        failRegistrationJobHistory(failureReason);
    }

    @Override
    public void onDeregisteredFromCloudSide(final SmartAgentDelegate delegate) {
        // Deregistered on the cloud side: deregister the local agent as well
        deregister();
        // The local deregistration is started before the job is tracked, and the job is then
        // marked successful right away, without waiting for the deregistration callbacks.
        deregistrationJobManager.trackJobStatus();
        markDeregistrationAsSuccessful("GENERAL.externalSmartLicenseDeRegistrationJobCompleteSuccessfully");
    }

    @Override
    public void onAuthorizationFailedDuringRegistration(final SmartAgentDelegate delegate) {
        final RegistrationProcess registrationProcess = new RegistrationProcess(registrationJobManager,
                smartAgentManager);
        // Fails any registration that is still running, through a fresh RegistrationProcess built
        // from the same job and agent managers.
        registrationProcess.failUnfinished();
    }

    @Override
    public void onEvalExpire(final ServiceParam serviceParam) {
        LOGGER.info("Evaluation mode expired. Removing '{}' object", SmartAgentConnection.class.getSimpleName());
        // Unlike the deregistration callbacks, this one does not catch an ApplicationException
        // rethrown by deleteConnection, so it propagates to the evaluation manager.
        deleteConnection();
    }

    /**
     * Starts the Smart License Connection according to its connection type.
     */
    private SmartAgentConnection createSmartAgentConnection(@NotNull final SmartAgentConnection object,
                                                            @NotNull final ServiceParam serviceParam)
            throws EvaluationAlreadyStartedException {
        // Only EVALUATION persists the record here. REGISTER and UNIVERSAL_PLR start asynchronous
        // work that writes the record later, and any other type does nothing.
        switch (object.getConnectionType()) {
            case EVALUATION:
                startEvalMode(object, serviceParam);
                break;
            case REGISTER:
                startRegistration(object);
                break;
            case UNIVERSAL_PLR:
                initiateEnablingPLR(object);
                break;
            default:
                break;
        }
        // Returns the request object itself, not the copy the repository created.
        return object;
    }

    /**
     * Moves from evaluation to registered or Universal PLR mode, or updates the performance tier.
     */
    private SmartAgentConnection updateSmartAgentConnection(@NotNull Class<SmartAgentConnection> entityClass,
                                                            @NotNull SmartAgentConnection object,
                                                            @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        // Allowed transitions are EVALUATION to REGISTER, EVALUATION to UNIVERSAL_PLR, or the same
        // EVALUATION or REGISTER type again, which is treated as a tier change. For example,
        // REGISTER to EVALUATION, or UNIVERSAL_PLR to UNIVERSAL_PLR, falls through to
        // VAL.existingConnection.
        final SmartAgentConnection originalObject = smartAgentConnectionRepository
                .getObjectByUuid(entityClass, object.getUuid(), serviceParam);
        if (originalObject.getConnectionType().equals(ConnectionType.EVALUATION) &&
                object.getConnectionType().equals(ConnectionType.REGISTER)) {
            startRegistration(object);
        } else if (originalObject.getConnectionType().equals(ConnectionType.EVALUATION) &&
                object.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            initiateEnablingPLR(object);
        } else if (isPerformanceTierUpdateRequest(originalObject, object)) {
            updatePerformanceTier(object, originalObject, serviceParam);
        } else {
            throw new NGFWApplicationException(new ApplicationException("VAL.existingConnection"));
        }
        return object;
    }

    /**
     * Deletes the Smart Agent Connection according to its connection type.
     */
    public SmartAgentConnection deleteSmartAgentConnection(@NotNull final String uuid,
                                                           @NotNull final ServiceParam serviceParam)
            throws EvaluationNotStartedException {
        // A missing record is not an error; the method simply returns null.
        final SmartAgentConnection connection = smartAgentConnectionRepository.getObjectByUuid(SmartAgentConnection.class, uuid, serviceParam);
        if (Objects.nonNull(connection)) {
            switch (connection.getConnectionType()) {
                case EVALUATION:
                    // Evaluation is stopped before the record is deleted. If stopping throws
                    // EvaluationNotStartedException, the record stays in place.
                    evalLicenseManager.stopEvalMode(serviceParam);
                    smartAgentConnectionRepository.delete(SmartAgentConnection.class, connection.getUuid(), serviceParam);
                    break;
                case REGISTER:
                    // For REGISTER and UNIVERSAL_PLR this method only starts asynchronous work.
                    // The record is deleted later by onDeregistrationSuccess, onDeregistrationFail
                    // or onDisable once the agent reports its state.
                    startDeregistration(connection);
                    break;
                case UNIVERSAL_PLR:
                    initiateDisablingPLR(connection);
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    private void startEvalMode(final SmartAgentConnection object, @NotNull final ServiceParam param)
            throws EvaluationAlreadyStartedException {
        // The record is created before evaluation starts. If evaluation is already running, that
        // record is deleted again before the exception is rethrown, so no second evaluation record
        // is left behind.
        final SmartAgentConnection connection = smartAgentConnectionRepository.create(SmartAgentConnection.class, object, param);
        try {
            evalLicenseManager.startEvalMode(param);
        } catch (final EvaluationAlreadyStartedException e) {
            smartAgentConnectionRepository.delete(SmartAgentConnection.class, connection.getUuid(), param);
            throw e;
        }
    }

    private void updateDeregistrationJobWithGenericFailureReason() {
        // A fixed message key is written directly, without going through getStatusMessage.
        final String message = "GENERAL.smartLicenseDeRegistrationJobFailed";
        deregistrationJobManager.updateJobHistory(JobHistoryStatus.FAILED, message);
    }

    private void finishSmartLicenseRegistration(SmartAgentConnection connection, SmartAgentDelegate delegate) {
        try {
            // getCurrentRegistrationStatus can throw SmartAgentUninitializedException, and that is
            // recorded as a registration job failure.
            if (RegistrationStatus.REGISTERED.equals(delegate.getCurrentRegistrationStatus())) {
                markSmartAgentConnectionAsRegister(connection);
                // Success is written only while a registration job is in progress. A sync success
                // that arrives with no job running updates the record but adds no history.
                if (registrationJobManager.isJobInProgress()) {
                    markRegistrationAsSuccessful("GENERAL.smartLicenseRegistrationJobCompleteSuccessfully");
                }
            }
        } catch (SmartAgentUninitializedException e) {
            LOGGER.error("Smart Agent Delegate is not initialized", e);
            failRegistrationJobHistory("GENERAL.smartLicenseRegistrationJobFailed");
        }
    }

    private void startRegistration(final SmartAgentConnection connection) {
        // The job is tracked before the async work starts, so failRegistrationJobHistory, passed
        // as the failure handler, has a job to record into.
        registrationJobManager.trackJobStatus();
        // The token is read when the lambda runs, from the same connection object that is handed
        // to the assistant.
        final Runnable registerAction = () -> register(connection.getToken());
        SmartAgentManagerAssistant.remakeAndExecuteAsync(smartAgentManager,
                connection,
                registerAction,
                this::failRegistrationJobHistory,
                SmartAgentFactory::getSmartAgent);
    }

    // Returns a copy with the token masked if a token is present
    private SmartAgentConnection maskToken(final SmartAgentConnection object) {
        SmartAgentConnection ret;
        // SerializationUtils.clone makes a deep copy through Java serialization, so the original
        // keeps its token; a null token returns the same instance.
        if (object.getToken() != null) {
            ret = SerializationUtils.clone(object);
            ret.setToken("****");
        } else {
            ret = object;
        }
        return ret;
    }

    private void register(final String token) {
        LOGGER.info("Registration on SmartAgentManager started.");
        // The agent is asked to register with the token and a TRUE flag. The fallback records the
        // delegate's registration status as the failure text and unwraps NGFWApplicationException
        // so it can leave the lambda as the unchecked ApplicationException.
        smartAgentManager.register(
                agent -> agent.register(token, Boolean.TRUE),
                () -> {
                    try {
                        failRegistrationJobHistory(smartAgentManager.getCurrentSmartAgentDelegate().getRegistrationStatus());
                    } catch (final NGFWApplicationException e) {
                        throw e.getApplicationException();
                    }
                });
        final RegistrationJobHealthCheck healthCheck = new RegistrationJobHealthCheck(registrationJobManager,
                smartAgentManager);
        // A one-time health check is scheduled after the register call returns, whatever the
        // outcome, so a registration that never calls back can still be checked.
        healthCheck.scheduleOneTime();
    }

    /**
     * Initiates Smart License Deregistration
     */
    private void deregister() {
        LOGGER.info("Deregistration on SmartAgentManager started.");
        // The fallback records only the generic failure key, because no agent detail is available
        // here.
        smartAgentManager.deregister(
                ISmartAgent::deregister,
                () -> {
                    LOGGER.error("Smart License deregistration failed");
                    updateDeregistrationJobWithGenericFailureReason();
                }
        );
    }

    private void startDeregistration(final SmartAgentConnection connection) {
        // Mirrors startRegistration: the deregistration job is tracked first, and the async
        // deregister runs only after the assistant has ensured the agent is enabled.
        deregistrationJobManager.trackJobStatus();
        SmartAgentManagerAssistant.ensureEnabledAndExecuteAsync(smartAgentManager,
                connection,
                this::deregister,
                this::failDeregistrationJobHistory,
                SmartAgentFactory::getSmartAgent);
    }

    private boolean markSmartAgentConnectionAsRegister(final SmartAgentConnection connection) {
        // Three cases. With no record, a REGISTER record is created from the connection's tier and
        // the method returns true. An EVALUATION record is converted in place and the method
        // returns true. Any other existing type is left alone and the method returns false. A new
        // ServiceParam is used because callbacks carry no request parameters.
        final SmartAgentConnection previousConnection = Entities.getSingleton(smartAgentConnectionRepository,
                SmartAgentConnection.class);
        try {
            if (previousConnection == null) {
                LOGGER.info("Moving to registered state, the old connection is null.");
                createSmartAgentConnection(ConnectionType.REGISTER, connection.getPerformanceTier());
                return true;
            }
            if (ConnectionType.EVALUATION.equals(previousConnection.getConnectionType())) {
                LOGGER.info("Moving from Evaluation to Registered Mode.");
                previousConnection.setConnectionType(ConnectionType.REGISTER);
                previousConnection.setPerformanceTier(connection.getPerformanceTier());
                smartAgentConnectionRepository.update(SmartAgentConnection.class,
                        previousConnection, new ServiceParam());
                return true;
            } else {
                LOGGER.info("SmartAgentConnection has {} status, nothing to update.",
                        connection.getConnectionType());
            }
        } catch (final ApplicationException e) {
            LOGGER.error("Failed to change SmartAgentConnection status to registered.", e);
            // A repository failure does not propagate. It is logged, the registration job is
            // marked failed, and the method returns false.
            failRegistrationJobHistory("GENERAL.smartLicenseRegistrationJobFailed");
        }
        return false;
    }

    private void markConnectionAsUniversalPLR(final SmartAgentConnection newConnection) {
        // Works like markSmartAgentConnectionAsRegister for PLR, but it also resets the agent's
        // connection before writing. An existing non-evaluation record is left alone, and the
        // reset is skipped.
        final SmartAgentConnection oldConnection = Entities.getSingleton(smartAgentConnectionRepository,
                SmartAgentConnection.class);
        try {
            if (oldConnection == null) {
                LOGGER.info("Moving to Universal PLR, the old connection is null.");
                smartAgentManager.resetConnection(newConnection);
                createSmartAgentConnection(ConnectionType.UNIVERSAL_PLR, newConnection.getPerformanceTier());
                return;
            }
            if (ConnectionType.EVALUATION.equals(oldConnection.getConnectionType())) {
                LOGGER.info("Moving from Evaluation to Universal PLR Mode.");
                oldConnection.setConnectionType(ConnectionType.UNIVERSAL_PLR);
                oldConnection.setPerformanceTier(newConnection.getPerformanceTier());
                smartAgentManager.resetConnection(oldConnection);
                smartAgentConnectionRepository.update(SmartAgentConnection.class,
                        oldConnection, new ServiceParam());
            } else {
                LOGGER.info("SmartAgentConnection has {} status, nothing to update for PLR.",
                        oldConnection.getConnectionType());
            }
        } catch (final ApplicationException e) {
            // Failures are only logged. Unlike the register path, no job history is updated here.
            LOGGER.error("Failed to change SmartAgentConnection status to Universal PLR.", e);
        }
    }

    private void deleteConnection() {
        // The record is looked up rather than passed in, so callbacks can delete it without
        // knowing its uuid.
        final SmartAgentConnection connection = Entities.getSingleton(smartAgentConnectionRepository,
                SmartAgentConnection.class);
        if (connection != null) {
            LOGGER.info("Deleting '{}' object", SmartAgentConnection.class.getSimpleName());
            try {
                smartAgentConnectionRepository.delete(SmartAgentConnection.class, connection.getUuid(),
                        new ServiceParam());
            } catch (final ApplicationException exception) {
                LOGGER.error("SmartAgentConnection object was not deleted", exception);
                // The error is rethrown after logging so callers can react; the deregistration
                // callbacks turn it into a failed job.
                throw exception;
            }
        } else {
            // A missing record is only a warning, so repeated callbacks do not fail.
            LOGGER.warn("Cannot delete '{}' object. The requested object was not found in the database",
                    SmartAgentConnection.class.getSimpleName());
        }
    }

    private void failRegistrationJobHistory(final String statusMessage) {
        // Failure messages go through getStatusMessage, but success messages in the methods below
        // are stored as given.
        registrationJobManager.updateJobHistory(JobHistoryStatus.FAILED, getStatusMessage(statusMessage));
    }

    private void failDeregistrationJobHistory(final String statusMessage) {
        deregistrationJobManager.updateJobHistory(JobHistoryStatus.FAILED, getStatusMessage(statusMessage));
    }

    private void markDeregistrationAsSuccessful(final String statusMessage) {
        deregistrationJobManager.updateJobHistory(JobHistoryStatus.SUCCESS, statusMessage);
    }

    private void markRegistrationAsSuccessful(final String statusMessage) {
        registrationJobManager.updateJobHistory(JobHistoryStatus.SUCCESS, statusMessage);
    }

    private String getStatusMessage(String jsonString) {
        // Flattens agent JSON into one string. For example, {"errors":["The token x is not
        // valid"]} becomes GENERAL.registrationFailedDueToInvalidToken, and {"message":"Timeout"}
        // becomes Timeout. Several fields are joined with no separator.
        StringBuilder statusMessage = new StringBuilder();
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            final JsonNode jsonNode = objectMapper.readTree(jsonString);
            jsonNode.fields().forEachRemaining(nodeEntry -> addStatusMessage(statusMessage, nodeEntry));

            // Handles a JSON value without fields, such as a quoted string, by falling back to the
            // root's own text.
            if (statusMessage.length() == 0)
                statusMessage.append(jsonNode.asText());
        } catch (Exception e) {
            // Input that is not JSON, such as a plain message key, is kept verbatim. The one
            // exception is the identity certificate error text, which is replaced by
            // VAL.licenseValidationFailed; null ends as an empty string.
            LOGGER.warn("Failed to parse json, to provide status message. Received json: {}", jsonString);
            if (Objects.nonNull(jsonString))
                if (jsonString.contains("Error executing LcsClient#identityCert(Map)")) {
                    statusMessage.append("VAL.licenseValidationFailed");
                } else {
                    statusMessage.append(jsonString);
                }
        }
        return statusMessage.toString();
    }

    private void addStatusMessage(StringBuilder statusMessage, Map.Entry<String, JsonNode> entry) {
        JsonNode node = entry.getValue();
        // Only array elements are checked for token phrases; a scalar field's text is appended
        // unchanged.
        if (node.isArray()) {
            node.elements().forEachRemaining(arrayNode -> statusMessage.append(hideTokenIfExistInStatusMsg(arrayNode)));
        } else {
            statusMessage.append(node.asText());
        }
    }

    private String hideTokenIfExistInStatusMsg(JsonNode arrayNode) {
        String nodeText = arrayNode.asText();
        // Containing either phrase on its own is enough for a match; it does not need both.
        return STATUS_MSG_WITH_TOKEN_PHRASE.stream().anyMatch(nodeText::contains) ? "GENERAL.registrationFailedDueToInvalidToken": nodeText;
    }

    private void initiateEnablingPLR(SmartAgentConnection newConnection) {
        // No failure handler is passed, so a failed PLR remake records no job history.
        final Runnable enablePLR = () -> onSuccessfulRemakeOfPLR(newConnection);

        // Uses the PLR agent factory instead of the default one used for registration.
        SmartAgentManagerAssistant.remakeAndExecuteAsync(smartAgentManager,
                newConnection,
                enablePLR,
                null,
                SmartAgentFactory::getSmartAgentPLR);
    }

    /**
     * Checks if an update to a smart licensing connection is part of updating performance tier, or not.
     * @param previousConnection previous connection.
     * @param newConnection new connection.
     * @return true if part of updating performance tier only. False, otherwise.
     */
    private boolean isPerformanceTierUpdateRequest(SmartAgentConnection previousConnection,
                                                   SmartAgentConnection newConnection) {
        // Both types must match and be EVALUATION or REGISTER. For example, REGISTER to REGISTER
        // returns true, while UNIVERSAL_PLR to UNIVERSAL_PLR returns false.
        return Objects.equals(previousConnection.getConnectionType(), newConnection.getConnectionType()) &&
                (ConnectionType.EVALUATION == newConnection.getConnectionType()
                || ConnectionType.REGISTER == newConnection.getConnectionType());
    }

    @Override
    public void onDisable(SmartAgentConnection connection, boolean forceClear) {
        LOGGER.info("In on disable method");
        // Only a Universal PLR record is deleted here. Registered records are removed by the
        // deregistration callbacks instead.
        if (connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            deleteConnection();
        }
        // Always clears the handler installed by onSuccessfulRemakeOfPLR, whatever the connection
        // type.
        smartAgentManager.clearUnhandledNotificationHandler();
    }

    private void updatePerformanceTier(final SmartAgentConnection newConnection,
                                       final SmartAgentConnection previousConnection,
                                       final ServiceParam param) throws NGFWApplicationException {
        final String newTier = newConnection.getPerformanceTier();
        final String previousTier = previousConnection.getPerformanceTier();
        LOGGER.info("Scheduling performance tier update from {} to {}", previousTier, newTier);
        try {
            // The agent is switched to the new connection before the record is saved and the tier
            // update job is created, so that job runs against the new tier.
            smartAgentManager.resetConnection(newConnection);
            smartAgentConnectionRepository.update(SmartAgentConnection.class, newConnection, param);
            final PerformanceTierUpdateImmediate tierUpdateImmediate = new PerformanceTierUpdateImmediate();
            tierUpdateImmediate.setPerformanceTier(newTier);
            tierUpdateImmediate.setPreviousTier(previousTier);
            jobExecutionService.create(PerformanceTierUpdateImmediate.class, tierUpdateImmediate, param);
        } catch (final NGFWApplicationException e) {
            // On failure, the agent's connection is set back to the previous one before the
            // exception is rethrown.
            smartAgentManager.resetConnection(previousConnection);
            throw e;
        }
    }

    private void initiateDisablingPLR(SmartAgentConnection connection) {
        // No failure handler is passed, so a failed disable is not written to job history here.
        SmartAgentManagerAssistant.ensureEnabledAndExecuteAsync(smartAgentManager,
                connection,
                this::disablePLRAndRemoveConnectionObject,
                null,
                SmartAgentFactory::getSmartAgentPLR);
    }

    private void disablePLRAndRemoveConnectionObject() {
        try {

            smartAgentManager.getCurrentSmartAgentDelegate().disableReservation();
        } catch (NGFWApplicationException e) {
            // The checked exception is rewrapped as an unchecked ApplicationException so it can be
            // thrown from the Runnable passed to the assistant.
            throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulDisable");
        }
    }

    private void onSuccessfulRemakeOfPLR(SmartAgentConnection newConnection) {
        try {
            // A handler that is already set is kept; the PLR handler is installed only when none
            // exists.
            if (smartAgentManager.getUnhandledNotificationHandler() == null) {
                LOGGER.info("Setting the Unhandled Notification Handler to PLR Unhandled NotificationHandler");
                smartAgentManager.setUnhandledNotificationHandler(new PLRUnhandledNotificationHandler());
            }
            // The reservation is enabled before the record is written, so a failure to enable
            // leaves the stored connection unchanged.
            smartAgentManager.getCurrentSmartAgentDelegate().enableReservation();
            markConnectionAsUniversalPLR(newConnection);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Unable to get the Current Smart Agent Delegate", e);
            throw new ApplicationException("VAL.smartAgentManagerCannotBeRemade");
        }
    }

    private void createSmartAgentConnection(ConnectionType connectionType, String performanceTier) {
        // Builds a fresh entity holding only the type and tier, and stores it with an empty
        // ServiceParam because no request context exists in callbacks.
        SmartAgentConnection newConnection = new SmartAgentConnection();
        newConnection.setConnectionType(connectionType);
        newConnection.setPerformanceTier(performanceTier);
        smartAgentConnectionRepository.create(SmartAgentConnection.class, newConnection, new ServiceParam());
    }
}
