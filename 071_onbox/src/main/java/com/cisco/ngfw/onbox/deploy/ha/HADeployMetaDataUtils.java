/*
 * Collects the local device's versions, checksums, licensing, interface and HA settings into one
 * HADeployMetaData object, writes it to or reads it from a JSON file, and builds artifact paths
 * under a per-transaction import folder. getHADeployMetadata loads the default SystemInformation
 * once and hands it to the helpers that need it, while the other helpers query their own
 * repositories. writeHADeployMetadataToFile builds fresh metadata and serializes it with the
 * shared ObjectMapper, and readHADeployMetadataFromFile reverses this. The path helpers all start
 * from getTransactionFolder, so the metadata passed to them should already carry a transaction id
 * and, for the SRU archive, an SRU version.
 */
package com.cisco.ngfw.onbox.deploy.ha;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeployedConfigChecksumRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HADeployMetaDataUtils {
    /**
     * Id under which the single SystemInformation entity is looked up.
     */
    private static final String DEFAULT = "default";
    private static Logger logger = LoggerFactory.getLogger(HADeployMetaDataUtils.class);
    public static final String RELATIVE_PATH_TO_FDM_DIRECTORY = "/fdm";
    /**
     * Start of the SRU archive file name; getSRUWorkingTgz appends the SRU version and ".tgz".
     */
    public static final String SRU_WORKING_TGZ_PREFIX = "sru_working-";

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    private SmartAgentConnectionRepository smartAgentConnectionRepository;

    @Autowired
    private SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    private EntityRepository entityRepository;

    @Autowired
    DeployedConfigChecksumRepository deployedConfigChecksumRepository;

    @Autowired
    DeploymentRepository deploymentRepository;

    /**
     * Directory holding the metadata file; getHADeployMetadataFilePath passes the joined path
     * through Utils.relocateFile.
     */
    @Value("${haSync.filesToBundle.location}")
    public String filesToBundleLocation;

    /**
     * Base directory under which each transaction gets its own folder named by transaction id.
     */
    @Value("${cisco.deploy.db.location}")
    public String standbyHaImportDirectory;

    /**
     * Appended to the artifacts folder with no separator, so the property value has to supply its
     * own leading slash.
     */
    @Value("${haSync.dat}")
    public String HA_SYNC_DAT;


    /**
     * Only the last name segment of this path is used, in getHADeltaSyncPath.
     */
    @Value("${haDeltaSync.location}")
    public String haSyncFile;

    /**
     * Shared parameter object reused by most repository calls in this class; getSiRulesChecksum
     * builds its own instead.
     */
    RepositoryParam repositoryParam = new RepositoryParam<>();

    /**
     * Each helper fills a separate group of fields, so their order does not change the result. A
     * helper whose source is missing leaves its fields at the HADeployMetaData defaults rather
     * than failing.
     */
    public HADeployMetaData getHADeployMetadata() {
        HADeployMetaData haDeployMetaData = new HADeployMetaData();
        // May be null; each helper that receives it checks for null before reading from it.
        SystemInformation systemInformation = systemInformationRepository.getEntity(DEFAULT, repositoryParam);

        getSoftwareVersion(haDeployMetaData, systemInformation);

        getSRUVersion(haDeployMetaData, systemInformation);

        getVDBVersion(haDeployMetaData, systemInformation);

        getGeolocationVersion(haDeployMetaData, systemInformation);

        getSiRulesChecksum(haDeployMetaData, systemInformation);

        getDeploymentChecksum(haDeployMetaData, systemInformation);

        getLicenseMode(haDeployMetaData);

        getLicenseExportControl(haDeployMetaData);

        getModelNumberAndId(haDeployMetaData, systemInformation);

        getInterfacesCount(haDeployMetaData);

        getHAStateAndLinkInterfaces(haDeployMetaData);

        getCloudServicesStatus(haDeployMetaData);

        getLinaOnlyDeploy(haDeployMetaData);

        getPLRLicenseStatus(haDeployMetaData);
        return haDeployMetaData;
    }

    /**
     * Takes only the first feeds-info entity if several exist. With none, it logs an error and
     * leaves the SI rules checksum unset.
     */
    private void getSiRulesChecksum(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList = managementEntityRepository.getAll(SecurityIntelligenceFeedsInfo.class,
                null, null, null, new RepositoryParam<>());
        if (siLastUpdateList.getCount() > 0) {
            SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = siLastUpdateList.getEntities().iterator().next();
            haDeployMetaData.setSiRulesChecksum(securityIntelligenceFeedsInfo.getLastFeedsUpdateChecksum());
        } else {
            logger.error("Could not find a SecurityIntelligenceFeeds object.");
        }
    }

    /**
     * Reads the first CloudCommunicationSettings entity without a count check, so the repository
     * must return at least one. Its three cloud flags are copied directly.
     */
    private void getCloudServicesStatus(HADeployMetaData haDeployMetaData) {
        EntityList<CloudCommunicationSettings> cloudCommunicationSettingsEntityList = entityRepository.getAll(CloudCommunicationSettings.class,
                repositoryParam);
        CloudCommunicationSettings cloudCommunicationSettingsObj = cloudCommunicationSettingsEntityList.getEntities().iterator().next();
        boolean isDefenseOrchestratorEnabled = cloudCommunicationSettingsObj.isDefenseOrchestratorEnabled();
        boolean isTelemetryEnabled = cloudCommunicationSettingsObj.isTelemetryEnabled();
        boolean isEventToCloudEnabled = cloudCommunicationSettingsObj.isEventToCloudEnabled();
        haDeployMetaData.setDefenseOrchestratorEnabled(isDefenseOrchestratorEnabled);
        haDeployMetaData.setTelemetryEnabled(isTelemetryEnabled);
        haDeployMetaData.setEventToCloudEnabled(isEventToCloudEnabled);
    }

    private void getInterfacesCount(HADeployMetaData haDeployMetaData) {
        EntityList<PhysicalInterface> physicalInterfaces = entityRepository.getAll(PhysicalInterface.class,
                repositoryParam);
        // The repository count is narrowed to int for the metadata field.
        int physicalInterfacesCount = (int) physicalInterfaces.getCount();
        haDeployMetaData.setPhysicalInterfacesCount(physicalInterfacesCount);
    }

    /**
     * Uses only the first HAConfiguration, if there is one. Each failover interface is recorded by
     * its hardware name, and a null interface leaves its field unset.
     */
    private void getHAStateAndLinkInterfaces(HADeployMetaData haDeployMetaData) {
        Collection<HAConfiguration> haConfigurations = entityRepository.getAll(HAConfiguration.class,
                repositoryParam).getEntities();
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
        }
    }

    /**
     * Model number and model id are joined with no separator, so "A" and "B" give "AB". If either
     * is missing, only the other is stored, and if both are missing the stored value is an empty
     * string rather than null.
     */
    private void getModelNumberAndId(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        StringBuilder modelNumberAndId = new StringBuilder();
        if (systemInformation != null && systemInformation.getModelNumber() != null) {
            modelNumberAndId.append(systemInformation.getModelNumber());
        }
        if (systemInformation != null && systemInformation.getModelId() != null) {
            modelNumberAndId.append(systemInformation.getModelId());
        }
        haDeployMetaData.setModelNumberAndId(modelNumberAndId.toString());
    }

    public static final String METADATA_FILE_NAME = "fdm-metadata.json";

    /**
     * Joins the bundle directory with the fixed metadata file name before relocating the path.
     */
    public String getHADeployMetadataFilePath() {
        return Utils.relocateFile( filesToBundleLocation+ "/" + METADATA_FILE_NAME);
    }

    //Create the metadata in file
    public void writeHADeployMetadataToFile(final String filePath ) {
        // Metadata is gathered at write time, so the file reflects repository state at the moment
        // of the call.
        HADeployMetaData haDeployMetaData = getHADeployMetadata();
        File metadataFile = new File(filePath);
        try {
            ObjectMapperFactory.getInstance().writeValue(metadataFile, haDeployMetaData);
        } catch (IOException e) {
            logger.error("Error when writing the HA deploy metadata to the File "+ filePath +" : " +e.getMessage());
        }
    }

    //Read the metadata File
    public HADeployMetaData readHADeployMetadataFromFile(final String filePath) {
        File metadataFile = new File(filePath);

        // Stays null if reading or parsing fails, so callers must check the result for null.
        HADeployMetaData haDeployMetaData = null;
        try {
            haDeployMetaData = (HADeployMetaData) ObjectMapperFactory.getInstance().readValue(metadataFile, HADeployMetaData.class);
        } catch (IOException e) {
            logger.error("Error when writing the configuration metadata to the File "+ filePath +" : " +e.getMessage());
        }
        return haDeployMetaData;
    }

    /**
     * Example: if the relocated import directory is "/d" and the transaction id is "t1", this
     * returns "/d/t1/". A null id would be concatenated as the text "null".
     */
    public String getTransactionFolder(final HADeployMetaData haDeployMetaData) {
        return Utils.relocateFile(standbyHaImportDirectory)+"/"+haDeployMetaData.getTransactionId()+"/";
    }
    public String getHAArtifactsFolder(final HADeployMetaData haDeployMetaData) {
        // The transaction folder already ends in "/", so the "/d/t1/" example gives "/d/t1//fdm".
        return getTransactionFolder(haDeployMetaData) + "/fdm";
    }

    public String getSRUWorkingTgz(final HADeployMetaData haDeployMetaData) {
        // With SRU version "1.0", the example gives "/d/t1//fdm/sru_working-1.0.tgz".
        return getHAArtifactsFolder(haDeployMetaData)+"/"+SRU_WORKING_TGZ_PREFIX+haDeployMetaData.getSruVersion()+".tgz";
    }
    public String getHASyncPath(final HADeployMetaData haDeployMetaData) {
        return getHAArtifactsFolder(haDeployMetaData) + HA_SYNC_DAT;
    }
    public String getHADeltaSyncPath(final HADeployMetaData haDeployMetaData) {
        // File.getName keeps only the last path segment, so "/a/b/delta.dat" becomes "delta.dat"
        // inside the artifacts folder.
        File fullHADeltaSyncPath = new File(haSyncFile);
        return getHAArtifactsFolder(haDeployMetaData) + "/" + fullHADeltaSyncPath.getName();
    }

    /**
     * Each level of the chain is null-checked, so a missing geolocation block leaves the GeoDB
     * version unset.
     */
    private void getGeolocationVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        if (systemInformation != null && systemInformation.getGeolocationVersion() != null
                && systemInformation.getGeolocationVersion().getGeolocationDbVersion() != null) {
            haDeployMetaData.setGeoDBVersion(systemInformation.getGeolocationVersion().getGeolocationDbVersion());
        }
    }

    /**
     * Stores the connection type's string form. A missing connection or type leaves the license
     * mode unset.
     */
    private void getLicenseMode(HADeployMetaData haDeployMetaData) {
        SmartAgentConnection smartAgentConnectionObj = smartAgentConnectionRepository.getConnection();
        if (smartAgentConnectionObj != null && smartAgentConnectionObj.getConnectionType() != null) {
            haDeployMetaData.setLicenseMode(smartAgentConnectionObj.getConnectionType().toString());
        }
    }

    /**
     * Export control is copied only when both the status and its export-control value are present.
     */
    private void getLicenseExportControl(HADeployMetaData haDeployMetaData) {
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
        if(null != smartAgentStatus && null != smartAgentStatus.getExportControl()) {
            haDeployMetaData.setLicenseExportControl(smartAgentStatus.getExportControl());
        }
    }

    /**
     * Two independent checksums are recorded: the last deployed one from the system database info,
     * and the one for a deployment in progress from the checksum repository. Either can be present
     * without the other.
     */
    private void getDeploymentChecksum(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        if (systemInformation != null && systemInformation.getDatabaseInfo() != null
                && systemInformation.getDatabaseInfo().getFirewallConfigChecksum() != null) {
            haDeployMetaData.setLastDeployedConfigChecksum(systemInformation.getDatabaseInfo().getFirewallConfigChecksum());
        }

        // Null when no deployment is in progress, in which case the next-checksum field stays
        // unset.
        DeployedConfigChecksum nextChecksum = deployedConfigChecksumRepository.getDeployingChecksum(repositoryParam);
        if (nextChecksum != null) {
            haDeployMetaData.setNextDeployedConfigChecksum(nextChecksum.getChecksum());
        }
    }

    /**
     * The VDB version is copied only when the system info, its VDB block and the current version
     * are all non-null.
     */
    private void getVDBVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        if (systemInformation != null && systemInformation.getVdbVersion() != null
                && systemInformation.getVdbVersion().getVdbCurrentVersion() != null) {
            haDeployMetaData.setVdbVersion(systemInformation.getVdbVersion().getVdbCurrentVersion());
        }
    }

    /**
     * The nested SRU version value is the one used later to name the SRU working archive.
     */
    private void getSRUVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        if (systemInformation != null && systemInformation.getSruVersion() != null
                && systemInformation.getSruVersion().getSruVersion() != null) {
            haDeployMetaData.setSruVersion(systemInformation.getSruVersion().getSruVersion());
        }
    }

    /**
     * A null system info or software version leaves the field unset.
     */
    private void getSoftwareVersion(HADeployMetaData haDeployMetaData, SystemInformation systemInformation) {
        if (systemInformation != null && systemInformation.getSoftwareVersion() != null) {
            haDeployMetaData.setSoftwareVersion(systemInformation.getSoftwareVersion());
        }
    }

    private void getLinaOnlyDeploy(HADeployMetaData haDeployMetaData) {
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // The snort-objects flag is copied only when the lina-only flag itself is non-null. It is
        // copied without its own null check.
        if (null != deploymentInfo && null != deploymentInfo.getIsLinaOnlyDeployment()) {
            haDeployMetaData.setLinaOnlyDeployment(deploymentInfo.getIsLinaOnlyDeployment());
            haDeployMetaData.setLinaOnlyHasSnortObjects(deploymentInfo.getLinaOnlyHasSnortObjects());
        }
    }

    /**
     * Fetches the connection again rather than reusing the result of getLicenseMode.
     */
    private void getPLRLicenseStatus(HADeployMetaData haDeployMetaData) {
        SmartAgentConnection smartAgentConnectionObj = smartAgentConnectionRepository.getConnection();
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
        // The PLR state is recorded only when the connection type equals UNIVERSAL_PLR and a
        // registration status exists. For any other connection type, the field stays unset.
        if (smartAgentConnectionObj != null && smartAgentConnectionObj.getConnectionType() != null &&
            smartAgentConnectionObj.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR) &&
            null != smartAgentStatus && null != smartAgentStatus.getRegistrationStatus()) {
            haDeployMetaData.setPlrLicenseState(smartAgentStatus.getRegistrationStatus().toString());
        }
    }
}
