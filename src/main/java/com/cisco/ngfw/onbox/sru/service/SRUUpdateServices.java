/*
 * download asks the box's perl layer, through PJBCommunicator, to fetch a package into the package
 * directory. update installs a package from that directory through SRUDBUpdateService, after
 * comparing versions against the SRUVersion in the configuration repository. Both methods report
 * through a StatusObjectData holding an error code and a message key.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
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
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Downloads and installs Snort 2 Rule Update packages for the rule update jobs and the inspection
 * engine toggle. Results come as an update status: error code 0 when a package was downloaded or
 * installed, 9 when no package newer than the installed one is found, any other code on failure.
 */
@Component
public class SRUUpdateServices {

    private static Logger logger = LoggerFactory.getLogger(SRUUpdateServices.class);

    /**
     * Name of the perl function called by PJBCommunicator.post; its argument is a JSON array.
     */
    private static final String DOWNLOAD_FUNCTION = "SF::Updates::srudownload";

    /**
     * Injected from the sru.packageDir property; both methods pass it through Utils.relocateFile
     * before using it as a path.
     */
    @Value("${sru.packageDir}")
    String SRUPackageDir;

    @Autowired
    SRUDBUpdateService sruDbUpdateService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    PJBCommunicator pjbCommunicator;

    /**
     * Fetches the newest Rule Update package of the update server into the package directory
     * through the box's perl library, whose answer is the update status of its other downloads
     * (errcode, errmess, stdout: the package's name); update then installs the newest package there.
     */
    public StatusObjectData download() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The argument list is a one-element JSON array holding the relocated directory.
            String answer = pjbCommunicator.post(DOWNLOAD_FUNCTION,
                    mapper.writeValueAsString(new String[]{Utils.relocateFile(SRUPackageDir)}));
            JsonNode data = mapper.readTree(answer).path("data");
            // asInt(1) makes a missing or non-numeric errcode count as a failure, so only an
            // explicit 0 succeeds, and the stdout text then becomes the status text.
            if (data.path("errcode").asInt(1) == 0) {
                logger.info("Rule Update package downloaded: " + data.path("stdout").asText());
                return new StatusObjectData(0, "VAL.sruDownloadSuccess", null, data.path("stdout").asText());
            }
            logger.error("Rule Update download failed: " + data);
        } catch (IOException | RuntimeException e) {
            logger.error("Rule Update download failed", e);
        }
        return new StatusObjectData(1, "VAL.cloudUpdateFailed", null, null);
    }

    /**
     * Installs fileToInstall from the package directory (failing when the directory holds no such
     * file), or the newest package there when it is null. A forced update installs even a package
     * that is not newer.
     */
    public StatusObjectData update(boolean forceUpdate, SRUImmediateJobType jobType, String fileToInstall) {
        SRUUpdateType updateType = forceUpdate ? SRUUpdateType.FORCED_UPGRADE : SRUUpdateType.SRU_UPDATE;
        logger.info("Rule Update " + jobType + " by " + updateType + ", package: " + fileToInstall);
        File sruPackage = null;
        // A named file is only checked for existence and then installed; it skips the version
        // comparison below.
        if (fileToInstall != null) {
            sruPackage = new File(Utils.relocateFile(SRUPackageDir), fileToInstall);
            // the unpacker takes the newest package in place of a missing one: a named package must be there
            if (!sruPackage.isFile()) {
                return failed(new ApplicationException("VAL.sruImportError", new String[0]));
            }
        } else if (!forceUpdate) {
            // Reached only for a non-forced update with no named file; a forced update with no
            // file goes straight to install with sruPackage null.
            SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                    "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
            String installedVersion = sruVersion == null ? null : sruVersion.getSruVersion();
            SRUUnpackerData sruUnpackerData = new SRUUnpackerData();
            // The lookup fills sruUnpackerData, whose version is read next; the null test runs
            // first, so the version is read only when a package was found. If version V is
            // installed and the newest package is also V, the result is code 9.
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

    /**
     * Logs all messages, then uses the first message's template as the key, or
     * VAL.sruUpdateUnknownError when there is none; the code is always 1.
     */
    private StatusObjectData failed(ApplicationException e) {
        logger.error("Rule Update installation failed: " + e.getAllMessages());
        String message = e.getAllMessages().isEmpty() ? "VAL.sruUpdateUnknownError"
                : e.getAllMessages().get(0).getMessageTemplate();
        return new StatusObjectData(1, message, null, null);
    }
}
