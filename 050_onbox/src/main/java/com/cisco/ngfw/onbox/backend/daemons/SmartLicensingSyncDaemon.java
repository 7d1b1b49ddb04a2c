/*
 * Runs a periodic licensing sync. The scheduled entry point passes sync to
 * StartupTasks.nowOrLater. sync reads the single stored connection and stops if there is none or a
 * licensing job is running. Otherwise it deletes every stored license reservation. It then either
 * initializes and syncs the smart agent manager in registered mode or recomputes evaluation mode.
 */
package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.StartupTasks;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.SmartAgentManagerAssistant;
import com.cisco.ngfw.onbox.backend.validators.SmartLicenseJobValidator;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseReservation;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class SmartLicensingSyncDaemon {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final ManagementEntityService managementEntityService;
    private final EvalLicenseManager evalLicenseManager;
    private final SmartAgentManager smartAgentManager;
    private final SmartLicenseJobValidator licenseJobValidator;

    /**
     * One shared parameter object with an empty user name and an INTERNAL request source; it is
     * used for the reservation deletes and the eval recompute.
     */
    private final ServiceParam param = new ServiceParam()
                                    .userName("")
                                    .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
    /**
     * This constructor is used while spring is instantiating component through
     * constructor injection.
     *
     * @param smartAgentManager
     *            Instance of smart agent manager
     * @param managementEntityService
     *            Instance of management entity service
     * @param evalLicenseManager
     *            instance of eval license manager
     * @param licenseJobValidator
     *            Instance of license validator
     */
    @Autowired
    public SmartLicensingSyncDaemon(SmartAgentManager smartAgentManager,
            ManagementEntityService managementEntityService, EvalLicenseManager evalLicenseManager,
            SmartLicenseJobValidator licenseJobValidator) {
        this.smartAgentManager = smartAgentManager;
        this.managementEntityService = managementEntityService;
        this.evalLicenseManager = evalLicenseManager;
        this.licenseJobValidator = licenseJobValidator;
    }

    /**
     * Spring runs this with a fixed delay between runs, and both the delay and the first wait come
     * from properties. Propagation NEVER makes Spring reject a call made inside an existing
     * transaction.
     */
    @Scheduled(fixedDelayString = "${smartLicense.syncd.interval.millis}", initialDelayString = "${smartLicense.syncd.initialDelay.millis}")
    @Transactional(propagation = Propagation.NEVER)
    public void syncd() {
        StartupTasks.nowOrLater("Syncing Licenses with Smart Agent",
                () -> sync());
    }

    protected void sync() {
        // A missing connection is treated as an unregistered device, and nothing is released or
        // synced.
        SmartAgentConnection connection = Entities.getSingleton(managementEntityService,
                SmartAgentConnection.class);
        if (connection == null) {
            LOGGER.info("Syncd returwill not run, device is unregistered");
            return;
        }
        // Skipping while a licensing job runs keeps this pass from deleting reservations or
        // syncing the agent in the middle of that job.
        if(licenseJobValidator.isLicensingJobRunning()) {
            LOGGER.info("Syncd will not run, licensing job is currently present");
            return;
        }
        // Reservations are released before the connection type is checked, so this runs for
        // registered, evaluation and any other type alike.
        releaseLicenseReservations();

        LOGGER.debug("Calling SyncDaemon to update licensing registration stats");
        if (connection.getConnectionType().equals(ConnectionType.REGISTER)) {
            LOGGER.info("SyncDaemon  updating licenses in registered mode");
            syncSmartAgentManager();
        } else if (connection.getConnectionType().equals(ConnectionType.EVALUATION)) {
            LOGGER.info("SyncDaemon updating details in eval mode");
            try {
                evalLicenseManager.recomputeEvalMode(param);
            } catch (NGFWApplicationException e) {
            }
        }
    }

    // It is expected that any outstanding reservations at this point are strays.
    private void releaseLicenseReservations() {
        try {
            // The fetch uses a fresh ServiceParam, while each delete uses the shared internal
            // param; a failed fetch lands in the outer catch and releases nothing.
            Collection<LicenseReservation> activeReservations
                    = managementEntityService.getAll(LicenseReservation.class, new ServiceParam()).getEntities();
            activeReservations.forEach(reservation -> {
                try {
                    LOGGER.info("SyncDaemon releasing license reservation. type:" + reservation.getType()
                            + ", tier:" + reservation.getPerformanceTier());
                    managementEntityService.delete(LicenseReservation.class, reservation.getUuid(), param);
                } catch (Throwable e1){
                    LOGGER.error("Failed to release reservation. type:" + reservation.getType()
                            + ", tier:" + reservation.getPerformanceTier(), e1);
                }
            });
        } catch (Throwable e) {
            LOGGER.error("Error while releasing reservations.", e);
        }
    }

    private void syncSmartAgentManager() {
        try {
            // A failed initialization is only logged, and sync below is still attempted with
            // whatever agent the manager holds.
            SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgent);
        } catch (NGFWApplicationException e) {
            LOGGER.warn("Failed to initialize SmartAgentManager for sync operation", e);
        }
        // The callback only logs, so a not-ready agent leaves this pass without a retry until the
        // next scheduled run.
        smartAgentManager.sync(() -> LOGGER.error("Smart License sync failed. "));
    }
}
