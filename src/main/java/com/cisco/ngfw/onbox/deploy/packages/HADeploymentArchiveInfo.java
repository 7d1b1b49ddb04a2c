/*
 * Bundles the high-availability sync files into a deploy package when FDM files are requested.
 * From the database path it derives a transaction folder, then copies files into a per-transaction
 * directory under the rsync target. These are the HA sync and delta sync files with their MD5
 * files, either the SRU working tarball and its MD5 or the LSP package depending on snort 3, and
 * two SQLite dumps. When rsync is not allowed, most of these are also put in the archive map under
 * an fdm/ folder inside the transaction path; the metadata file always is. A missing required file
 * stops the build with a DeploymentException.
 */
package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.services.ha.HaNeo4jToSqliteExportService;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.RsyncUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HADeploymentArchiveInfo implements CreateDeploymentArchiveInfo {

    private static final Logger logger = LoggerFactory.getLogger(HADeploymentArchiveInfo.class);

    // File name for the ha sync file for md5 sum bundling.
    public static final String HA_SYNC_CHECKSUM_FILENAME = "ha_sync.md5";
    /**
     * Fixed name of the delta sync checksum file, looked up under filesToBundleLocation.
     */
    public static final String HA_DELTA_SYNC_CHECKSUM_FILENAME = "ha_delta_sync.md5";

    // SRU working tarball prefix, used to find the sru_working tarball when bundling the file.
    public static final String SRU_WORKING_TGZ_PREFIX = "sru_working-";
    /**
     * Suffixes appended to the stored SRU version to name the SRU working tarball and its checksum
     * file.
     */
    public static final String TGZ_POSTFIX = ".tgz";
    public static final String MD5_POSTFIX = ".md5";

    /**
     * Asked again before each archive-map insertion; when rsync is allowed, files land only in the
     * rsync target directory.
     */
    @Autowired
    RsyncUtils rsyncUtils;

    @Autowired
    HaNeo4jToSqliteExportService haNeo4jToSqliteExportService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Autowired
    SnortRepository snortRepository;

    /**
     * Injected only if such beans exist, yet the HA bundling path calls both, so they must be
     * present whenever FDM files are added.
     */
    @Autowired(required = false)
    private CliCommandDbOperations cliCommandDbOperations;

    @Autowired(required = false)
    private SnortDbOperations snortDbOperations;

    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    public String deployArchiveDir;

    /**
     * Parent of the per-transaction directories into which HA files are copied.
     */
    @Value("${haSync.filesToBundle.rsyncTarget:/ngfw/var/cisco/deploy/fdm}")
    public String fdmRsyncTargetDir;

    /**
     * Directory holding the HA sync MD5 files and the SRU working tarball with its MD5.
     */
    @Value("${haSync.filesToBundle.location}")
    public String filesToBundleLocation;

    @Value("${haSync.location}")
    public String haSyncFile;

    /**
     * Directory searched for the LSP package when snort 3 is enabled.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    @Value("${haDeltaSync.location}")
    public String haDeltaSyncFile;

    /**
     * File name of a policy export database, looked for beside the current deploy database or
     * beside the previous deploy's one.
     */
    @Value("${cisco.deploy.neo4jexportpolicy.filename:neo4jexport-policy.db}")
    protected String neo4jExportPolicyDbFile;

    /**
     * Must run before retrieveDeploymentArchiveFiles, which reads ADD_FDM_FILES from this map; the
     * rsync decision there is read from RsyncUtils directly, not from RSYNC_ALLOWED.
     */
    @Override
    public void addDeploymentArchiveDecisionParams(Map<String, Boolean> generateDeployPackageParams,
                    FTDDeploymentContext deploymentContext) {
        generateDeployPackageParams.put(RSYNC_ALLOWED, rsyncUtils.isRsyncdAllowed());
        generateDeployPackageParams.put(ADD_FDM_FILES, deploymentContext.isAddFdmFiles());
    }

    @Override
    public Map<File, String> retrieveDeploymentArchiveFiles(final Map<String, Boolean> generateDeployPackageParams,
                    final File db) {
        final Map<File, String> fileMap = new HashMap<>(1);

        // An absent flag counts as false, so nothing is bundled unless the decision parameters
        // were filled first.
        if (generateDeployPackageParams.getOrDefault(ADD_FDM_FILES, false)) {
            // move the ha sync files to different path so that they can be synced easilly.
            final Path rootPath = Paths.get(new File(Utils.relocateFile(deployArchiveDir)).getAbsolutePath());
            // E.g. root /ngfw/var/cisco/deploy and db /ngfw/var/cisco/deploy/abc/config.db give
            // relative "abc/config.db", parent "abc", transaction id "abc", and archive entries
            // under "abc/fdm/".
            final String relativeDbFile = rootPath.relativize(db.toPath()).toString();
            final String relativeFDMPackageParentPath =
                            relativeDbFile.substring(0, relativeDbFile.lastIndexOf(File.separator));
            final String transactionId = new File(relativeFDMPackageParentPath).getName();

            try {
                appendHaSpecificFilesToMap(fileMap, relativeFDMPackageParentPath + "/" + "fdm/", transactionId, db);
            } catch (IOException e) {
                // Copy failures become a DeploymentException that keeps the IOException as its
                // cause.
                logger.error("Error moving files for rsync. Cleaning any intermediate files.", e);
                throw new DeploymentException("DEPLOY.archiveError", e);
            }
        }

        return fileMap;
    }

    private void appendHaSpecificFilesToMap(final Map<File, String> fileMap, final String path,
                    final String transactionId, File dbFile) throws IOException {

        final File metadataFile = haNeo4jToSqliteExportService.getHADeployMetaData();
        if (metadataFile == null) {
            logger.error("Couldn't find the required metadata file");
            throw new DeploymentException("DEPLOY.archiveError");
        }

        // The metadata file enters the archive map whether or not rsync is allowed.
        fileMap.put(metadataFile, path + metadataFile.getName());

        final String chassisSerialNumber;
        final FTDSystemInformation ftdSystemInformation = this.systemInformationRepository
                .getObjectForClass(FTDSystemInformation.class).orElseThrow(() -> {
                    logger.error(
                                    "Error in getting System Information object of type FTDSystemInformation");
                    throw new ApplicationException("GENERAL.unknownError");
                });
        // Model number and model id are joined and checked against the 9300 chassis set; only
        // those models need a chassis serial number, which is logged and checked here but not
        // bundled.
        if (PlatformUtils.CHASSIS_9300.contains(ftdSystemInformation.getModelNumber() + ftdSystemInformation.getModelId())) {
            chassisSerialNumber = ftdSystemInformation.getChassisSerialNumber();
            logger.info("chassis serial number = " + chassisSerialNumber);
            if (chassisSerialNumber == null) {
                logger.error("Couldn't find the chassis serial number");
                throw new DeploymentException("DEPLOY.noChassissSerialNumber");
            }
        }

        File targetDir = null;
        // Each transaction gets its own directory named by its id; mkdirs creates missing parents
        // and leaves an existing directory as it is.
        targetDir = new File(Utils.relocateFile(fdmRsyncTargetDir), transactionId);
        logger.info("copying ha files to " + targetDir.getAbsolutePath());
        targetDir.mkdirs();

        final File hasyncFile = findhasyncFile();
        if (hasyncFile == null) {
            logger.error("Couldn't find the required ha_sync file.");
            throw new DeploymentException("DEPLOY.archiveError");
        }

        // Each file is copied to the target directory first and added to the archive map only when
        // rsync is not allowed; the same pattern repeats for the files below.
        FileUtils.copyFileToDirectory(hasyncFile, targetDir);
        if (!rsyncUtils.isRsyncdAllowed()) {
            fileMap.put(hasyncFile, path + hasyncFile.getName());
        }

        final File hasyncMd5File = findhasyncMd5File();
        if (hasyncMd5File == null) {
            logger.error("Couldn't find the required ha_sync md5 file.");
            throw new DeploymentException("DEPLOY.archiveError");
        }
        FileUtils.copyFileToDirectory(hasyncMd5File, targetDir);
        if (!rsyncUtils.isRsyncdAllowed()) {
            fileMap.put(hasyncMd5File, path + hasyncMd5File.getName());
        }

        final File haDeltaSyncFile = findHaDeltaSyncFile();
        if (haDeltaSyncFile == null) {
            logger.error("Couldn't find the required ha_sync file.");
            throw new DeploymentException("DEPLOY.archiveError");
        }

        FileUtils.copyFileToDirectory(haDeltaSyncFile, targetDir);
        if (!rsyncUtils.isRsyncdAllowed()) {
            fileMap.put(haDeltaSyncFile, path + haDeltaSyncFile.getName());
        }

        final File haDeltaSyncMd5File = findHaDeltaSyncMd5File();
        if (haDeltaSyncMd5File == null) {
            logger.error("Couldn't find the required ha_sync md5 file.");
            throw new DeploymentException("DEPLOY.archiveError");
        }

        FileUtils.copyFileToDirectory(haDeltaSyncMd5File, targetDir);
        if (!rsyncUtils.isRsyncdAllowed()) {
            fileMap.put(haDeltaSyncMd5File, path + haDeltaSyncMd5File.getName());
        }

        // in snort3, we don't need to send the tgz package
        if (!snortRepository.isSnort3Enabled()) {
            // Snort 2 path: the SRU working tarball and its MD5 file, both named from the stored
            // SRU version, are required.
            final File sruWorkingBundle = findSruWorkingTarballFile();
            if (sruWorkingBundle == null) {
                logger.error("Couldn't find the required sru_working package.");
                throw new DeploymentException("DEPLOY.archiveError");
            }

            FileUtils.copyFileToDirectory(sruWorkingBundle, targetDir);
            if (!rsyncUtils.isRsyncdAllowed()) {
                fileMap.put(sruWorkingBundle, path + sruWorkingBundle.getName());
            }

            final File sruWorkingMd5File = findSruWorkingMd5File();
            if (sruWorkingMd5File == null) {
                logger.error("Couldn't find the required sru_working md5 package.");
                throw new DeploymentException("DEPLOY.archiveError");
            }

            FileUtils.copyFileToDirectory(sruWorkingMd5File, targetDir);
            if (!rsyncUtils.isRsyncdAllowed()) {
                fileMap.put(sruWorkingMd5File, path + sruWorkingMd5File.getName());
            }
        }
        // in snort3, we only need to send the lsp rpm package
        else {
            // Snort 3 path: only the LSP package is required, and it is copied to the target
            // directory but never put in the archive map.
            final File lspBundle = findLspRpmFile();
            if (lspBundle == null) {
                logger.error("Couldn't find the required lsp package.");
                throw new DeploymentException("DEPLOY.archiveError");
            }

            FileUtils.copyFileToDirectory(lspBundle, targetDir);
        }

        logger.info("Exporting SQLite DBs with CLI commands and Snort CRUD for HA sync");
        // Both dumps are written by the DB operation calls straight into the target directory, so
        // unlike the files above they need no separate copy.
        final File cliCommandsDbDump = new File(targetDir, "cli_commands_dump.db");
        cliCommandDbOperations.vacuumDbIntoNewLocation(cliCommandsDbDump.getAbsolutePath());
        if (!rsyncUtils.isRsyncdAllowed()) {
            fileMap.put(cliCommandsDbDump, path + cliCommandsDbDump.getName());
        }
        final File snortCrudDbDump = new File(targetDir, "snort_crud_dump.db");
        snortDbOperations.vacuumDbIntoNewLocation(snortCrudDbDump.getAbsolutePath());
        if (!rsyncUtils.isRsyncdAllowed()) {
            fileMap.put(snortCrudDbDump, path + snortCrudDbDump.getName());
        }

        // The policy export database is optional: it is copied only if it exists and never enters
        // the archive map.
        final File snortDbDump = findSnortDbFile(dbFile);
        if (snortDbDump.exists()) {
            logger.info("Found Snort DB for export recycling at {}, copying to targetDir {}",
                            snortDbDump.getAbsolutePath(), targetDir);
            FileUtils.copyFileToDirectory(snortDbDump, targetDir);
        } else {
            logger.warn("No Snort DB was found at {}, subsequent deploy from standby node will not make use of export recycling",
                    snortDbDump.getAbsolutePath());
        }
    }

    /**
     * Looks beside the current db file first; if that file is absent, it uses the same name in the
     * parent of the stored last deploy db path, e.g. stored /d/tx0/x gives
     * /d/tx0/neo4jexport-policy.db. The returned file may not exist, and the caller checks it.
     */
    private File findSnortDbFile(File dbFile) {
        File snortDbDump = new File(dbFile.getParentFile(), neo4jExportPolicyDbFile);
        if (!snortDbDump.exists()) {
            logger.info("Current deployment did not generate a Snort DB for future recycle use, checking previous deploy info");
            final DeploymentInfo info = deploymentRepository.getDeploymentInfo();
            if (info.getLastDeployDbDirectory() != null) {
                final File lastDeployDbDirectory = new File(info.getLastDeployDbDirectory()).getParentFile();
                snortDbDump = new File(lastDeployDbDirectory, neo4jExportPolicyDbFile);
            } else {
                logger.warn("Deployment info has no previous Snort DB saved, so next deploy cannot recycle previously exported objects");
            }
        }
        return snortDbDump;
    }

    /**
     * Each find method builds a relocated path from configuration and returns that file, or null
     * when it does not exist; the caller treats null as a fatal archive error.
     */
    public File findhasyncFile() {
        final File haFileToBundle = new File(Utils.relocateFile(haSyncFile));

        if (haFileToBundle.exists()) {
            return haFileToBundle;
        }

        return null;
    }

    public File findhasyncMd5File() {
        // The checksum name is joined to the directory with '/' before relocation, while the SRU
        // lookups relocate only the directory and then append the name.
        final String md5FileName = filesToBundleLocation + "/" + HA_SYNC_CHECKSUM_FILENAME;
        final File haFileToBundle = new File(Utils.relocateFile(md5FileName));

        if (haFileToBundle.exists()) {
            return haFileToBundle;
        }

        return null;
    }

    public File findHaDeltaSyncFile() {
        final File haFileToBundle = new File(Utils.relocateFile(haDeltaSyncFile));

        if (haFileToBundle.exists()) {
            return haFileToBundle;
        }

        return null;
    }

    public File findHaDeltaSyncMd5File() {
        final String md5FileName =
                        filesToBundleLocation + "/" + HA_DELTA_SYNC_CHECKSUM_FILENAME;
        final File haFileToBundle = new File(Utils.relocateFile(md5FileName));

        if (haFileToBundle.exists()) {
            return haFileToBundle;
        }

        return null;
    }

    public File findSruWorkingTarballFile() {
        final File sruWorkingTgzFile =
                        new File(Utils.relocateFile(filesToBundleLocation) + "/"
                                        + getSruWorkingTarballName());
        if (sruWorkingTgzFile.exists()) {
            return sruWorkingTgzFile;
        }
        return null;
    }

    public File findSruWorkingMd5File() {
        final File sruWorkingTgzMd5File =
                        new File(Utils.relocateFile(filesToBundleLocation) + "/"
                                        + getSruWorkingMd5FileName());
        if (sruWorkingTgzMd5File.exists()) {
            return sruWorkingTgzMd5File;
        }
        return null;
    }

    public File findLspRpmFile() {
        final File lspFile =
                        new File(Utils.relocateFile(SRUPackageDir) + "/"
                                        + getLspFileName());
        if (lspFile.exists()) {
            return lspFile;
        }
        return null;
    }

    /**
     * Reads the SRU version entity by a fixed UUID with internal repository access; each name
     * getter repeats this lookup.
     */
    public String getLspFileName() {
        final SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                        "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
        return sruVersion.getLspPackageName();
    }

    /**
     * @return sru_working tarball name, in the form sru_working-&lt;sru version&gt;.tgz
     */
    public String getSruWorkingTarballName() {
        final SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                        "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
        // E.g. SRU version "1234" gives "sru_working-1234.tgz".
        return SRU_WORKING_TGZ_PREFIX + sruVersion.getSruVersion() + TGZ_POSTFIX;
    }

    public String getSruWorkingMd5FileName() {
        final SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                        "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
        // Same stem as the tarball but ending in .md5, e.g. "sru_working-1234.md5".
        return SRU_WORKING_TGZ_PREFIX + sruVersion.getSruVersion() + MD5_POSTFIX;
    }
}
