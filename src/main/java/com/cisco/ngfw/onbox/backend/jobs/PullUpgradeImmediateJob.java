package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.UpgradeFileRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileData;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.upgrade.PullUpgradeImmediate;
import com.cisco.ngfw.onbox.models.upgrade.PullUpgradeJob;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PullUpgradeImmediateJob extends NgfwJob<PullUpgradeImmediate, PullUpgradeJob> {
    private static final int TOTAL_PULL_JOBS_HISTORY = 10;
    private static Logger logger = LoggerFactory.getLogger(PullUpgradeImmediateJob.class);
    private PullUpgradeImmediate pullUpgradeImmediateEntity;
    @Autowired
    ProcessTaskHelper processTaskHelper;
    private static final String LOGDIR = "/var/log/sf/";
    private static final String NGFW_ROOT = "/ngfw/";
    private static final String OUTPUT_EXTENSION = "-pull-upgrade.log";
    private static final int CURL_ERROR_PEER_CERT_AUTH_FAIL = 60;
    private static final long statusTimeout =  7200000; // 2hours. Timeout for unknwon error.
    @Autowired
    private UpgradeFileRepository upgradeFileRepository;
    @Value("${upgradeFile.location}")
    private String upgradeFinalDir;
    @Value("${upgradeFile.temp.location}")
    private String upgradeTempDir;
    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    UpgradeFileUtils upgradeFileUtils;


    public static class ERRORCODES {
        public static final int SUCCESS = 0;
        public static final int COMMFAILURE = 1;
        public static final int DISKSPACENOTAVAILABLE = 2;
        public static final int PKGCORRUPT = 4;
        public static final int XMLFAILED = 5;
        public static final int PEERCAFAILED = 7;
        public static final int SRUPKGDOWNLOADFAIL = 8;
        public static final int UPDATELATESTEXISTS = 9;
        public static final int INTERNALERROR = 15;
    }

    /**
     * Represents the process status
     */
    private JobHistoryEntity.JobHistoryStatus processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
    /**
     * @return the total number of job history to store
     */
    public int getTotalJobsToStoreInHistory() {
        return TOTAL_PULL_JOBS_HISTORY;
    }

    /**
     * @param jobExecution the entity of the job
     * @param jobHistory   the current job history
     * @param context      the job execution context
     * @return false if the pull failed, true otherwise
     */
    @Override
    public boolean run(PullUpgradeImmediate jobExecution, PullUpgradeJob jobHistory,
                       JobExecutionContext context) throws JobExecutionException {
        pullUpgradeImmediateEntity = jobExecution;
        logger.info("Pull Upgrade Job started");
        processStatus = JobHistoryEntity.JobHistoryStatus.SUCCESS;
        String message = null;
        try {
            // create a temp directory which can be later used for copying the downloaded file.
            File verifyDir = new File(upgradeTempDir + "/pull-verify");
            if (!verifyDir.exists()) {
                verifyDir.mkdirs();
            }
            // create a final directory. This will be used after the downloaded file
            // is verified by pull_upgrade.pl
            File finalDir = new File(upgradeFinalDir);
            if (!finalDir.exists()) {
                finalDir.mkdirs();
            }

             Boolean isPullInitiated = pullUpgradeFile(pullUpgradeImmediateEntity, jobHistory);
             String uuid = jobHistory.getUuid();
             Boolean isPullComplete = false;
             if (isPullInitiated) {
                 // Gives the script a moment to create the log file; if it does not exist yet, the
                 // FileReader below throws and the job fails.
                 Thread.sleep(2000);
                 String Filename = uuid + "-pull-upgrade.log";
                 // The log is read from NGFW_ROOT plus LOGDIR, while the script is given LOGDIR
                 // alone as its output path; both paths must name the same file or the status
                 // reader opens the wrong one.
                 Filename = NGFW_ROOT + LOGDIR + Filename;
                 getPullStatus(Filename, jobHistory);
             }
             // Only FAILED counts as failure, so a pull still IN_PROGRESS when the status loop
             // exits returns true.
             return processStatus != JobHistoryEntity.JobHistoryStatus.FAILED;

        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.info(e.toString() + e.getMessage());
            MessageData messageData = new MessageData("VAL.PullUpgradeFailed");
            message = messageData.getMessage();
            updateJobHistoryMessage(message);
            return false;
        }
    }

    /* getPullStatus parses the output file on disk and step through the tasks.
     * The task completion is indicated by the percent complete value, if it
     * reached 100 then we check for the <uuid>-pull-upgrade.log.success or
     * <uuid>-pull-upgrade.log.failed file. In the later case we read
     * the content of the <uuid>-pull-upgrade.log.failed file to determine the
     * response message.
     */
    public void getPullStatus(String fileName, PullUpgradeJob jobHistory) throws Exception {
        BufferedReader br = null;
        processStatus = JobHistoryEntity.JobHistoryStatus.SUCCESS;
        String message = null;
        String line = null;
        String lastLine = "";
        MessageData messageData = null;
        // This reader is reused across loop passes, so each pass picks up only the lines appended
        // since the previous one; lastLine keeps the latest non-null line.
        br = new BufferedReader(new FileReader(new File(fileName)));
        Boolean isPullComplete = false;
        // Held in a one-element array so the TimerTask can set it from the timer thread; the loop
        // reads it without synchronization.
        Boolean[] isTimeout = {false};
        RepositoryParam param = new RepositoryParam();
        //Initiate a timer for 2 hours. The code below set the timeout
        // after which we move out of the loop below.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("Timed out");
                isTimeout[0] = true;
            }
        }, statusTimeout); // timeout is scheduled to be after 2 hours

        //while loop is broken when either isPullComplete or isTimeout is true.
        while (!isPullComplete && !isTimeout[0]) {

            // The failed marker is checked before the progress log, so a failure written at any
            // percentage ends the job at once.
            File failedFile = new File(fileName + ".failed");
            if (failedFile.exists() && !failedFile.isDirectory()) {
                // read the content of the file and update the job history message accordingly
                br = new BufferedReader(new FileReader(failedFile));
                String errMessage = null;
                try {
                    errMessage = br.readLine();
                } catch (IOException e) {
                    logger.info("Got exceptioni while reading file:" + e.getMessage());
                }
                if (errMessage != null) {
                    // Only an exact match of the first line gets the signature-specific message;
                    // any other content, or an empty file, gets the generic failure.
                    if (errMessage.equals("Image Signature Verification Error")) {
                        messageData = new MessageData("VAL.PullSignValidationFailed");
                        message = messageData.getMessage();
                        processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                        updateJobHistoryMessage(message);
                        isPullComplete = true;
                        break;
                    }
                }

                logger.info("Pull Upgrade Job Failed");
                messageData = new MessageData("VAL.PullUpgradeFailed");
                message = messageData.getMessage();
                processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                updateJobHistoryMessage(message);
                isPullComplete = true;
                break;

            }
            // grab last line by reading the text file repeatedly until we hit EOF
            try {
                while ((line = br.readLine()) != null) {
                    lastLine = line;
                }
            } catch (IOException e) {
                logger.error("Curl Log output file not found");
                throw e;
            }

            // the first time this task runs the last line may be empty, so if the last line was read but a preceding job
            // (that fills the log file with new content) was just executed, the last line may be empty. Check to avoid
            // trying to parse an empty string below.
            if (lastLine == null || lastLine.equals("")) {
                continue;
            }
            // Takes the first run of digits in the line as the percentage, e.g. "Downloaded 42% of
            // 300MB" yields "42"; a line with no digits is skipped.
            String pattern = "\\d+";
            String percent = null;
            Pattern percentPattern = Pattern.compile(pattern);
            Matcher m = percentPattern.matcher(lastLine);

            if (m.find()) {
                percent = m.group();
            }

            logger.info("Percent=" + percent);
            if (percent == null) {
                continue;
            }
            else if (!percent.equals("100")){
                //the status is in progress and percent is less than 100
                processStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
                messageData = new MessageData("VAL.PullUpgradeCompleteMessage");
                message = messageData.getMessage() + " " + percent + "%";
                updateJobHistoryMessage(message);
                isPullComplete = false;
                continue;
            } else {
                processStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
                messageData = new MessageData("VAL.PullValidationStarted");
                message = messageData.getMessage();
                updateJobHistoryMessage(message);
            }
            // by the time we get here the percent complete value is 100 so we need to
            // check if pull_upgrade.pl actually was success and the downloaded image
            // was not corrupted.
            // Note: pull_upgrade.pl write to either <uuid>-pull-upgrade.log.success
            // or to <uuid>-pull-upgrade.log.failed, depending on how post download
            // processing ends.

            File success = new File(fileName + ".success");

            // Waits at most 50 x 5 s = 250 s for the script to write its success or failed marker
            // after the download reaches 100%.
            int maxCount = 50;
            int count = 0;

            while (!success.exists() && !failedFile.exists() && count < maxCount) {
                count++;
                Thread.sleep(5000);
            }

            // A marker that appears on the last sleep still leaves count at 50, so it is reported
            // as an unknown error.
            if (count >= maxCount) {
                // Neither the success nor the failed file was generated in time.
                logger.info("Unknown error");
                processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                messageData = new MessageData("VAL.PullUnknownError");
                message = messageData.getMessage();
                updateJobHistoryMessage(message);
                break;
            }
            if (success.exists() && !success.isDirectory()) {
                // Check if the downloaded file is corrupted.Call validateUpdateInfo.
                String fullURL = pullUpgradeImmediateEntity.getUrl();
                // The image name is the text after the last '/' of the URL, e.g.
                // ".../images/pkg.tar" gives "pkg.tar"; a trailing slash makes split drop the
                // empty segment.
                String[] segments = fullURL.split("/");
                String imageFileName = segments[segments.length - 1];

                File verifyDir = new File(upgradeTempDir + "/pull-verify");
                File verifyFile = new File(verifyDir, imageFileName);
                //Validate the pull_upload file meta info.
                // If there is outdated upgrade-file, use it to find the upgradeFileName
                EntityList<UpgradeFile> list = null;
                UpgradeFileData upgradeFileData = null;

                try {
                    SystemInformation sysInfo = systemInformationRepository.getEntity("default", param);
                    upgradeFileData = upgradeFileUtils.validateUpdateInfo(verifyFile, sysInfo, processTaskHelper);
                } catch( ValidationException e) {
                    logger.error("Validation failed:" + e.getMessage());
                    // the error we got from Validation is one message,
                    // just get that from the allMessages list and update the description
                    verifyFile.delete();  // Delete the file if the validation fails. We do not need it.
                    processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                    message = e.getAllMessages().get(0).getMessage();
                    updateJobHistoryMessage(message);
                    isPullComplete = true;
                    break;
                }

                try {
                    // Old records are removed only after the new image passes validation, so a bad
                    // download leaves the existing upgrade file in place.
                    list = upgradeFileRepository.getAll(UpgradeFile.class, EntityRepository.NO_SORT, -1L, -1L, param);
                } catch (Exception e) {
                    logger.error("Unable to get list of files:" + e.getMessage());
                    throw e; // the exception will be handled in the caller of this function
                }
                if (list != null && list.getCount() > 0) {
                    // There should only be one upgrade file in the system at a time, if multiple files exist for some reason,
                    // the first upgrade file found in the collection is deleted.
                    UpgradeFile upgradeFile = list.getEntities().iterator().next();
                    if (upgradeFile.getPath() != null) {
                        File oldFile = new File(upgradeFile.getPath());
                        if (oldFile.exists()) {
                            logger.debug("Deleting old upgrade file " + upgradeFile.getUpgradeFileName() + " from disk");
                            oldFile.delete();
                            logger.debug("Old upgrade file deleted.");

                        }
                    }
// The delete on the UpgradeFile collection record is required even if the file is not on disk
                    logger.debug("clearing old upgrade repository record for " + upgradeFile.getUpgradeFileName());
                    try {
                        upgradeFileRepository.delete(UpgradeFile.class, upgradeFile.getUuid(), param);
                    } catch (Exception e) {
                        logger.error("Unable to delete:" + e.getMessage());
                        throw e;
                    }
                }

                // Now the validation has been successful, use Files.move method to copy to the final upgrade folder
                File newFile = new File(upgradeFinalDir, verifyFile.getName());
                if (newFile.exists()) {
                    logger.debug("Deleting " + upgradeFinalDir + '/' + newFile.getName());
                    newFile.delete();
                }
                logger.debug("Saving upgrade file to disk:" + upgradeFinalDir + '/' + verifyFile.getName());
                Files.move(verifyFile, newFile);
                // The temp directory where the file was downloaded should be cleaned up.
                if (verifyDir.exists()) {
                    // The verify directory is removed entirely; run recreates it before the next
                    // pull.
                    FileUtils.cleanDirectory(verifyDir);
                    verifyDir.delete();
                }


                //  Create UpgradeFile object for the moved file
                String path = newFile.getAbsolutePath();
                String user = jobHistory.getUser();
                UpgradeFile newUpgradeFile = UpgradeFileUtils.createUpgradeFile(path, user, upgradeFileData);
                // create
                try {
                    // The record is created only after the file is in its final location, so its
                    // path points at the moved file.
                    upgradeFileRepository.create(UpgradeFile.class, newUpgradeFile, param);
                } catch (Exception e) {
                    logger.error("Unable to update:" + e.getMessage());
                    throw e;
                }

                processStatus = JobHistoryEntity.JobHistoryStatus.SUCCESS;
                messageData = new MessageData("VAL.PullUpgradeSuccess");
                message = messageData.getMessage();
                updateJobHistoryMessage(message);
                isPullComplete = true;
                break;

            }
        }
        // If we timed out in the main while loop, update the status and message accordingly.
        if (isTimeout[0]) {
            logger.info("Timing out due to unknown error.");
            processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
            messageData = new MessageData("VAL.PullUnknownError");
            message = messageData.getMessage();
            updateJobHistoryMessage(message);
        }
        br.close();
    }

    /*
     * pullUpgradeFile will execute the pull_upgrade.pl perl source.
     */
    public Boolean pullUpgradeFile(PullUpgradeImmediate pullUpgradeImmediate, PullUpgradeJob jobHistory) throws Exception {
        processStatus = JobHistoryEntity.JobHistoryStatus.SUCCESS;
        String message = null;

        pullUpgradeImmediate.setJobHistoryUuid(jobHistory.getUuid());
        logger.info("Job UUID:" + pullUpgradeImmediate.getJobHistoryUuid());
        pullUpgradeImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
        Boolean isPullInitiated = true;
        String sourceUrl = pullUpgradeImmediate.getUrl();
        MessageData messageData = null;
        StringBuilder sb = new StringBuilder();
        sb.append(LOGDIR);
        sb.append(pullUpgradeImmediate.getJobHistoryUuid());
        sb.append(OUTPUT_EXTENSION);
        String outputFile = sb.toString();
        // The script writes progress to outputFile and leaves the image in pull-verify;
        // getPullStatus reads both.
        String[] curlCmd = {"sudo", "pull_upgrade.pl", sourceUrl, outputFile, upgradeTempDir + "/pull-verify"};

        // 30 minutes bounds only the launch of the script; progress is then followed through the
        // log for up to two hours.
        long timeout = 1800000; // 30 minutes.

        ProcessResponse pr = null;
        pr = processTaskHelper.executeWithTimeout(curlCmd, timeout, true);
        switch (pr.getExitCode()) {
            case ERRORCODES.SUCCESS:
                // the pull was triggered.
                logger.info("Pull job got triggered.");
                processStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
                messageData = new MessageData("VAL.PullUpgradeInitiated");
                message = messageData.getMessage();
                updateJobHistoryMessage(message);
                isPullInitiated = true;
                break;
            case ERRORCODES.DISKSPACENOTAVAILABLE:
                logger.warn("Disk space is not available for Pull upgrade: " + pr.getExitCode());
                processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                messageData = new MessageData("VAL.PullDiskSpaceNotAvailable");
                message = messageData.getMessage();
                updateJobHistoryMessage(message);
                isPullInitiated = false;
                break;

            // Exit code 60 is passed through from curl as a peer certificate verification failure
            // and gets its own message.
            case CURL_ERROR_PEER_CERT_AUTH_FAIL:
                logger.warn("SSL Verification failed. returnCode: " + pr.getExitCode());
                processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                messageData = new MessageData("VAL.PullUpgradeInitiationSSLError");
                message = messageData.getMessage();
                updateJobHistoryMessage(message);
                isPullInitiated = false;
                break;

            // Any other code, including the unused ERRORCODES values, is a generic initiation
            // failure and no status polling happens.
            default:
                logger.warn("Download attempt failed. returnCode: " + pr.getExitCode());
                processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                messageData = new MessageData("VAL.PullUpgradeInitiationFailed");
                message = messageData.getMessage();
                updateJobHistoryMessage(message);
                isPullInitiated = false;

        }
        return isPullInitiated;

    }
}
