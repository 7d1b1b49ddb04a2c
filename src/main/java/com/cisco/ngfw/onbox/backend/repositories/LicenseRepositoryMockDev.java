/*
 * Seeds a development store at startup with an EVALUATION smart agent connection, five compliant
 * licenses of count 1 and a smart agent status carrying the export control flag. It also offers
 * helpers to add and remove licenses, the status and the connection. Licenses are created through
 * LicenseRepository.create, so each one takes the full enable path. With an EVALUATION connection,
 * that path skips the smart agent call but still runs the perl capability step, and for URL
 * filtering the cloud config step.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.google.common.collect.Iterables;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Transactional
public class LicenseRepositoryMockDev {

    @Autowired
    private LicenseRepository licenseRepository;

    @Autowired
    private SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Autowired
    private SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    private PlatformTransactionManager txManager;
    private static final Logger logger = LoggerFactory.getLogger(LicenseRepositoryMockDev.class);

    /**
     * The connection is created first because each license create calls getConnectionType, which
     * throws when none is stored. The status is written last, so on an empty store every perl call
     * gets registration flag 0.
     */
    @PostConstruct
    public void initLicenses() {
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            createSmartAgentConnection();

            RepositoryParam repositoryParam = new RepositoryParam<>().userName("");
            License baseLicense = new License();
            baseLicense.setCompliant(true);
            baseLicense.setCount(1);
            baseLicense.setType(LicenseType.BASE);
            licenseRepository.create(License.class, baseLicense, repositoryParam);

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
            // This create also enables cloud config and posts the cloud enable call.
            licenseRepository.create(License.class, urlFilterLicense, repositoryParam);

            License acPlusLicense = new License();
            acPlusLicense.setCompliant(true);
            acPlusLicense.setCount(1);
            acPlusLicense.setType(LicenseType.PLUS);
            // PLUS is not one of the four types handled by the perl capability step, so only the
            // store write and cache reload happen.
            licenseRepository.create(License.class, acPlusLicense, repositoryParam);

            setSmartAgentStatus(true);

            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Could not create mock connection or repository because an exception was thrown: " + e.getMessage());
            // The rollback is skipped once the transaction has completed, because Spring rejects a
            // rollback of a completed transaction.
            if (!txStatus.isCompleted()) {
                txManager.rollback(txStatus);
            }
        }

    }

    /**
     * Creates the single status when none exists, otherwise updates it; only the export control
     * flag is set.
     */
    public void setSmartAgentStatus(boolean isExportControl) {
        RepositoryParam repositoryParam = new RepositoryParam<>().userName("");
        SmartAgentStatus agentStatus = smartAgentStatusRepository.getStatus();
        if (agentStatus == null) {
            agentStatus = new SmartAgentStatus();
            agentStatus.setExportControl(isExportControl);
            smartAgentStatusRepository.create(SmartAgentStatus.class, agentStatus, repositoryParam);
        } else {
            agentStatus.setExportControl(isExportControl);
            smartAgentStatusRepository.update(SmartAgentStatus.class, agentStatus, repositoryParam);
        }
    }

    public void createSmartAgentConnection() {
        try {
            SmartAgentConnection smartAgentConnection = new SmartAgentConnection();
            smartAgentConnection.setConnectionType(ConnectionType.EVALUATION);
            smartAgentConnectionRepository.create(SmartAgentConnection.class, smartAgentConnection, new RepositoryParam<>());
        } catch (ApplicationException e) {
            // The error is logged and swallowed so that an existing connection does not stop the
            // license seeding.
            logger.error("Error creating SmartAgentConnection with EVAL type, it probably already exists: " + e.getMessage());
        }
    }

    public License createLicense(License license) {
        return licenseRepository.create(License.class, license, new RepositoryParam<>().userName(""));
    }

    public License createLicenseByLicenseType(LicenseType licenseType) {
        License license = new License();
        license.setCompliant(true);
        license.setType(licenseType);
        license.setCount(1);
        return createLicense(license);
    }

    public void deleteSmartAgentStatus() {
        // Guava returns null when no status exists and throws IllegalArgumentException when there
        // is more than one.
        SmartAgentStatus smartAgentStatus = Iterables.getOnlyElement(template.loadAll(SmartAgentStatus.class), null);
        if (smartAgentStatus != null) {
            managementEntityRepository.delete(SmartAgentStatus.class, smartAgentStatus.getUuid(), new RepositoryParam());
        }
    }

    public void deleteSmartAgentConnection() {
        SmartAgentConnection smartAgentConnection = Iterables.getOnlyElement(template.loadAll(SmartAgentConnection.class), null);
        if (smartAgentConnection != null) {
            managementEntityRepository.delete(SmartAgentConnection.class, smartAgentConnection.getUuid(), new RepositoryParam());
        }
    }

    public void deleteLicenses() {
        // Passing null for sort, skip and limit leaves those choices to the superclass query.
        EntityList<License> allLicenses = licenseRepository.getAll(License.class, null, null, null, new RepositoryParam<>().userName(""));
        if (allLicenses != null) {
            for (License license : allLicenses.getEntities()) {
                // Each delete goes through releaseEntitlement, which needs the stored connection.
                // That is why the connection is removed only after all licenses.
                licenseRepository.delete(License.class, license.getUuid(), new RepositoryParam().userName(""));
            }
        }
        deleteSmartAgentStatus();
        deleteSmartAgentConnection();
    }

    public void deleteLicense(String uuid) {
        licenseRepository.delete(License.class, uuid, new RepositoryParam().userName(""));
    }

    public void deleteLicenseByLicenseType(LicenseType licenseType) {
        License license = getLicenseByLicenseType(licenseType);
        // The license is found in the store through the template, not through the
        // LicenseRepository cache.
        licenseRepository.delete(License.class, license.getUuid(), new RepositoryParam<>());
    }

    public License getLicenseByLicenseType(LicenseType licenseType) {
        // This returns null when no license of that type is stored.
        License license = template.loadByPropertyOrNull(License.class, "type", licenseType);
        return license;
    }

}
