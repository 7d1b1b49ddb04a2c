/*
 * Keeps License entities in the store and mirrors them into a cache map under the key "license",
 * keyed by license type. Enabling or releasing a license follows one path: read the stored smart
 * agent connection, call the smart agent manager only for a REGISTER connection, run a perl
 * capability command, write or delete the entity, switch cloud settings for URL filtering, and
 * then reload the cache. Every method that changes licenses ends with loadCache, so
 * getLicenseByType and hasBaseLicense see those changes. Request and release both need a stored
 * SmartAgentConnection, and fail before any change when none exists.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.CloudConfig;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Spring proxies this bean by subclassing the class itself, so injection points typed as
 * LicenseRepository receive the proxy.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseRepository extends ManagementEntityRepositoryImpl {

    @Autowired
    protected PJBCommunicator pjbCommunicator;

    @Autowired
    private NGFWCache cache;

    @Autowired
    public SmartAgentManager smartAgentManager;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    PlatformTransactionManager txManager;

    @Autowired
    private SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    private SmartAgentConnectionRepository smartAgentConnectionRepository;

    /**
     * This is the limit passed to executeWithTimeout for each perl capability command.
     */
    protected static final int TIMEOUT = 30000;

    /**
     * These perl function names are completed by updatePerlDeviceCap with a capability name and a
     * registration flag.
     */
    protected String ENABLE_LICENSE_FUNCTION_LICENSE_CAPS = "SF::LicenseCaps::enableCapabilitiesForNGFWOnbox";
    protected String DISABLE_LICENSE_FUNCTION_LICENSE_CAPS = "SF::LicenseCaps::disableCapabilitiesForNGFWOnbox";

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseRepository.class);

    /**
     * Runs once after injection. It fills the cache inside its own transaction, since no caller
     * transaction exists at startup.
     */
    @PostConstruct
    public void setup() {
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            loadCache();
            txManager.commit(txStatus);
        } catch (Exception e) {
            // A failure is logged at debug level and rolled back, so bean creation still succeeds.
            LOGGER.debug("Exception was generated while loading the cache - {}", e.getMessage());
            txManager.rollback(txStatus);
        }
    }

    /**
     * The entityClass argument is ignored. The object must be a License, and the whole enable path
     * runs through requestEntitlement.
     */
    @Override
    public <T extends ManagementEntity> T create(Class<T> entityClass, T newObject,
            RepositoryParam<?> repositoryParam) {
        License license = (License) newObject;
        return (T) requestEntitlement(repositoryParam, license);
    }

    @Override
    public <T extends ManagementEntity> T update(Class<T> entityClass, T updatedObject,
            RepositoryParam<?> repositoryParam) {
        // Generic updates are always rejected; updateLicense is the path that writes a changed
        // license.
        throw new ApplicationException("VAL.licenseCannotBeUpdated", new String[0]);
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, String uuid,
            RepositoryParam<?> repositoryParam) {
        // The stored entity is loaded first so releaseEntitlement knows its type and uuid.
        License license = managementEntityRepository.getObjectByUuid(License.class, uuid, repositoryParam);
        releaseEntitlement(repositoryParam, license);
    }

    /**
     * Both the automatic-updates flag and the query-cloud-unknown flag get the same value. The
     * update happens only when exactly one CloudConfig exists; with zero or several, only an error
     * is logged.
     */
    private void setCloudConfig(boolean value, RepositoryParam<?> repositoryParam) {
        EntityList<CloudConfig> cloudConfigList = managementEntityRepository.getAll(CloudConfig.class, null, null, null, repositoryParam);
        if (cloudConfigList.getCount() == 1) {
            LOGGER.info("Updating the cloud Config Objects");
            CloudConfig cloudConfigObj = cloudConfigList.getEntities().iterator().next();
            cloudConfigObj.setEnableAutomaticUpdates(value);
            cloudConfigObj.setQueryCloudUnknown(value);
            managementEntityRepository.update(CloudConfig.class, cloudConfigObj, repositoryParam);
        } else {
            LOGGER.error("More than one or no Cloud Config objects found");
        }
    }

    /**
     * Writes the license and refreshes the cache, with no smart agent, perl or cloud config step.
     */
    public License updateLicense(License license, RepositoryParam<?> repositoryParam) {
        License updatedLicense = managementEntityRepository.update(License.class, license, repositoryParam);
        loadCache();
        return updatedLicense;
    }

    /**
     * Reads from the store, not the cache. Each license goes through deleteLicenseInDB, which also
     * runs the perl disable and reloads the cache. Cloud config is then switched off whether or
     * not a URL filtering license existed, and the smart agent is not asked to release anything.
     */
    public void deleteAllLicensesFromDB(RepositoryParam<?> repositoryParam) {
        List<License> allLicenses = getAllLicenses();
        allLicenses.forEach(license -> {
            LOGGER.info("Delete license for : " + license.getType().name().toString());
            deleteLicenseInDB(license, repositoryParam);
        });
        setCloudConfig(false, repositoryParam);
        pjbCommunicator.post("SF::Cloud::Support::ngfwDisableCloudConfig", "");
        LOGGER.info("Deleted all licenses in the DB, Cloud Configuration is being disabled");
        loadCache();
    }

    public License requestEntitlement(RepositoryParam<?> repositoryParam, License license) {
        LOGGER.info("Request Entitlement for : " + license.getType().name());
        // Called first so a missing connection throws before anything is created.
        ConnectionType connectionType = getConnectionType();
        if (connectionType.equals(ConnectionType.REGISTER)) {
            license.setCompliant(true);
            SmartAgentStatus status = smartAgentStatusRepository.getStatus();
            // The smart agent is asked for the entitlement only when a status with a virtual
            // account exists; otherwise the license is still stored.
            if (status != null && status.getVirtualAccount() != null) {
                smartAgentManager.requestEntitlement(license.getType());
            } else {
                LOGGER.info("Smart agent status is null. So skipping request entitlement.");
            }
        } else {
            license.setCompliant(true);
        }
        // The capability is enabled before the entity is written, so a failing create leaves the
        // capability already switched on.
        updatePerlDeviceCap(ENABLE_LICENSE_FUNCTION_LICENSE_CAPS, license.getType().toString());
        // The stored copy replaces the argument, so the returned license carries what the store
        // assigned.
        license = managementEntityRepository.create(License.class, license, repositoryParam);
        // Only URL filtering also enables the cloud config entity and posts the matching enable
        // call to the PJB communicator.
        if (license.getType().equals(LicenseType.URLFILTERING)) {
            setCloudConfig(true, repositoryParam);
            pjbCommunicator.post("SF::Cloud::Support::ngfwEnableCloudConfig", "");
            LOGGER.info("CloudConfig is enabled");
        }
        loadCache();
        return license;
    }

    public void releaseEntitlement(RepositoryParam<?> repositoryParam, License license) {
        LOGGER.info("Release Entitlement for " + license.getType().name());
        ConnectionType connectionType = getConnectionType();
        // The store delete is skipped when there is no uuid. The agent release and capability
        // disable still run.
        if (null != license.getUuid()) {
            managementEntityRepository.delete(License.class, license.getUuid(), repositoryParam);
        }
        // The release goes to the smart agent only for a REGISTER connection, mirroring
        // requestEntitlement.
        if (connectionType.equals(ConnectionType.REGISTER)) {
            smartAgentManager.releaseEntitlement(license.getType());
        }
        updatePerlDeviceCap(DISABLE_LICENSE_FUNCTION_LICENSE_CAPS, license.getType().toString());
        if (license.getType().equals(LicenseType.URLFILTERING)) {
            setCloudConfig(false, repositoryParam);
            pjbCommunicator.post("SF::Cloud::Support::ngfwDisableCloudConfig", "");
            LOGGER.info("CloudConfig is disabled");
        }
        loadCache();
    }

    protected ConnectionType getConnectionType() {
        SmartAgentConnection currentConnection = smartAgentConnectionRepository.getConnection();
        if (currentConnection == null) {
            // Thrown when no connection is stored; requestEntitlement and releaseEntitlement both
            // reach this before making any change.
            throw new ApplicationException("VAL.noConnection", new String[0]);
        }
        return currentConnection.getConnectionType();
    }

    protected void updatePerlDeviceCap(String functionName, String functionParameters) {
        int registrationStatus = 0;
        // Only the BASE, MALWARE, THREAT and URLFILTERING types reach perl; any other type, such
        // as PLUS, returns here.
        if (!functionParameters.equals(LicenseType.BASE.toString())
                && !functionParameters.equals(LicenseType.MALWARE.toString())
                && !functionParameters.equals(LicenseType.THREAT.toString())
                && !functionParameters.equals(LicenseType.URLFILTERING.toString())) {
            LOGGER.info("Need not call the perl api for the function: " + functionName + " with parameter: " + functionParameters);
            return;
        }
        if (functionParameters.equals(LicenseType.URLFILTERING.toString())) {
            functionParameters = "URLFilter";
        }
        // The flag is 1 only when a status exists and is REGISTERED; a missing status leaves it 0.
        if (null != smartAgentStatusRepository.getStatus()
                && smartAgentStatusRepository.getStatus().getRegistrationStatus().equals(RegistrationStatus.REGISTERED)) {
            registrationStatus = 1;
        }
        LOGGER.info("Registration status to be updated : " + registrationStatus);
        // Builds a perl call of the form function('capability','registered')
        functionName = functionName + "('" + functionParameters + "','" + registrationStatus + "')";
        // -MFlyLoader loads that module, and -e then evaluates the built call.
        String[] perlCmd = {"perl", "-MFlyLoader", "-e", functionName};
        ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT, true);
        // A non-zero exit is only logged. The caller carries on, so store and cache changes go
        // ahead even when the capability update failed.
        if (response.getExitCode() != 0) {
            LOGGER.error("Licenses update not successful.");
            return;
        }
        LOGGER.info("License update successful.");
    }

    public void loadCache() {
        // Passing -1 for both skip and limit requests every license, using an empty user name.
        EntityList<License> licenses = getAll(License.class, EntityRepository.NO_SORT, -1L, -1L,
                new RepositoryParam<>().userName(""));
        if (licenses != null) {
            Map<LicenseType, License> licenseTypes = new HashMap<LicenseType, License>();
            for (License license : licenses.getEntities()) {
                // If two licenses share a type, the one iterated last wins.
                licenseTypes.put(license.getType(), license);
            }
            cache.setKey("license", licenseTypes);
        } else {
            // When the query returns no list, an immutable empty map is cached so later lookups
            // find no licenses.
            Map<LicenseType, License> emptyMap = Collections.emptyMap();
            cache.setKey("license", emptyMap);
        }
    }

    public List<License> getAllLicenses() {
        EntityList<License> allLicense = getAll(License.class, EntityRepository.NO_SORT, -1L, -1L,
                new RepositoryParam<>().userName(""));
        // Reads the store directly and returns a new mutable list; null entities become an empty
        // list.
        return new ArrayList<>(
                Optional.ofNullable(allLicense.getEntities()).orElse(Collections.emptyList()));
    }

    public License getLicenseByType(LicenseType licenseType) {
        // Reads only the cache, so the result reflects the last loadCache, and a type with no
        // license gives null.
        Map<LicenseType, License> licenses = (Map<LicenseType, License>)cache.getKey("license");
        return licenses.get(licenseType);
    }

    public License createLicenseInDB(License license, RepositoryParam<?> repositoryParam) {
        // Unlike requestEntitlement, this stores first and enables the capability afterwards, with
        // no smart agent or cloud config step.
        License updatedLicense = managementEntityRepository.create(License.class, license, repositoryParam);
        updatePerlDeviceCap(ENABLE_LICENSE_FUNCTION_LICENSE_CAPS, license.getType().toString());
        loadCache();
        return updatedLicense;
    }

    public void deleteLicenseInDB(License license, RepositoryParam<?> repositoryParam) {
        // The deletion runs before the capability is disabled; no smart agent release or cloud
        // config change happens.
        managementEntityRepository.delete(License.class, license.getUuid(), repositoryParam);
        updatePerlDeviceCap(DISABLE_LICENSE_FUNCTION_LICENSE_CAPS, license.getType().toString());
        loadCache();
    }

    public boolean hasBaseLicense() {
        License baseLicense = getLicenseByType(LicenseType.BASE);
        if (baseLicense != null) {
            return true;
        }
        return false;
    }

    @Override
    public <T extends ManagementEntity> T persist(Class<T> entityClass, T newObject,
            RepositoryParam<?> repositoryParam) {
        License newLicense = (License) newObject;
        // The cache is reloaded first so the duplicate check sees the current store rather than a
        // stale map.
        loadCache();
        License licenseFromDB = getLicenseByType(newLicense.getType());
        if (licenseFromDB != null) {
            LOGGER.info("The " + licenseFromDB.getType() + " is already enabled");
            // An existing license of the same type makes this return the argument unchanged, with
            // nothing written.
            return newObject;
        }
        LOGGER.info("Creating and requesting license of type: " + newLicense.getType());
        // requestEntitlement already creates the entity, then the same new object is handed to the
        // delegate's persist.
        requestEntitlement(repositoryParam, newLicense);
        return managementEntityRepository.persist(entityClass, newObject, repositoryParam);
    }

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam<?> param) {
        return super.getObjectByUuid(entityClass, uuid, param);
    }

    @Override
    public <T extends ManagementEntity> T getObjectByName(Class<T> entityClass, String name, RepositoryParam<?> param) {
        return super.getObjectByName(entityClass, name, param);
    }

    @Override
    public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
            RepositoryParam<?> repositoryParam) {
        // loadCache and getAllLicenses reach the superclass query through this override.
        return super.getAll(entityClass, sortBy, skip, limit, repositoryParam);
    }
}
