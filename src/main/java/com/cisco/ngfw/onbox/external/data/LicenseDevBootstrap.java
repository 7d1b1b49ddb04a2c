/*
 * Seeds the config database with an evaluation smart agent connection and four compliant licenses
 * when no connection exists, overriding the parent bootstrap, which only logs. bootstrapEntities
 * ignores the delta flag and calls createLicenses. That method reads all SmartAgentConnection
 * entities through the repository and, only when none are found, creates the connection and then
 * the MALWARE, THREAT, URLFILTERING and PLUS licenses through the service. The existing-connection
 * check makes repeated runs skip creation. Any exception during creation is logged rather than
 * rethrown.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class bootstraps test data for smart licensing
 */
public class LicenseDevBootstrap extends LicenseBootstrap {

    /**
     * Writes to the same named logger as the parent, whose own field is private and so not visible
     * here.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final ManagementEntityService managementEntityService;
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Constructor injection: the service performs the writes, and the repository performs the
     * existence check.
     */
    @Autowired
    public LicenseDevBootstrap(ManagementEntityService managementEntityService,
                               ManagementEntityRepository managementEntityRepository) {
        this.managementEntityService = managementEntityService;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // The deltaBootstrap flag is not consulted; the existence check inside createLicenses is
        // what keeps a rerun from duplicating entities.
        createLicenses();
    }

    /**
     * Create Smart Licensing classes here after checking if they don't exist already in the config db
     */
    private void createLicenses() {
        // This param, with an empty user name and INTERNAL request source, is used for the lookup
        // and the four license creations, while the connection creation gets a fresh ServiceParam.
        ServiceParam serviceParam = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Called with NO_SORT and -1L for both range arguments; the result only feeds the
        // emptiness check and the count in the log.
        EntityList<SmartAgentConnection> el = managementEntityRepository.getAll(SmartAgentConnection.class,
                ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
        // A null list and a count of zero or less both mean no connection exists, and only then
        // are entities created.
        if (null == el || 0 >= el.getCount()) {
            LOGGER.info("Trying to bootstrap licenses");
            try {
                SmartAgentConnection smartAgentConnection = new SmartAgentConnection();
                // The seeded connection is of EVALUATION type, and each license below is compliant
                // with a count of 1.
                smartAgentConnection.setConnectionType(ConnectionType.EVALUATION);
                managementEntityService.create(SmartAgentConnection.class, smartAgentConnection, new ServiceParam());

                License malwareLicense = new License();
                malwareLicense.setCompliant(true);
                malwareLicense.setCount(1);
                malwareLicense.setType(LicenseType.MALWARE);
                managementEntityService.create(License.class, malwareLicense, serviceParam);
                License threatLicense = new License();
                threatLicense.setCompliant(true);
                threatLicense.setCount(1);
                threatLicense.setType(LicenseType.THREAT);
                managementEntityService.create(License.class, threatLicense, serviceParam);
                License urlFilterLicense = new License();
                urlFilterLicense.setCompliant(true);
                urlFilterLicense.setCount(1);
                urlFilterLicense.setType(LicenseType.URLFILTERING);
                managementEntityService.create(License.class, urlFilterLicense, serviceParam);
                License ravpnonlyLicense = new License();
                ravpnonlyLicense.setCompliant(true);
                ravpnonlyLicense.setCount(1);
                ravpnonlyLicense.setType(LicenseType.PLUS);
                managementEntityService.create(License.class, ravpnonlyLicense, serviceParam);
                LOGGER.info("Successfully bootstrapped test licenses");
            } catch (Exception e) {
                LOGGER.info("Unable to bootstrap license because of: {}", e.getMessage());
            }
        } else {
            // Reached only with a non-null list holding at least one connection, so el is non-null
            // here.
            LOGGER.info("There are already " + el.getCount() + " SmartAgentConnection, Classes will not be instantiated.");
        }
    }
}
