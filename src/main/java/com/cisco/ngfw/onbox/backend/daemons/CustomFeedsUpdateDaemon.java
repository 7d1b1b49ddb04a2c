package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.FeedsUpdateHelper;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedUpdateFrequency;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Daemon for custom IP Lists and Feeds download once per 5 minutes.
 *
 * The SI custom feeds update job periodically runs every 5 minutes, and for each deployed feed which has an enabled
 * Update Frequency value, checks whether the last update time falls into the appropriate time interval.
 * If so, then the Checksum value of the feed is checked to be different from the initial one, which ensures that the
 * content of the feed is changed and thus has to be updated.
 * Then the feed objects which require update are collected and the feeds update process is triggered for them.
 *
 * If there are any deployed custom SI feeds which have Update Frequency disabled then they are ignored by the daemon.
 *
 * The daemon start delay and the schedule interval are set to the same value.
 */
public class CustomFeedsUpdateDaemon {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomFeedsUpdateDaemon.class);

    /** Single minute value in milliseconds */
    private static final int MINUTE_IN_MILLS = 60_000;

    /** The period in milliseconds between successive daemon runs */
    static final int FIVE_MINUTES_IN_MILLS = 5 * MINUTE_IN_MILLS;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private FeedsUpdateHelper feedsUpdateHelper;

    @Autowired
    private PerlSyncer perlSyncer;

    private RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    /**
     * Runs 5 minutes after start and then 5 minutes after each run ends, so a slow run never
     * overlaps the next one.
     */
    @Scheduled(fixedDelay = FIVE_MINUTES_IN_MILLS, initialDelay = FIVE_MINUTES_IN_MILLS)
    public void updateCustomFeeds() {
        if (!isDeployedSecurityIntelligenceEnabled()) {
            return;
        }
        Collection<FeedObject> deployedFeedObjects =  feedsUpdateHelper.getAllDeployedFeedObjects();
        if (deployedFeedObjects.isEmpty()) {
            return;
        }

        Instant downloadStartTimestamp = Instant.now();
        LOGGER.info("Custom feeds update started");

        List<FeedObject> newlyDeployedFeeds = deployedFeedObjects.stream()
                .filter(this::isFeedNewlyDeployed)
                .collect(Collectors.toList());
        // Must run before the update filter below, since setting lastUpdate from the local file
        // moves a new feed from "always update" to the frequency and checksum checks.
        newlyDeployedFeeds.forEach(this::initFieldsForNewlyDeployedFeed);

        // Filters all deployed feeds, not just new ones; new feeds whose local file was missing
        // still have a null lastUpdate and are always selected.
        List<FeedObject> feedsToUpdate = deployedFeedObjects.stream()
                .filter(this::shouldFeedObjectBeUpdated)
                .collect(Collectors.toList());
        if (feedsToUpdate.isEmpty()) {
            LOGGER.info("There are no custom feeds to update");
            return;
        }
        feedsToUpdate.forEach(this::triggerFeedDownload);
        // The wait is bounded by the 5-minute run period and only counts downloads from
        // downloadStartTimestamp on, so older results are ignored.
        feedsUpdateHelper.waitForFeedsDownloadFinish(FIVE_MINUTES_IN_MILLS, downloadStartTimestamp);

        // Handles only the feeds that were selected, then pushes SI data to Snort once for the
        // whole batch rather than per feed.
        feedsUpdateHelper.handleFeedsUpdate(feedsToUpdate);
        feedsUpdateHelper.syncSIToSnort();
        LOGGER.info("Custom feeds update completed");
    }

    /**
     * Checks if SI is enabled in any of the deployed Access Policy.
     *
     * @return True if SI is enabled and false otherwise
     */
    private boolean isDeployedSecurityIntelligenceEnabled() {
        Collection<AccessPolicy> deployedAccessPolicies =
                configurationEntityRepository.getAllDeployedObjectsOfType(AccessPolicy.class, param);

        return deployedAccessPolicies.stream()
                .anyMatch(accessPolicy -> Objects.nonNull(accessPolicy.getSecurityIntelligence()));
    }

    /**
     * This method checks whether the given feed object belongs to the newly deployed feed.
     *
     * @param feedObject feed object whose update state is under verification
     * @return true if the specified feed object belongs to the newly created feed and false otherwise
     */
    private boolean isFeedNewlyDeployed(FeedObject feedObject) {
        // A feed counts as new only when both lastUpdate and checksum are null; a feed with a
        // checksum but no lastUpdate is not re-initialized here.
        return Objects.isNull(feedObject.getLastUpdate()) && Objects.isNull(feedObject.getChecksum());
    }

    /**
     * Initializes the lastupdate field of a newly deployed feed and persists the feed if the field has been set.
     *
     * @param feedObject custom IP List, feed to be initialized
     */
    private void initFieldsForNewlyDeployedFeed(FeedObject feedObject) {
        initLastUpdateField(feedObject);
        Class feedClass = feedObject.getClass();

        // Persists only when a local file date was found; otherwise the feed stays null-stamped
        // and is downloaded on this run.
        if (Objects.nonNull(feedObject.getLastUpdate())) {
            configurationEntityRepository.persist(feedClass, feedObject, param);
        }
    }

    /**
     * Populate lastupdate field of the local object if the local file is present.
     * Do not update the remote and the local objects lastupdate field if the local file is not present.
     *
     * @param feedObject custom IP List, feed to be initialized
     */
    private void initLastUpdateField(FeedObject feedObject) {
        Date fileLastModifiedDate = feedsUpdateHelper.getFileLastModifiedDate(feedObject);
        if (Objects.nonNull(fileLastModifiedDate)) {
            String lastUpdate = feedsUpdateHelper.formatLastUpdateTime(fileLastModifiedDate);
            feedObject.setLastUpdate(lastUpdate);
        }
    }

    /**
     * Checks whether the specified feed object requires an update regarding whether the update time has come or not
     * and if the content of the feed is changed or not in case the time is due.
     *
     * @param feedObject feed object whose update state is under verification
     * @return true if the feed object should be updated and false otherwise
     */
    private boolean shouldFeedObjectBeUpdated(FeedObject feedObject) {
        // A null lastUpdate forces a download even when the update frequency is DISABLED, because
        // this check comes first.
        if (Objects.isNull(feedObject.getLastUpdate())) {
            return true;
        }
        FeedUpdateFrequency updateFrequency = feedObject.getUpdateFrequency();
        if (updateFrequency == FeedUpdateFrequency.DISABLED) {
            return false;
        }
        Date lastUpdateDateTime = feedsUpdateHelper.parseLastUpdateTime(feedObject);
        // The checksum URL is fetched only once the interval has elapsed, because &&
        // short-circuits, which avoids a network call for feeds that are not due.
        return isTimeToUpdate(lastUpdateDateTime, updateFrequency)
                && isChecksumOutdated(feedObject.getChecksumURL(), feedObject.getChecksum());
    }

    /**
     * Checks whether the update time has come.
     *
     * @param lastUpdateDateTime Last feed update date and time
     * @param feedUpdateFrequency Update Frequency value set in the feed entity
     * @return true if the update time has come and false otherwise
     */
    private boolean isTimeToUpdate(Date lastUpdateDateTime, FeedUpdateFrequency feedUpdateFrequency) {
        Date currentTime = new Date();
        // Integer division truncates to whole minutes, so 59.9 minutes counts as 59; a frequency
        // value of 60 then waits until the next 5-minute run.
        long differenceMinutes = (currentTime.getTime() - lastUpdateDateTime.getTime()) / MINUTE_IN_MILLS;
        return differenceMinutes >= feedUpdateFrequency.getValue();
    }

    /**
     * Checks whether the checksum value set in the feed field differs from the new one obtained from the checksum URL.
     *
     * @param checksumURL URL of a custom feed checksum
     * @param currentChecksum Checksum value set in the feed entity
     * @return true if current checksum is different from the new one and false otherwise
     */
    private boolean isChecksumOutdated(String checksumURL, String currentChecksum) {
        // A missing checksum URL or failed checksum fetch means the content cannot be compared, so
        // the feed is downloaded anyway.
        if (Objects.isNull(checksumURL)) {
            return true;
        }
        String newChecksum = feedsUpdateHelper.getChecksum(checksumURL);
        if (Objects.isNull(newChecksum)) {
            return true;
        }

        // A null stored checksum never equals a fetched one, so the feed is treated as changed.
        boolean checksumIsOutdated = !newChecksum.equals(currentChecksum);
        if (!checksumIsOutdated) {
            LOGGER.info("The checksum hasn't been changed. The feed won't be updated.");
        }
        return checksumIsOutdated;
    }

    /**
     * Triggers the download of a custom feed file.
     *
     * @param feedObject feed object to be updated
     */
    private void triggerFeedDownload(FeedObject feedObject) {
        Class feedClass = feedObject.getClass();
        perlSyncer.update(feedClass, feedObject);
    }
}
