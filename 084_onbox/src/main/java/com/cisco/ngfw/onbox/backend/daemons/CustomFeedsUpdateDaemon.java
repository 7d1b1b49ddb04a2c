/*
 * Periodically refreshes the deployed custom security intelligence feeds. Each run first checks
 * that some deployed access policy has security intelligence set. It then gives newly deployed
 * feeds a last-update time taken from their file's modification date, picks the feeds due for
 * refresh by age and checksum, and hands each one to PerlSyncer. After triggering the downloads it
 * waits up to five minutes, lets FeedsUpdateHelper apply the updates and then calls syncSIToSnort.
 * Initialization must run before selection, because selection reads the lastUpdate values it sets
 * on the same objects.
 */
package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.FeedsUpdateHelper;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedUpdateFrequency;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class CustomFeedsUpdateDaemon {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomFeedsUpdateDaemon.class);

    private static final int MINUTE_IN_MILLS = 60 * 1000;
    static final int FIVE_MINUTES_IN_MILLS = 5 * MINUTE_IN_MILLS;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    private FeedsUpdateHelper feedsUpdateHelper;
    @Autowired
    private PerlSyncer perlSyncer;

    /**
     * One request parameter marked as an internal request source, reused for every repository read
     * and persist in this class.
     */
    private RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    /**
     * fixedDelay counts from the end of one run to the start of the next, so a slow run, which can
     * wait five minutes on downloads alone, does not overlap the next one.
     */
    @Scheduled(fixedDelay = FIVE_MINUTES_IN_MILLS, initialDelay = FIVE_MINUTES_IN_MILLS)
    public void updateCustomFeeds() {
        if (!isDeployedSecurityIntelligenceEnabled()) {
            return;
        }

        Collection<FeedObject> deployedFeedObjects = feedsUpdateHelper.getAllDeployedFeedObjects();
        if (deployedFeedObjects.isEmpty()) {
            return;
        }
        LOGGER.info("Custom feeds update started");

        List<FeedObject> newlyDeployedFeeds = deployedFeedObjects.stream()
                .filter(this::isFeedNewlyDeployed)
                .collect(Collectors.toList());

        // A feed whose file has a modification date gets that date as lastUpdate here and is
        // persisted; a feed without one keeps a null lastUpdate and is selected below
        // unconditionally.
        newlyDeployedFeeds.forEach(this::initFieldsForNewlyDeployedFeed);

        // Filters the full collection again, not just the remaining feeds, so the lastUpdate
        // values just set on newly deployed feeds count in the frequency check.
        List<FeedObject> feedsToUpdate = deployedFeedObjects.stream()
                .filter(this::shouldFeedObjectBeUpdated)
                .collect(Collectors.toList());

        if (feedsToUpdate.isEmpty()) {
            LOGGER.info("There are no custom feeds to update");
        } else {
            feedsToUpdate.forEach(this::triggerFeedDownload);
            // Waits at most five minutes, and the returned status is not used, so
            // handleFeedsUpdate runs after the wait whatever the outcome.
            feedsUpdateHelper.waitForFeedsDownloadFinish(FIVE_MINUTES_IN_MILLS);
            feedsUpdateHelper.handleFeedsUpdate(feedsToUpdate);
            feedsUpdateHelper.syncSIToSnort();
            LOGGER.info("Custom feeds update completed");
        }
    }

    private boolean isDeployedSecurityIntelligenceEnabled() {
        Collection<AccessPolicy> deployedAccessPolicies =
                configurationEntityRepository.getAllDeployedObjectsOfType(AccessPolicy.class, param);

        return deployedAccessPolicies.stream()
                .anyMatch(accessPolicy -> Objects.nonNull(accessPolicy.getSecurityIntelligence()));
    }

    private boolean isFeedNewlyDeployed(FeedObject feedObject) {
        // Both fields null marks a feed never processed; a feed with only one of them set is
        // treated as already known.
        return Objects.isNull(feedObject.getLastUpdate()) && Objects.isNull(feedObject.getChecksum());
    }

    private void initFieldsForNewlyDeployedFeed(FeedObject feedObject) {
        initLastUpdateField(feedObject);

        Class feedClass = feedObject.getClass();

        // Persists only when a date was found, so a feed without a file stays unsaved and is taken
        // as newly deployed again on the next run.
        if (Objects.nonNull(feedObject.getLastUpdate())) {
            configurationEntityRepository.persist(feedClass, feedObject, param);
        }
    }

    private void initLastUpdateField(FeedObject feedObject) {
        Date fileLastModifiedDate = feedsUpdateHelper.getFileLastModifiedDate(feedObject);

        if (Objects.nonNull(fileLastModifiedDate)) {
            String lastUpdate = feedsUpdateHelper.formatLastUpdateTime(fileLastModifiedDate);
            feedObject.setLastUpdate(lastUpdate);
        }
    }

    private boolean shouldFeedObjectBeUpdated(FeedObject feedObject) {
        if (Objects.isNull(feedObject.getLastUpdate())) {
            return true;
        }

        FeedUpdateFrequency updateFrequency = feedObject.getUpdateFrequency();
        if (updateFrequency == FeedUpdateFrequency.DISABLED) {
            return false;
        }

        Date lastUpdateDateTime = feedsUpdateHelper.parseLastUpdateTime(feedObject);

        // The && short-circuits, so the remote checksum is fetched only for feeds whose interval
        // has elapsed. A null lastUpdate returns true before the frequency is read, so even a
        // DISABLED feed is downloaded once.
        return isTimeToUpdate(lastUpdateDateTime, updateFrequency) && isChecksumOutdated(feedObject.getChecksumURL(), feedObject.getChecksum());
    }

    private boolean isTimeToUpdate(Date lastUpdateDateTime, FeedUpdateFrequency updateFrequency) {
        Date currentTime = new Date();
        // Integer division truncates: last update at 12:00:00 and now 12:59:30 gives 59 minutes,
        // so a frequency value of 60 is not yet due. A lastUpdate in the future gives a negative
        // value and never qualifies.
        long differenceMinutes = (currentTime.getTime() - lastUpdateDateTime.getTime()) / MINUTE_IN_MILLS;

        return differenceMinutes >= updateFrequency.getValue();
    }

    private boolean isChecksumOutdated(String checksumURL, String currentChecksum) {
        // With no checksum URL, or when no checksum can be fetched, the feed counts as changed, so
        // the update still happens once its interval has passed.
        if (Objects.isNull(checksumURL)) {
            return true;
        }

        String newChecksum = feedsUpdateHelper.getChecksum(checksumURL);

        if (Objects.isNull(newChecksum)) {
            return true;
        }

        // A stored null checksum against any fetched value counts as outdated, since equals(null)
        // is false.
        boolean checksumIsOutdated = !newChecksum.equals(currentChecksum);

        if (!checksumIsOutdated) {
            LOGGER.info("The checksum hasn't been changed. The feed won't be updated.");
        }

        return checksumIsOutdated;
    }

    private void triggerFeedDownload(FeedObject feedObject) {
        Class feedClass = feedObject.getClass();
        perlSyncer.update(feedClass, feedObject);
    }

}
