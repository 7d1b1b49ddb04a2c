/*
 * Builds a scratch box layout, writes two indexes with the Lucene 4 jar from the test resources
 * and plants one unreadable index. It then runs NgfwLucene4Upgrader as a separate process and
 * inspects the result with the current Lucene. The Lucene 4 classes live in an isolated class
 * loader and are driven by reflection in writeLucene4Index, since they share package names with
 * the current Lucene. The child JVM finds the scratch root through the ims.conf file passed as a
 * system property.
 */
package com.cisco.ngfw.onbox.luceneupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

/**
 * The upgrader, started in its own JVM with the box's folders below a scratch root, brings the
 * report and user preference indexes that Lucene 4 wrote to the current format, and drops the
 * report folder whose index cannot be read.
 */
public class NgfwLucene4UpgraderTest {

    @Test
    public void upgradesTheReportIndexesBelowTheRoot() throws Exception {
        Path root = Files.createTempDirectory("lucene4");
        // All three root paths point at the scratch root, so every box folder the upgrader reads
        // resolves below it.
        Files.write(root.resolve("ims.conf"), ("SF_ROOT_PATH=" + root + "\nSF_ETC_ROOT_PATH=" + root + "\nSF_DATA_ROOT_PATH=" + root + "\n")
                .getBytes(StandardCharsets.UTF_8));
        Path reports = root.resolve("ngfw/var/lib/lucene/reports");
        // Lucene 4.10.4 as the neo4j index upgrader ships it writes the indexes of the earlier release
        Path jar = root.resolve("lucene-core-4.10.4.jar");
        // Copied out to a plain file for the class loader's URL; if the resource is missing, in is
        // null and Files.copy throws.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("lib/lucene-core-4.10.4.jar")) {
            Files.copy(in, jar);
        }
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        // A null parent keeps the loader from seeing the current Lucene classes on the test class
        // path, which have the same names.
        try (URLClassLoader lucene4 = new URLClassLoader(new URL[] {jar.toUri().toURL()}, null)) {
            // its codecs are looked up through the context loader too
            Thread.currentThread().setContextClassLoader(lucene4);
            writeLucene4Index(lucene4, reports.resolve("connections/p1/index").toFile());
            writeLucene4Index(lucene4, reports.resolve("userPrefs").toFile());
        } finally {
            // Restored in finally so the checks below, and anything else later on this thread,
            // load the current Lucene again.
            Thread.currentThread().setContextClassLoader(own);
        }
        Files.createDirectories(reports.resolve("intrusions/p1/index"));
        // A segments file holding plain text gives an index folder that cannot be read.
        Files.write(reports.resolve("intrusions/p1/index/segments_1"), "not an index".getBytes(StandardCharsets.UTF_8));

        // Uses the same java executable and class path as the test; output and errors are merged
        // into out.txt, which serves as the message of the assertions below.
        Process upgrader = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dims.conf=" + root.resolve("ims.conf"), "-cp", System.getProperty("java.class.path"),
                NgfwLucene4Upgrader.class.getName()).redirectErrorStream(true).redirectOutput(root.resolve("out.txt").toFile()).start();
        assertTrue(upgrader.waitFor(120, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(root.resolve("out.txt")), StandardCharsets.UTF_8);
        assertEquals(0, upgrader.exitValue(), out);

        for (String index : new String[] {"connections/p1/index", "userPrefs"}) {
            try (Directory directory = FSDirectory.open(reports.resolve(index))) {
                for (SegmentCommitInfo segment : SegmentInfos.readLatestCommit(directory)) {
                    // Every segment of the latest commit must now carry the current Lucene
                    // version.
                    assertEquals(Version.LATEST, segment.info.getVersion(), index);
                }
                try (DirectoryReader reader = DirectoryReader.open(directory)) {
                    // The document written through Lucene 4 must survive with its stored field.
                    assertEquals("v1", reader.document(0).get("viewName"), index);
                }
            }
        }
        // The whole p1 folder is gone, not only its index subfolder.
        assertFalse(Files.exists(reports.resolve("intrusions/p1")), out);
    }

    /** One document in a new index, through the Lucene 4 API. */
    private static void writeLucene4Index(ClassLoader lucene4, File folder) throws Exception {
        Class<?> version = lucene4.loadClass("org.apache.lucene.util.Version");
        Class<?> configClass = lucene4.loadClass("org.apache.lucene.index.IndexWriterConfig");
        Object config = configClass.getConstructor(version, lucene4.loadClass("org.apache.lucene.analysis.Analyzer"))
                .newInstance(version.getField("LUCENE_4_10_4").get(null), null);
        // FSDirectory.open in Lucene 4 takes a File, where the current one used above takes a
        // Path.
        Object directory = lucene4.loadClass("org.apache.lucene.store.FSDirectory").getMethod("open", File.class).invoke(null, folder);
        Class<?> writerClass = lucene4.loadClass("org.apache.lucene.index.IndexWriter");
        Object writer = writerClass.getConstructor(lucene4.loadClass("org.apache.lucene.store.Directory"), configClass).newInstance(directory, config);
        Class<?> store = lucene4.loadClass("org.apache.lucene.document.Field$Store");
        Object field = lucene4.loadClass("org.apache.lucene.document.StringField").getConstructor(String.class, String.class, store)
                .newInstance("viewName", "v1", store.getField("YES").get(null));
        Class<?> documentClass = lucene4.loadClass("org.apache.lucene.document.Document");
        Object document = documentClass.getConstructor().newInstance();
        documentClass.getMethod("add", lucene4.loadClass("org.apache.lucene.index.IndexableField")).invoke(document, field);
        // addDocument is looked up with Iterable, the erased type of its parameter; close then
        // commits the document to disk.
        writerClass.getMethod("addDocument", Iterable.class).invoke(writer, document);
        writerClass.getMethod("close").invoke(writer);
    }
}
