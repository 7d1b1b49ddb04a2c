/*
 * Request entity for an immediate config export job. It names the output file, an optional
 * encryption key or a flag to skip encryption, and which entities to include. Its job history is
 * kept as ConfigExportJobStatus. On create, the export delegate reads doNotEncrypt and
 * encryptionKey and clears or encrypts the key before invoking the wrapped service call.
 */
package com.cisco.ngfw.onbox.models.cfgimpexp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Immediate config export job
 *
 */
@SuppressWarnings("unused")
public class ScheduleConfigExport extends JobExecutionImmediate<ConfigExportJobStatus> {
    /**
     * The whole value must match: an optional "sse:" prefix, then a letter, digit or underscore,
     * then any of those plus dot, plus or hyphen. "backup-1.txt" and "sse:cfg_2" pass; ".cfg",
     * "dir/cfg" and the empty string fail; null passes.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(sse:)?[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.diskFileNameInvalid")
    private String diskFileName;

    @Valid
    private EncryptedString encryptionKey = null;
    /**
     * When TRUE, the export delegate drops any key on create; FALSE or null lets a non-empty key
     * be encrypted.
     */
    private Boolean doNotEncrypt = Boolean.FALSE;
    @NotNull
    private ConfigExportType configExportType = ConfigExportType.FULL_EXPORT;
    private Boolean deployedObjectsOnly = Boolean.FALSE;
    private List<String> entityIds = null;
    private Boolean includeSystemDefined = Boolean.FALSE;
    private List<String> excludeEntities = null;

    /**
     * Returns a fixed job name, the same for every instance.
     */
    public String getJobName() {
        return "Config Export";
    }

    public Class<ConfigExportJobStatus> getJobHistoryEntityClass() {
        return ConfigExportJobStatus.class;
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

    public Boolean getDoNotEncrypt() {
        return doNotEncrypt;
    }

    public void setDoNotEncrypt(Boolean doNotEncrypt) {
        this.doNotEncrypt = doNotEncrypt;
    }

    public ConfigExportType getConfigExportType() {
        return configExportType;
    }

    public void setConfigExportType(ConfigExportType configExportType) {
        this.configExportType = configExportType;
    }

    public Boolean getDeployedObjectsOnly() {
        return deployedObjectsOnly;
    }

    public void setDeployedObjectsOnly(Boolean deployedObjectsOnly) {
        this.deployedObjectsOnly = deployedObjectsOnly;
    }

    public List<String> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<String> entityIds) {
        this.entityIds = entityIds;
    }

    public Boolean getIncludeSystemDefined() {
        return includeSystemDefined;
    }

    public void setIncludeSystemDefined(Boolean includeSystemDefined) {
        this.includeSystemDefined = includeSystemDefined;
    }

    public List<String> getExcludeEntities() {
        return excludeEntities;
    }

    public void setExcludeEntities(List<String> excludeEntities) {
        this.excludeEntities = excludeEntities;
    }

    /**
     * FULL_EXPORT is the default both on this entity and on ConfigExportJobStatus.
     */
    public enum ConfigExportType {
        FULL_EXPORT,
        PENDING_CHANGE_EXPORT,
        PARTIAL_EXPORT
    }
}
