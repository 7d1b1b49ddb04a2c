/*
 * Seeds Rule Update state at startup unless Snort 3 is enabled. It first makes sure an SRUVersion
 * record with a fixed UUID exists, and that at least one IntrusionSettings entity exists. It then
 * asks SRUDBUpdateService to run an update of a chosen type. On a full bootstrap it clears
 * leftover module packages from the deploy directory and runs FRESH_INSTALL. On a delta bootstrap
 * it stops unless the service reports a Snort update; if it does, it clears packages, removes the
 * system-defined AIM_SERVERS group and its members, and picks the update type from missing
 * revUuids and the stored versus newest package version.
 */
package com.cisco.ngfw.onbox.sru.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.sru.service.SRUDBUpdateService;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Bootstraps the Rule Update (SRU) version, default intrusion settings and the rule update state in the database.
 */
public class SRUBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(SRUBootstrap.class);
    @Autowired
    public ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public ConfigurationEntityService configurationEntityService;

    @Autowired
    public SRUDBUpdateService sruDbUpdateService;

    /**
     * Deploy package directory from configuration; a null or blank value makes
     * cleanUpSRUModulesPackage do nothing, otherwise it is passed through Utils.relocateFile
     * before listing.
     */
    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;

    @Autowired
    SnortRepository snortRepository;

    /**
     * The SRUVersion and IntrusionSettings steps run on both the full and the delta path, before
     * the path split, so the delta path can read the version record back by UUID.
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        //SRU is no longer used on Snort3 enabled boxes
        if (snortRepository.isSnort3Enabled()) {
            logger.info("Snort 3 enabled, skip SRUBootstrap");
            return;
        }

        // Internal request with an empty user name, shared by every lookup and create below.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // The delta path reads this record again by the same UUID and dereferences it, so the UUID
        // must stay identical in the lookup, the create and that later read.
        SRUVersion sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);
        if (null != sruVersionObj) {
            logger.info("There is already a Rule Update Version.");
        } else {
            sruVersionObj = new SRUVersion();
            // sruVersion is left unset, no version is specified for a fresh install
            sruVersionObj.setUuid("00000003-0000-0000-0000-000000000001");
            configurationEntityService.create(SRUVersion.class, sruVersionObj, serviceParam);
            logger.info("Created Rule Update Version object " + sruVersionObj);
        }

        //Create intrusion settings in DB if it doesn't exist
        EntityList<IntrusionSettings> settingsList = configurationEntityRepository.getAll(IntrusionSettings.class, serviceParam);
        // A default is created only when no IntrusionSettings exist at all; existing entities are
        // neither changed nor supplemented, whatever their names.
        if (settingsList.getCount() == 0) {
            IntrusionSettings intrusionSettings = new IntrusionSettings();
            intrusionSettings.setName("Intrusion-Settings");
            logger.info("Creating default intrusionSettings");
            configurationEntityRepository.create(IntrusionSettings.class, intrusionSettings, serviceParam);
        } else {
            logger.info("Default intrusionSettings already exists");
        }

        // On both paths the package cleanup runs before any update call.
        if (!deltaBootstrap) {
            cleanUpSRUModulesPackage();
            sruDbUpdateService.update(SRUUpdateType.FRESH_INSTALL, null);
        } else {
            boolean wasSnortUpgraded = sruDbUpdateService.isSnortUpdated();
            // On a delta bootstrap nothing further happens, neither cleanup nor update, unless the
            // service reports that Snort was updated.
            if (!wasSnortUpgraded) {
                logger.info("Skipping SRUBootstrap because there are no changes");
                return;
            }
            // Delete any module packages left over from a previous process start or update.
            cleanUpSRUModulesPackage();
            cleanUpAbandonedAIMServers();
            // Empty holder handed to findNewestSRUPackage; its SRU version is read afterwards as
            // the newest available package version.
            SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
            SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);
            sruDbUpdateService.findNewestSRUPackage(sruVersion.getSruVersion(), sruUnpackerData, SRUUpdateType.FORCED_UPGRADE);
            // Rules lacking a revUuid take precedence: any nonzero count forces FORCED_UPGRADE
            // regardless of the versions.
            if(intrusionRuleRepository.getCountOfRulesMissingRevUuid() != 0) {
                logger.info("We have unpopulated revUuid from upgrade, doing FORCED_UPGRADE");
                sruDbUpdateService.update(SRUUpdateType.FORCED_UPGRADE, null);
            } else if (null == sruVersion.getSruVersion() || (!(sruVersion.getSruVersion().equals(sruUnpackerData.getSruVersion()))&&
                    Utils.versionCompare(sruVersion.getSruVersion(), sruUnpackerData.getSruVersion()) > 0)) {
                // Reached when the stored version is null, or when it differs from the newest
                // package's version and Utils.versionCompare(stored, newest) returns a positive
                // value; equal strings never land here because the equals check fails first.
                logger.error("Unable to find properly installed Rule Update package, so doing forced update of newest available package");
                sruDbUpdateService.update(SRUUpdateType.FORCED_UPGRADE, null);
            } else if (wasSnortUpgraded) {
                // SNORT_UPGRADED is chosen when no rule lacks a revUuid and the version check did
                // not force an upgrade.
                sruDbUpdateService.update(SRUUpdateType.SNORT_UPGRADED, null);
            } else {
                sruDbUpdateService.update(SRUUpdateType.SRU_UPDATE, null);
            }
        }
    }

    /**
     * Deletes entries whose names start with "modules": directories recursively, and regular files
     * only when the text after the last dot is tgz, so modules-a.tgz goes but modules-a.tar and
     * a.tgz stay. Nothing throws: deleteQuietly swallows errors and a path that still exists is
     * only logged.
     */
    private void cleanUpSRUModulesPackage() {
        if (null == deployPackagesDirectory || deployPackagesDirectory.trim().length() == 0) {
            return;
        }
        final File deployPackagesDirectoryFile = new File(Utils.relocateFile(deployPackagesDirectory));

        // listFiles returns null when the path is not a directory or cannot be read, leaving
        // nothing to clean.
        final File[] candidateFiles = deployPackagesDirectoryFile.listFiles();
        if (candidateFiles == null) {
            return;
        }
        for (final File candidateFile : candidateFiles) {
            String filename = candidateFile.getName();
            if (filename.startsWith("modules") && candidateFile.isDirectory()) {

                logger.info("Directory to be deleted is " + candidateFile.getAbsolutePath());
                FileUtils.deleteQuietly(candidateFile);
                if (candidateFile.exists())
                    logger.error("Could not delete the directory " + candidateFile.getAbsolutePath());

            } else if (filename.startsWith("modules") && candidateFile.isFile()
                    && "tgz".equals(Files.getFileExtension(candidateFile.getAbsolutePath()))) {

                logger.info("File to be deleted is " + candidateFile.getAbsolutePath());
                FileUtils.deleteQuietly(candidateFile);
                if (candidateFile.exists())
                    logger.error("Could not delete the file " + candidateFile.getAbsolutePath());

            }
        }
    }

    /**
     * Removes the system-defined AIM_SERVERS network group and the network objects it contains.
     */
    public void cleanUpAbandonedAIMServers() {
        // The member list is taken from the group object loaded here, so the loop below can still
        // walk it after the group itself has been deleted.
        ServiceParam param = new ServiceParam().numRefLevels(2);
        param.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        NetworkObjectGroup aimPog = configurationEntityRepository.getObjectByName(NetworkObjectGroup.class, "AIM_SERVERS", param);
        // Only a system-defined group is removed; a user-created group with this name is left
        // untouched.
        if (aimPog != null && aimPog.getIsSystemDefined()) {
            // Each delete failure is logged and skipped, so a failed group delete does not stop
            // the member deletes, and one failed member does not stop the rest.
            try {
                configurationEntityService.delete(NetworkObjectGroup.class, aimPog.getUuid(), param);
            } catch (NGFWApplicationException nae) {
                logger.info("Unsuccessfully attempted to remove AIM_SERVER Group");
            }
            for (NetworkObjectBase aimNo : aimPog.getNetworkObjects()) {
                try {
                    configurationEntityService.delete(NetworkObjectBase.class, aimNo.getUuid(), param);
                } catch (NGFWApplicationException nae) {
                    logger.info("Unsuccessfully attempted to remove AIM_SERVER " + aimNo.getName());
                }
            }
        }
    }
}
