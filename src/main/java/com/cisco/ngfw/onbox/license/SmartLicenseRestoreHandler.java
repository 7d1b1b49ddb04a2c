/*
 * After a backup is restored, brings licensing state back in line with the restored smart agent
 * connection. handleRestore reads the restored SmartAgentConnection singleton. In evaluation mode
 * it recomputes the remaining evaluation days; in registered mode it initializes and syncs the
 * smart agent. In both cases it then resets the default data SSL cipher settings from the agent's
 * export-control status and marks the cipher configuration dirty, while any other connection type,
 * or no connection at all, changes nothing.
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.jobs.RestoreHandler;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.SmartAgentManagerAssistant;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.EvaluationNotStartedException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentNotReadyException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1001)
public class SmartLicenseRestoreHandler extends RestoreHandler {

    /**
     * Logs to the named cloud-services logger rather than to one named after this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final SmartAgentManager smartAgentManager;
    private final ManagementEntityRepository managementEntityRepository;
    private final EvalLicenseManager evalLicenseManager;
    private final SSLCipherUtils sslCipherUtils;

    @Autowired
    public SmartLicenseRestoreHandler(SmartAgentManager smartAgentManager,
                                      ManagementEntityRepository managementEntityRepository,
                                      BackupRestoreUtils backupRestoreUtils,
                                      EvalLicenseManager evalLicenseManager,
                                      SSLCipherUtils sslCipherUtils) {
        super(backupRestoreUtils);
        this.smartAgentManager = smartAgentManager;
        this.managementEntityRepository = managementEntityRepository;
        this.evalLicenseManager = evalLicenseManager;
        this.sslCipherUtils = sslCipherUtils;
    }

    @Override
    protected void handleRestore() {
        if (isConnectionTypeEqualTo(ConnectionType.EVALUATION)) {
            refreshEvaluationMode();
            updateDefaultSSLCipherSettings();
        } else if (isConnectionTypeEqualTo(ConnectionType.REGISTER)) {
            syncSmartAgent();
            updateDefaultSSLCipherSettings();
        }
    }

    /**
     * Refresh the number of days left in evaluation mode if we're in evaluation mode
     */
    private void refreshEvaluationMode() {
        LOGGER.info("Going to refresh the number of remaining days in evaluation mode.");
        try {
            evalLicenseManager.recomputeEvalMode(new ServiceParam());
        } catch (EvaluationNotStartedException e) {
            // An evaluation that never started is only logged, so the cipher update still runs
            // afterwards.
            LOGGER.warn("Could not refresh evaluation mode.", e);
        }
    }

    /**
     * Update the default DataSSLCipherSettings based on the smart agent's export control status.
     */
    private void updateDefaultSSLCipherSettings() {
        // Called outside the try block, so an initialization failure propagates as an
        // ApplicationException instead of being logged here; that exception is unchecked, since no
        // caller declares it.
        initSmartAgent();
        try {
            boolean isExportControlEnabled = smartAgentManager.getCurrentSmartAgentDelegate().isExportControlled();
            sslCipherUtils.configureDefaultDataSSLCipherSettings(isExportControlEnabled);
            // Runs only after the defaults are configured; if the agent is not ready, neither step
            // happens and the error is only logged.
            sslCipherUtils.markSSLCipherConfigurationDirtyForLicenseChange();
        } catch (SmartAgentNotReadyException e) {
            LOGGER.error("Smart Agent is not properly initialized", e);
        }
    }

    /**
     * Synchronize the smart agent to refresh licenses if we're in the registered mode.
     */
    private void syncSmartAgent() {

        LOGGER.info("Going to synchronize SmartAgent");
        // The agent is initialized before the sync; onSmartAgentNotReady is the callback passed
        // for a not-ready agent, and it only logs a warning.
        initSmartAgent();

        // Do the sync
        smartAgentManager.sync(SmartLicenseRestoreHandler::onSmartAgentNotReady);
    }

    private boolean isConnectionTypeEqualTo(ConnectionType connectionType) {

        // A missing connection entity compares as false, so neither restore branch runs.
        return getSmartAgentConnection()
                .map(smartAgentConnection -> smartAgentConnection.getConnectionType() == connectionType)
                .orElse(false);
    }

    private static void onSmartAgentNotReady() {
        LOGGER.warn("Smart agent is not ready.");
    }

    private void initSmartAgent() throws ApplicationException {
        try {
            SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgent);
        } catch (NGFWApplicationException e) {
            LOGGER.warn("Failed to initialize SmartAgentManager.", e);
            // The wrapped ApplicationException is rethrown after logging, so callers see the
            // underlying error.
            throw e.getApplicationException();
        }
    }

    private Optional<SmartAgentConnection> getSmartAgentConnection() {
        SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository,
                SmartAgentConnection.class);
        return Optional.ofNullable(connection);
    }
}
