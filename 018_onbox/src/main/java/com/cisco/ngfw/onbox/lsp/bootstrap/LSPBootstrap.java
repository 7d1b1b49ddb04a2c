/*
 * Bootstraps intrusion-rule data at startup. It first records the installed Snort version and
 * package in the database, and does this even on Snort 2 systems. When Snort 3 is enabled, it then
 * makes sure the SRUVersion record with the fixed UUID exists and that at least one
 * IntrusionSettings object exists. It ends by choosing one LSP database update: a fresh install on
 * a full bootstrap; on a delta bootstrap, an LSP update when the newest package on disk is newer
 * than the stored version, otherwise a Snort-upgrade update if Snort changed, otherwise none.
 */
package com.cisco.ngfw.onbox.lsp.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.lsp.service.LSPDBUpdateService;
import com.cisco.ngfw.onbox.lsp.service.LSPUpdateType;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.sru.service.SRUDBUpdateService;
import com.cisco.ngfw.onbox.utils.LSPUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LSPBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(LSPBootstrap.class);

    /**
     * Directory searched for the newest LSP package during a delta bootstrap.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private LSPDBUpdateService lspdbUpdateService;

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    private SnortRepository snortRepository;

    @Autowired
    public SRUDBUpdateService sruDbUpdateService;

    @Autowired
    private LSPUtils lspUtils;

    /**
     * For NON-mock data mode.
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Runs before the Snort 3 check, so the Snort version row is refreshed even when a Snort 2
        // system returns early below.
        createSnortVersionObject(deltaBootstrap);
        if (!snortRepository.isSnort3Enabled()) {
            logger.info("Snort 2 enabled, skip LSPBootstrap.");
            return;
        }

        // Internal request with an empty user name; this one object is passed to both the service
        // calls and the repository calls below.
        ServiceParam serviceParam = (ServiceParam) ((ServiceParam) new ServiceParam().userName(""))
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Lookup-or-create keeps reruns from adding a second SRUVersion record under the same
        // fixed UUID.
        SRUVersion sruVersionObj = (SRUVersion) configurationEntityService
                .getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", serviceParam);
        if (null != sruVersionObj) {
            logger.info("There is already a Rule Update Version.");
        } else {
            sruVersionObj = new SRUVersion();
            sruVersionObj.setUuid("00000003-0000-0000-0000-000000000001");
            configurationEntityService.create(SRUVersion.class, sruVersionObj, serviceParam);
            logger.info("Created Rule Update Version object " + sruVersionObj);
        }

        EntityList<IntrusionSettings> settingsList = configurationEntityRepository.getAll(
                IntrusionSettings.class, (RepositoryParam) serviceParam);
        // A new default is created only when there are none; one or more existing settings are
        // left as they are.
        if (settingsList.getCount() == 0) {
            IntrusionSettings intrusionSettings = new IntrusionSettings();
            intrusionSettings.setName("Intrusion-Settings");
            logger.info("Creating default intrusionSettings");
            configurationEntityRepository.create(IntrusionSettings.class, intrusionSettings, serviceParam);
        } else {
            logger.info("Default intrusionSettings already exists");
        }

        /*
         * For Fresh install, creates LSP.
         */
        if (!deltaBootstrap) {
            // A full bootstrap always runs the fresh-install update, whatever packages are on
            // disk.
            lspdbUpdateService.update(LSPUpdateType.FRESH_INSTALL);
        } else {
            // Check if snort was upgraded
            boolean wasSnortUpgraded = lspdbUpdateService.isSnort3Updated();
            // Check if we copied over a newer SRU
            SRUVersion sruVersion = (SRUVersion) configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001", serviceParam);
            File newestLspPackage = lspUtils.findNewestLSPPackage(SRUPackageDir);
            // The version parsed from the package file name is compared with the version stored in
            // the SRUVersion record.
            String packageLSPVersion = LSPUtils.getSruVersionFromLspPackageName(newestLspPackage.getAbsolutePath());
            // A negative result is taken as the stored version being older than the package. This
            // branch comes first, so when a newer package exists and Snort was also upgraded, only
            // LSP_UPDATE runs; when neither holds, no update runs.
            if (Utils.versionCompare(sruVersion.getSruVersion(), packageLSPVersion) < 0) {
                // A newer LSP is available.
                lspdbUpdateService.update(LSPUpdateType.LSP_UPDATE);
            } else if (wasSnortUpgraded) {
                // Upgrade SRU to API if snort has upgraded and its version is current
                lspdbUpdateService.update(LSPUpdateType.SNORT_UPGRADE);
            }
        }
    }

    /**
     * Chooses which Snort to read from disk. A full bootstrap always reads Snort 3; a delta reads
     * whichever Snort is currently enabled. The disk values are then written to the database when
     * they differ from what is stored.
     */
    private void createSnortVersionObject(boolean isDelta) {
        SnortRepository.SnortType snortType = SnortRepository.SnortType.SNORT3;
        if (isDelta) {
            // During delta, snort2 or snort3 as per current settings
            if (snortRepository.isSnort3Enabled()) {
                snortType = SnortRepository.SnortType.SNORT3;
            } else {
                snortType = SnortRepository.SnortType.SNORT2;
            }
        }
        logger.info("Bootstrap Snort from version: " + snortType.getType());
        RepositoryParam param = new RepositoryParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        String installedSnortVersion = "";
        String snortPackage = "";
        // If reading from disk fails, both locals stay "" and the database step still runs.
        try {
            installedSnortVersion = snortRepository.getInstalledSnortVersion(snortType);
            snortPackage = snortRepository.getSnortPackage(snortType);
            logger.info("Retrieved Snort Version from disk: " + installedSnortVersion);
        } catch (ApplicationException ex) {
            logger.error("Unable to retrieve installed Snort Version from disk: " + ex.getMessage());
        }
        try {
            SnortVersion snortVersion = snortRepository.getSnortVersion(param);
            // Writes when no record exists or either disk value differs. After a failed disk read,
            // "" differs from any non-empty stored value, so empty strings are written. A null
            // from the repository skips the comparison for that field only.
            if ((null == snortVersion) || (null != installedSnortVersion && !installedSnortVersion.equals(snortVersion.getSnortVersion()))
                  || (null != snortPackage && !snortPackage.equals(snortVersion.getSnortPackage()))) {
                snortRepository.setCurrentSnortVersion(installedSnortVersion, snortPackage, param, false);
                logger.info("Updated Snort Version in DB");
            }
        } catch (ApplicationException ex) {
            logger.error("Unable to set current Snort Version:" + installedSnortVersion + " " + ex.getMessage());
        }
    }
}
