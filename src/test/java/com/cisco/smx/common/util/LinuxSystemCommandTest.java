/*
 * Packs a temporary directory whose name holds a space into a gzip tar archive whose name also
 * holds a space. It then unpacks the archive into a third spaced path and reads the file back. If
 * any of these paths were split into two arguments, create or expand would miss the file and the
 * final read would fail.
 */
package com.cisco.smx.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archive and directory names holding a space go to tar as single arguments.
 */
class LinuxSystemCommandTest {

    @Test
    void tarRoundTripWithSpacesInNames(@TempDir Path tmp) throws Exception {
        Path source = Files.createDirectories(tmp.resolve("event data"));
        Files.write(source.resolve("a.txt"), "abc".getBytes(StandardCharsets.UTF_8));
        String archive = tmp.resolve("my archive.tar.gz").toString();
        Path target = tmp.resolve("restored data");

        LinuxSystemCommand cmd = new LinuxSystemCommand();
        cmd.createTarArchive(source.toString(), archive, CompressionType.GZIP);
        // The assert expects a.txt directly under the target directory, with no source directory
        // name in between.
        cmd.expandTarArchive(archive, CompressionType.GZIP, target.toString());

        assertEquals("abc", new String(Files.readAllBytes(new File(target.toFile(), "a.txt").toPath()),
                StandardCharsets.UTF_8));
    }
}
