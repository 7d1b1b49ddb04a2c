/*
 * Platform bootstrap that makes sure two NTP records with fixed UUIDs exist, then writes the
 * easy-setup status so that easy setup is skipped. The NTP records go through the management
 * entity repository, and the easy-setup status goes through its own repository.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.EasySetupStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupStatus;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * FTDOnMIOPlatformBootstrap
 * Creates the NTP objects and skips the easy setup.
 *
 */
public class FTDOnMIOPlatformBootstrap extends PlatformBootstrap {

    private static Logger logger = LoggerFactory.getLogger(FTDOnMIOPlatformBootstrap.class);

    @Autowired
    ManagementEntityRepository managementEntityRepository;
    @Autowired
    EasySetupStatusRepository easySetupStatusRepository;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // This is the Bootstrap of the system configuration
        createNTPWithUUID("954f490f-7e76-11e5-bfa4-bbacca2d71bc");
        createNTPWithUUID("00000004-0000-0000-0000-000000000002");
        skipEasySetup();
    }

    /**
     * Looks up the NTP record by UUID with an internal request. If one exists it is left
     * untouched; otherwise a new record with that UUID and an empty server list is created. This
     * makes repeated runs create nothing new.
     */
    private void createNTPWithUUID(String uuid) {
        ServiceParam param = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        NTP ntp = managementEntityRepository.getObjectByUuid(NTP.class, uuid, param);
        if (null != ntp) {
            logger.info("There is already an NTP Object when bootstrap started. Object's UUID: {}", uuid);
        } else {
            // createNTP
            logger.info("creating ntp object with UUID: {}", uuid);
            ntp = new NTP();
            ntp.setUuid(uuid);
            ntp.setNtpServers(new ArrayList<>());
            managementEntityRepository.create(NTP.class, ntp, param);
        }
    }


    private void skipEasySetup() {
        // Calls create for EasySetupStatus with a null entity and a default RepositoryParam, and
        // leaves the content of the stored status to the repository.
        easySetupStatusRepository.create(EasySetupStatus.class, null, new RepositoryParam());
    }
}
