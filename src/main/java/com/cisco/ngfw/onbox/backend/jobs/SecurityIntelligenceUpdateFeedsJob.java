/*
 * Starts an on-demand security intelligence feeds download as an external process, waits for its
 * status, saves the category feeds, syncs them and records each stage in the job history.
 * downloadFeeds drives this in order: mark in progress, start the process, wait up to thirty-one
 * minutes, pass all deployed feed objects to the helper, parse and save only on
 * DOWNLOAD_SUCCESSFUL, then sync. Each stage overwrites the job history message, so the last write
 * is what remains. downloadFeeds returns true only after a successful or skipped sync.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.securityintelligence.CategoryFeedsSync;
import com.cisco.ngfw.onbox.backend.util.FeedDownloadStatus;
import com.cisco.ngfw.onbox.backend.util.FeedSyncStatus;
import com.cisco.ngfw.onbox.backend.util.FeedsUpdateHelper;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;

import java.time.Instant;
import java.util.Collection;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SI Feeds update job, which updates the categories Feeds
 */
@Component
public abstract class SecurityIntelligenceUpdateFeedsJob<T extends JobExecution<S>, S extends JobHistoryEntity>
        extends NgfwJob<T, S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityIntelligenceUpdateFeedsJob.class);

    /** Single minute value in milliseconds */
    private static final long MINUTE_IN_MILLIS = 60_000;

    /** Timeout used while waiting for the security intelligence feeds download to finish */
    private static final long THIRTY_ONE_MINUTES_IN_MILLIS = 31 * 60_000;

    /**
     * Run through executeWithTimeout; only its exit code decides whether the wait for the download
     * begins.
     */
    private static final String[] TRIGGER_SI_FEEDS_DOWNLOAD_CMD = {"perl", "-MFlyLoader", "-MData::Dumper", "-e", "print Dumper SF::IPReputation::IPListEOSupport::onDemandDownloadAll()"};

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Autowired
    private CategoryFeedsSync categoryFeedsSync;

    @Autowired
    private FeedsUpdateHelper feedsUpdateHelper;

    /**
     * Triggers the update of feeds which are part of ASL categories and updates DB upon successful
     * download of the IP and URL lists.
     * @return <code>true</code> if all went successfully and the data has been read from file and saved in the DB
     * otherwise, returns <code>false</code>
     *
     */
    boolean downloadFeeds() {
        // Taken before the process starts and handed to waitForFeedsDownloadFinish as the start
        // time of this run.
        Instant downloadStartTimestamp = Instant.now();
        LOGGER.info("Security Intelligence download feeds started at {}", DateTime.now().toString());
        // Written first so the history shows progress during the long wait that follows.
        markJobIsInProgress();

        if(startFeedsDownload()) {

            //Wait till the download process is finished and get DownloadStatus
            FeedDownloadStatus.DownloadStatus downloadStatus =
                    feedsUpdateHelper.waitForFeedsDownloadFinish(THIRTY_ONE_MINUTES_IN_MILLIS, downloadStartTimestamp);

            // Deployed feed objects go to handleFeedsUpdate whatever the download status, so this
            // step also runs after a failed download.
            Collection<FeedObject> deployedFeedObjects = feedsUpdateHelper.getAllDeployedFeedObjects();
            feedsUpdateHelper.handleFeedsUpdate(deployedFeedObjects);

            // On a false result handleResult has already written the failure message.
            boolean isDownloadSuccessful = handleResult(downloadStatus);

            if (isDownloadSuccessful) {
                // Syncing happens only after the category data was parsed and saved.
                FeedSyncStatus feedSyncStatus = feedsUpdateHelper.onDownloadComplete();
                return handleSyncResult(feedSyncStatus);
            } else {
                LOGGER.info("Download failed. So update the SI feed job as failed");
            }
        }

        // Reached when the start command did not exit with code 0 or the download or save failed.
        updateJobHistoryMessage("GENERAL.SecurityIntelligenceFeedsUpdateFailed");
        return false;
    }

    private boolean startFeedsDownload() {
        // The one-minute timeout covers only starting the download; the download itself is awaited
        // separately for up to thirty-one minutes.
        ProcessResponse processResponse = processTaskHelper.executeWithTimeout(TRIGGER_SI_FEEDS_DOWNLOAD_CMD, MINUTE_IN_MILLIS, true);
        int exitCode = processResponse.getExitCode();
        LOGGER.info("Start of the security intelligence feeds update finished with exit code: '{}'", exitCode);
        return isSuccessfullyDownloaded(processResponse);
    }

    private boolean handleSyncResult(FeedSyncStatus feedSyncStatus) {
        LOGGER.info("Feeds sync status is {}", feedSyncStatus);
        // Both SYNC_SUCCESSFUL and SYNC_SKIPPED are considered successes
        if (feedSyncStatus == FeedSyncStatus.SYNC_SUCCESSFUL || feedSyncStatus == FeedSyncStatus.SYNC_SKIPPED) {
            return updateSuccessfulJobHistoryandDownloadStatus();
        } else {
            return failJobHistoryAndDownloadStatus();
        }
    }

    private boolean handleResult(FeedDownloadStatus.DownloadStatus downloadStatus) {
        boolean isDownloadSuccessful;
        // Any status other than DOWNLOAD_SUCCESSFUL goes to the failure branch without saving
        // data.
        if (downloadStatus == FeedDownloadStatus.DownloadStatus.DOWNLOAD_SUCCESSFUL) {
            LOGGER.info("Feeds download status is {}. Parsing and saving the data.", downloadStatus);
            try {
                saveFeedsData();
                isDownloadSuccessful = true;
            } catch (NGFWApplicationException e) {
                LOGGER.error("Error occurred during parsing and saving downloaded categories feeds: {}.", e.getMessage());
                // A parse or save error is recorded the same way as a failed download; the fail
                // helper always returns false.
                isDownloadSuccessful = failJobHistoryAndDownloadStatus();
            }
        } else {
            LOGGER.error("Security Intelligence feeds update failed on download with status: {}", downloadStatus);
            isDownloadSuccessful = failJobHistoryAndDownloadStatus();
        }
        return isDownloadSuccessful;
    }

    private static boolean isSuccessfullyDownloaded(ProcessResponse processResponse) {
        // Only exit code 0 counts; it reflects the start command, not the finished download.
        return processResponse.getExitCode() == 0;
    }

    private void markJobIsInProgress() {
        // The key is resolved to its message text before it is stored.
        String inProgressMsg = MessageData.forKey("GENERAL.SecurityIntelligenceFeedsUpdateInProgress").getMessage();
        updateJobHistoryMessage(inProgressMsg);
    }

    private void saveFeedsData() throws NGFWApplicationException {
        categoryFeedsSync.parseAndSaveFeedsData();
        LOGGER.info("Security Intelligence Feeds are downloaded successfully.");
    }

    private boolean updateSuccessfulJobHistoryandDownloadStatus() {
        // Returns true so callers can use the call directly as their result.
        updateJobHistoryMessage(new MessageData("GENERAL.SecurityIntelligenceFeedsUpdateSucceeded").getMessage());
        return true;
    }

    private boolean failJobHistoryAndDownloadStatus() {
        // Returns false so failure branches can assign or return the call directly.
        updateJobHistoryMessage(new MessageData("GENERAL.SecurityIntelligenceFeedsUpdateFailed").getMessage());
        return false;
    }

}
