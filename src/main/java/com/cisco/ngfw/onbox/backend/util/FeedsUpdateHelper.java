/*
 * Tracks security-intelligence feed files on disk and runs perl helper commands to report feed
 * download and sync status. A caller first waits in waitForFeedsDownloadFinish, which reruns a
 * download-status command every ten seconds. It reduces the parsed statuses newer than a start
 * instant to one result. onDownloadComplete then reads the access policy and, when security
 * intelligence is set, starts a sync and polls its transaction id for up to ten minutes.
 * handleFeedsUpdate compares each feed file's modification time with the stored lastUpdate, audits
 * stale or missing files as failures, and persists the rest with a fresh timestamp and checksum.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.audit.AuditCustomFeedUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditCustomFeedUpdateData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeed;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObject;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeed;
import com.cisco.ngfw.onbox.utils.NgfwPoller;
import com.cisco.ngfw.onbox.utils.Retries;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeedsUpdateHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeedsUpdateHelper.class);
    /**
     * These three are Perl expressions passed to perl -e with Data::Dumper loaded, so their output
     * lines start with $VAR1. CHECK_SYNC_STATUS is left open: executeSyncFeedsSyncStatusCmd
     * appends the task id and the closing quote and parenthesis.
     */
    private static final String SYCN_TO_PERL = "print Dumper SF::IPReputation::IPRepSync::doIPRepSync()";
    private static final String CHECK_SYNC_STATUS = "print Dumper SF::IPReputation::IPRepSync::getIPRepTransactionStatus(\"";
    private static final String CHECK_DOWNLOAD_STATUS_PERL =
            "print Dumper SF::IPReputation::IPRepSupport::getSIDownloadStatus()";
    /**
     * Argument vector that runs the script directly under perl, with both paths passed through
     * Utils.relocateFile; syncSIToSnort uses it as is.
     */
    private static final String[] SYNC_SI_TO_SNORT = new String[]{Utils.relocateFile("/usr/bin/perl"),
            Utils.relocateFile("/ngfw/usr/local/sf/bin/Syncd.pl")};
    /**
     * Accepts 1 to 512 hex digits; isValidCheckSum matches it against the trimmed text.
     */
    private static final String CHECKSUM_REGEXP =  "^[a-fA-F0-9]{1,512}$";
    private static final String CMD_RESULT_IDENTIFIER = "$VAR1";
    /**
     * Used both as the per-command timeout and as the delay between polls; calculateRetriesFor
     * divides total timeouts by it.
     */
    private static final long TEN_SECONDS_RESPOND_TIMEOUT = 10_000L;
    private static final long MINUTE_IN_MILLIS = 60_000L;
    private static final long TEN_MINUTES_IN_MILLIS = 10 * MINUTE_IN_MILLIS;
    /**
     * getChecksum keeps appending while the buffer holds at most this many characters, so it can
     * read 513; a 513-digit value then fails the 512-digit regex.
     */
    private static final int CHECKSUM_MAX_LENGTH = 512;
    /**
     * Dumper output for undef or an empty array; a response containing either line is treated as
     * carrying no task id or status.
     */
    private static final List<String> SI_SYNC_OUTPUT_IGNORE_LIST = Stream.of("$VAR1 = undef;", "$VAR1 = [];")
            .collect(Collectors.toList());
    /**
     * Feed files are named by the directory plus the feed UUID; network feeds share the URL
     * download directory because networkFeedsLocation is initialised from urlFeedsLocation.
     */
    private String dnsFeedsLocation = Utils.relocateFile("/ngfw/var/sf/sidns_download/");
    private String urlFeedsLocation = Utils.relocateFile("/ngfw/var/sf/siurl_download/");
    private String networkFeedsLocation = urlFeedsLocation;
    private final ProcessTaskHelper processTaskHelper;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final AuditService auditService;
    /**
     * Marks every repository call made by this helper as an internal request.
     */
    private final RepositoryParam param = new RepositoryParam().requestSource(
            RepositoryParam.RequestSourceType.INTERNAL);
    /**
     * SimpleDateFormat keeps mutable parse state, so parseLastUpdateTime and formatLastUpdateTime
     * synchronize on this shared instance.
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
        File feedFile = getFeedFile(feed);
        if (feedFile.exists()) {
            return new Date(feedFile.lastModified());
        }
        return null;
    }

    /**
     * Loads the access policy by a fixed UUID. A sync is started only when it has security
     * intelligence set; otherwise SYNC_SKIPPED is returned without running any command.
     */
    public FeedSyncStatus onDownloadComplete() {
        final AccessPolicy accessPolicy = configurationEntityRepository.getObjectByUuid(AccessPolicy.class,
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", param);
        if (null != accessPolicy.getSecurityIntelligence()) {
            LOGGER.info("Security Intelligence present in access policy. So trigger sync");
            return triggerSnortSync();
        } else {
            LOGGER.info("Security Intelligence not present in access policy. Don't trigger sync.");
            return FeedSyncStatus.SYNC_SKIPPED;
        }
    }

    /**
     * Runs the sync expression with the ten-second timeout. A null task id from getSyncId yields
     * SYNC_SKIPPED; otherwise the id is polled until the sync leaves the in-progress state.
     */
    private FeedSyncStatus triggerSnortSync() {
        final String[] triggerSync = new String[]{
                "perl",
                "-MFlyLoader",
                "-MData::Dumper",
                "-e",
                SYCN_TO_PERL
        };
        final ProcessResponse processResponse = processTaskHelper.executeWithTimeout(triggerSync,
                TEN_SECONDS_RESPOND_TIMEOUT, true);
        final List<String> responseBodyLines = processResponse.getResult();
        final String taskId = getSyncId(responseBodyLines);
        if (null != taskId) {
            return waitForSyncToFinish(taskId);
        } else {
            LOGGER.info("Task ID is null. This will happen if there is no change in the downloaded feeds. So skipping the sync");
            return FeedSyncStatus.SYNC_SKIPPED;
        }
    }

    /**
     * Expects Dumper array output. For the lines "$VAR1 = [", "  'abc123'", "];", the line after
     * the marker trims to 'abc123', and dropping its first and last characters gives abc123. If
     * the marker appears more than once, the last id wins. Output matching an ignore-list entry
     * yields null, and every response line is logged either way.
     */
    private String getSyncId(final List<String> responseLines) {
        int i;
        String taskId = null;
        if (CollectionUtils.isNotEmpty(responseLines) &&
                !CollectionUtils.containsAny(responseLines, SI_SYNC_OUTPUT_IGNORE_LIST)) {
            for (i = 0; i < responseLines.size(); i++) {
                // The task id is the quoted line following "$VAR1 = ["
                if (responseLines.get(i).trim().equals("$VAR1 = [")) {
                    // The pre-increment moves the index onto the id line, so the loop's own
                    // increment skips past it.
                    final String tempTaskId = responseLines.get(++i).trim();
                    LOGGER.info("Sync id to query : " + tempTaskId);
                    taskId = tempTaskId.substring(1, tempTaskId.length() - 1);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(responseLines)) {
            responseLines.forEach(LOGGER::info);
        }

        return taskId;
    }

    private FeedSyncStatus waitForSyncToFinish(final String taskId) {
        // Ten minutes divided by ten seconds gives 60 polls. Polling stops on any status other
        // than SYNC_IN_PROGRESS; if the poller yields no result, the sync is reported as failed.
        final Retries retries = calculateRetriesFor(TEN_MINUTES_IN_MILLIS);
        return NgfwPoller.pollUntilAndReturn(
                retries,
                () -> fetchFeedsSyncStatus(taskId),
                s -> FeedSyncStatus.SYNC_IN_PROGRESS != s)
                .orElse(FeedSyncStatus.SYNC_FAILED);
    }

    /**
     * Uses isAssignableFrom, so subclasses of DomainNameFeed or URLFeed map to their directories
     * too; every other feed type falls back to the network location.
     */
    private File getFeedFile(FeedObject feed) {
        String filePath;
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
     * pollingTimeout is in milliseconds and is divided by ten seconds using integer division, so
     * 25 000 gives 2 polls. Expiry without a final status maps to DOWNLOAD_FAILED.
     */
    public FeedDownloadStatus.DownloadStatus waitForFeedsDownloadFinish(long pollingTimeout,
                                                                        Instant downloadStartTimestamp) {
        final Retries retries = calculateRetriesFor(pollingTimeout);
        final FeedDownloadStatus.DownloadStatus response = NgfwPoller.pollUntilAndReturn(
                retries,
                () -> fetchFeedsDownloadStatus(downloadStartTimestamp),
                s -> FeedDownloadStatus.DownloadStatus.DOWNLOAD_IN_PROGRESS != s)
                .orElse(FeedDownloadStatus.DownloadStatus.DOWNLOAD_FAILED);
        return response;
    }

    /**
     * An exit code of -2 is treated as still in progress without reading the output. Otherwise the
     * output is parsed only when its first line contains $VAR1. Any other format is logged and
     * also counted as in progress, so only parsed statuses or poller expiry end the wait.
     */
    private FeedDownloadStatus.DownloadStatus fetchFeedsDownloadStatus(Instant downloadStartTimestamp) {
        final ProcessResponse cmdResponse = executeCheckFeedsUpdateStatusCmd();

        final List<String> responseBodyLines = cmdResponse.getResult();
        final FeedDownloadStatus.DownloadStatus result;
        if (cmdResponse.getExitCode() != -2) {
            if (CollectionUtils.isNotEmpty(responseBodyLines)
                    && responseBodyLines.iterator().next().contains(CMD_RESULT_IDENTIFIER)) {
                final List<FeedDownloadStatus> downloadStatuses = FeedsDownloadStatusParser.parse(responseBodyLines);
                result = getFeedDownloadStatus(downloadStatuses, downloadStartTimestamp);
            } else {
                String responseBody = null;
                if (responseBodyLines != null) {
                    responseBody = Joiner.on(System.lineSeparator()).join(responseBodyLines);
                }
                LOGGER.error("SI Download status cmd returned response in the undefined format ({} exit code): {}",
                        cmdResponse.getExitCode(),
                        responseBody);
                result = FeedDownloadStatus.DownloadStatus.DOWNLOAD_IN_PROGRESS;
            }
        } else {
            result = FeedDownloadStatus.DownloadStatus.DOWNLOAD_IN_PROGRESS;
        }
        return result;
    }

    /**
     * Requires a non-empty response whose first line contains $VAR1 and that has no ignore-list
     * entry. Anything else is logged and returns SYNC_FAILED, which also stops the poll.
     */
    private FeedSyncStatus fetchFeedsSyncStatus(final String taskId) {
        final ProcessResponse response = executeSyncFeedsSyncStatusCmd(taskId);
        final List<String> responseBodyLines = response.getResult();
        if (CollectionUtils.isNotEmpty(responseBodyLines) &&
                !CollectionUtils.containsAny(responseBodyLines, SI_SYNC_OUTPUT_IGNORE_LIST)) {
            if (responseBodyLines.iterator().next().contains(CMD_RESULT_IDENTIFIER)) {
                final List<String> outputs = response.getResult();
                for (String output : outputs) {
                    LOGGER.info("Sync status Output : " + output);
                    // We might get multiple VAR1 outputs. For now just check the first one and get out.
                    if (output.contains(CMD_RESULT_IDENTIFIER)) {
                        // Takes the text between the last '=' and the last ';', so "$VAR1 = 3;"
                        // yields "3".
                        final String returnValue = output.substring(output.lastIndexOf('=') + 1, output.lastIndexOf(';')).trim();
                        final int returnValueInt = Integer.parseInt(returnValue);
                        // Map the transaction status code to a sync status
                        switch (returnValueInt) {
                            case 1:
                                return FeedSyncStatus.SYNC_SUCCESSFUL;
                            case 0:
                            case 2:
                            case 3:
                                return FeedSyncStatus.SYNC_IN_PROGRESS;
                            case 6:
                                return FeedSyncStatus.SYNC_SKIPPED;
                            default:
                                return FeedSyncStatus.SYNC_FAILED;
                        }
                    }
                }
            }
        }

        LOGGER.info("Sync output is either null or has different format.");
        if (CollectionUtils.isNotEmpty(responseBodyLines)) {
            responseBodyLines.forEach(LOGGER::info);
        }
        return FeedSyncStatus.SYNC_FAILED;
    }

    private ProcessResponse executeSyncFeedsSyncStatusCmd(final String taskId) {
        // The task id is placed inside a double-quoted Perl string, so the expression reads
        // getIPRepTransactionStatus("<id>").
        final String[] checkSyncStatus = new String[]{
                "perl",
                "-MFlyLoader",
                "-MData::Dumper",
                "-e",
                CHECK_SYNC_STATUS + taskId + "\")"
        };
        return processTaskHelper.executeWithTimeout(checkSyncStatus, TEN_SECONDS_RESPOND_TIMEOUT, true);
    }

    private ProcessResponse executeCheckFeedsUpdateStatusCmd() {
        final String[] downloadStatus = new String[]{
                "perl",
                "-MFlyLoader",
                "-MData::Dumper",
                "-e",
                CHECK_DOWNLOAD_STATUS_PERL
        };
        return processTaskHelper.executeWithTimeout(downloadStatus, TEN_SECONDS_RESPOND_TIMEOUT, true);
    }

    /**
     * Only statuses timestamped after downloadStartTime count. The result is failed when the
     * parser returned nothing or any recent entry failed. It is successful only when there is at
     * least one recent entry and all of them succeeded. Otherwise it is in progress, so if every
     * entry predates the start the poll keeps going.
     */
    private static FeedDownloadStatus.DownloadStatus getFeedDownloadStatus(
            Collection<FeedDownloadStatus> downloadStatuses, final Instant downloadStartTime) {
        final FeedDownloadStatus.DownloadStatus result;
        final List<FeedDownloadStatus> upToDateDownloadStatuses = getUpToDateDownloadFeeds(downloadStatuses, downloadStartTime);
        if (CollectionUtils.isEmpty(downloadStatuses) || isDownloadFeedFailed(upToDateDownloadStatuses)) {
            result = FeedDownloadStatus.DownloadStatus.DOWNLOAD_FAILED;
        } else if (isDownloadFeedSuccessful(upToDateDownloadStatuses)) {
            result = FeedDownloadStatus.DownloadStatus.DOWNLOAD_SUCCESSFUL;
        } else {
            result = FeedDownloadStatus.DownloadStatus.DOWNLOAD_IN_PROGRESS;
        }
        return result;
    }

    /**
     * Runs the sync script directly. Exit code 0 is logged as success and any other code is logged
     * with the output; nothing is returned or thrown from here.
     */
    public void syncSIToSnort() {

        final ProcessResponse response = processTaskHelper.executeWithTimeout(SYNC_SI_TO_SNORT,
                TEN_SECONDS_RESPOND_TIMEOUT, true);
        if (response.getExitCode() == 0) {
            LOGGER.info("Successfully signaled snort for SI synchronization");
        } else {
            LOGGER.error("SI was not synchronized because " + response.getResult());
        }
    }

    /**
     * An empty delimiter makes the Scanner return one character per next(). A malformed URL or I/O
     * error is only logged, and the resulting empty buffer fails validation, so null is returned.
     * A valid value is returned untrimmed, so "ab12\n" passes the trimmed check and comes back
     * with its newline.
     */
    public String getChecksum(String checksumURL) {
        StringBuilder checksum = new StringBuilder();
        try (Scanner scanner = new Scanner(new URL(checksumURL).openStream())) {
            scanner.useDelimiter("");
            while (scanner.hasNext() && checksum.length() <= CHECKSUM_MAX_LENGTH) {
                checksum.append(scanner.next());
            }
        } catch (MalformedURLException e) {
            LOGGER.error("Downloading failed. Invalid checksum URL: " + checksumURL);
        } catch (IOException e) {
            LOGGER.error("Downloading failed. Failed to open a connection to url: " + checksumURL);
        }

        return (isValidCheckSum(checksum.toString())) ? checksum.toString() : null;
    }

    public boolean isValidCheckSum(String checksum) {
        return checksum.trim().matches(CHECKSUM_REGEXP);
    }

    public Collection<FeedObject> getAllDeployedFeedObjects() {
        return configurationEntityRepository.getAllDeployedObjectsOfType(
                FeedObject.class, param);
    }

    /**
     * Runs once for each feed. A missing file, or one no newer than the stored lastUpdate,
     * produces a failure audit event and an info log, and nothing is persisted. Otherwise
     * lastUpdate is set from the file time and the feed is persisted under its runtime class.
     */
    public void handleFeedsUpdate(Collection<? extends FeedObject> updatedFeeds) {
        for (FeedObject feed : updatedFeeds) {
            final Date fileLastModifiedDate = getFileLastModifiedDate(feed);
            if (Objects.isNull(fileLastModifiedDate) || isFeedNotModified(fileLastModifiedDate, feed)) {
                final MessageData messageData = new MessageData("VAL.domainNameFeedUpdateError", new String[]{feed.getUuid()});
                auditService.log(createCustomFeedUpdateFailureAuditEvent(feed, messageData.getMessage()));
                LOGGER.info(messageData.getMessage());
            } else {
                final String formattedDate = formatLastUpdateTime(fileLastModifiedDate);
                feed.setLastUpdate(formattedDate);
                final String checksumURL = feed.getChecksumURL();
                // The checksum is replaced only when a checksum URL exists, and it becomes null if
                // the fetch or validation fails.
                if (Objects.nonNull(checksumURL)) {
                    final String checksum = getChecksum(checksumURL);
                    feed.setChecksum(checksum);
                }
                final Class feedClass = feed.getClass();
                configurationEntityRepository.persist(feedClass, feed, param);
            }
        }
    }

    /**
     * Expects the UTC pattern built by newUtcDateTimeFormat; unparseable text is rethrown as
     * ApplicationException.
     */
    public Date parseLastUpdateTime(FeedObjectBase feed) {
        try {
            synchronized (simpleDateFormat) {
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

    /**
     * A feed with no recorded lastUpdate always counts as modified. The file time is cut to whole
     * seconds because the stored format has second precision; for example, 12 345 678 ms becomes
     * 12 345 000 before it is compared. The feed is unmodified when that value is at or before the
     * stored time.
     */
    private boolean isFeedNotModified(Date fileLastModifiedDate, FeedObject feed) {
        final String feedLastUpdate = feed.getLastUpdate();
        if (Objects.isNull(feedLastUpdate)) {
            return false;
        }
        final Date feedLastUpdateDate = parseLastUpdateTime(feed);
        final long fileMillis = fileLastModifiedDate.getTime();
        final Date fileLastModifiedSeconds = new Date(fileMillis - Math.floorMod(fileMillis, 1000L));
        return fileLastModifiedSeconds.before(feedLastUpdateDate)
                || fileLastModifiedSeconds.equals(feedLastUpdateDate);
    }

    private AuditCustomFeedUpdateEvent createCustomFeedUpdateFailureAuditEvent(FeedObject feed, String errorMessage) {
        final AuditCustomFeedUpdateData eventData = new AuditCustomFeedUpdateData(AuditProcessStatus.FAILED, errorMessage);
        return new AuditCustomFeedUpdateEvent(feed.getKind(), feed.getUuid(), feed.getName(), eventData);
    }

    private static SimpleDateFormat newUtcDateTimeFormat() {
        // The X suffix writes the zone offset, which is Z here because the zone is fixed to UTC.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Logs every failed entry before reporting whether there was at least one.
     */
    private static boolean isDownloadFeedFailed(Collection<FeedDownloadStatus> feedDownloads) {
        final List<FeedDownloadStatus> failedFeeds = feedDownloads.stream()
                .filter(si -> si.getStatus() == FeedDownloadStatus.DownloadStatus.DOWNLOAD_FAILED)
                .collect(Collectors.toList());
        failedFeeds.forEach(f -> LOGGER.error("The download feed with name {} and type {} was failed with the description {}",
                f.getName(), f.getType(), f.getDescription()));
        return CollectionUtils.isNotEmpty(failedFeeds);
    }

    private static boolean isDownloadFeedSuccessful(Collection<FeedDownloadStatus> feedDownloads) {
        // The non-empty check is needed because allMatch returns true on an empty stream.
        return CollectionUtils.isNotEmpty(feedDownloads) && feedDownloads.stream().allMatch(si ->
                si.getStatus() == FeedDownloadStatus.DownloadStatus.DOWNLOAD_SUCCESSFUL);
    }

    /**
     * Each timestamp must be a decimal epoch-second string, since Long.parseLong throws otherwise.
     * An entry exactly at the start instant is excluded because isAfter is strict.
     */
    private static List<FeedDownloadStatus> getUpToDateDownloadFeeds(
            Collection<FeedDownloadStatus> feedDownloads, final Instant downloadStartTime) {
        return feedDownloads.stream()
                .filter(status -> {
                    final Instant feedDownloadTime = Instant.ofEpochSecond(Long.parseLong(status.getTimestamp()));
                    return feedDownloadTime.isAfter(downloadStartTime);
                })
                .collect(Collectors.toList());
    }

    /**
     * Math.toIntExact throws ArithmeticException if the poll count exceeds the int range; for
     * example, 600 000 ms gives 60 polls spaced ten seconds apart.
     */
    private static Retries calculateRetriesFor(long totalTimeout) {
        final int retriesNumber = Math.toIntExact(totalTimeout / TEN_SECONDS_RESPOND_TIMEOUT);
        return new Retries(retriesNumber, Duration.ofMillis(TEN_SECONDS_RESPOND_TIMEOUT));
    }
}
