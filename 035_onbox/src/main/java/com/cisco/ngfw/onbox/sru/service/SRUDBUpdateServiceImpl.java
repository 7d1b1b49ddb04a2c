package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.IntrusionRuleService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SystemDefinedConfigEntityService;
import com.cisco.ngfw.onbox.deploy.RequiredPackagesDeployExporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.IntrusionFileUtils;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Rule update (SRU) service that imports rule packages into the database.
 */
@Primary
@Component
public class SRUDBUpdateServiceImpl implements SRUDBUpdateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SRUDBUpdateService.class);

    private static final String SRU_FINALIZE_SCRIPT = "/var/cisco/ngfwWebUi/bin/fdm-sru-finalize.sh";
    private static final Long SRU_FINALIZE_TIMEOUT_MSECS = 30000L;
    private static final Pattern SRU_MD5SUM_PATTERN=Pattern.compile("SRU_MD5SUM=(.*)");
    private static final Pattern SRU_DATE_REGEX = Pattern.compile(".*(\\d{4})-(\\d+)-(\\d+)-.*");

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final ConfigurationEntityService configurationEntityService;
    private final FlowBitProcessor flowBitProcessor;
    private final IntrusionRuleService intrusionRuleService;
    private final IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;
    private final IPSVariablesProcessor ipsVariablesProcessor;
    private final IPSRuleClassificationProcessor ipsRuleClassificationProcessor;
    private final JobExecutionRepository jobExecutionRepository;
    private final NGFWEventBus ngfwEventBus;
    private final PolicyFilesProcessor policyFilesProcessor;
    private final ProcessTaskHelper processTaskHelper;
    private final RequiredPackagesDeployExporter requiredPackagesDeployExporter;
    private final RuleFilesProcessor ruleFilesProcessor;
    private final SnortRepository snortRepository;
    private final SRUUnpacker sruUnpacker;
    private final SystemDefinedConfigEntityService sysDefConfigEntityService;

    private final String filesToBundleLocation;
    private final Long forceUpdateThresholdMonths;
    private final String sruMd5sumFile;
    private final String sruPackageDir;

    @Autowired
    public SRUDBUpdateServiceImpl(final ConfigurationEntityRepository configurationEntityRepository,
                                  final ConfigurationEntityService configurationEntityService,
                                  final FlowBitProcessor flowBitProcessor,
                                  final IntrusionRuleService intrusionRuleService,
                                  final IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache,
                                  final IPSVariablesProcessor ipsVariablesProcessor,
                                  final IPSRuleClassificationProcessor ipsRuleClassificationProcessor,
                                  final JobExecutionRepository jobExecutionRepository,
                                  final NGFWEventBus ngfwEventBus,
                                  final PolicyFilesProcessor policyFilesProcessor,
                                  final ProcessTaskHelper processTaskHelper,
                                  final RequiredPackagesDeployExporter requiredPackagesDeployExporter,
                                  final RuleFilesProcessor ruleFilesProcessor,
                                  final SnortRepository snortRepository,
                                  final SRUUnpacker sruUnpacker,
                                  final SystemDefinedConfigEntityService sysDefConfigEntityService,
                                  @Value("${haSync.filesToBundle.location}") final String filesToBundleLocation,
                                  @Value("${sruImporter.thresholdForForce.months}") final Long forceUpdateThresholdMonths,
                                  @Value("${sruMd5sumFile.location}") final String sruMd5sumFile,
                                  @Value("${sru.packageDir}") final String sruPackageDir) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.configurationEntityService = configurationEntityService;
        this.flowBitProcessor = flowBitProcessor;
        this.intrusionRuleService = intrusionRuleService;
        this.intrusionRuleUuidToIdCache = intrusionRuleUuidToIdCache;
        this.ipsVariablesProcessor = ipsVariablesProcessor;
        this.ipsRuleClassificationProcessor = ipsRuleClassificationProcessor;
        this.jobExecutionRepository = jobExecutionRepository;
        this.ngfwEventBus = ngfwEventBus;
        this.policyFilesProcessor = policyFilesProcessor;
        this.processTaskHelper = processTaskHelper;
        this.requiredPackagesDeployExporter = requiredPackagesDeployExporter;
        this.ruleFilesProcessor = ruleFilesProcessor;
        this.snortRepository = snortRepository;
        this.sruUnpacker = sruUnpacker;
        this.sysDefConfigEntityService = sysDefConfigEntityService;

        this.filesToBundleLocation = filesToBundleLocation;
        this.forceUpdateThresholdMonths = forceUpdateThresholdMonths;
        this.sruMd5sumFile = sruMd5sumFile;
        this.sruPackageDir = sruPackageDir;
    }

    /**
     * Unpacks a rule update package and imports its contents into the database.
     *
     * @param updateType                      the types of update operation that is being performed.
     * @param sruWorkingTgzForHASRUUpdate     the working tarball used for HA rule updates.
     * @throws NGFWApplicationException       if the import fails.
     */
    @Override
    public void update(final SRUUpdateType updateType, final File sruWorkingTgzForHASRUUpdate) throws NGFWApplicationException {
        LOGGER.info("Updating Rule Update package by " + updateType.toString());

        // Unpack the SRU package
        SRUUnpackerData sruUnpackerData = sruUnpacker.unpackSRUPackage(sruWorkingTgzForHASRUUpdate, updateType);

        // HA imports come from a tarball sent by the peer. The unpacker may return null for them,
        // and then a regular rule update job is queued instead.
        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE) || updateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            // If the HA rule update could not be unpacked, schedule a regular rule update instead
            if (sruUnpackerData == null) {
                // Reset rule versions for dangling rules
                intrusionRuleService.resetRuleVersionsForDanglingRules();
                final SRUUpdateImmediate sruUpdateImmediate = new SRUUpdateImmediate();
                sruUpdateImmediate.setName("Automatic Rule Update after HA Import");
                sruUpdateImmediate.setUser("system-user");
                sruUpdateImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
                try {
                    // A create failure, including a job that already exists, is only logged. The
                    // method still returns without importing.
                    jobExecutionRepository.create(SRUUpdateImmediate.class, sruUpdateImmediate, new ServiceParam());
                } catch (JobExceptions.JobCreateException | JobExceptions.JobAlreadyExistsException e) {
                    LOGGER.error("Failed to schedule a new SRU update immediate job", e);
                }

                LOGGER.error("Unable to process HA Rule Update, starting external Rule Update task");
                return;
            }

            // Return if the sru version is unchanged.
            SRUVersion sruVersionObj = (SRUVersion) configurationEntityService.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001", new ServiceParam());

            // Compares the stored version with the unpacked one. If they are equal, nothing is
            // imported, and dangling rule versions are not reset on this path.
            if (sruVersionObj != null && sruVersionObj.getSruVersion() != null
                    && sruVersionObj.getSruVersion().equals(sruUnpackerData.getSruVersion())) {
                LOGGER.info("Still using previously installed version of Rule Update, skipping HA Rule Update import, Rule Update version from the standby DB: " +
                        sruVersionObj.getSruVersion() + " and Rule Update version from Rule Update Unpacker Data: " +
                        sruUnpackerData.getSruVersion());
                return;
            }

            // Reset rule versions for dangling rules
            intrusionRuleService.resetRuleVersionsForDanglingRules();
        }

        // For forced updates, delete flow bits and all non-overridden rules
        if (updateType == SRUUpdateType.FORCED_UPGRADE ||
                updateType == SRUUpdateType.HA_FORCED_SRU_UPDATE) {
            // Flow bits are cleared before the rules, so a forced import rebuilds both from the
            // package alone.
            intrusionRuleService.deleteAllFlowBits();
            // Repeat until no more non-overridden intrusion rules are deleted
            while (intrusionRuleService.deleteAllNonOverriddenIntrusionRules()) {
            }
        }

        // Get Rule Info POJO set.
        Map<String, IntrusionRuleInfo> ruleInfoSet = intrusionRuleService.populateRuleInfoSet(updateType);

        // Process rule classifications first.
        ipsRuleClassificationProcessor.processFiles(sruUnpackerData.getSruObjectDirectory(), updateType);

        /***
         * The caches are cleared in the finally block so the next call doesn't get stale cache.
         */
        try {
            // Reduce the event rate during the rules import
            ngfwEventBus.post("ngfw.event.rate.reducedDeployRate");
            LOGGER.info("Posted event to reduce the event rate through NGFWEventBus");
            // Every rule directory must be processed before deleteUnreferencedRules. Otherwise
            // rules from directories not yet read would be deleted.
            for (File sruDirectory : sruUnpackerData.getSruRuleDirectories()) {
                ruleFilesProcessor.processDirectory(sruDirectory, ruleInfoSet, updateType);
            }
            // Remove rules no longer referenced by the update
            ruleFilesProcessor.deleteUnreferencedRules(ruleInfoSet);

            // Initialize the rule UUID to ID cache
            intrusionRuleUuidToIdCache.initCache();

            flowBitProcessor.processCache();
            policyFilesProcessor.processDirectory(sruUnpackerData.getSruObjectDirectory(), updateType);
            ipsVariablesProcessor.processVariables(sruUnpackerData.getSruObjectDirectory(), updateType);
        } catch (Exception e) {
            LOGGER.info("" + ExceptionUtils.getStackTrace(e));
            // The exception is rethrown, so the later steps (writing files to disk, saving the
            // version, cleanup) run only after a successful import.
            throw e;
        } finally {
            // Revert the event rate back to normal.
            ngfwEventBus.post("ngfw.event.rate.normalEventRate");
            LOGGER.info("Posted event to revert back the event rate after deploy through NGFWEventBus");

            flowBitProcessor.clearCache();
            // Clear the global map once it is no longer in use
            intrusionRuleUuidToIdCache.clearCache();

            LOGGER.info("sending garbage collection request to system");
            // This is only a request to the JVM. The large rule maps and caches released above
            // become eligible for collection here.
            System.gc();
        }

        // Move module dir and SRU files to the SRU location
        writeSRUFilesOnDisk(sruUnpackerData.getModuleDirPath(), sruUnpackerData.getSruConfFile(),
                sruUnpackerData.getSruCompleteFile());

        // Store the current SRU version in the db.
        updateSRUVersionInDB(sruUnpackerData, updateType);

        // Delete old packages
        deleteOldPackages(sruUnpackerData.getSruVersion());

        // Clean old SRU packages in the filesToBundle directory
        removeOldSruFilesFromHaPkgLocation();

        // Prune and package the working directory
        sruUnpacker.pruneAndPackageSRUWorkingDir(sruUnpackerData, updateType);
    }

    /**
     * This method calls fdm-sru-finalize.sh script to finish SRU import
     *
     * @param moduleDir
     *          location of moduleDir.
     * @param sruConfFile
     *          location of sru.conf file.
     * @param sruCompleteFile
     *          path of completed sru.complete file.
     */
    private void writeSRUFilesOnDisk(String moduleDir, String sruConfFile, String sruCompleteFile) {
        LOGGER.info("moduleDir: " + moduleDir);
        LOGGER.info("Rule Update ConfFile: " + sruConfFile);

        // The script path goes through Utils.relocateFile and is run with sudo. Its output is
        // logged line by line before the exit code is checked.
        final String[] cmds = {"sudo", Utils.relocateFile(SRU_FINALIZE_SCRIPT), moduleDir, sruConfFile, sruCompleteFile};
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmds, SRU_FINALIZE_TIMEOUT_MSECS, true);

        for (String line : response.getResult()) {
            LOGGER.info(line);
        }

        // Any non-zero exit code, including one caused by the 30 second timeout, is reported as
        // VAL.sruImportError.
        if (0 != response.getExitCode()) {
            LOGGER.error("Failed to move Rule Update files");
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    /**
     * Updates rule version in to local DB on successful import/update.
     *
     * @param sruUnpackerData the unpacked package data
     * @param updateType the type of update being performed
     * @throws NGFWApplicationException if the version object cannot be updated
     */
    private void updateSRUVersionInDB(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType) throws NGFWApplicationException {
        // The empty user name and INTERNAL request source mark this write as system-originated.
        ServiceParam serviceParam = (ServiceParam) new ServiceParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        SRUVersion sruVersionObj = (SRUVersion) configurationEntityService.getObjectByUuid(
                SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);
        if (null == sruVersionObj) {
            LOGGER.error("Rule Update Version object not found");
            throw new ApplicationException("VAL.sruImportError");
        }

        // Read the SO file checksum from the md5sum file, if present.
        String soFileChecksum = "";
        // A missing md5sum file is not an error. The checksum is then stored as an empty string,
        // and so is a null result from readText.
        final File file = new File(sruMd5sumFile);
        if(file.isFile()) {
            soFileChecksum = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(sruMd5sumFile, true), SRU_MD5SUM_PATTERN, 1);
        } else {
            LOGGER.warn("sru_md5sum.conf file doesn't exist.");
        }

        // LSP package name is cleared.
        sruVersionObj.setLspPackageName("");
        sruVersionObj.setSruVersion(sruUnpackerData.getSruVersion());
        sruVersionObj.setSoMd5Checksum((soFileChecksum == null) ? "" : soFileChecksum);
        // A fresh install leaves the last successful update date unchanged. Every other update
        // type stamps the current time.
        if (SRUUpdateType.FRESH_INSTALL != updateType) {
            final String lastSuccessSRUDate = DateUtils.getCurrentDateTimeString();
            LOGGER.info("Marking Rule Update last successful update on " + lastSuccessSRUDate);
            sruVersionObj.setLastSuccessSRUDate(lastSuccessSRUDate);
        }
        sruVersionObj.setModulesVersion(sruUnpackerData.getModuleVersion());

        // The same update type check as in update(). HA imports write through the system-defined
        // service, and all other imports write through the regular configuration service.
        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE) || updateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            // HA updates store the version through the system-defined config service.
            sysDefConfigEntityService.update(SRUVersion.class, sruVersionObj, serviceParam);
        } else {
            configurationEntityService.update(SRUVersion.class, sruVersionObj, serviceParam);
        }
        LOGGER.info("Updated Rule Update Version object " + sruVersionObj + "with Rule Update version " +
                sruUnpackerData.getSruVersion() + "and modules version " + sruUnpackerData.getModuleVersion());
    }

    /**
     * Deletes old SRU working packages from the HA bundle location, keeping the current tarball and its MD5 file.
     */
    private void removeOldSruFilesFromHaPkgLocation() {
        // Get directory containing HA packages
        File haPkgDirectory = new File(Utils.relocateFile(filesToBundleLocation));
        // Reads the version just stored by updateSRUVersionInDB, so the file names kept below
        // belong to the newly imported package.
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
        String sruWorkingTgzFilename = IntrusionFileUtils.getSruTarballFilename(sruVersion);
        String sruWorkingTgzMd5Filename = IntrusionFileUtils.getSruMd5Filename(sruVersion);

        // A missing directory is skipped silently. Only files prefixed "sru_working-" are
        // candidates for deletion.
        if (haPkgDirectory.exists()) {
            for(File file : haPkgDirectory.listFiles()) {
                String filename = file.getName();
                // Keeps the current tarball and its MD5 file. Every other "sru_working-" file is
                // deleted, and failures are ignored by deleteQuietly.
                if ((filename.startsWith("sru_working-")) && (!filename.equals(sruWorkingTgzFilename)) &&
                        (!filename.equals(sruWorkingTgzMd5Filename))) {
                    LOGGER.info("Deleting the file: " + file.getAbsoluteFile());
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    /**
     * Checks if the current deployed Snort is same as the installed Snort version.
     *
     * @return {@code true} if the current deployed Snort is different than the installed one; {@code false}, otherwise.
     */
    @Override
    public boolean isSnortUpdated() {
        // Returns true when the deployed Snort version is missing, differs from the installed
        // SNORT2 version, or cannot be read because of an ApplicationException.
        RepositoryParam<?> param = new RepositoryParam();
        try {
            String installedSnortVersion = snortRepository.getInstalledSnortVersion(SnortRepository.SnortType.SNORT2);
            String deployedSnortVersion = snortRepository.getDeployedSnortVersion(param);
            if (deployedSnortVersion == null) {
                // No deployed version recorded.
                return true;
            } else if (!deployedSnortVersion.equals(installedSnortVersion)) {
                return true;
            } else {
                return false;
            }
        } catch (ApplicationException ex) {
            // A lookup failure is reported as "updated", so callers take the update path rather
            // than the unchanged one.
            return true;
        }
    }

    /**
     * Considers only .tar and .sh files whose names do not start with "lsp". It keeps any file
     * whose name contains sruVersion. Each new non-matching file replaces the held one, and the
     * held one is deleted, so at most one non-matching file is left after the loop.
     */
    public void deleteOldPackages(String sruVersion) {
        File SRUFolder = new File(Utils.relocateFile(sruPackageDir));
        File lastAvailableSRU = null;
        boolean foundCurrentPackage = false;

        // Which non-matching file survives depends on the order File.listFiles returns, and that
        // order is not specified.
        for (File sruPackageCandidate : SRUFolder.listFiles()) {
             if (sruPackageCandidate.getName().startsWith("lsp")) continue;
             if (sruPackageCandidate.getName().endsWith(".tar") ||
                 sruPackageCandidate.getName().endsWith(".sh")) {
                 // This is a substring test. Any name that contains sruVersion counts as the
                 // current package and is never deleted here.
                 if (sruPackageCandidate.getName().contains(sruVersion)) {
                     foundCurrentPackage=true;
                 } else if (lastAvailableSRU == null) {
                     lastAvailableSRU = sruPackageCandidate;
                 } else {
                     LOGGER.info("Deleting old Rule Update package " + lastAvailableSRU.getName());
                     lastAvailableSRU.delete();
                     lastAvailableSRU = sruPackageCandidate;
                 }
             }
        }
        // The last non-matching package is removed only when the current package is on disk, so a
        // fallback package stays when the current one is absent.
        if (foundCurrentPackage && lastAvailableSRU != null) {
            LOGGER.info("Deleting old Rule Update package " + lastAvailableSRU.getName());
            lastAvailableSRU.delete();
        }
    }

    /**
     * Find the newest available SRU package
     *
     * @param sruVersion Version of SRU to check with available packages
     * @param sruUnpackerData the unpacked package data
     * @param sruUpdateType the type of update being performed
     * @return the newest package found by the unpacker
     */
    @Override
    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, final SRUUpdateType sruUpdateType) {
        return sruUnpacker.findNewestSRUPackage(sruVersion, sruUnpackerData, sruUpdateType);
    }

    /**
     * Find exact SRU package
     *
     * @param sruVersion Version of SRU to check with available packages
     * @return the package found by the unpacker
     */
    public File findSRUPackage(String sruVersion) {
        return sruUnpacker.findSRUPackage(sruVersion);
    }

    @Override
    public boolean isPackageTooOld(String dbVersion, String newFilename) {
        // With no stored version the package is never too old, so the first import is always
        // allowed.
        if (dbVersion == null) {
            // No version in the database, so allow the update.
            return false;
        }

        // The leading ".*" is greedy, so the groups come from the last "digits-digits-digits-" run
        // in the name. Both names must match as a whole.
        final Matcher newDateMatch = SRU_DATE_REGEX.matcher(newFilename);
        // An unreadable new package name stops the import. An unreadable stored version below is
        // only treated as old.
        if (!newDateMatch.matches()) {
            LOGGER.error("Unable to find package name dates in "+  newFilename);
            throw new ApplicationException("VAL.sruImportError");
        }
        final Matcher oldDateMatch = SRU_DATE_REGEX.matcher(dbVersion);
        if (!oldDateMatch.matches()) {
            LOGGER.error("Unable to find dates in sruVersion {}. Assuming package is old.", dbVersion);
            return true;
        }

        // Only the year and month captured by the pattern count; the day is ignored. For example,
        // new year Y+1 month 2 against stored year Y month 11 gives 1*12 + (2 - 11) = 3 months.
        final Integer deltaYear = Integer.valueOf(newDateMatch.group(1)) - Integer.valueOf(oldDateMatch.group(1));

        final Integer deltaMonth = Integer.valueOf(newDateMatch.group(2)) - Integer.valueOf(oldDateMatch.group(2));

        final Integer deltaMonths = deltaYear*12 + deltaMonth;

        LOGGER.info("We are updating the package across " + deltaMonths + " months.");

        // The threshold is inclusive, so a gap of exactly forceUpdateThresholdMonths already
        // counts as too old.
        if(deltaMonths >= forceUpdateThresholdMonths) {
            return true;
        }

        return false;
    }
}
