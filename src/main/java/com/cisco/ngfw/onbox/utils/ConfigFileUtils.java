package com.cisco.ngfw.onbox.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigFileUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileUtils.class);
    private static final char DOT = '.';
    private static final char HYPHEN = '-';

    /**
     * Gets an unique file name under the given directory that is similar to the {@code desiredName}.
     * <p>
     * By "unique", we mean the returned name does NOT match any existing file/directory name under the
     * {@code parentDir}. This is not a thread safe method since, in theory, an unique name returned by this method
     * cannot be guaranteed as it is still possible that an existing file/directory with the same name may be added
     * just after the returning of this method.
     * </p>
     *
     * @param parentDir   the directory to search file in. If it does not exist, this method will create it recursively
     * @param desiredName a non-empty string for the file name
     * @return an unique file name under the given directory
     * @throws IOException              if the parent directory cannot be created
     * @throws IllegalArgumentException if {@code parentDir} is a file
     */
    public static String getUniqueFileName(File parentDir, String desiredName) throws IOException {
        if (!parentDir.exists()) {
            FileUtils.forceMkdir(parentDir);
        } else if (parentDir.isFile()) {
            throw new IllegalArgumentException("parentDir cannot be a file: " + parentDir.getAbsolutePath());
        }

        // listFiles returns null on an I/O error, which is treated like an empty directory.
        File[] files = parentDir.listFiles();
        if (files == null || files.length == 0) {
            return desiredName;
        }
        final Set<String> fileNames = new HashSet<>(files.length);
        for (File f : files) {
            fileNames.add(f.getName());
        }
        if (!fileNames.contains(desiredName)) {
            return desiredName;
        }

        String baseName = desiredName, ext = null;
        int idx = desiredName.lastIndexOf(DOT);
        // A leading dot (hidden files) or a trailing dot is not treated as an extension split. For
        // example "a.txt" gives "a-1.txt", "x.tar.gz" gives "x.tar-1.gz" and ".cfg" gives
        // ".cfg-1".
        if (idx > 0 && idx < desiredName.length() - 1) {
            // split the name to baseName and ext
            baseName = desiredName.substring(0, idx);
            ext = desiredName.substring(idx + 1);
        }
        int count = 1;
        String newName = null;
        // This always ends: the set is finite, so at most files.length + 1 counts are tried.
        do {
            newName = baseName + HYPHEN + count + (ext == null ? "" : DOT + ext);
            if (!fileNames.contains(newName)) {
                return newName;
            }
            count++;
        } while (true);
    }

    /**
     * Checks the number of files under the {@code parentDir} and deletes the oldest files once the count reaches
     * {@code maxFileCount}.
     * <p>
     * The method only checks files, not directories. Files will be sorted by last-modified time such that at most
     * {@code maxFileCount - 1} of the most recently modified files will be kept. The older files will be deleted.
     * </p>
     * <p>N.B.: Even if there are no files under the parent directory, the directory itself will not be deleted.</p>
     *
     * @param parentDir    the parent directory to check. If it is a valid path but does not exist yet, nothing will
     *                     be done
     * @param maxFileCount the maximum number of files permitted. Must be a positive number
     * @throws IllegalArgumentException if {@code parentDir} is not a directory or {@code maxFileCount} is not positive
     */
    public static void checkFileCountAndPurge(File parentDir, int maxFileCount) {
        if (!parentDir.exists()) {
            return;
        }
        if (!parentDir.isDirectory()) {
            LOGGER.error("File path is not a directory: {}", parentDir.getAbsolutePath());
            throw new IllegalArgumentException("Path is not a directory: " + parentDir.getAbsolutePath());
        }
        if (maxFileCount <= 0) {
            throw new IllegalArgumentException("Invalid maxFileCount: " + maxFileCount);
        }

        // Only regular files are counted and purged; subdirectories are never touched.
        File[] files = parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        // Purging starts once the count reaches maxFileCount, not when it exceeds it. With
        // maxFileCount 5 and 7 files, the 4 newest are kept and 3 deleted.
        if (files == null || files.length < maxFileCount) {
            return;
        }

        final List<File> fileList = new ArrayList<>(Arrays.asList(files));
        // Newest first. Equal timestamps keep their listing order, since the sort is stable.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                final long time1 = o1.lastModified();
                final long time2 = o2.lastModified();
                if (time1 < time2) {
                    return 1;
                } else if (time1 > time2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        // Index maxFileCount - 1 is the first file past the ones kept.
        for (int i = maxFileCount - 1; i < fileList.size(); i++) {
            File f = fileList.get(i);
            LOGGER.info("Purging file, last-modified at {}: {}", new Date(f.lastModified()).toString(),
                f.getAbsolutePath());
            // Failures are ignored, so a file that cannot be deleted stays without any error.
            FileUtils.deleteQuietly(f);
        }
    }
}
