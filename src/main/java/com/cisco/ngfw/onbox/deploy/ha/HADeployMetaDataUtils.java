/*
 * Collects a snapshot of this device's software, SRU, VDB and geolocation versions, deploy
 * checksums, licensing state, interface and HA link details, cloud service flags and
 * analytics-center hosts into one HADeployMetaData, and moves that object to and from a JSON file.
 * getHADeployMetadata loads the "default" SystemInformation once and hands it, together with the
 * shared metadata object, to a series of private collectors; each collector reads either that
 * SystemInformation or a repository and sets only its own fields. writeHADeployMetadataToFile
 * builds a fresh snapshot and serializes it with the shared ObjectMapper, and
 * readHADeployMetadataFromFile parses one back, returning null on failure. The path helpers derive
 * the transaction, artifact and SRU tarball locations from a metadata's transaction id and SRU
 * version.
 */
package com.cisco.ngfw.onbox.deploy.ha;

import com.cisco.ngfw.onbox.backend.repositories.CloudServiceProvider;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeployedConfigChecksumRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsCenter;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.sru.service.SRUDBUpdateService;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HADeployMetaDataUtils {
    /**
     * Key of the single SystemInformation entity that getHADeployMetadata reads and shares with
     * the collectors.
     */
    private static final String DEFAULT = "default";

    private static Logger logger = LoggerFactory.getLogger(HADeployMetaDataUtils.class);
    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;
    @Autowired
    private SystemInformationRepository systemInformationRepository;
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    ManagementEntityRepository managementEntityRepository;
    @Autowired
    private EntityRepository entityRepository;
    @Autowired
    DeployedConfigChecksumRepository deployedConfigChecksumRepository;
    @Autowired
    DeploymentRepository deploymentRepository;
    @Autowired
    SnortRepository snortRepository;
    @Autowired
    SRUDBUpdateService srudbUpdateService;
    /**
     * Directory of files bundled for HA sync; getHADeployMetadataFilePath places the metadata file
     * inside it.
     */
    @Value("${haSync.filesToBundle.location}")
    public String filesToBundleLocation;

    /**
     * Root of the per-transaction import folders; getTransactionFolder relocates it and appends
     * the transaction id.
     */
    @Value("${cisco.deploy.db.location}")
    public String standbyHaImportDirectory;

    /**
     * getSRUWorkingTgz appends the SRU version and ".tgz" to this prefix, so version "V" gives
     * "sru_working-V.tgz".
     */
    public static final String SRU_WORKING_TGZ_PREFIX = "sru_working-";

    /**
     * Shared parameter object passed to most repository reads; getSiRulesChecksum and
     * getFirepowerAnalyticsCenterHosts build a fresh RepositoryParam instead.
     */
    private RepositoryParam repositoryParam = new RepositoryParam();

    public static final String METADATA_FILE_NAME = "fdm-metadata.json";

    /**
     * Returns a new object on every call, so a snapshot reflects repository state at call time.
     * Collectors write disjoint fields, so their order does not change the result. Only
     * getFirepowerAnalyticsCenterHosts catches exceptions; an exception from any other collector
     * propagates and no metadata is returned.
     */
    public HADeployMetaData getHADeployMetadata() {
        HADeployMetaData haDeployMetaData = new HADeployMetaData();
        // May be null; getSystemInformationObject then yields empty Optionals, so every collector
        // that uses it skips its fields.
        SystemInformation systemInformation = systemInformationRepository.getEntity(DEFAULT, repositoryParam);

        getSoftwareVersion(haDeployMetaData, systemInformation);
        getSRUVersion(haDeployMetaData, systemInformation);
        getSRUBundleFilename(haDeployMetaData, systemInformation);
        getVDBVersion(haDeployMetaData, systemInformation);
        getGeolocationVersion(haDeployMetaData, systemInformation);
        getSiRulesChecksum(haDeployMetaData);
        getDeploymentChecksum(haDeployMetaData, systemInformation);
        getLicenseMode(haDeployMetaData);
        getPLRLicenseStatus(haDeployMetaData);
        getLicenseExportControl(haDeployMetaData);
        getModelNumberAndId(haDeployMetaData, systemInformation);
        getInterfacesCount(haDeployMetaData);
        getPresentPhysicalInterfaceHardwareNames(haDeployMetaData);
        getHAStateAndLinkInterfaces(haDeployMetaData);
        getCloudServicesStatus(haDeployMetaData);
        getLinaOnlyDeploy(haDeployMetaData);
        getChassisSerialNumber(haDeployMetaData, systemInformation);
        getSnortVersion(haDeployMetaData);
        getFirepowerAnalyticsCenterHosts(haDeployMetaData);

        return haDeployMetaData;
    }

    /**
     * Only the first feed-info entity is used. With a count of zero both SI checksum fields stay
     * unset and the problem is logged, not thrown.
     */
    private void getSiRulesChecksum(HADeployMetaData haDeployMetaData) {
        EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList = managementEntityRepository.getAll(SecurityIntelligenceFeedsInfo.class, null, null, null, new RepositoryParam());
        if (siLastUpdateList.getCount() > 0) {
            SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = siLastUpdateList.getEntities().iterator().next();
            haDeployMetaData.setSiNetworkAndUrlChecksum(securityIntelligenceFeedsInfo.getNetworkAndUrlFeedsUpdateChecksum());
            haDeployMetaData.setSiDnsChecksum(securityIntelligenceFeedsInfo.getDnsFeedsUpdateChecksum());
        } else {
            logger.error("Could not find a SecurityIntelligenceFeeds object.");
        }
    }

    /**
     * Each flag is the enable setting of the service entity returned by CloudServiceProvider; the
     * region comes from getCloudRegion and may be null.
     */
    private void getCloudServicesStatus(HADeployMetaData haDeployMetaData) {
        boolean isDefenseOrchestratorEnabled = isCloudServiceEnabled(DefenseOrchestrator.class);
        boolean isTelemetryEnabled = isCloudServiceEnabled(SuccessNetwork.class);
        boolean isEventToCloudEnabled = isCloudServiceEnabled(CloudEvents.class);
        String cloudRegion = getCloudRegion();
        haDeployMetaData.setDefenseOrchestratorEnabled(isDefenseOrchestratorEnabled);
        haDeployMetaData.setTelemetryEnabled(isTelemetryEnabled);
        haDeployMetaData.setEventToCloudEnabled(isEventToCloudEnabled);
        haDeployMetaData.setCloudRegion(cloudRegion);
    }

    /**
     * Both queries always run, but an enrollment's region takes precedence over the communication
     * settings' region. Returns null when neither entity exists, which the log treats as an
     * unenrolled device.
     */
    private String getCloudRegion() {
        String result = null;
        Optional<CloudEnrollment> enrollment = managementEntityRepository.getAllObjects(CloudEnrollment.class, repositoryParam).stream().findAny();
        Optional<CloudCommunicationSettings> cloudSettings = managementEntityRepository.getAllObjects(CloudCommunicationSettings.class, repositoryParam).stream().findAny();
        if (enrollment.isPresent()) {
            result = enrollment.get().getRegion();
            logger.info("CloudEnrollment entity exists, region value: {}", result);
        } else if (cloudSettings.isPresent()) {
            result = cloudSettings.get().getCloudRegion();
            logger.info("CloudCommunicationSettings entity exists, region value: {}", result);
        } else {
            logger.info("Neither CloudEnrollment nor CloudCommunicationSettings entities found, hence device is unenrolled");
        }
        logger.info("CloudRegion value found for HADeployMetaData: {}", result);
        return result;
    }

    /**
     * Uses only the first HAConfiguration; with none, no HA field is set, not even the two
     * EtherChannel flags. With one, both flags are first reset to false and each becomes true only
     * when its interface is an EtherChannelInterface whose stored entity is found by UUID.
     */
    private void getHAStateAndLinkInterfaces(HADeployMetaData haDeployMetaData) {
        Collection<HAConfiguration> haConfigurations = entityRepository.getAll(HAConfiguration.class, repositoryParam).getEntities();
        if (haConfigurations.iterator().hasNext()) {
            HAConfiguration haConfiguration = haConfigurations.iterator().next();
            InterfaceBase statefulFailoverInterface = haConfiguration.getStatefulFailoverInterface();
            if (null != statefulFailoverInterface) {
                haDeployMetaData.setStatefulFailoverInterface(statefulFailoverInterface.getHardwareName());
            }

            InterfaceBase failoverInterface = haConfiguration.getFailoverInterface();
            if (null != failoverInterface) {
                haDeployMetaData.setFailoverInterface(failoverInterface.getHardwareName());
            }

            haDeployMetaData.setFailoverIntfAnEtherchannelIntf(false);
            haDeployMetaData.setStateFailoverIntfAnEtherchannelIntf(false);
            // Both EtherChannel lookups below share this parameter with an empty user name.
            ServiceParam serviceParam = new ServiceParam().userName("");
            
            // Member hardware names are taken from the entity loaded by UUID, not from the
            // interface reference held by the HA configuration.
            if (statefulFailoverInterface instanceof EtherChannelInterface) {
                EtherChannelInterface etherChannelInterface =
                        configurationEntityRepository.getObjectByUuid(EtherChannelInterface.class,
                                statefulFailoverInterface.getUuid(), serviceParam);
                if (etherChannelInterface != null) {
                    // Collected into a set, so repeated member hardware names appear once.
                    haDeployMetaData.setStatefulFailoverEtherChannelMemIntfHardwareNames(etherChannelInterface
                            .getMemberInterfaces().stream().map(AddressableNetworkInterface::getHardwareName).collect(Collectors.toSet()));
                    haDeployMetaData.setStateFailoverIntfAnEtherchannelIntf(true);
                }
            }
            // Same steps as the stateful link, applied to the failover link and its own fields.
            if (failoverInterface instanceof  EtherChannelInterface) {
                EtherChannelInterface etherChannelInterface =
                        configurationEntityRepository.getObjectByUuid(EtherChannelInterface.class,
                                failoverInterface.getUuid(), serviceParam);
                if (etherChannelInterface != null) {
                    haDeployMetaData.setFailoverEtherChannelMemIntfHardwareNames(etherChannelInterface
                            .getMemberInterfaces().stream().map(AddressableNetworkInterface::getHardwareName).collect(Collectors.toSet()));
                    haDeployMetaData.setFailoverIntfAnEtherchannelIntf(true);
                }
            }
        }
    }

    /**
     * Concatenates model number then model id with no separator, e.g. number "A" and id "B" give
     * "AB". A null part is skipped, and with no FTDSystemInformation the field is set to an empty
     * string rather than left unset.
     */
    private void getModelNumberAndId(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        StringBuilder modelNumberAndId = new StringBuilder();

        getSystemInformationObject(systemInformation, FTDSystemInformation.class).ifPresent(ftdSystemInformation -> {
            if(ftdSystemInformation.getModelNumber() != null) {
                modelNumberAndId.append(ftdSystemInformation.getModelNumber());
            }
            if(ftdSystemInformation.getModelId() != null) {
                modelNumberAndId.append(ftdSystemInformation.getModelId());
            }
        });

        haDeployMetaData.setModelNumberAndId(modelNumberAndId.toString());
    }

    /**
     * The file name is joined to filesToBundleLocation before Utils.relocateFile maps it.
     */
    public String getHADeployMetadataFilePath() {
        return Utils.relocateFile(this.filesToBundleLocation + "/" + METADATA_FILE_NAME);
    }

    /**
     * Builds a fresh snapshot rather than taking one. An IOException is only logged, so the caller
     * gets no sign that the file was not written.
     */
    public void writeHADeployMetadataToFile(String filePath){

        HADeployMetaData haDeployMetaData = getHADeployMetadata();
        File metadataFile = new File(filePath);
        try {
            ObjectMapperFactory.getInstance().writeValue(metadataFile, haDeployMetaData);
        } catch (IOException e) {
            logger.error("Error when writing the HA deploy metadata to the File " + filePath + " : "
                    + e.getMessage());
        }
    }

    /**
     * Returns null when the file cannot be read or parsed, so callers must check the result before
     * use.
     */
    public HADeployMetaData readHADeployMetadataFromFile(String filePath) {
        File metadataFile = new File(filePath);
        HADeployMetaData haDeployMetaData = null;
        try {
            haDeployMetaData = ObjectMapperFactory.getInstance().readValue(metadataFile, HADeployMetaData.class);
        } catch (IOException e) {
            logger.error("Error when reading the configuration metadata from the File " + filePath + " : "
                    + e.getMessage());
        }
        return haDeployMetaData;
    }

    /**
     * Geo DB version is set only when both the GeolocationVersion entity and its version are
     * non-null.
     */
    private void getGeolocationVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        getSystemInformationObject(systemInformation, GeolocationVersion.class).ifPresent(
                geolocationVersion -> Optional.ofNullable(geolocationVersion.getGeolocationDbVersion())
                        .ifPresent(haDeployMetaData::setGeoDBVersion));
    }

    /**
     * Reads SmartAgentConnection from entityRepository, whereas getPLRLicenseStatus reads the same
     * type from managementEntityRepository. Mode stays unset when the entity or its connection
     * type is null.
     */
    private void getLicenseMode(HADeployMetaData haDeployMetaData) {
        SmartAgentConnection smartAgentConnectionObj = Entities.getSingleton(entityRepository,
                SmartAgentConnection.class);
        if (smartAgentConnectionObj != null && smartAgentConnectionObj.getConnectionType() != null) {
            haDeployMetaData.setLicenseMode(smartAgentConnectionObj.getConnectionType().toString());
        }
    }

    /**
     * PLR state is set only when the connection type equals UNIVERSAL_PLR and the status has a
     * registration status; any other mode leaves the field unset.
     */
    private void getPLRLicenseStatus(HADeployMetaData haDeployMetaData) {
        SmartAgentConnection smartAgentConnectionObj = Entities.getSingleton(managementEntityRepository,
                SmartAgentConnection.class);
        SmartAgentStatus smartAgentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);

        if (smartAgentConnectionObj != null && smartAgentConnectionObj.getConnectionType() != null
                && smartAgentConnectionObj.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)
                && null != smartAgentStatus
                && null != smartAgentStatus.getRegistrationStatus()) {
            haDeployMetaData.setPlrLicenseState(smartAgentStatus.getRegistrationStatus().toString());
        }
    }

    /**
     * Export control is copied only when both the status entity and its value are non-null.
     */
    private void getLicenseExportControl(HADeployMetaData haDeployMetaData) {
        SmartAgentStatus smartAgentStatus = Entities.getSingleton(entityRepository, SmartAgentStatus.class);
        if (null != smartAgentStatus && null != smartAgentStatus.getExportControl()) {
            haDeployMetaData.setLicenseExportControl(smartAgentStatus.getExportControl());
        }
    }

    /**
     * Two independent checksums: the last deployed one comes from DatabaseInfo inside
     * SystemInformation, the next one from the checksum currently being deployed. Either can stay
     * unset without affecting the other.
     */
    private void getDeploymentChecksum(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        getSystemInformationObject(systemInformation, DatabaseInfo.class).ifPresent(
                databaseInfo -> Optional.ofNullable(databaseInfo.getFirewallConfigChecksum())
                        .ifPresent(haDeployMetaData::setLastDeployedConfigChecksum));

        DeployedConfigChecksum nextChecksum =
                deployedConfigChecksumRepository.getDeployingChecksum(repositoryParam);
        if (nextChecksum != null) {
            haDeployMetaData.setNextDeployedConfigChecksum(nextChecksum.getChecksum());
        }
    }

    /**
     * VDB version is set only when the entity and its current version are both non-null.
     */
    private void getVDBVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        getSystemInformationObject(systemInformation, VDBVersion.class)
                .ifPresent(vdbVersion -> Optional.ofNullable(vdbVersion.getVdbCurrentVersion())
                        .ifPresent(haDeployMetaData::setVdbVersion));
    }

    /**
     * Unlike the other collectors, a present SRUVersion with a null version or LSP package name
     * yields empty strings; only a missing SRUVersion leaves both fields unset.
     */
    private void getSRUVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        getSystemInformationObject(systemInformation, SRUVersion.class).ifPresent(sruVersion -> {
            if (sruVersion.getSruVersion() != null) {
                haDeployMetaData.setSruVersion(sruVersion.getSruVersion());
            } else {
                haDeployMetaData.setSruVersion("");
            }
            if (sruVersion.getLspPackageName() != null) {
                haDeployMetaData.setLspPackageName(sruVersion.getLspPackageName());
            } else {
                haDeployMetaData.setLspPackageName("");
            }
        });
    }

    /**
     * A missing SRUVersion and a null version both become "" through the map and orElse, and that
     * is what findSRUPackage receives. The bundle filename is set only when a file is returned and
     * exists on disk; otherwise the error is logged and the field stays unset.
     */
    private void getSRUBundleFilename(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        String sruVersion = getSystemInformationObject(systemInformation, SRUVersion.class)
            .map(SRUVersion::getSruVersion)
            .orElse("");
        File sruFile = srudbUpdateService.findSRUPackage(sruVersion);
        if (sruFile != null && sruFile.exists()) {
            haDeployMetaData.setSruBundleFilename(sruFile.getName());
        } else {
            logger.error("could not find SRU bundle file for SRU version " + sruVersion);
        }
    }

    /**
     * Set unconditionally, so whatever the repository returns, including null, is stored.
     */
    private void getSnortVersion(HADeployMetaData haDeployMetaData) {
        haDeployMetaData.setSnortVersion(snortRepository.getCurrentSnortVersion(repositoryParam));
    }

    private void getSoftwareVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        getSystemInformationObject(systemInformation, FTDSystemInformation.class).ifPresent(
                ftdSystemInformation -> Optional.ofNullable(ftdSystemInformation.getSoftwareVersion())
                        .ifPresent(haDeployMetaData::setSoftwareVersion));
    }

    /**
     * Both fields are copied only when the lina-only flag is non-null; the snort-objects value is
     * copied as-is, null included.
     */
    private void getLinaOnlyDeploy(HADeployMetaData haDeployMetaData) {
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        if (null != deploymentInfo && null != deploymentInfo.getIsLinaOnlyDeployment()) {
            haDeployMetaData.setLinaOnlyDeployment(deploymentInfo.getIsLinaOnlyDeployment());
            haDeployMetaData.setLinaOnlyHasSnortObjects(deploymentInfo.getLinaOnlyHasSnortObjects());
        }
    }
    /**
     * Chassis serial number is set only when FTDSystemInformation and its serial are both
     * non-null.
     */
    private void getChassisSerialNumber(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        getSystemInformationObject(systemInformation, FTDSystemInformation.class)
                .ifPresent(ftdSysinfo -> Optional.ofNullable(ftdSysinfo.getChassisSerialNumber())
                        .ifPresent(haDeployMetaData::setChassisSerialNumber));
    }

    /**
     * The repository count is narrowed to int; this queries separately from
     * getPresentPhysicalInterfaceHardwareNames, so the two fields come from different reads.
     */
    private void getInterfacesCount(HADeployMetaData haDeployMetaData) {
        EntityList<PhysicalInterface> physicalInterfaces = entityRepository.getAll(PhysicalInterface.class, repositoryParam);
        int physicalInterfacesCount = (int) physicalInterfaces.getCount();
        haDeployMetaData.setPhysicalInterfacesCount(physicalInterfacesCount);
    }

    /**
     * Keeps only interfaces whose present flag is true, so the set can be smaller than
     * physicalInterfacesCount; duplicate hardware names collapse.
     */
    private void getPresentPhysicalInterfaceHardwareNames(HADeployMetaData haDeployMetaData) {
        haDeployMetaData.setPresentPhysicalInterfaceHardwareNames(entityRepository.getAll(PhysicalInterface.class,
                repositoryParam).getEntities().stream().filter(PhysicalInterface::getPresent).map(
                AddressableNetworkInterface::getHardwareName).collect(Collectors.toSet()));
    }

    /**
     * Returns the enable setting of the entity supplied by CloudServiceProvider; callers unbox it
     * into boolean.
     */
    private <T extends CloudService> Boolean isCloudServiceEnabled(Class<T> entityClass) {
        T cloudService = CloudServiceProvider.getCloudService(managementEntityRepository, entityClass, repositoryParam);
        return cloudService.getEnableService();
    }

    /**
     * Hosts go into a TreeSet, so they are sorted and deduplicated; hosts "b", "a", "a" give [a,
     * b]. Any exception is logged and leaves the field unset, so metadata is still produced
     * without the hosts.
     */
    private void getFirepowerAnalyticsCenterHosts(HADeployMetaData haDeployMetaData) {
        try {
            EntityList<FirepowerAnalyticsCenter> facObjectList = entityRepository.getAll(FirepowerAnalyticsCenter.class, new RepositoryParam());
            if(facObjectList != null && CollectionUtils.isNotEmpty(facObjectList.getEntities())) {
                Set<String> facHosts = facObjectList.getEntities().stream().map(FirepowerAnalyticsCenter::getHost).collect(Collectors.toCollection(TreeSet::new));
                logger.info("Populating the HA deploy metadata with FAC hosts: {}", facHosts);
                haDeployMetaData.setFirepowerAnalyticsCenterHosts(facHosts);
            } else {
                logger.error("Could not find any FirepowerAnalyticsCenter object");
            }
        } catch (Exception e) {
            logger.error("Unable to retrieve the FirepowerAnalyticsCenter objects", e);
        }
    }

    /**
     * Null-safe wrapper: a null SystemInformation gives an empty Optional, otherwise lookup is
     * delegated to ofType for the requested entity type.
     */
    private <T extends IdEntity> Optional<T> getSystemInformationObject(SystemInformation systemInformation,
            Class<T> type) {
        if (systemInformation != null) {
            return systemInformation.ofType(type);
        }
        return Optional.empty();
    }

    /**
     * Result ends with a slash; a relocated directory "/d" and transaction id "7" give "/d/7/".
     */
    public String getTransactionFolder(final HADeployMetaData haDeployMetaData) {
        return Utils.relocateFile(standbyHaImportDirectory)+"/"+haDeployMetaData.getTransactionId()+"/";
    }

    /**
     * Appends "/fdm" to the transaction folder, so the example above gives "/d/7//fdm".
     */
    public String getHAArtifactsFolder(final HADeployMetaData haDeployMetaData) {
        return getTransactionFolder(haDeployMetaData) + "/fdm";
    }

    /**
     * Joins the artifacts folder, the prefix and the SRU version, so version "V" in the example
     * gives "/d/7//fdm/sru_working-V.tgz".
     */
    public String getSRUWorkingTgz(final HADeployMetaData haDeployMetaData) {
        return getHAArtifactsFolder(haDeployMetaData)+"/"+SRU_WORKING_TGZ_PREFIX+haDeployMetaData.getSruVersion()+".tgz";
    }
}
