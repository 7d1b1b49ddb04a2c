/*
 * Runs a shell command through the upgrade script runner and checks its exit code and captured
 * output.
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.cisco.ngfw.onbox.ProcessResponse;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeActionUtilsTest {

    /** A script that prints more than a pipe buffer holds still ends with its whole output read. */
    @Test
    void longScriptOutputIsReadToTheEnd(@TempDir Path dir) throws Exception {
        File script = dir.resolve("script.sh").toFile();
        // The script path given to the runner points at an empty file created here.
        script.createNewFile();
        // Prints 70000 x characters with no newline, more than a pipe buffer holds, so the process
        // blocks unless its output is drained while it runs.
        String[] cmd = {"sh", "-c", "head -c 70000 /dev/zero | tr '\\000' x"};

        ProcessResponse response = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> new UpgradeActionUtils().executeUpgradeScript(script.getPath(), cmd));

        assertEquals(0, response.getExitCode());
        // The output arrives as a single result line, 70000 characters long.
        assertEquals(70000, response.getResult().get(0).length());
    }
}
