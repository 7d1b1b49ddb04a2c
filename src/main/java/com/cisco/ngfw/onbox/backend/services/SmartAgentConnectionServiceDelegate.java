/*
 * Turns create, update and delete requests for the SmartAgentConnection entity into smart
 * licensing actions (evaluation mode, token registration or universal PLR reservation) and reacts
 * to agent and evaluation callbacks. Request paths hand registration, deregistration and PLR work
 * to SmartAgentManagerAssistant helpers, passing a success action, a failure handler and an agent
 * factory. Callback paths record the outcome in the registration or deregistration job history and
 * create, retype or delete the stored connection. Callback paths look the connection up as a
 * singleton through Entities.getSingleton, while request paths address it by UUID. Connections
 * returned to callers have their token masked.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.backend.adapters.PLRSmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.PLRUnhandledNotificationHandler;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentSyncNotification;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.DeregistrationJobManager;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.RegistrationJobManager;
import com.cisco.ngfw.onbox.backend.util.SmartAgentManagerAssistant;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.EvaluationAlreadyStartedException;
import com.cisco.ngfw.onbox.exceptions.EvaluationNotStartedException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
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
public class SmartAgentConnectionServiceDelegate
    implements EntityServiceDelegate<SmartAgentConnection>,
        SmartAgentLifecycleListener,
        EvalLicenseManagerLifecycleListener,
        PLRSmartAgentLifecycleListener {

  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
  /**
   * Any status array entry containing either phrase is replaced by a message key, so token text
   * never reaches the job history; for example "The token abc is not valid" matches on both.
   */
  private static final List<String> STATUS_MSG_WITH_TOKEN_PHRASE =
      Arrays.asList("The token", "is not valid");
  private final SmartAgentManager smartAgentManager;
  private final ManagementEntityRepository managementEntityRepository;
  private final EvalLicenseManager evalLicenseManager;
  private final RegistrationJobManager registrationJobManager;
  private final DeregistrationJobManager deregistrationJobManager;

  @Autowired
  public SmartAgentConnectionServiceDelegate(
      SmartAgentManager smartAgentManager,
      RegistrationJobManager registrationJobManager,
      DeregistrationJobManager deregistrationJobManager,
      ManagementEntityRepository managementEntityRepository,
      EvalLicenseManager evalLicenseManager) {
    this.smartAgentManager = smartAgentManager;
    this.registrationJobManager = registrationJobManager;
    this.deregistrationJobManager = deregistrationJobManager;
    this.managementEntityRepository = managementEntityRepository;
    this.evalLicenseManager = evalLicenseManager;

    // Subscribing inside the constructor means lifecycle and evaluation callbacks can reach this
    // bean as soon as it is built.
    smartAgentManager.addListener(5, this);
    evalLicenseManager.addListener(100, this);
  }

  @Override
  public SmartAgentConnection create(
      @NotNull Class<SmartAgentConnection> entityClass,
      @NotNull SmartAgentConnection smartAgentConnection,
      @NotNull ServiceParam serviceParam,
      NgfwCallable<SmartAgentConnection> entityService)
      throws NGFWApplicationException {
    // The returned object is the caller's input, not a stored copy; for REGISTER and UNIVERSAL_PLR
    // nothing is persisted on this path.
    SmartAgentConnection createdSmartAgentConnection =
        createSmartAgentConnection(smartAgentConnection, serviceParam);
    return maskToken(createdSmartAgentConnection);
  }

  @Override
  public SmartAgentConnection update(
      @NotNull Class<SmartAgentConnection> entityClass,
      @NotNull SmartAgentConnection object,
      @NotNull ServiceParam serviceParam,
      NgfwCallable<SmartAgentConnection> entityService)
      throws NGFWApplicationException {
    // Only a stored EVALUATION connection may change, and only to REGISTER or UNIVERSAL_PLR; every
    // other combination throws.
    SmartAgentConnection updatedConnection =
        updateSmartAgentConnection(entityClass, object, serviceParam);
    return maskToken(updatedConnection);
  }

  @Override
  public SmartAgentConnection delete(
      @NotNull Class<SmartAgentConnection> entityClass,
      @NotNull String uuid,
      @NotNull ServiceParam serviceParam,
      NgfwCallable<SmartAgentConnection> service)
      throws NGFWApplicationException {
    // Always returns null. For REGISTER and UNIVERSAL_PLR the record is only removed later, when a
    // deregistration or disable callback runs deleteConnection.
    return deleteSmartAgentConnection(uuid, serviceParam);
  }

  @Override
  public void onSyncFail(
      SmartAgentDelegate delegate, SmartAgentSyncNotification failureNotification) {
    // Every sync failure marks the registration job FAILED with a fixed key; the notification's
    // content is not used.
    registrationJobManager.updateJobHistory(
        JobHistoryEntity.JobHistoryStatus.FAILED, "GENERAL.smartLicenseRegistrationJobFailed");
  }

  @Override
  public void onSyncSuccess(
      SmartAgentDelegate delegate, SmartAgentSyncNotification successNotification) {
    // Sync success and registration success share one path, which acts only when the agent reports
    // REGISTERED.
    finishSmartLicenseRegistration(delegate);
  }

  @Override
  public void onRegistrationSuccess(SmartAgentDelegate delegate) {
    finishSmartLicenseRegistration(delegate);
  }

  @Override
  public void onDeregistrationSuccess(SmartAgentDelegate delegate) {
    try {
      // Acts only when the agent reports UNREGISTERED; any other status leaves the connection and
      // job history untouched. deleteConnection rethrows repository errors, and these become the
      // generic failure entry.
      if (RegistrationStatus.UNREGISTERED.equals(delegate.getCurrentRegistrationStatus())) {
        deleteConnection();
        prosperDeregistrationJobHistory(
            "GENERAL.smartLicenseDeRegistrationJobCompleteSuccessfully");
      }
    } catch (ApplicationException e) {
      updateDeregistrationJobWithGenericFailureReason();
    }
  }

  @Override
  public void onDeregistrationFail(SmartAgentDelegate smartAgentDelegate, String failureReason) {
    try {
      // Even when deregistration reports failure, an agent that is already UNREGISTERED gets its
      // connection removed, and the job is marked FAILED with the NESLA key instead of the passed
      // reason.
      if (RegistrationStatus.UNREGISTERED.equals(
          smartAgentDelegate.getCurrentRegistrationStatus())) {
        deleteConnection();
        failDeregistrationJobHistory("GENERAL.smartLicenseDeRegistrationNeslaFailure");
      }
    } catch (ApplicationException e) {
      updateDeregistrationJobWithGenericFailureReason();
    }
  }

  @Override
  public void onRegistrationFail(SmartAgentDelegate smartAgentDelegate, String failureReason) {
    // failureReason may be JSON; getStatusMessage flattens it into a message before it is stored.
    failRegistrationJobHistory(failureReason);
  }

  @Override
  public void onDeregisteredFromCloudSide(SmartAgentDelegate delegate) {
    // SUCCESS is recorded straight after deregister returns, without checking the agent's status;
    // a failure reported through deregister's failure handler writes the generic FAILED entry.
    deregister();
    deregistrationJobManager.trackJobStatus();
    prosperDeregistrationJobHistory(
        "GENERAL.externalSmartLicenseDeRegistrationJobCompleteSuccessfully");
  }

  @Override
  public void onAuthorizationFailedDuringRegistration(SmartAgentDelegate delegate) {
    // A fresh RegistrationProcess is built for each call and marks whatever registration work is
    // unfinished as failed.
    RegistrationProcess registrationProcess =
        new RegistrationProcess(registrationJobManager, smartAgentManager);
    registrationProcess.failUnfinished();
  }

  @Override
  public void onEvalExpire(ServiceParam serviceParam) {
    LOGGER.info(
        "Evaluation mode expired. Removing '{}' object",
        SmartAgentConnection.class.getSimpleName());
    // deleteConnection rethrows repository errors, so a failed delete propagates out of this
    // callback.
    deleteConnection();
  }

  private SmartAgentConnection createSmartAgentConnection(
      @NotNull SmartAgentConnection object, @NotNull ServiceParam serviceParam)
      throws EvaluationAlreadyStartedException {
    // Unlisted connection types do nothing, and the unsaved input is returned as is.
    switch (object.getConnectionType()) {
      case EVALUATION:
        startEvalMode(serviceParam, object);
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
    return object;
  }

  private SmartAgentConnection updateSmartAgentConnection(
      @NotNull Class<SmartAgentConnection> entityClass,
      @NotNull SmartAgentConnection object,
      @NotNull ServiceParam serviceParam)
      throws NGFWApplicationException {
    // Example: stored EVALUATION with incoming REGISTER starts registration; stored REGISTER with
    // incoming UNIVERSAL_PLR throws VAL.existingConnection.
    SmartAgentConnection originalObject =
        managementEntityRepository.getObjectByUuid(entityClass, object.getUuid(), serviceParam);
    if (originalObject
            .getConnectionType()
            .equals(com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.EVALUATION)
        && object.getConnectionType()
            .equals(com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.REGISTER)) {
      startRegistration(object);
    } else if (originalObject
            .getConnectionType()
            .equals(com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.EVALUATION)
        && object.getConnectionType()
            .equals(com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.UNIVERSAL_PLR)) {
      initiateEnablingPLR(object);
    } else {
      throw new NGFWApplicationException(new ApplicationException("VAL.existingConnection"));
    }
    return object;
  }

  public SmartAgentConnection deleteSmartAgentConnection(
      @NotNull String uuid, @NotNull ServiceParam serviceParam)
      throws EvaluationNotStartedException {
    SmartAgentConnection connection =
        managementEntityRepository.getObjectByUuid(SmartAgentConnection.class, uuid, serviceParam);

    // An unknown UUID is a no-op, and the method still returns null.
    if (Objects.nonNull(connection)) {
      switch (connection.getConnectionType()) {
        case EVALUATION:
          // The record is deleted before evaluation is stopped, so an
          // EvaluationNotStartedException from stopEvalMode arrives after the record is already
          // gone.
          managementEntityRepository.delete(
              SmartAgentConnection.class, connection.getUuid(), serviceParam);
          evalLicenseManager.stopEvalMode(serviceParam);
          break;
        case REGISTER:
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

  private void startEvalMode(@NotNull ServiceParam serviceParam, SmartAgentConnection object)
      throws EvaluationAlreadyStartedException {
    // The record is stored first; if evaluation was already running, that just-created record is
    // deleted and the exception rethrown, so no stray connection is left.
    SmartAgentConnection connection =
        managementEntityRepository.create(SmartAgentConnection.class, object, serviceParam);
    try {
      evalLicenseManager.startEvalMode(serviceParam);
    } catch (EvaluationAlreadyStartedException e) {
      managementEntityRepository.delete(
          SmartAgentConnection.class, connection.getUuid(), serviceParam);
      throw e;
    }
  }

  private void updateDeregistrationJobWithGenericFailureReason() {
    String message = "GENERAL.smartLicenseDeRegistrationJobFailed";
    // Shared fallback used when deleteConnection throws in a deregistration callback or when the
    // agent reports a deregistration failure.
    deregistrationJobManager.updateJobHistory(
        JobHistoryEntity.JobHistoryStatus.FAILED, "GENERAL.smartLicenseDeRegistrationJobFailed");
  }

  private void finishSmartLicenseRegistration(SmartAgentDelegate delegate) {
    try {
      // Only REGISTERED finishes the job; other statuses leave the job history as it is. A
      // SmartAgentUninitializedException thrown in this block marks the job FAILED.
      if (RegistrationStatus.REGISTERED.equals(delegate.getCurrentRegistrationStatus())) {
        markSmartAgentConnectionAsRegister();
        registrationJobManager.updateJobHistory(
            JobHistoryEntity.JobHistoryStatus.SUCCESS,
            "GENERAL.smartLicenseRegistrationJobCompleteSuccessfully");
      }
    } catch (SmartAgentUninitializedException e) {
      LOGGER.error("Smart Agent Delegate is not initialized", e);
      registrationJobManager.updateJobHistory(
          JobHistoryEntity.JobHistoryStatus.FAILED, "GENERAL.smartLicenseRegistrationJobFailed");
    }
  }

  private void startRegistration(SmartAgentConnection connection) {
    // Job tracking starts before the agent is rebuilt, so the failure handler and later callbacks
    // have a job to update. getSmartAgent is the factory here, while the PLR paths pass
    // getSmartAgentPLR.
    registrationJobManager.trackJobStatus();
    SmartAgentManagerAssistant.remakeAndExecuteAsync(
        smartAgentManager,
        connection,
        () -> this.register(connection.getToken()),
        this::failRegistrationJobHistory,
        SmartAgentFactory::getSmartAgent);
  }

  private SmartAgentConnection maskToken(SmartAgentConnection object) {
    SmartAgentConnection result;
    if (object.getToken() != null) {
      // The serialization clone keeps the token on the input object; only the returned copy shows
      // the mask. A null token returns the same instance unmodified.
      result = SerializationUtils.clone(object);
      result.setToken("****");
    } else {
      result = object;
    }
    return result;
  }

  private void register(String token) {
    LOGGER.info("Registration on SmartAgentManager started.");
    // The second lambda is the failure action: it reads the delegate's registration status as the
    // failure reason and unwraps NGFWApplicationException into its ApplicationException, because
    // the lambda cannot throw the checked wrapper.
    smartAgentManager.register(
        agent -> agent.register(token, Boolean.TRUE),
        () -> {
          try {
            failRegistrationJobHistory(
                smartAgentManager.getCurrentSmartAgentDelegate().getRegistrationStatus());
          } catch (NGFWApplicationException e) {
            throw e.getApplicationException();
          }
        });

    // A one-time health check is scheduled after each register call.
    RegistrationJobHealthCheck healthCheck =
        new RegistrationJobHealthCheck(registrationJobManager, smartAgentManager);
    healthCheck.scheduleOneTime();
  }

  private void deregister() {
    LOGGER.info("Deregistration on SmartAgentManager started.");
    smartAgentManager.deregister(
        ISmartAgent::deregister,
        () -> {
          LOGGER.error("Smart License deregistration failed");
          updateDeregistrationJobWithGenericFailureReason();
        });
  }

  private void startDeregistration(SmartAgentConnection connection) {
    // Same shape as startRegistration, but ensureEnabledAndExecuteAsync is used instead of a
    // remake, with deregister as the action and failDeregistrationJobHistory as the failure
    // handler.
    deregistrationJobManager.trackJobStatus();
    SmartAgentManagerAssistant.ensureEnabledAndExecuteAsync(
        smartAgentManager,
        connection,
        this::deregister,
        this::failDeregistrationJobHistory,
        SmartAgentFactory::getSmartAgent);
  }

  private void markSmartAgentConnectionAsRegister() {
    // Null creates a new REGISTER record, EVALUATION is retyped to REGISTER, and a connection that
    // is already REGISTER or UNIVERSAL_PLR is left unchanged. A repository failure marks the
    // registration job FAILED.
    SmartAgentConnection connection =
        Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
    if (connection == null) {
      LOGGER.info(
          "Connection is null so creating it. This flow is invoked when user does a registration in ez-setup");
      connection = new SmartAgentConnection();
      connection.setConnectionType(
          com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.REGISTER);
      try {
        // Callbacks carry no request parameters, so a new default ServiceParam is used for
        // repository calls.
        managementEntityRepository.create(SmartAgentConnection.class, connection, new ServiceParam());
      } catch (ApplicationException e) {
        LOGGER.error("SmartAgentConnection object was not created", e);
        registrationJobManager.updateJobHistory(
            JobHistoryEntity.JobHistoryStatus.FAILED, "GENERAL.smartLicenseRegistrationJobFailed");
      }
    } else if (com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.EVALUATION.equals(
        connection.getConnectionType())) {
      LOGGER.info("Moving from Evaluation to Registered Mode.");
      connection.setConnectionType(
          com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.REGISTER);
      try {
        managementEntityRepository.update(
            SmartAgentConnection.class, connection, new ServiceParam());
      } catch (ApplicationException e) {
        LOGGER.error("SmartAgentConnection object was not updated", e);
        registrationJobManager.updateJobHistory(
            JobHistoryEntity.JobHistoryStatus.FAILED, "GENERAL.smartLicenseRegistrationJobFailed");
      }
    }
  }

  private void markSmartAgentConnectionAsUniversalPLR() {
    // Mirrors markSmartAgentConnectionAsRegister for UNIVERSAL_PLR, except that repository
    // failures are only logged and no job history is written.
    SmartAgentConnection connection =
        Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
    if (connection == null) {
      LOGGER.info(
          "Connection is null so creating it. This flow is invoked when user goes to Universal PLR from Unregistered");
      connection = new SmartAgentConnection();
      connection.setConnectionType(
          com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.UNIVERSAL_PLR);
      try {
        managementEntityRepository.create(SmartAgentConnection.class, connection, new ServiceParam());
      } catch (ApplicationException e) {
        LOGGER.error("SmartAgentConnection object was not created", e);
      }
    } else if (ConnectionType.EVALUATION.equals(connection.getConnectionType())) {
      LOGGER.info("Moving from Evaluation to Universal PLR Mode.");
      connection.setConnectionType(
          com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.UNIVERSAL_PLR);
      try {
        managementEntityRepository.update(
            SmartAgentConnection.class, connection, new ServiceParam());
      } catch (ApplicationException e) {
        LOGGER.error("SmartAgentConnection object was not updated", e);
      }
    }
  }

  private void deleteConnection() {
    // A missing connection only logs a warning. A repository failure is logged and rethrown, so
    // each caller decides how to record it.
    SmartAgentConnection connection =
        Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
    if (connection != null) {
      LOGGER.info("Deleting '{}' object", SmartAgentConnection.class.getSimpleName());
      try {
        managementEntityRepository.delete(
            SmartAgentConnection.class, connection.getUuid(), new ServiceParam());
      } catch (ApplicationException exception) {
        LOGGER.error("SmartAgentConnection object was not deleted", exception);
        throw exception;
      }
    } else {
      LOGGER.warn(
          "Cannot delete '{}' object. The requested object was not found in the database",
          SmartAgentConnection.class.getSimpleName());
    }
  }

  private void failRegistrationJobHistory(String statusMessage) {
    // The reason goes through getStatusMessage, so JSON failure payloads are flattened and token
    // phrases are masked before storage.
    registrationJobManager.updateJobHistory(
        JobHistoryEntity.JobHistoryStatus.FAILED, getStatusMessage(statusMessage));
  }

  private void failDeregistrationJobHistory(String statusMessage) {
    deregistrationJobManager.updateJobHistory(
        JobHistoryEntity.JobHistoryStatus.FAILED, getStatusMessage(statusMessage));
  }

  private void prosperDeregistrationJobHistory(String statusMessage) {
    // Unlike the failure variants, the message is stored as given, without JSON parsing.
    deregistrationJobManager.updateJobHistory(
        JobHistoryEntity.JobHistoryStatus.SUCCESS, statusMessage);
  }

  /**
   * Appends the text of each top-level field in order, with no separators; array fields add each
   * element after token masking. Example: {"a":"x","b":["The token is not valid","y"]} gives
   * "xGENERAL.registrationFailedDueToInvalidTokeny". If nothing was appended, the whole node's
   * text is used.
   */
  private String getStatusMessage(String jsonString) {
    StringBuilder statusMessage = new StringBuilder();
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode jsonNode = objectMapper.readTree(jsonString);
      jsonNode.fields().forEachRemaining(nodeEntry -> addStatusMessage(statusMessage, nodeEntry));
      if (statusMessage.length() == 0) {
        statusMessage.append(jsonNode.asText());
      }
    } catch (Exception e) {
      // When parsing throws, a payload naming the LcsClient identityCert call maps to
      // VAL.licenseValidationFailed, other text is kept raw, and a null input yields an empty
      // message.
      LOGGER.warn(
          "Failed to parse json, to provide status message. Received json: {}", jsonString);
      if (Objects.nonNull(jsonString)) {
        if (jsonString.contains("Error executing LcsClient#identityCert(Map)")) {
          statusMessage.append("VAL.licenseValidationFailed");
        } else {
          statusMessage.append(jsonString);
        }
      }
    }
    return statusMessage.toString();
  }

  private void addStatusMessage(StringBuilder statusMessage, Map.Entry<String, JsonNode> entry) {
    JsonNode node = entry.getValue();
    if (node.isArray()) {
      node.elements().forEachRemaining(arrayNode -> statusMessage.append(hideTokenIfExistInStatusMsg(arrayNode)));
    } else {
      statusMessage.append(node.asText());
    }
  }

  private String hideTokenIfExistInStatusMsg(JsonNode arrayNode) {
    String nodeText = arrayNode.asText();
    // Replaces the whole element, not only the token, when either phrase appears anywhere in its
    // text.
    return STATUS_MSG_WITH_TOKEN_PHRASE.stream().anyMatch(nodeText::contains) ?
            "GENERAL.registrationFailedDueToInvalidToken" : nodeText;
  }

  public void initiateEnablingPLR(SmartAgentConnection connection) {
    // No failure handler is passed. On success onSuccessfulRemakeOfPLR enables reservation, and
    // the PLR agent factory is used.
    SmartAgentManagerAssistant.remakeAndExecuteAsync(
        smartAgentManager,
        connection,
        this::onSuccessfulRemakeOfPLR,
        null,
        SmartAgentFactory::getSmartAgentPLR);
  }

  @Override
  public void onDisable(SmartAgentConnection connection, boolean forceClear) {
    LOGGER.info("In on disable method");
    // Only UNIVERSAL_PLR connections are deleted here, but the unhandled notification handler is
    // cleared for every connection type.
    if (connection
        .getConnectionType()
        .equals(com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType.UNIVERSAL_PLR)) {
      deleteConnection();
    }
    smartAgentManager.clearUnhandledNotificationHandler();
  }

  private void initiateDisablingPLR(SmartAgentConnection connection) {
    // Disabling is handed to ensureEnabledAndExecuteAsync with the PLR factory and no failure
    // handler; the connection record is not touched here and is removed in onDisable.
    SmartAgentManagerAssistant.ensureEnabledAndExecuteAsync(
        smartAgentManager,
        connection,
        this::disablePLRAndRemoveConnectionObject,
        null,
        SmartAgentFactory::getSmartAgentPLR);
  }

  private void disablePLRAndRemoveConnectionObject() {
    try {
      smartAgentManager.getCurrentSmartAgentDelegate().disableReservation();
    } catch (NGFWApplicationException e) {
      // The checked delegate lookup failure is rethrown as an unchecked ApplicationException with
      // a PLR-specific key.
      throw new ApplicationException("VAL.unexpectedPLRUnsuccessfulDisable");
    }
  }

  private void onSuccessfulRemakeOfPLR() {
    try {
      // A PLR handler is installed only when none is set, so an existing handler is kept.
      if (smartAgentManager.getUnhandledNotificationHandler() == null) {
        LOGGER.info(
            "Setting the Unhandled Notification Handler to PLR Unhandled NotificationHandler");
        smartAgentManager.setUnhandledNotificationHandler(new PLRUnhandledNotificationHandler());
      }
      smartAgentManager.getCurrentSmartAgentDelegate().enableReservation();
      // The connection becomes UNIVERSAL_PLR only if enableReservation returned without throwing.
      markSmartAgentConnectionAsUniversalPLR();
    } catch (NGFWApplicationException e) {
      LOGGER.error("Unable to get the Current Smart Agent Delegate", e);
      throw new ApplicationException("VAL.smartAgentManagerCannotBeRemade");
    }
  }
}
