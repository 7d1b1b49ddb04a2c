package com.cisco.ngfw.onbox.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.kidcat.KidcatStartIT;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * Runs NGFWBootstrapApp as the README starts it, on a new store in a scratch folder: the full
 * bootstrap of its early and later lists completes and creates the admin user, and the Snort
 * store below the folder's box root holds the tables of its table bootstraps.
 */
public class NGFWBootstrapAppIT {

    /**
     * Set once per JVM by bootstrappedStore and shared by every test that needs a bootstrapped
     * store.
     */
    private static Path store;

    /**
     * The scratch folder of one run of the bootstrap program in this test JVM; the web start test
     * starts on the store it made, as the README does.
     */
    public static synchronized Path bootstrappedStore() throws Exception {
        // Under synchronized, the bootstrap runs at most once per JVM; a failed run throws before
        // store is assigned, so the next caller tries again.
        if (store != null) {
            return store;
        }
        Path work = prepare(Files.createTempDirectory("bootstrap"));
        List<String> command = KidcatStartIT.boxJava(work);
        // JVM options go in before run appends -cp and the main class, since options after the
        // class name would reach the program as arguments.
        command.addAll(Arrays.asList("-Dhw.modelNumber=75", "-Dspring.profiles.active=dev,db,default-platform"));
        run(work, command);
        store = work;
        return store;
    }

    /** The README's files of the bootstrap program's folder. */
    public static Path prepare(Path work) throws Exception {
        // The folders must exist before the files below are written into them.
        for (String dir : Arrays.asList("var/tmp/certificates", "var/vdb", "var/feeds", "var/conf")) {
            Files.createDirectories(work.resolve(dir));
        }
        // the README's VDB files: one file type, a category holding it, the map row; the rest empty
        Files.write(work.resolve("var/vdb/fileTypes.json"), "1,EXE,2,Executable,2,0,0,0,0,0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(work.resolve("var/vdb/fileTypeCategories.json"), "1,Executables,0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(work.resolve("var/vdb/fileTypeCategoryMap.json"), "1,1,0,0\n".getBytes(StandardCharsets.UTF_8));
        // These only need to exist; they stay empty.
        for (String file : Arrays.asList("geoLocations.json", "appInfo.json", "appTag.json", "tagInfo.json")) {
            Files.createFile(work.resolve("var/vdb").resolve(file));
        }
        Files.createFile(work.resolve("var/feeds/urlReputation.csv"));
        Files.copy(Paths.get(KidcatStartIT.WAR, "WEB-INF/classes/META-INF/onbox-context.xml"), work.resolve("var/conf/onbox-context.xml"));
        return work;
    }

    /** Runs the bootstrap program with the given java command in the folder; it must exit 0. */
    public static void run(Path work, List<String> command) throws Exception {
        // Appends to the caller's list, so the list from boxJava must be mutable.
        command.addAll(Arrays.asList("-cp", KidcatStartIT.STORE_PROGRAM_CLASS_PATH, NGFWBootstrapApp.class.getName()));
        Path log = work.resolve("app.log");
        // Standard output and error both go to app.log, which the test and the failure message
        // read afterwards.
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // If the wait times out the assertion fails; the finally block then kills the process,
            // and after a normal exit the kill does nothing.
            assertTrue(process.waitFor(10, TimeUnit.MINUTES), "bootstrap still running after 10 minutes");
            // The whole log becomes the failure message when the exit code is not 0.
            assertEquals(0, process.exitValue(), new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    public void fullBootstrapOfANewStore() throws Exception {
        String out = new String(Files.readAllBytes(bootstrappedStore().resolve("app.log")), StandardCharsets.UTF_8);
        assertTrue(out.contains("Created user: admin"), out);
        assertTrue(out.contains("Completed boostrapping: " + FTSIndexBootstrap.class.getName()), out);
        // The bootstrap writes this database below the scratch folder.
        Path snortDb = bootstrappedStore().resolve("ngfw/var/lib/db/sqlite/snort_crud.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + snortDb);
                PreparedStatement table = c.prepareStatement("select name from sqlite_master where type = 'table' and name = ?")) {
            table.setString(1, "NGFW_VRF_INTERFACE_DATA");
            try (ResultSet r = table.executeQuery()) {
                assertTrue(r.next(), "no NGFW_VRF_INTERFACE_DATA in " + snortDb);
            }
        }
    }
}
