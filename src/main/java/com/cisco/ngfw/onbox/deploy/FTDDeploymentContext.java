/*
 * Holds the settings and intermediate results of one device deployment on top of the
 * DeploymentContext base. These include the flags that choose targets (Lina, Snort, or either one
 * alone), Lina checksums, HA state, object-type include and exclude sets, and the lists of
 * file-deploy and dir-purge entries that LinaDbTablePopulator later writes to the deploy database.
 * Almost all members are plain getters and setters over mutable fields. The one cross-field rule
 * is in setDeltaDeployment, which reads the inherited deployment status, so that status must be
 * set before delta mode is turned on.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.constants.MultiDeviceDeployType;
import com.cisco.ngfw.onbox.deploy.controllers.HAJoinDeploymentController;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * This class can be extended per device type
 */
public class FTDDeploymentContext extends DeploymentContext {
    /**
     * Declared long through the trailing l suffix, so callers can pass it wherever a long timeout
     * is expected without a cast.
     */
    public static final long CONFIG_CHECKSUM_REQ_TIMEOUT = 30000l;
    private String cdDeploymentMessage = null;
    private String cliErrorMessage;
    /**
     * Path of the SQLite file that LinaDbTablePopulator opens through its connection handler; it
     * stays null until set.
     */
    private String deployDbLocation = null;
    private boolean skipDeployedConfigChecksum = false;
    private boolean deployToSnort = false;
    private boolean deployToLina = false;
    private String lastDeployedLinaConfigChecksum = null;
    /**
     * LinaDbTablePopulator stores this value as given, null included, in the delta_cli_checksum
     * column of the lina_config row.
     */
    private String linaChecksumBeforeDeployment = null;
    /**
     * Read by LinaDbTablePopulator together with the HA export flag to choose between MERGE and
     * HA_REPLACE for the copy command.
     */
    private boolean deltaDeployment = false;
    private boolean clearLinaChecksumAfterDeploy;
    /**
     * Returned as "1.0" until a caller sets another value.
     */
    private String deployFrameworkVersion = "1.0";
    /**
     * When present, this entry goes into LINA_FILE_DEPLOYMENT ahead of the list entries, and its
     * name forms the disk0:/cd-delta path in the copy command.
     */
    private LinaFileDeploymentTableEntry cliFileDeployEntry = null;
    /**
     * The HashSet copy constructor gives each context its own set, so adding to or removing from
     * it leaves HAJoinDeploymentController.haObjectTypesToDeploy unchanged.
     */
    private Set<Class<? extends ConfigEntity>> objectTypesToExcludeFromDeploy =
            new HashSet<Class<? extends ConfigEntity>>(HAJoinDeploymentController.haObjectTypesToDeploy);
    /**
     * Starts null. The setter below stores the caller's set reference as is, with no copy.
     */
    private Set<Class<? extends ConfigEntity>> objectTypesToIncludeInDeploy =
            null; // to only include the obj types mentioned in this set
    private HAStatus lastHAStatus = null;
    private MultiDeviceDeployType multiDeviceDeployType = null;
    private Map<String, String> deploymentMetadata = null;
    /**
     * Together with the next two flags, this starts true and stays true unless a caller clears it.
     */
    private boolean addFdmFiles = true;
    private boolean packDiskFiles = true;
    private boolean skipHaObjectsOnStateChange = true;
    private boolean hasSSPConfig = false;
    private boolean shouldHAExport = false;
    private boolean linaOnlyDeployment = false;
    private boolean snortOnlyDeployment = false;
    private boolean wasActiveStandby;
    private boolean hasSnortObject = false;

    // lina file deployment and dir purge entries
    private List<LinaFileDeploymentTableEntry> linaFileDeploymentTableEntries = new ArrayList<>();
    private List<LinaDirPurgeTableEntry> linaDirPurgeTableEntries = new ArrayList<>();

    public String getDeployDbLocation() {
        return deployDbLocation;
    }

    public void setDeployDbLocation(String deployDbLocation) {
        this.deployDbLocation = deployDbLocation;
    }

    public String getCdDeploymentMessage() {
        return cdDeploymentMessage;
    }

    public void setCdDeploymentMessage(String cdDeploymentMessage) {
        this.cdDeploymentMessage = cdDeploymentMessage;
    }

    public String getCliErrorMessage() {
        return cliErrorMessage;
    }

    public void setCliErrorMessage(String cliErrorMessage) {
        this.cliErrorMessage = cliErrorMessage;
    }

    public String getLinaChecksumBeforeDeployment() {
        return linaChecksumBeforeDeployment;
    }

    public void setLinaChecksumBeforeDeployment(String linaChecksumBeforeDeployment) {
        this.linaChecksumBeforeDeployment = linaChecksumBeforeDeployment;
    }

    public boolean isDeployToSnort() {
        return deployToSnort;
    }

    public void setDeployToSnort(boolean deployToSnort) {
        this.deployToSnort = deployToSnort;
    }

    public boolean isDeployToLina() {
        return deployToLina;
    }

    public void setDeployToLina(boolean deployToLina) {
        this.deployToLina = deployToLina;
    }

    public String getLastDeployedLinaConfigChecksum() {
        return lastDeployedLinaConfigChecksum;
    }

    public void setLastDeployedLinaConfigChecksum(String lastDeployedLinaConfigChecksum) {
        this.lastDeployedLinaConfigChecksum = lastDeployedLinaConfigChecksum;
    }

    public boolean isDeltaDeployment() {
        return deltaDeployment;
    }

    public void setDeltaDeployment(boolean deltaDeployment) {
        // The check runs only at set time. For example, with a status whose force-refresh flag is
        // true, setDeltaDeployment(true) throws, while setDeltaDeployment(false) is always
        // accepted.
        if(this.isForceRefreshDeploymentData() && deltaDeployment)
            throw new IllegalArgumentException("deltaDeployment cannot be set to true if forceRefreshDeploymentData is enabled");

        this.deltaDeployment = deltaDeployment;
    }

    public boolean isClearLinaChecksumAfterDeploy() {
        return clearLinaChecksumAfterDeploy;
    }

    public void setClearLinaChecksumAfterDeploy(boolean clearLinaChecksumAfterDeploy) {
        this.clearLinaChecksumAfterDeploy = clearLinaChecksumAfterDeploy;
    }

    public LinaFileDeploymentTableEntry getCliFileDeployEntry() {
        return cliFileDeployEntry;
    }

    public void setCliFileDeployEntry(LinaFileDeploymentTableEntry cliFileDeployEntry) {
        this.cliFileDeployEntry = cliFileDeployEntry;
    }

    public Set<Class<? extends ConfigEntity>> getObjectTypesToExcludeFromDeploy() {
        return objectTypesToExcludeFromDeploy;
    }

    /**
     * Stores the given reference, so later changes the caller makes to that set are seen here too.
     */
    public void setObjectTypesToExcludeFromDeploy(Set<Class<? extends ConfigEntity>> objectTypesToExcludeFromDeploy) {
        this.objectTypesToExcludeFromDeploy = objectTypesToExcludeFromDeploy;
    }

    public HAStatus getLastHAStatus() {
        return lastHAStatus;
    }

    public void setLastHAStatus(HAStatus lastHAStatus) {
        this.lastHAStatus = lastHAStatus;
    }

    public MultiDeviceDeployType getMultiDeviceDeployType() {
        return multiDeviceDeployType;
    }

    public void setMultiDeviceDeployType(MultiDeviceDeployType multiDeviceDeployType) {
        this.multiDeviceDeployType = multiDeviceDeployType;
    }

    /**
     * Null until set. The getter hands back the stored map itself.
     */
    public Map<String, String> getDeploymentMetadata() {
        return deploymentMetadata;
    }

    public void setDeploymentMetadata(Map<String, String> deploymentMetadata) {
        this.deploymentMetadata = deploymentMetadata;
    }

    public boolean isAddFdmFiles() {
        return addFdmFiles;
    }

    public void setAddFdmFiles(boolean addFdmFiles) {
        this.addFdmFiles = addFdmFiles;
    }

    public boolean isPackDiskFiles() {
        return packDiskFiles;
    }

    public void setPackDiskFiles(boolean packDiskFiles) {
        this.packDiskFiles = packDiskFiles;
    }

    public boolean isSkipHaObjectsOnStateChange() {
        return skipHaObjectsOnStateChange;
    }

    public void setSkipHaObjectsOnStateChange(boolean skipHaObjectsOnStateChange) {
        this.skipHaObjectsOnStateChange = skipHaObjectsOnStateChange;
    }

    public boolean hasSspConfig() {
        return hasSSPConfig;
    }

    public void setHasSSPConfig(boolean hasSSPConfig) {
        this.hasSSPConfig = hasSSPConfig;
    }

    /**
     * Backed by shouldHAExport. LinaDbTablePopulator passes it as its isHaConfigured argument, so
     * a non-delta deployment with this flag true gets HA_REPLACE.
     */
    public boolean isHaExportRequired() {
        return shouldHAExport;
    }

    public void setHaExportRequired(boolean shouldHAExport) {
        this.shouldHAExport = shouldHAExport;
    }

    public String getDeployFrameworkVersion() {
        return deployFrameworkVersion;
    }

    public void setDeployFrameworkVersion(String deployFrameworkVersion) {
        this.deployFrameworkVersion = deployFrameworkVersion;
    }

    public boolean isLinaOnlyDeployment() {
        return linaOnlyDeployment;
    }

    public void setLinaOnlyDeployment(boolean linaOnlyDeployment) {
        this.linaOnlyDeployment = linaOnlyDeployment;
    }

    public Set<Class<? extends ConfigEntity>> getObjectTypesToIncludeInDeploy() {
        return objectTypesToIncludeInDeploy;
    }

    public void setObjectTypesToIncludeInDeploy(Set<Class<? extends ConfigEntity>> objectTypesToIncludeInDeploy) {
        this.objectTypesToIncludeInDeploy = objectTypesToIncludeInDeploy;
    }

    public boolean isSkipDeployedConfigChecksum() {
        return skipDeployedConfigChecksum;
    }

    public void setSkipDeployedConfigChecksum(boolean skipDeployedConfigChecksum) {
        this.skipDeployedConfigChecksum = skipDeployedConfigChecksum;
    }

    public boolean isSnortOnlyDeployment() {
        return snortOnlyDeployment;
    }

    public void setSnortOnlyDeployment(boolean snortOnlyDeployment) {
        this.snortOnlyDeployment = snortOnlyDeployment;
    }

    public boolean isHasSnortObject() {
        return hasSnortObject;
    }

    public void setHasSnortObject(boolean hasSnortObject) {
        this.hasSnortObject = hasSnortObject;
    }

    public boolean wasActiveStandby() {
        return wasActiveStandby;
    }

    public void setWasActiveStandby(boolean wasActiveStandby) {
        this.wasActiveStandby = wasActiveStandby;
    }

    /**
     * Returns the live list, so callers add entries through it. Its order is the order rows are
     * inserted, after the CLI file entry.
     */
    public List<LinaFileDeploymentTableEntry> getLinaFileDeploymentTableEntries() {
        return linaFileDeploymentTableEntries;
    }

    public void setLinaFileDeploymentTableEntries(List<LinaFileDeploymentTableEntry> linaFileDeploymentTableEntries) {
        this.linaFileDeploymentTableEntries = linaFileDeploymentTableEntries;
    }

    public List<LinaDirPurgeTableEntry> getLinaDirPurgeTableEntries() {
        return linaDirPurgeTableEntries;
    }

    public void setLinaDirPurgeTableEntries(List<LinaDirPurgeTableEntry> linaDirPurgeTableEntries) {
        this.linaDirPurgeTableEntries = linaDirPurgeTableEntries;
    }

    public boolean isForceRefreshDeploymentData() {
        // Wrapping a possibly null status means a context with no status reports false instead of
        // throwing.
        Optional<DeploymentStatus> deploymentStatus = Optional.ofNullable(this.getDeploymentStatus());
        return deploymentStatus.map(DeploymentStatus::isForceRefreshDeploymentData).orElse(false);
    }
}
