package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.SRUUtils;
import com.cisco.ngfw.onbox.deploy.RequiredPackagesDeployExporter;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.IOUtils;
import com.cisco.ngfw.utils.Util;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * This class unarchives Rule Update packages and populates data structures that contain
 * information related to an Rule Update run on the local box
 *
 */

public class SRUUnpackerImpl implements SRUUnpacker {

    private static Logger logger = LoggerFactory.getLogger(SRUUnpacker.class);

    /**
     * Matches top-level package names and splits the version into two groups that are later joined
     * with "-". For example, "Sourcefire_Rule_Update-1-2-3-45-lsp.sh" gives group 1 "1-2-3" and
     * group 2 "45-lsp", so the map key is "1-2-3-45-lsp". Anything may follow ".sh", so signed
     * names with extra suffixes match too.
     */
    private static Pattern SRU_VERSION_INFO = Pattern.compile("\\S*-(\\d*-\\d*-\\d*)-(\\d*-\\S*)\\.sh.*");
    /**
     * Matches component archives inside files/. Group 1 is the component folder name, group 2 the
     * numeric component version and group 3 the rest. For example, "modules-7-abc.tgz" gives
     * "modules", "7" and "abc". The whole name must end in ".tgz", or the import fails.
     */
    private static Pattern SRU_COMPONENT_VERSION_INFO = Pattern.compile("(\\S*)-(\\d*)-(\\S*)\\.tgz");
    private static final String SRU_LOG_FILE_LOCATION = "/var/log/sf/sru-%s";
    private static final String SUDO_CMD = "sudo";
    protected static final String SYSTEM_VERSION_KEY = "key_system";
    protected static final String SNORT_VERSION_KEY = "key_snort";
    protected static final String SRU_VERSION_KEY = "key_sru";
    private static final String MODULE = "MODULE";
    private static final String SO_SUFFIX = ".so";
    private static final String TGZ_SUFFIX = ".tgz";
    protected static final String FILES_STRING = "files";
    protected static final String FILES_PATH = "/" + FILES_STRING;
    protected static final String VERSION_FILE_NAME = "/sru_versions.conf";
    private static final String MODULES_DIR = "/ngfw/var/cisco/deploy/pkg/var/cisco/packages";
    public static final String CPB_ARCHIVE = "current-policy-bundle.tgz";
    private static String SUDO = "/usr/bin/sudo";
    private static final String CHOWN = "chown";
    private static final String USER_GROUP = "www:www";
    private static final int TIMEOUT = 30000;
    private static final String CISCO_SRU_PREFIX = "Cisco_Firepower_SRU-";
    private static final String SRU_PREFIX = "Sourcefire_Rule_Update-";

    @Value("${sru.packageDir}")
    String SRUPackageDir;

    @Value("${sru.workingDir}")
    String SRUWorkingDir;

    @Value("${sruImporter.modulePath.location}")
    public String modulePath;

    @Value("${sruImporter.decoderPath.location}")
    public String decoderPath;

    @Value("${sruImporter.rulesPath.location}")
    public String rulesPath;

    @Value("${sruImporter.policyPathFirst.location}")
    public String policyPathFirst;

    @Value("${sruImporter.policyPathSecond.location}")
    public String policyPathSecond;

    @Value("${haSync.filesToBundle.location}")
    public String filesToBundleLocation;

    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    public String deployArchiveDir;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    protected static final int CMD_TIMEOUT_MSECS = 300000;

    /**
     * This map translates the component keys of the versions yaml within the SRU package
     * to the directory names used for the various components of an RU
     */
    final static Map<String, String> yamlToFolderName = ImmutableMap.of(
            "rules", "rules",
            "module", "modules",
            "decoder", "decoders",
            "policy", "policies"
    );

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    SnortRepository snortRepository;

    @Autowired
    RequiredPackagesDeployExporter requiredPackagesDeployExporter;

    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    @Override
    @Transactional
    public SRUUnpackerData unpackSRUPackage(File SRUWorkingTgzPackage, SRUUpdateType sruUpdateType) {
        long startTimeInMillis = System.currentTimeMillis();
        SRUUnpackerData sruUnpackerData = null;
        // Both HA update types take the fast path that expects a tarball from the peer. All other
        // types unpack a full package.
        if(!sruUpdateType.equals(SRUUpdateType.HA_SRU_UPDATE) && !sruUpdateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            sruUnpackerData = traditionalUnpackSRUPackage(SRUWorkingTgzPackage, sruUpdateType);
            logger.debug("Time taken to unpackage Rule Update packages in standalone mode is: " + (System.currentTimeMillis() - startTimeInMillis));
        } else {
            sruUnpackerData = haUnpackSRUPackage(SRUWorkingTgzPackage, sruUpdateType);
            logger.debug("Time taken to unpackage Rule Update packages in ha mode is: " + (System.currentTimeMillis() - startTimeInMillis));
        }
        return sruUnpackerData;
    }

    /**
     * We return an RUData object that contains configuration directories for each of the components of an RU
     *
     * @param SRUPackage a File that points to an Rule Update package. If the package is not specified we look in
     *                   the package directory for available packages
     * @return a SRUUnpackerData object with the file handles for each of the components of an RU
     */
    private SRUUnpackerData traditionalUnpackSRUPackage(File SRUPackage, SRUUpdateType sruUpdateType) {

        // Start from a clean working directory
        cleanupSRUWorkingDir();

        SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
        Map<String, String> sruConf = new HashMap<>();

        RepositoryParam param = new RepositoryParam();


        SystemInformation systemInformaton = systemInformationRepository.getEntity("default", param);
        //If a package was passed to us as an option, then we do not need to duplicate effort to check that it is newer
        //We should assume that the newer check was done in the interface layer
        if (SRUPackage == null || !SRUPackage.exists()) {
            // If we are not passed in an Rule Update package, then we search for the newest package
            SRUPackage = findNewestSRUPackage(getSystemInformationByType(systemInformaton, SRUVersion.class).getSruVersion(), sruUnpackerData, sruUpdateType);
        }
        // If no Rule Update package exists with a higher version than what the customer has installed
        // the import fails
        if (SRUPackage == null || !SRUPackage.exists()) {
            logger.error(
                    "Unable to find newer Rule Update package for installation"
            );
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        logger.info("Updating Rule Update package with " + SRUPackage.getName());

        //Get the version info of the top level package
        String sruVersion = SRUUtils.populateSRUVersionInfo(SRUPackage.getName(), sruConf);
        sruUnpackerData.setSruVersion(sruVersion);

        // The log directory is prepared before extraction. Any stale completion marker for this
        // version is removed, so a retry does not look finished.
        createSruLogDir(sruVersion, sruUnpackerData);
        extractSRUPackage(SRUPackage);

        Map<String, String> versionsMap = null;
        // The extracted package must contain files/versions.conf, and all four components must
        // resolve to a compatible version.
        File filesDir = new File(Util.relocate(SRUWorkingDir) + FILES_PATH);
        File versionFile = new File(filesDir + "/versions.conf");

        String currentSnortVersion = snortRepository.getCurrentSnortVersion(param);

        String swVersion = getSystemInformationByType(systemInformaton, FTDSystemInformation.class).getSoftwareVersion();

        try {
            versionsMap = getSRUVersionsInfo(new FileInputStream(versionFile), swVersion, currentSnortVersion);
        } catch (FileNotFoundException f) {
            logger.error("Missing versions file in Rule Update package");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        //Check to ensure that we have every kind of version we care about
        if (versionsMap == null || !versionsMap.containsKey("rules") ||
                !versionsMap.containsKey("modules") || !versionsMap.containsKey("decoders") ||
                !versionsMap.containsKey("policies")) {
            logger.error("Incomplete versions file meta information");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        //Iterate over the directory and unzip all .tgz's
        //Place in appropriate directory
        for (File subPackageFile : filesDir.listFiles()) {
            // Only names containing ".tgz" are unpacked. Every such name must match the component
            // pattern, or the import fails.
            if (subPackageFile.getName().contains(TGZ_SUFFIX)) {
                //Get the name of the subfile
                Matcher sruComponentVersionInfo = SRU_COMPONENT_VERSION_INFO.matcher(subPackageFile.getName());
                if (!sruComponentVersionInfo.matches()) {
                    logger.error("Unable to parse version info from filename " + subPackageFile.getName());
                    throw new ApplicationException("VAL.sruImportError", new String[0]);
                }

                String key = lookupSruConfKey(sruComponentVersionInfo.group(1));
                // Records each component's numeric version under its upper-cased key. A later
                // archive for the same component overwrites an earlier one.
                sruConf.put(key, sruComponentVersionInfo.group(2));

                //Set versions within data object
                if (key.equals(MODULE)) {
                    sruUnpackerData.setModuleVersion(sruComponentVersionInfo.group(2));
                }

                untarSruSubpackage(subPackageFile, versionsMap, sruUnpackerData);
            }
        }

        //Write the component versions to sru.conf and to the versions file within files
        StringBuilder confString = new StringBuilder();
        StringBuilder snortVersionString = new StringBuilder();
        // Entries are written in HashMap order, so the order of lines in sru.conf is unspecified.
        for (String key : sruConf.keySet()) {
            confString.append(key + "=" + sruConf.get(key) + "\n");
            snortVersionString.append(key + "=" + sruConf.get(key) + "\n");
        }
        IOUtils.writeStringtoSystemFile(Utils.relocateFile(SRUWorkingDir + "/" + "sru.conf"), confString.toString());

        //Add system, snort and sru version to the string
        snortVersionString.append(SYSTEM_VERSION_KEY + "=" + swVersion + "\n");
        snortVersionString.append(SNORT_VERSION_KEY + "=" + currentSnortVersion + "\n");
        snortVersionString.append(SRU_VERSION_KEY + "=" + sruUnpackerData.getSruVersion() + "\n");
        IOUtils.writeStringtoSystemFile(Utils.relocateFile(SRUWorkingDir + FILES_PATH + VERSION_FILE_NAME), snortVersionString.toString());

        sruUnpackerData.setSruConfFile(Utils.relocateFile(SRUWorkingDir + "/" + "sru.conf"));
        sruUnpackerData.setSnortVersion(currentSnortVersion);

        return sruUnpackerData;
    }

    /**
     * Clean up any state within the working dir for rule updates
     * This removes the whole working directory
     */
    @Override
    public void cleanupSRUWorkingDir() {
        // Deletes the whole working directory. Both unpack paths call this first, so nothing from
        // an earlier run survives.
        NGFWFileUtils.deleteQuietly(new File(Util.relocate(SRUWorkingDir)));
    }

    /**
     * This method is used to prune the working dir of the rule update packages.
     * The working dir is packaged into a tgz for HA, and the .so modules are packaged
     * into the deploy packages directory in order to provide them to the
     * clients in a policy bundle
     */
    @Override
    public void pruneAndPackageSRUWorkingDir(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType) {
        long currentTimeInMillis = System.currentTimeMillis();

        // The working tarball is built before the modules step. The modules step later deletes .so
        // files from the working tree.
        packageSruWorkingTgz(sruUnpackerData, updateType);
        packageSRUModules(sruUnpackerData, updateType);

        logger.debug("The time taken to prune and package Rule Update working dir is " + (System.currentTimeMillis() - currentTimeInMillis));
    }

    /**
     * Prunes all unnecesasry info and packages sru_working into a tgz
     * @param sruUnpackerData
     * @param updateType
     */
    private void packageSruWorkingTgz(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType) {
        //Check to see if sru_working tarball exists already
        File sruTarBall = new File(Utils.relocateFile(filesToBundleLocation) + "/" +
                "sru_working" + "-" + sruUnpackerData.getSruVersion() + ".tgz");
        logger.info("The Rule Update tar ball location is " + (Utils.relocateFile(filesToBundleLocation) + "/" +
                "sru_working" + "-" + sruUnpackerData.getSruVersion() + ".tgz"));
        // An existing tarball for this version is reused, except after a Snort upgrade or a forced
        // upgrade, which always rebuild it.
        if (sruTarBall.exists() && updateType != SRUUpdateType.SNORT_UPGRADED && updateType != SRUUpdateType.FORCED_UPGRADE) {
            logger.info("Rule Update working tgz was already present");
            return;
        }

        File workingDirectory = new File(Util.relocate(SRUWorkingDir));
        // Everything in the working directory except files/ is removed, so only files/ goes into
        // the HA tarball.
        for (File file : workingDirectory.listFiles()) {
            if (!FILES_STRING.equals(file.getName())) {
                logger.debug("pruning Rule Update file " + file.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(file);
            }
        }

        File sruFilesDirectory = new File(workingDirectory.getAbsolutePath() + "/files");
        for (File file : sruFilesDirectory.listFiles()) {
            if (file.getName().endsWith(".tgz")) {
                logger.debug("pruning Rule Update file " + file.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(file);
            }

            if (file.isDirectory()) {
                File mapFile = new File(file.getAbsoluteFile() + "/rules-uuid.map");
                //Deleting the rules-uuid.map files as they are the individual uuid map files provided
                // by the SRU team. We will be creating a consolidated map file below.
                if (mapFile.exists()) {
                    logger.info("Pruning uuid map file from package: " + mapFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(mapFile);
                }
                File mapDecoderFile = new File(file.getAbsoluteFile() + "/decoder-rules-uuid.map");
                if (mapDecoderFile.exists()) {
                    logger.info("Pruning uuid map file from package: " + mapDecoderFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(mapDecoderFile);
                }

                //deleting 32-bit modules
                File i386ModulesFile = new File(file.getAbsoluteFile() + "/i386-glibc2.7");
                if(i386ModulesFile.exists() && i386ModulesFile.isDirectory()) {
                    logger.info("Pruning i386 modules from the package: " + i386ModulesFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(i386ModulesFile);
                }
            }
        }

        // One consolidated map written from the repository replaces the per-component map files
        // pruned above.
        File rulesUuidMapFile = new File(
                sruFilesDirectory.getAbsolutePath() + "/ha-rules-uuid.map");
        intrusionRuleRepository.writeRuleUuidMapInfo(rulesUuidMapFile);


        File filesToBundleFile = new File(Utils.relocateFile(filesToBundleLocation));
        if (!filesToBundleFile.exists()) {
            filesToBundleFile.mkdirs();
        }
        //Create sruWorking tarball for deploy
        File tarBallRoot = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH + "/"));
        // The archive is rooted at files/ ("-C ... ."). haUnpackSRUPackage therefore extracts it
        // straight into files/.
        ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{
                "/bin/tar",
                "-czf",
                sruTarBall.getAbsolutePath(),
                "-C",
                tarBallRoot.getAbsolutePath(),
                "."
        }, CMD_TIMEOUT_MSECS, true);

        if (response.getExitCode() != 0) {
            logger.error("Unable to create Rule Update package for HA " + "response code: " + response.getExitCode() +
                    " and response message: " + response.getResult());
            for (String line : response.getResult()) {
                logger.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        File tarChecksumFile =
                new File((Utils.relocateFile(filesToBundleLocation) + "/" + "sru_working" + "-" + sruUnpackerData.getSruVersion() + ".md5"));
        // A failure to write the checksum is only logged; the tarball is kept.
        try {
            String checksum = NGFWFileUtils.getMd5Checksum(sruTarBall);
            NGFWFileUtils.writeStringToFile(tarChecksumFile, checksum);
        } catch (IOException ioe) {
            logger.error("Failed to write checksum value into " + tarChecksumFile.getName());
        }
    }

    /**
     * Traverses the module directory and creates the modules package
     * for the x86_64 modules
     * @param sruUnpackerData
     * @param updateType
     */
    private void packageSRUModules(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType) {
        String moduleName = null;
        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE) || updateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            logger.info("Skipping re-packaging of modules for HA_SRU_UPDATE");
            return;
        }

        // Only "x86_64" modules are packaged
        moduleName = new StringBuilder()
                .append("modules")
                .append("-").append(sruUnpackerData.getModuleVersion())
                .append("-").append("x86_64")
                .toString();
        File soTarBall = new File(Utils.relocateFile(deployPackagesDirectory) + "/" + moduleName + TGZ_SUFFIX);

        // Same reuse rule as the working tarball: rebuild only after a Snort upgrade or a forced
        // upgrade.
        if (soTarBall.exists() &&
                updateType != SRUUpdateType.SNORT_UPGRADED &&
                updateType != SRUUpdateType.FORCED_UPGRADE) {
            logger.info("Rule Update modules package already exists;");
            return;
        }

        // Prune old modules from ha_pkg to make the copy process work
        File haPkgDir = new File(Utils.relocateFile(filesToBundleLocation));
        if (haPkgDir.exists()) {
            // Old modules entries in the HA bundle directory are removed first, so the copy below
            // starts from an empty modules tree.
            for (File file : haPkgDir.listFiles()) {
                if (file.getName().startsWith("modules")) {
                    logger.info("Pruning the ha_pkg modules. Deleting " + file.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(file);
                }
            }
        }

        File modulesBundleDirectory = new File(Utils.relocateFile(filesToBundleLocation) + "/" + "modules");

        for (File file : new File(sruUnpackerData.getModuleDirPath()).listFiles()) {
            if (file.isDirectory()) {
                if (file.getName().equals("x86_64")) {
                    String soRulesMd5Checksum = getSoFileMd5Checksum();
                    // The x86_64 modules are copied under so_rules/<checksum of the stored Rule
                    // Update version>. If no version object is stored, the import fails.
                    String soRulesDirName = modulesBundleDirectory.getAbsolutePath() + "/so_rules/" + soRulesMd5Checksum;
                    File bundleDir = new File(soRulesDirName);
                    try {
                        NGFWFileUtils.copyDirectory(file, bundleDir);
                    } catch (IOException e) {
                        logger.error("Failed to copy so files needed for HA to the directory: " + bundleDir);
                        throw new ApplicationException("VAL.sruImportError", new String[0]);
                    }
                }

                // The .so files are deleted from every module subdirectory after the copy. This
                // runs for the x86_64 directory too, so it must come after copyDirectory.
                for (File nestedFile : file.listFiles()) {
                    if (nestedFile.getName().endsWith(SO_SUFFIX)) {
                        logger.debug("pruning Rule Update file " + nestedFile.getAbsolutePath());
                        NGFWFileUtils.deleteQuietly(nestedFile);
                    }
                }
            }
        }

        //Prune the older modules packages so we do not send them in the Policy bundle down to the device
        // This should be done in the fresh startup flow when there is an snort upgrade
        soTarBall.getParentFile().mkdirs();
        if (updateType == SRUUpdateType.SNORT_UPGRADED) {
            // After a Snort upgrade, every modules package in the deploy directory is removed
            // before the new one is written, so only the new module version remains.
            for (File moduleFile : new File(Utils.relocateFile(deployPackagesDirectory)).listFiles()) {
                if (moduleFile.getName().startsWith("modules")) {
                    logger.info("Pruning old file or folder " + moduleFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(moduleFile);
                }
            }
        }

        // The modules tree exists only if an x86_64 directory was copied above. Without one, the
        // import fails.
        if (modulesBundleDirectory.exists()) {
            logger.info("Creating tar file of so files. " + moduleName + TGZ_SUFFIX);
            File tarBallRoot = new File(modulesBundleDirectory.getAbsolutePath() + "/");
            ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{
                    "/bin/tar",
                    "-czf",
                    soTarBall.getAbsolutePath(),
                    "-C",
                    tarBallRoot.getAbsolutePath(),
                    "."
            }, CMD_TIMEOUT_MSECS, true);

            if (response.getExitCode() != 0) {
                logger.error("Failed to create " + moduleName + TGZ_SUFFIX + " package for HA bundle. " + response.getExitCode());
                for (String line : response.getResult()) {
                    logger.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            //Ensure packages directory exists
            File packageCopyDirectory = new File(Util.relocate(deployPackagesDirectory));
            packageCopyDirectory.mkdirs();

            // The tarball is made owned by www:www through sudo. A non-zero exit code aborts the
            // import.
            response = processTaskHelper.executeWithTimeout(new String[]{
                    SUDO,
                    "/bin/" + CHOWN,
                    USER_GROUP,
                    packageCopyDirectory.getAbsolutePath() + "/" + soTarBall.getName()
            }, CMD_TIMEOUT_MSECS, true);

            if (response.getExitCode() != 0) {
                logger.error("Failed to chown for deploy bundle " + soTarBall.getName() + response.getExitCode());
                for (String line : response.getResult()) {
                    logger.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            // Delete the modules bundle directory, do not need it.
            NGFWFileUtils.deleteQuietly(modulesBundleDirectory);

            SRUVersion committedSRU = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", new RepositoryParam());
            SRUVersion deployedSRU = configurationEntityRepository.getDeployedObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", new RepositoryParam());

            // If the committed and deployed module versions are unchanged, update the modules checksum
            // within the current policy bundle to match the recreated modules package
            // This won't happen during ha policy import
            if(committedSRU != null && deployedSRU != null && committedSRU.getObjectState() == ObjectState.COMMITTED
                    && (committedSRU.getModulesVersion().equals(deployedSRU.getModulesVersion()))) {
                logger.info("handling md5sum mismatch as committed and deployed SRU module versions are the same.");
                handleModulesMd5sumMismatch();
            }

        } else {
            logger.warn(moduleName + TGZ_SUFFIX + " package was not created since there are no so files at: "
                    + modulesBundleDirectory.getAbsolutePath());

            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
    }

    public String getSoFileMd5Checksum() {

        ServiceParam serviceParam = new ServiceParam()
                .userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        SRUVersion sruVersionObj = null;
        try {
            sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);
        } catch (NGFWApplicationException e) {
            logger.error("exception occurred when retrieving Rule Update Version object from the database - " + e.getCause());
        }

        /*
            if the Rule Update Version doesn't exist, it is most likely due to a Rule Update import failure
            In such a case the import fails
        */
        if (null == sruVersionObj) {
            logger.error("Rule Update Version object not found");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        return sruVersionObj.getSoMd5Checksum();
    }

    /**
     * Looks within SRUPackageDir to find a Rule Update package that is of a newer version than this one
     *
     * @return File handle to the package within the directory that represents the newest version
     * Null if no versions exist
     */
    @Override
    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType) {
        File newestSRUPackage = null;
        String newestSRUPackageVersion = null;

        for (Map.Entry<String, File> entry : findAllSruPackages(SRUPackageDir).entrySet()) {
            String version = entry.getKey();
            File file = entry.getValue();

            // A package is taken only if it is strictly newer than the best found so far. It must
            // also be at least the installed version, unless this is a forced upgrade, which may
            // select an older package. The result does not depend on HashMap iteration order,
            // because only the maximum survives.
            if (Utils.versionCompare(newestSRUPackageVersion, version) < 0 &&
                    (Utils.versionCompare(sruVersion, version) <= 0 || sruUpdateType.equals(SRUUpdateType.FORCED_UPGRADE))) {
                newestSRUPackage = file;
                newestSRUPackageVersion = version;
                // The chosen version is written into the data object while scanning. When nothing
                // qualifies, the object is left untouched and null is returned.
                sruUnpackerData.setSruVersion(version);
            }
        }
        return newestSRUPackage;
    }

    @Override
    public File findSRUPackage(String sruVersion) {
        for (Map.Entry<String, File> entry : findAllSruPackages(Utils.relocateFile(SRUPackageDir)).entrySet()) {
            String version = entry.getKey();
            File file = entry.getValue();
            // Requires an exact version match. Unlike findNewestSRUPackage, this relocates the
            // package directory first.
            if (Utils.versionCompare(version, sruVersion) == 0) {
                return file;
            }
        }
        return null;
    }

    /**
     * The active pattern that enumerates over all of the files within a directory that are sru packages
     * The versions are extracted and placed into a map
     *
     * @param dirPath the path to the directory we wish to enumerate
     * @return a map of version to package file
     */
    private static Map<String, File> findAllSruPackages(String dirPath) {

        HashMap<String, File> map = new HashMap<>();
        File dir = new File(dirPath);
        // Have to do an iteration over all of the files that exist in the downloaded directory
        for (File file : dir.listFiles()) {
            // Only files with one of the two known prefixes are considered. A prefixed file that
            // does not match the pattern is skipped silently.
            if (file.getName().startsWith(SRU_PREFIX) || file.getName().startsWith(CISCO_SRU_PREFIX)) {
                // Match against a regex to get the found version
                // We insert the found package into a map of [version, file]
                // for comparison and search later
                Matcher matcher = SRU_VERSION_INFO.matcher(file.getName());
                if (matcher.matches()) {
                    // The rejoined version is the map key. Two files with the same version keep
                    // whichever is listed last.
                    String version = matcher.group(1) + "-" + matcher.group(2);
                    map.put(version, file);
                }
            }
        }
        return map;
    }

    /**
     * Create the log directory for the SRU
     *
     * @param sruVersion SRU version
     */
    protected void createSruLogDir(String sruVersion, SRUUnpackerData sruUnpackerData) {
        String logFileLoc = String.format(SRU_LOG_FILE_LOCATION, sruVersion);
        String relocFileLoc = Utils.relocateFile(logFileLoc);
        File completeFilePath = new File(Utils.relocateFile((logFileLoc + "/flags.conf.complete")));
        sruUnpackerData.setSruCompleteFile(completeFilePath.getAbsolutePath());
        if (new File(relocFileLoc).exists()) {
            // If the complete file from a previous attempt to install the same version of SRU exists, delete it.
            if (completeFilePath.exists()) {
                ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{
                        SUDO_CMD,
                        "/bin/rm",
                        completeFilePath.getAbsolutePath()
                }, CMD_TIMEOUT_MSECS, true);
                if (response.getExitCode() != 0) {
                    logger.error("Unable to remove completion marker file " + response.getExitCode());
                    for (String line : response.getResult()) {
                        logger.error("Failure output: " + line);
                    }
                    throw new ApplicationException("VAL.sruImportError", new String[0]);
                }
            }
        } else {
            // Creates only the last path element; the parent directory must already exist.
            ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{
                    SUDO_CMD,
                    "/bin/mkdir",
                    relocFileLoc
            }, CMD_TIMEOUT_MSECS, true);

            if (response.getExitCode() != 0) {
                logger.error("Unable to create log directory " + response.getExitCode());
                for (String line : response.getResult()) {
                    logger.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }
        }
    }

    /**
     * This method unarchives the Rule Update package.
     * Signed packages are first extracted to get the shell script, which is then unpacked.
     */
    private void extractSRUPackage(File sruPackage) {
        File SRUPackageShScript = null;
        File bundleFile = null;

        // A name containing "Sourcefire" is treated as an unsigned package and run directly as the
        // shell script. Any other name is treated as a signed tar containing bundle.tar.
        if(sruPackage.getName().contains("Sourcefire")) {
            SRUPackageShScript = sruPackage;
            logger.info("We're using a unsigned package, no need to extract");
        } else {
            // Extract the bundle tar from the signed package
            bundleFile = new File(Utils.relocateFile(SRUWorkingDir) + "/bundle.tar");
            bundleFile.getParentFile().mkdirs();
            NGFWFileUtils.extractTarArchive(sruPackage.getAbsoluteFile(),
                    Util.relocate(SRUWorkingDir), false, bundleFile.getName());
            if (!bundleFile.exists()) {
                logger.error("Unable to find the bundled rule update package " + bundleFile);
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            NGFWFileUtils.extractTarArchive(bundleFile,
                    Util.relocate(SRUWorkingDir), false, ".*");

            // Finds the shell script that contains the Rule Update package itself!
            String sruPackageShScriptName = sruPackage.getName();
            // Drops the last 8 characters of the signed package name to get the name of the shell
            // script inside the bundle. The package name must therefore be exactly the script name
            // plus an 8-character suffix, or the existence check below fails.
            sruPackageShScriptName = sruPackageShScriptName.substring(0, sruPackageShScriptName.length() - 8);
            SRUPackageShScript = new File(Util.relocate(SRUWorkingDir) + "/" + sruPackageShScriptName);
            if (!SRUPackageShScript.exists()) {
                logger.error("Unable to find the rule update shell script for the update: " + SRUPackageShScript.getAbsolutePath());
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

        }

        // Shell out and use shell utility to unpack the .sh file into the working dir
        ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{
                "/bin/sh",
                SRUPackageShScript.getAbsolutePath(),
                "--noexec",
                "--target",
                Util.relocate(SRUWorkingDir)
        }, CMD_TIMEOUT_MSECS, true);

        if (response.getExitCode() != 0) {
            logger.error("Unable to install rule update " + response.getExitCode());
            for (String line : response.getResult()) {
                logger.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        // Only the signed path created these temporary files. The unsigned package itself is never
        // deleted.
        if (bundleFile != null) {
            // Cleanup the bundle tar as well as the shell script we just unpacked
            NGFWFileUtils.deleteQuietly(SRUPackageShScript);
            NGFWFileUtils.deleteQuietly(bundleFile);
        }
    }

    /**
     * Untar the sru subpackage based on the versionsMapfile contents
     * and copy the selected version into the component directory
     *
     * @param srcFile     the tgz file
     * @param versionsMap the meta information about the specific versions we're going to use
     */
    private File untarSruSubpackage(File srcFile, Map<String, String> versionsMap, SRUUnpackerData sruUnpackerData) {
        // The scratch directory is the archive name up to its first ".". For "rules-7-abc.tgz"
        // that is files/rules-7-abc. It is deleted once its chosen version has been copied out.
        String destDir = Util.relocate(SRUWorkingDir) + FILES_PATH + "/" + srcFile.getName().split("\\.")[0];
        //Ex /ngfw/var/sf/sru/files/decoders_FCS_Version.tgz -> decoders_FCS_Version
        NGFWFileUtils.extractTarArchive(srcFile, destDir, true, null);

        // The component directory is the archive name up to its first "-". For "rules-7-abc.tgz"
        // that is files/rules. This name must be a value of yamlToFolderName, because it is both
        // the versionsMap key and the name unnestFolders dispatches on.
        File finalDestDir = new File(Util.relocate(SRUWorkingDir) + FILES_PATH + "/" + srcFile.getName().split("-")[0]);

        // Only the one version directory chosen by getSRUVersionsInfo is used. Other versions
        // inside the archive are discarded along with the scratch directory.
        String baseSrcDir = destDir + "/" + versionsMap.get(finalDestDir.getName());
        File finalSrcDir = unnestFolders(baseSrcDir, finalDestDir, sruUnpackerData);

        logger.info("copying directory " + finalSrcDir.getAbsolutePath() + " to " + finalDestDir.getAbsolutePath());
        try {
            NGFWFileUtils.copyDirectory(finalSrcDir, finalDestDir);
        } catch (IOException ioe) {
            logger.error("Unable to copy the unpacked data directory for Rule Update extraction");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
        NGFWFileUtils.deleteQuietly(new File(destDir));
        return finalDestDir;
    }

    /**
     * Parses the yaml description of the RU package that describes the versions of the contents within the package
     *
     * @param input      the input stream that is used to read the yaml from the sru package
     * @param swVersion
     * @param snortVersion
     * @return a map of component directory name to the newest compatible version
     */
    public static Map<String, String> getSRUVersionsInfo(InputStream input, String swVersion, String snortVersion) {
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, String> returnMap = new HashMap<>();
        for (Object data : yaml.loadAll(input)) {
            Map<String, List<String>> versionMap = (Map<String, List<String>>) data;
            // Each YAML document must be a non-null map of component key to version list, or the
            // import fails. Several documents are merged into one result.
            if (StringUtils.isEmpty(versionMap)) {
                logger.error("yaml string is empty");
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            for (String whichSet : versionMap.keySet()) {
                for (Object iterVersion : versionMap.get(whichSet)) {
                    String iterVersionNormalized;
                    // SnakeYAML loads an unquoted number such as 2.9 as a Double, so it is turned
                    // back into its string form "2.9" before comparison. Any other scalar is cast
                    // to String.
                    if (Double.class.isInstance(iterVersion)) {
                        iterVersionNormalized = ((Double) iterVersion).toString();
                    } else {
                        iterVersionNormalized = (String) iterVersion;
                    }

                    // Policy versions are checked against the software version, and all other
                    // components against the Snort version. Any version newer than the target is
                    // skipped.
                    boolean isNotVersionCompatible = whichSet.equals("policy") ?
                            Utils.versionCompare(iterVersionNormalized, swVersion) > 0 :
                            Utils.versionCompare(iterVersionNormalized, snortVersion) > 0;

                    if (isNotVersionCompatible) {
                        continue;
                    }

                    // Keeps the highest compatible version per folder name. The first candidate is
                    // compared against a missing entry, the same way findNewestSRUPackage compares
                    // against its initial null.
                    if (Utils.versionCompare(iterVersionNormalized, returnMap.get(yamlToFolderName.get(whichSet))) > 0) {
                        returnMap.put(yamlToFolderName.get(whichSet), iterVersionNormalized);
                    }
                }
            }
        }
        return returnMap;
    }

    /**
     * Provides the revision string for the snort package
     *
     * @return the snort version taken from the snort package name
     */
    @Override
    public String getCurrentSnortVersion(String swVersion, String modelId) throws IOException {
        String result = "";

        ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{
                Utils.relocateFile("/usr/bin/perl"),
                Utils.relocateFile("/usr/local/sf/bin/choose-snort.pl"),
                "-m" + modelId,
                "-V" + swVersion,
        }, CMD_TIMEOUT_MSECS, true);

        // The script must print exactly one line, a path to the Snort package. Any other line
        // count fails the import.
        if (1 != response.getResult().size()) {
            logger.error("Failed to query snort version " + response.getResult().size());
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        String snortPath = response.getResult().get(0);
        logger.trace("The official snort path to use " + snortPath);

        File snortFile = new File(snortPath);
        if (!snortFile.exists()) {
            logger.error("Unable to find snort package");
            throw new IOException("Unable to find snort symlink");
        }

        /*
         * Chooses snort package and parses version information
         * from the third and fourth dash separated parts of its name
         */
        String[] snortPieces = snortFile.getName().split("-");

        if (snortPieces.length < 4) {
            logger.error("snort binary doesn't contain version info");
            throw new IOException("snort binary doesn't contain version info");
        }
        result = snortPieces[2] + "-" + snortPieces[3];

        return result;
    }

    /**
     * Look up the SRU_CONF key from a given short name that corresponds to component
     *
     * @param name a prefix of what we use to write out the untarballed files
     * @return the key we use to write to the sru conf file
     */
    private String lookupSruConfKey(String name) {
        // Reverse lookup from folder name to YAML key, upper-cased. For example, "modules" becomes
        // "MODULE", which is why key.equals(MODULE) identifies the module archive.
        for (String key : yamlToFolderName.keySet()) {
            if (yamlToFolderName.get(key).equals(name)) {
                return key.toUpperCase();
            }
        }
        logger.error("Unable to find name translator " + name);
        throw new ApplicationException("VAL.sruImportError", new String[0]);
    }

    /**
     * Chase down the archive unpacking to place folders into the correct place
     * Take the deep folder structures and get the appropriate directories.
     *
     * @param baseSrcDir the base directory of the unpacked component version
     * @param destDir the component directory the contents are copied to
     * @return the full file path to the directory that contains the contents
     */
    private File unnestFolders(String baseSrcDir, File destDir, SRUUnpackerData sruUnpackerData) {
        if (destDir.getName().equals("decoders")) {
            File file = new File(baseSrcDir + decoderPath);
            sruUnpackerData.getSruRuleDirectories().add(destDir);
            return file;
        }

        if (destDir.getName().equals("rules")) {
            File file = new File(baseSrcDir + rulesPath);
            sruUnpackerData.getSruRuleDirectories().add(destDir);
            return file;
        }

        if (destDir.getName().equals("modules")) {
            File file = new File(baseSrcDir + modulePath);
            // The module path must contain exactly one entry, and that entry is the directory that
            // gets copied.
            if (file.listFiles().length == 1) {
                File moduleDir = file.listFiles()[0];
                sruUnpackerData.getSruRuleDirectories().add(destDir);
                sruUnpackerData.setModuleDirPath(destDir.getAbsolutePath());
                return moduleDir;
            }

            logger.error("Unable to find moduels directory");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
        if (destDir.getName().equals("policies")) {
            File policyVersionDir = new File(baseSrcDir + policyPathFirst);
            // Exactly one policy version directory is allowed. Its objects subdirectory at
            // policyPathSecond must exist.
            if (policyVersionDir.listFiles().length != 1) {
                logger.error("Rule Update import failed because multiple policy versions are present");
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }
            File objectsPolicyDir = new File(policyVersionDir.getAbsolutePath() + "/" + policyVersionDir.listFiles()[0].getName() + policyPathSecond);
            if (!objectsPolicyDir.exists()) {
                logger.error("Rule Update import cannot find objects directory for policy");
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }
            sruUnpackerData.setSruObjectDirectory(destDir);
            return objectsPolicyDir;
        }
        // Any component name other than the four known folders fails the import.
        logger.error("Unable to unpack directory " + baseSrcDir);
        throw new ApplicationException("VAL.sruImportError", new String[0]);
    }

    /**
     * Given that we pulled the package from the HA peer, we already have a package that is consumable
     * Fast path process package.
     */
    private SRUUnpackerData haUnpackSRUPackage(File SRUWorkingTgzPackage, SRUUpdateType sruUpdateType) {
        logger.info("unpack Rule Update package called with Rule Update Package:" + SRUWorkingTgzPackage.getAbsolutePath() + " and Rule Update Type:" + sruUpdateType);
        cleanupSRUWorkingDir();

        File tarBallRoot = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH));
        if (!tarBallRoot.exists()) {
            logger.info("Creating parent directories for HA Rule Update import");
            tarBallRoot.mkdirs();
        }

        // The peer's tarball is rooted at files/, so it is extracted into files/ (see
        // packageSruWorkingTgz).
        ProcessResponse response = processTaskHelper.executeWithTimeout(new String[]{
                "/bin/tar",
                "-xzf",
                SRUWorkingTgzPackage.getAbsolutePath(),
                "-C",
                tarBallRoot.getAbsolutePath(),
                "."
        }, CMD_TIMEOUT_MSECS, true);

        if (response.getExitCode() != 0) {
            logger.error("Unable to expand Rule Update package for HA " + response.getExitCode());
            for (String line : response.getResult()) {
                logger.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        SRUUnpackerData sruUnpackerData = parseHASRUMetaData();

        // If we cannot parse meta data or there is a mismatch, we do the system a favor and not execute the update
        if (sruUnpackerData == null)
            return null;

        createSruLogDir(sruUnpackerData.getSruVersion(), sruUnpackerData);
        sruUnpackerData.setSruRuleDirectories(new ArrayList<>());

        // Iterates over yamlToFolderName's four folders. Modules are both a rule directory and the
        // module path, and policies become the object directory.
        for (String directoryName : yamlToFolderName.values()) {
            File directory = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH + "/" + directoryName));

            // A missing component directory is only logged; its path is still recorded.
            if (!directory.exists()) {
                logger.error("Unable to find directory " + directory.getAbsolutePath());
            }

            if (directoryName.equals("modules")) {
                sruUnpackerData.setModuleDirPath(directory.getAbsolutePath());
                sruUnpackerData.getSruRuleDirectories().add(directory);
            } else if (directoryName.equals("policies")) {
                sruUnpackerData.setSruObjectDirectory(directory);
            } else {
                sruUnpackerData.getSruRuleDirectories().add(directory);
            }
        }

        return sruUnpackerData;
    }

    private SRUUnpackerData parseHASRUMetaData() {
        SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
        RepositoryParam param = new RepositoryParam();

        // The version meta data should already be untarred and placed into sru_working/files/VERSION_FILE_NAME
        File metaDataFile = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH + VERSION_FILE_NAME));
        StringBuilder sruConf = new StringBuilder();

        Properties keyValueProperties = new Properties();

        // We only read the version meta data file because that will actually tell us what version we're at
        // Iterating over remaining version numbers is meaningless for HA
        try {
            keyValueProperties.load(new FileReader(metaDataFile));
        } catch (IOException e) {
            logger.error("Unable to parse the version information from HA Rule Update contents", e);
            return null;
        }

        // Write the file back to our working directory, remove the key_ versions from the map that we use
        for (Object key : keyValueProperties.keySet()) {
            // Entries starting with "key_" (system, Snort and Rule Update versions) are kept out
            // of sru.conf. They exist only in the versions file inside files/.
            if (!((String) key).startsWith("key_")) {
                sruConf.append(key + "=" + keyValueProperties.get(key) + "\n");
            }
        }

        sruUnpackerData.setSruVersion(keyValueProperties.getProperty(SRU_VERSION_KEY));
        sruUnpackerData.setModuleVersion(keyValueProperties.getProperty(MODULE));

        //Determine if this is an acutual update, or a promotion
        boolean isActualUpdate = false;
        SRUVersion sruVersionObj = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", new ServiceParam());
        // A different stored version means a real update; the same version means a promotion,
        // which skips the system version check below.
        if (!sruVersionObj.getSruVersion().equals(sruUnpackerData.getSruVersion())) {
            isActualUpdate = true;
        }

        //During HA processing both devices are guaranteed to be at the same system version
        FTDSystemInformation ftdSystemInformation = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                .orElseThrow(() -> {
                    logger.error("Error in fetching FTDSystemInformation from SystemInformation unable to do HA Rule update");
                    return new ApplicationException("EXPORT.importFail", new String[0]);
                });

        // System versions must match only for a real update. A mismatch returns null, and the HA
        // unpack then returns null without doing the update.
        if (!ftdSystemInformation.getSoftwareVersion().equals(keyValueProperties.getProperty(SYSTEM_VERSION_KEY))
                && isActualUpdate) {
            logger.error("Unable to do HA Rule Update import because of system version mismatch");
            return null;
        }

        sruUnpackerData.setSnortVersion(keyValueProperties.getProperty(SNORT_VERSION_KEY));
        sruUnpackerData.setSruConfFile(Utils.relocateFile(SRUWorkingDir + "/" + "sru.conf"));

        try {
            NGFWFileUtils.writeStringToFile(new File(sruUnpackerData.getSruConfFile()), sruConf.toString());
        } catch (IOException e) {
            logger.error("Unable to write sru.conf to disk " + sruUnpackerData.getSruConfFile(), e);
            throw new ApplicationException("EXPORT.importFail", new String[0]);
        }

        return sruUnpackerData;
    }

    private void updateMd5sumInPolicyDeploy(String md5sum, String modulePkgName, String pathToSQLite) {
        // Updates only the modulepack row whose path ends with the package name; "%name" is a
        // suffix LIKE pattern.
        String UPDATE = "UPDATE required_packages SET md5sum = ? WHERE name = ? and path like ?;";
        Connection connection = sqliteConnectionHandler.connectAndCreate(pathToSQLite);
        try {
            connection.setAutoCommit(false);
            PreparedStatement statement = connection.prepareStatement(UPDATE);
            statement.setString(1, md5sum);
            statement.setString(2, "modulepack");
            statement.setString(3, "%" + modulePkgName);
            statement.execute();
            connection.commit();
        } catch (Exception e) {
            logger.error("Encountered exception while updating md5sum value of modulepack within require_packages table within policy_deployment.db", e);
            try {
                connection.rollback();
            } catch (SQLException se) {
                logger.error("exception occurred while rolling back transaction", se);
            }
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.error("exception occurred while closing connection", e);
            }
        }
    }

    private void handleModulesMd5sumMismatch() {
        // A fixed scratch path, so it is deleted before and after use.
        String EXTRACT_DIR = "/tmp/cpb-extract";
        String modulePkgName = requiredPackagesDeployExporter.getSRUModulesTarballName();
        String absModPath = String.join(File.separator, MODULES_DIR, modulePkgName);
        String cpbAbsPath = String.join(File.separator, deployArchiveDir, CPB_ARCHIVE);

        String md5sum = NGFWFileUtils.getMd5Checksum(new File(absModPath));

        chownDirToWWW(deployArchiveDir);
        NGFWFileUtils.deleteExplodedDirectory(new File(EXTRACT_DIR));
        if (!executeCmd(new String[]{"/bin/mkdir", EXTRACT_DIR}) || !extractFiles(cpbAbsPath, EXTRACT_DIR)) {
            logger.error("Unable to extract " + cpbAbsPath + ", leaving it unchanged.");
            NGFWFileUtils.deleteExplodedDirectory(new File(EXTRACT_DIR));
            return;
        }

        // The transaction id selects which db/<id>/policy_deployment.db inside the extracted
        // bundle is updated.
        String transactionId = NGFWFileUtils.getTransactionIdFromExtractedCPB(EXTRACT_DIR);
        String pathToSQLite = String.join(File.separator, EXTRACT_DIR, "db", transactionId, "policy_deployment.db");
        // With no checksum, the database is left unchanged but the bundle is still repacked.
        if(md5sum == null || "".equals(md5sum)) {
            logger.error("null or empty md5sum, will not update value in cpb.tgz.");
        } else {
            logger.info("updating md5sum in policy_deployment.");
            updateMd5sumInPolicyDeploy(md5sum, modulePkgName, pathToSQLite);
        }

        chownDirToWWW(EXTRACT_DIR);
        tarFiles(EXTRACT_DIR, cpbAbsPath);
        chownDirToWWW(deployArchiveDir);
        NGFWFileUtils.deleteExplodedDirectory(new File(EXTRACT_DIR));
    }

     private void tarFiles(String absInputDir, String absOutputTar) {
        // The transform strips the leading "./" from member names, so entries read "db/..." rather
        // than "./db/...".
        executeCmd(new String[]{"/ngfw/bin/tar",  "--transform", "s,^\\./,,", "-C", absInputDir, "-czvf", absOutputTar, "."});
    }

    private boolean extractFiles(String absInputTar, String absOutputDir) {
        return executeCmd(new String[]{"/ngfw/bin/tar", "-C", absOutputDir, "-xvf", absInputTar});
    }

    private void chownDirToWWW(String dirName) {
        executeCmd(new String[] {SUDO, "chown", "www:www", "-R", dirName});
    }

    private boolean executeCmd(String[] cmd) {
        String cmdString = String.join(" ", cmd);
        logger.info("Executing command:" + cmdString);
        // Failures are logged and reported by the result, never thrown. Callers that ignore the
        // result continue after a failed mkdir, tar or chown.
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, TIMEOUT, true);
        if(response.getExitCode() == 0) {
            logger.info("Successfully executed command: {}", cmdString);
            return true;
        } else {
            logger.error("Error in executing command: " + cmdString, response.getResult());
            if(response.getResult() != null) {
                for (String line : response.getResult()) {
                    logger.error("Failure output: " + line);
                }
            }
        }
        return false;
    }

    /**
     * A SystemInformation without the requested type fails with GENERAL.unknownError.
     */
    private <T extends IdEntity> T getSystemInformationByType(SystemInformation systemInformation, Class<T> clazz) {
        return systemInformation.ofType(clazz)
                .orElseThrow(() -> {
                    logger.error("Error getting System information of type " + clazz.getSimpleName());
                    return new ApplicationException("GENERAL.unknownError", new String[0]);
                });
    }

}
