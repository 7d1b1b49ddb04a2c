package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SnortVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class SnortVersionBootstrap
 * Will read installed Snort2/Snort3 version and package
 */
@BootstrapComponent(name = "SnortVersionBootstrap", timeUnit = 4, description = "Setting up Snort version")
public class SnortVersionBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(com.cisco.ngfw.onbox.bootstrap.SnortVersionBootstrap.class);

    @Autowired
    private SnortRepository snortRepository;

    /**
     * Reads the installed Snort version and package from disk and stores them in the DB when they differ.
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Snort 3 is the default: a fresh bootstrap takes it when its package is installed, as
        // LSPBootstrap does, so that the Rule Update bootstrap after this one skips. Snort 2 is used
        // otherwise, and when a delta bootstrap's repository reports Snort 3 as not enabled.
        SnortRepository.SnortType snortType = SnortRepository.SnortType.SNORT3;
        if (deltaBootstrap ? !snortRepository.isSnort3Enabled() : !isInstalled(snortType)) {
            snortType = SnortRepository.SnortType.SNORT2;
        }

        RepositoryParam<?> param = new RepositoryParam().userName("")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Both values start as null, so a failed disk read leaves them null and the comparison
        // below does not overwrite the stored version or package with them.
        String installedSnortVersion = null;
        String snortPackage = null;

        // Retrieve installed Snort version and package from disk
        try {
            installedSnortVersion = snortRepository.getInstalledSnortVersion(snortType);
            snortPackage = snortRepository.getSnortPackage(snortType);
            LOGGER.info("Retrieved Snort Version from disk: " + installedSnortVersion);
        } catch (ApplicationException ex) {
            LOGGER.error("Unable to retrieve installed Snort Version from disk: " + ex.getMessage());
        }

        try {
            SnortVersion snortVersion = snortRepository.getSnortVersion(param);
            // The DB is written only when no row exists or the version or package differs from
            // disk, so a repeated boot with unchanged values does no write. The null checks guard
            // against repository calls that return null.
            if((null == snortVersion)
                    || (null != installedSnortVersion && !installedSnortVersion.equals(snortVersion.getSnortVersion()))
                    || (null != snortPackage && !snortPackage.equals(snortVersion.getSnortPackage()))) {
                snortRepository.setCurrentSnortVersion(installedSnortVersion, snortPackage, param, false);
                LOGGER.info("Updated Snort Version in DB");
            }

        } catch (ApplicationException ex) {
            // Failures here are only logged, so Snort version problems never stop the bootstrap
            // sequence.
            LOGGER.error("Unable to set current Snort Version:" + installedSnortVersion + " " + ex.getMessage());
        }
    }

    private boolean isInstalled(SnortRepository.SnortType snortType) {
        try {
            snortRepository.getSnortPackage(snortType);
            return true;
        } catch (ApplicationException ex) {
            return false;
        }
    }
}
