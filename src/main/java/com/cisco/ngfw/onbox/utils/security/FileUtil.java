/*
 * Deletes files and directories while only logging failures. safeDelete does the delete, and
 * purgeFiles keeps the newest wildcard matches and passes the rest to safeDelete. resetDirectory
 * empties or creates a directory and, unlike the others, throws IOException.
 */
package com.cisco.ngfw.onbox.utils.security;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes files that may hold secrets (exports, decrypted copies, work folders) without letting a
 * failure stop the caller.
 */
public final class FileUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

    private FileUtil() {
    }

    /**
     * Deletes the file or directory if it exists; a failure is only logged.
     */
    public static void safeDelete(File file) {
        // deleteQuietly never throws and removes directories recursively. The exists check keeps a
        // file that is already gone from being logged as an error.
        if (file != null && file.exists() && !FileUtils.deleteQuietly(file)) {
            LOGGER.error("Unable to delete {}", file.getAbsolutePath());
        }
    }

    /**
     * Leaves the directory existing and empty.
     */
    public static void resetDirectory(File dir) throws IOException {
        if (dir.exists()) {
            FileUtils.cleanDirectory(dir);
        } else {
            FileUtils.forceMkdir(dir);
        }
    }

    /**
     * Deletes the files of the directory whose names match the wildcard, except the {@code keep}
     * newest ones.
     */
    public static void purgeFiles(File dir, String wildcard, int keep) {
        File[] files = dir.listFiles((FileFilter) new WildcardFileFilter(wildcard));
        // listFiles returns null when dir is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        // After the sort the newest come first, so everything from index keep onward is older.
        // With five matches and keep 2, the three oldest are deleted; a negative keep deletes all.
        for (int i = Math.max(keep, 0); i < files.length; i++) {
            safeDelete(files[i]);
        }
    }
}
