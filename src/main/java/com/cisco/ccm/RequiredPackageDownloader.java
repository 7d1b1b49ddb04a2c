/*
 * Issues a download request through the download manager's file streamer for each required package
 * and handles each transfer's status in a callback. On success the callback checks the file's MD5
 * sum and, when the package name yields a stripped name, unpacks it as a tar archive, then removes
 * the package from a synchronized pending list. The deployment record passed in is the shared
 * outcome. A transfer error, checksum mismatch or IO error marks it FAILED, and a success that
 * empties the pending list with no failure marks it READY. Each status change is made under the
 * record's monitor and followed by notifyAll.
 */
package com.cisco.ccm;

import com.cisco.deploy.DeploymentDatabaseRecord;
import com.cisco.deploy.RequiredPackage;
import com.cisco.deploy.Status;
import com.cisco.ngfw.utils.FileUtil;
import com.cisco.ngfw.utils.TarUtil;
import com.cisco.ngfw.utils.Util;
import com.cisco.sftunnel.NotConnectedException;
import com.cisco.sftunnel.file.FileStatusHandler;
import com.cisco.sftunnel.file.FileTransferInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RequiredPackageDownloader {
    static final Logger logger = LogManager.getLogger(RequiredPackageDownloader.class
            .getName());

    /**
     * Supplies the file streamer and the manager UUID that every download request uses as its
     * source.
     */
    private final DownloadManager downloadManager;
    /**
     * Shared with the status callbacks, which lock on it for every status change, so other code
     * waiting on this object is woken by each change.
     */
    DeploymentDatabaseRecord record;
    /**
     * The caller's list from the last downloadAll call, not the pending copy; it does not shrink
     * as packages arrive.
     */
    List<RequiredPackage> packages;

    /**
     *
     * @param downloadManager
     * @param record
     *            : deployment record updated with the download outcome.
     */
    public RequiredPackageDownloader(DownloadManager downloadManager,
            DeploymentDatabaseRecord record) {
        this.downloadManager = downloadManager;
        this.record = record;
    }

    /**
     * Returns null until downloadAll has been called.
     */
    public List<RequiredPackage> getPackages() {
        return packages;
    }

    /**
     * Takes list of packages and try to sync them.
     */
    public void downloadAll(List<RequiredPackage> packages)
            throws IOException, NotConnectedException {
        // localCopy is the pending set; the synchronized wrapper serializes the callbacks' remove
        // and size calls on it.
        List<RequiredPackage> localCopy = new ArrayList<RequiredPackage>(
                packages);
        final List<RequiredPackage> synchronizedList = Collections
                .synchronizedList(localCopy);
        this.packages = packages;

        // Iterates a fresh snapshot, so changes the caller makes to its list after this point do
        // not affect which requests are issued.
        for (final RequiredPackage pkg : new ArrayList<RequiredPackage>(packages)) {
            File pkgFile = pkg.getFile();
            // getDestpath falls back to the source file when the package has no destination, so
            // the sandbox path is then derived from the source path.
            File destPath = pkg.getDestpath();

            // localPath is handed to the streamer and used in record logs, while the relocated
            // path is the one read for the checksum, extraction and deletion.
            final String localPath = DownloadManager
                    .getPackageSandboxPath(destPath.getAbsolutePath());
            final String localRelocatedPath = Util.relocate(localPath);
            final File packageFile = new File(localRelocatedPath);
            logger.info(String.format(
                    "Downloading required package: %s to location: %s",
                    pkgFile.getAbsolutePath(), localPath));
            // The handler below receives this file's status codes; only -1, 1 and 0 change
            // anything.
            downloadManager
                    .getFileStreamer()
                    .downloadFile(
                            downloadManager.getManagerUuid(),
                            pkgFile.getAbsolutePath(),
                            localPath,
                            new FileStatusHandler() {
                                @Override
                                public void handleFileStatus(FileTransferInfo info) {
                                    logger.debug("handling file status for "
                                            + localPath + "(task status = "
                                            + info.getTaskStatus() + ")");
                                    // switch on status of task
                                    switch (info.getTaskStatus()) {
                                    // all error/exception codes
                                    case -1:
                                    // Both -1 and 1 are failures; the package stays in the pending
                                    // list and other requests are not cancelled, but the record
                                    // can no longer become READY because the check at the end of
                                    // the success case requires a non-FAILED status.
                                    case 1:
                                        // remember this package as a failure
                                        synchronized (record) {
                                            logger.error(String
                                                    .format("failed to download required package for transaction %d (%s)",
                                                            record.getTransactionId(),
                                                            localRelocatedPath));
                                            record.setStatus(Status.FAILED);
                                            record.setLog(String
                                                    .format("Failed to download required package: %s (fstream failure)",
                                                            localPath));
                                            // notifyAll must be called while holding the record's
                                            // monitor, which is why each status change sits in a
                                            // synchronized block; without it Java throws
                                            // IllegalMonitorStateException.
                                            record.notifyAll();
                                        }
                                        break;
                                    // all success codes
                                    case 0:
                                        // file exists when this package is downloaded successfully
                                        logger.debug("completed downloading required package file: "
                                                + localRelocatedPath);
                                        try {
                                            // The comparison ignores case, so an upper-case hex
                                            // sum from the database matches a lower-case one
                                            // computed here.
                                            String md5String = FileUtil
                                                    .md5Sum(localRelocatedPath);
                                            if (md5String
                                                    .equalsIgnoreCase(pkg
                                                            .getMd5sum())) {
                                                // A non-null stripped name becomes a directory
                                                // beside the package file, and the archive is
                                                // extracted into it; a null result skips extraction
                                                // and leaves the file as downloaded.
                                                String strippedName = TarUtil
                                                        .stripExtension(packageFile);
                                                if (strippedName != null) {
                                                    File targetDir = new File(
                                                            packageFile
                                                                    .getParentFile(),
                                                            strippedName);
                                                    TarUtil.extractTarFile(
                                                            packageFile,
                                                            targetDir);
                                                }
                                                // Removal matches by RequiredPackage.equals, which
                                                // compares source file paths, and happens only after
                                                // the checksum and any extraction succeed.
                                                synchronizedList.remove(pkg);
                                            } else {
                                                // md5sum mismatch is a failure, discard this package
                                                logger.error(String
                                                        .format("required package md5sum mismatch: transaction %d md5 %s ne %s",
                                                                record.getTransactionId(),
                                                                md5String,
                                                                pkg.getMd5sum()));
                                                // The mismatched copy is deleted so it is not left
                                                // in the sandbox; the delete result is not checked.
                                                packageFile.delete();
                                                synchronized (record) {
                                                    record.setStatus(Status.FAILED);
                                                    record.setLog(String
                                                            .format("Failed to download required package: %s (md5 mismatch)",
                                                                    localRelocatedPath));
                                                    record.notifyAll();
                                                }
                                            }
                                        } catch (IOException e) {
                                            // Covers IOExceptions from both the checksum and the
                                            // extraction, handled like a mismatch: delete the file
                                            // and mark the record FAILED.
                                            logger.error(String
                                                    .format("Failed to download required package: %s",
                                                            e.getLocalizedMessage()));
                                            e.printStackTrace();
                                            packageFile.delete();
                                            synchronized (record) {
                                                record.setStatus(Status.FAILED);
                                                record.setLog(String
                                                        .format("Failed to download required package: %s (%s)",
                                                                localRelocatedPath,
                                                                e.getLocalizedMessage()));
                                                record.notifyAll();
                                            }
                                        }
                                        // once every package has arrived, the record is ready
                                        if (record.getStatus() != Status.FAILED) {
                                            logger.debug(String
                                                    .format("%d required packages still pending",
                                                            synchronizedList
                                                                    .size()));
                                            if (synchronizedList.size() == 0) {
                                                logger.debug("got all required packages");
                                                synchronized (record) {
                                                    record.setStatus(Status.READY);
                                                    record.notifyAll();
                                                }
                                            }
                                        }
                                        break;
                                    // Any other status code leaves the record and the pending list
                                    // unchanged.
                                    default:
                                        break;
                                    }
                                }
                            });
        }
    }


}
