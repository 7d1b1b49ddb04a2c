/*
 * Checks FileOperations.deleteFilesNotMatching on a temporary tree of two folders: the files named
 * in the keep list by full path survive in both folders, and the other file is deleted.
 */
package com.cisco.ngfw.configdispatcher.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.AppLauncher;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOperationsTest {

    @Test
    void cleanupKeepsRetainedFilesOfTwoDirectoriesAndDeletesTheRest(@TempDir Path root) throws Exception {
        Path a = Files.createDirectories(root.resolve("a"));
        Path b = Files.createDirectories(root.resolve("b"));
        Path keptA = Files.createFile(a.resolve("kept.pkg"));
        Path keptB = Files.createFile(b.resolve("kept.pkg"));
        Path stale = Files.createFile(b.resolve("stale.pkg"));
        boolean wasOffBox = AppLauncher.isOffBox;
        // Set true only around the call and restored in finally, so other tests of the JVM keep
        // the value they had.
        AppLauncher.isOffBox = true;
        try {
            FileOperations.deleteFilesNotMatching(root.toFile(), Arrays.asList(keptA.toString(), keptB.toString()));
        } finally {
            AppLauncher.isOffBox = wasOffBox;
        }
        assertTrue(keptA.toFile().exists() && keptB.toFile().exists());
        assertFalse(stale.toFile().exists());
    }
}
