/*
 * Checks that compressZipFile throws UncheckedIOException when its input path does not exist.
 */
package com.cisco.ngfw.onbox.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportImportUtilsTest {

    /**
     * A backup whose input file is missing must not hand back the archive name as if it had
     * been written.
     */
    @Test
    void compressingAMissingFileFails(@TempDir Path dir) {
        // Only the path strings are built: no file is created at export.db, and backup is the
        // target name.
        String missing = dir.resolve("export.db").toString();
        String target = dir.resolve("backup").toString();

        assertThrows(UncheckedIOException.class, () -> new ExportImportUtils().compressZipFile(missing, target));
    }
}
