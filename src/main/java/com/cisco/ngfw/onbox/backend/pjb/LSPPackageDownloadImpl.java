/*
 * Runs a remote Perl routine through the injected PJB communicator to fetch cloud LSP updates,
 * then checks its JSON reply. downloadLspPackage posts the routine name with an empty payload. A
 * communication failure, a null reply, a reply whose "data" is not 1, or unparsable JSON each
 * becomes an ApplicationException with its own message key; success returns nothing.
 */
package com.cisco.ngfw.onbox.backend.pjb;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.lsp.service.LSPPackageDownload;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when the "test" profile is not active.
 */
@Profile("!test")
@Component
public class LSPPackageDownloadImpl implements LSPPackageDownload
{

    private static final Logger LOGGER = LoggerFactory
            .getLogger(LSPPackageDownloadImpl.class);

    final private static String GET_CLOUD_DOWNLOAD = "SF::LSP::Download::get_cloud_lsp_updates";
    /**
     * The %s is filled with the caught exception's toString, so the cause text reaches both the
     * log and the exception.
     */
    static final String DOWNLOAD_SCRIPT_FAILED = "Unable to execute cloud download module: %s.";

    PJBCommunicator pjbCommunicator;

    @Autowired
    public LSPPackageDownloadImpl(PJBCommunicator pjbCommunicator) {
        this.pjbCommunicator = pjbCommunicator;
    }

    @Override
    public void downloadLspPackage() {

        LOGGER.info("Executing lsp downloads.");
        LOGGER.info("Running: " + GET_CLOUD_DOWNLOAD);
        String pjbResponse = "";
        try {
            pjbResponse = pjbCommunicator.post(GET_CLOUD_DOWNLOAD, "");
        } catch (PerlSyncException e) {
            String msg = String.format(DOWNLOAD_SCRIPT_FAILED, e.toString());
            LOGGER.error(msg);
            throw new ApplicationException("VAL.cloudUpdateFailed", msg);
        }

        if (pjbResponse == null) {
            LOGGER.error("Error executing perl Script: " + "Response Empty");
            throw new ApplicationException("VAL.downloaderNoResponse");
        }

        LOGGER.info("cloud download script response: " + pjbResponse);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node;
        try {
            node = mapper.readTree(pjbResponse);
            // "data" is compared as JSON text, so {"data":1} passes, while {"data":"1"} renders as
            // "\"1\"" and fails.
            if (!node.get("data").toString().equals("1")) {
                if (node.get("data").get("message") != null) {
                    // The message node's JSON text, including its quotes for a string, becomes the
                    // error detail.
                    throw new ApplicationException("VAL.cloudUpdateFailed",
                            node.get("data").get("message").toString());
                } else {
                    throw new ApplicationException("VAL.cloudNoResponse");
                }
            }
        } catch (IOException e) {
            LOGGER.error("Error reading response Json.");
            throw new ApplicationException("VAL.cloudResponseReadFailed");
        }

    }

}
