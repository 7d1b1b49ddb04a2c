/*
 * Runs at startup and after a restore to align the SSE connector process with the stored cloud
 * services. On startup it starts loading cloud regions on a background thread, then defers to the
 * base RestoreHandler. handleRestore reads every CloudService through an internal repository
 * parameter and passes the whole collection to the connector process to sync. A failed sync is
 * logged rather than thrown, so the restore continues.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.jobs.RestoreHandler;
import com.cisco.ngfw.onbox.backend.repositories.CloudRegionRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.external.sse.SseConnectorProcess;
import com.cisco.ngfw.onbox.external.sse.SseProcessException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1010)
public class CloudServicesRestoreHandler extends RestoreHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final ManagementEntityRepository managementEntityRepository;
    private final CloudRegionRepository cloudRegionRepository;
    private final SseConnectorProcess connectorProcess;

    @Autowired
    public CloudServicesRestoreHandler(ManagementEntityRepository managementEntityRepository,
                                       CloudRegionRepository cloudRegionRepository, BackupRestoreUtils backupRestoreUtils,
                                       SseConnectorProcess connectorProcess) {
        super(backupRestoreUtils);
        this.managementEntityRepository = managementEntityRepository;
        this.cloudRegionRepository = cloudRegionRepository;
        this.connectorProcess = connectorProcess;
    }

    /**
     * The region fetch is started before the base startup logic runs, and it does not block it.
     */
    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
        cacheCloudRegions();
        super.onSystemStartup(contextRefreshedEvent);
    }

    /**
     * This is the hook the base class uses for restore work; the cloud-services part is only the
     * connector sync.
     */
    protected void handleRestore() {
        toggleConnectorProcess();
    }

    private void toggleConnectorProcess() {
        try {
            final Collection<CloudService> cloudServices = managementEntityRepository.getAllObjects(CloudService.class,
                    RepositoryParam.internal());
            // The stored objects are logged one by one only when their count differs from the
            // three known subclasses. For example, two stored services against three classes logs
            // both. A matching count logs nothing.
            if (CloudServicesClasses.getCloudServiceSubClasses().size() != cloudServices.size()) {
                cloudServices.forEach(cloudService -> LOGGER.info("Cloud Service available : " + cloudService));
            }
            // The full collection is passed, including disabled services, so the process can
            // derive its on or off state from it.
            connectorProcess.syncWith(cloudServices);
        } catch (SseProcessException e) {
            LOGGER.error("Failed to sync SSE connector process with the state of cloud services.", e);
        }
    }

    private void cacheCloudRegions() {
        LOGGER.info("Going to cache cloud regions.");
        // The returned regions are discarded, and no reference to the thread is kept. A failure
        // inside it therefore never reaches the startup path.
        new Thread(cloudRegionRepository::getCloudRegions).start();
    }
}
