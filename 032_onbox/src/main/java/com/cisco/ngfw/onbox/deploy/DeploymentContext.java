/*
 * Holds the mutable settings and intermediate results of a single deployment as plain fields with
 * getters and setters, so the components that plan, generate and push configuration can read and
 * update one shared object. Nothing here validates values or keeps related flags consistent. Each
 * setter stores its argument as given, and each getter returns the stored reference; getParam is
 * the only accessor that substitutes a value. Fields start at the defaults written in their
 * declarations, so a fresh context has neither deployToSnort nor deployToLina set until a caller
 * sets them.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.DeployEntriesInspector;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.constants.MultiDeviceDeployType;
import com.cisco.ngfw.onbox.deploy.controllers.HAJoinDeploymentController;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentContext {

    private static Logger logger = LoggerFactory.getLogger(DeploymentContext.class);

    /**
     * Evaluates to 30000; the product is computed as an int and widened to long, which cannot
     * overflow at this size.
     */
    public static final long CONFIG_CHECKSUM_REQ_TIMEOUT = 30 * 1000;

    /**
     * The accessors for the inspection result come before the field declared further down, which
     * Java allows; the value stays null until a caller stores one.
     */
    public DeployEntriesInspector.DeployEntriesInspectResult getDeployEntriesInspectResult() {
        return deployEntriesInspectResult;
    }

    public void setDeployEntriesInspectResult(DeployEntriesInspector.DeployEntriesInspectResult deployEntriesInspectResult) {
        this.deployEntriesInspectResult = deployEntriesInspectResult;
    }

    /**
     * Starts null like the other object fields, so readers must handle a missing message.
     */
    private String cliErrorMessage;
    private String deployDbLocation = null;
    /**
     * A boxed Long, so null can mean that no deployment id has been assigned yet, which a
     * primitive long could not express.
     */
    private Long deploymentId = null;
    private boolean isForcedDeployment = false;
    private boolean skipDeployedConfigChecksum = false;
    /**
     * Both target flags start false, so a new context targets nothing until one of them is set.
     */
    private boolean deployToSnort = false;
    private boolean deployToLina = false;
    private String lastDeployedLinaConfigChecksum = null;
    private String lastDeployDbLocation = null;
    private String linaChecksumBeforeDeployment = null;
    private boolean deltaDeployment = false;
    /**
     * Has no initializer, so it begins false by Java's default for boolean fields.
     */
    private boolean clearLinaChecksumAfterDeploy;
    private DeltaCliRuntime deltaCliRuntime = null;
    private DeployRuntime deployRuntime = null;
    /**
     * The default version string, returned until setDeployFrameworkVersion replaces it.
     */
    private String deployFrameworkVersion = "1.0";
    private LinaFileDeploymentTableEntry cliFileDeployEntry = null;
    /**
     * Starts as the same Set object that HAJoinDeploymentController.haObjectTypesToDeploy refers
     * to, not a copy. Any change made through the getter's result therefore acts on that shared
     * static set, for every context still using the default.
     */
    private Set<Class<? extends ConfigEntity>> objectTypesToExcludeFromDeploy = HAJoinDeploymentController.haObjectTypesToDeploy;
    /**
     * Null until set, unlike the exclude set, so code reading it must treat null as a case
     * separate from an empty set.
     */
    private Set<Class<? extends ConfigEntity>> objectTypesToIncludeInDeploy = null;
    private HAStatus lastHAStatus = null;
    private MultiDeviceDeployType multiDeviceDeployType = null;
    /**
     * The getter and setter pass this map by reference, so changes a caller makes to the returned
     * map are seen by everyone holding this context.
     */
    private Map<String, String> deploymentMetadata = null;
    /**
     * This flag and the next two default to true; they are the only boolean fields that start
     * enabled, so a caller must clear them explicitly to opt out.
     */
    private boolean addFdmFiles = true;
    private boolean packDiskFiles = true;
    private boolean skipEntitiesWhenChangingState = true;
    private boolean hasSSPConfig = false;
    private boolean shouldHAExport = false;
    /**
     * Set independently of each other and of deployToLina and deployToSnort; the context never
     * derives one of these flags from another.
     */
    private boolean linaOnlyDeployment = false;
    private boolean snortOnlyDeployment = false;
    private boolean hasSnortObject = false;


    private DeployEntriesInspector.DeployEntriesInspectResult deployEntriesInspectResult = null;

    /**
     * Null until a status record is attached with setDeploymentStatus.
     */
    private DeploymentStatus deploymentStatus = null;

    private String cdDeploymentMessage = null;

    /**
     * Has no initializer; getParam covers the null case instead of a default object being built
     * here.
     */
    private RepositoryParam param;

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

    public DeltaCliRuntime getDeltaCliRuntime() {
        return deltaCliRuntime;
    }

    public void setDeltaCliRuntime(DeltaCliRuntime deltaCliRuntime) {
        this.deltaCliRuntime = deltaCliRuntime;
    }

    public DeployRuntime getDeployRuntime() {
        return deployRuntime;
    }

    public void setDeployRuntime(DeployRuntime deployRuntime) {
        this.deployRuntime = deployRuntime;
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
        this.deltaDeployment = deltaDeployment;
    }

    public boolean isClearLinaChecksumAfterDeploy() {
        return clearLinaChecksumAfterDeploy;
    }

    public void setClearLinaChecksumAfterDeploy(boolean clearLinaChecksumAfterDeploy) {
        this.clearLinaChecksumAfterDeploy = clearLinaChecksumAfterDeploy;
    }

    public DeploymentStatus getDeploymentStatus() {
        return deploymentStatus;
    }

    public void setDeploymentStatus(DeploymentStatus deploymentStatus) {
        this.deploymentStatus = deploymentStatus;
    }

    public String getDeployDbLocation() {
        return deployDbLocation;
    }

    public void setDeployDbLocation(String deployDbLocation) {
        this.deployDbLocation = deployDbLocation;
    }

    public boolean isForcedDeployment() {
        return isForcedDeployment;
    }

    public void setForcedDeployment(boolean isForcedDeployment) {
        this.isForcedDeployment = isForcedDeployment;
    }

    public Long getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(Long deploymentId) {
        this.deploymentId = deploymentId;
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
     * Replaces the reference. Passing null makes the getter return null rather than restoring the
     * HA default set.
     */
    public void setObjectTypesToExcludeFromDeploy(Set<Class<? extends ConfigEntity>> objectTypesToExcludeFromDeploy) {
        this.objectTypesToExcludeFromDeploy = objectTypesToExcludeFromDeploy;
    }

    public RepositoryParam getParam() {
        // When no param was set, this builds a new RepositoryParam with an empty user name on
        // every call and does not store it. Changes made to the returned object are lost, and two
        // calls return different objects. Once setParam stores a non-null value, that same object
        // is returned each time.
        if (param == null){
            return new RepositoryParam().userName("");
        }
        return param;
    }

    public void setParam(RepositoryParam param) {
        // Storing null here puts getParam back on its fallback path.
        this.param = param;
    }

    public String getLastDeployDbLocation() {
        return lastDeployDbLocation;
    }

    public void setLastDeployDbLocation(String lastDeployDbLocation) {
        this.lastDeployDbLocation = lastDeployDbLocation;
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

    public boolean isSkipEntitiesWhenChangingState() {
        return skipEntitiesWhenChangingState;
    }

    public void setSkipEntitiesWhenChangingState(boolean skipEntitiesWhenChangingState) {
        this.skipEntitiesWhenChangingState = skipEntitiesWhenChangingState;
    }

    public boolean isHasSSPConfig() {
        return hasSSPConfig;
    }

    public void setHasSSPConfig(boolean hasSSPConfig) {
        this.hasSSPConfig = hasSSPConfig;
    }

    public boolean isShouldHAExport() {
        return shouldHAExport;
    }

    public void setShouldHAExport(boolean shouldHAExport) {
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
}
