/*
 * Runs rule package download and update jobs on the injected update service and turns each outcome
 * into an entry pairing a message or message key with a job history status, catching exceptions
 * rather than letting them escape. A download reports SUCCESS or FAILED. An update picks its type
 * from the force flag and can resolve a file under the configured package directory. On any
 * failure it calls the service's cleanup before returning FAILED, except a validation failure
 * whose first message template is VAL.updateSkipped, which counts as SUCCESS. A completed update
 * is reported as IN_PROGRESS, not SUCCESS.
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
 * This class contains the main logic to download and update snort 3 rules.
 */
@Component
public class LspUpdateHandlerImpl implements LspUpdateHandler{
    /**
     * Snort3 rule update completed message.
     */
    private static final String SNORT3_RULEUPDATE_COMPLETED = "Snort 3 rule update complete.";
    private static final Logger LOGGER = LoggerFactory.getLogger(LspUpdateHandlerImpl.class);
    private LSPDBUpdateService lspdbUpdateService;
    private String sruPackageDir;

    @Autowired
    public LspUpdateHandlerImpl(LSPDBUpdateService lspdbUpdateService, @Value("${sru.packageDir}") String sruPackageDir) {
        this.lspdbUpdateService = lspdbUpdateService;
        this.sruPackageDir = sruPackageDir;
    }

    @Override
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeDownload() {
        try {
            this.lspdbUpdateService.download();
        } catch (NGFWApplicationException e) {
            // Only the text of the wrapped exception's first message is kept; any further messages
            // are dropped.
            String messageData = ((MessageData) e.getApplicationException().getAllMessages().get(0)).getMessage();
            return new AbstractMap.SimpleEntry<>(messageData, JobHistoryEntity.JobHistoryStatus.FAILED);
        } catch (Exception ex) {
            String messageData = ex.getMessage();
            return new AbstractMap.SimpleEntry<>(messageData, JobHistoryEntity.JobHistoryStatus.FAILED);
        }
        // Success returns a message key, while the update path returns a plain sentence on
        // completion.
        return new AbstractMap.SimpleEntry<>("VAL.sruDownloadSuccess", JobHistoryEntity.JobHistoryStatus.SUCCESS);
    }

    /**
     * Update Snort 3 rule package .
     *
     * @param forceUpdate       Whether to use force load update or incremental update to the rule package.
     * @param jobHistoryUuid    Uuid of the job history entry
     * @param fileNameToInstall Package file in the package directory to install, or null
     */
    @Override
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeUpdate(boolean forceUpdate, String jobHistoryUuid, String fileNameToInstall) {
        LSPUpdateType updateType;

        LOGGER.info("Executing lsp update.");
        // Only two types come out of this method: forceUpdate true selects FORCE_INSTALL,
        // otherwise LSP_UPDATE.
        updateType = LSPUpdateType.LSP_UPDATE;
        if (forceUpdate) {
            updateType = LSPUpdateType.FORCE_INSTALL;
        }

        try {
            if (fileNameToInstall != null) {
                // The file name is resolved relative to sruPackageDir; a null name calls the
                // one-argument update instead.
                File updateFile = new File(sruPackageDir, fileNameToInstall);
                lspdbUpdateService.update(updateType, updateFile);
            } else {
                lspdbUpdateService.update(updateType);
            }
        } catch (ValidationException e) {
            // Cleanup is called in each catch branch before the result is built, skipped updates
            // included.
            lspdbUpdateService.updateCleanUp();
            // A skip is decided by the first message's template alone and is reported as SUCCESS
            // with the VAL.updateSkipped key.
            if (((MessageData) e.getAllMessages().get(0)).getMessageTemplate().equals("VAL.updateSkipped")) {
                return new AbstractMap.SimpleEntry<>("VAL.updateSkipped", JobHistoryEntity.JobHistoryStatus.SUCCESS);
            } else {
                String applicationExceptionMessage = e.getAllMessages().toString();
                // The list's toString wraps the messages in brackets and the substring strips
                // them; for example, "[A, B]" becomes "A, B".
                applicationExceptionMessage = applicationExceptionMessage.substring(1, applicationExceptionMessage.length() - 1);
                return new AbstractMap.SimpleEntry<>(applicationExceptionMessage, JobHistoryEntity.JobHistoryStatus.FAILED);
            }
        } catch (ApplicationException ex) {
            lspdbUpdateService.updateCleanUp();
            LOGGER.error("Update Snort 3 Rule failed:" + ex.getAllMessages().toString());
            String applicationExceptionMessage = ex.getAllMessages().toString();
            applicationExceptionMessage = applicationExceptionMessage.substring(1, applicationExceptionMessage.length() - 1);
            return new AbstractMap.SimpleEntry<>(applicationExceptionMessage, JobHistoryEntity.JobHistoryStatus.FAILED);
        } catch (Exception e) {
            lspdbUpdateService.updateCleanUp();
            LOGGER.error("Update Snort 3 Rule failed:" + e.toString());
            // String.valueOf keeps a null message as the text null, giving
            // "VAL.sruUpdateUnknownError: null".
            String exceptionMessage = String.format("%s: %s", "VAL.sruUpdateUnknownError", String.valueOf(e.getMessage()));
            return new AbstractMap.SimpleEntry<>(exceptionMessage, JobHistoryEntity.JobHistoryStatus.FAILED);
        }
        LOGGER.info(jobHistoryUuid + ": Snort 3 LSP rule package update completed");
        // IN_PROGRESS rather than SUCCESS, so this method does not mark the job finished.
        return new AbstractMap.SimpleEntry<>(SNORT3_RULEUPDATE_COMPLETED, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
    }
}
