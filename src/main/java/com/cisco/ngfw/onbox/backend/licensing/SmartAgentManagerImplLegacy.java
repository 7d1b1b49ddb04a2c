/*
 * Subclass of SmartAgentManagerImpl that answers product identifier requests with the appliance
 * UUID from the stored system information, leaving all other behaviour to the parent.
 */
package com.cisco.ngfw.onbox.backend.licensing;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.SystemInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmartAgentManagerImplLegacy extends SmartAgentManagerImpl {

    private static final Logger logger = LoggerFactory.getLogger(SmartAgentManagerImplLegacy.class);

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    /**
     * Returns the device UUID in place of the PID.
     * ONLY REQUIRED IN LEGACY MODE
     */
    @Override
    public String getProductIdentifierFromLina() {
        logger.info("Retrieving the device UUID to temporarily replace the PID for the SmartAgent de-registration.");
        // Reads the entity stored under the id "default" with an empty parameter set; the result
        // is dereferenced without a check, so that entity must exist.
        final SystemInformation systemInformation = systemInformationRepository.getEntity("default", new RepositoryParam());
        return systemInformation.getApplianceUuid();
    }
}
