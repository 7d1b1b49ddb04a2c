/*
 * Applies an unpacked intrusion rule update package to the database and to disk. update() unpacks
 * the package through SRUUnpacker. For HA imports it either skips (same version already stored) or
 * schedules an immediate rule update job when unpacking yields nothing. On forced updates it wipes
 * flowbits and non-overridden rules, then runs the classification, rule file, flowbit, policy and
 * variable processors in that order while the event rate is reduced. It then runs a finalize
 * script that moves files into place, records the new version and checksum in the version entity,
 * and prunes old package files; separate helpers compare Snort versions and measure how many
 * months separate two package dates.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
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
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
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

@Primary
@Component
public class SRUDBUpdateServiceImpl implements SRUDBUpdateService {

    private static Logger logger = LoggerFactory.getLogger(SRUDBUpdateService.class);
    /**
     * Passed through Utils.relocateFile and run under sudo by writeSRUFilesOnDisk.
     */
    private static String SRU_FINALIZE_SCRIPT = "/var/cisco/ngfwWebUi/bin/fdm-sru-finalize.sh";

    /**
     * Limit for the finalize script run: 30000 ms, i.e. 30 seconds.
     */
    private static Long SRU_FINALIZE_TIMEOUT_MSECS = 30000L;

    /**
     * Group 1 takes everything after "SRU_MD5SUM=" on the matching line, so a line
     * "SRU_MD5SUM=abc123" yields "abc123" as the stored checksum.
     */
    private static final Pattern SRU_MD5SUM_PATTERN = Pattern.compile("SRU_MD5SUM=(.*)");

    /**
     * Month gap at or above which isPackageTooOld reports a package as too old.
     */
    @Value("${sruImporter.thresholdForForce.months}")
    public Long forceUpdateThresholdMonths;

    /**
     * Scanned by deleteOldPackages after Utils.relocateFile, so the relocated path is the one
     * actually read.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    /**
     * Read by updateSRUVersionInDB only when it names a regular file; otherwise the stored
     * checksum becomes an empty string.
     */
    @Value("${sruMd5sumFile.location}")
    public String sruMd5sumFile;

    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    /**
     * Directory of files bundled for HA sync; stale "sru_working-" files are deleted from it after
     * each applied update.
     */
    @Value("${haSync.filesToBundle.location}")
    public String filesToBundleLocation;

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
    JobExecutionRepository jobExecutionRepository;

    @Autowired
    private RequiredPackagesDeployExporter requiredPackagesDeployExporter;

    @Autowired
    private NGFWEventBus eventBus;

    /**
     * The order is deliberate: rule rows are written before the UUID-to-id cache is built, caches
     * exist only inside the try and are cleared in finally, and files are moved before the version
     * is recorded, so a failure at any step leaves the previous version in the DB.
     */
    @Override
    public void update(SRUUpdateType updateType, File sruWorkingTgzForHASRUUpdate) throws NGFWApplicationException {
        logger.info("Updating Rule Update package by " + updateType.toString() );
        SRUUnpackerData sruUnpackerData;
        // For HA update types a null result means the package could not be unpacked and triggers
        // the fallback below.
        sruUnpackerData = sruUnpacker.unpackSRUPackage(sruWorkingTgzForHASRUUpdate, updateType);

        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE) || updateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            // With nothing to import, rules missing from the current group lose their version and
            // an immediate update job is queued; the method returns without touching files or the
            // stored version.
            if (sruUnpackerData == null) {
                // reset Rule Update version for rules that are not present in this new Rule Update rule group (its assumed someone else removed the
                // rules) will remain for history but not be available for custom policy, snort editing or overrides
                intrusionRuleService.resetRuleVersionsForDanglingRules();
                // schedule a rule update
                SRUUpdateImmediate sruUpdateImmediate = new SRUUpdateImmediate();
                sruUpdateImmediate.setName("Automatic Rule Update after HA Import");
                sruUpdateImmediate.setUser("system-user");
                sruUpdateImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
                try {
                    // A failure to create the job is only logged, so the caller still sees a
                    // normal return.
                    jobExecutionRepository.create(SRUUpdateImmediate.class, sruUpdateImmediate, new ServiceParam());
                } catch (JobExceptions.JobCreateException | JobExceptions.JobAlreadyExistsException e) {
                    logger.error("Failed to schedule a new SRU update immediate job", e);
                }
                logger.error("Unable to process HA Rule Update, starting external Rule Update task");
                return;
            }

            // Reads the single version entity by a fixed UUID, the same one updateSRUVersionInDB
            // later writes.
            SRUVersion sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001", new ServiceParam());

            // A matching stored version skips the whole import; a missing entity or missing
            // version lets the import proceed.
            if( sruVersionObj != null && sruVersionObj.getSruVersion() != null
                    && sruVersionObj.getSruVersion().equals(sruUnpackerData.getSruVersion()) ) {
                logger.info("Still using previously installed version of Rule Update, skipping HA Rule Update import, Rule Update version from the standby DB: " + sruVersionObj.getSruVersion()+
                            " and Rule Update version from Rule Update Unpacker Data: "+ sruUnpackerData.getSruVersion());
                return;
            }
            // reset Rule Update version for rules that are not present in this new Rule Update rule group (its assumed someone else removed the rules,
            // will remain for history but not be available for custom policy, snort editing or overrides)
            intrusionRuleService.resetRuleVersionsForDanglingRules();
        }

        // Forced types clear flowbits and non-overridden rules first, so the processors below
        // repopulate from an empty rule table except for overrides.
        if( updateType == SRUUpdateType.FORCED_UPGRADE || updateType == SRUUpdateType.HA_FORCED_SRU_UPDATE ) {
            intrusionRuleService.deleteAllFlowBits();
            // delete all not-overridden IntrusionRules to cleanly update IntrusionRules table, note rule overrides stay in place
            while( intrusionRuleService.deleteAllNonOverriddenIntrusionRules() ) {}
        }

        // Snapshot of existing rules shared by every directory pass and then by
        // deleteUnreferencedRules, which removes rules no longer referenced by any group.
        Map<String, IntrusionRuleInfo> ruleInfoSet = intrusionRuleService.populateRuleInfoSet(updateType);

        // Initialize ipsRuleClassification to object table cache and update these information in DB
        ipsRuleClassificationProcessor.processFiles(sruUnpackerData.getSruObjectDirectory(), updateType );
        try {
            // The reduced-rate event is paired with the normal-rate event in finally, so the rate
            // is restored whether processing succeeds or throws.
            eventBus.post("ngfw.event.rate.reducedDeployRate");
            logger.info("Posted event to reduce the event rate through NGFWEventBus");
            for (File sruDirectory : sruUnpackerData.getSruRuleDirectories()) {
                ruleFilesProcessor.processDirectory(sruDirectory, ruleInfoSet, updateType );
            }
            ruleFilesProcessor.deleteUnreferencedRules(ruleInfoSet);                         //some rules are no longer associated with groups, remove them from the DB
            // Built only after rules are written and unreferenced ones removed, so flowbit and
            // policy processing resolve ids against the final rule set.
            intrusionRuleUuidToIdCache.initCache();
            flowBitProcessor.processCache();
            policyFilesProcessor.processDirectory(sruUnpackerData.getSruObjectDirectory(), updateType );
            ipsVariablesProcessor.processVariables(sruUnpackerData.getSruObjectDirectory(), updateType );
        }
        catch(Exception e){
            // Rethrowing the same exception means none of the steps after the finally block (file
            // move, version update, cleanup) run on failure.
            logger.info("" + ExceptionUtils.getStackTrace(e));
            throw e;
        }
        finally{
            eventBus.post("ngfw.event.rate.normalEventRate");
            logger.info("Posted event to revert back the event rate after deploy through NGFWEventBus");
            // Both caches are emptied on every path so they never outlive a single update.
            flowBitProcessor.clearCache();
            intrusionRuleUuidToIdCache.clearCache();
        }

        // write the SRU files on disk
        writeSRUFilesOnDisk(sruUnpackerData.getModuleDirPath(), sruUnpackerData.getSruConfFile(), sruUnpackerData.getSruCompleteFile());
        // Reached only when the finalize script exited with 0, since writeSRUFilesOnDisk throws
        // otherwise.
        updateSRUVersionInDB(sruUnpackerData, updateType);
        // The new version string decides which package files are kept.
        deleteOldPackages(sruUnpackerData.getSruVersion());
        removeOldSruFilesFromHaPkgLocation();
        // Runs last, after the DB and disk already reflect the new package.
        sruUnpacker.pruneAndPackageSRUWorkingDir(sruUnpackerData, updateType);
    }

    /**
     * Runs the finalize script that moves the Rule Update files into place.
     */
    private void writeSRUFilesOnDisk(String moduleDir, String sruConfFile, String sruCompleteFile) {

        logger.info("moduleDir: " + moduleDir);
        logger.info("Rule Update ConfFile: " + sruConfFile);

        // Arguments are the module directory, conf file and complete marker file in that order;
        // every output line is logged before the exit code is checked.
        ProcessResponse response = processTaskHelper.executeWithTimeout(new String[] { "sudo", Utils.relocateFile(SRU_FINALIZE_SCRIPT), moduleDir, sruConfFile, sruCompleteFile }, SRU_FINALIZE_TIMEOUT_MSECS, true);
        for(String line: response.getResult()) {
            logger.info(line);
        }

        // Any non-zero exit aborts the update with the import error.
        if (0 != response.getExitCode()) {
            logger.error("Failed to move Rule Update files");
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    private void updateSRUVersionInDB(SRUUnpackerData sruUnpackerData, SRUUpdateType updateType) throws NGFWApplicationException {
        // Marks the save as an internal request with an empty user name.
        ServiceParam serviceParam = new ServiceParam().userName("");
        serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // get the existing SRUVersion object
        SRUVersion sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class,
            "00000003-0000-0000-0000-000000000001", serviceParam);

        // A missing entity aborts before any field is changed.
        if (null == sruVersionObj) {
            logger.error("Rule Update Version object not found");
            throw new ApplicationException("VAL.sruImportError");
        }

        // read the Rule Update MD5 checksum value from sru_md5sum.conf file
        String soFileChecksum = "";

        // Falls back to an empty checksum when the file is absent; a null read result is also
        // stored as "" below.
        File file = new File(sruMd5sumFile);
        if(file.isFile()) {
            soFileChecksum = NGFWFileUtils.readText(NGFWFileUtils.createFileReader(sruMd5sumFile, true), SRU_MD5SUM_PATTERN, 1);

        } else {
            logger.warn("sru_md5sum.conf file doesn't exist.");
        }

        sruVersionObj.setLspPackageName("");
        sruVersionObj.setSruVersion(sruUnpackerData.getSruVersion());
        sruVersionObj.setSoMd5Checksum(soFileChecksum == null ? "" : soFileChecksum);
        // Fresh installs leave the last-success date unset; every other type stamps the current
        // time.
        if( SRUUpdateType.FRESH_INSTALL != updateType ) {
            String lastSuccessSRUDate = DateUtils.getCurrentDateTimeString();
            logger.info("Marking Rule Update last successful update on " + lastSuccessSRUDate );
            sruVersionObj.setLastSuccessSRUDate(lastSuccessSRUDate);
        }
        sruVersionObj.setModulesVersion(sruUnpackerData.getModuleVersion());

        // HA updates are saved through the system-defined entity service, all other types through
        // the regular configuration service.
        if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE) ||
            updateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
            sysDefConfigEntityService.update(SRUVersion.class, sruVersionObj, serviceParam);
        } else {
            configurationEntityService.update(SRUVersion.class, sruVersionObj, serviceParam);
        }

        logger.info("Updated Rule Update Version object " + sruVersionObj + "with Rule Update version " + sruUnpackerData.getSruVersion() + "and modules version " + sruUnpackerData.getModuleVersion());
    }

    /**
     * removes sru packages that were already bundled and stored in HA package location when new Rule Update update is applied
     */
    private void removeOldSruFilesFromHaPkgLocation() {
        File haPkgDirectory = new File(Utils.relocateFile(filesToBundleLocation));
        String sruWorkingTgzFilename = requiredPackagesDeployExporter.getSruWorkingTarballName();
        String sruWorkingTgzMd5Filename = requiredPackagesDeployExporter.getSruWorkingMd5FileName();

        // Only the current tarball and its md5 file survive: with current tarball
        // "sru_working-B.tgz", a file "sru_working-A.tgz" is deleted, while files not starting
        // with "sru_working-" are never touched.
        if (haPkgDirectory.exists()) {
            for (File file : haPkgDirectory.listFiles()) {
                String filename = file.getName();
                if (filename.startsWith("sru_working-") && !filename.equals(sruWorkingTgzFilename) && !filename.equals(sruWorkingTgzMd5Filename)) {
                    logger.info("Deleting the file: " + file.getAbsoluteFile());
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    /**
     * True when the deployed version is missing, differs from the installed SNORT2 version, or
     * either read throws ApplicationException; false only when both versions are equal.
     */
    @Override
    public boolean isSnortUpdated() {

        RepositoryParam<?> param = new RepositoryParam<>();
        try {
            String installedSnortVersion = snortRepository.getInstalledSnortVersion(SnortRepository.SnortType.SNORT2);
            String deployedSnortVersion = snortRepository.getDeployedSnortVersion(param);
            if( deployedSnortVersion == null ) {
                return true; // return True if there is no Snort object in the DB
            }
            if (!deployedSnortVersion.equals(installedSnortVersion)) {
                return true;
            }
        }
        catch( ApplicationException e ) {
            return true; // return True if the Snort versions cannot be read
        }
        return false;
    }

    /**
     * Removes old Rule Update packages from local storage
     *
     * If the installed Rule Update package is present in local storage, every other
     * Rule Update package is deleted. If it is not present, only the last listed
     * package is kept.
     *
     * @param sruVersion String containing the installed Rule Update version
     */
    public void deleteOldPackages(String sruVersion) {
        // Delete All Rule Update packages but the last
        File SRUFolder = new File(Utils.relocateFile(SRUPackageDir));
        File lastAvailableSRU = null;
        boolean foundCurrentPackage = false;

        // Candidates are .tar or .sh names not starting with "lsp". Names containing sruVersion
        // mark the current package, and the others are held one at a time, deleting the held one
        // when another appears. E.g. listing [a.tar, cur.tar, b.tar] with version "cur": a is
        // held, cur is found, b replaces a (a deleted), then b is deleted below, leaving only
        // cur.tar.
        for (File sruPackageCandidate : SRUFolder.listFiles()) {
            if(!sruPackageCandidate.getName().startsWith("lsp") &&
                    (sruPackageCandidate.getName().endsWith(".tar") ||
                            sruPackageCandidate.getName().endsWith(".sh"))) {
                if (sruPackageCandidate.getName().contains(sruVersion))
                    foundCurrentPackage = true;
                else if (lastAvailableSRU == null) {
                    lastAvailableSRU = sruPackageCandidate;
                } else {
                    logger.info("Deleting old Rule Update package " + lastAvailableSRU.getName());
                    lastAvailableSRU.delete();
                    lastAvailableSRU = sruPackageCandidate;
                }
            }
        }
        // Found the installed package
        if( foundCurrentPackage && lastAvailableSRU != null ) {
            logger.info("Deleting old Rule Update package " + lastAvailableSRU.getName());
            lastAvailableSRU.delete();
        }
    }

    @Override
    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType) {
        return sruUnpacker.findNewestSRUPackage(sruVersion, sruUnpackerData, sruUpdateType);
    }

    public File findSRUPackage(String sruVersion) {
        return sruUnpacker.findSRUPackage(sruVersion);
    }

    /**
     * Group 1 is a four-digit year, group 2 the month and group 3 the day, e.g. "x-2023-05-10-001"
     * gives 2023, 05, 10; the whole string must match.
     */
    private static Pattern SRU_DATE_REGEX = Pattern.compile(".*(\\d{4})-(\\d+)-(\\d+)-.*");

    @Override
    public boolean isPackageTooOld(String dbVersion, String newFilename) {

        // A null stored version never counts as too old, while an undated new filename raises the
        // import error and an undated stored version counts as too old.
        if( dbVersion == null ) { return false; } // Running on a fresh system
        Matcher newDateMatch = SRU_DATE_REGEX.matcher(newFilename);
        if( newDateMatch.matches() == false ) {
            logger.error("Unable to find package name dates in " + newFilename );
            throw new ApplicationException("VAL.sruImportError");
        }

        Matcher oldDateMatch = SRU_DATE_REGEX.matcher(dbVersion);
        if( oldDateMatch.matches() == false ) {
            logger.error("Unable to find dates in sruVersion {}. Assuming package is old.", dbVersion);
            return true; // If I cannot find the dates, assume the package is old
        }

        // Days are ignored. E.g. stored 2022-11 and new 2023-02 give 12*1 + (2-11) = 3 months,
        // which is too old only if the threshold is 3 or less; a negative gap never is, for a
        // positive threshold.
        Integer deltaYear = Integer.valueOf(newDateMatch.group(1)) - Integer.valueOf(oldDateMatch.group(1));
        Integer deltaMonth = Integer.valueOf(newDateMatch.group(2)) - Integer.valueOf(oldDateMatch.group(2));
        Integer deltaMonths = 12*deltaYear + deltaMonth;
        logger.info("We are updating the package across " + deltaMonths + " months.");
        if( deltaMonths >= forceUpdateThresholdMonths ){
            return true;
        }
        return false;
    }
}
