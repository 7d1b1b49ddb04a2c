/*
 * Installs signed rule update packages (the `lsp*.tar` files) into the rule database and keeps
 * intrusion policies consistent with the new rules. `update` picks a path for each update type.
 * `installLspPackage` checks the version and the signature, unpacks and copies the package,
 * records the new SRU version, then enables deployment and prunes old packages. For
 * `FORCE_INSTALL`, `SNORT_UPGRADE` and `LSP_UPDATE`, it first snapshots the live database into
 * `ntd_old.db` and collects overridden rule UUIDs with their gid:sid. After the install it remaps
 * and prunes those overrides and diffs old against new. `download` fetches a package, fixes its
 * ownership, checks its signature and copies it into the SRU directory.
 */
package com.cisco.ngfw.onbox.lsp.service;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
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
import com.google.common.collect.BiMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class LSPDBUpdateServiceImpl implements LSPDBUpdateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LSPDBUpdateServiceImpl.class);
    /**
     * Each collaborator is set once by the constructor and never reassigned.
     * `configurationEntityService` and `configurationEntityRepository` handle generic entity
     * create, update, delete and lookup, while `intrusionPolicyRepositorySnort3` answers the
     * rule-level queries used to remap overrides.
     */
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
     * `update()` searches this directory for the newest package, `download` copies packages into
     * it, and `updateCleanUp` prunes it.
     */
    @Value("${sru.packageDir}")
    private String sruPackageDir;
    /**
     * `dbDirectoryPath` plus `dBFileName` give the live rule database file. The snapshot
     * `ntd_old.db` and its companion files are kept in this same directory.
     */
    @Value("${snort3.signatures.db.destination}")
    private String dbDirectoryPath;
    @Value("${snort3.signatures.db.file}")
    private String dBFileName;
    /**
     * `download` looks here for the package that `lspPackageDownload` has just fetched.
     */
    @Value("${lsp.downloadDir}")
    private String downloadDir;

    /**
     * This snapshot of the pre-install database is what `findRulesDiff` compares against.
     * `removeOldNtdDb` deletes the `-shm` and `-wal` files together with it.
     */
    private static final String OLD_DB = "ntd_old.db";
    private static final String OLD_DB_SHM = "ntd_old.db-shm";
    private static final String OLD_DB_WAL = "ntd_old.db-wal";
    /**
     * Passed to `executeWithTimeout` to bound the `chown` command run by `download`.
     */
    private static final long TIMEOUT = 300000L;
    /**
     * The first `%s` takes the policy name and the second the original description. For name
     * "Balanced" and description "D", the result reads "...equivalent to 'Balanced - ...'. D".
     */
    private static final String AUTO_GENERATED_DESCRIPTION = "Automatically-created custom policy equivalent to '%s - Cisco Talos'. %s";

    @Autowired
    public LSPDBUpdateServiceImpl(LSPUnpacker lspUnpacker, IntrusionPolicyUtils intrusionPolicyUtils,
            ConfigurationEntityService configurationEntityService,
            ConfigurationEntityRepository configurationEntityRepository, NextDeploymentConfigurator deploymentConfigurator,
            Snort3CustomIpsSchemaManager snort3CustomIpsSchemaManager, IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
            SnortRepository snortRepository, LSPDiffGenerator lspDiffGenerator, LSPPackageDownload lspPackageDownload,
            ProcessTaskHelper processTaskHelper, SignedFileUtils signedFileUtils, LSPUtils lspUtils) {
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
        // Picks whichever package `findNewestLSPPackage` reports as newest in `sruPackageDir`. If
        // there is none, it fails with `VAL.lspPackageNotExist` before anything is changed.
        File lspTarWorkingPkg = lspUtils.findNewestLSPPackage(sruPackageDir);
        if (lspTarWorkingPkg == null) {
            LOGGER.error("VAL.lspPackageNotExist");
            throw new ApplicationException("VAL.lspPackageNotExist", new String[0]);
        }
        update(lspUpdateType, lspTarWorkingPkg);
    }

    @Override
    public void update(LSPUpdateType lspUpdateType, File lspPackageFileToInstall) throws NGFWApplicationException {
        // The log call dereferences the file, so a null package fails here with a
        // `NullPointerException` before any step runs.
        LOGGER.info("LSPUpdate started with update type = {} and lsp file location of {}",
                lspUpdateType.toString(),
                lspPackageFileToInstall.getAbsolutePath());
        // Only `LSP_UPDATE` passes `forceInstall` false. Every other handled type installs
        // regardless of the package version. An unlisted type installs nothing but still refreshes
        // the lookup caches at the end.
        switch (lspUpdateType) {
            case FRESH_INSTALL:
                // The schema is prepared before the package is installed.
                // `createPoliciesForSnort3` then builds base and user policies from the policies
                // the newly installed package provides.
                snort3CustomIpsSchemaManager.initializeTablesAndIndices();
                //Forced install: the package lsp version is not compared
                installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                createPoliciesForSnort3();
                break;
            case VERSION_TOGGLE:
                snort3CustomIpsSchemaManager.initializeTablesAndIndices();
                // Version toggle also clears the tables before installing.
                // `refreshPoliciesForSnort3` then re-points existing policies, matched by name, at
                // freshly created base policies instead of creating duplicates.
                snort3CustomIpsSchemaManager.cleanTables();
                installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                refreshPoliciesForSnort3();
                break;
            // Shares one body with `SNORT_UPGRADE`. It matches the `LSP_UPDATE` path except that
            // the install is forced.
            case FORCE_INSTALL:
            case SNORT_UPGRADE:
                File dbFile = new File(dbDirectoryPath, dBFileName);
                // The snapshot must be taken before `installLspPackage` replaces the live
                // database, because the diff compares old against new. A null result means the
                // snapshot failed; that only skips the diff and does not stop the install.
                NtdDbOperations oldDbOperations = cacheNtdDb(dbFile);
                // Read before the install, because `installLspPackage` records the new version
                // through `updateSRUVersion`.
                String oldSruVersion = lspUtils.getCurrentSRUVersion();
                String newSruVersion = LSPUtils.getSruVersionFromLspPackageName(lspPackageFileToInstall.getName());
                // Overridden UUIDs are resolved to gid:sid while the old rules are still in the
                // database. After the install, `refreshPolicyOverride` translates them through the
                // rule mapping table.
                BiMap<String, String> overriddenRulesUuidToGidSid = getOverriddenRulesUuidsToGidSidsBiMap();
                boolean installSuccessful = false;
                try {
                    installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                    refreshPolicyOverride(overriddenRulesUuidToGidSid);
                    installSuccessful = true;
                } finally {
                    if (!installSuccessful) {
                        removeOldNtdDb();
                    }
                }
                // The diff runs only after a successful install. A diff failure is only logged, so
                // a finished install is not reported as failed. On success the snapshot stays on
                // disk until the next `cacheNtdDb` call deletes it.
                if (oldDbOperations != null && installSuccessful) {
                    try {
                        // The same UUID that `updateCleanUp` uses to load the `SRUVersion` entity.
                        lspDiffGenerator.findRulesDiff(oldDbOperations, dbFile, oldSruVersion, newSruVersion,
                                "00000003-0000-0000-0000-000000000001");
                    } catch (Exception e) {
                        LOGGER.error("Error: Failed to generate rules diff" + e);
                    }
                }
                break;
            case LSP_UPDATE:
                // Same steps as `FORCE_INSTALL`, but not forced. A package that
                // `isLspPackageNewer` rejects raises `VAL.updateSkipped`, and the `finally` block
                // then removes the snapshot.
                dbFile = new File(dbDirectoryPath, dBFileName);
                oldDbOperations = cacheNtdDb(dbFile);
                oldSruVersion = lspUtils.getCurrentSRUVersion();
                newSruVersion = LSPUtils.getSruVersionFromLspPackageName(lspPackageFileToInstall.getName());
                overriddenRulesUuidToGidSid = getOverriddenRulesUuidsToGidSidsBiMap();
                installSuccessful = false;
                try {
                    installLspPackage(lspUpdateType, lspPackageFileToInstall, false);
                    refreshPolicyOverride(overriddenRulesUuidToGidSid);
                    installSuccessful = true;
                } finally {
                    if (!installSuccessful) {
                        removeOldNtdDb();
                    }
                }
                if (oldDbOperations != null && installSuccessful) {
                    try {
                        lspDiffGenerator.findRulesDiff(oldDbOperations, dbFile, oldSruVersion, newSruVersion,
                                "00000003-0000-0000-0000-000000000001");
                    } catch (Exception e) {
                        LOGGER.error("Error: Failed to generate rules diff" + e);
                    }
                }
                break;
            case HA_LSP_UPDATE:
                // HA path: a forced install only, with no snapshot, no override remapping and no
                // diff.
                installLspPackage(lspUpdateType, lspPackageFileToInstall, true);
                break;
            default:
                break;
        }
        // Reached for every type once no exception has been thrown. It rebuilds the cached
        // action-number lookup and rule class types from the newly installed data.
        intrusionPolicyUtils.refreshIpsActionNumberLookupMap();
        intrusionPolicyUtils.refreshRuleClassTypes();
    }

    @Override
    public void download() throws NGFWApplicationException {
        try {
            lspPackageDownload.downloadLspPackage();
        } catch (ApplicationException ae) {
            // Download failures come wrapped as `NGFWApplicationException` to match the method's
            // declared exception.
            throw new NGFWApplicationException(ae);
        }

        // The package to move is whichever `findNewestLSPPackage` reports as newest in
        // `downloadDir`.
        File downloadPackage = lspUtils.findNewestLSPPackage(downloadDir);
        if (downloadPackage == null) {
            LOGGER.info("no lsp package found under download dir");
            throw new NGFWApplicationException(new ApplicationException("VAL.lspPackageNotExist", new String[0]));
        }
        LOGGER.info("Changing the ownership of the downloaded package.");
        // Runs `chown` through `sudo` so that `www:www` owns the file. On a nonzero exit, every
        // output line is logged and the error carries the package file name.
        String[] chownCmd = {"/usr/bin/sudo", "/bin/chown", "www:www", downloadPackage.getAbsolutePath()};
        ProcessResponse response = processTaskHelper.executeWithTimeout(chownCmd, TIMEOUT, true);
        if (response.getExitCode() != 0) {
            LOGGER.error("VAL.lspFilePermission");
            for (String line : response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
            throw new NGFWApplicationException(new ApplicationException("VAL.lspFilePermission", new String[]{downloadPackage.getName()}));
        }
        if (downloadPackage.canRead()) {
            // A readable package that fails signature validation is rejected before it is copied
            // into `sruPackageDir`.
            if (!signedFileUtils.validateSignedFile(downloadPackage.getAbsolutePath())) {
                LOGGER.error("Downloaded rule update package is not correctly signed");
                throw new NGFWApplicationException(new ApplicationException("VAL.lspPackageNotSigned", new String[0]));
            }
        }
        LOGGER.info("Moving download package to /var/sf/SRU");
        File sruDest = new File(sruPackageDir);
        try {
            // An existing file with the same name is deleted first. `copyFileToDirectory` then
            // copies the package, so the original stays in `downloadDir`.
            File destFile = new File(sruDest, downloadPackage.getName());
            if (destFile.exists()) {
                LOGGER.info(String.format("File with same name[%s] have been found in /var/sf/SRU, replace the file.", destFile.getName()));
                FileUtils.deleteQuietly(destFile);
            }
            FileUtils.copyFileToDirectory(downloadPackage, sruDest);
        } catch (IOException e) {
            LOGGER.error("Failed moving the downloaded package, snort package might not exist");
            throw new NGFWApplicationException(new ApplicationException("VAL.cloudUpdateFailed",
                    new String[]{"Failed moving the downloaded package, snort package might not exist"}));
        }
    }

    /*
        remove every lsp file from SRU package directory except the file associated with the currently running lsp version
     */
    @Override
    public void updateCleanUp() {
        // The current version comes from the `SRUVersion` entity. A file is deleted only if its
        // name starts with "lsp", ends with ".tar" and does not contain that version. With version
        // "abc": `lsp-abc.tar` is kept, `lsp-xyz.tar` is deleted, and `notes.txt` is kept.
        SRUVersion sruVersionObj = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001",
                RepositoryParam.internal());
        // A null version string deletes nothing, because the first condition in the loop fails for
        // every file.
        String currentSruVersion = sruVersionObj.getSruVersion();
        File sruFolder = new File(sruPackageDir);
        // `listFiles` returns null when the path is missing or not a directory. `requireNonNull`
        // then throws a `NullPointerException` instead of looping.
        for (File file: Objects.requireNonNull(sruFolder.listFiles())) {
            String fileName = file.getName();
            if (currentSruVersion != null &&
                    !fileName.contains(currentSruVersion) &&
                    fileName.startsWith("lsp") &&
                    fileName.endsWith(".tar")) {
                LOGGER.info(String.format("Update clean Up: Deleting file: %s", file.getName()));
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Proceeds only if the install is forced or the package is newer than the installed one, and
     * then only if the signature is valid. Unpacking, copying to the deploy directory and
     * recording the SRU version all happen inside the `try`, so the working directory is cleaned
     * up whatever the outcome. Deployment enabling and package cleanup run only after all of that
     * succeeds.
     */
    private void installLspPackage(LSPUpdateType lspUpdateType,
                                   File lspTarWorkingPkg, boolean forceInstall) throws NGFWApplicationException {

        if (forceInstall || lspUtils.isLspPackageNewer(lspTarWorkingPkg)) {
            if (signedFileUtils.validateSignedFile(lspTarWorkingPkg.getAbsolutePath())) {
                try {
                    File lspPkg = lspUnpacker.unpackLSPPackage(lspTarWorkingPkg, lspUpdateType);
                    lspUnpacker.copyPkgToDeployPackagesDirectory(lspPkg);
                    // The version is recorded after the copy, so `updateCleanUp` below keeps the
                    // package matching the version just installed.
                    lspUtils.updateSRUVersion(lspPkg.getPath(), lspUpdateType);
                } catch (NGFWApplicationException e) {
                    throw e;
                } finally {
                    // Runs on success and on failure, so the unpack working directory never
                    // outlives this call.
                    lspUnpacker.cleanupLSPWorkingDir();
                }
            } else {
                LOGGER.error("rule update package is not correctly signed");
                //For VERSION_TOGGLE and FRESH_INSTALL the package file is kept
                if (!lspUpdateType.equals(LSPUpdateType.VERSION_TOGGLE) &&
                        !lspUpdateType.equals(LSPUpdateType.FRESH_INSTALL)) {
                    LOGGER.error("Delete unsigned file: " + lspTarWorkingPkg.getName());
                    FileUtils.deleteQuietly(lspTarWorkingPkg);
                }
                throw new ValidationException(new MessageData("VAL.lspPackageNotSigned", new String[0]));
            }
        } else {
            // A package that is neither forced nor newer leaves everything untouched and reports
            // `VAL.updateSkipped`.
            throw new ValidationException("VAL.updateSkipped", new String[0]);
        }

        // Reached only after a successful, signed install.
        deploymentConfigurator.enableSnortDeployment();

        // Runs after `updateSRUVersion`, so the package kept is the one just installed.
        updateCleanUp();
    }

    /**
     * The input maps each pre-install overridden rule UUID to its old gid:sid. The mapping table
     * gives, for each old gid:sid, the list of new gid:sids, which are then resolved to new UUIDs.
     * Each non-system policy with overrides is remapped, then pruned, and saved and re-exported
     * only if either step changed it.
     */
    public void refreshPolicyOverride(BiMap<String, String> uuidToGidSidOldNTD)
            throws NGFWApplicationException {

        // `inverse().keySet()` is the set of old gid:sids whose replacements are looked up.
        Map<String, ArrayList<String>> ruleMappingTable = intrusionPolicyRepositorySnort3.getRule3MappingTable(
            uuidToGidSidOldNTD.inverse().keySet());

        // Null when the mapping table is empty. `updateOverridenSignatures` then skips remapping
        // because its null-safe `MapUtils` check fails.
        Map<String, String> gidSidToUuidNewNTD = getMappedRulesGidSidsToUuidsMap(ruleMappingTable);

        // Base and user policies for the new package are created or renamed before the user
        // policies are loaded below.
        createPoliciesForSnort3();

        Collection<IntrusionPolicy> allPolicies =  intrusionPolicyRepositorySnort3
                .getAll(IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam())
                .getEntities();

        // If no policy had overrides before the install, no policy is touched.
        if (MapUtils.isNotEmpty(uuidToGidSidOldNTD)) {
            for (IntrusionPolicy policy : allPolicies) {
                // Both helpers set this shared flag, and only a flagged policy is saved.
                MutableBoolean isPolicyUpdated = new MutableBoolean(false);
                if (MapUtils.isEmpty(policy.getOverridenSignatures())
                        && MapUtils.isEmpty(policy.getOverridenRuleGroups())) {
                    continue;
                }

                policy = updateOverridenSignatures(policy, uuidToGidSidOldNTD, gidSidToUuidNewNTD,
                        ruleMappingTable, isPolicyUpdated);
                policy = dropInvalidOverrides(policy, isPolicyUpdated);

                if (isPolicyUpdated.booleanValue()) {
                    LOGGER.info("Policy with uuid: " + policy.getUuid() + " get updated.");
                    // The saved entity returned by `update` is what gets re-exported.
                    policy = configurationEntityRepository.update(IntrusionPolicy.class,
                            policy,
                            RepositoryParam.internal());
                    // Both kinds of override are re-exported for each saved policy, even if only
                    // one kind changed.
                    intrusionPolicyRepositorySnort3.reExportAllRuleGroupOverridesForPolicy(policy);
                    intrusionPolicyRepositorySnort3.reExportAllRuleOverridesForPolicy(policy);
                }
            }
        }
    }

    /**
     * For each old gid:sid in the mapping table, it finds the old UUID and, if this policy
     * overrides it, copies the same state to the UUID of every new rule. For example, old `u1` ↔
     * "1:100" with state S, and "1:100" → ["1:200","1:201"] resolving to `u2` and `u3`, adds
     * `u2`→S and `u3`→S. The map is changed in place, and `u1` stays for `dropInvalidOverrides` to
     * judge.
     */
    private IntrusionPolicy updateOverridenSignatures(IntrusionPolicy policy,
                                                      BiMap<String, String> uuidToGidSidMapFromOldNtdDb,
                                                      Map<String, String> gidSidToUuidMapFromNewNtdDb,
                                                      Map<String, ArrayList<String>> ruleMappingTable,
                                                      MutableBoolean isPolicyUpdated) {

        Map<String, IntrusionRuleState> overrideSignatures  = policy.getOverridenSignatures();

        if (MapUtils.isEmpty(overrideSignatures)) {
            return policy;
        }

        // All three maps must be non-empty. Otherwise the policy comes back unchanged and
        // unflagged.
        if (MapUtils.isNotEmpty(ruleMappingTable) &&
                MapUtils.isNotEmpty(uuidToGidSidMapFromOldNtdDb) &&
                MapUtils.isNotEmpty(gidSidToUuidMapFromNewNtdDb)) {

            for (Map.Entry<String, ArrayList<String>> entry : ruleMappingTable.entrySet()) {
                // The `BiMap` inverse turns an old gid:sid back into its UUID. Entries whose UUID
                // this policy does not override are skipped by the `containsKey` test.
                String oldRuleUuid = uuidToGidSidMapFromOldNtdDb.inverse().get(entry.getKey());
                if (overrideSignatures.containsKey(oldRuleUuid)) {
                    IntrusionRuleState intrusionRuleState = overrideSignatures.get(oldRuleUuid);
                    ArrayList<String> mapToRules = entry.getValue();

                    for (String s : mapToRules) {
                        LOGGER.info("Set new Rule with gid:sid: " + s + " with override: "
                                + intrusionRuleState + " from old rule: "
                                + entry.getKey());
                        overrideSignatures.put(gidSidToUuidMapFromNewNtdDb.get(s), intrusionRuleState);
                    }

                    isPolicyUpdated.setValue(true);
                }
            }

            policy.setOverridenSignatures(overrideSignatures);
        }

        return policy;
    }

    /**
     * Keeps only overrides that still name a valid rule or rule group for this policy and that
     * differ from its default. For example, overrides {`u1`:A, `u2`:B, `u3`:A} with defaults
     * {`u1`:A, `u2`:A} leave {`u2`:B}. `u1` equals its default and `u3` is no longer returned. The
     * same pattern is then applied to rule-group security levels.
     */
    private IntrusionPolicy dropInvalidOverrides(IntrusionPolicy policy, MutableBoolean isPolicyUpdated) {
        /* Drop Rule Overrides */
        Map<String, IntrusionRuleState> existingRuleOverrides = policy.getOverridenSignatures();

        if(MapUtils.isNotEmpty(existingRuleOverrides)) {
            Map<String, IntrusionRuleState> validOverrides = new HashMap<>();
            // The repository returns defaults only for the UUIDs it still recognises for this
            // policy, so a missing key marks an override to drop.
            Map<String, IntrusionRuleState> validRules = intrusionPolicyRepositorySnort3
                    .getRuleUuidToDefaultStateMap(policy.getUuid(), existingRuleOverrides.keySet());

            boolean doWeNeedToReExportRules = false;
            IntrusionRuleState overrideState = null;
            for(Map.Entry<String, IntrusionRuleState> entry: validRules.entrySet()) {
                overrideState = existingRuleOverrides.get(entry.getKey());
                // An override equal to the rule's default has no effect, so it is dropped and
                // triggers a rewrite.
                if (! overrideState.equals(entry.getValue()) ) {
                    validOverrides.put(entry.getKey(), overrideState);
                } else {
                    doWeNeedToReExportRules = true;
                }
            }
            // We need to drop all the overrides if none of the rules are valid
            if (MapUtils.isEmpty(validRules)) {
                doWeNeedToReExportRules = true;
            }
            // this is for dropping the invalid overrides
            if (validRules.size() != existingRuleOverrides.size()){
                doWeNeedToReExportRules = true;
            }
            // The override map is replaced only when something was dropped. Otherwise the original
            // map is left as is.
            if (doWeNeedToReExportRules) {
                policy.setOverridenSignatures(validOverrides);
                isPolicyUpdated.setValue(true);
            }
        }
        /* Drop RuleGroup Overrides */
        Map<String, SecurityLevel> existingRuleGroupOverrides = policy.getOverridenRuleGroups();
        if(MapUtils.isNotEmpty(existingRuleGroupOverrides)){
            Map<String,SecurityLevel> validRuleGroupOverrides = new HashMap<>();
            // Same lookup for rule groups, keyed by rule-group UUID and valued by the default
            // security level.
            Map<String, SecurityLevel> validRuleGroups = intrusionPolicyRepositorySnort3
                    .getRuleGroupUuidToDefaultSecLvlMap(policy.getUuid(), existingRuleGroupOverrides.keySet());

            boolean doWeNeedToReExportRuleGroups = false;
            SecurityLevel overrideSecLvl = null;
            for(Map.Entry<String, SecurityLevel> entry: validRuleGroups.entrySet()) {
                overrideSecLvl = existingRuleGroupOverrides.get(entry.getKey());
                // A group override equal to its default level is dropped, mirroring the rule case
                // above.
                if(! overrideSecLvl.equals(entry.getValue())) {
                    validRuleGroupOverrides.put(entry.getKey(), overrideSecLvl);
                } else {
                    doWeNeedToReExportRuleGroups = true;
                }
            }

            if (MapUtils.isEmpty(validRuleGroups)) {
                doWeNeedToReExportRuleGroups = true;
            }

            // Any dropped group override makes the kept map smaller than the original, which also
            // forces replacement.
            if (validRuleGroupOverrides.size() != existingRuleGroupOverrides.size()){
                doWeNeedToReExportRuleGroups = true;
            }
            if (doWeNeedToReExportRuleGroups) {
                policy.setOverridenRuleGroups(validRuleGroupOverrides);
                isPolicyUpdated.setValue(true);
            }
        }

        return policy;
    }

    @Override
    public boolean isSnort3Updated() {
        String installedSnortVersion = snortRepository.getInstalledSnortVersion(SnortRepository.SnortType.SNORT3);
        String deployedSnortVersion = snortRepository.getDeployedSnortVersion(RepositoryParam.internal());
        if (deployedSnortVersion == null) {
          return true;
        }
        return !(StringUtils.equalsIgnoreCase(installedSnortVersion, deployedSnortVersion));
    }

    /**
     * For each policy in the package: if a policy with that UUID already exists, only its name and
     * description are updated. Otherwise a system-defined base policy is created under the package
     * UUID, plus a user policy on top of it. Because creation happens only when the base is
     * missing, repeated runs do not add more user policies.
     */
    private void createPoliciesForSnort3() throws NGFWApplicationException {
        List<IntrusionPolicy> lspPolicies = intrusionPolicyRepositorySnort3.getAllPoliciesFromLSP();
        // The same `ServiceParam` is also passed where a `RepositoryParam` is expected, via a
        // cast.
        ServiceParam serviceParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        for (IntrusionPolicy lspPolicy : lspPolicies) {
            String policyName = lspPolicy.getName();
            String policyDesc = lspPolicy.getDescription();
            String policyId = lspPolicy.getUuid();
            String policyNameTalos = policyName + " - Cisco Talos";

            IntrusionPolicy existingBasePolicy = configurationEntityService.getObjectByUuid(IntrusionPolicy.class, policyId, serviceParam);

            if (existingBasePolicy != null) {
                existingBasePolicy.setName(policyNameTalos);
                existingBasePolicy.setDescription(policyDesc);

                // On this path the existing user policy built on this base is not touched.
                intrusionPolicyRepositorySnort3.update(existingBasePolicy, (RepositoryParam) serviceParam);
            } else {
                LOGGER.info("creating system defined base policy for " + policyName);
                IntrusionPolicy basePolicy = populatePolicyWithParams(policyId, policyNameTalos, policyDesc, true, null);
                // The returned, persisted base is the one the user policy references.
                basePolicy = intrusionPolicyRepositorySnort3.create(basePolicy, (RepositoryParam) serviceParam);
                //No user policy is created for this base policy
                if(!policyId.equalsIgnoreCase("ba8dc24f-f2a4-53dc-86b3-5252e5682579")){
                    LOGGER.info("creating empty user policy for policy: " + policyName);
                    IntrusionPolicy userPolicy = populatePolicyWithParams(null, policyName, policyDesc, false, basePolicy);
                    configurationEntityService.create(IntrusionPolicy.class, userPolicy, serviceParam);
                }
            }
        }
    }

    /**
     * Deletes the policy named "No Rules Active" if it exists. It then creates a fresh base policy
     * for each package policy and, except for the one excluded UUID, attaches a user-facing policy
     * to it. The user-facing policy is either the older policy found by its mapped name, renamed
     * and rebased, or a newly created custom policy.
     */
    private void refreshPoliciesForSnort3() throws NGFWApplicationException {
        List<IntrusionPolicy> lspPolicies = intrusionPolicyRepositorySnort3.getAllPoliciesFromLSP();
        ServiceParam serviceParam = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        //Remove the No Rules Active policy
        IntrusionPolicy nra = configurationEntityRepository.getObjectByName(IntrusionPolicy.class, "No Rules Active", RepositoryParam.internal());
        if(nra != null)
            configurationEntityService.delete(IntrusionPolicy.class, nra.getUuid(), serviceParam);

        for (IntrusionPolicy lspPolicy : lspPolicies) {
            String policyName = lspPolicy.getName();
            String policyDesc = lspPolicy.getDescription();
            String policyId = lspPolicy.getUuid();
            LOGGER.info("toggling policy: " + policyName);
            IntrusionPolicy basePolicy = populatePolicyWithParams(policyId, policyName + " - Cisco Talos", policyDesc, true, null);
            basePolicy = intrusionPolicyRepositorySnort3.create(basePolicy, (RepositoryParam) serviceParam);

            if(!policyId.equalsIgnoreCase("ba8dc24f-f2a4-53dc-86b3-5252e5682579")){
                // A null name means no older policy maps to this UUID, so a new custom policy is
                // created instead.
                String snort2PolicyName = intrusionPolicyRepositorySnort3.getS2IpsNameFromS3UuidUsingNameSlugMap(policyId);
                IntrusionPolicy snort2Policy = snort2PolicyName == null ? null
                        : intrusionPolicyRepositorySnort3.getObjectByName(snort2PolicyName, RepositoryParam.internal());
                if (snort2Policy == null) {
                    //No matching snort2 policy: create a new custom policy on top of the base policy
                    IntrusionPolicy newCustomPolicy = populatePolicyWithParams(null, policyName, policyDesc, false, basePolicy);
                    configurationEntityService.create(IntrusionPolicy.class, newCustomPolicy, serviceParam);
                } else {
                    snort2Policy.setName(policyName);
                    // The adopted policy gets the same generated description format that
                    // `populatePolicyWithParams` gives new custom policies.
                    snort2Policy.setDescription(String.format(AUTO_GENERATED_DESCRIPTION, policyName, policyDesc));
                    snort2Policy.setBasePolicy(basePolicy);
                    // clear the SRU intrusion policy once the new base policy is set
                    snort2Policy.setSRUIntrusionPolicy(null);
                    configurationEntityService.update(IntrusionPolicy.class, snort2Policy, serviceParam);
                }
            }
        }
    }

    /**
     * Builds an unsaved policy. The package description is wrapped in `AUTO_GENERATED_DESCRIPTION`
     * only when a base policy is given, so base policies keep the package description unchanged.
     */
    private IntrusionPolicy populatePolicyWithParams(String uuid, String name, String desc, boolean systemDefined, IntrusionPolicy basePolicy) {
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
     * Deletes any stale snapshot first, so that `createNewFile` makes a fresh empty file. The live
     * database is then restored into it through `NtdDbOperations`. Any `ApplicationException` or
     * `IOException` is logged and gives null, which callers treat as having no snapshot to diff.
     */
    private NtdDbOperations cacheNtdDb(File ntdDbFile) {
        String dbPath = String.join(File.separator, dbDirectoryPath, OLD_DB);
        File ntdDbOldFile = new File(dbPath);

        removeOldNtdDb();

        // Bring the current ntd db
        try {
            ntdDbOldFile.createNewFile();
            NtdDbOperations oldDbOperations = new NtdDbOperations(dbDirectoryPath, OLD_DB);
            oldDbOperations.restoreDbFromAnotherDb(ntdDbFile.getAbsolutePath());
            return oldDbOperations;
        } catch (ApplicationException | IOException e) {
            LOGGER.error("Error: " + e);
            return null;
        }
    }

    private void removeOldNtdDb() {
        String dbPath = String.join(File.separator, dbDirectoryPath, OLD_DB);
        File ntdDbOldFile = new File(dbPath);

        // remove old db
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

    /**
     * Collects the overridden rule UUIDs of every non-system policy into one set, so a rule
     * overridden by several policies is looked up once. Policies with a null override map are
     * skipped. The repository returns a `BiMap`, which is why the caller can invert it from
     * gid:sid back to UUID.
     */
    private BiMap<String, String> getOverriddenRulesUuidsToGidSidsBiMap() {
        Collection<IntrusionPolicy> allPolicies =  intrusionPolicyRepositorySnort3
                .getAll(IntrusionPolicyUtils.getIsSystemDefinedFalseRepoParam())
                .getEntities();

        Set<String> allOverriddenRuleUuidsList = new HashSet<>();
        for (IntrusionPolicy policy : allPolicies) {
            Optional.ofNullable(policy.getOverridenSignatures()).map(Map::keySet).ifPresent(allOverriddenRuleUuidsList::addAll);
        }

        return intrusionPolicyRepositorySnort3.getUuidsToGidSidsBiMapFromUuidSet(allOverriddenRuleUuidsList);
    }

    // Input key: old GID:SID, value: new GID:SIDs; returns new GID:SID to UUID
    private Map<String, String> getMappedRulesGidSidsToUuidsMap(Map<String, ArrayList<String>> oldRuleToNewRulesMap) {
        // An empty or null table gives null, not an empty map.
        if (MapUtils.isEmpty(oldRuleToNewRulesMap)) {
            return null;
        }
        // Every new gid:sid from all lists goes into one set, so a gid:sid shared by several old
        // rules is resolved once.
        Set<String> gidSidSet = new HashSet<>();
        for(ArrayList<String> gidSidList: oldRuleToNewRulesMap.values()) {
            Optional.of(gidSidList).ifPresent(gidSidSet::addAll);
        }

        return intrusionPolicyRepositorySnort3.getGidSidsToUuidsMapFromGisSids(gidSidSet);
    }
}
