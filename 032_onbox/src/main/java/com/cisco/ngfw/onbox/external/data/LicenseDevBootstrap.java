/*
 * Seeds one evaluation-mode smart agent connection and four compliant licenses, each with a count
 * of one, during bootstrap. bootstrapEntities checks that the license repository was injected and
 * then hands off to createLicenses. createLicenses first asks the management entity repository for
 * existing SmartAgentConnection records and stops if any exist, so repeated bootstrap runs do not
 * add duplicates. The deltaBootstrap flag is ignored, so full and delta runs behave the same.
 * Errors raised while creating the records are logged and swallowed rather than passed to the
 * caller.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class LicenseDevBootstrap extends LicenseBootstrap {

    @Autowired
    private LicenseRepository licenseRepository;

    @Autowired
    private SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseDevBootstrap.class);

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Without injection there is nothing to write to, so the method logs and returns normally
        // instead of throwing.
        if (licenseRepository == null) {
            LOGGER.error("No repository found for licenses, cannot create licenses");
            return;
        }
        createLicenses();
    }

    private void createLicenses() {
        // The same parameter object, with an empty user name and marked as not coming from a
        // client request, is reused for the lookup and for every create below.
        RepositoryParam repositoryParam = new RepositoryParam().userName("").fromClientRequest(false);
        EntityList<SmartAgentConnection> el = managementEntityRepository.getAll(SmartAgentConnection.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, repositoryParam);
        // A null list or a count of zero lets seeding go ahead. A count of 1 or more means seeding
        // already happened, and the method returns.
        if ((null != el) && (0 < el.getCount())) {
            LOGGER.info("There are already " + el.getCount() + " SmartAgentConnection, Classes will not be instantiated.");
            return;
        }
        LOGGER.info("Trying to bootstrap licenses");
        try {
            /**
             * Setting the smartAgentConnection to the EVALUATION connection type
             */
            SmartAgentConnection smartAgentConnection = new SmartAgentConnection();
            smartAgentConnection.setConnectionType(ConnectionType.EVALUATION);
            // The connection is created first. If this call throws, control jumps to the catch and
            // none of the licenses are created. If a later create throws, the records created
            // before it are not removed here.
            smartAgentConnectionRepository.create(SmartAgentConnection.class, smartAgentConnection, repositoryParam);

            License malwareLicense = new License();
            malwareLicense.setCompliant(true);
            malwareLicense.setCount(1);
            malwareLicense.setType(LicenseType.MALWARE);
            licenseRepository.create(License.class, malwareLicense, repositoryParam);

            License threatLicense = new License();
            threatLicense.setCompliant(true);
            threatLicense.setCount(1);
            threatLicense.setType(LicenseType.THREAT);
            licenseRepository.create(License.class, threatLicense, repositoryParam);

            License urlFilterLicense = new License();
            urlFilterLicense.setCompliant(true);
            urlFilterLicense.setCount(1);
            urlFilterLicense.setType(LicenseType.URLFILTERING);
            licenseRepository.create(License.class, urlFilterLicense, repositoryParam);

            License ravpnonlyLicense = new License();
            ravpnonlyLicense.setCompliant(true);
            ravpnonlyLicense.setCount(1);
            ravpnonlyLicense.setType(LicenseType.PLUS);
            licenseRepository.create(License.class, ravpnonlyLicense, repositoryParam);
            LOGGER.info("Successfully bootstrapped test licenses");
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.info("Unable to bootstrap license because of: {}", e.getMessage());
        }
    }
}
