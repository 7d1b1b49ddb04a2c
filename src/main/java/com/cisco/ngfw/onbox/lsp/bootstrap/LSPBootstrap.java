/*
 * Bootstraps intrusion-rule data on a full or delta run. bootstrapEntities first syncs the
 * installed Snort version and package into the database, then stops when
 * snortRepository.isSnort3Enabled() is false. On the Snort 3 path it makes sure the SRUVersion
 * object with a fixed UUID and at least one IntrusionSettings exist. It then calls
 * lspdbUpdateService.update with exactly one LSPUpdateType. That type is chosen from the bootstrap
 * kind, from whether Snort was upgraded, and from how the newest package in SRUPackageDir compares
 * with the stored rule version.
 */
package com.cisco.ngfw.onbox.lsp.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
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

/**
 * LSP bootstrap
 */
@BootstrapComponent(name = "LSPBootstrap", description = "Bootstrapping intrusion policies from the LSP package",
    immediate = true, timeUnit = 10L)
public class LSPBootstrap extends EntityBootstrap {
    private static Logger logger = LoggerFactory.getLogger(LSPBootstrap.class);

    /**
     * Directory, taken from the sru.packageDir property, that is searched for the newest LSP
     * package during a delta bootstrap.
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
     * deltaBootstrap false means a full bootstrap ending in FRESH_INSTALL; true picks one of
     * SNORT_UPGRADE, LSP_UPDATE or FORCE_INSTALL.
     */
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("LSP Bootstrap Task started");

        // Runs before the engine check so the stored Snort version is kept current on the Snort 2
        // path too, which returns right after.
        createSnortVersionObject(deltaBootstrap);

        if (!snortRepository.isSnort3Enabled()) {
            logger.info("Snort 2 enabled, skip LSPBootstrap.");
            return;
        }
        
        // Uses an empty user name with the INTERNAL source; the same object is reused, cast to
        // RepositoryParam, for the repository calls below.
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        SRUVersion sruVersionObj = configurationEntityService.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", serviceParam);
        // Create-if-missing keeps repeated bootstraps from duplicating it: an existing SRUVersion
        // under this UUID is left untouched.
        if (null != sruVersionObj) {
        	logger.info("There is already a Rule Update Version.");
        } else {
        	sruVersionObj = new SRUVersion();
        	sruVersionObj.setUuid("00000003-0000-0000-0000-000000000001");
        	configurationEntityService.create(SRUVersion.class, sruVersionObj, serviceParam);
        	logger.info("Created Rule Update Version object " + sruVersionObj);
        }

        // Create default intrusionSettings
        EntityList<IntrusionSettings> settingsList =
                configurationEntityRepository.getAll(IntrusionSettings.class, (RepositoryParam) serviceParam);

        // Only a count of zero creates the default; any existing IntrusionSettings, whatever its
        // name, counts as present.
        if (settingsList.getCount() == 0) {
            IntrusionSettings intrusionSettings = new IntrusionSettings();
            intrusionSettings.setName("Intrusion-Settings");
            logger.info("Creating default intrusionSettings");

            configurationEntityRepository.create(IntrusionSettings.class, intrusionSettings, (RepositoryParam) serviceParam);
        } else {
            logger.info("Default intrusionSettings already exists");
        }

        if(!deltaBootstrap) {
            lspdbUpdateService.update(LSPUpdateType.FRESH_INSTALL);
        }
        else {
            // Checked first: a Snort upgrade wins over a newer package, so when both hold the
            // result is SNORT_UPGRADE alone.
            boolean wasSnortUpgraded = lspdbUpdateService.isSnort3Updated();
            // Read after the create-if-missing step above, which is what puts the fixed-UUID
            // SRUVersion in place for this comparison.
            SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001", (RepositoryParam) serviceParam);
            
            File newestLspPackage = lspUtils.findNewestLSPPackage(SRUPackageDir);
            // The package's rule version is parsed from its absolute file path by LSPUtils.
            String packageLSPVersion = LSPUtils.getSruVersionFromLspPackageName(newestLspPackage.getAbsolutePath());
            if(wasSnortUpgraded) {
                lspdbUpdateService.update(LSPUpdateType.SNORT_UPGRADE);
            }
            // A newer LSP package than the stored rule update version triggers an LSP update
            else if(Utils.versionCompare(packageLSPVersion, sruVersion.getSruVersion()) > 0) {
                // Example: versionCompare returning 1 (package newer than stored) gives
                // LSP_UPDATE; 0 or a negative result falls through to FORCE_INSTALL, so a delta
                // run always issues one update.
                lspdbUpdateService.update(LSPUpdateType.LSP_UPDATE);
            }
            else {
                lspdbUpdateService.update(LSPUpdateType.FORCE_INSTALL);
            }
        }

        logger.info("LSP Bootstrap Task complete");
    }

    private void createSnortVersionObject(boolean isDelta) {
        // A fresh bootstrap uses SNORT3; a delta bootstrap follows the currently enabled engine
        SnortRepository.SnortType snortType = SnortRepository.SnortType.SNORT3;
        // Without isDelta the type stays SNORT3 regardless of which engine is enabled.
        if(isDelta) {
            if(snortRepository.isSnort3Enabled()) {
                snortType = SnortRepository.SnortType.SNORT3;
            } else {
                snortType = SnortRepository.SnortType.SNORT2;
            }
        }
        logger.info("Bootstrap Snort from version: " + snortType.getType());
        RepositoryParam param = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // These empty defaults remain if reading from disk fails, and the database step below
        // still runs with them.
        String installedSnortVersion = "";
        String snortPackage = "";
        //Fetch Snort version from the disk
        try {
            // Both reads share one try block, so a failure on the version read leaves snortPackage
            // empty too.
            installedSnortVersion = snortRepository.getInstalledSnortVersion(snortType);
            snortPackage = snortRepository.getSnortPackage(snortType);
            logger.info("Retrieved Snort Version from disk: " + installedSnortVersion);
        } catch (ApplicationException ex) {
            logger.error("Unable to retrieve installed Snort Version from disk: " + ex.getMessage());
        }

        // Try to update the version in DB
        try {
            // A write happens when nothing is stored yet, or when either the installed version or
            // the package differs from the stored values; when both match, the database is left as
            // is.
            SnortVersion snortVersion = snortRepository.getSnortVersion(param);
            if(null == snortVersion ||
                    (null != installedSnortVersion && !installedSnortVersion.equals(snortVersion.getSnortVersion())) ||
                    (null != snortPackage && !snortPackage.equals(snortVersion.getSnortPackage()))) {
                snortRepository.setCurrentSnortVersion(installedSnortVersion, snortPackage, param, false);
                logger.info("Updated Snort Version in DB");
            }
        } catch (ApplicationException ex) {
            // Failures are logged and swallowed, so bootstrapEntities continues to the engine
            // check even when the version could not be stored.
            logger.error("Unable to set current Snort Version:" + installedSnortVersion + " " + ex.getMessage());
        }
    }
}
