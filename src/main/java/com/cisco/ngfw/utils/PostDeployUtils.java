/*
 * Records per-transaction deployment timings and flags as appended key=value lines in a
 * telemetryInfo.txt file, inside a directory named by the transaction id, and reads that file back
 * as one string. Each update overload first creates the base directory and the transaction
 * subdirectory if needed. It then opens the file in append mode, writes one line built from the
 * enum constant's key text, and closes it. The only state shared between calls is the base path
 * and the files on disk, and read and delete use the same paths the writers build.
 */
package com.cisco.ngfw.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Utility class to write and read post-deployment telemetry info per transaction.
 */
public class PostDeployUtils {

    private static final Logger logger = Logger.getLogger(PostDeployUtils.class);
    /**
     * Resolved once at class initialisation through Util.relocate, so any data root set in the IMS
     * configuration is prefixed to this /var path. The trailing slash lets callers append the
     * transaction id directly, so id 42 gives .../ngfw-post-deploy/42.
     */
    public static String POST_DEPLOYMENT_DIR = Util.relocate("/var/cisco/ngfwManager/ngfw-post-deploy/");

    /**
     * Each constant carries the key text written before '=' in the telemetry file. The
     * secondary-node constants have no node marker in their text because the overload that takes a
     * node id appends '_' and that id to the key.
     */
    public static enum telemetryType {
        // telemetry for file download from FMC
        FILE_DOWNLOAD_START_TIME("fileDownloadFromFMC_StartTime"),
        FILE_DOWNLOAD_END_TIME("fileDownloadFromFMC_EndTime"),
        FILE_DOWNLOAD_DURATION("fileDownloadFromFMC_Duration"),

        // telemetry for Lina file copy
        LINA_FILE_COPY_START_TIME("linaFileCopy_StartTime"),
        LINA_FILE_COPY_END_TIME("linaFileCopy_EndTime"),
        LINA_FILE_COPY_DURATION("linaFileCopy_Duration"),

        // telemetry for rsync file copy from active
        RSYNC_FILE_COPY_START_TIME("rsyncFileCopy_StartTime"),
        RSYNC_FILE_COPY_END_TIME("rsyncFileCopy_EndTime"),
        RSYNC_FILE_COPY_DURATION("rsyncFileCopy_Duration"),
        FILE_SIZE_COPIED_FROM_ACTIVE("fileSize_CopiedFromActive"),

        // telemetry for snort prepare/signal on active node
        SNORT_PREPARE_START_TIME_ON_ACTIVE("snortPrepare_StartTime_Active"),
        SNORT_PREPARE_END_TIME_ON_ACTIVE("snortPrepare_EndTime_Active"),
        SNORT_PREPARE_DURATION_ON_ACTIVE("snortPrepare_Duration_Active"),
        SNORT_SIGNAL_START_TIME_ON_ACTIVE("snortSignal_StartTime_Active"),
        SNORT_SIGNAL_END_TIME_ON_ACTIVE("snortSignal_EndTime_Active"),
        SNORT_SIGNAL_DURATION_ON_ACTIVE("snortSignal_Duration_Active"),

        // telemetry for snort prepare/signal on secondary node
        SNORT_PREPARE_START_TIME_ON_SECONDARY_NODE("snortPrepare_StartTime"),
        SNORT_PREPARE_END_TIME_ON_SECONDARY_NODE("snortPrepare_EndTime"),
        SNORT_PREPARE_DURATION_ON_SECONDARY_NODE("snortPrepare_Duration"),
        SNORT_SIGNAL_START_TIME_ON_SECONDARY_NODE("snortSignal_StartTime"),
        SNORT_SIGNAL_END_TIME_ON_SECONDARY_NODE("snortSignal_EndTime"),
        SNORT_SIGNAL_DURATION_ON_SECONDARY_NODE("snortSignal_Duration"),

        // telemetry for LINA apply
        LINA_APPLY_START_TIME("linaApply_StartTime"),
        LINA_APPLY_END_TIME("linaApply_EndTime"),
        LINA_APPLY_DURATION("linaApply_Duration"),

        // telemetry for deployment
        DEPLOYMENT_TYPE("deployment_Type"),
        MANUAL_ROLLBACK_STATUS("manualRollback_Status");

        private final String value;

        telemetryType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Creates the directory and any missing parents when the path does not exist yet. Returns
     * false only when an exception is thrown, so an existing path or a completed mkdirs call both
     * return true.
     */
    private static boolean createDirectory(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                logger.debug("Created new dir:" + path);
            }
        } catch (Exception ex) {
            logger.error("Error while creating " + path);
            return false;
        }
        return true;
    }

    /**
     * The transaction subdirectory is attempted only after the base directory call returns true,
     * since it lives inside that base path.
     */
    private static void createTelemetryDirectory(long transactionId) {
        if (createDirectory(POST_DEPLOYMENT_DIR)){
            createDirectory(POST_DEPLOYMENT_DIR + transactionId);
        }
    }

    /**
     * Deletes directory and contents.
     * @param path directory to delete.
     */
    public static void deleteDir(final String path) {
        final File tobeRemovedPath = new File(path);
        try {
            logger.debug("Deleting " + path);
            // Any IOException from the tree deletion is logged and swallowed, so callers get no
            // signal that the directory is still there.
            FileUtil.deleteTree(tobeRemovedPath);
        } catch (IOException e) {
            logger.error("Failed to delete " + path, e);
        }
    }

    /**
     * Appends one line per call: the key text, then '=', then the value. Repeated calls with the
     * same key add duplicate lines rather than replacing earlier ones. For example, transaction 42
     * with LINA_APPLY_DURATION and "15" adds linaApply_Duration=15 to .../42/telemetryInfo.txt.
     * I/O failures are logged, not thrown.
     */
    public static void updateTelemetryFile(long transactionId, telemetryType key, String value) {
        createTelemetryDirectory(transactionId);
        logger.debug("Writing telemetry info for transactionId:" + transactionId + " with " + key + ":" + value);
        // The second constructor argument, true, opens the file in append mode, so earlier lines
        // for the transaction are kept.
        try (FileWriter fw = new FileWriter(POST_DEPLOYMENT_DIR + transactionId + File.separator + "telemetryInfo.txt",
                                            true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter pw = new PrintWriter(bw)) {
            pw.println(key.getValue() + "=" + value);
            pw.flush();
        } catch (IOException ioException) {
            logger.error("Error while updating the telmetryInfo.txt for the transaction id :" + transactionId);
        }
    }

    /**
     * Same append path as the String overload, with the long written in decimal by string
     * concatenation, as in fileSize_CopiedFromActive=1048576.
     */
    public static void updateTelemetryFile(long transactionId, telemetryType key, long value) {
        createTelemetryDirectory(transactionId);
        logger.debug("Writing telemetry info for transactionId:" + transactionId + " with " + key + ":" + value);
        try (FileWriter fw = new FileWriter(POST_DEPLOYMENT_DIR + transactionId + File.separator + "telemetryInfo.txt",
                                            true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter pw = new PrintWriter(bw)) {
            pw.println(key.getValue() + "=" + value);
            pw.flush();
        } catch (IOException ioException) {
            logger.error("Error while updating the telmetryInfo.txt for the transaction id :" + transactionId);
        }
    }

    /**
     * The node id goes between the key text and '=', so SNORT_SIGNAL_DURATION_ON_SECONDARY_NODE
     * for node 2 with 300 writes snortSignal_Duration_2=300. This keeps lines from different
     * secondary nodes apart in the same file.
     */
    public static void updateTelemetryFile(long transactionId, int secondaryNodeId, telemetryType key, long value) {
        createTelemetryDirectory(transactionId);
        logger.debug("Writing telemetry info for transactionId:" + transactionId + " with " + key + ":" + value);
        try (FileWriter fw = new FileWriter(POST_DEPLOYMENT_DIR + transactionId + File.separator + "telemetryInfo.txt",
                                            true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter pw = new PrintWriter(bw)) {
            pw.println(key.getValue() + "_" + secondaryNodeId + "=" + value);
            pw.flush();
        } catch (IOException ioException) {
            logger.error("Error while updating the telmetryInfo.txt for the transaction id :" + transactionId);
        }
    }

    /**
     * Returns the whole file decoded as UTF-8, one key=value per line in write order. Returns null
     * after logging when the file is missing or unreadable, so callers must check for null.
     */
    public static String readTelemetryFile(long transactionId) {
        String path = POST_DEPLOYMENT_DIR + transactionId + File.separator + "telemetryInfo.txt";
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(path));
            return new String(encoded, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Error while reading the telmetryInfo.txt for the transaction id :" + transactionId, e);
            return null;
        }
    }
}
