/*
 * Manages files under a fixed rule-import root. Each import job gets a subdirectory named by its
 * file ID, holding rules.rules, stdout.txt and stderr.txt. A shared-working subdirectory is used
 * for one-off rule parsing, and shared-stderr.txt sits at the root. Each directory getter creates
 * its directory on demand with a single mkdir, so initializeRuleImportDirectory must create the
 * root first. A directory that cannot be created raises NGFWApplicationException, while deletion
 * failures are only logged.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;

import java.io.File;
import java.io.IOException;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleImportFileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleImportFileUtils.class);

    /**
     * Every path in this class is built relative to this root.
     */
    private static String ruleImportPath = "/ngfw/var/cisco/ngfwWebUi/rule-import";

    public static void initializeRuleImportDirectory() throws NGFWApplicationException {
        getOrCreateDirectory(new File(ruleImportPath));
    }

    /**
     * The directory is looked up through getOrCreateDirectoryForJob, so a missing one is created
     * and then removed. Deletion is recursive, and a failure is only logged.
     */
    public static void deleteDirectoryForJob(CustomRulesFileImportImmediate jobEx) throws NGFWApplicationException {
        File dir = getOrCreateDirectoryForJob(jobEx);
        if (dir.exists()) {
            try {
                FileUtils.deleteDirectory(dir);
                LOGGER.info("delete job directory {}", dir.getAbsolutePath());
            } catch (IOException e) {
                LOGGER.error(String.format("failed to delete job directory %s", dir.getAbsolutePath()), e);
            }
        }
    }

    public static File getOrCreateDirectoryForJob(CustomRulesFileImportImmediate jobEx) throws NGFWApplicationException {
        return getOrCreateDirectory(new File(ruleImportPath, jobEx.getFileId()));
    }

    /**
     * These file getters create the job directory but only build File objects; the files
     * themselves are not created.
     */
    public static File getRulesFileForJob(CustomRulesFileImportImmediate jobEx) throws NGFWApplicationException {
        return new File(getOrCreateDirectoryForJob(jobEx),"rules.rules");
    }

    public static File getStdoutFileForJob(@NotNull CustomRulesFileImportImmediate jobEx) throws NGFWApplicationException{
        return new File(getOrCreateDirectoryForJob(jobEx),"stdout.txt");
    }

    public static File getStderrFileForJob(@NotNull CustomRulesFileImportImmediate jobEx) throws NGFWApplicationException {
        return new File(getOrCreateDirectoryForJob(jobEx),"stderr.txt");
    }

    /**
     * Unlike the other getters, this one creates nothing, not even the root directory.
     */
    public static File getSharedStderr() {
        return new File(ruleImportPath, "shared-stderr.txt");
    }

    /**
     * Deletes only the direct children of shared-working; a child that File.delete cannot remove,
     * such as a non-empty subdirectory, is logged and skipped.
     */
    public static void cleanSharedWorkingDirectory() throws NGFWApplicationException {
        File dir = getOrCreateSharedWorkingDirectory();

        File[] files = dir.listFiles();

        // listFiles returns null on an I/O error, and ArrayUtils.isEmpty treats null and an empty
        // array alike.
        if (ArrayUtils.isEmpty(files)) {
            return;
        }

        for (File f : files) {
            boolean success = f.delete();
            if (!success) {
                LOGGER.error(String.format("failed to delete file in working directory %s", f.getAbsolutePath()));
            }
        }
    }

    public static File getOrCreateSharedWorkingDirectory() throws NGFWApplicationException {
        return getOrCreateDirectory(new File(ruleImportPath, "shared-working"));
    }

    /**
     * mkdir creates only the last path level, so it fails when the parent is missing, and that
     * failure is raised as an application error.
     */
    private static File getOrCreateDirectory(File dir) throws NGFWApplicationException {
        if (!dir.exists()) {
            boolean success = dir.mkdir();
            if (!success) {
                LOGGER.error(String.format("failed to create directory %s", dir.getAbsolutePath()));
                throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError", new String[0]));
            }
            LOGGER.info("created directory {}", dir.getAbsolutePath());
        }
        return dir;
    }



}
