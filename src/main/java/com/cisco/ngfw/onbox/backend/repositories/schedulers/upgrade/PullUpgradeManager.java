/*
 * Runs a pull upgrade as a scheduled job. An external script, run under sudo, fetches an upgrade
 * image from a URL into a temporary verify directory, and the job follows the script's progress
 * log until the script ends. execute prepares both directories and calls pullUpgradeFile, which
 * launches the script and maps its exit code to a job status. Only when that launch succeeds does
 * execute call getPullStatus, which polls the log and its .failed and .success marker files. On
 * success the image is validated, any earlier upgrade file and its record are replaced, and the
 * file is moved to the final directory and recorded, with every stage reported through
 * logStatusMessage.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.upgrade;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.UpgradeFileRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileData;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Handles one immediate pull request per instance; both execute and getPullStatus take the source
 * URL from the entity passed to the constructor.
 */
public class PullUpgradeManager extends ScheduleHandler<PullUpgradeImmediate, PullUpgradeJob> {
    /**
     * Returned by getTotalJobsToStoreInHistory for the base class to use as its history limit for
     * pull jobs.
     */
    private static final int TOTAL_PULL_JOBS_HISTORY = 10;
    private static Logger logger = LoggerFactory.getLogger(PullUpgradeManager.class);
    private PullUpgradeImmediate pullUpgradeImmediateEntity;

    /**
     * Numeric result codes; of these, only DISKSPACENOTAVAILABLE is matched against the script's
     * exit code in pullUpgradeFile, while success is matched there as a literal 0.
     */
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

    @Autowired
    ProcessTaskHelper processTaskHelper;

    /**
     * LOGDIR is the directory the script is told to write its log to; getPullStatus reads the same
     * file name with NGFW_ROOT put in front.
     */
    private static final String LOGDIR = "/var/log/sf/";
    private static final String NGFW_ROOT = "/ngfw/";
    private static final String OUTPUT_EXTENSION = "-pull-upgrade.log";
    /**
     * Script exit code that pullUpgradeFile reports as an SSL verification failure.
     */
    private static final int CURL_ERROR_PEER_CERT_AUTH_FAIL = 60;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms; when it elapses, the daemon timer in getPullStatus sets
     * the flag that stops its polling loop.
     */
    private static final long statusTimeout = 2 * 60 * 60 * 1000; //2 hrs;
    @Autowired
    private UpgradeFileRepository upgradeFileRepository;

    @Autowired
    private PlatformTransactionManager txManager;

    /**
     * Directory where accepted images end up; execute creates it if it is absent.
     */
    @Value("${upgradeFile.location}")
    private String upgradeFinalDir;
    /**
     * Base for the pull-verify working directory the script downloads into; that subdirectory is
     * emptied and removed after a successful move and recreated by the next execute.
     */
    @Value("${upgradeFile.temp.location}")
    private String upgradeTempDir;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    UpgradeFileUtils upgradeFileUtils;

    /**
     * Keeps its own reference to the request so the URL and the job UUID can be read directly.
     */
    public PullUpgradeManager(PullUpgradeImmediate pullUpgradeImmediateEntity) {
        super(pullUpgradeImmediateEntity, PullUpgradeJob.class);
        this.pullUpgradeImmediateEntity = pullUpgradeImmediateEntity;
    }

    @Override
    protected int getTotalJobsToStoreInHistory() {
        return TOTAL_PULL_JOBS_HISTORY;
    }

    /**
     * Any exception ends in the catch below and marks the job FAILED with the generic pull failure
     * message: a launch error, a missing log file, a read error or a rethrown repository failure.
     */
    @Override
    protected void execute() {
        logger.info("Pull Upgrade Job started");
        JobHistoryStatus jobStatus = JobHistoryStatus.SUCCESS;
        String message = null;

        try {
            // Both directories must exist before launch, as the script is given the verify path as
            // its download target.
            File verifyDir = new File(upgradeTempDir + "/pull-verify");
            if (!verifyDir.exists()) {
                verifyDir.mkdirs();
            }
            File finalDir = new File(upgradeFinalDir);
            if (!finalDir.exists()) {
                finalDir.mkdirs();
            }

            // A false result means pullUpgradeFile has already logged a FAILED status, so no
            // polling is done.
            Boolean isPullInitiated = pullUpgradeFile(pullUpgradeImmediateEntity);
            String uuid = getCurrentJobHistory().getUuid();
            Boolean isPullComplete = false;
            if (isPullInitiated) {
                // Short pause before opening the log, because getPullStatus throws at once if the
                // file does not yet exist.
                Thread.sleep(2 * 1000);
                String Filename = uuid + OUTPUT_EXTENSION;
                // With a UUID of abc this gives /ngfw//var/log/sf/abc-pull-upgrade.log, which is
                // the path handed to the script with NGFW_ROOT in front.
                Filename = NGFW_ROOT + LOGDIR + Filename;

                getPullStatus(Filename);
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
            jobStatus = JobHistoryStatus.FAILED;
            logger.info(e.toString() + e.getMessage());
            MessageData messageData = new MessageData("VAL.PullUpgradeFailed");
            message = messageData.getMessage();
            logStatusMessage(message, jobStatus);
        }
    }

    /**
     * Polls the progress log until an outcome is reached or the two-hour timer fires. The reader
     * stays open across passes, so each pass reads only lines appended since the previous one, and
     * lastLine keeps its old value when nothing new has arrived.
     */
    public void getPullStatus(String fileName) throws Exception {
        BufferedReader br = null;
        JobHistoryStatus jobStatus = JobHistoryStatus.SUCCESS;
        String message = null;
        String line = null;
        /* Read the last line which has the current percentage.
           100 means download is complete.
         */
        String lastLine = "";
        MessageData messageData = null;
        br = new BufferedReader(new FileReader(new File(fileName)));
        Boolean isPullComplete = false;
        // One-element array so the anonymous TimerTask can set a flag that the loop reads;
        // Timer(true) runs its thread as a daemon.
        final Boolean isTimeout[] = new Boolean[1];
        isTimeout[0] = false;
        RepositoryParam param = new RepositoryParam<>();
        // Set up a timer so that we do not wait forever.
        // if timeout hits, then set the isTimeout variable and break after logging the error.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                logger.info("Timed out");
                isTimeout[0] = true;
            }
        }, statusTimeout);
        while (!isPullComplete && !isTimeout[0]) {
            // The .failed marker takes precedence over any progress: its first line chooses
            // between the signature error message and the generic failure, and the loop then
            // stops.
            File failedFile = new File(fileName + ".failed");
            if (failedFile.exists() && !failedFile.isDirectory()) {
                br = new BufferedReader(new FileReader(failedFile));
                String errMessage = null;
                try {
                    errMessage = br.readLine();
                } catch (IOException e) {
                    logger.info("Got exceptioni while reading file:" + e.getMessage());
                }
                if (errMessage != null && errMessage.equals("Image Signature Verification Error")) {
                    messageData = new MessageData("VAL.PullSignValidationFailed");
                    message = messageData.getMessage();
                    jobStatus = JobHistoryStatus.FAILED;
                    logStatusMessage(message, jobStatus);
                    isPullComplete = true;
                } else {
                    logger.info("Pull Upgrade Job Failed");
                    messageData = new MessageData("VAL.PullUpgradeFailed");
                    message = messageData.getMessage();
                    jobStatus = JobHistoryStatus.FAILED;
                    logStatusMessage(message, jobStatus);
                    isPullComplete = true;
                }
                break;
            }
            try {
                // Drains all lines currently available; once readLine returns null at end of file,
                // later passes pick up from there when the script appends more.
                while ((line = br.readLine()) != null) {
                    lastLine = line;
                }
            } catch (IOException e) {
                logger.error("Curl Log output file not found");
                throw e;
            }

            if (lastLine != null && !lastLine.equals("")) {

                // Takes the first run of digits in the last line, so a line such as 45.7% yields
                // 45, and only a line whose first number is exactly 100 starts the wait for a
                // result marker.
                String pattern = "\\d+";
                String percent = null;
                Pattern compiledPattern = Pattern.compile(pattern);
                Matcher matcher = compiledPattern.matcher(lastLine);

                if (matcher.find()) {
                    percent = matcher.group();
                }
                logger.info("Percent=" + percent);
                if (percent == null) {
                    // May be the file is still being written.
                    continue;
                }
                // Below 100 the job stays IN_PROGRESS, and the message is the localized text
                // followed by the number, e.g. "... 45%".
                if (!percent.equals("100")) {
                    jobStatus = JobHistoryStatus.IN_PROGRESS;
                    messageData = new MessageData("VAL.PullUpgradeCompleteMessage");
                    message = messageData.getMessage() + " " + percent + "%";
                    logStatusMessage(message, jobStatus);
                    isPullComplete = false;
                } else {
                    jobStatus = JobHistoryStatus.IN_PROGRESS;
                    messageData = new MessageData("VAL.PullValidationStarted");
                    message = messageData.getMessage();
                    logStatusMessage(message, jobStatus);

                    File success = new File(fileName + ".success");
                    // wait for 5 seconds and check again.
                    // Total wait time is 50 * 5 = 250 seconds
                    int maxCount = 50;
                    int count = 0;
                    // Waits up to 50 polls of 5 s each, 250 s in all, for either marker; the count
                    // check below tells a timeout apart from a marker appearing.
                    while (!success.exists() && !failedFile.exists() && count < maxCount) {
                        count = count + 1;
                        Thread.sleep(5000);
                    }
                    if (count >= maxCount) {
                        // Neither result file appeared in time; assume something is wrong.
                        //Lets not use the timeout and just exit.
                        logger.info("Unknown error");
                        jobStatus = JobHistoryStatus.FAILED;
                        messageData = new MessageData("VAL.PullUnknownError");
                        message = messageData.getMessage();
                        logStatusMessage(message, jobStatus);
                        break;
                    }
                    // If only .failed appeared, nothing here matches, and the next outer pass
                    // reports the failure through the marker check at the top of the loop.
                    if (success.exists() && !success.isDirectory()) {
                        // Validate the downloaded file in the verify dir.
                        // Then run the transactions.
                        String fullURL = pullUpgradeImmediateEntity.getUrl() ;
                        String[] segments = fullURL.split("/");
                        String imageFileName = segments[segments.length - 1];

                        File verifyDir = new File(upgradeTempDir + "/pull-verify");
                        File verifyFile = new File(verifyDir, imageFileName);

                        EntityList<UpgradeFile> list;
                        UpgradeFileData upgradeFileData = null;

                        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
                        // Validation runs in its own transaction; a ValidationException rolls it
                        // back, deletes the downloaded image and reports the first validation
                        // message as the failure.
                        TransactionStatus txStatus = txManager.getTransaction(txDefinition);
                        try {
                            SystemInformation sysInfo = systemInformationRepository.getEntity(null, param);
                            upgradeFileData = upgradeFileUtils.validateUpdateInfo(verifyFile, sysInfo, processTaskHelper);
                            txManager.commit(txStatus);
                        } catch (ValidationException e) {
                            logger.error("Validation failed:" + e.getMessage());
                            txManager.rollback(txStatus);
                            verifyFile.delete();
                            jobStatus = JobHistoryStatus.FAILED;
                            message = e.getAllMessages().get(0).getMessage();
                            logStatusMessage(message, jobStatus);
                            isPullComplete = true;
                            break;
                        }

                        // Each later repository step commits in its own transaction, so a failure
                        // in one does not undo what earlier steps committed or changed on disk;
                        // its exception is rethrown to execute.
                        txDefinition = new DefaultTransactionDefinition();
                        txStatus = txManager.getTransaction(txDefinition);
                        try {
                            list = upgradeFileRepository.getAll(UpgradeFile.class, EntityRepository.NO_SORT, -1, -1, param);
                            txManager.commit(txStatus);
                        } catch (Exception e) {
                            logger.error("Unable to get list of files:" + e.getMessage());
                            txManager.rollback(txStatus);
                            throw e;
                        }
                        // Only the first existing record is replaced: its file is deleted from
                        // disk before its record is removed.
                        if (list != null && list.getCount() > 0) {
                            //Delete old upgrade file, delete old upgrade file record, save new upgrade file, save new record
                            UpgradeFile upgradeFile = list.getEntities().iterator().next();
                            if (upgradeFile.getPath() != null) {
                                File oldFile = new File(upgradeFile.getPath());
                                if (oldFile.exists()) {
                                    logger.debug("Deleting old upgrade file " + upgradeFile.getUpgradeFileName() + " from disk");
                                    oldFile.delete();
                                    logger.debug("Old upgrade file deleted.");
                                }
                            }
                            logger.debug("clearing old upgrade repository record for " + upgradeFile.getUpgradeFileName());
                            txDefinition = new DefaultTransactionDefinition();
                            txStatus = txManager.getTransaction(txDefinition);
                            try {
                                upgradeFileRepository.delete(UpgradeFile.class, upgradeFile.getUuid(), param);
                                txManager.commit(txStatus);
                            } catch (Exception e) {
                                logger.error("Unable to delete:" + e.getMessage());
                                txManager.rollback(txStatus);
                                throw e;
                            }
                        }
                        File newFile = new File(upgradeFinalDir, verifyFile.getName());
                        if (newFile.exists()) {
                            logger.debug("Deleting " + upgradeFinalDir + '/' + newFile.getName());
                            newFile.delete();
                        }
                        logger.debug("Saving upgrade file to disk:" + upgradeFinalDir + '/' + verifyFile.getName());
                        // The image moves from the verify directory to the final one, then the
                        // verify directory is emptied and removed; execute recreates it on the
                        // next run.
                        Files.move(verifyFile, newFile);

                        if (verifyDir.exists()) {
                            FileUtils.cleanDirectory(verifyDir);
                            verifyDir.delete();
                        }

                        // The new record stores the absolute final path, the user of the current
                        // job history and the metadata returned by validation.
                        String path = newFile.getAbsolutePath();
                        String user = getCurrentJobHistory().getUser();

                        UpgradeFile newUpgradeFile = UpgradeFileUtils.createUpgradeFile(path, user, upgradeFileData);

                        txDefinition = new DefaultTransactionDefinition();
                        txStatus = txManager.getTransaction(txDefinition);
                        try {
                            upgradeFileRepository.create(UpgradeFile.class, newUpgradeFile, param);
                            txManager.commit(txStatus);
                        } catch (Exception e) {
                            logger.error("Unable to update:" + e.getMessage());
                            txManager.rollback(txStatus);
                            throw e;
                        }
                        jobStatus = JobHistoryStatus.SUCCESS;
                        messageData = new MessageData("VAL.PullUpgradeSuccess");
                        message = messageData.getMessage();
                        logStatusMessage(message, jobStatus);
                        isPullComplete = true;
                        break;
                    }
                    //Keep the job running.
                }
            }
        }
        // Only the timer flag leads here; each break out of the loop has already logged its own
        // outcome.
        if (isTimeout[0]) {
            // timed out, lets just fail.
            logger.info("Timing out due to unknown error.");
            jobStatus = JobHistoryStatus.FAILED;
            messageData = new MessageData("VAL.PullUnknownError");
            message = messageData.getMessage();
            logStatusMessage(message, jobStatus);
        }
        br.close();
    }

    /**
     * Launches the pull script with the URL, a log path of the form
     * /var/log/sf/<uuid>-pull-upgrade.log and the verify directory, then maps its exit code to a
     * job status; it returns true only for exit code 0.
     */
    public Boolean pullUpgradeFile(PullUpgradeImmediate pullUpgradeImmediate) throws Exception {
        JobHistoryStatus jobStatus = JobHistoryStatus.SUCCESS;
        String message = null;
        // The request is stamped with the current job history UUID and marked IMMEDIATE; the same
        // UUID names the log file both here and in execute.
        pullUpgradeImmediate.setJobHistoryUuid(getCurrentJobHistory().getUuid());
        logger.info("Job UUID:" + pullUpgradeImmediate.getJobHistoryUuid());
        pullUpgradeImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
        Boolean isPullInitiated = true;
        String sourceUrl = pullUpgradeImmediate.getUrl() ;
        MessageData messageData = null;
        StringBuilder sb = new StringBuilder();
        sb.append(LOGDIR);
        sb.append(pullUpgradeImmediate.getJobHistoryUuid());
        sb.append(OUTPUT_EXTENSION);
        String outputFile = sb.toString();
        String curlCmd[] = {"sudo", "pull_upgrade.pl", sourceUrl, outputFile, upgradeTempDir + "/pull-verify"};
        //We set it to 30 minutes for now.
        long timeout = 30 * 60 * 1000;
        ProcessResponse response = null;
        // Waits at most 30 minutes, 1,800,000 ms, for the script to exit; exit code 0 is taken to
        // mean the pull has started, and progress is then followed through the log.
        response = processTaskHelper.executeWithTimeout(curlCmd, timeout, true);
        switch(response.getExitCode())
        {
            case 0 :
                // Pull got triggered.
                logger.info("Pull job got triggered.");
                jobStatus = JobHistoryStatus.IN_PROGRESS;
                messageData = new MessageData("VAL.PullUpgradeInitiated");
                message = messageData.getMessage();
                logStatusMessage(message, jobStatus);
                isPullInitiated = true;
                break;
            // Exit code 2 means no disk space, 60 means SSL verification failed, and any other
            // nonzero code gets the generic initiation failure; each of these logs FAILED.
            case ERRORCODES.DISKSPACENOTAVAILABLE:
                logger.warn("Disk space is not available for Pull upgrade: " + response.getExitCode());
                jobStatus = JobHistoryStatus.FAILED;
                messageData = new MessageData("VAL.PullDiskSpaceNotAvailable");
                message = messageData.getMessage();
                logStatusMessage(message, jobStatus);
                isPullInitiated = false;
                break;
            case CURL_ERROR_PEER_CERT_AUTH_FAIL:
                logger.warn("SSL Verification failed. returnCode: " + response.getExitCode());
                jobStatus = JobHistoryStatus.FAILED;
                messageData = new MessageData("VAL.PullUpgradeInitiationSSLError");
                message = messageData.getMessage();
                logStatusMessage(message, jobStatus);
                isPullInitiated = false;
                break;
            default:
                logger.warn("Download attempt failed. returnCode: " + response.getExitCode());
                jobStatus = JobHistoryStatus.FAILED;
                messageData = new MessageData("VAL.PullUpgradeInitiationFailed");
                message = messageData.getMessage();
                logStatusMessage(message, jobStatus);
                isPullInitiated = false;
                break;
        }
        return isPullInitiated;
    }
}
