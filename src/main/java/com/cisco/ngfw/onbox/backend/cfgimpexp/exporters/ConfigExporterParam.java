package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;

import java.util.Set;

/**
 * A parameter class for exporter which extends the {@code RepositoryParam} class.
 * In addition to {@code RepositoryParam}, it holds the following extra fields:
 * 1. Export type configuration, i.e., {@code configExportType}.
 * 2. Selective export related parameters.
 * 3. Encryption password-key to zip export file.
 *
 */
public class ConfigExporterParam extends RepositoryParam {

    /**
     * Type of config-export, default to Full_Export.
     */
    private ScheduleConfigExport.ConfigExportType configExportType = ScheduleConfigExport.ConfigExportType.FULL_EXPORT;

    /**
     * Both flags default to false, so unless a caller sets them, all objects are exported, not
     * just deployed ones, and system-defined objects are excluded.
     */
    private boolean deployedObjectsOnly = false; //!< Export deployed objects only

    /**
     * Following are used in selective entity export:
     */
    private Set<String> startEntityUuids = null;

    /**
     * Top-starting Entities specified by their Type.
     *
     * The {@link #startEntityTypes} and {@link #startEntityNames} are usually updated or assigned
     * together using {@link #setStartEntityNames(Set)}, {@link #setStartEntityTypes(Set)} or adding to its returned
     * modified list.
     */
    private Set<String> startEntityTypes = null;

    /**
     * Top-starting Entities specified by their Name.
     *
     * The {@link #startEntityTypes} and {@link #startEntityNames} are usually updated or assigned
     * together using {@link #setStartEntityNames(Set)}, {@link #setStartEntityTypes(Set)} or adding to its returned
     * modified list.
     */
    private Set<String> startEntityNames = null;

    /**
     * Optional encrypting password-key to generate final exported ZIP-file.
     */
    private String encryptionKey = null;

    /**
     * Whether to include system defined objects. Default to false.
     */
    private boolean includeSystemDefined = false;

    /**
     * Exclusion filters for export
     */
    private Set<String> excludeTypes = null;
    /**
     * All exclusion sets are null until they are set; readers must treat null as meaning no
     * filter.
     */
    private Set<String> excludeNames = null;
    private Set<String> excludeUuids = null;

    public ScheduleConfigExport.ConfigExportType getConfigExportType() {
        return configExportType;
    }

    /**
     * Setters on this class that return this can be chained; the start-entity type and name
     * setters and the exclusion setters return void and cannot.
     */
    public ConfigExporterParam setConfigExportType(ScheduleConfigExport.ConfigExportType configExportType) {
        this.configExportType = configExportType;
        return this;
    }

    public boolean isDeployedObjectsOnly() {
        return deployedObjectsOnly;
    }

    public ConfigExporterParam setDeployedObjectsOnly(boolean deployedObjectsOnly) {
        this.deployedObjectsOnly = deployedObjectsOnly;
        return this;
    }

    public Set<String> getStartEntityUuids() {
        return startEntityUuids;
    }

    /**
     * The set is kept by reference, not copied, so later changes by the caller affect the export.
     */
    public ConfigExporterParam setStartEntityUuids(Set<String> startEntityUuids) {
        this.startEntityUuids = startEntityUuids;
        return this;
    }

    /**
     * Getter to the startEntityTypes
     */
    public Set<String> getStartEntityTypes() {
        return startEntityTypes;
    }

    /**
     * Setter to the startEntityTypes
     */
    public void setStartEntityTypes(Set<String> startEntityTypes){
        this.startEntityTypes = startEntityTypes;
    }

    /**
     * Getter to the startEntityNames
     */
    public Set<String> getStartEntityNames() {
        return startEntityNames;
    }

    /**
     * Setter to the startEntityNames
     */
    public void setStartEntityNames(Set<String> startEntityNames){
        this.startEntityNames = startEntityNames;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * A null key is passed straight to the ZIP helpers unchanged.
     */
    public ConfigExporterParam setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    public boolean isIncludeSystemDefined() {
        return includeSystemDefined;
    }

    public void setIncludeSystemDefined(boolean includeSystemDefined) {
        this.includeSystemDefined = includeSystemDefined;
    }

    public Set<String> getExcludeTypes() {
        return excludeTypes;
    }

    public void setExcludeTypes(Set<String> excludeTypes) {
        this.excludeTypes = excludeTypes;
    }

    public Set<String> getExcludeNames() {
        return excludeNames;
    }

    public void setExcludeNames(Set<String> excludeNames) {
        this.excludeNames = excludeNames;
    }

    public Set<String> getExcludeUuids() {
        return excludeUuids;
    }

    public void setExcludeUuids(Set<String> excludeUuids) {
        this.excludeUuids = excludeUuids;
    }
}
