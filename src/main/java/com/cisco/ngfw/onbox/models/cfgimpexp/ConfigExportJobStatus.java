/*
 * Job-history record for a config export. Besides the disk file name, messages and status text
 * from the base class, it carries the same five export options as ScheduleConfigExport with the
 * same defaults: full export, FALSE flags and null id lists.
 */
package com.cisco.ngfw.onbox.models.cfgimpexp;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Export specific job status class.
 *
 */
@SuppressWarnings("unused")
public class ConfigExportJobStatus extends ConfigImpExpJobStatusBase {

    /**
     * Validation rejects null here; the FULL_EXPORT default lets a status built without setting
     * the type still pass.
     */
    @NotNull
    private ScheduleConfigExport.ConfigExportType configExportType = ScheduleConfigExport.ConfigExportType.FULL_EXPORT;
    private Boolean deployedObjectsOnly = Boolean.FALSE;
    /**
     * Both entity-id lists default to null rather than an empty list, so readers must handle null.
     */
    private List<String> entityIds = null;
    private Boolean includeSystemDefined = Boolean.FALSE;
    private List<String> excludeEntities = null;

    public ScheduleConfigExport.ConfigExportType getConfigExportType() {
        return configExportType;
    }

    public void setConfigExportType(ScheduleConfigExport.ConfigExportType configExportType) {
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
}
