/*
 * Job-history record for a config import. It holds the import type, a commit marker, several
 * Boolean options and an exclusion list on top of the inherited file name and messages.
 */
package com.cisco.ngfw.onbox.models.cfgimpexp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Import specific job status class.
 *
 */
@SuppressWarnings("unused")
public class ConfigImportJobStatus extends ConfigImpExpJobStatusBase {
    /**
     * Starts null, unlike the Boolean options, so a status whose type was never set has no type at
     * all rather than a default.
     */
    private ScheduleConfigImport.ConfigImportType configImportType = null;

    /**
     * Jackson skips this property, so it is neither written to JSON output nor accepted from JSON
     * input; only code calling the setter changes it.
     */
    @JsonIgnore
    private Boolean databaseCommitted = false;

    /**
     * The literal false is autoboxed to Boolean.FALSE, so these flags start non-null, though the
     * setters still accept null.
     */
    private Boolean preserveConfigFile = false;
    private Boolean autoDeploy = Boolean.FALSE;
    private Boolean allowPendingChange = Boolean.FALSE;
    private List<String> excludeEntities = null;

    public ScheduleConfigImport.ConfigImportType getConfigImportType() {
        return configImportType;
    }

    public void setConfigImportType(ScheduleConfigImport.ConfigImportType configImportType) {
        this.configImportType = configImportType;
    }

    public Boolean getDatabaseCommitted() {
        return databaseCommitted;
    }

    public void setDatabaseCommitted(Boolean databaseCommitted) {
        this.databaseCommitted = databaseCommitted;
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

    public List<String> getExcludeEntities() {
        return excludeEntities;
    }

    public void setExcludeEntities(List<String> excludeEntities) {
        this.excludeEntities = excludeEntities;
    }
}
