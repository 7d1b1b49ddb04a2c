/*
 * Installs rule-update (LSP) packages into the local signature database and keeps intrusion
 * policies in step with the rules just installed. Public update entry points pick a package;
 * installLspPackage then checks its signature, unpacks it, records the SRU version, enables
 * deployment and prunes older package files. The update type decides whether policies are then
 * created, rebuilt or cleared of stale overrides. For in-place updates, cacheNtdDb first copies
 * the live database to a side file so a rules diff can be made after a successful install, and
 * removeOldNtdDb discards that copy on failure. download fetches a package, changes its ownership,
 * verifies it and copies it into the directory update reads from.
 */
package com.cisco.ngfw.onbox.lsp.service;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.Snort3CustomIpsSchemaManager;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.LSPDiffGenerator;
import com.cisco.ngfw.onbox.backend.services.NtdDbOperations;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.unpacker.LSPUnpacker;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.onbox.utils.LSPUtils;
import com.cisco.ngfw.onbox.utils.SignedFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Marked primary so this bean wins over any other LSPDBUpdateService bean when one is injected by
 * type.
 */
@Primary
@Component
public class LSPDBUpdateServiceImpl implements LSPDBUpdateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LSPDBUpdateServiceImpl.class);
    private ConfigurationEntityService configurationEntityService;
    private ConfigurationEntityRepository configurationEntityRepository;
    private LSPUnpacker lspUnpacker;
    private IntrusionPolicyUtils intrusionPolicyUtils;
    private LSPPackageDownload lspPackageDownload;
    private ProcessTaskHelper processTaskHelper;
    private NextDeploymentConfigurator deploymentConfigurator;
    private LSPDiffGenerator lspDiffGenerator;
    private Snort3CustomIpsSchemaManager snort3CustomIpsSchemaManager;
    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private SnortRepository snortRepository;
    private SignedFileUtils signedFileUtils;
    private LSPUtils lspUtils;

    /**
     * Directory of installable package files: update(LSPUpdateType) picks the newest one here, and
     * updateCleanUp prunes it.
     */
    @Value("${sru.packageDir}")
    private String sruPackageDir;

    /**
     * Directory of the live signature database, with dBFileName naming the file inside it; the
     * pre-install copy and its companion files are created in this same directory.
     */
    @Value("${snort3.signatures.db.destination}")
    private String dbDirectoryPath;

    @Value("${snort3.signatures.db.file}")
    private String dBFileName;

    /**
     * Directory download searches after downloadLspPackage returns; the newest package found here
     * is the one verified and copied.
     */
    @Value("${lsp.downloadDir}")
    private String downloadDir;

    /**
     * Name of the pre-install copy of the database; the -shm and -wal names below are companion
     * files that are deleted along with it.
     */
    private static final String OLD_DB = "ntd_old.db";
    private static final String OLD_DB_SHM = "ntd_old.db-shm";
    private static final String OLD_DB_WAL = "ntd_old.db-wal";

    /**
     * Value 300000, passed to executeWithTimeout for the chown step in download.
     */
    private static final long TIMEOUT = 300000L;

    /**
     * Format with two slots: the first takes the policy name and the second appends the policy's
     * own description.
     */
    private static final String AUTO_GENERATED_DESCRIPTION =
        "Automatically-created custom policy equivalent to \'%s - Cisco Talos\'. %s";

    @Autowired
    public LSPDBUpdateServiceImpl(LSPUnpacker lspUnpacker,
                                  IntrusionPolicyUtils intrusionPolicyUtils,
                                  ConfigurationEntityService configurationEntityService,
                                  ConfigurationEntityRepository configurationEntityRepository,
                                  NextDeploymentConfigurator deploymentConfigurator,
                                  Snort3CustomIpsSchemaManager snort3CustomIpsSchemaManager,
                                  IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                  SnortRepository snortRepository,
                                  LSPDiffGenerator lspDiffGenerator,
                                  LSPPackageDownload lspPackageDownload,
                                  ProcessTaskHelper processTaskHelper,
                                  SignedFileUtils signedFileUtils,
                                  LSPUtils lspUtils) {

        this.lspUnpacker = lspUnpacker;
        this.configurationEntityService = configurationEntityService;
        this.configurationEntityRepository = configurationEntityRepository;
        this.intrusionPolicyUtils = intrusionPolicyUtils;
        this.deploymentConfigurator = deploymentConfigurator;
        this.snort3CustomIpsSchemaManager = snort3CustomIpsSchemaManager;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.lspDiffGenerator = lspDiffGenerator;
        this.lspPackageDownload = lspPackageDownload;
        this.processTaskHelper = processTaskHelper;
        this.snortRepository = snortRepository;
        this.signedFileUtils = signedFileUtils;
        this.lspUtils = lspUtils;
    }

    @Override
    public void update(LSPUpdateType lspUpdateType) throws NGFWApplicationException {
        // Picks the newest package in sruPackageDir; if there is none, the update fails with
        // VAL.lspPackageNotExist before any table or database work starts.
        File lspTarWorkingPkg = lspUtils.findNewestLSPPackage(sruPackageDir);
        if (lspTarWorkingPkg == null) {
            LOGGER.error("VAL.lspPackageNotExist");
            throw new ApplicationException("VAL.lspPackageNotExist");
        }
        update(lspUpdateType, lspTarWorkingPkg);
    }

    @Override
    public void update(LSPUpdateType lspUpdateType, File lspPackageFileToInstall)
        throws NGFWApplicationException {
        // Each case prepares tables, installs with or without the newer-version check, then does
        // its own policy work; a type that matches no case returns without doing anything.
        switch (lspUpdateType) {
            // First install: the schema is created, the package is installed even if it isn't
            // newer, and base and user policies are created.
            case FRESH_INSTALL:
                snort3CustomIpsSchemaManager.initializeTablesAndIndices();
                this.installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                createPoliciesForSnort3();
                break;

            case VERSION_TOGGLE:
                // Tables are emptied after being created so the toggle refills them only from this
                // package; policies are then rebuilt by refreshPoliciesForSnort3 rather than
                // created.
                snort3CustomIpsSchemaManager.initializeTablesAndIndices();
                snort3CustomIpsSchemaManager.cleanTables();
                this.installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                refreshPoliciesForSnort3();
                break;

            case FORCE_INSTALL:
            case SNORT_UPGRADE: {
                // Snapshots the live database before install so the diff can compare old and new
                // rules; cacheNtdDb returns null if copying fails, which skips only the diff.
                File dbFile = new File(dbDirectoryPath, dBFileName);
                NtdDbOperations oldDbOperations = cacheNtdDb(dbFile);
                // Both versions are read before installLspPackage records the new SRU version; the
                // new one is parsed from the package file name.
                String oldSruVersion = lspUtils.getCurrentSRUVersion();
                String newSruVersion = LSPUtils
                    .getSruVersionFromLspPackageName(lspPackageFileToInstall.getName());

                // installSuccessful becomes true only after install, override pruning and policy
                // creation all finish. Any exception, VAL.updateSkipped included, leaves it false,
                // so the finally block deletes the snapshot while the exception keeps propagating.
                boolean installSuccessful = false;
                try {
                    this.installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                    this.dropInvalidOverrides();
                    this.createPoliciesForSnort3();
                    installSuccessful = true;
                } finally {
                    if (!installSuccessful) {
                        removeOldNtdDb();
                    }
                }

                // The diff runs only with a snapshot and a completed install; its errors are
                // logged, not thrown, so a diff failure never fails an update that is already
                // installed.
                if (oldDbOperations != null && installSuccessful) {
                    try {
                        lspDiffGenerator.findRulesDiff(oldDbOperations, dbFile,
                            oldSruVersion, newSruVersion, "00000003-0000-0000-0000-000000000001");
                    } catch (Exception e) {
                        LOGGER.error("Error: Failed to generate rules diff" + e);
                    }
                }
                break;
            }

            // Same flow as FORCE_INSTALL except that forceInstall is false, so a package that is
            // not newer than the installed one ends with VAL.updateSkipped.
            case LSP_UPDATE: {
                File dbFile = new File(dbDirectoryPath, dBFileName);
                NtdDbOperations oldDbOperations = cacheNtdDb(dbFile);
                String oldSruVersion = lspUtils.getCurrentSRUVersion();
                String newSruVersion = LSPUtils
                    .getSruVersionFromLspPackageName(lspPackageFileToInstall.getName());

                boolean installSuccessful = false;
                try {
                    this.installLspPackage(lspUpdateType, lspPackageFileToInstall, false);
                    this.dropInvalidOverrides();
                    this.createPoliciesForSnort3();
                    installSuccessful = true;
                } finally {
                    if (!installSuccessful) {
                        removeOldNtdDb();
                    }
                }

                if (oldDbOperations != null && installSuccessful) {
                    try {
                        lspDiffGenerator.findRulesDiff(oldDbOperations, dbFile,
                            oldSruVersion, newSruVersion, "00000003-0000-0000-0000-000000000001");
                    } catch (Exception e) {
                        LOGGER.error("Error: Failed to generate rules diff" + e);
                    }
                }
                break;
            }

            // Only the forced package install runs here, with no table setup, no policy work and
            // no diff.
            case HA_LSP_UPDATE:
                this.installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                break;
        }
    }

    @Override
    public void download() throws NGFWApplicationException {
        // Download failures are wrapped, so callers only ever see NGFWApplicationException.
        try {
            lspPackageDownload.downloadLspPackage();
        } catch (ApplicationException e) {
            throw new NGFWApplicationException(e);
        }
        // Searches downloadDir rather than sruPackageDir; finding no package there counts as a
        // failed download.
        File downloadPackage = lspUtils.findNewestLSPPackage(downloadDir);
        if (downloadPackage == null) {
            LOGGER.info("no lsp package found under download dir");
            throw new NGFWApplicationException(new ApplicationException("VAL.lspPackageNotExist"));
        }
        LOGGER.info("Changing the ownership of the downloaded package.");
        // Ownership is changed to www:www through sudo before the file is verified and copied.
        String[] chownCmd =
            new String[] { "/usr/bin/sudo", "/bin/chown", "www:www", downloadPackage.getAbsolutePath() };
        ProcessResponse response = processTaskHelper.executeWithTimeout(chownCmd, TIMEOUT, true);

        // A non-zero exit logs each output line of the command and aborts before the signature
        // check or the copy.
        if (response.getExitCode() != 0) {
            LOGGER.error("VAL.lspFilePermission");
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            throw new NGFWApplicationException(
                new ApplicationException("VAL.lspFilePermission", downloadPackage.getName()));
        }
        if (downloadPackage.canRead()) {
            // An invalid signature aborts here, before the package reaches sruPackageDir.
            if(!signedFileUtils.validateSignedFile(downloadPackage.getAbsolutePath())){
                LOGGER.error("Downloaded rule update package is not correctly signed");
                throw new NGFWApplicationException(new ApplicationException("VAL.lspPackageNotSigned"));
            }
        }

        LOGGER.info("Moving download package to /var/sf/SRU");
        File sruDest = new File(sruPackageDir);
        try {
            // A same-named file already in sruPackageDir is deleted first and the package is then
            // copied in; the file in downloadDir is copied, not moved, so it stays there.
            File destFile = new File(sruDest, downloadPackage.getName());
            if(destFile.exists()) {
                LOGGER.info(String.format("File with same name[%s] have been found in /var/sf/SRU, replace the file.", destFile.getName()));
                FileUtils.deleteQuietly(destFile);
            }
            FileUtils.copyFileToDirectory(downloadPackage, sruDest);
        } catch (IOException e) {
            // Copy failures surface as VAL.cloudUpdateFailed with a fixed message.
            LOGGER.error("Failed moving the downloaded package, snort package might not exist");
            throw new NGFWApplicationException(new ApplicationException("VAL.cloudUpdateFailed",
                "Failed moving the downloaded package, snort package might not exist"));
        }

    }

    @Override
    public void updateCleanUp() {

        // Get the latest version from DB
        SRUVersion sruVersionObj = configurationEntityRepository
                .getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());

        // If the version is null, nothing is deleted, because the condition below requires it to
        // be non-null.
        String currentSruVersion = sruVersionObj.getSruVersion();

        // Get old release from folder SRU and delete them
        File sruFolder = new File(sruPackageDir);

        // requireNonNull throws NullPointerException when sruPackageDir can't be listed, which
        // ends the cleanup.
        for(File file : Objects.requireNonNull(sruFolder.listFiles())) {

            String fileName = file.getName();
            // Deletes only lsp*.tar files whose names don't contain the current version as a
            // substring. For example, with version V, lsp-V.tar stays, lsp-W.tar is deleted, and
            // files of other types are never touched.
            if(currentSruVersion != null && !fileName.contains(currentSruVersion)
                    && fileName.startsWith("lsp") && fileName.endsWith(".tar")) {

                LOGGER.info(String.format("Update clean Up: Deleting file: %s", file.getName()));
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Installs when forced or when the package is newer than the installed one; otherwise it
     * throws VAL.updateSkipped and touches nothing.
     */
    private void installLspPackage(LSPUpdateType lspUpdateType, File lspTarWorkingPkg, boolean forceInstall) throws NGFWApplicationException {
        if (forceInstall || lspUtils.isLspPackageNewer(lspTarWorkingPkg)) {
            if (!signedFileUtils.validateSignedFile(lspTarWorkingPkg.getAbsolutePath())) {
                LOGGER.error("rule update package is not correctly signed");
                // Unsigned packages are deleted from disk except for VERSION_TOGGLE and
                // FRESH_INSTALL, which keep the file; every type then fails with
                // VAL.lspPackageNotSigned.
                if (!(lspUpdateType.equals(LSPUpdateType.VERSION_TOGGLE) || lspUpdateType.equals(LSPUpdateType.FRESH_INSTALL))) {
                    LOGGER.error("Delete unsigned file: " + lspTarWorkingPkg.getName());
                    FileUtils.deleteQuietly(lspTarWorkingPkg);
                }
                throw new ValidationException(new MessageData("VAL.lspPackageNotSigned"));
            } else {
                // Steps run in this order: unpack, copy to the deploy directory, record the
                // version from the unpacked path, enable deployment, then prune older package
                // files.
                File lspPkg = lspUnpacker.unpackLSPPackage(lspTarWorkingPkg);
                lspUnpacker.copyPkgToDeployPackagesDirectory(lspPkg);
                lspUtils.updateSRUVersion(lspPkg.getPath(), lspUpdateType);
                deploymentConfigurator.enableSnortDeployment();
                this.updateCleanUp();
            }
        } else {
            throw new ValidationException("VAL.updateSkipped");
        }
    }

    /**
     * Called after install in FORCE_INSTALL, SNORT_UPGRADE and LSP_UPDATE, before
     * createPoliciesForSnort3. Rule overrides and rule-group overrides are handled independently,
     * each with its own save and re-export.
     */
    private void dropInvalidOverrides() {
        /**
         * Step 1 : Find all the user defined policies
         * Step 2 : For each s3 policy, get all the existing rule override invocations
         * Step 3 : Get the rule uuids which are valid for the policy from new db
         * Step 4 : Compare rule exists in new db and override exists
         *            if rule doesn't exist in newDB, and rule is overridden, drop rules
         *            else compare state of rule in new db and old db
         *            	  if the state is not same, create override to keep rule in user set defined state
         *            	  if state is same, drop override rule from policy
         * Step 5 : Re-export and update
         */
        EntityList<IntrusionPolicy> intrusionPolicies = intrusionPolicyRepositorySnort3.getAll(IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam());

        for(IntrusionPolicy policy : intrusionPolicies.getEntities()) {

            // Get the overridden signatures(rules) and rule groups
            // Ensure that, rules, which have been disabled by users
            // continue to remain disabled after the policy update
            Map<String, IntrusionRuleState> existingRuleOverrides = policy.getOverridenSignatures();

            if (MapUtils.isNotEmpty(existingRuleOverrides)) {
                Map<String, IntrusionRuleState> validOverrides = new HashMap<>();

                // For all the rule uuids in the override list, get the rules whose rule uuid (gid+sid) is the same as one found in the override list
                // and put them in a map against their default rule state
                Map<String, IntrusionRuleState> validRules =
                        intrusionPolicyRepositorySnort3.getRuleUuidToDefaultStateMap(policy.getUuid(), existingRuleOverrides.keySet());

                // Keep only overrides whose state differs from the new default state; overrides of rules
                // that no longer exist in the new db are dropped
                boolean doWeNeedToReExportRules = false;
                // Worked example: overrides {r1:A, r2:B, r3:A} with new defaults {r1:A, r2:A},
                // where r3 is gone, give validOverrides {r2:B}. Because r1 matched its default,
                // the flag is set, and r1 and r3 both leave the saved map.
                IntrusionRuleState overrideState = null;
                for (Map.Entry<String, IntrusionRuleState> entry : validRules.entrySet()) {
                    overrideState = existingRuleOverrides.get(entry.getKey());
                    if (!overrideState.equals(entry.getValue())){
                        validOverrides.put(entry.getKey(), overrideState);
                    } else {
                        doWeNeedToReExportRules = true;
                    }
                }
                // If none of the overridden rules are present in the new db, validRules will be empty
                if (MapUtils.isEmpty(validRules)) {
                    doWeNeedToReExportRules = true;
                }

                // The map is saved only when the flag is set. If every surviving rule still
                // differs from its default, nothing is rewritten, so overrides for rules missing
                // from the new db also stay.
                if(doWeNeedToReExportRules) {
                    // Update the policy with the valid overrides
                    policy.setOverridenSignatures(validOverrides);
                    // The entity returned by update replaces policy, so the rule-group pass below
                    // and the re-export both work on the saved version.
                    policy = configurationEntityRepository.update(IntrusionPolicy.class, policy, RepositoryParam.internal());
                    // For this policy, export all the overrides present in the updated map
                    intrusionPolicyRepositorySnort3.reExportAllRuleOverridesForPolicy(policy);
                }
            }

            // Rule-group overrides follow the same rule as rule overrides, but compare security
            // levels against the new defaults.
            Map<String, SecurityLevel> existingRuleGroupOverrides = policy.getOverridenRuleGroups();

            if(MapUtils.isNotEmpty(existingRuleGroupOverrides)) {
                Map<String, SecurityLevel> validRuleGroupOverrides = new HashMap<>();

                // For all the rule group uuids in the override list, get the rule groups whose rule group uuid is the same as one found in the override list
                // and put them in a map against their default security levels
                Map<String, SecurityLevel> validRuleGroups =
                        intrusionPolicyRepositorySnort3.getRuleGroupUuidToDefaultSecLvlMap(policy.getUuid(), existingRuleGroupOverrides.keySet());

                boolean doWeNeedToReExportRuleGroups = false;
                SecurityLevel overrideSecLvl = null;
                // Find rule groups with an override security level, which is also present in the new db
                for(Map.Entry<String, SecurityLevel> entry : validRuleGroups.entrySet()){
                    overrideSecLvl = existingRuleGroupOverrides.get(entry.getKey());
                    if (!overrideSecLvl.equals(entry.getValue())){
                        validRuleGroupOverrides.put(entry.getKey(), overrideSecLvl);
                    } else{
                        doWeNeedToReExportRuleGroups = true;
                    }
                }
                // If none of the overridden rule groups are present in the new db, validRuleGroups will be empty
                if(MapUtils.isEmpty(validRuleGroups)) {
                    doWeNeedToReExportRuleGroups = true;
                }

                // Saves and then re-exports, as in the rule pass; the policy saved here already
                // carries any rule-override changes.
                if(doWeNeedToReExportRuleGroups) {
                    policy.setOverridenRuleGroups(validRuleGroupOverrides);
                    policy = configurationEntityRepository.update(IntrusionPolicy.class, policy, RepositoryParam.internal());
                    intrusionPolicyRepositorySnort3.reExportAllRuleGroupOverridesForPolicy(policy);
                }

            }
        }
    }

    @Override
    public boolean isSnort3Updated() {
        // Returns true when nothing has been deployed yet or when the installed and deployed
        // versions differ, ignoring case. For example, installed "3.1" and deployed "3.1" give
        // false, and a null deployed version gives true whatever is installed.
        String installedSnortVersion = snortRepository.getInstalledSnortVersion(SnortRepository.SnortType.SNORT3);
        String deployedSnortVersion = snortRepository.getDeployedSnortVersion(RepositoryParam.internal());

        if (deployedSnortVersion == null) {
            return true;
        }
        return !StringUtils.equalsIgnoreCase(installedSnortVersion, deployedSnortVersion);
    }

    /**
     * Makes sure each policy shipped in the package has a system-defined base policy and, for all
     * but one uuid, an editable user policy derived from it.
     */
    private void createPoliciesForSnort3() throws NGFWApplicationException {

        List<IntrusionPolicy> lspPolicies = intrusionPolicyRepositorySnort3.getAllPoliciesFromLSP();
        ServiceParam serviceParam = new ServiceParam()
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        String policyName;
        String policyDesc;
        String policyId;
        String policyNameTalos;

        for (IntrusionPolicy lspPolicy : lspPolicies) {
            policyName = lspPolicy.getName();
            policyDesc = lspPolicy.getDescription();
            policyId = lspPolicy.getUuid();
            // The stored base name is the package name plus a fixed suffix, while the user policy
            // keeps the bare name.
            policyNameTalos = policyName + " - Cisco Talos";

            // If the intrusion policy that has same ID as the one in DB, then update the intrusion policy name and description
            IntrusionPolicy existingBasePolicy = configurationEntityService.getObjectByUuid(IntrusionPolicy.class, policyId, serviceParam);
            // A base policy already stored under the package uuid is only renamed and
            // re-described, with no user policy created, so running this after each update doesn't
            // duplicate policies.
            if (null != existingBasePolicy) {
                existingBasePolicy.setName(policyNameTalos);
                existingBasePolicy.setDescription(policyDesc);
                intrusionPolicyRepositorySnort3.update(existingBasePolicy, serviceParam);
                continue;
            }

            LOGGER.info("creating system defined base policy for " + policyName);
            // The new base keeps the package uuid, so the lookup above finds it on the next run.
            IntrusionPolicy basePolicy = populatePolicyWithParams(policyId, policyNameTalos, policyDesc, true, null);

            basePolicy = intrusionPolicyRepositorySnort3.create(basePolicy, serviceParam);
            // The policy with this hard-coded uuid gets only a base policy and no user policy.
            if (policyId.equalsIgnoreCase("ba8dc24f-f2a4-53dc-86b3-5252e5682579")) {
                continue;
            }

            LOGGER.info("creating empty user policy for policy: " + policyName);
            // A null uuid leaves the id to be assigned on create; the base reference and the
            // generated description tie it to the base policy.
            IntrusionPolicy userPolicy = populatePolicyWithParams(null, policyName, policyDesc, false, basePolicy);
            configurationEntityService.create(IntrusionPolicy.class, userPolicy, serviceParam);
        }
    }

    /**
     * Rebuilds policies after a version toggle. The policy named "No Rules Active" is deleted if
     * present, then each package policy gets a new base policy plus either a fresh user policy or
     * a repurposed existing policy.
     */
    private void refreshPoliciesForSnort3() throws NGFWApplicationException {
        List<IntrusionPolicy> lspPolicies = intrusionPolicyRepositorySnort3.getAllPoliciesFromLSP();
        ServiceParam serviceParam = new ServiceParam()
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        IntrusionPolicy nra = configurationEntityRepository
            .getObjectByName(IntrusionPolicy.class, "No Rules Active", RepositoryParam.internal());
        if (nra != null) {
            configurationEntityService.delete(IntrusionPolicy.class, nra.getUuid(), serviceParam);
        }
        String policyName;
        String policyDesc;
        String policyId;
        String snort2PolicyName;
        for (IntrusionPolicy lspPolicy : lspPolicies) {
            policyName = lspPolicy.getName();
            policyDesc = lspPolicy.getDescription();
            policyId = lspPolicy.getUuid();
            LOGGER.info("toggling policy: " + policyName);
            IntrusionPolicy basePolicy =
                populatePolicyWithParams(policyId, policyName + " - Cisco Talos", policyDesc, true, null);
            // Unlike createPoliciesForSnort3, there is no existence check before create; in
            // VERSION_TOGGLE this runs after cleanTables.
            basePolicy = intrusionPolicyRepositorySnort3.create(basePolicy, serviceParam);
            if (policyId.equalsIgnoreCase("ba8dc24f-f2a4-53dc-86b3-5252e5682579")) {
                continue;
            }
            // The counterpart policy name comes from a name-slug map keyed by the package uuid; a
            // null name, or no policy with that name, leads to creating a new user policy instead.
            snort2PolicyName = intrusionPolicyRepositorySnort3.getS2IpsNameFromS3UuidUsingNameSlugMap(policyId);
            IntrusionPolicy snort2Policy = snort2PolicyName == null ? null
                : intrusionPolicyRepositorySnort3.getObjectByName(
                    snort2PolicyName, RepositoryParam.internal());
            if (snort2Policy == null) {
                IntrusionPolicy newCustomPolicy =
                    populatePolicyWithParams(null, policyName, policyDesc, false, basePolicy);
                configurationEntityService.create(IntrusionPolicy.class, newCustomPolicy, serviceParam);
            } else {
                // The existing policy is taken over: renamed to the bare package name, given the
                // generated description, attached to the new base, and its SRU policy link
                // cleared.
                snort2Policy.setName(policyName);
                snort2Policy.setDescription(
                    String.format(AUTO_GENERATED_DESCRIPTION, policyName, policyDesc));
                snort2Policy.setBasePolicy(basePolicy);
                // Make sure sru intrusion policy is null when we boot from snort 2 to snort 3.
                snort2Policy.setSRUIntrusionPolicy(null);
                configurationEntityService.update(IntrusionPolicy.class, snort2Policy, serviceParam);
            }
        }
    }

    /**
     * Builds an unsaved policy. A non-null basePolicy marks it as derived, and desc is then
     * wrapped with name in AUTO_GENERATED_DESCRIPTION; otherwise desc is used as it is.
     */
    private IntrusionPolicy populatePolicyWithParams(String uuid, String name, String desc,
        boolean systemDefined, IntrusionPolicy basePolicy) {

        IntrusionPolicy policy = new IntrusionPolicy();
        policy.setUuid(uuid);
        policy.setName(name);
        if (basePolicy != null) {
            policy.setDescription(String.format(AUTO_GENERATED_DESCRIPTION, name, desc));
        } else {
            policy.setDescription(desc);
        }
        policy.setIsSystemDefined(systemDefined);
        policy.setBasePolicy(basePolicy);

        return policy;
    }

    /**
     * Copies the live database to ntd_old.db for the post-install diff; any stale copy is removed
     * first, so the restore starts from an empty file.
     */
    private NtdDbOperations cacheNtdDb(File ntdDbFile) {
        String dbPath = String.join(File.separator, dbDirectoryPath, OLD_DB);
        File ntdDbOldFile = new File(dbPath);
        removeOldNtdDb();

        try {
            ntdDbOldFile.createNewFile();

            NtdDbOperations oldDbOperations = new NtdDbOperations(dbDirectoryPath, OLD_DB);
            // restoreDbFromAnotherDb fills the new file from the live database's absolute path.
            oldDbOperations.restoreDbFromAnotherDb(ntdDbFile.getAbsolutePath());
            return oldDbOperations;
        } catch (ApplicationException | IOException e) {
            // Failures are only logged; the null returned below means there is no snapshot, and
            // callers then skip the diff.
            LOGGER.error("Error: " + e);
        }

        return null;
    }

    /**
     * Deletes the snapshot together with its -shm and -wal companions, but only when the main file
     * exists; companions left without it are not touched.
     */
    private void removeOldNtdDb() {
        String dbPath = String.join(File.separator, dbDirectoryPath, OLD_DB);
        File ntdDbOldFile = new File(dbPath);
        if (ntdDbOldFile.exists()) {
            String dbShmPath = String.join(File.separator, dbDirectoryPath, OLD_DB_SHM);
            String dbWalPath = String.join(File.separator, dbDirectoryPath, OLD_DB_WAL);
            File ntdDbOldShmFile = new File(dbShmPath);
            File ntdDbOldWalFile = new File(dbWalPath);

            FileUtils.deleteQuietly(ntdDbOldFile);
            FileUtils.deleteQuietly(ntdDbOldShmFile);
            FileUtils.deleteQuietly(ntdDbOldWalFile);
        }
    }

}
