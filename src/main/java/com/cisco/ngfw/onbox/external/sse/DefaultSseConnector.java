/*
 * Drives the device's enrollment in an SSE cloud through a connector API, almost always addressing
 * the context named "default". Enrollment runs in order: check that no context exists, create one,
 * optionally trade a smart-license key for a token, then activate and poll the status until it is
 * ENROLLED or FAILED. Any failure after creation deletes the new context again before throwing.
 * Unenrollment, telemetry and enabling a service first require an enrolled status. Failures become
 * localized messages by polling for a status and handing it to the errors interpreter. Per-service
 * toggles go to SseService objects held in a lazily built map.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.Communications.Message;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Requests.ContextActivationRequest;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Requests.ContextCreationRequest;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Responses.ContextCreationResponse;
import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorTomlEditor;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;
import com.cisco.ngfw.onbox.models.sse.TenantState;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultSseConnector implements SseConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Used by every status poll in this class: after activation, after a failed telemetry send,
     * and after a deletion step runs out of retries.
     */
    private static final Retries CONTEXT_ACTIVATION_RETRIES = new Retries(30, Duration.ofMillis(10000));
    private static final Retries CONTEXT_CREATION_REQUEST_RETRIES = new Retries(30, Duration.ofMillis(10000));
    /**
     * Points to the creation instance rather than a copy, so changing the creation retries also
     * changes how long the delete request is repeated.
     */
    private static final Retries CONTEXT_DELETION_REQUEST_RETRIES = CONTEXT_CREATION_REQUEST_RETRIES;

    /**
     * Subdirectory names are appended directly to the data directory by forceDeleteContext, with
     * no separator added between them.
     */
    private static final String CONNECTOR_DATA_EXCHANGE_DIR = "dataexchange";
    private static final String CONNECTOR_V1_0_DIRECTOR = "v1.0";

    private static final Retries CONTEXT_DELETION_CHECK_RETRIES = new Retries(30, Duration.ofMillis(10000));

    private final SseConnectorProcess sseConnectorProcess;
    private final ConnectorTomlEditor connectorTomlEditor;
    private final ConnectorApiCommunicator connectorApi;
    private final DeviceConfiguration deviceConfiguration;
    /**
     * Stays null until getSseServiceMap builds it on first use, so read it only through that
     * method.
     */
    private Map<Class<? extends CloudService>, SseService> sseServiceMap;

    DefaultSseConnector(SseConnectorProcess sseConnectorProcess, DeviceConfiguration deviceConfiguration, ConnectorTomlEditor connectorTomlEditor, ConnectorApiCommunicator connectorApi) {
        this.sseConnectorProcess = sseConnectorProcess;
        this.deviceConfiguration = deviceConfiguration;
        this.connectorTomlEditor = connectorTomlEditor;
        this.connectorApi = connectorApi;
    }

    @Override
    public CloudEnrollmentStatus enroll(final CloudRegion region, String token) throws SseConnectorException {

        LOGGER.info("Going to enroll in cloud region `{}` using a CDO token.", region.getRegion());

        checkContextNotExists();
        SseContextStatus createdContext = createContext(region);
        return activateContext(createdContext, token);
    }

    @Override
    public CloudEnrollmentStatus enrollWithSmartLicenseKey(final CloudRegion region, final String smartLicenseKey) throws SseConnectorException {

        LOGGER.info("Going to enroll in cloud region `{}` via Smart License.", region.getRegion());
        checkContextNotExists();
        SseContextStatus createdContext = createContext(region);
        String cdoToken = generateToken(createdContext, smartLicenseKey);
        return activateContext(createdContext, cdoToken);
    }

    @Override
    public void unenroll() throws SseConnectorException {
        checkIsEnrolled();
        deleteContextAndPollUntilOperationFinishes();
    }

    @Override
    public void toggleService(Class<? extends CloudService> service, boolean state) throws SseConnectorException {
        // Only enabling checks enrollment, so a service can still be disabled on a device that is
        // no longer enrolled.
        if (state) {
            checkIsEnrolled();
        }
        // Only CloudEvents, DefenseOrchestrator and SuccessNetwork have entries in the map.
        SseService sseService = getSseServiceFor(service);
        if (state) {
            sseService.enable();
        } else {
            sseService.disable();
        }
    }

    @Override
    public void sendMessage(SseMessage telemetryData) throws SseConnectorException {
        LOGGER.info("Going to send telemetry data.");
        checkIsEnrolled();
        sendTelemetryData(telemetryData);
    }

    @Override
    public void refreshDeviceConfiguration() throws SseConnectorException {

        // Does nothing when no "default" context exists. Otherwise it rebuilds the request for the
        // region FQDN already stored in that context.
        Optional<ContextCreationResponse> response = connectorApi.getContext("default");
        if (response.isPresent()) {
            sendUpdateConnectorContextRequest(response.get());
        }
    }

    @Override
    public CloudEnrollmentState getEnrollmentState() {
        // Reads the status once, with no polling.
        SseContextStatus status = connectorApi.fetchStatus("default");
        return status.toEnrollmentState();
    }

    @Override
    public Optional<CloudReRegistrationState> getReRegistrationState() {
        SseContextStatus status = connectorApi.fetchStatus("default");
        return status.getReRegistrationState();
    }

    @Override
    public void forceDeleteContext() throws NGFWApplicationException {

        // The data directory path must end in a separator, because the subdirectory names are
        // concatenated to it as is; for example "/data/" yields "/data/dataexchange".
        String dataDirectoryPath = connectorTomlEditor.getDataDirectory();

        try {
            LOGGER.info("Deleting connector directories {}{} and {}{}", dataDirectoryPath, CONNECTOR_DATA_EXCHANGE_DIR, dataDirectoryPath, CONNECTOR_V1_0_DIRECTOR);

            FileUtils.deleteDirectory(new File(String.format("%s%s", dataDirectoryPath, CONNECTOR_DATA_EXCHANGE_DIR)));
            FileUtils.deleteDirectory(new File(String.format("%s%s", dataDirectoryPath, CONNECTOR_V1_0_DIRECTOR)));
        } catch (Exception forceDelete) {
            LOGGER.error("Unable to delete {}/ and {}/ connector directories", CONNECTOR_DATA_EXCHANGE_DIR, CONNECTOR_V1_0_DIRECTOR);
            throw new NGFWApplicationException(new ApplicationException("Unable to delete connector context directories to force reset: " + forceDelete, new String[] {}));
        }
    }

    @Override
    public Optional<String> getPortalUrl() {
        return connectorApi.getSSEServicesPortal();
    }

    @Override
    public Optional<String> getCloudRegionDomain() {
        // Unlike the other lookups, this one finds the context by the id the API reports rather
        // than by "default". With no id, or no context for that id, the result is empty.
        Optional<String> contextId = connectorApi.contextId();

        if (contextId.isPresent()) {
            Optional<ContextCreationResponse> context = connectorApi.getContext(contextId.get());
            return context.map(ContextCreationResponse::getRegionFqdn);
        }
        return Optional.empty();
    }

    @Override
    public Optional<TenantState> getTenancy() {
        return connectorApi.getSseTenantInfo();
    }

    @VisibleForTesting
    void deleteContextAndPollUntilOperationFinishes() throws SseConnectorException {

        pollContextRequestByPredicate(
                () -> connectorApi.deleteContext("default"),
                localizeMsg("GENERAL.ciscoSseUnregistrationFailed"),
                CONTEXT_DELETION_REQUEST_RETRIES
        );

        pollContextRequestByPredicate(
                () -> connectorApi.fetchStatus("default").isNotFound(),
                localizeMsg("GENERAL.ciscoSseUnregistrationRequestWasNotFulfilled"),
                CONTEXT_DELETION_CHECK_RETRIES
        );
    }

    private String generateToken(SseContextStatus context, String smartLicenseKey) throws SseConnectorException {

        Optional<String> tokenOptional = connectorApi.generateToken(context.getId(), smartLicenseKey);

        // The context was already created by createContext, so it is removed before throwing and a
        // rejected key leaves no partial enrollment behind.
        if (!tokenOptional.isPresent()) {
            deleteContextAndPollUntilOperationFinishes();
            LOGGER.error("Could not generate a CDO token using Smart License key.");
            throw SseConnectorException.withLocalization("GENERAL.failedToGenerateTokenViaSmartLicense");
        }
        return tokenOptional.get();
    }

    private CloudEnrollmentStatus activateContext(SseContextStatus context, String token) throws SseConnectorException {

        // The activation request is sent once, without retries; a false result triggers deletion
        // of the created context.
        boolean contextActivated = activateContext(context.getId(), token);

        if (!contextActivated) {
            deleteContextAndPollUntilOperationFinishes();
            LOGGER.error("Could not activate SSE connector context");
            throw SseConnectorException.withLocalization("GENERAL.deviceFailedToEnrollInCloudService");
        }

        // Polling stops on either terminal status. If retries run out first, the Optional is empty
        // and the enrolled check below treats that as failure.
        Set<CloudEnrollmentStatus> terminalStatuses = EnumSet.of(CloudEnrollmentStatus.ENROLLED, CloudEnrollmentStatus.FAILED);
        Optional<SseContextStatus> contextStatus = pollUntilStatusIsOneOf(terminalStatuses);

        boolean statusChangedToEnrolled = contextStatus.map(SseContextStatus::isEnrolled).orElse(Boolean.FALSE);

        if (!statusChangedToEnrolled) {
            LOGGER.error("Activation of the SSE connector context failed");
            deleteContextAndPollUntilOperationFinishes();
            throwLocalizedSseConnectorException(contextStatus, localizeMsg("GENERAL.deviceFailedToEnrollInCloudService"));
        }

        // throwLocalizedSseConnectorException always throws, so this get is reached only when the
        // polled status is present and enrolled.
        return contextStatus.get().getStatus();
    }

    private void sendTelemetryData(SseMessage telemetryData) throws SseConnectorException {

        Message message = new Message(telemetryData.values());
        boolean isNotSuccess = !connectorApi.sendMessage("default", message);

        if (isNotSuccess) {
            // The wait for a FAILED status only supplies detail for the error message. Even if the
            // poll finds nothing, the method still throws.
            Optional<SseContextStatus> contextStatus = pollUntilStatusIsOneOf(EnumSet.of(CloudEnrollmentStatus.FAILED));
            throwLocalizedSseConnectorException(contextStatus, localizeMsg("GENERAL.failedToSendTelemetryData"));
        }
    }

    private void sendUpdateConnectorContextRequest(ContextCreationResponse context) throws SseConnectorException {

        ContextCreationRequest newContextRequest = deviceConfiguration.registrationData(context.getRegionFqdn());
        SseContextStatus contextStatus = connectorApi.updateContext("default", newContextRequest);

        // Only a failed status raises an error; any other status returned by the update is
        // accepted.
        if (contextStatus.isFailed()) {
            throwLocalizedSseConnectorException(Optional.of(contextStatus), localizeMsg("GENERAL.cloudRegistrationRefreshFailed"));
        }

        LOGGER.info("The SSE Connector context was updated successfully");
    }

    private void checkIsEnrolled() throws SseConnectorException {
        if (!isEnrolled()) {
            throw SseConnectorException.withLocalization("GENERAL.deviceEnrollmentRequiredForThisOperation");
        }
    }

    private boolean isEnrolled() {
        return getEnrollmentState().isEnrolled();
    }

    private void checkContextNotExists() throws SseConnectorException {

        // Any context id at all counts as already enrolled, whatever that context's status is.
        Optional<String> contextId = connectorApi.contextId();
        if (contextId.isPresent()) {
            throw SseConnectorException.withLocalization("VAL.deviceAlreadyEnrolled");
        }
    }

    private SseContextStatus createContext(final CloudRegion region) throws SseConnectorException {

        LOGGER.info("Going to create SSE connector context.");
        final ContextCreationRequest request = newContextCreationRequest(region);
        // Repeats the create call until it returns a non-null status, ignoring
        // ApplicationException between attempts. When retries run out, the empty result becomes an
        // enrollment failure.
        Optional<SseContextStatus> status = NgfwPoller.poll(() -> connectorApi.createContext(request))
                .retryFor(CONTEXT_CREATION_REQUEST_RETRIES)
                .stopIf(Objects::nonNull)
                .ignoring(ApplicationException.class)
                .execute();

        return status.orElseThrow(() -> SseConnectorException.withLocalization("GENERAL.deviceFailedToEnrollInCloudService"));
    }

    private boolean activateContext(String contextId, String token) {

        ContextActivationRequest request = new ContextActivationRequest(token);
        return connectorApi.activateContext(contextId, request);
    }

    private ContextCreationRequest newContextCreationRequest(CloudRegion region) {
        return deviceConfiguration.registrationData(region.getDomain());
    }

    private Optional<SseContextStatus> pollUntilStatusIsOneOf(Set<CloudEnrollmentStatus> terminalStatuses) {

        // Every poll reads the "default" context. An ApplicationException from a fetch is ignored
        // and polling continues.
        return NgfwPoller.poll(() -> connectorApi.fetchStatus("default"))
                .retryFor(CONTEXT_ACTIVATION_RETRIES)
                .stopIf(status -> terminalStatuses.contains(status.getStatus()))
                .ignoring(ApplicationException.class)
                .execute();
    }

    private void pollContextRequestByPredicate(Supplier<Boolean> predicateToPerform, String defaultExceptionMsg, Retries retries) throws SseConnectorException {

        // On timeout, the status is polled for ENROLLED or FAILED only to feed the error
        // interpreter; the method then always throws.
        if (!NgfwPoller.pollUntil(retries, predicateToPerform)) {
            EnumSet<CloudEnrollmentStatus> statuses = EnumSet.of(CloudEnrollmentStatus.ENROLLED, CloudEnrollmentStatus.FAILED);
            Optional<SseContextStatus> contextStatus = pollUntilStatusIsOneOf(statuses);
            throwLocalizedSseConnectorException(contextStatus, defaultExceptionMsg);
        }
    }

    private void throwLocalizedSseConnectorException(Optional<SseContextStatus> contextStatus, String exceptionMsg) throws SseConnectorException {
        // The interpreter builds the message from the optional status and the default text passed
        // in.
        String localizedMessage = SseConnectorErrorsInterpreter.getLocalizedFailMessage(contextStatus, exceptionMsg);
        throw SseConnectorException.withMessage(localizedMessage);
    }

    private SseService getSseServiceFor(Class<? extends CloudService> service) {
        return getSseServiceMap().get(service);
    }

    private Map<Class<? extends CloudService>, SseService> getSseServiceMap() {
        if (sseServiceMap == null) {
            // Sized for the three services registered below.
            int cloudServicesAmount = 3;
            sseServiceMap = new HashMap<>(cloudServicesAmount);
            sseServiceMap.put(CloudEvents.class, new CloudEventsService(connectorTomlEditor, sseConnectorProcess));
            sseServiceMap.put(DefenseOrchestrator.class, new DefenseOrchestratorService(connectorTomlEditor, sseConnectorProcess));
            sseServiceMap.put(SuccessNetwork.class, new SuccessNetworkService());
        }
        return sseServiceMap;
    }

    private static String localizeMsg(String toLocalize) {
        // Resolves the key with no arguments to display text, so every message passed on is
        // already localized.
        MessageData message = new MessageData(toLocalize, new String[] {});
        return message.getMessage();
    }
}
