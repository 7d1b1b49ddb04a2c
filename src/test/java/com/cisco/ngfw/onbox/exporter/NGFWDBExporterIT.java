package com.cisco.ngfw.onbox.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.kidcat.BoxStartIT;
import com.cisco.ngfw.kidcat.KidcatStartIT;
import com.cisco.ngfw.onbox.bootstrap.NGFWBootstrapAppIT;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;

/**
 * Runs NGFWDBExporter as the box's upgrade does: it refuses the store that the bootstrap program
 * made, whose objects wait for deployment, and writes the zipped Sqlite export of the box's store
 * after a deployment; the importer carries that export into a new store.
 */
public class NGFWDBExporterIT {

    /** Run in a child JVM (the store's JVM options): prints the number of rows of a query on a store. */
    public static class Count {
        /**
         * Runs in a child JVM so the store is opened with the store's own JVM options, and it
         * prints a line the test can match.
         */
        public static void main(String[] args) {
            GraphDatabaseService db = new GraphDatabaseFactory().newEmbeddedDatabase(new File(args[0]));
            try {
                int rows = 0;
                // Counts rows by stepping through the result; shutdown in finally releases the
                // store even when the query fails.
                for (org.neo4j.graphdb.Result result = db.execute(args[1]); result.hasNext(); result.next()) {
                    rows++;
                }
                System.out.println("rows: " + rows);
            } finally {
                db.shutdown();
            }
        }
    }

    private static String run(Path work, String profile, String... mainAndArgs) throws Exception {
        List<String> command = KidcatStartIT.boxJava(work);
        // Adds target/test-classes to the class path so the child JVM can load Count.
        command.addAll(Arrays.asList(profile, "-cp", KidcatStartIT.STORE_PROGRAM_CLASS_PATH
                + File.pathSeparator + new File("target/test-classes").getAbsolutePath()));
        command.addAll(Arrays.asList(mainAndArgs));
        Path log = work.resolve("run.log");
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // After a timeout the assertion throws before exitValue is read; otherwise the exit
            // code leads the result, so callers check for "0\n" at the start.
            assertTrue(process.waitFor(5, TimeUnit.MINUTES), "still running after 5 minutes");
        } finally {
            process.destroyForcibly();
        }
        return process.exitValue() + "\n" + new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    }

    @Test
    public void exportsTheDeployedStore() throws Exception {
        String exporter = NGFWDBExporter.class.getName();
        // the bootstrap program's store: every object waits for deployment
        Path pending = NGFWBootstrapAppIT.bootstrappedStore();
        String out = run(pending, "-Dhw.modelNumber=75", exporter, "-exportFile", pending.resolve("export.dat").toString());
        // The refusal gives a nonzero exit, the message below, and no export file.
        assertFalse(out.startsWith("0\n"), out);
        assertTrue(out.contains("Cannot export configuration with mixed un-deployed and deployed objects"), out);
        assertFalse(Files.exists(pending.resolve("export.dat")), out);

        // the box's store after a deployment, exported as the box runs the exporter, its engine up
        Path work = BoxStartIT.deployedStore();
        Path export = work.resolve("export.dat");
        // The engine runs only for the export; waitFor makes sure it has exited before the export
        // is read.
        Process engine = BoxStartIT.engine(work);
        try {
            out = run(work, "-Dapplication.profile=production", exporter, "-exportFile", export.toString());
        } finally {
            engine.destroy();
            engine.waitFor();
        }
        assertTrue(out.startsWith("0\n"), out);
        Path sqlite = work.resolve("fdmConfigSqlite");
        try (ZipFile zip = new ZipFile(export.toFile())) {
            // The export is a zip; its "fdmConfigSqlite" entry is copied to a file so JDBC can
            // open it.
            Files.copy(zip.getInputStream(zip.getEntry("fdmConfigSqlite")), sqlite);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + sqlite);
             ResultSet row = connection.createStatement().executeQuery(
                     "SELECT type, state FROM snapshot_entities WHERE json_payload LIKE '%\"name\":\"any-ipv4\"%'")) {
            assertTrue(row.next(), out);
            assertEquals("NetworkObject", row.getString(1));
            assertEquals("DEPLOYED", row.getString(2));
        }

        // the upgrade imports the export into a new store (a folder with the box's folders and no
        // store yet), with the rule file of its versions in the -rulesPath folder
        Path target = Files.createTempDirectory("dbimport");
        Files.createDirectories(target.resolve("var/tmp/certificates"));
        Files.createDirectories(target.resolve("rules"));
        // The rule file name pairs the source and destination versions passed below, so changing
        // either means renaming the file.
        Files.write(target.resolve("rules/6.2.0_6.2.0.upgradeRule"), "# no rules\n".getBytes(StandardCharsets.UTF_8));
        out = run(target, "-Dhw.modelNumber=75", "com.cisco.ngfw.onbox.importer.NGFWDBImporter", "-importFile", export.toString(),
                "-sourceVersion", "6.2.0", "-destinationVersion", "6.2.0", "-rulesPath", target.resolve("rules").toString());
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("Total number of management objects imported is"), out);
        List<String> uuids = new ArrayList<>();
        // Reads the exported uuids from the export database, which the import does not change.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + sqlite);
             ResultSet row = connection.createStatement().executeQuery(
                     "SELECT uuid FROM snapshot_entities WHERE type IN ('NetworkObject', 'User')")) {
            while (row.next()) {
                uuids.add(row.getString(1));
            }
        }
        // the bootstrap's network objects and user, with what the start test added to the store
        assertTrue(uuids.size() >= 7, uuids.toString());
        // The uuids are joined into a quoted literal list, so they must not contain a quote.
        String query = "MATCH (n:IdEntity) WHERE n.uuid IN ['" + String.join("', '", uuids) + "'] RETURN n";
        out = run(target, "-Dhw.modelNumber=75", Count.class.getName(), target.resolve("db/ngfw.db").toString(), query);
        // The row count must equal the number of exported uuids, so every exported object and user
        // exists in the new store.
        assertTrue(out.startsWith("0\n") && out.contains("rows: " + uuids.size() + "\n"), out);
    }
}
