/*
 * Locates Snort packages and reports whether Snort 3 is running. getInstalledSnortVersion reads
 * the software version and model from system information and passes them to an overload of the
 * same name. getSnortPackage sends those values with the Snort type to the chooseSnort Perl
 * routine through PJBCommunicator and checks that the returned path exists on disk.
 * isSnort3Enabled caches its answer in the inherited isSnort3Enabled field while holding a lock on
 * this object.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Snort repository
 *
 */

public class SnortRepositoryImpl extends SnortRepositoryImplBase {

    @Value("${confFile.location}")
    public String imsConfFile;

    @Autowired
    protected ProcessTaskHelper processTaskHelper;

    @Autowired
    protected PJBCommunicator pjbCommunicator;

    private static final int CMD_TIMEOUT_MSECS= 30000;
    private static final String SF_SYSTEM_CHOOSESNORT = "SF::System::chooseSnort";

    private static Logger logger = LoggerFactory.getLogger(SnortRepositoryImpl.class);

    public String getInstalledSnortVersion(SnortRepository.SnortType snortType) throws ApplicationException {
        FTDSystemInformation ftdSystemInformation = getSystemInformationByType();

        String swVersion = ftdSystemInformation.getSoftwareVersion();
        String modelNumber = ftdSystemInformation.getModelNumber();

        return getInstalledSnortVersion(swVersion, modelNumber, snortType);
    }

    public String getSnortPackage(String swVersion, String modelId, SnortRepository.SnortType snortType) throws ApplicationException {
        String snortPath = "";
        JsonNode node;
        ObjectMapper mapper = new ObjectMapper();
        String response = null;

        logger.info("Running: " + SF_SYSTEM_CHOOSESNORT);

        // The request is a one-element JSON array with the flavor fixed to default and the model,
        // version and type as string values.
        String requestData = String.format("[{\"flavor\":\"default\", \"model\": \"%s\", \"swVersion\":\"%s\", \"snortType\":\"%s\"}]", modelId, swVersion, snortType.getType());

        logger.debug("request: " + requestData);
        try {
            response = pjbCommunicator.post(SF_SYSTEM_CHOOSESNORT, requestData);
        } catch (PerlSyncException e) {
            logger.error("Error executing perl Script: " + e);
            throw new ApplicationException("GENERAL.unknownError");
        }

        logger.info("choose-snort command response: " + response);

        try {
            node = mapper.readTree(response);
            // If readTree yields null, snortPath stays empty and the existence check below fails.
            if (node != null) {
                // toString gives the JSON form of stdout, still quoted and with its trailing
                // newline written as backslash-n, and both are stripped: an stdout of /x/snort.tgz
                // plus a newline becomes /x/snort.tgz. A missing data or stdout field makes get
                // return null, and the NullPointerException that follows is caught below.
                snortPath = node.get("data").get("stdout").toString();
                snortPath = snortPath.replace("\\n", "").replace("\"", "");
            }
        } catch (NullPointerException | IOException e) {
            logger.error("Failed to query snort version: " + e);
            throw new ApplicationException("VAL.genericException", "Failed to query snort version");
        }

        File snortFile = new File(snortPath);

        // The path must name an existing file; otherwise VAL.diskFileNotFound is thrown.
        if (!snortFile.exists()) {
            logger.error("Unable to find snort package:" + snortPath);
            throw new ApplicationException("VAL.diskFileNotFound");
        }

        return snortPath;
    }

    @Override
    public boolean isSnort3Enabled() {
        synchronized (this) {
            if (isSnort3Enabled == null) {
                // The flag is set to false before the lookup and cleared again if the lookup throws,
                // so later calls retry.
                isSnort3Enabled = new AtomicBoolean(false);
                try {
                    String snortVersion = getCurrentSnortVersion(new RepositoryParam<>());
                    if (snortVersion != null) {
                        // Only the text before the first hyphen is tested. 3.1.0-100 gives 3.1.0
                        // and enables Snort 3, while 2.9.16-1 gives 2.9.16 and stays false. A null
                        // version keeps the cached false.
                        String[] parts = snortVersion.split("-");
                        if (parts[0].startsWith("3")) {
                            isSnort3Enabled.set(true);
                        }
                    }
                } catch (ApplicationException ae) {
                    logger.error("Unable to find snort version", ae);
                    isSnort3Enabled = null;
                    throw new ApplicationException("VAL.genericException", "Unable to find snort version");
                }
            }
        }
        return isSnort3Enabled.get();
    }
}
