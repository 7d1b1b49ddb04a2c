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
import com.cisco.ngfw.onbox.deploy.RequiredPackagesDeployExporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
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

public class SRUUnpackerImpl implements SRUUnpacker {

    private static Logger logger =  LoggerFactory.getLogger(SRUUnpacker.class);

    // Defines a pattern for the full versioning information of an SRU package
    private static Pattern SRU_VERSION_INFO =
            Pattern.compile("\\S*-(\\d*-\\d*-\\d*)-(\\d*-\\S*)\\.sh.*");

    // Defines a pattern for the individual component information with the SRU package
    private static Pattern SRU_COMPONENT_VERSION_INFO =
            Pattern.compile("(\\S*)-(\\d*)-(\\S*)\\.tgz");

    /**
     * Filled in with the version that populateSRUVersionInfo returns, so each Rule Update version
     * gets its own log directory.
     */
    private static final String SRU_LOG_FILE_LOCATION = "/var/log/sf/sru-%s";

    private static final String SUDO_CMD = "sudo";


    // Defines a set of keys useful for generating the content of the sru_versions.conf
    protected static final String SYSTEM_VERSION_KEY = "key_system";

    protected static final String SNORT_VERSION_KEY = "key_snort";

    protected static final String SRU_VERSION_KEY = "key_sru";

    private static final String MODULE = "MODULE";

    private static final String SO_SUFFIX = ".so";

    private static final String TGZ_SUFFIX = ".tgz";

    protected static final String FILES_STRING = "files";

    protected static final String FILES_PATH = "/" + FILES_STRING;

    /**
     * The version file is written into the files directory so that it travels inside the HA
     * tarball. On the peer, parseHASRUMetaData reads it back.
     */
    protected static final String VERSION_FILE_NAME = "/sru_versions.conf";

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

    @Autowired
    ConfigurationEntityService configurationEntityService;


    // Defines a period of timeout for shell invocations
    protected static final int CMD_TIMEOUT_MSECS = 300000;

    // Maps the yaml keys of the versions file to the folder names
    static final Map<String, String> yamlToFolderName =
            ImmutableMap.of(
                    "rules", "rules",
                    "module", "modules",
                    "decoder", "decoders",
                    "policy", "policies");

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

    /**
     * The HA path consumes a tarball that a peer built with packageSruWorkingTgz. Every other
     * update type unpacks a full Rule Update package.
     */
    @Transactional
    @Override
    public SRUUnpackerData unpackSRUPackage(File SRUWorkingTgzPackage, SRUUpdateType sruUpdateType)
    {
        SRUUnpackerData sruUnpackerData = null ;
        long startTimeInMillis = System.currentTimeMillis();
        if (sruUpdateType.equals(SRUUpdateType.HA_SRU_UPDATE))
        {
            sruUnpackerData = haUnpackSRUPackage(SRUWorkingTgzPackage, sruUpdateType);
            logger.debug("Time taken to unpackage Rule Update packages in ha mode is: " + (System.currentTimeMillis() - startTimeInMillis));
        }
        else
        {
            sruUnpackerData = traditionalUnpackSRUPackage(SRUWorkingTgzPackage, sruUpdateType);
            logger.debug("Time taken to unpackage Rule Update packages in standalone mode is: " + (System.currentTimeMillis() - startTimeInMillis));
        }

        return sruUnpackerData;
    }


    /**
     * Builds the working directory in this order: clean it, pick a package, extract it, select
     * compatible component versions, unpack the sub-packages, then write sru.conf and the version
     * file. Every failure throws VAL.sruImportError.
     */
    private SRUUnpackerData traditionalUnpackSRUPackage(File SRUPackage, SRUUpdateType sruUpdateType)
    {

        // Clears the output of any earlier run, so no stale sub-packages or folders get mixed into
        // this one.
        cleanupSRUWorkingDir();

        // Setup a data structure to hold values extracted during the unpacking process
        SRUUnpackerData sruUnpackerData = new SRUUnpackerData();

        // Used to collect SRU version information
        Map<String, String> sruConf = new HashMap<String, String>();

        // Get core version and snort information
        RepositoryParam<?> repositoryParam = new RepositoryParam();
        SystemInformation systemInformaton =
                systemInformationRepository.getEntity("default", repositoryParam);

        // TODO: Find a better way to deal with a missing Rule Update package
        if (SRUPackage == null || !SRUPackage.exists())
        {
            // no sru package passed, automatically locate one for use
            SRUPackage = findNewestSRUPackage(systemInformaton.getSruVersion().getSruVersion(), sruUnpackerData, sruUpdateType);

        }

        if (SRUPackage == null || !SRUPackage.exists())
        {
            logger.error("Unable to find newer Rule Update package for installation");
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }
        else
        {
            logger.info("Updating Rule Update package with " + SRUPackage.getName());
        }

        // Populate crucial version information
        String sruVersion = populateSRUVersionInfo(SRUPackage.getName(), sruConf);
        sruUnpackerData.setSruVersion(sruVersion);

        // Create a directory to store the Rule Update log files
        createSruLogDir(sruVersion, sruUnpackerData);

        // Extract the SRU from the shell into the final state required by the SRU installation shell script
        extractSRUPackage(SRUPackage);

        // Retrieve the current snort state version data
        Map<String, String> versionsMap = null;
        // The files directory only exists once extractSRUPackage has run the package script into
        // the working directory.
        File filesDir = new File(Util.relocate(SRUWorkingDir) + FILES_PATH);
        File versionFile = new File(filesDir + "/versions.conf");
        String systemVersion = systemInformaton.getSoftwareVersion();
        String currentSnortVersion = snortRepository.getCurrentSnortVersion(repositoryParam);

        try
        {
            // Only versions no newer than the current software (for policy) or the current snort
            // (for other sets) are selected.
            versionsMap = getSRUVersionsInfo(new FileInputStream(versionFile),
                    systemInformaton.getSoftwareVersion(),
                    currentSnortVersion);
        }
        catch (FileNotFoundException f)
        {
            logger.error("Missing versions file in Rule Update package");
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }

        // All four folder names have to resolve. untarSruSubpackage looks up each sub-package's
        // folder here to locate its payload.
        if (versionsMap == null
                || !versionsMap.containsKey("rules")
                || !versionsMap.containsKey("modules")
                || !versionsMap.containsKey("decoders")
                || !versionsMap.containsKey("policies"))
        {
            logger.error("Incomplete versions file meta information");
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }

        Matcher sruComponentVersionInfo;

        // Traverse the set of relevant version files in search of IPS related subpackages to install
        for (File subPackageFile : filesDir.listFiles())
        {
            // Only the .tgz sub-packages are unpacked. Other files in the files directory are left
            // as they are, which includes versions.conf.
            if (subPackageFile.getName().contains(TGZ_SUFFIX))
            {
                sruComponentVersionInfo = SRU_COMPONENT_VERSION_INFO.matcher(subPackageFile.getName());

                if (!sruComponentVersionInfo.matches())
                {
                    logger.error("Unable to parse version info from filename " + subPackageFile.getName());
                    throw new ApplicationException("VAL.sruImportError", new String[] {});
                }
                // The key is the upper-case set name, such as "MODULE" for a "modules-…" file, so
                // the comparison below matches MODULE.
                String key = lookupSruConfKey(sruComponentVersionInfo.group(1));
                sruConf.put(key, sruComponentVersionInfo.group(2));
                if (key.equals(MODULE))
                {
                    sruUnpackerData.setModuleVersion(sruComponentVersionInfo.group(2));
                }
                //Extract the subpackage into a place defined by the versions file
                untarSruSubpackage(subPackageFile, versionsMap, sruUnpackerData);
            }
        }

        //Generate and write the sru.conf
        StringBuilder confString = new StringBuilder();
        StringBuilder snortVersionString = new StringBuilder();
        // sru.conf gets only the component and package versions. The version file repeats them and
        // then adds the key_ entries, which the HA peer checks.
        for (String key : sruConf.keySet())
        {
            confString.append(key + "=" + sruConf.get(key) + "\n");
            snortVersionString.append(key + "=" + sruConf.get(key) + "\n");
        }
        IOUtils.writeStringtoSystemFile(Utils.relocateFile(SRUWorkingDir + "/sru.conf"), confString.toString());

        snortVersionString.append(SYSTEM_VERSION_KEY + "=" + systemInformaton.getSoftwareVersion()+"\n");
        snortVersionString.append(SNORT_VERSION_KEY + "=" + currentSnortVersion+"\n");
        snortVersionString.append(SRU_VERSION_KEY + "=" + sruUnpackerData.getSruVersion()+"\n");
        // This file is what parseHASRUMetaData reads on the HA peer. Its key_ lines are kept out
        // of the peer's sru.conf.
        IOUtils.writeStringtoSystemFile(Utils.relocateFile(SRUWorkingDir + FILES_PATH + VERSION_FILE_NAME), snortVersionString.toString());

        sruUnpackerData.setSruConfFile(Utils.relocateFile(SRUWorkingDir + "/sru.conf"));
        sruUnpackerData.setSnortVersion(currentSnortVersion);


        return sruUnpackerData;

    }

    /**
     * Cleans up and prepares the Rule Update working directory for use
     */
    @Override
    public void cleanupSRUWorkingDir()
    {
        // Deletes the whole working directory. Every unpack path rebuilds it from scratch.
        NGFWFileUtils.deleteQuietly(new File(Util.relocate(SRUWorkingDir)));
    }


 

    /**
     * Prunes the extracted Rule Update working directory and packages it, then prunes and
     * repackages the modules.
     */

    @Override
    public void pruneAndPackageSRUWorkingDir(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType)
    {
        long currentTimeInMillis = System.currentTimeMillis();
        // The working tarball is built before the modules are packaged. packageSRUModules deletes
        // the .so files from the module directory, and the HA tarball is built while they are
        // still there.
        packageSruWorkingTgz(sruUnpackerData, updateType);
        packageSRUModules(sruUnpackerData, updateType);
        logger.debug("The time taken to prune and package Rule Update working dir is " + (System.currentTimeMillis() - currentTimeInMillis));
    }
    
    
    /**
     * packageSruWorkingTGz will prune then package the working directory into a tarball for transfer
     * to the HA peer and also for the export process
     */
    private void packageSruWorkingTgz(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType)
    {
        //create a working tarball for transfer to the mate
        File sruTarBall = new File(Utils.relocateFile(filesToBundleLocation) + "/" + "sru_working-" + sruUnpackerData.getSruVersion() + ".tgz");
        logger.info("The Rule Update tar ball location is " + Utils.relocateFile(filesToBundleLocation) + "/" + "sru_working-" + sruUnpackerData.getSruVersion() + ".tgz");
        
        // An existing tarball for this version is reused. Snort upgrades and forced upgrades
        // always rebuild it, because the same version can then carry different content.
        if (sruTarBall.exists() && (updateType != SRUUpdateType.SNORT_UPGRADED && updateType != SRUUpdateType.FORCED_UPGRADE))
        {
            logger.info("Rule Update working tgz was already present");
            return;
        }
        
        // prune everything except the files directory
        File workingDirectory = new File(Util.relocate(SRUWorkingDir));
        // Only the files directory goes into the tarball, so everything else in the working
        // directory is deleted first.
        for (File file : workingDirectory.listFiles())
        {
            if (!FILES_STRING.equals(file.getName()))
            {
                logger.debug("pruning Rule Update file " + file.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(file);
            }
        }
        File sruFilesDirectory = new File(workingDirectory.getAbsolutePath() + FILES_PATH);
        
        // find all of the tgz files and delete them
        for (File file : sruFilesDirectory.listFiles())
        {
            // The sub-package tarballs have already been unpacked into folders. Shipping them
            // again would only enlarge the HA bundle.
            if (file.getName().endsWith(TGZ_SUFFIX))
            {
                logger.debug("pruning Rule Update file " + file.getAbsolutePath());
                NGFWFileUtils.deleteQuietly(file);
            }
            if (file.isDirectory())
            {
                // prune rules-uuid.map file
                File mapFile = new File(file.getAbsoluteFile() + "/rules-uuid.map");
                if (mapFile.exists())
                {
                    logger.info("Pruning uuid map file from package: " + mapFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(mapFile);
                }
                
                // prune decoder-rules-uuid.map file
                File mapDecoderFile = new File(file.getAbsoluteFile() + "/decoder-rules-uuid.map");
                if (mapDecoderFile.exists())
                {
                    logger.info("Pruning uuid map file from package: " + mapDecoderFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(mapDecoderFile);
                }
                
                // prune i386 directory
                File i386ModulesFile = new File(file.getAbsoluteFile() + "/i386-glibc2.7");
                if (i386ModulesFile.exists() && i386ModulesFile.isDirectory())
                {
                    logger.info("Pruning i386 modules from the package: " + i386ModulesFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(i386ModulesFile);
                }
            }
        }
        
        // cache UUID values of intrusion rules into a text file for the HA peer
        File rulesUuidMapFile = new File(sruFilesDirectory.getAbsolutePath() + "/ha-rules-uuid.map");
        // This is written after pruning, so the peer receives this device's rule UUIDs and not the
        // package defaults.
        intrusionRuleRepository.writeRuleUuidMapInfo(rulesUuidMapFile);

    
        
        // make sure the bundle directory exists
        File filesToBundleFile = new File(Utils.relocateFile(filesToBundleLocation));
        if (!filesToBundleFile.exists())
        {
            filesToBundleFile.mkdirs();
        }
        File tarBallRoot = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH + "/"));
        // "-C root ." stores paths relative to the files directory. haUnpackSRUPackage extracts
        // into the same relative location on the peer.
        ProcessResponse response = processTaskHelper.executeWithTimeout(
                new String[] { "/bin/tar", "-czf", sruTarBall.getAbsolutePath(), "-C" , tarBallRoot.getAbsolutePath(), "."}, CMD_TIMEOUT_MSECS, true
                );

        if (response.getExitCode() != 0)
        {
            logger.error("Unable to create Rule Update package for HA response code: "
                    + response.getExitCode() +
                    " and response message: " + response.getResult() );
            for (String line: response.getResult())
            {
                logger.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }

        //computing md5 checksum of the package and writing into a file
        File tarChecksumFile = new File(Utils.relocateFile(filesToBundleLocation) + "/" + "sru_working-" + sruUnpackerData.getSruVersion() + ".md5");
        try
        {
            // The checksum sits next to the tarball under the same base name with .md5, for
            // example "sru_working-<version>.md5".
            String checksum = NGFWFileUtils.getMd5Checksum(sruTarBall);
            NGFWFileUtils.writeStringToFile(tarChecksumFile, checksum);
        }
        catch (IOException ioe)
        {
            logger.error("Failed to write checksum value into " + tarChecksumFile.getName());
            //no rethrow here because we can still upgrade without md5
        }
    }
    
    
    
    /**
     * packageSruModules will prune and repackage the modules so that we only keep the module packages for
     * the architecture the core supports
     */
    private void packageSRUModules(SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType)
    {
        // On an HA import, the modules deploy package comes from the peer side and is not rebuilt
        // here.
        if (sruUpdateType.equals(SRUUpdateType.HA_SRU_UPDATE))
        {
            logger.info("Skipping re-packaging of modules for HA_SRU_UPDATE");
            return;
        }        
        String moduleName = null;
        
        // use hard coded architecture of 64 bit
        moduleName = "modules" + "-" + sruUnpackerData.getModuleVersion() + "-" + "x86_64";
        File soTarBall = new File(Utils.relocateFile(deployPackagesDirectory) + "/" + moduleName + TGZ_SUFFIX);
        
        if (soTarBall.exists() && sruUpdateType == SRUUpdateType.SNORT_UPGRADED && sruUpdateType == SRUUpdateType.FORCED_UPGRADE)
        {
            logger.info("Rule Update modules package already exists;");
            return;
        }
        
        //delete old modules files in the ha_pkg directory
        File haPkgDir = new File(Utils.relocateFile(filesToBundleLocation));       
        if (haPkgDir.exists())
        {
            // Earlier module packages left in the bundle directory are removed, so only one set
            // exists after this run.
            for (File file : haPkgDir.listFiles())
            {
                if (file.getName().startsWith("modules"))
                {
                    logger.info("Pruning the ha_pkg modules. Deleting " + file.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(file);
                }
            }
        }

        //copy so files within x86_64 directory to the modules bundle directory under so_rules/<so_rules_md5Checksum>
        String soRulesDirName;
        File modulesBundleDirectory = new File(Utils.relocateFile(filesToBundleLocation) + "/" + "modules");
        
        // The module directory path is set by unnestFolders, or by haUnpackSRUPackage on the HA
        // path. If it is not set, the File constructor throws.
        for (File file : new File(sruUnpackerData.getModuleDirPath()).listFiles())
        {
            if (file.isDirectory())
            {
                // only attempt to package the so files
                if (file.getName().equals("x86_64"))
                {
                    String soRulesMd5Checksum = getSoFileMd5Checksum();

                    // The folder name is the checksum stored on the current Rule Update version
                    // object, so HA rules are grouped by their .so set.
                    soRulesDirName = modulesBundleDirectory.getAbsolutePath() + "/so_rules/" + soRulesMd5Checksum;
                    File bundleDir = new File(soRulesDirName);
                    try
                    {
                        NGFWFileUtils.copyDirectory(file, bundleDir);
                    }
                    catch (IOException e)
                    {
                        logger.error("Failed to copy so files needed for HA to the directory: " + bundleDir);
                        throw new ApplicationException("VAL.sruImportError", new String[] {});
                    }
                }
                // The .so files are removed from every architecture folder, x86_64 included. From
                // here on they live only in the modules bundle.
                for (File nestedFile: file.listFiles())
                {
                    if (nestedFile.getName().endsWith(SO_SUFFIX))
                    {
                        logger.debug("pruning Rule Update file " + nestedFile.getAbsolutePath());
                        NGFWFileUtils.deleteQuietly(nestedFile);
                    }
                }
            }
        }
        

        soTarBall.getParentFile().mkdirs();
        // find the old module (tar) file in deploy pkg directory and remove it
        if(sruUpdateType == SRUUpdateType.FORCED_UPGRADE || sruUpdateType == SRUUpdateType.SNORT_UPGRADED)
        {
            // traverse each package and find the modules package and delete it -- (multiple packages could exist)
            for (File moduleFile : new File(Utils.relocateFile(deployPackagesDirectory)).listFiles())
            {
                if (moduleFile.getName().startsWith("modules"))
                {
                    // remove the package to avoid duplicates and restart the packaging
                    logger.info("Pruning old file or folder " + moduleFile.getAbsolutePath());
                    NGFWFileUtils.deleteQuietly(moduleFile);
                }
            }
           
        }

        //create modules deploy package
        if (modulesBundleDirectory.exists())
        {
            logger.info("Creating tar file of so files. " + moduleName + TGZ_SUFFIX);
            File tarBallRoot = new File(modulesBundleDirectory.getAbsolutePath() + "/");
            ProcessResponse response = processTaskHelper.executeWithTimeout(
                    new String[] { "/bin/tar", "-czf", soTarBall.getAbsolutePath(), "-C" , tarBallRoot.getAbsolutePath(), "."}, CMD_TIMEOUT_MSECS, true
                    );
            if (response.getExitCode() != 0)
            {
                logger.error("Failed to create " + moduleName + TGZ_SUFFIX + " package for HA bundle. "
                        + response.getExitCode());
                for (String line: response.getResult())
                {
                    logger.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }
            
            // make sure the directory exists if we need it
            File packageCopyDirectory = new File(Util.relocate(deployPackagesDirectory));
            // mkdirs does nothing when the directory already exists, so it is safe to call every
            // time.
            packageCopyDirectory.mkdirs();
            
            // modify user and group permission on .so package.
            response = processTaskHelper.executeWithTimeout(
                    new String[] { "/usr/bin/sudo", "/bin/chown", "www:www", packageCopyDirectory.getAbsolutePath() + "/" + soTarBall.getName()}, CMD_TIMEOUT_MSECS, true
                    );
                
            if (response.getExitCode() != 0)
            {
                logger.error("Failed to chown for deploy bundle " + soTarBall.getName() + response.getExitCode());
                for (String line: response.getResult())
                {
                    logger.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }
        }
        else
        {
            logger.warn(moduleName + TGZ_SUFFIX + " package was not created since there are no so files at: "
                    + modulesBundleDirectory.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }
        
        // Remove the unnecessary HA bundle directory for cleanliness
        NGFWFileUtils.deleteQuietly(modulesBundleDirectory);   
    }

    
    // lookups the current sru in use to get the md5 checksum for the folder needed to group HA rules
    // by so folder
    public String getSoFileMd5Checksum()
    {
        ServiceParam serviceParam = new ServiceParam().userName("");
        serviceParam = serviceParam.fromClientRequest(false);

        SRUVersion sruVersionObj = null;
        try
        {
            sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001",
                    serviceParam);
        }
        catch (NGFWApplicationException e)
        {
            logger.error("exception occurred when retrieving Rule Update Version object from the database - " + e.getCause());
        }

        if (null == sruVersionObj)
        {
            logger.error("Rule Update Version object not found");
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }


        return sruVersionObj.getSoMd5Checksum();

    }
    
    
    /*
     * This function will look for new sru packages in the sru package directory
     * and find the latest one.
     */
    @Override
    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType)
    {
        File newestSRUPackage = null;
        String newestSRUPackageVersion = null;
        File SRUFolder = new File(Util.relocate(SRUPackageDir));

        // First, find the latest SRU Package
        for (File sruPackageCandidate : SRUFolder.listFiles())
        {
            // We are picky about what we choose to extract
            if (sruPackageCandidate.getName().endsWith(".tar")   ||
                    sruPackageCandidate.getName().endsWith(".sh")   )
            {
                Matcher sruVersionMatcher = SRU_VERSION_INFO.matcher(sruPackageCandidate.getName());
                if (sruVersionMatcher.matches())
                {
                    // this code compares candidate versions with the current installed version
                    // If the update type is set to force upgrade then we will need to replace even
                    // the current sru version even if they are the same.
                    String candidateVersionString =  sruVersionMatcher.group(1) + "-" + sruVersionMatcher.group(2);

                    // A candidate must be newer than the best found so far. It must also be at
                    // least the installed version, unless this is a forced upgrade, which can
                    // reinstall the same or an older version.
                    if (Utils.versionCompare(newestSRUPackageVersion,candidateVersionString ) < 0 &&
                            (Utils.versionCompare(sruVersion, candidateVersionString) <= 0 || sruUpdateType.equals(SRUUpdateType.FORCED_UPGRADE)))
                    {
                        newestSRUPackage = sruPackageCandidate;
                        newestSRUPackageVersion = candidateVersionString;
                        sruUnpackerData.setSruVersion(candidateVersionString);
                    }
                }
                else
                {
                    logger.trace("File was not a Rule Update package " + sruPackageCandidate.getName());
                }
            }

        }

        return newestSRUPackage;
    }

    /*
     * Helper function for extracting the version from the package and populating the return map
     */
    protected String populateSRUVersionInfo(String packageName,  Map<String, String> sruConf )
    {
        Matcher sruVersionMatcher = SRU_VERSION_INFO.matcher(packageName);
        if (sruVersionMatcher.matches())
        {
            sruConf.put("CURRENT_VERSION", sruVersionMatcher.group(1));
            sruConf.put("CURRENT_BUILD",  sruVersionMatcher.group(2));
        }
        else
        {
            logger.error("Unable to extract version information from Rule Update package");
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }

        return sruVersionMatcher.group(1) + "-" + sruVersionMatcher.group(2);
    }

    /**
     * This method creates the Rule Update log directory or removes a stale completion flag file from it.
     * Failures are logged and fail the installation.
     */
    protected void createSruLogDir(String sruVersion, SRUUnpackerData sruUnpackerData)
    {
        String logFileLoc = String.format(SRU_LOG_FILE_LOCATION, sruVersion);
        String relocFileLoc = Utils.relocateFile(logFileLoc);

        // The completion flag path is always recorded. A flag left over from an earlier run of the
        // same version is deleted, so it is not taken as this run having finished.
        File completeFilePath = new File( Utils.relocateFile(logFileLoc + "/flags.conf.complete"));
        sruUnpackerData.setSruCompleteFile(completeFilePath.getAbsolutePath());

        if (new File(relocFileLoc).exists())
        {
            if (completeFilePath.exists())
            {
                ProcessResponse response = processTaskHelper.executeWithTimeout(
                        new String[] { SUDO_CMD, "/bin/rm", completeFilePath.getAbsolutePath()}, CMD_TIMEOUT_MSECS, true
                        );
                if (response.getExitCode() != 0)
                {
                    logger.error("Unable to remove completion marker file " + response.getExitCode());
                    for (String line: response.getResult())
                    {
                        logger.error("Failure output: " + line);
                    }
                    throw new ApplicationException("VAL.sruImportError", new String[] {});

                }
            }
        }
        else
        {
            ProcessResponse response = processTaskHelper.executeWithTimeout(new String[] { SUDO_CMD, "/bin/mkdir", relocFileLoc }, CMD_TIMEOUT_MSECS, true);
            if (response.getExitCode() != 0)
            {
                logger.error("Unable to create log directory " + response.getExitCode());
                for (String line: response.getResult())
                {
                    logger.error("Failure output: " + line);
                }
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }
        }
    }

    /**
     * helper function to extract the SRU package shell script
     * to the sru working directory for further operation
     */
    private void extractSRUPackage(File sruPackage)
    {
        File SRUPackageShScript = null;
        File bundleFile = null;
        
        // A name containing "Sourcefire" is treated as the bare shell script.
        if (sruPackage.getName().contains("Sourcefire"))
        {
            // unsigned package
            SRUPackageShScript = sruPackage;
            logger.info("We're using a unsigned package, no need to extract");
        }
        else
        {
            // signed package (tar)

            //get the expected name of the bundle file within the package
            bundleFile = new File(Utils.relocateFile(SRUWorkingDir) + "/bundle.tar");
            // The working directory was deleted by cleanupSRUWorkingDir, so it has to be created
            // before extracting into it.
            bundleFile.getParentFile().mkdirs();

            // extract the bundle file from the rule update package
            NGFWFileUtils.extractTarArchive(sruPackage.getAbsoluteFile(), Util.relocate(SRUWorkingDir), false, bundleFile.getName());

            if (! bundleFile.exists())
            {
                logger.error("Unable to find the bundled rule update package " + bundleFile);
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }

            // extract entire bundle contents to the package folder where operations can continue
            NGFWFileUtils.extractTarArchive(bundleFile, Util.relocate(SRUWorkingDir), false, ".*");
            
            // get the name of the shell script contained within the bundle
            String sruPackageShScriptName = sruPackage.getName();
            // Drops the last eight characters of the package name, which leaves the name of the
            // script inside the bundle. Names of eight characters or fewer throw here.
            sruPackageShScriptName = sruPackageShScriptName.substring(0, sruPackageShScriptName.length() - 8);
            SRUPackageShScript = new File(Util.relocate(SRUWorkingDir) + "/" + sruPackageShScriptName);
            if (!SRUPackageShScript.exists())
            {

                logger.error("Unable to find the rule update shell script for the update: " + SRUPackageShScript.getAbsolutePath());
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }
        }

        // Extract into the working directory.
        ProcessResponse response = processTaskHelper.executeWithTimeout(
                new String[] { "/bin/sh",  SRUPackageShScript.getAbsolutePath(), "--noexec", "--target", Util.relocate(SRUWorkingDir)}, CMD_TIMEOUT_MSECS, true
                );

        if (response.getExitCode() != 0)
        {
            logger.error("Unable to install rule update " + response.getExitCode());
            for (String line: response.getResult())
            {
                logger.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }
        
        // bundleFile is set only for signed packages. For those, the extracted script and the
        // bundle are removed. An unsigned package is the caller's file and is kept.
        if (bundleFile != null)
        {
            NGFWFileUtils.deleteQuietly(SRUPackageShScript);
            NGFWFileUtils.deleteQuietly(bundleFile);

        }
    }


    /**
     * helper function to untar the folders defined within the subpackages to a new place since we
     * have to unpack everything anyway
     */
    private File untarSruSubpackage(File srcFile, Map<String, String> versionsMap, SRUUnpackerData sruUnpackerData)
    {
        // put the file in files folder within the tarball
        String destDir = Util.relocate(SRUWorkingDir) + FILES_PATH + "/" + srcFile.getName().split("\\.")[0];
        NGFWFileUtils.extractTarArchive(srcFile, destDir, true, null);



        // All files are put into the files directory
        File finalDestDir = new File(Util.relocate(SRUWorkingDir) + FILES_PATH +"/" + srcFile.getName().split("-")[0]);


        // The selected version folder for this set is taken from versionsMap. That is the folder
        // the filtered versions.conf chose, for example files/rules-123-x/<version>.
        String baseSrcDir =  destDir + "/" +  versionsMap.get(finalDestDir.getName());

        File finalSrcDir = unnestFolders(baseSrcDir, finalDestDir, sruUnpackerData);

        logger.info("copying directory " + finalSrcDir.getAbsolutePath() + " to " + finalDestDir.getAbsolutePath());

        try
        {
            NGFWFileUtils.copyDirectory(finalSrcDir, finalDestDir);
        }
        catch (IOException ioe)
        {
            logger.error("Unable to copy the unpacked data directory for Rule Update extraction");
            throw new ApplicationException("VAL.sruImportError", new String[] {});

        }
        // The temporary unpack folder is deleted after copying, so only the folder-named copies
        // stay under the files directory.
        NGFWFileUtils.deleteQuietly(new File(destDir));

        return finalDestDir;
    }
    
    /**
     * Uses the versions file content to select the newest version of each set that is
     * compatible with the current software (policy) or snort version (all other sets).
     *
     * @param input - the snort versions information file
     * @return Map<String, String> - the constrained policy map
     */
    public static Map<String, String> getSRUVersionsInfo(InputStream input, String swVersion, String snortVersion)
    {
        Map<String, List<String>>  versionMap = null;

        Yaml yaml = new Yaml(new SafeConstructor());

        Map<String, String> returnMap = new HashMap<String, String>();
        
        
        /* sample content string... black box snortVersionString:
        policy: [1.0, 1.1, 2.0, 2.1, 3.0, 3.1, 3.1.0.0, 4.0, 4.0.0.0, 4.1, 5.0.0.0, 5.1.0.0, 5.2.0.0]
        rules: [2.9.2.31, 2.9.2.33, 2.9.2.35, 2.9.2.36, 2.9.2.38]
        decoder: [2.9.3.0]
        module: [2.9.5.40]
        */

        for (Object data : yaml.loadAll(input))
        {
            versionMap = (Map<String, List<String>>) data;
            // An empty YAML document loads as null, and that is rejected here.
            if (StringUtils.isEmpty(versionMap))
            {
                logger.error("yaml string is empty");
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }

            
            for (String whichSet : versionMap.keySet())
            {
                for ( Object iterVersion : versionMap.get(whichSet))
                {
                    String iterVersionNormalized;
                    
                    // Yaml reads versions like 2.0 as Double
                    if (Double.class.isInstance(iterVersion))
                    {
                        iterVersionNormalized = ((Double)iterVersion).toString();
                    }
                    else
                    {// Other versions are read as String
                        iterVersionNormalized = (String)iterVersion;
                    }
                    
                    // Policy versions are compared against the version of the current software, all
                    // other sets against the current snort version; newer ones are skipped
                    if (whichSet.equals("policy") ? Utils.versionCompare(iterVersionNormalized,  swVersion) > 0 :
                        Utils.versionCompare(iterVersionNormalized,  snortVersion) > 0)
                    {
                        continue;
                    }
                        

                    // The map starts empty, so the first eligible version of a set is compared
                    // against null.
                    if (Utils.versionCompare(iterVersionNormalized,returnMap.get(yamlToFolderName.get(whichSet))) > 0)
                    {
                        returnMap.put(yamlToFolderName.get(whichSet), iterVersionNormalized);
                    }
                }
            }
        }
                    

        return returnMap;
    }

    /**
     *  Helper that extracts the version of the snort binary that will become official in this
     *  version of the core software.
     */
    @Override
    public String getCurrentSnortVersion(String swVersion, String modelId)  throws IOException
    {
        String perlInterpreter = Utils.relocateFile("/usr/bin/perl");
        String chooseSnort = "/usr/local/sf/bin/choose-snort.pl";

        // Query the snort binary for the deployed software version and the hardware type
        String[] whichSnortCommand = { perlInterpreter,
                Utils.relocateFile("/usr/local/sf/bin/choose-snort.pl"),
                "-m" + modelId , "-V" + swVersion
        };

        ProcessResponse response = processTaskHelper.executeWithTimeout(
                whichSnortCommand, CMD_TIMEOUT_MSECS, true);

        // Exactly one output line is expected, namely the snort path. Any other count fails the
        // import.
        if (1 != response.getResult().size())
        {
            logger.error("Failed to query snort version " + response.getResult().size());
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }
        
        String snortPath = response.getResult().get(0);
        logger.trace("The official snort path to use " + snortPath);
        
        File snortFile = new File(snortPath);
        if (!snortFile.exists())
        {
            logger.error("Unable to find snort package");
            throw new IOException("Unable to find snort symlink");
        }
        
        // For example, a name "a-b-2.9.16-100" gives "2.9.16-100". Fewer than four dash-separated
        // parts raises IOException.
        String[]snortPieces = snortFile.getName().split("-");
        if (snortPieces.length < 4)
        {
            logger.error("snort binary doesn't contain version info");
            throw new IOException("snort binary doesn't contain version info");
        }
        
        // The version and build numbers are the third and fourth dash separated parts of the name
        String snortVersion = snortPieces[2] + "-" + snortPieces[3];
        return snortVersion;
    }

    /**
     * Reverse lookup from folder name to upper-case set name. For example, "modules" gives
     * "MODULE" and "policies" gives "POLICY". An unknown name fails the import.
     */
    private String lookupSruConfKey(String name)
    {
        for (String key:yamlToFolderName.keySet())
        {
            if (yamlToFolderName.get(key).equals(name))
            {
                return key.toUpperCase();
            }
        }
        logger.error("Unable to find name translator " + name);
        throw new ApplicationException("VAL.sruImportError", new String[] {});
    }

    /**
     * Returns the folder inside the unpacked sub-package whose contents are copied to destDir. It
     * also records rule, module and object directories in sruUnpackerData for the HA export.
     */
    private File  unnestFolders(String baseSrcDir, File destDir,SRUUnpackerData sruUnpackerData)
    {
        File finalSrcDir;

        if (destDir.getName().equals("decoders"))
        {
            finalSrcDir = new File( baseSrcDir + decoderPath);
            //add rules directory to sruUnpackerData for HA export 
            sruUnpackerData.getSruRuleDirectories().add(destDir);
        }
        else if (destDir.getName().equals("rules" ))
        {
            finalSrcDir = new File( baseSrcDir + rulesPath);
            //add rules directory to sruUnpackerData for HA export 
            sruUnpackerData.getSruRuleDirectories().add(destDir);
        }
        else if (destDir.getName().equals("modules"))
        {
            finalSrcDir = new File( baseSrcDir + modulePath);

            // modules path may have more versions than are allowed...
            // select the one that is compatible but only if there is only one...
            if (finalSrcDir.listFiles().length != 1)
            {
                logger.error("Unable to find moduels directory");
                throw new ApplicationException("VAL.sruImportError", new String[] {});

            }

            File moduleDir = finalSrcDir.listFiles()[0];

            //add modules directory to sruRuleDirectories list for HA export
            sruUnpackerData.getSruRuleDirectories().add(destDir);
            // The module directory path points at the final files/modules copy, not at the
            // temporary unpack folder, so that packageSRUModules reads the copy.
            sruUnpackerData.setModuleDirPath(destDir.getAbsolutePath());
            finalSrcDir = moduleDir;
        }
        else if (destDir.getName().equals("policies"))
        {
            File policyVersionDir = new File(baseSrcDir + policyPathFirst);
            // Exactly one policy version folder is required, and its name is inserted between the
            // two configured path parts.
            if (policyVersionDir.listFiles().length != 1)
            {
                logger.error("Rule Update import failed because multiple policy versions are present");
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }
            File objectsPolicyDir = new File(policyVersionDir.getAbsolutePath() + "/" +
                    policyVersionDir.listFiles()[0].getName() +
                    policyPathSecond);
            if (!objectsPolicyDir.exists())
            {
                logger.error("Rule Update import cannot find objects directory for policy");
                throw new ApplicationException("VAL.sruImportError", new String[] {});
            }

            finalSrcDir = objectsPolicyDir;
            sruUnpackerData.setSruObjectDirectory(destDir);
        }
        else
        {
            logger.error("Unable to unpack directory " + baseSrcDir);
            throw new ApplicationException("VAL.sruImportError", new String[] {});

        }

        return finalSrcDir;
    }

    
    
    
    
    
    /**
     * Rebuilds the working files directory from a peer's tarball. Returns null if the version file
     * is unreadable or the versions do not fit.
     */
    private SRUUnpackerData haUnpackSRUPackage(File SRUWorkingTgzPackage, SRUUpdateType sruUpdateType)
    {
        logger.info("unpack Rule Update package called with Rule Update Package:" 
                + SRUWorkingTgzPackage.getAbsolutePath() 
                + " and Rule Update Type:" + sruUpdateType);
        cleanupSRUWorkingDir();
        
        // The tarball was created with paths relative to the peer's files directory, so it is
        // extracted back into the same place here.
        File tarBallRoot = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH));
        if (!tarBallRoot.exists())
        {
            logger.info("Creating parent directories for HA Rule Update import");
            tarBallRoot.mkdirs();
        }
        
        ProcessResponse response = processTaskHelper.executeWithTimeout(
                new String[] { "/bin/tar", "-xzf", SRUWorkingTgzPackage.getAbsolutePath(), "-C" , tarBallRoot.getAbsolutePath(), "."}, CMD_TIMEOUT_MSECS, true
                );

        if (0 != response.getExitCode())
        {
            logger.error("Unable to expand Rule Update package for HA " + response.getExitCode());
            for (String line: response.getResult())
            {
                logger.error("Failure output: " + line);
            }
            throw new ApplicationException("VAL.sruImportError", new String[] {});
        }

        SRUUnpackerData sruUnpackerData = parseHASRUMetaData();

        if (sruUnpackerData == null)
        {
            // A null return means the metadata did not fit this device. No log directory is
            // created in that case.
            return null;
        }

        createSruLogDir(sruUnpackerData.getSruVersion(), sruUnpackerData);
        // The list is replaced before filling, so only the folders from this tarball are recorded.
        sruUnpackerData.setSruRuleDirectories(new ArrayList<File>());


        for (String directoryName : yamlToFolderName.values())
        {
            File directory = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH + "/" + directoryName));
            // A missing folder is only logged. It is still recorded, and any failure surfaces when
            // it is used.
            if (!directory.exists())
            {
                logger.error("Unable to find directory " + directory.getAbsolutePath());
            }

            if (directoryName.equals("modules"))
            {
                sruUnpackerData.setModuleDirPath(directory.getAbsolutePath());
                sruUnpackerData.getSruRuleDirectories().add(directory);
            }
            else if (directoryName.equals("policies"))
            {
                sruUnpackerData.setSruObjectDirectory(directory);
            }
            else
            {
                sruUnpackerData.getSruRuleDirectories().add(directory);
            }

        }

        return sruUnpackerData;
    }


    /**
     * Reads the HA Rule Update meta data and writes the sru.conf. This fails if the software or snort
     * versions differ while the Rule Update version differs from the current one.
     */
    private SRUUnpackerData parseHASRUMetaData()
    {
        SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
        RepositoryParam param = new RepositoryParam();

        File metaDataFile = new File(Utils.relocateFile(SRUWorkingDir + FILES_PATH + VERSION_FILE_NAME));

        StringBuilder sruConf = new StringBuilder();

        Properties keyValueProperties = new Properties();
        try
        {
            keyValueProperties.load(new FileReader(metaDataFile));

        }
        catch (IOException e)
        {
            logger.error("Unable to parse the version information from HA Rule Update contents", e);
            return null;
        }

        for (Object key : keyValueProperties.keySet())
        {
            // The key_ entries are the device checks added by the sender. Leaving them out gives
            // the same sru.conf as the traditional path.
            if (!((String)key).startsWith("key_"))
            {
                sruConf.append(key + "=" + keyValueProperties.get(key) + "\n");
            }
        }

        sruUnpackerData.setSruVersion(keyValueProperties.getProperty(SRU_VERSION_KEY));
        // MODULE is the upper-case set key that the sender wrote to the version file.
        sruUnpackerData.setModuleVersion(keyValueProperties.getProperty(MODULE));

        //check if sruVersion and update package sruVersion are different
        boolean isActualUpdate = false;
        SRUVersion sruVersionObj = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001",
                new ServiceParam());
        // When the peer sends the version already installed, the system and snort checks below are
        // skipped.
        if(! sruVersionObj.getSruVersion().equals(sruUnpackerData.getSruVersion()))
        {
            isActualUpdate = true;
        }
        
        SystemInformation systemInformation =
                systemInformationRepository.getEntity("", param);
        if (!systemInformation.getSoftwareVersion().equals(keyValueProperties.getProperty(SYSTEM_VERSION_KEY)) 
                && isActualUpdate)
        {
            logger.error("Unable to do HA Rule Update import because of system version mismatch");
            return null;
        }

        // This compares against the repository's snort version object, whereas the sender wrote
        // getCurrentSnortVersion.
        SnortVersion ourSnortVersion = snortRepository.getSnortVersion(param);

        if (!ourSnortVersion.getSnortVersion().equals(keyValueProperties.getProperty(SNORT_VERSION_KEY))
                && isActualUpdate)
        {
            logger.error("Unable to do HA Rule Update import because of snort version mismatch");
            return null;
        }
        sruUnpackerData.setSnortVersion(keyValueProperties.getProperty(SNORT_VERSION_KEY));

        sruUnpackerData.setSruConfFile(Utils.relocateFile(SRUWorkingDir + "/sru.conf"));
        
        try
        {
            NGFWFileUtils.writeStringToFile(new File(sruUnpackerData.getSruConfFile()),
                    sruConf.toString());

        }
        catch (IOException e)
        {
            logger.error("Unable to write sru.conf to disk " +
                    sruUnpackerData.getSruConfFile(), e);
            throw new ApplicationException("EXPORT.importFail", new String[] {});

        }

        return sruUnpackerData;

    }

    

}
