package com.cisco.ngfw.onbox.models.cfgimpexp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.Transient;

/**
 * Import job request. The job name and history entity class tie each run to a
 * ConfigImportJobStatus record; file, key and entity-selection fields travel with the request.
 */
public class ScheduleConfigImport extends JobExecutionImmediate<ConfigImportJobStatus> {
    public static enum ConfigImportType {
        FULL_IMPORT,
        DELTA_IMPORT
    }

    /**
     * Kept out of JSON, so a client cannot pick the import type; it stays DELTA_IMPORT unless
     * server code calls the setter.
     */
    @JsonIgnore
    private ConfigImportType configImportType = ConfigImportType.DELTA_IMPORT;

    @Override
    public String getJobName() {
        return "Config Import";
    }

    @Override
    public Class<ConfigImportJobStatus> getJobHistoryEntityClass() {
        return ConfigImportJobStatus.class;
    }

    // Disk filename of the imported config file from the import operation
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(sse:)?[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.diskFileNameInvalid")
    private String diskFileName = null;

    // EncryptionKey to decrypt the configuration
    @Valid
    private EncryptedString encryptionKey = null;

    // Set to True if configuration file from an import operation needs to be preserved after a successful import 
    private Boolean preserveConfigFile = Boolean.FALSE;

    // Set to True if deployment should be initiated after a successful import
    private Boolean autoDeploy = Boolean.FALSE;

    // Set to True if import can be done even with pending changes
    private Boolean allowPendingChange = Boolean.FALSE;

    // List of Entities to be imported to database
    @Transient
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<IdEntityWrapper> inputEntities = null;

    // List of Entities that should not be imported to database
    private List<String> excludeEntities = null;

    /**
     * The Boolean getters below can return null if a setter was given null, so callers should not
     * unbox them blindly.
     */
    public ConfigImportType getConfigImportType() {
        return configImportType;
    }

    public void setConfigImportType(ConfigImportType configImportType) {
        this.configImportType = configImportType;
    }

    public String getDiskFileName() {
        return diskFileName;
    }

    public void setDiskFileName(String diskFileName) {
        this.diskFileName = diskFileName;
    }

    public EncryptedString getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(EncryptedString encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public Boolean getPreserveConfigFile() {
        return preserveConfigFile;
    }

    public void setPreserveConfigFile(Boolean preserveConfigFile) {
        this.preserveConfigFile = preserveConfigFile;
    }

    public Boolean getAutoDeploy() {
        return autoDeploy;
    }

    public void setAutoDeploy(Boolean autoDeploy) {
        this.autoDeploy = autoDeploy;
    }

    public Boolean getAllowPendingChange() {
        return allowPendingChange;
    }

    public void setAllowPendingChange(Boolean allowPendingChange) {
        this.allowPendingChange = allowPendingChange;
    }

    /**
     * Marked transient for the graph store and left out of JSON when null, so it lives only in
     * memory for the running job.
     */
    public List<IdEntityWrapper> getInputEntities() {
        return inputEntities;
    }

    public void setInputEntities(List<IdEntityWrapper> inputEntities) {
        this.inputEntities = inputEntities;
    }

    public List<String> getExcludeEntities() {
        return excludeEntities;
    }

    public void setExcludeEntities(List<String> excludeEntities) {
        this.excludeEntities = excludeEntities;
    }
}
