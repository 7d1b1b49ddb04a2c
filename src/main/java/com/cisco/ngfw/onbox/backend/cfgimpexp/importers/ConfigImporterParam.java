package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;

import java.util.Set;

/**
 * Parameter class used to call Repository's methods during configuration import
 */
public class ConfigImporterParam extends RepositoryParam {
    // type of import requested
    private ScheduleConfigImport.ConfigImportType configImportType = ScheduleConfigImport.ConfigImportType.DELTA_IMPORT;

    // the name of the file we're importing from
    private String diskFileName = null;

    // encryption key used to decrypt the file
    private String encryptionKey = null;

    // should we preserve the config file after import
    private boolean preserveConfigFile = false;

    // should we deploy the config file once the import is done
    private boolean autoDeploy = false;

    // if set to true, when we deploy, we're allowing a deploy even if there's a pending local change
    private boolean allowPendingChange = false;

    // set of types whose objects we exclude from import
    private Set<String> excludeTypes = null;

    // set of names whose objects we exclude from import
    private Set<String> excludeNames = null;

    // set of uuids whose entity we exclude from import
    private Set<String> excludeUuids = null;

    /**
     * Defaults to DELTA_IMPORT when never set.
     */
    public ScheduleConfigImport.ConfigImportType getConfigImportType() {
        return configImportType;
    }

    /**
     * The setters of the scalar fields return this, so calls can be chained. The setters of the
     * exclude sets return void and cannot be chained.
     */
    public ConfigImporterParam setConfigImportType(ScheduleConfigImport.ConfigImportType configImportType) {
        this.configImportType = configImportType;
        return this;
    }

    public String getDiskFileName() {
        return diskFileName;
    }

    public ConfigImporterParam setDiskFileName(String diskFileName) {
        this.diskFileName = diskFileName;
        return this;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public ConfigImporterParam setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    public boolean isPreserveConfigFile() {
        return preserveConfigFile;
    }

    public ConfigImporterParam setPreserveConfigFile(boolean preserveConfigFile) {
        this.preserveConfigFile = preserveConfigFile;
        return this;
    }

    public boolean isAutoDeploy() {
        return autoDeploy;
    }

    public ConfigImporterParam setAutoDeploy(boolean autoDeploy) {
        this.autoDeploy = autoDeploy;
        return this;
    }

    public boolean isAllowPendingChange() {
        return allowPendingChange;
    }

    public ConfigImporterParam setAllowPendingChange(boolean allowPendingChange) {
        this.allowPendingChange = allowPendingChange;
        return this;
    }

    /**
     * The exclude sets are stored as passed in and stay null until they are set, so callers must
     * treat null as "exclude nothing".
     */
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
