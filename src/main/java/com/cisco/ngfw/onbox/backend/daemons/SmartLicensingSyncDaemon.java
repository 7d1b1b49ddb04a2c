/*
 * On a fixed delay, reads the single SmartAgentConnection and, when no registration job is in
 * progress, syncs licensing state for that connection's type. A registered connection initializes
 * the smart agent manager and then calls sync on it. An evaluation connection recomputes
 * evaluation mode instead. Nothing runs when there is no connection, when a job is running, or
 * when the type is neither of these two.
 */
package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.SmartAgentManagerAssistant;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodically syncs licensing state for registered and evaluation connections,
 * unless a registration job is in progress.
 */
public class SmartLicensingSyncDaemon {

    /**
     * Logs to the logger named cloudServicesLogger, not to one named after this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final ManagementEntityRepository managementEntityRepository;
    private final EvalLicenseManager evalLicenseManager;
    private final SmartAgentManager smartAgentManager;
    /**
     * Request parameters built once and reused on every evaluation recompute, marked as coming
     * from an internal request source.
     */
    private final ServiceParam param = new ServiceParam().userName("")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Autowired
    public SmartLicensingSyncDaemon(SmartAgentManager smartAgentManager,
                                    ManagementEntityRepository managementEntityRepository,
                                    EvalLicenseManager evalLicenseManager) {
        this.smartAgentManager = smartAgentManager;
        this.managementEntityRepository = managementEntityRepository;
        this.evalLicenseManager = evalLicenseManager;
    }

    /**
     * The delay from the end of one run to the start of the next, and the delay before the first
     * run, come from the properties smartLicense.syncd.interval.millis and
     * smartLicense.syncd.initialDelay.millis. Propagation.NEVER makes the call fail if a
     * transaction is already active when it is reached through the Spring proxy.
     */
    @Scheduled(
            fixedDelayString = "${smartLicense.syncd.interval.millis}",
            initialDelayString = "${smartLicense.syncd.initialDelay.millis}"
    )
    @Transactional(propagation = Propagation.NEVER)
    public void syncd() {
        sync();
    }

    protected void sync() {
        SmartAgentConnection connection = Entities.getSingleton(
                managementEntityRepository,
                SmartAgentConnection.class);
        // The connection check comes first, so the job-history query runs only when a connection
        // exists.
        if (connection != null && checkLicensingJobAbsence()) {
            LOGGER.debug("Calling SyncDaemon to update licensing registration stats");
            if (connection.getConnectionType().equals(ConnectionType.REGISTER)) {
                LOGGER.info("SyncDaemon  updating licenses in registered mode");
                syncSmartAgentManager();
            } else if (connection.getConnectionType().equals(ConnectionType.EVALUATION)) {
                LOGGER.info("SyncDaemon updating details in eval mode");
                // Recompute failures are caught and not rethrown, so the next scheduled run
                // proceeds as usual.
                try {
                    evalLicenseManager.recomputeEvalMode(param);
                } catch (NGFWApplicationException ignored) {
                }
            }
        }
    }

    private void syncSmartAgentManager() {
        try {
            // A failed initialization is only logged as a warning, and sync is still called
            // afterward. The callback passed to sync logs an error; when it runs is up to
            // SmartAgentManager.
            SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgent);
        } catch (NGFWApplicationException e) {
            LOGGER.warn("Failed to initialize SmartAgentManager for sync operation", e);
        }
        smartAgentManager.sync(() -> LOGGER.error("Smart License sync failed. "));
    }

    private boolean checkLicensingJobAbsence() {
        // Looks up registration job histories whose status is IN_PROGRESS. A null or empty result
        // lets the sync run. Deregistration jobs are not checked.
        final Collection<LicenseRegistrationJobHistory> inProgressRegistrationJobHistory =
                managementEntityRepository.getAllByPropertyValues(
                        LicenseRegistrationJobHistory.class,
                        "status",
                        new JobHistoryEntity.JobHistoryStatus[]{JobHistoryEntity.JobHistoryStatus.IN_PROGRESS},
                        new RepositoryParam());

        if (CollectionUtils.isEmpty(inProgressRegistrationJobHistory)) {
            return true;
        }
        LOGGER.info("Syncd will not run, licensing job is currently present");
        return false;
    }
}
