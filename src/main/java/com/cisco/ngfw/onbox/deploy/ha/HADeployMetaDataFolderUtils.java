/*
 * Builds filesystem paths for the HA deployment artifacts of one transaction, using directories
 * injected by Spring from configuration properties. Each path starts at the relocated standby
 * import directory, then adds the transaction id and "/fdm". The sync file, delta sync file and
 * both database dumps sit inside that artifacts folder. The SRU tarball is an exception: when the
 * Snort version starts with "3" its path is built from the deploy packages directory instead.
 */
package com.cisco.ngfw.onbox.deploy.ha;

import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HADeployMetaDataFolderUtils {
    private static final String RELATIVE_PATH_TO_FDM_DIRECTORY = "/fdm";
    private static final String SRU_WORKING_TGZ_PREFIX = "sru_working-";
    public static final String CLI_COMMANDS_DB_DUMP_FILENAME = "cli_commands_dump.db";
    public static final String SNORT_CRUD_DB_DUMP_FILENAME = "snort_crud_dump.db";

    @Value("${cisco.deploy.db.location}")
    public String standbyHaImportDirectory;

    @Value("${haDeltaSync.location}")
    public String haSyncFile;

    @Value("${deploy.packages.location}")
    private String deployPackagesDirectory;

    @Value("${haSync.dat}")
    public String HA_SYNC_DAT;

    private String getTransactionFolder(HADeployMetaData haDeployMetaData) {
        // For transaction id 42 this gives "<relocated import dir>/42/", so everything is grouped
        // per transaction.
        return (Utils.relocateFile(standbyHaImportDirectory) + "/" + haDeployMetaData.getTransactionId() + "/");
    }

    public String getHAArtifactsFolder(HADeployMetaData haDeployMetaData) {
        return (getTransactionFolder(haDeployMetaData) + RELATIVE_PATH_TO_FDM_DIRECTORY);
    }

    public String getSRUWorkingTgz(HADeployMetaData haDeployMetaData) {
        final String snortVersion = haDeployMetaData.getSnortVersion();
        // A null version, or one such as "2.9", takes the SRU tarball branch; "3.1" uses the LSP
        // package name.
        if (snortVersion != null && snortVersion.startsWith("3")) {
            return Utils.relocateFile(deployPackagesDirectory + "/" + haDeployMetaData.getLspPackageName());
        } else {
            return getHAArtifactsFolder(haDeployMetaData) + "/" + SRU_WORKING_TGZ_PREFIX +
                    haDeployMetaData.getSruVersion() + ".tgz";
        }
    }

    public String getHASyncPath(HADeployMetaData haDeployMetaData) {
        // HA_SYNC_DAT is appended with no separator, so the property value must supply its own
        // leading slash.
        return getHAArtifactsFolder(haDeployMetaData) + HA_SYNC_DAT;
    }

    public String getHADeltaSyncPath(HADeployMetaData haDeployMetaData) {
        File fullHADeltaSyncPath = new File(haSyncFile);
        // Only the file name of the configured delta sync location is kept, e.g. "/a/b/delta.dat"
        // becomes "delta.dat".
        return getHAArtifactsFolder(haDeployMetaData) + "/" + fullHADeltaSyncPath.getName();
    }

    public String getHASnortCrudDbDumpPath(HADeployMetaData haDeployMetaData) {
        return getHAArtifactsFolder(haDeployMetaData) + File.separator + SNORT_CRUD_DB_DUMP_FILENAME;
    }

    public String getHACliCommandsDbDumpPath(HADeployMetaData haDeployMetaData) {
        return getHAArtifactsFolder(haDeployMetaData) + File.separator + CLI_COMMANDS_DB_DUMP_FILENAME;
    }
}
