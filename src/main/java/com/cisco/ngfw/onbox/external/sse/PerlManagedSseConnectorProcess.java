/*
 * Drives the SSE connector's lifecycle in production by running a Perl control script through sudo
 * with an action argument, then polling until the expected state appears. start, stop and restart
 * each run the script and, unless it fails outright, wait on one or two checks: the script's
 * isEnabled action returning success or failure, and the connector answering a status request
 * through ConnectorApiCommunicator. isRunning polls the isEnabled action, and syncWith compares
 * that result with whether any cloud service is enabled. Script exit codes and the running state
 * are logged at debug or info level, depending on a flag in NGFWCache.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("production")
@Component
class PerlManagedSseConnectorProcess implements SseConnectorProcess {
    @VisibleForTesting
    static final int MAX_AMOUNT_OF_RETRIES = 30;

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final String SUDO = "sudo";
    private static final String NGFW_VAR_CISCO_NGFW_WEB_UI_BIN_SSECONNECTOR_PL =
            "/var/cisco/ngfwWebUi/bin/sseconnector.pl";
    /**
     * All three waits and isRunning share this setting, built from MAX_AMOUNT_OF_RETRIES (30) and
     * a 4-second Duration.
     */
    private static final Retries PROCESS_CHECK_RETRIES = new Retries(MAX_AMOUNT_OF_RETRIES, Duration.ofMillis(4000));
    /**
     * Each script run passes this value to executeWithTimeout as its timeout; the callers below do
     * not treat a timed-out run as a failure.
     */
    private static final long TIMEOUT = 60000;
    private static final String DISABLE_CONNECTOR = "disable";
    private static final String ENABLE_CONNECTOR = "enable";
    private static final String IS_CONNECTOR_ENABLED = "isEnabled";
    private static final String RESTART_CONNECTOR = "restart";

    private final ProcessTaskHelper processTaskHelper;
    private final ConnectorApiCommunicator connectorApiCommunicator;
    private final NGFWCache ngfwCache;

    @Autowired
    public PerlManagedSseConnectorProcess(ProcessTaskHelper processTaskHelper,
                                          ConnectorApiCommunicator connectorApiCommunicator,
                                          NGFWCache ngfwCache) {
        this.processTaskHelper = processTaskHelper;
        this.connectorApiCommunicator = connectorApiCommunicator;
        this.ngfwCache = ngfwCache;
    }

    @Override
    public void start() throws SseProcessException {
        // Both waits run in order, and && stops at the first false, so the REST check is skipped
        // if the connector never reports enabled.
        boolean wasStarted = executeSSEPerlCmd(ENABLE_CONNECTOR,
                () -> waitUntilConnectorIsEnabled() && waitUntilConnectorAcceptsRestCall());
        if (wasStarted) {
            LOGGER.info("SSE connector process was started.");
        } else {
            throw new SseProcessException("Could not start SSE connector process.");
        }
    }

    @Override
    public void stop() throws SseProcessException {
        // Stopping waits only for isEnabled to report failure; it does not check the REST
        // endpoint.
        boolean wasStopped = executeSSEPerlCmd(DISABLE_CONNECTOR, this::waitUntilConnectorIsDisabled);
        if (wasStopped) {
            LOGGER.info("SSE connector process was stopped.");
        } else {
            throw new SseProcessException("Could not stop SSE connector process.");
        }
    }

    @Override
    public void restart() throws SseProcessException {
        // Restart waits only for the REST check, not for the isEnabled action.
        boolean wasRestarted = executeSSEPerlCmd(RESTART_CONNECTOR, this::waitUntilConnectorAcceptsRestCall);
        if (wasRestarted) {
            LOGGER.info("SSE connector process was restarted.");
        } else {
            throw new SseProcessException("Could not restart SSE connector process.");
        }
    }

    @Override
    public boolean isRunning() {
        // The poller retries only while the script times out; the first run that finishes,
        // successful or not, ends the polling.
        final Optional<ProcessResponse> response = NgfwPoller.poll(() -> executeSSEPerlCmd(IS_CONNECTOR_ENABLED))
                .retryFor(PROCESS_CHECK_RETRIES)
                .stopIf(r -> !r.isTimeout())
                .execute();
        // An empty poller result counts as not running.
        boolean isRunning = response.isPresent() && response.get().isSuccessful();
        logAtRightLevel(String.format("SSE connector process is running: %s", isRunning));
        return isRunning;
    }

    @Override
    public void syncWith(Collection<CloudService> allCloudServices) throws SseProcessException {
        LOGGER.info("Syncing SSE connector process with the state of cloud services.");
        // An empty collection has no enabled service, so a running connector gets stopped.
        final boolean hasEnabledServices = allCloudServices.stream().anyMatch(CloudService::getEnableService);
        final boolean isProcessRunning = isRunning();
        // Only a mismatch changes anything: running with nothing enabled stops, and stopped with
        // something enabled starts. Matching states leave the process alone, and a failure in
        // start or stop propagates as SseProcessException.
        if (isProcessRunning && !hasEnabledServices) {
            stop();
        } else if (!isProcessRunning && hasEnabledServices) {
            start();
        }
    }

    private boolean waitUntilConnectorAcceptsRestCall() {
        LOGGER.info("Waiting for the SSE Connector to accept REST call");
        return NgfwPoller.pollUntil(PROCESS_CHECK_RETRIES, this::isProcessAcceptsRESTCall);
    }

    private boolean waitUntilConnectorIsDisabled() {
        LOGGER.info("Waiting until the SSE Connector is disabled");
        return NgfwPoller.pollUntil(PROCESS_CHECK_RETRIES,
                () -> executeSSEPerlCmd(IS_CONNECTOR_ENABLED).isFail());
    }

    private boolean waitUntilConnectorIsEnabled() {
        LOGGER.info("Waiting until the SSE Connector is enabled");
        return NgfwPoller.pollUntil(PROCESS_CHECK_RETRIES,
                () -> executeSSEPerlCmd(IS_CONNECTOR_ENABLED).isSuccessful());
    }

    private boolean isProcessAcceptsRESTCall() {
        try {
            // Any status fetch for the "default" context that returns normally counts as up, and
            // its result is ignored. Only ApplicationException is treated as not up; any other
            // exception propagates out of the polling check.
            connectorApiCommunicator.fetchStatus("default");
            return true;
        } catch (ApplicationException ce) {
            LOGGER.info("Unable to communicate with 8989. The process is not up");
            return false;
        }
    }

    private boolean executeSSEPerlCmd(String cmd, Supplier<Boolean> wait) {
        final ProcessResponse response = executeSSEPerlCmd(cmd);
        // Only a definite failure short-circuits to false. A success or a timeout falls through to
        // the wait, so a slow script still has its outcome checked by polling.
        if (!response.isSuccessful() && !response.isTimeout()) {
            return response.isSuccessful();
        }
        return wait.get();
    }

    private ProcessResponse executeSSEPerlCmd(String cmd) {
        final String scriptPath = Utils.relocateFile(NGFW_VAR_CISCO_NGFW_WEB_UI_BIN_SSECONNECTOR_PL);
        String[] perlCmd = {SUDO, scriptPath, cmd};
        final ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);
        logAtRightLevel(String.format("The perl command %s exited with code:  %s", cmd, response.getExitCode()));
        return response;
    }

    // Logs at debug level while LTP retries are in progress, otherwise at info level
    private void logAtRightLevel(String message) {
        // The flag is read on every call, and an absent key means info level.
        final Object logAtDebugLevel = ngfwCache.getKey("isLtpRetriesHappening");
        if (null != logAtDebugLevel && (Boolean) logAtDebugLevel) {
            LOGGER.debug(message);
        } else {
            LOGGER.info(message);
        }
    }
}
