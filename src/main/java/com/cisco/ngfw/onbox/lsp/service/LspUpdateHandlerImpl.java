/*
 * Runs rule package download and install through LSPDBUpdateService and turns each outcome into a
 * pair of message text and job status. executeDownload wraps the download. executeUpdate picks the
 * update type and, when given a file name, resolves it under the package directory. On any failure
 * during the update, updateCleanUp is called before the entry is returned. A successful update is
 * reported as IN_PROGRESS rather than SUCCESS.
 */
package com.cisco.ngfw.onbox.lsp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Default implementation of interface to handle lsp database update.
 */
@Component
public class LspUpdateHandlerImpl implements LspUpdateHandler {

    /**
     * Message text returned with the IN_PROGRESS status after the service's update call returns
     * normally.
     */
    private static final String SNORT3_RULEUPDATE_COMPLETED = "Snort 3 rule update complete.";
    private static final Logger LOGGER = LoggerFactory.getLogger(LspUpdateHandlerImpl.class);
    private LSPDBUpdateService lspdbUpdateService;
    /**
     * Base directory taken from the sru.packageDir property; executeUpdate resolves file names
     * relative to it.
     */
    private String sruPackageDir;

    /**
     * Constructor.
     *
     * @param lspdbUpdateService LSPDBUpdateService bean.
     * @param sruPackageDir Directory for saving lsp package.
     */
    @Autowired
    public LspUpdateHandlerImpl(LSPDBUpdateService lspdbUpdateService,
                                @Value("${sru.packageDir}") String sruPackageDir) {
        this.lspdbUpdateService = lspdbUpdateService;
        this.sruPackageDir = sruPackageDir;
    }

    /**
     * The NGFWApplicationException handler returns the first message of the wrapped application
     * exception, and must stay ahead of the generic Exception handler. Any other exception returns
     * its raw getMessage text, which can be null. A normal return gives the download-success
     * message key with SUCCESS.
     */
    @Override
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeDownload() {
        try {
            lspdbUpdateService.download();
        } catch (NGFWApplicationException e) {
            String messageData = e.getApplicationException().getAllMessages().get(0).getMessage();
            return new AbstractMap.SimpleEntry<>(messageData, JobHistoryEntity.JobHistoryStatus.FAILED);
        } catch (Exception ex) {
            String messageData = ex.getMessage();
            return new AbstractMap.SimpleEntry<>(messageData, JobHistoryEntity.JobHistoryStatus.FAILED);
        }
        return new AbstractMap.SimpleEntry<>("VAL.sruDownloadSuccess", JobHistoryEntity.JobHistoryStatus.SUCCESS);
    }


    @Override
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeUpdate(boolean forceUpdate,
                                        String jobHistoryUuid, String fileNameToInstall) {
        LOGGER.info("Executing lsp update.");

        // Starts as a regular LSP update; forceUpdate switches it to FORCE_INSTALL.
        LSPUpdateType updateType = LSPUpdateType.LSP_UPDATE;

        if (forceUpdate) {
            updateType = LSPUpdateType.FORCE_INSTALL;
        }

        try {
            // Without a file name, the one-argument update overload is used. With one, the file is
            // built as sruPackageDir joined with the name.
            if (fileNameToInstall != null) {
                File updateFile = new File(sruPackageDir, fileNameToInstall);
                lspdbUpdateService.update(updateType, updateFile);
            } else {
                lspdbUpdateService.update(updateType);
            }
        } catch (ValidationException e) {
            lspdbUpdateService.updateCleanUp();
            if (e.getAllMessages().get(0).getMessageTemplate().equals("VAL.updateSkipped")) {
                return new AbstractMap.SimpleEntry<>("VAL.updateSkipped", JobHistoryEntity.JobHistoryStatus.SUCCESS);
            }

            // List toString wraps the messages in brackets, and the substring removes them: "[m1,
            // m2]" becomes "m1, m2", and an empty list "[]" becomes "".
            String applicationExceptionMessage = e.getAllMessages().toString();
            applicationExceptionMessage = applicationExceptionMessage.substring(1, applicationExceptionMessage
                    .length() - 1);
            return new AbstractMap.SimpleEntry<>(applicationExceptionMessage, JobHistoryEntity.JobHistoryStatus.FAILED);
        } catch (ApplicationException ex) {
            lspdbUpdateService.updateCleanUp();
            LOGGER.error("Update Snort 3 Rule failed:" + ex.getAllMessages().toString());
            String applicationExceptionMessage = ex.getAllMessages().toString();
            applicationExceptionMessage = applicationExceptionMessage.substring(1, applicationExceptionMessage
                    .length() - 1);
            return new AbstractMap.SimpleEntry<>(applicationExceptionMessage, JobHistoryEntity.JobHistoryStatus.FAILED);
        } catch (Exception e) {
            lspdbUpdateService.updateCleanUp();
            LOGGER.error("Update Snort 3 Rule failed:", e);
            // Produces text such as "VAL.sruUpdateUnknownError: disk full". String.valueOf turns a
            // null message into "null".
            String exceptionMessage = String.format("%s: %s", "VAL.sruUpdateUnknownError",
                    String.valueOf(e.getMessage()));
            return new AbstractMap.SimpleEntry<>(exceptionMessage, JobHistoryEntity.JobHistoryStatus.FAILED);
        }
        LOGGER.info(jobHistoryUuid + ": Snort 3 LSP rule package update completed");
        // The install has only been handed off at this point, so the job is left IN_PROGRESS for
        // later completion rather than marked SUCCESS.
        return new AbstractMap.SimpleEntry<>(SNORT3_RULEUPDATE_COMPLETED, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
    }

}
