/*
 * Prepares intrusion rule update data at startup, doing nothing at all when isSnort3Enabled
 * returns true. It first makes sure one SRUVersion record with a fixed UUID and at least one
 * IntrusionSettings entity exist, then chooses an update type for SRUDBUpdateService. A full
 * bootstrap deletes leftover module packages and runs FRESH_INSTALL. A delta bootstrap goes on
 * only when isSnortUpdated is true: it clears module packages and the system AIM_SERVERS group,
 * finds the newest package, and picks FORCED_UPGRADE or SNORT_UPGRADED.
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
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Registered only under the production profile; SRUBootstrapMockData extends this class for the
 * dev and cloudmgr profiles.
 */
@Component
@Profile("production")
public class SRUBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(SRUBootstrap.class);

    @Autowired
    public ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public ConfigurationEntityService configurationEntityService;

    @Autowired
    public SRUDBUpdateService sruDbUpdateService;

    /**
     * Folder scanned by cleanUpSRUModulesPackage; a null or blank value turns that cleanup off.
     */
    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;

    @Autowired
    SnortRepository snortRepository;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // With this check true, neither the version record, the default settings nor any package
        // work is touched.
        if (this.snortRepository.isSnort3Enabled()){
            logger.info("Snort 3 enabled, skip SRUBootstrap");
            return;
        }

        // Empty user name and INTERNAL source; this one parameter object is reused by every lookup
        // and create in this method.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // The version record lives under a fixed UUID, and the delta branch later reads it back by
        // the same UUID, so it is created here when missing.
        SRUVersion sruVersionObj = (SRUVersion) configurationEntityService.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", serviceParam);
        if(null != sruVersionObj) {
            logger.info("There is already a Rule Update Version.");
        } else {
            sruVersionObj = new SRUVersion();
            sruVersionObj.setUuid("00000003-0000-0000-0000-000000000001");
            configurationEntityService.create(SRUVersion.class, sruVersionObj, serviceParam);
            logger.info("Created Rule Update Version object " + sruVersionObj);
        }
        final EntityList<IntrusionSettings> settingsList = configurationEntityRepository.getAll(IntrusionSettings.class,
                serviceParam);
        // Default settings are created only when the count is zero, so a repeated bootstrap does
        // not add a second set.
        if (settingsList.getCount() == 0L) {
            final IntrusionSettings intrusionSettings = new IntrusionSettings();
            intrusionSettings.setName("Intrusion-Settings");
            logger.info("Creating default intrusionSettings");
            this.configurationEntityRepository.create(IntrusionSettings.class, intrusionSettings, serviceParam);
        } else {
            logger.info("Default intrusionSettings already exists");
        }
        // Full bootstrap: stale module packages are deleted before the fresh install, which runs
        // with a null second argument.
        if(!deltaBootstrap) {
            cleanUpSRUModulesPackage();
            sruDbUpdateService.update(SRUUpdateType.FRESH_INSTALL, null);
        } else {
                 // A delta bootstrap does nothing more, not even cleanup, unless isSnortUpdated
                 // returns true.
                 boolean wasSnortUpgraded = sruDbUpdateService.isSnortUpdated();
                 if(!wasSnortUpgraded) {
                     logger.info("Skipping SRUBootstrap because there are no changes");
                    return;
                 }

                 cleanUpSRUModulesPackage();
                 cleanUpAbandonedAIMServers();

                 SRUUnpackerData sruUnpackerData = new SRUUnpackerData();//will have details about new sru file from physical file system

                 SRUVersion sruVersion = (SRUVersion) configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                         "00000003-0000-0000-0000-000000000001", serviceParam);
                 // The installed version string and FORCED_UPGRADE are passed in, and the newest
                 // package found is described in sruUnpackerData, whose version is compared below.
                 sruDbUpdateService.findNewestSRUPackage(sruVersion.getSruVersion(), sruUnpackerData,
                         SRUUpdateType.FORCED_UPGRADE);

                 // Missing rev UUIDs take precedence over any version comparison: while any rule
                 // lacks one, the installed and newest versions are not looked at.
                 if (intrusionRuleRepository.getCountOfRulesMissingRevUuid() != 0) {
                     // some installed rules have no rev UUID, so the newest package is imported again in full
                     logger.info("We have unpopulated revUuid from upgrade, doing FORCED_UPGRADE");
                     sruDbUpdateService.update(SRUUpdateType.FORCED_UPGRADE, null);
                 }else if (sruVersion.getSruVersion() != null && //installed version is the same as or older than the newest package
                         (sruVersion
                                 .getSruVersion()
                                 .equals(sruUnpackerData.getSruVersion()) ||
                                 Utils.versionCompare(sruVersion.getSruVersion(), sruUnpackerData.getSruVersion()) <= 0)
                 ) {
                         // Identical version strings, for example both 2.5, match through equals
                         // and never reach versionCompare; otherwise versionCompare of installed
                         // against newest must be zero or negative to get here.
                         if(wasSnortUpgraded) {
                             sruDbUpdateService.update(SRUUpdateType.SNORT_UPGRADED, null);
                         } else {
                             sruDbUpdateService.update(SRUUpdateType.SRU_UPDATE, null);
                         }
             } else {
                 // Reached when the installed version is null or versionCompare of installed
                 // against newest is positive.
                 logger.error("Unable to find properly installed Rule Update package, so doing forced update of newest available package");
                 sruDbUpdateService.update(SRUUpdateType.FORCED_UPGRADE, null);
             }
        }
    }

    /**
     * Deletes the "modules" directories and "modules" tgz files from the deploy packages directory.
     */
    private void cleanUpSRUModulesPackage() {
        // Null or whitespace-only configuration skips the cleanup without touching the file
        // system.
        if (null == this.deployPackagesDirectory || this.deployPackagesDirectory.trim().length() == 0) return;

        final File deployPackagesDirectoryFile = new File(Utils.relocateFile(this.deployPackagesDirectory));

        // Only direct entries are checked. A directory whose name starts with modules is deleted
        // with its contents, while a file must also have the extension tgz, so modules-x.tgz is
        // removed but modules.tar.gz, whose extension is gz, is kept.
        for (final File candidateFile : deployPackagesDirectoryFile.listFiles()) {
            String filename = candidateFile.getName();
            if (filename.startsWith("modules") && candidateFile.isDirectory()) {
                logger.info("Directory to be deleted is " + candidateFile.getAbsolutePath());
                FileUtils.deleteQuietly(candidateFile);
                // deleteQuietly reports no errors, so checking existence afterwards is the only
                // way a failed delete shows up, and it is only logged.
                if (candidateFile.exists()) {
                    logger.error("Could not delete the directory " + candidateFile.getAbsolutePath());
                }
            } else if (filename.startsWith("modules") && candidateFile.isFile() &&
            "tgz".equals(Files.getFileExtension(candidateFile.getAbsolutePath()))) {
                logger.info("File to be deleted is " + candidateFile.getAbsolutePath());
                FileUtils.deleteQuietly(candidateFile);
                if (candidateFile.exists()) {
                    logger.error("Could not delete the file " + candidateFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Deletes the 'AIM_SERVERS' network object group, if it is system defined,
     * together with the network objects it contains
     */
    public void cleanUpAbandonedAIMServers() {
        // Two reference levels are requested, and the member list looped over below is read from
        // the group returned here.
        ServiceParam param = new ServiceParam().numRefLevels(2);
        param.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        NetworkObjectGroup aimPog = configurationEntityRepository.getObjectByName(NetworkObjectGroup.class,
                "AIM_SERVERS", param);

        if (aimPog != null) {
            // A group with this name that is not system defined is left alone, along with its
            // members.
            if(aimPog.getIsSystemDefined()) {
                try {
                    // Each delete is attempted on its own and a failure is only logged at info
                    // level, so the members are still tried even if the group delete fails; they
                    // come from the group object fetched before its deletion.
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


}
