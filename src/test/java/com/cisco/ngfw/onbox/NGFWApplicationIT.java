/*
 * Copies the bootstrapped store's db folder and a small running configuration into a scratch
 * folder, starts NGFWApplication's main there in a child JVM, and judges the run only by its exit
 * code and the output merged into app.log.
 */
package com.cisco.ngfw.onbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.kidcat.KidcatStartIT;
import com.cisco.ngfw.onbox.bootstrap.NGFWBootstrapAppIT;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Runs the offline config parser as the README starts it, on a copy of the store that the
 * bootstrap program made: it parses a running configuration, counts its interfaces, saves the
 * named user and exits 0.
 */
public class NGFWApplicationIT {

    @Test
    public void parsesARunningConfiguration() throws Exception {
        Path work = Files.createTempDirectory("parser");
        FileUtils.copyDirectory(NGFWBootstrapAppIT.bootstrappedStore().resolve("db").toFile(), work.resolve("db").toFile());
        // Four interface blocks (GigabitEthernet0/0, GigabitEthernet0/1, BVI1, Vlan100) give the
        // count of 4 checked below.
        Files.write(work.resolve("running.cfg"), ("interface GigabitEthernet0/0\n nameif outside\n ip address 192.0.2.1 255.255.255.0\n"
                + "interface GigabitEthernet0/1\n nameif inside\n shutdown\ninterface BVI1\n nameif bvi\n"
                + "interface Vlan100\n nameif vlan100\n").getBytes(StandardCharsets.UTF_8));
        List<String> command = KidcatStartIT.boxJava(work);
        // The list from boxJava is extended in place, and running.cfg resolves against the working
        // directory set below.
        command.addAll(Arrays.asList("-Dspring.profiles.active=dev,db,default-platform",
                "-cp", KidcatStartIT.STORE_PROGRAM_CLASS_PATH,
                NGFWApplication.class.getName(), "-action", "parse", "-file", "running.cfg", "-user", "parser-admin"));
        Path log = work.resolve("app.log");
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            assertTrue(process.waitFor(5, TimeUnit.MINUTES), "parser still running after 5 minutes");
            String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            // The log text is the failure message, so a nonzero exit shows the parser's own
            // output.
            assertEquals(0, process.exitValue(), out);
            assertTrue(out.contains("Number of Interfaces:                   4"), out);
        } finally {
            // This runs after a failed assertion or a timeout too, so a hung parser does not
            // outlive the test.
            process.destroyForcibly();
        }
    }
}
