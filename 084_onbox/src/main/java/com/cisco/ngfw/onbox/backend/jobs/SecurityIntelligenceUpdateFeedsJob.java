/*
 * Base for the security intelligence feed download jobs; its subclasses only call downloadFeeds. A
 * run first writes an in-progress message to the job history and starts the download by running a
 * Perl command with a one-minute timeout. On exit code 0 it waits up to thirty-one minutes for the
 * download status and applies updates for all deployed feed objects. Only a successful status
 * leads to parsing and saving the category feeds data; any other outcome writes a failure message
 * and returns false.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.securityintelligence.CategoryFeedsSync;
import com.cisco.ngfw.onbox.backend.util.FeedDownloadStatus;
import com.cisco.ngfw.onbox.backend.util.FeedsUpdateHelper;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;

import java.util.Collection;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class SecurityIntelligenceUpdateFeedsJob<T extends JobExecution<S>, S extends JobHistoryEntity> extends NgfwJob<T, S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityIntelligenceUpdateFeedsJob.class);

    private static final long MINUTE_IN_MILLIS = 60L * 1000L;
    /**
     * Upper bound on the wait for the bulk download, far longer than the five-minute wait used for
     * custom feeds.
     */
    private static final long THIRTY_ONE_MINUTES_IN_MILLIS = 31L * MINUTE_IN_MILLIS;
    private static final String[] TRIGGER_SI_FEEDS_DOWNLOAD_CMD = {"perl", "-MFlyLoader", "-MData::Dumper", "-e", "print " +
            "Dumper SF::IPReputation::IPListEOSupport::onDemandDownloadAll()"};

    @Autowired
    private ProcessTaskHelper processTaskHelper;
    @Autowired
    private CategoryFeedsSync categoryFeedsSync;
    @Autowired
    private FeedsUpdateHelper feedsUpdateHelper;

    boolean downloadFeeds() {
        LOGGER.info("Security Intelligence download feeds started at {}", DateTime.now().toString());
        markJobIsInProgress();

        if (startFeedsDownload()) {
            FeedDownloadStatus.DownloadStatus status = feedsUpdateHelper.waitForFeedsDownloadFinish(THIRTY_ONE_MINUTES_IN_MILLIS);

            Collection<FeedObject> feeds = feedsUpdateHelper.getAllDeployedFeedObjects();
            // Runs before the status is checked, so feed objects are updated even when the
            // download did not succeed.
            feedsUpdateHelper.handleFeedsUpdate(feeds);

            return handleResult(status);
        }

        // Reached only when the Perl command exits non-zero; the wait and the feed handling are
        // then skipped entirely.
        updateJobHistoryMessage("GENERAL.SecurityIntelligenceFeedsUpdateFailed");

        return false;
    }

    private boolean startFeedsDownload() {
        // The one-minute limit applies to this command alone; the end of the download is awaited
        // separately through waitForFeedsDownloadFinish.
        ProcessResponse processResponse = processTaskHelper.executeWithTimeout(TRIGGER_SI_FEEDS_DOWNLOAD_CMD, MINUTE_IN_MILLIS, true);

        int exitCode = processResponse.getExitCode();
        LOGGER.info("Start of the security intelligence feeds update finished with exit code: '{}'", exitCode);

        return isSuccessfullyDownloaded(processResponse);
    }

    private boolean handleResult(FeedDownloadStatus.DownloadStatus status) {
        boolean downloadStatus;

        if (status == FeedDownloadStatus.DownloadStatus.DOWNLOAD_SUCCESSFUL) {
            LOGGER.info("Feeds download status is {}. Parsing and saving the data.", status);

            try {
                saveFeedsData();
                downloadStatus = true;
            } catch (NGFWApplicationException e) {
                // The success message is written only after parsing succeeds, so on a parse error
                // the failure message is the only result recorded.
                LOGGER.error("Error occurred during parsing and saving downloaded categories feeds: {}.", e.getMessage());
                downloadStatus = failJobHistoryAndDownloadStatus();
            }
        } else {
            LOGGER.error("Security Intelligence feeds update failed on download with status: {}", status);
            downloadStatus = failJobHistoryAndDownloadStatus();
        }

        return downloadStatus;
    }

    private static boolean isSuccessfullyDownloaded(ProcessResponse processResponse) {
        return processResponse.getExitCode() == 0;
    }

    private void markJobIsInProgress() {
        String inProgressMsg = MessageData.forKey("GENERAL.SecurityIntelligenceFeedsUpdateInProgress").getMessage();
        updateJobHistoryMessage(inProgressMsg);
    }

    private void saveFeedsData() throws NGFWApplicationException {
        categoryFeedsSync.parseAndSaveFeedsData();
        LOGGER.info("Security Intelligence Feeds are downloaded successfully.");
        updateJobHistoryMessage(new MessageData("GENERAL.SecurityIntelligenceFeedsUpdateSucceeded").getMessage());
    }

    private boolean failJobHistoryAndDownloadStatus() {
        updateJobHistoryMessage(new MessageData("GENERAL.SecurityIntelligenceFeedsUpdateFailed").getMessage());

        return false;
    }
}
