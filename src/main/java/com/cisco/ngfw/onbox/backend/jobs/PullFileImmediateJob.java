/*
 * Downloads the file named by a PullFile request into a temporary directory, checks it and moves
 * it to its final directory, as a scheduled job. run drives the sequence: directory and disk
 * checks, the HTTP download through HttpUtils, checksum and size checks, then the move. The move
 * goes either to rootDir or, for config-import files, to a separate config directory with its own
 * naming and space rules. The steps share state through pullfile, processStatus,
 * messageTemplateName and messages, and each check sets the status and message template before
 * throwing ValidationException. run turns that state into the job-history message and deletes the
 * temporary file whenever the run does not end in success.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.HttpUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.PullFile;
import com.cisco.ngfw.onbox.models.PullFile.ChecksumAlgorithm;
import com.cisco.ngfw.onbox.models.PullFile.FileType;
import com.cisco.ngfw.onbox.models.PullFileJob;
import com.cisco.ngfw.onbox.utils.ConfigFileUtils;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.validation.ValidationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PullFileImmediateJob extends NgfwJob<PullFile, PullFileJob> {

    /**
     * Returned by getTotalJobsToStoreInHistory as the number of pull-job history entries to keep.
     */
    private static final int TOTAL_PULL_JOBS_HISTORY = 10;

    private static Logger logger = LoggerFactory.getLogger(PullFileImmediateJob.class);

    /**
     * Set at the start of run and read by every later step, so the helper methods are only
     * meaningful while run is in progress.
     */
    private PullFile pullfile;

    @Autowired
    ProcessTaskHelper processTaskHelper;
    /**
     * Final directory for every type except config-import files; its free space is also checked
     * before downloading.
     */
    @Value("${DiskFileObject.location}")
    private String rootDir;

    @Value("${ConfigImportExport.config.files}")
    protected String configImportExportConfigFilesDirPath;
    @Value("${ConfigImportExport.max.config.files.count}")
    protected int maxConfigFileCount;

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Directory where downloads land before validation; setTempFilePath can replace it.
     */
    private String TMP_FILE_PATH = "/tmp";

    /**
     * Upper size bound per type, used both for the post-download size check and the pre-download
     * free-space check; only three types have entries.
     */
    private static final Map<FileType, Long> fileTypeToMaxSizeMap = new HashMap<>();

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; the long literals keep the product in long
     * arithmetic.
     */
    private static final long MAX_ANYCONNECT_PACKAGE_SIZE = 100 * 1024l * 1024l;
    private static final long MIN_ANYCONNECT_PACKAGE_SIZE = 5 * 1024l * 1024l;
    private static final long MAX_ANYCONNECT_PROFILEXML_SIZE = 5 * 1024l * 1024l;
    private static final long MIN_ANYCONNECT_PROFILEXML_SIZE = 256l;
    private static final long MAX_HOSTSCAN_PACKAGE_SIZE =  100 * 1024l * 1024l;
    private static final long MIN_HOSTSCAN_PACKAGE_SIZE =  1024l * 1024l;

    static {
        fileTypeToMaxSizeMap.put(FileType.ANYCONNECTPACKAGEFILE, MAX_ANYCONNECT_PACKAGE_SIZE);
        fileTypeToMaxSizeMap.put(FileType.ANYCONNECTCLIENTPROFILE, MAX_ANYCONNECT_PROFILEXML_SIZE);
        fileTypeToMaxSizeMap.put(FileType.HOSTSCANPACKAGEFILE, MAX_HOSTSCAN_PACKAGE_SIZE);
    }

    private static final Map<FileType, Long> fileTypeToMinSizeMap = new HashMap<>();

    static {
        fileTypeToMinSizeMap.put(FileType.ANYCONNECTPACKAGEFILE, MIN_ANYCONNECT_PACKAGE_SIZE);
        fileTypeToMinSizeMap.put(FileType.ANYCONNECTCLIENTPROFILE, MIN_ANYCONNECT_PROFILEXML_SIZE);
        fileTypeToMinSizeMap.put(FileType.HOSTSCANPACKAGEFILE, MIN_HOSTSCAN_PACKAGE_SIZE);
    }

    /**
     * Starts as FAILED, so any path that throws before downloadFile reports success ends as a
     * failure.
     */
    private JobHistoryStatus processStatus = JobHistoryStatus.FAILED;

    private String messageTemplateName = "VAL.PullFileFailed";

    /**
     * Extra text, such as exception messages, appended after the template text by
     * setStatusMessage.
     */
    private List<String> messages = new ArrayList<>();

    @Autowired
    HttpUtils httpUtils;

    public int getTotalJobsToStoreInHistory() {
        return TOTAL_PULL_JOBS_HISTORY;
    }

    /**
     * Returns true unless the status ends as FAILED. Each catch sets a template and writes the job
     * message; ValidationException keeps the template that the throwing check already chose.
     */
    @Override
    public boolean run(PullFile jobExecution, PullFileJob jobHistory, JobExecutionContext context)
            throws JobExecutionException {
        pullfile = jobExecution;

        File downloadedFile = null;

        try {
            logger.debug("Started the Job to download the file");
            preDownloadValidation();
            downloadedFile = downloadFile(jobHistory);
            // A missing download leaves the status FAILED, so checks and the move are skipped and
            // only the failure message is written.
            if (processStatus == JobHistoryStatus.SUCCESS) {
                postDownloadValidation(downloadedFile);
                moveFileFromTmpToActualPath(downloadedFile, jobHistory);
            }
            setStatusMessage(messageTemplateName);
        } catch (ValidationException e) {
            logger.error("Validation Failed in PullFileManager");
            processStatus = JobHistoryStatus.FAILED;
            setStatusMessage(messageTemplateName);
        } catch (SSLHandshakeException e) {
            logger.error("SSLHandshakeException in Pull File Job " + e.toString() + e.getMessage(), e);
            processStatus = JobHistoryStatus.FAILED;
            messageTemplateName = "VAL.PullFileCertificateError";
            messages.add(e.getMessage());
            setStatusMessage(messageTemplateName);
        }
        catch (Throwable e) {
            // Restores the thread's interrupt flag, which catching the exception would otherwise
            // clear.
            if(e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Exception in Pull File Job " + e.toString() + e.getMessage(), e);
            processStatus = JobHistoryStatus.FAILED;
            messageTemplateName = "VAL.PullFileFailed";
            messages.add(e.getMessage());
            setStatusMessage(messageTemplateName);
        } finally {
            // On success the file has already been moved away; in every other case the temporary
            // copy is removed.
            if (processStatus != JobHistoryStatus.SUCCESS) {
                deleteFile(downloadedFile);
            }
        }
        return processStatus != JobHistoryStatus.FAILED;
    }

    protected void moveFileFromTmpToActualPath(File downloadedFile, PullFileJob jobHistory) throws IOException {
        if (downloadedFile == null) {
            return;
        }

        // Config-import files need name handling and a separate directory; other types keep their
        // generated name under rootDir.
        if (this.pullfile.getFileType() == FileType.CONFIGIMPORTFILE) {
            moveDownloadedConfigImportFile(downloadedFile, jobHistory);
        } else {
            File destinationFile = new File(this.rootDir, downloadedFile.getName());
            FileUtils.moveFile(downloadedFile, destinationFile);
        }
    }

    private void moveDownloadedConfigImportFile(File downloadedFile, PullFileJob jobHistory) throws IOException {
        URL url = null;
        try {
            url = new URL(this.pullfile.getDownloadUrl());
        } catch (MalformedURLException e1) {
            logger.error("Invalid downloadUrl: {}", this.pullfile.getDownloadUrl());
            throw new IllegalStateException("Invalid downloadUrl: " + this.pullfile.getDownloadUrl());
        }
        // set file-name
        String path = url.getPath().trim();
        // Example: path "/exports/backup-1.txt" gives "backup-1.txt", which passes the pattern and
        // is kept as is.
        int sIdx = path.trim().lastIndexOf('/');
        String finalFileName = sIdx >= 0 ? path.substring(sIdx + 1) : path;
        // Only letters, digits, underscore, hyphen and dot are accepted. A raw path segment
        // "b%20c.txt" fails because of the percent sign, so only ".txt" is reused.
        if (finalFileName.matches("^[a-zA-Z0-9_\\-\\.]+")) {
            logger.info("Preserve file name: {}", finalFileName);
        } else {
            // Unsafe file name: keep only its extension and use the downloaded file's random name
            if (StringUtils.isEmpty(finalFileName)) {
                logger.error("Cannot find file-name field in downloadUrl: {}", this.pullfile.getDownloadUrl());
                throw new IllegalStateException("Cannot find file-name field in downloadUrl: " + this.pullfile.getDownloadUrl());
            }
            int dotIdx = finalFileName.lastIndexOf('.'); // xxx.[conf]
            if (dotIdx < 0) {
                logger.error("Cannot find file extension in downloadUrl: {}", this.pullfile.getDownloadUrl());
                throw new IllegalStateException("Cannot find file extension in downloadUrl: " + this.pullfile.getDownloadUrl());
            }
            String ext = finalFileName.substring(dotIdx);
            // The temporary name is a generated UUID with no extension for this type, so the
            // result is that UUID followed by the URL's extension.
            finalFileName = downloadedFile.getName() + ext;
            logger.info("Use random name {} to save downloaded file from url {}", finalFileName, this.pullfile.getDownloadUrl());
        }

        File dir = new File(configImportExportConfigFilesDirPath);
        String diskFileName = null;
        try {
            // Any failure in the count check or in choosing a unique name becomes an
            // IllegalStateException, which run records as a failed pull.
            ConfigFileUtils.checkFileCountAndPurge(dir, maxConfigFileCount);
            diskFileName = ConfigFileUtils.getUniqueFileName(dir, finalFileName);
            jobHistory.setFileName(diskFileName);
        } catch (Throwable e) {
            logger.error("Error resolving disk-file-name", e);
            throw new IllegalStateException("Error resolving file-name: " + url, e);
        }
        // move the downloaded temp file into the config files directory
        File file = new File(dir, diskFileName);
        if (!dir.exists()) {
            boolean status = dir.mkdirs();
            if (!status) {
                logger.error("Faile to mkdirs: {}", dir.getAbsolutePath());
                throw new IllegalStateException("Failed to mkdirs: " + dir.getAbsolutePath());
            }
        }
        // Requires free space of at least twice the file size; a 10 MB file needs 20 MB free in
        // the config directory.
        if (dir.getFreeSpace() >= downloadedFile.length() * 2) {
            FileUtils.moveFile(downloadedFile, file);
        } else {
            logger.error("Insufficient disk space in directory: {}", dir.getAbsolutePath());
            throw new IllegalStateException("Insufficient disk space in directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * Config-import files skip these checks because their target directory is created and
     * space-checked at move time instead.
     */
    private boolean preDownloadValidation() {
        if(this.pullfile.getFileType() == FileType.CONFIGIMPORTFILE)
            return true;
        createDirectory();
        validateDiskSpaceAvailability();
        return true;
    }

    /**
     * Runs the checksum before the size check, so a file failing both is reported with the
     * checksum template.
     */
    private void postDownloadValidation(File downloadedFile) {
        if(downloadedFile == null || !downloadedFile.exists()) {
            return;
        }
        validateDownlodedFileChecksum(downloadedFile);
        validateDownloadedFileSize(downloadedFile);
    }

    /**
     * Example for a client profile: 200 bytes is below the 256-byte minimum and fails; 5,242,880
     * bytes is exactly the 5 MiB maximum and passes.
     */
    protected void validateDownloadedFileSize(File downloadedFile) {

        FileType fileType = pullfile.getFileType();

        if(fileType == FileType.CONFIGIMPORTFILE)
            return;

        if (!downloadedFile.exists() || !downloadedFile.isFile()) {
            return;
        }

        long downloadedFileSizeInBytes = downloadedFile.length();
        if (downloadedFileSizeInBytes < fileTypeToMinSizeMap.get(fileType)
                || downloadedFileSizeInBytes > fileTypeToMaxSizeMap.get(fileType)) {
            processStatus = JobHistoryStatus.FAILED;
            messageTemplateName = "VAL.PullFileSizeCheckFailed";
            throw new ValidationException();
        }
    }

    /**
     * Sets the checksum-failed template before throwing so run's ValidationException handler
     * reports it.
     */
    protected void validateDownlodedFileChecksum(File downloadedFile) {
        ChecksumAlgorithm checksumAlgorithm = pullfile.getChecksumAlgorithm();
        String checksum = pullfile.getChecksum();

        if (!checksumPassedOrIgnored(checksum, checksumAlgorithm, downloadedFile)) {
            logger.info("Downloaded files checksum failed");
            processStatus = JobHistoryStatus.FAILED;
            messageTemplateName = "VAL.PullFileChecksumFailed";
            throw new ValidationException();
        }
    }

    /**
     * Saves to TMP_FILE_PATH under a generated name and records that name in the job history only
     * when the file exists afterwards. Exceptions from the HTTP call propagate to run, including
     * SSLHandshakeException, which gets its own template there.
     */
    protected File downloadFile(PullFileJob jobHistory) throws Exception {
        String sourceUrl = pullfile.getDownloadUrl();
        FileType fileType = pullfile.getFileType();
        String destFileName = getFileNameAndExtension(sourceUrl, fileType);
        String destFilePathAndName = TMP_FILE_PATH + "/" + destFileName;
        int timeout = pullfile.getTimeout();
        RepositoryParam param = new RepositoryParam();
        httpUtils.downloadFile(sourceUrl, destFilePathAndName, param, timeout);
        File downloadedFile = new File(destFilePathAndName);
        if (downloadedFile.exists()) {
            jobHistory.setFileName(destFileName);
            processStatus = JobHistoryStatus.SUCCESS;
            messageTemplateName = "VAL.PullFileSuccess";
        } else {
            logger.info("Downloaded file doesn't exist in destination directory");
            processStatus = JobHistoryStatus.FAILED;
            messageTemplateName = "VAL.PullFileFailed";
        }

        return downloadedFile;
    }

    /**
     * Builds the text from the template with no arguments, then appends the collected messages
     * joined by single spaces.
     */
    private void setStatusMessage(String messageTemplateName) {
        MessageData messageData = new MessageData(messageTemplateName, new String[0]);
        String message = messageData.getMessage() + String.join(" ", messages);
        updateJobHistoryMessage(message);
    }

    protected void deleteFile(File downloadedFile) {
        if (downloadedFile != null && downloadedFile.exists()) {
            FileUtils.deleteQuietly(downloadedFile);
        }
    }

    /**
     * Compares free space in rootDir with the largest size allowed for the type: a package needs
     * 104,857,600 free bytes before download, however small the real file is.
     */
    protected void validateDiskSpaceAvailability() {
        // Fail upfront if there isn't room for the largest allowed file of this type
        File dir = new File(rootDir);
        long freebytes = dir.getFreeSpace();
        if (freebytes < fileTypeToMaxSizeMap.get(pullfile.getFileType())) {
            processStatus = JobHistoryStatus.FAILED;
            messageTemplateName = "VAL.PullFileDiskSpaceNotAvailable";
            throw new ValidationException();

        }

    }

    /**
     * A failed mkdirs becomes a ValidationException with the generic failure template.
     */
    private void createDirectory() {
        File dir = new File(this.rootDir);

        if(!dir.exists()) {
            boolean status = dir.mkdirs();

            if (!status) {

                processStatus = JobHistoryStatus.FAILED;
                messageTemplateName = "VAL.PullFileFailed";
                throw new ValidationException();
            }
        }
    }

    /**
     * Returns true when the algorithm is NONE, the checksum is null or empty, or the algorithm is
     * neither MD5 nor SHA512. Otherwise the computed digest must equal the given string exactly,
     * including letter case.
     */
    private Boolean checksumPassedOrIgnored(String checksum, ChecksumAlgorithm checksumAlgorithm,
            File downloadedFile) {
        if (checksumAlgorithm != ChecksumAlgorithm.NONE && checksum != null && !checksum.isEmpty()) {
            if (checksumAlgorithm == ChecksumAlgorithm.MD5) {
                String md5Checksum = NGFWFileUtils.getMd5Checksum(downloadedFile);
                if (!checksum.equals(md5Checksum)) {
                    logger.info("User sent md5 checksum = " + checksum + " calculated checksum = " + md5Checksum);
                    return false;
                }
            } else if (checksumAlgorithm == ChecksumAlgorithm.SHA512) {
                String sha512Checksum = NGFWFileUtils.getSHA512Checksum(downloadedFile);
                if (!checksum.equals(sha512Checksum)) {
                    logger.info("User sent sha512 checksum = " + checksum + " calculated checksum = " + sha512Checksum);
                    return false;
                }
            }
            return true;
        }
        logger.info("checksumAlgorithm selected as none or checksum value empty");
        return true;
    }

    /**
     * Gives a UUID name with ".xml" for client profiles and ".pkg" for the two package types;
     * every other type, including config-import, gets no extension.
     */
    protected String getFileNameAndExtension(String url, FileType fileType) {
        String extension = "";

        if (fileType == FileType.ANYCONNECTCLIENTPROFILE) {
            extension = ".xml";
        } else if (fileType == FileType.ANYCONNECTPACKAGEFILE || fileType == FileType.HOSTSCANPACKAGEFILE) {
            extension = ".pkg";
        }

        String diskFileName = UUIDUtils.generateUuid()  + extension;
        return diskFileName;

    }
    /**
     * Replaces the temporary download directory used by downloadFile.
     */
    public void setTempFilePath(String tmp_file_path) {
        TMP_FILE_PATH = tmp_file_path;
    }

    public void setMessageTemplateName(String messageTemplateName) {
        this.messageTemplateName = messageTemplateName;
    }

    public void setJobHistoryStatus(JobHistoryStatus processStatus) {
        this.processStatus = processStatus;
    }

}
