/*
 * Supports Security Intelligence feed updates: it polls a Perl status command until feed downloads
 * stop being in progress, signals a sync script, reads feed file modification times from fixed
 * directories, downloads checksums and persists updated feeds. waitForFeedsDownloadFinish drives
 * NgfwPoller over fetchFeedsDownloadStatus, which runs the command, parses the output with
 * FeedsDownloadStatusParser and reduces the per-feed statuses to one. handleFeedsUpdate compares
 * each feed file's modification time with the feed's stored lastUpdate text, audits feeds that did
 * not change, and otherwise sets lastUpdate and checksum before persisting. Dates are read and
 * written as UTC through one shared SimpleDateFormat, and every use synchronizes on it.
 */
package com.cisco.ngfw.onbox.backend.util;

import static com.cisco.ngfw.onbox.backend.util.FeedDownloadStatus.DownloadStatus.DOWNLOAD_FAILED;
import static com.cisco.ngfw.onbox.backend.util.FeedDownloadStatus.DownloadStatus.DOWNLOAD_IN_PROGRESS;
import static com.cisco.ngfw.onbox.backend.util.FeedDownloadStatus.DownloadStatus.DOWNLOAD_SUCCESSFUL;
import static java.lang.Math.toIntExact;
import static java.time.Duration.ofMillis;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.collections.CollectionUtils.isEmpty;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.util.FeedDownloadStatus.DownloadStatus;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.audit.AuditCustomFeedUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditCustomFeedUpdateData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeedsUpdateHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeedsUpdateHelper.class);

    private static final String CHECK_DOWNLOAD_STATUS_PERL = "print Dumper "
            + "SF::IPReputation::IPRepSupport::getSIDownloadStatus()";
    private static final String[] SYNC_SI_TO_SNORT = { "/usr/bin/perl", "/ngfw/usr/local/sf/bin/Syncd.pl" };
    /**
     * Accepts between 1 and 512 hexadecimal characters and nothing else.
     */
    private static final String CHECKSUM_REGEXP = "^[a-fA-F0-9]{1,512}$";
    private static final String CMD_RESULT_IDENTIFIER = "$VAR1";
    /**
     * Serves both as the per-command timeout and as the polling interval and divisor in
     * feedDownloadRetriesFor.
     */
    private static final long TEN_SECONDS_RESPOND_TIMEOUT = 10_000;
    private static final int CHECKSUM_MAX_LENGTH =512;

    private String dnsFeedsLocation = "/ngfw/var/sf/sidns_download/";
    private String urlFeedsLocation = "/ngfw/var/sf/siurl_download/";
    /**
     * Network feeds are looked up in the same directory as URL feeds.
     */
    private String networkFeedsLocation = urlFeedsLocation;

    private final ProcessTaskHelper processTaskHelper;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final AuditService auditService;
    /**
     * Every repository call made by this helper is marked as an internal request.
     */
    private final RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    /**
     * SimpleDateFormat keeps mutable parse state, so parseLastUpdateTime and formatLastUpdateTime
     * lock on this instance.
     */
    private final SimpleDateFormat simpleDateFormat = newUtcDateTimeFormat();

    @Autowired
    public FeedsUpdateHelper(ProcessTaskHelper processTaskHelper,
                             ConfigurationEntityRepository configurationEntityRepository,
                             AuditService auditService) {
        this.processTaskHelper = processTaskHelper;
        this.configurationEntityRepository = configurationEntityRepository;
        this.auditService = auditService;
    }

    @Nullable
    public Date getFileLastModifiedDate(FeedObject feed) {
        // File.lastModified is only read after exists() is confirmed; a missing file gives null,
        // which handleFeedsUpdate treats as a failed update.
        File feedFile = getFeedFile(feed);
        if (feedFile.exists()) {
            return new Date(feedFile.lastModified());
        }
        return null;
    }

    private File getFeedFile(FeedObject feed) {
        String filePath;
        // isAssignableFrom also routes subclasses. The file path is the directory followed
        // directly by the feed's uuid.
        if (DomainNameFeed.class.isAssignableFrom(feed.getClass())) {
            filePath = dnsFeedsLocation;
        } else if (URLFeed.class.isAssignableFrom(feed.getClass())) {
            filePath = urlFeedsLocation;
        } else {
            filePath = networkFeedsLocation;
        }
        return new File(filePath + feed.getUuid());
    }

    /**
     * Waits for SI finish downloading
     * @return status of SI feeds downloading process
     */
    public DownloadStatus waitForFeedsDownloadFinish(long timeout) {
        Retries retries = feedDownloadRetriesFor(timeout);
        // Polling stops at the first status that is not DOWNLOAD_IN_PROGRESS. If the poller yields
        // no value, the result is DOWNLOAD_FAILED. For example, a 60_000 ms timeout gives 6
        // attempts 10 seconds apart.
        return NgfwPoller.pollUntilAndReturn(retries, this::fetchFeedsDownloadStatus, s -> DOWNLOAD_IN_PROGRESS != s)
                .orElse(DOWNLOAD_FAILED);
    }

    private DownloadStatus fetchFeedsDownloadStatus() {
        DownloadStatus result;
        ProcessResponse cmdResponse = executeCheckFeedsUpdateStatusCmd();
        List<String> responseBodyLines = cmdResponse.getResult();

        // An exit code of -2 is not inspected further and counts as still in progress, so polling
        // goes on.
        if (cmdResponse.getExitCode() != -2) {
            // Only the first line is checked for the "$VAR1" marker. Output in any other form is
            // logged and counted as in progress rather than failed.
            if (isNotEmpty(responseBodyLines) && responseBodyLines.iterator().next().contains(CMD_RESULT_IDENTIFIER)) {
                // When parsing fails the parser returns an empty list, which getFeedDownloadStatus
                // maps to DOWNLOAD_FAILED.
                List<FeedDownloadStatus> downloadStatuses = FeedsDownloadStatusParser.parse(responseBodyLines);
                result = getFeedDownloadStatus(downloadStatuses);
            } else {
                String responseBody = null;

                if (responseBodyLines != null) {
                    responseBody = Joiner.on(System.lineSeparator()).join(responseBodyLines);
                }

                LOGGER.error("SI Download status cmd returned response in the undefined format ({} exit code): {}", cmdResponse
                        .getExitCode(), responseBody);
                result = DOWNLOAD_IN_PROGRESS;
            }
        } else {
            result = DOWNLOAD_IN_PROGRESS;
        }

        return result;
    }

    private ProcessResponse executeCheckFeedsUpdateStatusCmd() {
        // Data::Dumper prints the status structure as "$VAR1 = ...;", which is the shape
        // FeedsDownloadStatusParser expects.
        String [] downloadStatus = new String[] {
                "perl",
                "-MFlyLoader",
                "-MData::Dumper",
                "-e",
                CHECK_DOWNLOAD_STATUS_PERL
        };

        return processTaskHelper.executeWithTimeout(downloadStatus, TEN_SECONDS_RESPOND_TIMEOUT, true);
    }

    private static DownloadStatus getFeedDownloadStatus(List<FeedDownloadStatus> downloadStatuses) {
        DownloadStatus result;

        // Any failed feed outweighs the rest: [SUCCESSFUL, FAILED, IN_PROGRESS] gives FAILED,
        // [SUCCESSFUL, IN_PROGRESS] gives IN_PROGRESS, and all SUCCESSFUL gives SUCCESSFUL. An
        // empty list gives FAILED.
        if (isEmpty(downloadStatuses) || isDownloadFeedFailed(downloadStatuses)) {
            result = DOWNLOAD_FAILED;
        } else if (isDownloadFeedSuccessful(downloadStatuses)) {
            result = DOWNLOAD_SUCCESSFUL;
        } else {
            result = DOWNLOAD_IN_PROGRESS;
        }

        return result;
    }

    public void syncSIToSnort() {
        ProcessResponse response = processTaskHelper.executeWithTimeout(
                SYNC_SI_TO_SNORT, TEN_SECONDS_RESPOND_TIMEOUT, true);

        // Only exit code 0 counts as success. Any other code is only logged and does not throw.
        if ( response.getExitCode() == 0) {
            LOGGER.info("Successfully signaled snort for SI synchronization");
        } else {
            LOGGER.error("SI was not synchronized because " + response.getResult());
        }
    }

    public String getChecksum(String checksumURL) {
        StringBuilder checksum = new StringBuilder();

        try (Scanner scanner = new Scanner(new URL(checksumURL).openStream())) {
            // An empty delimiter makes next() return one character at a time.
            scanner.useDelimiter("");
            // The length is checked before each append, so up to 513 characters can be read. A
            // 513-character result fails the 1-to-512 regex and yields null.
            while (scanner.hasNext() && checksum.length() <= CHECKSUM_MAX_LENGTH) {
                checksum.append(scanner.next());
            }
        } catch (MalformedURLException e) {
            // After a download error the builder stays empty, so the regex fails and null is
            // returned.
            LOGGER.error("Downloading failed. Invalid checksum URL: " + checksumURL);
        } catch (IOException e) {
            LOGGER.error("Downloading failed. Failed to open a connection to url: " + checksumURL);
        }

        // Validation trims the text, but the string returned is untrimmed and keeps any
        // surrounding whitespace, such as a trailing newline.
        return isValidCheckSum(checksum.toString()) ? checksum.toString() : null;
    }

    public boolean isValidCheckSum(String checksum) {
        // A null argument throws NullPointerException.
        return checksum.trim().matches(CHECKSUM_REGEXP);
    }

    public Collection<FeedObject> getAllDeployedFeedObjects() {
        return configurationEntityRepository.getAllDeployedObjectsOfType(FeedObject.class, param);
    }

    public void handleFeedsUpdate(Collection<? extends FeedObject> updatedFeeds) {
        for (FeedObject feed : updatedFeeds) {
            Date fileLastModifiedDate = getFileLastModifiedDate(feed);
            // A missing file, or a file no newer than the stored lastUpdate, counts as a failed
            // update: it is audited and logged, and the feed is not persisted.
            if (Objects.isNull(fileLastModifiedDate) || isFeedNotModified(fileLastModifiedDate, feed)) {
                MessageData messageData = new MessageData("VAL.domainNameFeedUpdateError", new String[] { feed.getUuid() });
                auditService.log(createCustomFeedUpdateFailureAuditEvent(feed, messageData.getMessage()));
                LOGGER.info(messageData.getMessage());
                continue;
            }

            // lastUpdate records the file's modification time at second precision, in UTC.
            String formattedDate = formatLastUpdateTime(fileLastModifiedDate);
            feed.setLastUpdate(formattedDate);
            String checksumURL = feed.getChecksumURL();
            // The checksum is refreshed only when a URL is set, and can become null if the
            // download or validation fails.
            if (Objects.nonNull(checksumURL)) {
                String checksum = getChecksum(checksumURL);
                feed.setChecksum(checksum);
            }

            Class feedClass = feed.getClass();
            // The feed is persisted under its runtime class, not as FeedObject.
            configurationEntityRepository.persist(feedClass, feed, param);
        }
    }

    public Date parseLastUpdateTime(FeedObjectBase feed) {
        try {
            synchronized (simpleDateFormat) {
                // The stored lastUpdate must not be null; isFeedNotModified checks for that before
                // calling here. Text that does not match the format becomes an
                // ApplicationException.
                return simpleDateFormat.parse(feed.getLastUpdate());
            }
        } catch (ParseException e) {
            throw new ApplicationException("Unable to parse lastUpdateDateTime to needed format", e);
        }
    }

    public String formatLastUpdateTime(@Nonnull Date lastUpdateTime) {
        synchronized (simpleDateFormat) {
            return simpleDateFormat.format(lastUpdateTime);
        }
    }

    private boolean isFeedNotModified(Date fileLastModifiedDate, FeedObject feed) {
        String feedLastUpdate = feed.getLastUpdate();
        if (Objects.isNull(feedLastUpdate)) {
            // A feed with no recorded lastUpdate has never been stamped, so any existing file
            // counts as modified.
            return false;
        }

        Date feedLastUpdateDate = parseLastUpdateTime(feed);
        // The feed counts as unchanged when the file time is earlier than or equal to the stored
        // time, so a file must be strictly newer to be accepted.
        return fileLastModifiedDate.before(feedLastUpdateDate) || fileLastModifiedDate.equals(feedLastUpdateDate);
    }

    private AuditCustomFeedUpdateEvent createCustomFeedUpdateFailureAuditEvent(FeedObject feed,
                                                                               String errorMessage) {
        AuditCustomFeedUpdateData eventData = new AuditCustomFeedUpdateData(AuditProcessStatus.FAILED, errorMessage);

        return new AuditCustomFeedUpdateEvent(feed.getKind(), feed.getUuid(), feed.getName(), eventData);
    }

    /**
     * Creates a date-time format that reads and writes UTC timestamps.
     */
    private static SimpleDateFormat newUtcDateTimeFormat() {
        // The X pattern writes "Z" for a zero UTC offset and reads ISO offsets back. Milliseconds
        // are not kept.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format;
    }

    private static boolean isDownloadFeedFailed(Collection<FeedDownloadStatus> feedDownloads) {
        List<FeedDownloadStatus> failedFeeds = feedDownloads.stream()
                .filter(si -> si.getStatus() == DOWNLOAD_FAILED)
                .collect(toList());

        // Every failed feed is logged, not only the first one.
        failedFeeds.forEach(f -> LOGGER.error("The download feed with name {} and type {} was failed with the description {}",
                f.getName(), f.getType(), f.getDescription()));

        return isNotEmpty(failedFeeds);
    }

    private static boolean isDownloadFeedSuccessful(Collection<FeedDownloadStatus> feedDownloads) {
        // The isNotEmpty guard is needed because allMatch returns true on an empty stream.
        return isNotEmpty(feedDownloads)
                && feedDownloads.stream().allMatch(si -> si.getStatus() == DOWNLOAD_SUCCESSFUL);
    }

    private static Retries feedDownloadRetriesFor(long totalTimeout) {
        // Integer division drops the remainder: 25_000 ms gives 2 retries, and less than 10_000
        // gives 0. toIntExact throws ArithmeticException if the quotient overflows an int.
        int retriesNumber = toIntExact(totalTimeout / TEN_SECONDS_RESPOND_TIMEOUT);

        return new Retries(retriesNumber, ofMillis(TEN_SECONDS_RESPOND_TIMEOUT));
    }

}
