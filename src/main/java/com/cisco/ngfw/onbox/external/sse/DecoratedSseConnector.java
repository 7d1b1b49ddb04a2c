/*
 * Wraps a `DefaultSseConnector` so that most calls run while the connector process is up. A call
 * starts the process only if it is not already running and stops it afterwards only if that same
 * call started it. Every public method is synchronized on the instance, so only one call at a time
 * checks, starts or stops the process. `toggleService` also re-syncs the process with the stored
 * cloud services, in which the toggled one carries its new state. `forceDeleteContext` and
 * `refreshDeviceConfiguration` skip the start/stop wrapper.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorTomlEditor;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.sse.TenantState;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decorates {@link SseConnector} such that most of its calls start the connector process if it isn't running
 * and stop it again after the call is finished.
 */
@Component
class DecoratedSseConnector implements SseConnector {
    private final SseConnectorProcess process;

    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Assigned only in the constructors.
     */
    private SseConnector delegate;

    @Autowired
    DecoratedSseConnector(SseConnectorProcess process,
                          DeviceConfiguration deviceConfiguration,
                          ConnectorTomlEditor connectorTomlEditor,
                          ConnectorApiCommunicator connectorApiCommunicator,
                          ManagementEntityRepository managementEntityRepository) {
        // Builds the real delegate around the same process instance, so the delegate and this
        // wrapper see the same running state.
        this(
                new DefaultSseConnector(process, deviceConfiguration, connectorTomlEditor, connectorApiCommunicator),
                process,
                managementEntityRepository
        );
    }

    /**
     * Lets tests supply any delegate in place of `DefaultSseConnector`.
     */
    @VisibleForTesting
    DecoratedSseConnector(SseConnector delegate, SseConnectorProcess process,
                          ManagementEntityRepository managementEntityRepository) {
        this.delegate = delegate;
        this.process = process;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public synchronized CloudEnrollmentStatus enroll(CloudRegion region, String token) throws SseConnectorException {
        return startAndStopProcessSafe(() -> delegate.enroll(region, token));
    }

    @Override
    public synchronized CloudEnrollmentStatus enrollWithSmartLicenseKey(CloudRegion region, String smartLicenseKey)
            throws SseConnectorException {
        return startAndStopProcessSafe(() -> delegate.enrollWithSmartLicenseKey(region, smartLicenseKey));
    }

    @Override
    public synchronized void unenroll() throws SseConnectorException {
        startAndStopProcessSafe(delegate::unenroll);
    }

    @Override
    public synchronized void toggleService(Class<? extends CloudService> service, boolean state)
            throws SseConnectorException {
        try {
            // The toggle runs with the process up. `syncWith` runs only after the wrapper has
            // stopped any process it started for this call.
            startAndStopProcessSafe(() -> delegate.toggleService(service, state));
            syncProcessWithCloudServicesState(service, state);
        } catch (SseProcessException e) {
            // Rethrow the process exception as an SseConnectorException.
            throw SseConnectorException.withMessage(e.getMessage());
        }
    }

    @Override
    public synchronized void sendMessage(SseMessage message) throws SseConnectorException {
        startAndStopProcessSafe(() -> delegate.sendMessage(message));
    }

    @Override
    public synchronized CloudEnrollmentState getEnrollmentState() throws SseConnectorException {
        return startAndStopProcessSafe(delegate::getEnrollmentState);
    }

    @Override
    public synchronized Optional<CloudReRegistrationState> getReRegistrationState() throws SseConnectorException {
        return startAndStopProcessSafe(delegate::getReRegistrationState);
    }

    @Override
    public synchronized void forceDeleteContext() throws NGFWApplicationException {
        // The process is never started here. It is stopped after the delegate returns whether or
        // not it was running, and it is not stopped if the delegate throws.
        delegate.forceDeleteContext();
        process.stop();
    }

    @Override
    public synchronized Optional<String> getPortalUrl() throws SseConnectorException {
        return startAndStopProcessSafe(delegate::getPortalUrl);
    }

    @Override
    public synchronized Optional<TenantState> getTenancy() throws SseConnectorException {
        return startAndStopProcessSafe(delegate::getTenancy);
    }

    @Override
    public synchronized void refreshDeviceConfiguration() throws SseConnectorException {
        // Never starts the process. When the process is not running the call does nothing and
        // raises no error.
        if (process.isRunning()) {
            delegate.refreshDeviceConfiguration();
        }
    }

    @Override
    public synchronized Optional<String> getCloudRegionDomain() throws SseConnectorException {
        return startAndStopProcessSafe(delegate::getCloudRegionDomain);
    }

    /**
     * The generic E lets the delegate's own checked exceptions pass through unchanged. Only an
     * `SseProcessException` from starting or stopping is converted.
     */
    private <T, E extends Exception> T startAndStopProcessSafe(ConnectorFunction<T, E> function) throws E,
            SseConnectorException {
        try {
            return startAndStopProcess(function);
        } catch (SseProcessException e) {
            // Rethrow the process exception as an SseConnectorException.
            throw SseConnectorException.withMessage(e.getMessage());
        }
    }

    /**
     * Wraps the void call in a function returning null so that one code path handles both kinds of
     * call.
     */
    private <E extends Exception> void startAndStopProcessSafe(ConnectorProcedure<E> procedure)
            throws E, SseConnectorException {
        // Wrap the procedure into a function returning null so that the function variant handles it.
        ConnectorFunction<Void, E> function = () -> {
            procedure.call();
            return null;
        };
        startAndStopProcessSafe(function);
    }

    private <T, E extends Exception> T startAndStopProcess(ConnectorFunction<T, E> function)
            throws SseProcessException, E {
        // Records whether this call did the start, so a process that was already running is left
        // running afterwards.
        boolean processStartedHere = false;
        if (!process.isRunning()) {
            // If `start` throws, the flag stays false, so nothing is stopped and the exception
            // propagates before the function is ever called.
            process.start();
            processStartedHere = true;
        }
        try {
            return function.call();
        } finally {
            if (processStartedHere) {
                process.stop();
            }
        }
    }

    private void syncProcessWithCloudServicesState(Class<? extends CloudService> service, boolean state)
            throws SseProcessException {
        // Example: if the stored services are A enabled and B disabled, toggling B to true syncs A
        // enabled plus a new B enabled.
        Collection<CloudService> cloudServices = cloudServicesInActualState(service, state);
        process.syncWith(cloudServices);
    }

    private Collection<CloudService> cloudServicesInActualState(Class<? extends CloudService> service,
                                                                boolean state) {
        Collection<CloudService> cloudServices = cloudServicesExcept(service);
        CloudService skippedServiceInProperState = newCloudService(service, state);
        cloudServices.add(skippedServiceInProperState);
        return cloudServices;
    }

    private Collection<CloudService> cloudServicesExcept(Class<? extends CloudService> serviceToSkip) {
        // Compares exact classes, so a stored subclass of `serviceToSkip` is not filtered out.
        return cloudServices().stream()
                .filter(service -> !service.getClass().equals(serviceToSkip))
                .collect(Collectors.toList());
    }

    private Collection<CloudService> cloudServices() {
        return managementEntityRepository.getAllObjects(CloudService.class, new RepositoryParam());
    }

    /**
     * Requires an accessible no-arg constructor. The new instance has only `enableService` set,
     * and a failure becomes an `IllegalStateException` with no message or cause.
     */
    private CloudService newCloudService(Class<? extends CloudService> serviceClass, boolean isEnabled) {
        try {
            CloudService service = serviceClass.newInstance();
            service.setEnableService(isEnabled);
            return service;
        } catch (InstantiationException | IllegalAccessException e) {
            // Pass through unlikely exception and do not force clients to deal with it
            throw new IllegalStateException();
        }
    }

    /**
     * Declaring the exception type as a generic parameter lets lambdas and method references throw
     * the delegate's checked exceptions through the wrapper.
     */
    @FunctionalInterface
    private interface ConnectorProcedure<E extends Exception> {
        void call() throws E;
    }

    @FunctionalInterface
    private interface ConnectorFunction<T, E extends Exception> {
        T call() throws E;
    }
}
