/*
 * Applies an unpacked rule update package to the database and the device disk. `update` unpacks
 * the package and handles two special cases. For HA sync it either schedules an immediate update
 * or skips a version that is already installed; a forced upgrade first wipes flow bits and
 * non-overridden rules. It then reads the current rules into a gid:sid keyed map that is shared
 * with `RuleFilesProcessor`. Each rule directory removes the keys it updates from that map, so the
 * keys left over afterwards are the rules to delete. After the database steps succeed, the
 * finalize script moves files, the version record is updated, old packages and stale HA bundle
 * files are removed, and the working directory is repackaged.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUUpdateImmediateRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.IntrusionRuleService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SystemDefinedConfigEntityService;
import com.cisco.ngfw.onbox.deploy.RequiredPackagesDeployExporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class SRUDBUpdateServiceImpl implements SRUDBUpdateService {

    private static Logger logger = LoggerFactory.getLogger(SRUDBUpdateService.class);

    /**
     * The path is passed through Utils.relocateFile before being run under sudo by
     * writeSRUFilesOnDisk.
     */
    private static String SRU_FINALIZE_SCRIPT = "/var/cisco/ngfwWebUi/bin/fdm-sru-finalize.sh";
    /**
     * 30000 ms, so the finalize script gets 30 seconds before executeWithTimeout gives up on it.
     */
    private static Long SRU_FINALIZE_TIMEOUT_MSECS = 30000L;
    /**
     * Group 1 captures everything after the prefix to the end of the line, e.g. a line
     * "SRU_MD5SUM=abc123" yields "abc123".
     */
    private static final Pattern SRU_MD5SUM_PATTERN = Pattern.compile("SRU_MD5SUM=(.*)");

    /**
     * Directory scanned by deleteOldPackages for .tar and .sh packages; it is relocated with
     * Util.relocate before use.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    /**
     * Checksum file read by updateSRUVersionInDB; when it is not a regular file the stored
     * checksum is left empty.
     */
    @Value("${sruMd5sumFile.location}")
    public String sruMd5sumFile;

    @Autowired
    SRUUnpacker sruUnpacker;
    @Autowired
    RuleFilesProcessor ruleFilesProcessor;
    @Autowired
    FlowBitProcessor flowBitProcessor;
    @Autowired
    PolicyFilesProcessor policyFilesProcessor;
    @Autowired
    IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;
    @Autowired
    IPSVariablesProcessor ipsVariablesProcessor;
    @Autowired
    IPSRuleClassificationProcessor ipsRuleClassificationProcessor;
    @Autowired
    ProcessTaskHelper processTaskHelper;
    @Autowired
    ConfigurationEntityService configurationEntityService;
    @Autowired
    IntrusionRuleService intrusionRuleService;
    @Autowired
    SnortRepository snortRepository;
    @Autowired
    SystemDefinedConfigEntityService sysDefConfigEntityService;
    @Autowired
    SRUUpdateImmediateRepository sruUpdateImmediateRepository;

    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;
    @Autowired
    private RequiredPackagesDeployExporter requiredPackagesDeployExporter;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Directory of HA bundle files; removeOldSruFilesFromHaPkgLocation deletes stale sru_working-
     * entries from it.
     */
    @Value("${haSync.filesToBundle.location}")
    public String filesToBundleLocation;

    /**
     * Updates the rules in the database according to the files of the unpacked sru package
     * 
     * @param updateType in case when SRU update initiated for purpose of HA sync that requires different
     *        processing of sru data directory.
     * @param sruWorkingTgzForHASRUUpdate tarball containing the sru files
     * @throws NGFWApplicationException
     */
    @Override
    public void update(SRUUpdateType updateType, File sruWorkingTgzForHASRUUpdate) throws NGFWApplicationException {
        logger.info("Updating Rule Update package by " + updateType.toString());

        // unpack in sru package in the working directory
        SRUUnpackerData sruUnpackerData = sruUnpacker.unpackSRUPackage(sruWorkingTgzForHASRUUpdate, updateType);
        // When the unpacker returns no data for an HA sync, no rules are touched. Instead an
        // immediate rule update job is created and the method returns. This check must come before
        // any use of sruUnpackerData, which would otherwise throw a NullPointerException further
        // down.
        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE)) {
            if (sruUnpackerData == null) {
                // reset the rule versions of dangling rules and schedule an immediate Rule Update instead
                intrusionRuleService.resetRuleVersionsForDanglingRules();
                SRUUpdateImmediate sruUpdateImmediate = new SRUUpdateImmediate();
                sruUpdateImmediate.setName("Automatic Rule Update after HA Import");
                sruUpdateImmediate.setUser("system-user");
                sruUpdateImmediate.setScheduleType(JobExecutionType.IMMEDIATE);

                sruUpdateImmediateRepository.create(SRUUpdateImmediate.class, sruUpdateImmediate,
                        new ServiceParam());
                logger.error("Unable to process HA Rule Update, starting external Rule Update task");
                return;
            }
             // The same fixed UUID that updateSRUVersionInDB uses to load the single rule update
             // version record.
             SRUVersion sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001", new ServiceParam());

            // Skips the import only when a stored version exists and equals the unpacked one; a
            // missing record or a null version falls through to a full import.
            if (sruVersionObj != null && sruVersionObj.getSruVersion() != null
                    && sruVersionObj.getSruVersion().equals(sruUnpackerData.getSruVersion())) {
                logger.info("Still using previously installed version of Rule Update, skipping HA Rule Update import,"
                        + " Rule Update version from the standby DB: " + sruVersionObj.getSruVersion()
                        + " and Rule Update version from Rule Update Unpacker Data: " + sruUnpackerData.getSruVersion());
                return;
            }
            // Reached only for an HA sync whose package version differs from the stored one.
            intrusionRuleService.resetRuleVersionsForDanglingRules();
        }
        // These deletions run before populateRuleInfoSet, so the map built next holds only the
        // rules that survived them.
        if (updateType == SRUUpdateType.FORCED_UPGRADE) {
            // The loop calls the delete until it returns false and has no body of its own.
            intrusionRuleService.deleteAllFlowBits();
            // repeat until no more rules are deleted
            while(intrusionRuleService.deleteAllNonOverriddenIntrusionRules()){
                //do nothing
            }
        }
        // populate rule map
        HashMap<String, IntrusionRuleInfo> ruleInfoSet = intrusionRuleService.populateRuleInfoSet();
        // process the rule classifications before the rules
        ipsRuleClassificationProcessor.processFiles(sruUnpackerData.getSruObjectDirectory(), updateType);

        // Order matters here. Every directory must be processed before deleteUnreferencedRules,
        // because a key removed by one directory must not be deleted as unreferenced. Any
        // exception is rethrown after the finally block clears both caches. Rules already written
        // by earlier directories remain, but the disk, version and cleanup steps below are
        // skipped.
        try {
            // process the rules for every directory
            for (File sruDirectory : sruUnpackerData.getSruRuleDirectories()) {
                // A parse or save failure in one directory throws and stops the loop, so later
                // directories are not processed.
                ruleFilesProcessor.processDirectory(sruDirectory, ruleInfoSet, updateType);
            }
            ruleFilesProcessor.deleteUnreferencedRules(ruleInfoSet);
            // The cache is rebuilt only after rule creation and deletion have finished, and before
            // the flow bit, policy and variable steps run.
            intrusionRuleUuidToIdCache.initCache();
            flowBitProcessor.processCache();
            policyFilesProcessor.processDirectory(sruUnpackerData.getSruObjectDirectory(), updateType);

            ipsVariablesProcessor.processVariables(sruUnpackerData.getSruObjectDirectory(), updateType);

        } catch (Exception e) {
            // propagate upward to alert the user
            throw e;
        } finally {
            // clear the caches
            flowBitProcessor.clearCache();
            // Runs on both success and failure, so neither cache keeps data from this update.
            intrusionRuleUuidToIdCache.clearCache();
        }
        // Move the Rule Update files from the working directory to their final destination on disk
        writeSRUFilesOnDisk(sruUnpackerData.getModuleDirPath(), sruUnpackerData.getSruConfFile(),
                sruUnpackerData.getSruCompleteFile());

        // update the local SRU Version DB entry
        updateSRUVersionInDB(sruUnpackerData, updateType);

        // delete old sru/Snort-Modules packages(if any) just leaving the latest one.
        deleteOldPackages(sruUnpackerData.getSruVersion());

        // Runs after the version is stored and before the working directory is repackaged, keeping
        // only the current tarball and md5 names reported by the exporter.
        removeOldSruFilesFromHaPkgLocation();

        // remove files from the sru working directory and package the working directory again
        sruUnpacker.pruneAndPackageSRUWorkingDir(sruUnpackerData, updateType);
    }

    /*******************************************************************************
     * Runs the finalize script that moves the Rule Update files and Snort modules to their final paths.
     *******************************************************************************/
    private void writeSRUFilesOnDisk(String moduleDir, String sruConfFile, String sruCompleteFile) {
        logger.info("moduleDir: " + moduleDir);
        logger.info("Rule Update ConfFile: " + sruConfFile);
        // The script receives the module directory, the conf file and the complete file, in that
        // order, as positional arguments.
        String[] cmds = { "sudo", Utils.relocateFile(SRU_FINALIZE_SCRIPT), moduleDir, sruConfFile, sruCompleteFile };
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmds, SRU_FINALIZE_TIMEOUT_MSECS, true);
        // log the complete output
        for (String line : response.getResult()) {
            logger.info(line);
        }
        // The output has already been logged line by line, so a non-zero exit code leaves the
        // script's own messages in the log before the import fails.
        if (0 != response.getExitCode()) {
            logger.error("Failed to move Rule Update files");
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    /*******************************************************************************
     * Updates the Rule Update version, checksum, last success date and modules version in the database.
     ******************************************************************************/
    private void updateSRUVersionInDB(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType)
            throws NGFWApplicationException {
        // The update is attributed to an empty user name and marked as not coming from a client
        // request.
        ServiceParam serviceParam = (ServiceParam) new ServiceParam().userName("")
                .fromClientRequest(false);

        // Update with the SRU Version and timestamp of the latest successful SRU update
        SRUVersion sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", serviceParam);
        if (null == sruVersionObj) {
            logger.error("Rule Update Version object not found");
            throw new ApplicationException("VAL.sruImportError");
        }

        // Starts empty so a missing checksum file still stores a value; a null from readText is
        // also turned into "" when stored.
        String soFileChecksum = "";
        File file = new File(sruMd5sumFile);
        if (file.isFile()) {
            soFileChecksum = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(sruMd5sumFile, true), SRU_MD5SUM_PATTERN,
                    1);
        } else {
            logger.warn("sru_md5sum.conf file doesn't exist.");
        }

        sruVersionObj.setSruVersion(sruUnpackerData.getSruVersion());
        sruVersionObj.setSoMd5Checksum(soFileChecksum == null ? "" : soFileChecksum);
        // A fresh install stores the version but does not stamp a last successful update date.
        if (SRUUpdateType.FRESH_INSTALL != updateType) {
            String lastSuccessSRUDate = DateUtils.getCurrentDateTimeString();
            logger.info("Marking Rule Update last successful update on " + lastSuccessSRUDate);
            sruVersionObj.setLastSuccessSRUDate(lastSuccessSRUDate);
        }
        sruVersionObj.setModulesVersion(sruUnpackerData.getModuleVersion());
        // An HA sync writes through the system-defined entity service, while every other update
        // type goes through the general configuration entity service.
        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE)) {
            sysDefConfigEntityService.update(SRUVersion.class, sruVersionObj, serviceParam);
        }
        else {
            configurationEntityService.update(SRUVersion.class, sruVersionObj, serviceParam);
        }

        logger.info("Updated Rule Update Version object " + sruVersionObj
                + "with Rule Update version " + sruUnpackerData.getSruVersion()
                + "and modules version " + sruUnpackerData.getModuleVersion());
    }

    /**
     * Deletes every file in the HA bundle directory whose name starts with "sru_working-", except
     * the current tarball and its md5 file. Deletion failures are ignored, so this cleanup never
     * fails the update.
     */
    private void removeOldSruFilesFromHaPkgLocation() {
        File haPkgDirectory = new File(Utils.relocateFile(filesToBundleLocation));
        String sruWorkingTgzFilename = requiredPackagesDeployExporter.getSruWorkingTarballName();
        String sruWorkingTgzMd5Filename = requiredPackagesDeployExporter.getSruWorkingMd5FileName();

        if (haPkgDirectory.exists()) {
            for (File file : haPkgDirectory.listFiles()) {
                String filename = file.getName();
                if (filename.startsWith("sru_working-")
                        && !filename.equals(sruWorkingTgzFilename)
                        && !filename.equals(sruWorkingTgzMd5Filename)) {
                    logger.info("Deleting the file: " + file.getAbsoluteFile());
                    FileUtils.deleteQuietly(file); // ignore errors
                }
            }
        }
    }

    /******************************************************************************
     * Compare currently installed Snort version against the deployed
     * Snort version.
     *****************************************************************************/
    @Override
    public boolean isSnortUpdated() {
        // Returns true when the deployed version is null, differs from the installed one, or the
        // repository throws ApplicationException. For example, installed "A" and deployed "B"
        // gives true, while both "A" gives false.
        RepositoryParam<?> param = new RepositoryParam();
        try {
            String installedSnortVersion = snortRepository.getInstalledSnortVersion(param);
            String deployedSnortVersion = snortRepository.getDeployedSnortVersion(param);

            if (deployedSnortVersion == null) {
                return true;
            }

            if (!deployedSnortVersion.equals(installedSnortVersion)) {
                return true;
            }

            return false;
        }
        catch (ApplicationException e) {
            return true;
        }
    }

    /*********************************************************************************
     * Delete old packages (if any): search the Rule Update package directory for .tar and .sh files -
     * If the current package is found, deletes every other package; otherwise keeps only the last one found.
     *********************************************************************************/
    private void deleteOldPackages(String sruVersion) {
        // Files are matched as current when their name merely contains sruVersion. Trace with
        // old1.tar, old2.sh and a file containing the version, listed in that order: old1 becomes
        // last, then old2 deletes old1 and becomes last, then the current file sets the flag.
        // Finally old2 is deleted. If no current file is found, the last old package is kept.
        // Which package survives depends on the order listFiles returns.
        File SRUFolder = new File(Util.relocate(SRUPackageDir));
        File lastAvailableSRU = null;
        boolean foundCurrentPackage = false;
        for (File sruPackageCandidate : SRUFolder.listFiles()) {
            if (sruPackageCandidate.getName().endsWith(".tar") || sruPackageCandidate.getName().endsWith(".sh")) {
                if (sruPackageCandidate.getName().contains(sruVersion)) {
                    foundCurrentPackage = true;
                } else {
                    if (lastAvailableSRU == null) {
                        lastAvailableSRU = sruPackageCandidate;

                    } else {
                        logger.info("Deleting old Rule Update package " + lastAvailableSRU.getName());
                        lastAvailableSRU.delete();
                        lastAvailableSRU = sruPackageCandidate;
                    }
                }
            }
        }
        if (foundCurrentPackage && (lastAvailableSRU != null)) {
            logger.info("Deleting old Rule Update package " + lastAvailableSRU.getName());
            lastAvailableSRU.delete();
        }
    }

    /**
     * Delegates unchanged to the unpacker, which owns the package search.
     */
    @Override
    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType) {
        return sruUnpacker.findNewestSRUPackage(sruVersion, sruUnpackerData, sruUpdateType);
    }
}
