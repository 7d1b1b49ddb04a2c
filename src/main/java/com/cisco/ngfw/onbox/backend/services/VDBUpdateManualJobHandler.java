package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.VDBUpdateManual;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This handler is intended to trigger an immediate VDB update for restored
 * backup.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VDBUpdateManualJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(VDBUpdateManualJobHandler.class);
    private ConfigurationEntityRepository configurationEntityRepository;
    private ManagementEntityRepository managementEntityRepository;
    private JobExecutionService jobExecutionService;
    private static final String VDB_PREFIX = "Cisco_VDB_Fingerprint_Database-";
    /**
     * Group 1 is the dotted version and group 2 the build; the whole name must end in
     * ".sh.REL.tar". For example "X-1.2.3-45.sh.REL.tar" yields version key "1.2.3-45".
     */
    private static final Pattern VDB_VERSION_INFO = Pattern.compile("\\S*-(\\d*\\.\\d*\\.\\d*)-(\\d*)\\.sh.REL.tar$");
    /**
     * Fixed name the chosen package is copied to, inside the upload directory.
     */
    private static final String VDB_MANUAL_UPDATE_FILE = "VDB_Update.sh.REL.tar";
    @Value("${vdb.packageDir}")
    private String vdbPackageDir;
    @Value("${vdbUploadFile.location}")
    private String vdbUploadFiles;

    @Autowired
    public VDBUpdateManualJobHandler(ConfigurationEntityRepository configurationEntityRepository,
            ManagementEntityRepository managementEntityRepository, JobExecutionService jobExecutionService) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.managementEntityRepository = managementEntityRepository;
        this.jobExecutionService = jobExecutionService;
    }

    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        return VDBUpdateManual.class;
    }

    @Override
    public void restore() {
        BackupStateType dbRestoredFromBackup = BackupStateType.NONE;
        try {
            // Any exception from the restore check propagates unchanged, so no post-restore work
            // runs.
            dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(managementEntityRepository);
        } catch (Exception e) {
            throw e;
        }

        RepositoryParam param = new RepositoryParam();

        // Only a database restored from a backup triggers the VDB update; on NONE this method does
        // nothing.
        if (dbRestoredFromBackup != BackupStateType.NONE) {
            LOGGER.info("The Database was restored from a back-up, hence performing post restore tasks");

            try {
                File latestVDB = findVDBPackage();
                if (latestVDB != null) {
                    LOGGER.info("Triggering an automatic VDB update after Restore");

                    // Create the VDBUpdateManual object to trigger a manual update
                    VDBUpdateManual vdbUpdateManual = new VDBUpdateManual();
                    vdbUpdateManual.setName("Automatic_VDB_Update_after_Restore");
                    vdbUpdateManual.setUser("system-user");
                    vdbUpdateManual.setScheduleType(JobExecutionType.IMMEDIATE);

                    // The VDBVersion singleton is fetched by a fixed UUID; the update assumes it
                    // exists.
                    VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                            "00000003-0000-0000-0000-000000000002", param);
                    // Set current VDB version as empty strings
                    // since the current VDB package is about to be overwritten
                    vdbVersion.setVdbCurrentVersion("");
                    vdbVersion.setVdbCurrentBuild("");
                    vdbVersion.setLastSuccessVDBDate("");
                    vdbVersion.setNavlRevision("");
                    vdbVersion.setAppIDRevision("");

                    // The cleared version fields are stored before the job is queued, so the
                    // queued update sees no current version.
                    configurationEntityRepository.update(VDBVersion.class, vdbVersion, param);

                    LOGGER.info("Installing latest VDB after restore: " + latestVDB.getAbsolutePath());
                    // Add job to job queue to perform immediate VDB update
                    jobExecutionService.create(VDBUpdateManual.class, vdbUpdateManual, new ServiceParam());
                } else {
                    LOGGER.error("No VDB file found! VDB will not be updated after restore.");
                }
            } catch (IOException e) {
                LOGGER.error("There was an error trying to copy VDB file for Manual Update: " + e.getMessage());
            } catch (NGFWApplicationException e) {
                LOGGER.error("VDB update after Restore failed: " + e.getMessage());
            }
            // This line is logged even after a caught IOException or NGFWApplicationException, or
            // when no file was found.
            LOGGER.info("Successfully triggered automatic VDB update after Restore");
        }
    }

    /*
     * Method attempts to find appropriate VDB package for post restore update.
     * 
     * If there is a cloud pushed VDB file, it will either use that one or a later
     * manually uploaded file.
     * 
     * If no cloud pushed VDB file exists and a manually uploaded VDB was present
     * before, it will reuse that.
     * 
     * Otherwise it falls back to the latest package in the VDB package directory.
     * If no VDB file is available, null is returned.
     * 
     * The chosen package is copied to the manual update file location if it is not
     * already that file, and the chosen file is returned.
     */
    private File findVDBPackage() throws IOException {
        File latestVDBPackage = null;

        File vdbCloud = findLatestVDBPackage(vdbUploadFiles);
        // The path is built by plain concatenation, so vdbUploadFiles must end with a separator.
        File vdbManual = new File(vdbUploadFiles + VDB_MANUAL_UPDATE_FILE);

        if (vdbCloud != null && vdbCloud.exists()) {
            // There was a VDB file from cloud, use that
            latestVDBPackage = vdbCloud;

            // Unless there is a manual update file that came in later
            if (vdbManual.exists() && vdbManual.lastModified() > vdbCloud.lastModified()) {
                latestVDBPackage = vdbManual;
            }
        } else if (vdbManual.exists()) {
            // No cloud file, so check if a manual file existed before
            latestVDBPackage = vdbManual;
        } else {
            // Use whatever VDB package we have installed
            latestVDBPackage = findLatestVDBPackage(vdbPackageDir);
        }

        // This is reference equality, so the copy is skipped only when vdbManual itself was
        // chosen. Any other choice overwrites the manual update file.
        if (latestVDBPackage != null && latestVDBPackage != vdbManual) {
            LOGGER.info("Copying file for VDBUpdateManual after restore.");
            FileUtils.copyFile(latestVDBPackage, vdbManual);
        }

        return latestVDBPackage;
    }

    /**
     * Looks for the latest VDB upload file at given path, or null if no package is
     * found.
     */
    private File findLatestVDBPackage(String path) {
        File newestVDBPackage = null;
        String newestVDBPackageVersion = null;
        for (Map.Entry<String, File> entry : findAllVDBPackages(path).entrySet()) {
            String version = entry.getKey();
            File file = entry.getValue();
            // The running newest version starts as null, so Utils.versionCompare must treat null
            // as older than any version for the first package to be picked. If several packages
            // compare equal, the first one in HashMap order is kept.
            if (Utils.versionCompare(newestVDBPackageVersion, version) < 0) {
                newestVDBPackage = file;
                newestVDBPackageVersion = version;
            }
        }

        return newestVDBPackage;
    }

    /**
     * Maps the "version-build" key to its file for every name that has VDB_PREFIX and matches
     * VDB_VERSION_INFO. Two files with the same key leave only the last one listed.
     */
    private Map<String, File> findAllVDBPackages(String dirPath) {
        Map<String, File> map = new HashMap<>();
        // listFiles() returns null when the directory is missing or unreadable, in which case an
        // empty map is returned.
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return map;
        }
        for (File file : files) {
            if (file.getName().startsWith(VDB_PREFIX)) {
                Matcher matcher = VDB_VERSION_INFO.matcher(file.getName());
                if (matcher.matches()) {
                    String version = matcher.group(1) + "-" + matcher.group(2);
                    map.put(version, file);
                }
            }
        }
        return map;
    }
}
