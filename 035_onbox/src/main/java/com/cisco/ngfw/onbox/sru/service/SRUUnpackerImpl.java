/*
 * Unpacks Snort rule update (SRU) packages onto disk and repackages them for an HA peer and for
 * deploy. unpackSRUPackage takes one of two paths. The standalone path finds a package, runs its
 * self-extracting script, reads the bundled YAML version file and untars each component into
 * files/rules, files/modules, files/decoders and files/policies. The HA path untars a peer's
 * sru_working tarball and reads its sru_versions.conf. Both fill one SRUUnpackerData, which the
 * caller then passes to pruneAndPackageSRUWorkingDir to tar the files directory and build the
 * modules tarball. Every step reads or rewrites the same working directory, and each unpack starts
 * by deleting it.
 */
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
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Spring bean that is active only under the "production" profile. Its fields are all final and are
 * set once by the constructor from injected repositories and configured paths. All per-run state
 * lives either on disk under the working directory or in the SRUUnpackerData passed between calls.
 */
@Component
@Profile("production") // This class is only to support production system/on-box downloads of rules!
public class SRUUnpackerImpl implements SRUUnpacker {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(SRUUnpacker.class);

    // Matches <component>-<version>-<suffix>.tgz
    private static final Pattern SRU_COMPONENT_VERSION_INFO = Pattern.compile(
            "(\\S*)-(\\d*)-(\\S*)\\.tgz");
    /**
     * Extracts the package version from a top-level package name. Group 1 is three dash-separated
     * digit runs, and group 2 is a digit run, a dash and the rest before ".sh". For
     * "Cisco_Firepower_SRU-1-2-3-4-vrt.sh" the groups are "1-2-3" and "4-vrt", which
     * findAllSruPackages joins into "1-2-3-4-vrt".
     */
    private static final Pattern SRU_VERSION_INFO = Pattern.compile(
            "\\S*-(\\d*-\\d*-\\d*)-(\\d*-\\S*)\\.sh.*");

    private static final String CHOWN = "chown";
    /**
     * SUDO_CMD is the bare "sudo" resolved through the search path and is used only by
     * createSruLogDir; SUDO is the absolute path used for the chown calls.
     */
    private static final String SUDO_CMD = "sudo";
    private static final String SUDO = "/usr/bin/sudo";
    private static final String CISCO_SRU_PREFIX = "Cisco_Firepower_SRU-";
    private static final String SO_SUFFIX = ".so";
    private static final String SRU_PREFIX = "Sourcefire_Rule_Update-";
    private static final String TGZ_SUFFIX = ".tgz";
    private static final String FILES_PATH = "/files";
    /**
     * Absolute directory holding the deployed modules tarball whose md5
     * handleModulesMd5sumMismatch recomputes; unlike the configured paths, it is used without
     * relocation.
     */
    private static final String MODULES_DIR = "/ngfw/var/cisco/deploy/pkg/var/cisco/packages";
    /**
     * The %s is filled with the SRU version, giving one log directory per version; createSruLogDir
     * places the flags.conf.complete marker inside it.
     */
    private static final String SRU_LOG_FILE_LOCATION =
        "/var/log/sf/sru-%s";

    /**
     * The standalone path writes this file inside the files directory, so it travels in the HA
     * tarball; parseHASRUMetaData reads it back under the same name on the peer.
     */
    private static final String VERSION_FILE_NAME = "/sru_versions.conf";
    private static final String CPB_ARCHIVE = "current-policy-bundle.tgz";
    // Name of the files directory directly under sru working directory
    private static final String FILES_STRING = "files";

    /**
     * Equals what lookupSruConfKey returns for "modules" ("module" upper-cased). It is both the
     * sru.conf key for the modules component and the property parseHASRUMetaData reads the module
     * version from.
     */
    private static final String MODULE = "MODULE";

    // Keys of the sru versions file: snort version, system version and
    // sru version at the time the sru package was installed
    private static final String SNORT_VERSION_KEY = "key_snort";
    /**
     * The shared "key_" prefix is what parseHASRUMetaData relies on to keep these three lines out
     * of the sru.conf it rebuilds.
     */
    private static final String SYSTEM_VERSION_KEY = "key_system";
    private static final String SRU_VERSION_KEY = "key_sru";

    /**
     * Owner and group given to the modules tarball and to the policy bundle directories by the
     * chown calls.
     */
    private static final String USER_GROUP = "www:www";
    /**
     * Every external command gets 300000 ms, that is five minutes, before executeWithTimeout gives
     * up on it.
     */
    protected static final int CMD_TIMEOUT_MSECS = 300000;

    private final RequiredPackagesDeployExporter requiredPackagesDeployExporter;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final IntrusionRuleRepository intrusionRuleRepository;
    private final ProcessTaskHelper processTaskHelper;
    private final SnortRepository snortRepository;
    /**
     * decoderPath, modulePath, rulesPath and the two policy paths are suffixes that unnestFolders
     * appends to an extracted component's version directory to reach the content to copy.
     * policyPathSecond is appended after the single policy version subdirectory found under
     * policyPathFirst.
     */
    private final String decoderPath;
    private final String modulePath;
    private final String policyPathFirst;
    private final String policyPathSecond;
    private final String rulesPath;
    /**
     * Directory that findNewestSRUPackage and findSRUPackage scan for top-level packages.
     */
    private final String sruPackageDir;
    /**
     * Root of all unpacking. Its files subdirectory holds the per-component folders and becomes
     * the root of the HA tarball.
     */
    private final String sruWorkingDir;
    private final String deployArchiveDir;
    private final SystemInformationRepository systemInformationRepository;
    private final SqliteConnectionHandler sqliteConnectionHandler;
    private final String deployPackagesDirectory;
    /**
     * Directory where sru_working-<version>.tgz, its .md5 and the temporary modules staging folder
     * are created.
     */
    private final String filesToBundleLocation;
    private final ConfigurationEntityService configurationEntityService;

    //key=yaml label, value=folder name
    static final Map<String, String> yamlToFolderName = ImmutableMap.of("rules",
            "rules", "module", "modules", "decoder", "decoders", "policy",
            "policies");

    /**
     * Only stores the injected collaborators and property values. deployArchiveDir defaults to
     * /ngfw/var/cisco/deploy/ when its property is absent; the other properties have no default.
     */
    @Autowired
    public SRUUnpackerImpl(
            final ConfigurationEntityRepository configurationEntityRepository,
            final ConfigurationEntityService configurationEntityService,
            final IntrusionRuleRepository intrusionRuleRepository,
            final ProcessTaskHelper processTaskHelper,
            final RequiredPackagesDeployExporter requiredPackagesDeployExporter,
            final SnortRepository snortRepository,
            final SqliteConnectionHandler sqliteConnectionHandler,
            final SystemInformationRepository systemInformationRepository,
            @Value("${sruImporter.decoderPath.location}") String decoderPath,
            @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}") String deployArchiveDir,
            @Value("${deploy.packages.location}") String deployPackagesDirectory,
            @Value("${haSync.filesToBundle.location}") String filesToBundleLocation,
            @Value("${sruImporter.modulePath.location}") String modulePath,
            @Value("${sruImporter.policyPathFirst.location}") String policyPathFirst,
            @Value("${sruImporter.policyPathSecond.location}") String policyPathSecond,
            @Value("${sruImporter.rulesPath.location}") String rulesPath,
            @Value("${sru.packageDir}") String sruPackageDir,
            @Value("${sru.workingDir}") String sruWorkingDir) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.configurationEntityService = configurationEntityService;
        this.intrusionRuleRepository = intrusionRuleRepository;
        this.processTaskHelper = processTaskHelper;
        this.requiredPackagesDeployExporter = requiredPackagesDeployExporter;
        this.snortRepository = snortRepository;
        this.sqliteConnectionHandler = sqliteConnectionHandler;
        this.systemInformationRepository = systemInformationRepository;
        this.decoderPath = decoderPath;
        this.deployArchiveDir = deployArchiveDir;
        this.deployPackagesDirectory = deployPackagesDirectory;
        this.filesToBundleLocation = filesToBundleLocation;
        this.modulePath = modulePath;
        this.policyPathFirst = policyPathFirst;
        this.policyPathSecond = policyPathSecond;
        this.rulesPath = rulesPath;
        this.sruPackageDir = sruPackageDir;
        this.sruWorkingDir = sruWorkingDir;
    }

    /**
     * Sends HA_SRU_UPDATE and HA_FORCED_SRU_UPDATE to the HA path, which expects a peer's working
     * tarball. Every other type goes to the standalone path, which searches sruPackageDir when the
     * given file is null or missing. The HA path returns null when the metadata is unreadable or
     * the system version does not match, so callers must handle a null result.
     */
    @Override
    @Transactional
    public SRUUnpackerData unpackSRUPackage(File SRUWorkingTgzPackage,
                                            SRUUpdateType sruUpdateType) {
        long startTimeInMillis = System.currentTimeMillis();
        SRUUnpackerData sruUnpackerData = null;
        if (sruUpdateType.equals(SRUUpdateType.HA_SRU_UPDATE)
                || sruUpdateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            sruUnpackerData = haUnpackSRUPackage(SRUWorkingTgzPackage,
                    sruUpdateType);
            LOGGER.debug("Time taken to unpackage Rule Update packages in ha mode is: " +
                    (System.currentTimeMillis() - startTimeInMillis));
        } else {
            sruUnpackerData = traditionalUnpackSRUPackage(SRUWorkingTgzPackage,
                    sruUpdateType);
            LOGGER.debug("Time taken to unpackage Rule Update packages in standalone mode is: " +
                    (System.currentTimeMillis() - startTimeInMillis));
        }
        return sruUnpackerData;
    }

    /**
     * Standalone unpack. It builds sruConf as a map from component key to version and fills
     * sruUnpackerData as it goes. Any missing package, missing version file, unparsable name or
     * failed command throws ApplicationException with VAL.sruImportError.
     */
    private SRUUnpackerData traditionalUnpackSRUPackage(File SRUPackage,
            SRUUpdateType sruUpdateType) {
        // Clears any earlier run first, because the loop below treats every .tgz in the files
        // directory as a component of this package.
        cleanupSRUWorkingDir();
        SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
        Map<String, String> sruConf = new HashMap<String, String>();
        RepositoryParam<?> param = new RepositoryParam<>();
        // The "default" system information entity supplies both the installed SRU version and the
        // software version used below.
        SystemInformation systemInformaton = systemInformationRepository.getEntity("default", param);

        // When no usable file is given, the newest package not older than the installed SRU
        // version is chosen; findNewestSRUPackage also records that version in sruUnpackerData.
        if (SRUPackage == null || !SRUPackage.exists()) {
            SRUPackage = findNewestSRUPackage(
                            getSystemInformationByType(systemInformaton, SRUVersion.class).getSruVersion(),
                            sruUnpackerData, sruUpdateType);
        }

        if (SRUPackage != null && SRUPackage.exists()) {
            LOGGER.info(
                    "Updating Rule Update package with " + SRUPackage.getName());
            // The version derived from the package name names the log directory and is later
            // written as key_sru in the versions file.
            String sruVersion = SRUUtils
                    .populateSRUVersionInfo(SRUPackage.getName(), sruConf);
            sruUnpackerData.setSruVersion(sruVersion);
            // The log directory must exist, with any stale completion marker removed, before the
            // package script runs.
            createSruLogDir(sruVersion, sruUnpackerData);

            // <package script>.sh --noexec --target <sru working dir>
            extractSRUPackage(SRUPackage);
            // Check version info of individual packages
            Map<String, String> versionsMap = null;
            // The package script extracts its component tarballs and versions.conf into this files
            // directory.
            File filesDir = new File(
                    Util.relocate(sruWorkingDir) + FILES_PATH);
            File versionFile = new File(filesDir + "/versions.conf");
            // The snort and software versions decide which versions from versions.conf are usable;
            // both are also recorded for the HA peer.
            String currentSnortVersion = snortRepository
                    .getCurrentSnortVersion(param);
            String swVersion = getSystemInformationByType(systemInformaton,
                    FTDSystemInformation.class).getSoftwareVersion();
            try {
                // versionsMap maps each folder name (rules, modules, decoders, policies) to the
                // chosen version, which names the subdirectory used inside that component's
                // archive.
                versionsMap = getSRUVersionsInfo(new FileInputStream(versionFile),
                        swVersion, currentSnortVersion);
            } catch (FileNotFoundException f) {
                LOGGER.error("Missing versions file in Rule Update package");
                throw new ApplicationException("VAL.sruImportError", new String[]{});

            }
            // Fail if any of the required keys is missing from the map
            if (versionsMap == null ||
                    !versionsMap.containsKey("rules") ||
                    !versionsMap.containsKey("modules") ||
                    !versionsMap.containsKey("decoders") ||
                    !versionsMap.containsKey("policies")) {
                LOGGER.error("Incomplete versions file meta information");
                throw new ApplicationException("VAL.sruImportError", new String[]{});
            }

            // Iterate through each subpackage and untar to appropriate RUDir
            for (File subPackageFile : filesDir.listFiles()) {
                // Only names containing ".tgz" are treated as component archives; versions.conf
                // and any other file are skipped.
                if (subPackageFile.getName().contains(TGZ_SUFFIX)) {
                    // For "rules-123-abc.tgz", group 1 is "rules" and group 2 is "123". A name
                    // that does not fit <name>-<digits>-<suffix>.tgz aborts the import.
                    Matcher sruComponentVersionInfo = SRU_COMPONENT_VERSION_INFO
                            .matcher(subPackageFile.getName());
                    if (!sruComponentVersionInfo.matches()) {
                        LOGGER.error("Unable to parse version info from filename " + subPackageFile.getName());
                        throw new ApplicationException("VAL.sruImportError", new String[]{});
                    }
                    // Translates the folder name to its upper-cased YAML label, so "modules"
                    // becomes MODULE and "rules" becomes RULES; an unknown folder name throws. The
                    // module version is also kept separately because packageSRUModules names the
                    // modules tarball with it.
                    String key = lookupSruConfKey(sruComponentVersionInfo.group(1));
                    sruConf.put(key, sruComponentVersionInfo.group(2));
                    if (key.equals(MODULE)) {
                        sruUnpackerData.setModuleVersion(sruComponentVersionInfo.group(2));
                    }
                    // Besides copying, this registers the rule and module folders in
                    // sruUnpackerData and, for modules, records the module directory path.
                    untarSruSubpackage(subPackageFile, versionsMap, sruUnpackerData);
                }// end if tgz variant
            }

            // Write sru conf file with the versions of the installed sru components
            StringBuilder confString = new StringBuilder();
            // Both outputs start from the same component lines. sru.conf keeps only those, while
            // the versions file below also gets the three key_ lines.
            StringBuilder snortVersionString = new StringBuilder();
            for (String key : sruConf.keySet()) {
                confString.append(key + "=" + sruConf.get(key) + "\n");
                snortVersionString.append(
                        key + "=" + sruConf.get(key) + "\n");
            }
            // sru.conf sits directly in the working directory, outside files, so it is not part of
            // the HA tarball; the peer rebuilds it from the versions file instead.
            IOUtils.writeStringtoSystemFile(
                    Utils.relocateFile(sruWorkingDir + "/sru.conf"),
                    confString.toString());

            // Write version file with the component, system, snort and sru versions
            snortVersionString.append(SYSTEM_VERSION_KEY + "=" + swVersion + "\n");
            snortVersionString.append(SNORT_VERSION_KEY + "=" + currentSnortVersion + "\n");
            snortVersionString.append(SRU_VERSION_KEY + "=" + sruUnpackerData.getSruVersion() + "\n");
            // Written under files so it is included in the HA tarball. For example, the content
            // could be RULES=123 and MODULE=100, followed by the key_system, key_snort and key_sru
            // lines.
            IOUtils.writeStringtoSystemFile(
                    Utils.relocateFile(sruWorkingDir + FILES_PATH + VERSION_FILE_NAME),
                    snortVersionString.toString());
            sruUnpackerData.setSruConfFile(
                    Utils.relocateFile(sruWorkingDir + "/sru.conf"));
            sruUnpackerData.setSnortVersion(currentSnortVersion);
            return sruUnpackerData;
        } else {
            // Reached when no file was given or found, or when the search found no package at or
            // above the current version.
            LOGGER.error(
                    "Unable to find newer Rule Update package for installation");
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }

    }

    /**
     * Deletes the whole relocated working directory and ignores errors; both unpack paths call it
     * first.
     */
    @Override
    public void cleanupSRUWorkingDir() {
        File workingDir = new File(Util.relocate(sruWorkingDir));
        NGFWFileUtils.deleteQuietly(workingDir);
    }

    /**
     * The working tarball step runs before the modules step. The first step prunes the working
     * directory down to its files folder, and the second reads the module directory path recorded
     * during unpack.
     */
    @Override
    public void pruneAndPackageSRUWorkingDir(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType) {
        long currentTimeInMillis = System.currentTimeMillis();
        packageSruWorkingTgz(sruUnpackerData, updateType);
        packageSRUModules(sruUnpackerData, updateType);
        LOGGER.debug("The time taken to prune and package Rule Update working dir is " +
                (System.currentTimeMillis() - currentTimeInMillis));
    }

    /**
     * Builds sru_working-<version>.tgz of the files directory for an HA peer, plus an md5 file
     * next to it. An existing tarball is reused unless the update type is SNORT_UPGRADED or
     * FORCED_UPGRADE.
     */
    private void packageSruWorkingTgz(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType){

        // For SRU version "1-2-3-4-vrt" this is <filesToBundle>/sru_working-1-2-3-4-vrt.tgz; the
        // .md5 file below uses the same stem.
        File sruTarBall = new File(Utils.relocateFile(filesToBundleLocation) + "/"
                + "sru_working-" + sruUnpackerData.getSruVersion()
                + TGZ_SUFFIX);
        LOGGER.info("The Rule Update tar ball location is "
                + Utils.relocateFile(filesToBundleLocation) + "/"
                + "sru_working-"
                + sruUnpackerData.getSruVersion() + TGZ_SUFFIX);

        // If the rule update tar ball is already present ignore our request
        // unless it was due to snort upgrade
        if (sruTarBall.exists() &&
                (updateType != SRUUpdateType.SNORT_UPGRADED && updateType != SRUUpdateType.FORCED_UPGRADE)) {
            LOGGER.info("Rule Update working tgz was already present");
            return;
        }

        // Everything directly under the working directory except files is deleted, including
        // sru.conf and any extracted package script.
        File workingDirectory = new File(Util.relocate(sruWorkingDir));
        // Prune everything under sru working dir except the files dir
        for (File file : workingDirectory.listFiles()) {
            // Don't nuke the files dir
            if (!FILES_STRING.equals(file.getName())) {
                LOGGER.debug("pruning Rule Update file " + file.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(file);
            }
        }


        // Prune the subarchives so we unpack less onto the other boxes
        File sruFilesDirectory = new File(workingDirectory.getAbsolutePath() + FILES_PATH);
        // The component .tgz archives are already expanded into their folders, so they are dropped
        // to shrink the tarball. The folders themselves lose their old uuid map files and i386
        // module folders.
        for (File file : sruFilesDirectory.listFiles()) {
            if (file.getName().endsWith(TGZ_SUFFIX)) {
                LOGGER.debug("pruning Rule Update file " + file.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(file);
            }
            if (file.isDirectory()) {
                // Remove existing uuid map files from old SRUs so they don't get unpacked from file system later.
                File mapFile = new File(file.getAbsoluteFile() + "/rules-uuid.map");
                if (mapFile.exists()) {
                    LOGGER.info("Pruning uuid map file from package: " + mapFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(mapFile);
                }
                // Also delete decoders' uuid map files
                File mapDecoderFile = new File(file.getAbsoluteFile() + "/decoder-rules-uuid.map");
                if (mapDecoderFile.exists()) {
                    LOGGER.info("Pruning uuid map file from package: " +
                            mapDecoderFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(mapDecoderFile);
                }
                // Also remove i386 modules out of the package
                File i386ModulesFile = new File(file.getAbsoluteFile() + "/i386-glibc2.7");
                if (i386ModulesFile.exists() && i386ModulesFile.isDirectory()) {
                    LOGGER.info("Pruning i386 modules from the package: " + i386ModulesFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(i386ModulesFile);
                }
            }
        }

        // Write the uuid map to a file for the peer to read.
        File rulesUuidMapFile = new File(sruFilesDirectory.getAbsolutePath() + "/ha-rules-uuid.map");
        // Written after the old per-component map files were removed, so this is the only uuid map
        // file the peer receives.
        intrusionRuleRepository.writeRuleUuidMapInfo(rulesUuidMapFile);

        File filesToBundleFile = new File(Utils.relocateFile(filesToBundleLocation));
        if (!filesToBundleFile.exists()) {
            filesToBundleFile.mkdirs();
        }

        // Tarring with "-C <files> ." stores paths relative to the files directory, which matches
        // how haUnpackSRUPackage extracts into its own files directory.
        File tarBallRoot = new File(
                Utils.relocateFile(sruWorkingDir + FILES_PATH + "/"));
        // Execute that will create tar of the sru working dir into tar.gz format
        String cmd[] = new String[] {
                "/bin/tar",
                "-czf",
                sruTarBall.getAbsolutePath(),
                "-C",
                tarBallRoot.getAbsolutePath(),
                "."
        };
        ProcessResponse response = processTaskHelper
                .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
        // A non-zero tar exit aborts packaging, so the md5 step is never reached.
        if (response.getExitCode() != 0) {
            LOGGER.error(
                    "Unable to create Rule Update package for HA response code: "
                            + response.getExitCode() + " and response message: " + response.getResult() );
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }

        File tarChecksumFile = new File(Utils.relocateFile(filesToBundleLocation) + "/"
                + "sru_working-" + sruUnpackerData.getSruVersion()
                + ".md5");

        // A checksum failure is only logged, and the tarball stays in place without a matching
        // .md5 file.
        try {
            String checksum = NGFWFileUtils.getMd5Checksum(sruTarBall);
            NGFWFileUtils.writeStringToFile(tarChecksumFile, checksum);
        } catch (IOException ioe) {
            LOGGER.error("Failed to write checksum value into " + tarChecksumFile.getName());
        }

    }

    /**
     * Builds modules-<moduleVersion>-x86_64.tgz in the deploy packages directory from the x86_64
     * shared objects, then strips the .so files from the unpacked module folders. The step is
     * skipped for HA updates. It is also skipped when the tarball already exists, unless the
     * update type is SNORT_UPGRADED or FORCED_UPGRADE.
     */
    private void packageSRUModules(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType){

        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE) || updateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            LOGGER.info("Skipping re-packaging of modules for HA_SRU_UPDATE");
            return;
        }

        // Package of .so files named modules-<version>-x86_64.tgz
        // inside the deploy packages directory
        String moduleName = null;
        // With module version "100" the name is modules-100-x86_64, and the tarball is
        // modules-100-x86_64.tgz.
        moduleName = "modules-" + sruUnpackerData.getModuleVersion() + "-" + "x86_64";
        File soTarBall = new File(Utils.relocateFile(deployPackagesDirectory)
                + "/" + moduleName + TGZ_SUFFIX);

        if (soTarBall.exists() &&
                (updateType != SRUUpdateType.SNORT_UPGRADED && updateType != SRUUpdateType.FORCED_UPGRADE)) {
            LOGGER.info("Rule Update modules package already exists;");
            return;
        }

        // Delete all modules.tgz package if it has been already packaged
        File haPkgDir = new File(Utils.relocateFile(filesToBundleLocation));
        // Every entry starting with "modules" under filesToBundle is removed, which also clears a
        // staging folder left by an earlier run.
        if (haPkgDir.exists()) {
            for (File file : haPkgDir.listFiles()) {
                if (file.getName().startsWith("modules")) {
                    LOGGER.info("Pruning the ha_pkg modules. Deleting " + file.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(file);
                }
            }
        }

        // Staging folder: the x86_64 content is copied to modules/so_rules/<md5>, tarred from
        // here, and the folder is deleted afterwards.
        File modulesBundleDirectory = new File(Utils.relocateFile(filesToBundleLocation) + "/" +
                "modules");

        // Delete so files from system
        for (File file : new File(sruUnpackerData.getModuleDirPath()).listFiles()) {
            if (file.isDirectory()) {
                if (file.getName().equals("x86_64")) {
                    // The md5 comes from the stored SRUVersion object, not from the files, so the
                    // staging path depends on database state; a missing object throws.
                    String soRulesMd5Checksum = getSoFileMd5Checksum();
                    // copy x86_64 to modules/so_rules/md5sum and later copy that
                    // modules/so_rules/ to the directory where size-limited files for an HA pair are present
                    String soRulesDirName = modulesBundleDirectory.getAbsolutePath() +
                            "/so_rules/" + soRulesMd5Checksum;
                    File bundleDir = new File(soRulesDirName);
                    try {
                        NGFWFileUtils.copyDirectory(file, bundleDir);
                    } catch (IOException e) {
                        LOGGER.error("Failed to copy so files needed for HA to the directory: " + bundleDir);
                        throw new ApplicationException("VAL.sruImportError", new String[]{});
                    }
                }
                for (File nestedFile : file.listFiles()) {
                    if (nestedFile.getName().endsWith(SO_SUFFIX)) {
                        LOGGER.debug("pruning Rule Update file " + nestedFile.getAbsolutePath());
                        NGFWFileUtils.deleteQuietly(nestedFile);
                    }
                }

            }
        }

        // Remove prior module directories as they will not otherwise get overwritten
        // The specific module we're about to import should not have already been
        // unpacked
        soTarBall.getParentFile().mkdirs();
        // In the deploy packages directory, a leftover extracted folder with exactly this module
        // name is removed. On SNORT_UPGRADED, every entry starting with "modules" is removed as
        // well.
        for (File moduleFile : new File(Utils.relocateFile(deployPackagesDirectory)).listFiles()) {
            if (moduleFile.getName().equals(moduleName) && moduleFile.isDirectory()) {
                LOGGER.info("deleting previous extracted directory with same module version: "
                        + moduleFile.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(moduleFile);
            } else if (moduleFile.getName().startsWith("modules") &&
                    updateType == SRUUpdateType.SNORT_UPGRADED) {
                LOGGER.info("Pruning old file or folder " + moduleFile.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(moduleFile);
            }
        }

        // If no x86_64 directory was found, nothing was staged and the else branch fails the
        // import.
        if (modulesBundleDirectory.exists()) {
            LOGGER.info("Creating tar file of so files. " + moduleName + TGZ_SUFFIX);
            File tarBallRoot = new File(
                    modulesBundleDirectory.getAbsolutePath() + "/");
            // Execute that will create tar of the module dir into tar.gz format
            String cmd[] = new String[] {
                    "/bin/tar",
                    "-czf",
                    soTarBall.getAbsolutePath(),
                    "-C",
                    tarBallRoot.getAbsolutePath(),
                    "."
            };
            ProcessResponse response = processTaskHelper
                    .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
            if (response.getExitCode() != 0) {
                LOGGER.error(
                        "Failed to create " + moduleName + ".tgz package for HA bundle. "
                                + response.getExitCode());
                for (String line : response.getResult()) {
                    LOGGER.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[]{});
            }

            File packageCopyDirectory = new File(
                    Util.relocate(deployPackagesDirectory));
            packageCopyDirectory.mkdirs();
            // Chown for deploy bundling permissions
            cmd = new String[] { SUDO, "/bin/" + CHOWN, USER_GROUP,
                    packageCopyDirectory.getAbsolutePath() + "/" + soTarBall.getName()};
            // The tarball is given to www:www through sudo chown so it can be bundled for deploy;
            // a failure aborts the import.
            response = processTaskHelper
                    .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
            if (response.getExitCode() != 0) {
                LOGGER.error("Failed to chown for deploy bundle " + soTarBall.getName() +
                        response.getExitCode());
                for (String line : response.getResult()) {
                    LOGGER.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[]{});
            }
            // We no longer have need to the so directory so remove it to
            // reduce size of disk.
            NGFWFileUtils.deleteQuietly(modulesBundleDirectory);

            //if srucommitted version and sru deployed version is the same, update md5sum in cpb
            SRUVersion committedSRU = configurationEntityRepository.
                    getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001",
                            new RepositoryParam<>());

            // The committed and deployed copies of the same fixed-UUID SRUVersion object are
            // compared.
            SRUVersion deployedSRU = configurationEntityRepository.
                    getDeployedObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001",
                            new RepositoryParam<>());

            // The md5 recorded in the current policy bundle is rewritten to match the rebuilt
            // tarball only when the committed object is in COMMITTED state and both copies name
            // the same modules version.
            if (committedSRU != null && deployedSRU != null &&
                    committedSRU.getObjectState() == ObjectState.COMMITTED &&
                    committedSRU.getModulesVersion().equals(deployedSRU.getModulesVersion())) {
                LOGGER.info("handling md5sum mismatch as committed and deployed SRU " +
                        "module versions are the same.");
                handleModulesMd5sumMismatch();
            }

        } else {
            LOGGER.warn(moduleName + ".tgz package was not created since there are no so files at: " +
                    modulesBundleDirectory.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
    }

    /**
     * Reads the stored .so md5 from the fixed-UUID SRUVersion object, using an internal request
     * with an empty user name. A lookup exception is only logged and is then treated like a
     * missing object, which throws VAL.sruImportError.
     */
    public String getSoFileMd5Checksum() {
        ServiceParam serviceParam = new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        SRUVersion sruVersionObj = null;
        try {
            sruVersionObj = configurationEntityService
                    .getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);
        } catch (NGFWApplicationException e) {
            LOGGER.error("exception occurred when retrieving Rule Update Version object from the database - " +
                    e.getCause());
        }
        if (null == sruVersionObj) {
            LOGGER.error("Rule Update Version object not found");
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
        return sruVersionObj.getSoMd5Checksum();
    }

    /**
     * Scans sruPackageDir and keeps the highest version that is at least sruVersion; with
     * FORCED_UPGRADE that floor is ignored. Each better candidate overwrites the version in
     * sruUnpackerData, so it ends up holding the winner's version. Returns null when nothing
     * qualifies.
     */
    @Override
    public File findNewestSRUPackage(
            String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType) {
        File newestSRUPackage = null;
        String newestSRUPackageVersion = null;
        for (Map.Entry<String, File> entry : findAllSruPackages(sruPackageDir).entrySet()) {
            String version = entry.getKey();
            File file = entry.getValue();
            if (Utils.versionCompare(newestSRUPackageVersion, version) < 0
                    && (Utils.versionCompare(sruVersion, version) <= 0
                    || sruUpdateType.equals(SRUUpdateType.FORCED_UPGRADE))) {
                    newestSRUPackage = file;
                    newestSRUPackageVersion = version;
                    sruUnpackerData.setSruVersion(version);
                }
        }
        return newestSRUPackage;
    }

    /**
     * Returns the first package whose parsed version compares equal to sruVersion, or null if none
     * does.
     */
    @Override
    public File findSRUPackage(String sruVersion) {
        for (Map.Entry<String, File> entry : findAllSruPackages(Utils.relocateFile(
                sruPackageDir)).entrySet()) {
            String version = entry.getKey();
            File file = entry.getValue();
            if (Utils.versionCompare(version, sruVersion) == 0) {
                return file;
            }
        }
        return null;
    }


    /**
     * Keys are the versions parsed from names that start with either package prefix and fit
     * SRU_VERSION_INFO; other names are skipped. Two files with the same version keep whichever is
     * listed last.
     */
    private static Map<String, File> findAllSruPackages(String dirPath) {
        HashMap<String, File> map = new HashMap<String, File>();
        for (File file : new File(dirPath).listFiles()) {
            if (file.getName().startsWith(SRU_PREFIX) ||
                    file.getName().startsWith(CISCO_SRU_PREFIX)) {
                Matcher matcher = SRU_VERSION_INFO.matcher(file.getName());
                if (matcher.matches()) {
                    String version = matcher.group(1) + "-" + matcher.group(2);
                    map.put(version, file);
                }
            }
        }
        return map;
    }

    // Create log directory in ngfw before we run our sru script
    protected void createSruLogDir(String sruVersion, SRUUnpackerData sruUnpackerData) {
        // For version "1-2-3-4-vrt" the directory is the relocated /var/log/sf/sru-1-2-3-4-vrt.
        // The marker path is stored in sruUnpackerData whether or not the marker exists.
        String logFileLoc = String.format(SRU_LOG_FILE_LOCATION,
                sruVersion);
        String relocFileLoc = Utils.relocateFile(logFileLoc);
        File completeFilePath = new File(
                Utils.relocateFile(logFileLoc + "/flags.conf.complete"));
        sruUnpackerData.setSruCompleteFile(completeFilePath.getAbsolutePath());
        if (new File(relocFileLoc).exists()) {
            // If log directory already exists clear out previous completion file off disk
            // Otherwise it is possible to the system to detect that script already finished
            if (completeFilePath.exists()) {
                // Removing the marker and creating the directory both run through sudo, and either
                // command failing aborts the import.
                String cmd[] = new String[] { SUDO_CMD, "/bin/rm",
                        completeFilePath.getAbsolutePath() };
                ProcessResponse response = processTaskHelper
                        .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
                if (response.getExitCode() != 0) {
                    LOGGER.error("Unable to remove completion marker file " + response.getExitCode());
                    for (String line : response.getResult()) {
                        LOGGER.error("Failure output: " + line);
                    }
                    throw new ApplicationException("VAL.sruImportError", new String[]{});
                }
            }
        } else {
            String cmd[] = new String[] { SUDO_CMD, "/bin/mkdir",
                    relocFileLoc };
            ProcessResponse response = processTaskHelper
                    .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
            if (response.getExitCode() != 0) {
                LOGGER.error("Unable to create log directory " + response.getExitCode());
                for (String line : response.getResult()) {
                    LOGGER.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[]{});
            }
        }
    }

    /**
     * Gets the package script and runs it with --noexec --target so it only unpacks into the
     * working directory. A name containing "Sourcefire" is treated as the script itself; any other
     * package is first unwrapped in two tar passes.
     */
    private void extractSRUPackage(File sruPackage) {
        File SRUPackageShScript = null;
        File bundleFile = null;

        if (sruPackage.getName().contains("Sourcefire")) {
            SRUPackageShScript = sruPackage;
            LOGGER.info("We're using a unsigned package, no need to extract");
        } else {
            // Do a two step unbundling of the SRU to get at the script
            bundleFile = new File(
                            Utils.relocateFile(sruWorkingDir) + "/bundle.tar");
            bundleFile.getParentFile().mkdirs();
            // Pulls bundle.tar out of the outer package; success is judged only by whether
            // bundle.tar exists afterwards.
            NGFWFileUtils.extractTarArchive(sruPackage.getAbsoluteFile(),
                    Util.relocate(sruWorkingDir), false, bundleFile.getName());
            if (!bundleFile.exists()) {
                LOGGER.error(
                        "Unable to find the bundled rule update package " + bundleFile);
                throw new ApplicationException("VAL.sruImportError", new String[]{});
            }
            // Expands everything in bundle.tar into the working directory, where the script is
            // expected next.
            NGFWFileUtils.extractTarArchive(bundleFile,
                    Util.relocate(sruWorkingDir), false, ".*");
            String sruPackageShScriptName = sruPackage.getName();
            // Drops the last eight characters of the package name, so a package named
            // "X.sh.abc.tar" would give the script "X.sh", which must then exist in the working
            // directory.
            sruPackageShScriptName = sruPackageShScriptName.substring(0, sruPackageShScriptName.length() - 8);
            SRUPackageShScript = new File(
                    Util.relocate(sruWorkingDir) + "/" + sruPackageShScriptName);
            if (!SRUPackageShScript.exists()) {
                LOGGER.error(
                        "Unable to find the rule update shell script for the update: "
                                + SRUPackageShScript.getAbsolutePath());
                throw new ApplicationException("VAL.sruImportError", new String[]{});
            }
        }

        // An exit code of zero is the only success signal; otherwise the script's output lines are
        // logged before the import aborts.
        String cmd[] = new String[] { "/bin/sh",
                SRUPackageShScript.getAbsolutePath(), "--noexec", "--target",
                Util.relocate(sruWorkingDir) };
        ProcessResponse response = processTaskHelper
                .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
        if (response.getExitCode() != 0) {
            LOGGER.error("Unable to install rule update " + response.getExitCode());
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
        // Clean up non needed files off filesystem
        if (bundleFile != null) {
            // Only the script and bundle.tar produced by the two-pass unwrap are deleted; a
            // Sourcefire package given directly is left in place.
            NGFWFileUtils.deleteQuietly(SRUPackageShScript);
            NGFWFileUtils.deleteQuietly(bundleFile);
        }
    }

    /**
     * Expands one component archive into a temporary folder, copies the selected version's content
     * into files/<component>, then deletes the temporary folder. Returns the component folder.
     */
    private File untarSruSubpackage(File srcFile,
            Map<String, String> versionsMap, SRUUnpackerData sruUnpackerData) {
        // For "rules-123-abc.tgz" the temporary folder is files/rules-123-abc (the text before the
        // first dot), and the final folder is files/rules (the text before the first dash).
        String destDir = Util.relocate(sruWorkingDir) + FILES_PATH + "/"
                + srcFile.getName().split("\\.")[0];
        NGFWFileUtils.extractTarArchive(srcFile, destDir, true, null);
        File finalDestDir = new File(Util.relocate(sruWorkingDir) + FILES_PATH + "/"
                + srcFile.getName().split("-")[0]);
        // The version chosen from versions.conf for this folder names the subdirectory inside the
        // archive where the content lives.
        String baseSrcDir = destDir + "/" + versionsMap.get(finalDestDir.getName());
        File finalSrcDir = unnestFolders(baseSrcDir, finalDestDir, sruUnpackerData);
        LOGGER.info("copying directory " + finalSrcDir.getAbsolutePath() + " to "
                + finalDestDir.getAbsolutePath());
        try {
            NGFWFileUtils.copyDirectory(finalSrcDir, finalDestDir);
        } catch (IOException ioe) {
            LOGGER.error("Unable to copy the unpacked data directory for Rule Update extraction");
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
        // remove extraneous directories from source directory
        NGFWFileUtils.deleteQuietly(new File(destDir));
        return finalDestDir;
    }

    /**
     * Parse sru versions file, grabbing the highest value version relevant to
     * the given entities on system.
     *
     * @param input the sru versions yaml inputstream
     * @param swVersion current sw version
     * @param snortVersion current snort version
     * @return sru versions map
     */
    public static Map<String, String> getSRUVersionsInfo(InputStream input,
            String swVersion, String snortVersion) {
        // Iterate over lines, applying rules of selection as to which rule set
        // version to keep, then populate map with each resulting values.
        // Key here refers to folder name not yaml label
        Yaml yaml = new Yaml(new SafeConstructor());
        // Keys are folder names from yamlToFolderName; values are the highest acceptable version
        // for each folder.
        Map<String, String> returnMap = new HashMap<String, String>();

        // versions.conf may hold several YAML documents. Each is cast to a map from label to
        // version list, and all feed the same result map, so a later document can only raise a
        // version.
        for (Object data : yaml.loadAll(input)) {
            Map<String, List<String>> versionMap = (Map<String, List<String>>) data;
            // Spring's StringUtils.isEmpty(Object) is true only for null or "", so this catches an
            // empty YAML document, which loads as null.
            if (StringUtils.isEmpty(versionMap)) {
                LOGGER.error("yaml string is empty");
                throw new ApplicationException("VAL.sruImportError", new String[]{});
            }

            // Set version if matches software or snort version AND is the newest
            // By iterating over versions
            for (String whichSet : versionMap.keySet()) {
                // YAML turns unquoted values like 2.9 into Double, so they are converted back to
                // text before comparison. A version is kept when it is not above the limit (the
                // software version for "policy", the snort version otherwise) and is above the one
                // already kept. If versionCompare orders them numerically, rules [1.0, 2.0, 3.0]
                // with snort 2.5 give rules=2.0.
                for (Object iterVersion : versionMap.get(whichSet)) {
                    String iterVersionNormalized;
                    if (Double.class.isInstance(iterVersion)) {
                        iterVersionNormalized = ((Double) iterVersion).toString();
                    } else {
                        iterVersionNormalized = (String) iterVersion;
                    }

                    //if is a policy, compare against current version of the system in question
                    //otherwise compare against version of local snort
                    if (!(whichSet.equals("policy") ?
                            Utils.versionCompare(iterVersionNormalized, swVersion) > 0 :
                            Utils.versionCompare(iterVersionNormalized, snortVersion) > 0)) {
                        // Check that we are the newer version
                        if (Utils.versionCompare(iterVersionNormalized,
                                returnMap.get(yamlToFolderName.get(whichSet))) > 0) {
                            // Add the item with the real folder name
                            returnMap.put(yamlToFolderName.get(whichSet),
                                    iterVersionNormalized);
                        }
                    }
                }
            }
        }
        return returnMap;
    }

    /**
     * Asks choose-snort.pl for the snort binary path that matches the model and software version,
     * then reads the version from that file's name.
     */
    @Override
    public String getCurrentSnortVersion(String swVersion, String modelId)
            throws IOException {
        // Use the official snort naming convention and check to see
        // if there is a snort package with that name linked under
        // /usr/local/sf/bin
        String perlInterpreter = Utils.relocateFile("/usr/bin/perl");
        String chooseSnort = "/usr/local/sf/bin/choose-snort.pl";

        String whichSnortCommand[] = new String[] {
                perlInterpreter, Utils.relocateFile(chooseSnort), "-m" + modelId,
                "-V" + swVersion
        };

        ProcessResponse response = processTaskHelper
                .executeWithTimeout(whichSnortCommand, CMD_TIMEOUT_MSECS, true);
        // The script must print exactly one line; any other count fails the import.
        if (1 != response.getResult().size()) {
            LOGGER.error("Failed to query snort version " + response.getResult().size());
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
        String snortPath = response.getResult().get(0);

        LOGGER.trace("The official snort path to use " + snortPath);
        File snortFile = new File(snortPath);
        if (!snortFile.exists()) {
            LOGGER.error("Unable to find snort package");
            throw new IOException("Unable to find snort symlink");
        }

        // The name is split on dashes and the third and fourth pieces are joined, so "a-b-c-d-e"
        // gives "c-d". Fewer than four pieces throws IOException.
        String snortPieces[] = snortFile.getName().split("-");
        if (snortPieces.length < 4) {
            LOGGER.error("snort binary doesn't contain version info");
            throw new IOException("snort binary doesn't contain version info");
        }
        return snortPieces[2] + "-" + snortPieces[3];
    }

    /**
     * Reverse lookup in yamlToFolderName: returns the upper-cased YAML label whose folder equals
     * name, so "policies" gives "POLICY". An unknown name throws.
     */
    private String lookupSruConfKey(String name) {
        for (String key : yamlToFolderName.keySet()) {
            if (yamlToFolderName.get(key).equals(name)) {
                return key.toUpperCase();
            }
        }
        LOGGER.error("Unable to find name translator " + name);
        throw new ApplicationException("VAL.sruImportError", new String[]{});
    }

    // Translate raw archive to use raw directory structure within sru work dir
    private File unnestFolders(String baseSrcDir, File destDir, SRUUnpackerData sruUnpackerData) {

        // Maps a component folder to the directory whose content is copied into it, using the
        // configured path suffixes, and records the folder in sruUnpackerData. Decoders and rules
        // join the rule directories; modules also sets the module path; policies becomes the
        // object directory.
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
            // The module path must hold exactly one entry, and that entry itself becomes the copy
            // source; zero or several entries fail.
            if (file.listFiles().length == 1) {
                File moduleDir = file.listFiles()[0];
                sruUnpackerData.getSruRuleDirectories().add(destDir);
                sruUnpackerData.setModuleDirPath(destDir.getAbsolutePath());
                return moduleDir;
            }
            LOGGER.error("Unable to find moduels directory");
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
        if (destDir.getName().equals("policies")) {
            File policyVersionDir = new File(baseSrcDir + policyPathFirst);
            // The policy path must hold exactly one version subdirectory; policyPathSecond is
            // appended to it and the result must exist. Zero entries also fall through to the
            // multiple-versions error.
            if (policyVersionDir.listFiles().length == 1) {
                File objectsPolicyDir = new File(policyVersionDir.getAbsolutePath()
                        + "/" + policyVersionDir.listFiles()[0].getName() + policyPathSecond);
                if (objectsPolicyDir.exists()) {
                    sruUnpackerData.setSruObjectDirectory(destDir);
                    return objectsPolicyDir;
                } else {
                    LOGGER.error("Rule Update import " +
                            "cannot find objects directory for policy");
                    throw new ApplicationException("VAL.sruImportError", new String[]{});
                }
            }
            LOGGER.error("Rule Update import failed because multiple policy versions are present");
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }

        // Any other folder name fails the import.
        LOGGER.error("Unable to unpack directory " + baseSrcDir);
        throw new ApplicationException("VAL.sruImportError", new String[]{});
    }

    /**
     * HA unpack: extracts a peer's sru_working tarball into files, reads its metadata and rebuilds
     * the directory references in sruUnpackerData from the fixed folder names. No package script
     * runs on this path.
     */
    private SRUUnpackerData haUnpackSRUPackage(File SRUWorkingTgzPackage,
                                               SRUUpdateType sruUpdateType) {
        LOGGER.info("unpack Rule Update package called with "
                + "Rule Update Package:" + SRUWorkingTgzPackage.getAbsolutePath()
                + " and Rule Update Type:" + sruUpdateType);

        // Clearing the working directory first means only the peer's content is present when the
        // folders are registered.
        cleanupSRUWorkingDir();
        File tarBallRoot = new File(
                Utils.relocateFile(sruWorkingDir + FILES_PATH));
        if(!tarBallRoot.exists()){
            LOGGER.info("Creating parent directories for HA Rule Update import");
            tarBallRoot.mkdirs();
        }
        // Unpack the bundle into the sru working directory
        // Physical minimum of directories should be created upfront
        String cmd[] = new String[] { "/bin/tar", "-xzf",
                SRUWorkingTgzPackage.getAbsolutePath(), "-C",
                tarBallRoot.getAbsolutePath(), "."
        };
        // The archive was made with "-C <files> .", so extracting into files restores the
        // component folders at the same paths.
        ProcessResponse response = processTaskHelper
                .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
        if (response.getExitCode() != 0) {
            LOGGER.error("Unable to expand Rule Update package for HA "
                    + response.getExitCode());
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }


        // Read our meta data for various decisions
        SRUUnpackerData sruUnpackerData = parseHASRUMetaData();
        // A null here means an unreadable versions file or a system version mismatch; the null
        // goes straight back to unpackSRUPackage.
        if (sruUnpackerData == null) {
            return null;
        }
        // Done only after the metadata is valid, because the log directory name uses the SRU
        // version read from it.
        createSruLogDir(sruUnpackerData.getSruVersion(), sruUnpackerData);

        // Set up directories within the unpacked dirs
        sruUnpackerData.setSruRuleDirectories(new ArrayList<File>());
        // Get the folder names from the yaml label -> folder name map
        for (String directoryName : yamlToFolderName.values()) {
            File directory = new File(
                    Utils.relocateFile(sruWorkingDir + FILES_PATH + "/" + directoryName));
            // A missing folder is only logged; it is still registered, so later steps see its
            // path.
            if (!directory.exists()) {
                LOGGER.error("Unable to find directory " + directory.getAbsolutePath());
            }
            // Same registration as unnestFolders: modules is both a rule directory and the module
            // path, policies is the object directory, and rules and decoders are rule directories.
            if (directoryName.equals("modules")) {
                sruUnpackerData.setModuleDirPath(
                        directory.getAbsolutePath());
                sruUnpackerData.getSruRuleDirectories().add(directory);
            } else if (directoryName.equals("policies")) {
                sruUnpackerData.setSruObjectDirectory(directory);
            } else {
                sruUnpackerData.getSruRuleDirectories().add(directory);
            }
        }
        return sruUnpackerData;
    }

    /**
     * Reads files/sru_versions.conf as Java properties, rebuilds sru.conf from the entries without
     * the key_ prefix, and copies the SRU, module and snort versions into a new SRUUnpackerData.
     * Returns null when the file cannot be read, or when the system versions differ during an
     * actual update.
     */
    private SRUUnpackerData parseHASRUMetaData() {
        SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
        RepositoryParam<?> param = new RepositoryParam<>();
        File metaDataFile = new File(Utils.relocateFile(
                sruWorkingDir + FILES_PATH + "/sru_versions.conf"));
        StringBuilder sruConf = new StringBuilder();
        Properties keyValueProperties = new Properties();
        try {
            // A missing or unreadable file returns null instead of throwing, so the caller sees
            // the same result as for a version mismatch.
            keyValueProperties.load(new FileReader(metaDataFile));
        } catch (IOException e) {
            LOGGER.error("Unable to parse the version information from HA Rule Update contents", e);
            return null;
        }

        // Keys starting with "key_" are metadata from the sending box. The rest are component
        // lines such as RULES=123, exactly as the standalone path wrote them to sru.conf.
        for (Object key : keyValueProperties.keySet()) {
            if (!((String)key).startsWith("key_")) {
                sruConf.append((String) key + "="
                        + keyValueProperties.get(key) + "\n");
            }
        }

        // key_sru and MODULE come straight from the peer's file; an absent key leaves the value
        // null.
        sruUnpackerData.setSruVersion(keyValueProperties.getProperty("key_sru"));
        sruUnpackerData.setModuleVersion(keyValueProperties.getProperty(MODULE));

        boolean isActualUpdate = false;
        SRUVersion sruVersionObj = configurationEntityRepository.
                getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001",
                        new ServiceParam());
        // An update counts as actual only when the incoming SRU version differs from the stored
        // one.
        if (!sruVersionObj.getSruVersion().equals(sruUnpackerData.getSruVersion())) {
            isActualUpdate = true;
        }

        FTDSystemInformation ftdSystemInformation = systemInformationRepository
                .getObjectForClass(FTDSystemInformation.class)
                .orElseThrow(() -> {
                    LOGGER.error("Error in fetching FTDSystemInformation from SystemInformation "
                            + "unable to do HA Rule update");
                    return new ApplicationException("EXPORT.importFail", new String[]{});
                });
        // A software version mismatch blocks only an actual update; re-importing the SRU version
        // already installed is allowed across software versions.
        if (!ftdSystemInformation.getSoftwareVersion().equals(
                keyValueProperties.getProperty("key_system")) && isActualUpdate) {
            LOGGER.error("Unable to do HA Rule Update import because of system version mismatch");
            return null;
        }
        sruUnpackerData.setSnortVersion(keyValueProperties.getProperty("key_snort"));
        sruUnpackerData.setSruConfFile(
                Utils.relocateFile(sruWorkingDir + "/sru.conf"));
        // sru.conf is written at the same path the standalone path uses, so later steps find it in
        // one place.
        try {
            NGFWFileUtils.writeStringToFile(
                    new File(sruUnpackerData.getSruConfFile()), sruConf.toString());
            return sruUnpackerData;
        } catch (IOException e) {
            LOGGER.error("Unable to write sru.conf to disk "
                    + sruUnpackerData.getSruConfFile(), e);
            throw new ApplicationException("EXPORT.importFail", new String[]{});

        }

    }

    /**
     * Opens the extracted policy_deployment.db and sets md5sum on the required_packages row named
     * "modulepack" whose path ends with modulePkgName. The update runs in one transaction: any
     * failure is logged and rolled back rather than thrown, and the connection is always closed.
     */
    private void updateMd5sumInPolicyDeploy(String md5sum, String modulePkgName, String pathToSQLite) {
        String UPDATE = "UPDATE required_packages SET md5sum = ? WHERE name = ? and path like ?;";

        Connection connection = sqliteConnectionHandler.connectAndCreate(pathToSQLite);

        try {
            connection.setAutoCommit(false);
            PreparedStatement preparedStatement = connection.prepareStatement(UPDATE);
            preparedStatement.setString(1, md5sum);
            preparedStatement.setString(2, "modulepack");
            // The leading % lets LIKE match any directory before the tarball name, for example
            // "%modules-100-x86_64.tgz".
            preparedStatement.setString(3, "%" + modulePkgName);
            preparedStatement.execute();
            connection.commit();
        } catch (Exception e) {
            LOGGER.error("Encountered exception while updating md5sum value of modulepack within " +
                    "require_packages table within policy_deployment.db", e);
            try {
                connection.rollback();
            } catch (SQLException se) {
                LOGGER.error("exception occurred while rolling back transaction", se);
            }
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.error("exception occurred while closing connection", e);
            }
        }

    }

    /**
     * Rewrites the modules md5 inside the current policy bundle: extracts the bundle to
     * /tmp/cpb-extract, updates its SQLite database and tars it back over the same file. A failed
     * extraction leaves the bundle untouched; failures in later steps are only logged.
     */
    private void handleModulesMd5sumMismatch() {
        // Temporary directory into which the current policy bundle is extracted
        String extractDir = "/tmp/cpb-extract";

        String modulePkgName = requiredPackagesDeployExporter.getSRUModulesTarballName();
        String absModPath = String.join(File.separator, MODULES_DIR, modulePkgName);
        String cpbAbsPath = String.join(File.separator, deployArchiveDir, CPB_ARCHIVE);
        // The md5 is taken from the deployed modules tarball whose name the deploy exporter
        // reports.
        String md5sum = NGFWFileUtils.getMd5Checksum(new File(absModPath));

        // Make the deploy archive directory owned by www
        chownDirToWWW(deployArchiveDir);

        // A leftover extract directory from an earlier run is removed before mkdir runs.
        NGFWFileUtils.deleteExplodedDirectory(new File(extractDir));
        String[] cmdToRun = {"/bin/mkdir", extractDir};
        // mkdir runs first, and extraction runs only if mkdir succeeded. If either fails, the
        // partial directory is deleted and the method returns.
        if (!executeCmd(cmdToRun) || !extractFiles(cpbAbsPath, extractDir)) {
            LOGGER.error("Unable to extract " + cpbAbsPath + ", leaving it unchanged.");
            NGFWFileUtils.deleteExplodedDirectory(new File(extractDir));
            return;
        }

        // The database path depends on the transaction id found in the extracted bundle:
        // <extract>/db/<id>/policy_deployment.db.
        String transactionId = NGFWFileUtils.getTransactionIdFromExtractedCPB(extractDir);
        String pathToSQLite = String.join(File.separator, extractDir, "db",
                transactionId, "policy_deployment.db");

        // An empty md5 skips the database update, but the bundle is still re-owned and re-tarred.
        if (md5sum == null || "".equals(md5sum)) {
            LOGGER.error("null or empty md5sum, will not update value in cpb.tgz.");
        } else {
            LOGGER.info("updating md5sum in policy_deployment.");
            updateMd5sumInPolicyDeploy(md5sum, modulePkgName, pathToSQLite);
        }

        // Set ownership to www before creating the cpb.tgz file.
        chownDirToWWW(extractDir);

        // The bundle is rebuilt even if the database update was rolled back, and the result of tar
        // is not checked.
        tarFiles(extractDir, cpbAbsPath);
        chownDirToWWW(deployArchiveDir);

        NGFWFileUtils.deleteExplodedDirectory(new File(extractDir));
    }

    /**
     * --transform strips the leading "./" that "-C dir ." adds, so entries are stored as "db/..."
     * rather than "./db/...".
     */
    private void tarFiles(String absInputDir, String absOutputTar) {
        String[] cmdToRun = {"/ngfw/bin/tar",
            "--transform", "s,^\\./,,", "-C", absInputDir, "-czvf", absOutputTar, "."};
        executeCmd(cmdToRun);
    }

    private boolean extractFiles(String absInputTar, String absOutputDir) {
        String[] cmdToRun = {"/ngfw/bin/tar", "-C", absOutputDir, "-xvf", absInputTar};
        return executeCmd(cmdToRun);
    }

    /**
     * Recursive chown through sudo; the result of executeCmd is ignored.
     */
    private void chownDirToWWW(String dirName) {
        String[] chownCmd = {SUDO, CHOWN, USER_GROUP, "-R", dirName};
        executeCmd(chownCmd);
    }

    /**
     * Runs a command with the five-minute timeout, logs it and returns true only on exit code
     * zero; on failure each output line is logged.
     */
    private boolean executeCmd(String[] cmd) {
        String cmdString = String.join(" ", cmd);
        LOGGER.info("Executing command:" + cmdString);
        ProcessResponse response = processTaskHelper
                .executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
        if (response.getExitCode() == 0) {
            LOGGER.info("Successfully executed command: {}", cmdString);
            return true;
        } else {
            LOGGER.error("Error in executing command: " + cmdString, response.getResult());
            if (response.getResult() != null) {
                for (String line : response.getResult()) {
                    LOGGER.error("Failure output: " + line);
                }
            }
        }
        return false;
    }

    /**
     * Returns the part of SystemInformation with the given type, or throws GENERAL.unknownError
     * when it is absent.
     */
    private <T extends IdEntity> T getSystemInformationByType(
            SystemInformation systemInformation, Class<T> clazz) {
        return systemInformation.ofType(clazz).orElseThrow(() -> {
            LOGGER.error("Error getting System information of type " +
                    clazz.getSimpleName());
            return new ApplicationException("GENERAL.unknownError", new String[]{});
        });
    }
}
