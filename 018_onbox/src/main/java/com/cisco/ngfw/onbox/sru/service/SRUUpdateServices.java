package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.StatusObjectData;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Downloads and installs Snort 2 Rule Update packages for the rule update jobs and the inspection
 * engine toggle. Results come as an update status: error code 0 when a package was installed, 9
 * when no package newer than the installed one is found, any other code on failure.
 */
@Component
public class SRUUpdateServices {

    private static Logger logger = LoggerFactory.getLogger(SRUUpdateServices.class);

    @Value("${sru.packageDir}")
    String SRUPackageDir;

    @Autowired
    SRUDBUpdateService sruDbUpdateService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * No file names the routine that fetches Rule Update packages from the update server, so no
     * download is made: this reports failure. Packages come in by upload (manual job) or from the
     * CLI (out-of-band job) into the package directory.
     */
    public StatusObjectData download() {
        logger.error("No Rule Update download routine on this system");
        return new StatusObjectData(1, "VAL.cloudUpdateFailed", null, null);
    }

    /**
     * Installs fileToInstall from the package directory, or the newest package there when it is
     * null. A forced update installs even a package that is not newer.
     */
    public StatusObjectData update(boolean forceUpdate, SRUImmediateJobType jobType, String fileToInstall) {
        SRUUpdateType updateType = forceUpdate ? SRUUpdateType.FORCED_UPGRADE : SRUUpdateType.SRU_UPDATE;
        logger.info("Rule Update " + jobType + " by " + updateType + ", package: " + fileToInstall);
        File sruPackage = null;
        if (fileToInstall != null) {
            sruPackage = new File(Utils.relocateFile(SRUPackageDir), fileToInstall);
        } else if (!forceUpdate) {
            SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
            String installedVersion = sruVersion == null ? null : sruVersion.getSruVersion();
            SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
            if (sruDbUpdateService.findNewestSRUPackage(installedVersion, sruUnpackerData, updateType) == null
                    || sruUnpackerData.getSruVersion().equals(installedVersion)) {
                logger.info("No Rule Update package newer than " + installedVersion);
                return new StatusObjectData(9, "VAL.sruUpdateError_9", null, null);
            }
        }
        try {
            sruDbUpdateService.update(updateType, sruPackage);
        } catch (NGFWApplicationException e) {
            return failed(e.getApplicationException());
        } catch (ApplicationException e) {
            return failed(e);
        }
        return new StatusObjectData(0, "VAL.sruUpdateError_0", null, null);
    }

    private StatusObjectData failed(ApplicationException e) {
        logger.error("Rule Update installation failed: " + e.getAllMessages());
        String message = e.getAllMessages().isEmpty() ? "VAL.sruUpdateUnknownError"
                : e.getAllMessages().get(0).getMessageTemplate();
        return new StatusObjectData(1, message, null, null);
    }
}
