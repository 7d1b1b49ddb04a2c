package com.cisco.ngfw.onbox.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;

import com.cisco.ngfw.utils.Util;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NGFWFileUtilsTest {

    /**
     * The policy bundle update unpacks the bundle, changes it and packs it again; the package
     * unpackers take single entries out of an archive by name.
     */
    @Test
    void tarFileRoundTripAndFilteredExtraction(@TempDir Path dir) throws Exception {
        // The transaction id is the folder name below db, here 42.
        Path source = Files.createDirectories(dir.resolve("bundle/db/42"));
        Files.write(source.resolve("policy_deployment.db"), "db".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("bundle/manifest"), "m".getBytes(StandardCharsets.UTF_8));
        File archive = dir.resolve("current-policy-bundle.tgz").toFile();

        NGFWFileUtils.createTarFile(dir.resolve("bundle").toFile(), archive);
        NGFWFileUtils.unTarPolicyBundle(archive.getPath(), dir.resolve("exploded").toString());
        // Only the entry named "manifest" is taken out and returned.
        List<File> manifestOnly = NGFWFileUtils.extractTarArchive(archive, dir.resolve("one").toString(), false, "manifest");

        assertEquals("42", NGFWFileUtils.getTransactionIdFromExtractedCPB(dir.resolve("exploded").toString()));
        assertEquals(1, manifestOnly.size());
        assertEquals("manifest", manifestOnly.get(0).getName());
    }

    /**
     * Archives made from a folder with "tar -C DIR ." hold the entry "./", the target folder itself;
     * an entry that leaves the target folder is refused.
     */
    @Test
    void dotEntryExtractsAndEscapingEntryIsRefused(@TempDir Path dir) throws Exception {
        // The "./" entry is the target folder itself, and only the file entry counts in the
        // result.
        File archive = tar(dir.resolve("rules-1-x.tgz").toFile(), "./", "./2.9.0/rules/rules-uuid.map");
        // "../out/x" resolves outside the target folder.
        File escaping = tar(dir.resolve("escaping.tgz").toFile(), "../out/x");

        assertEquals(1, NGFWFileUtils.extractTarArchive(archive, dir.resolve("t").toString(), true, null).size());
        assertTrue(Files.exists(dir.resolve("t/2.9.0/rules/rules-uuid.map")));
        // The refusal surfaces as an UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> NGFWFileUtils.extractTarArchive(escaping, dir.resolve("t").toString(), true, null));
    }

    private static File tar(File archive, String... names) throws Exception {
        // The archive is tar inside gzip, as the .tgz name says.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)))) {
            for (String name : names) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // Folder entries carry no data and a file gets one byte. The size must match what
                // is written, or closing the entry throws.
                entry.setSize(name.endsWith("/") ? 0 : 1);
                tar.putArchiveEntry(entry);
                if (!name.endsWith("/")) {
                    tar.write('x');
                }
                tar.closeArchiveEntry();
            }
        }
        return archive;
    }

    /**
     * A lina-only deployment puts its HA sync files into the bundle's transaction folder: with
     * Snort objects the bundle takes the deployment's transaction, without them the bundle keeps
     * its transaction and its HA files are placed in that transaction's rsync folder.
     */
    @Test
    void linaOnlyDeploymentUpdatesTheBundlesHaFiles(@TempDir Path dir) throws Exception {
        // The bundle and HA folders are box paths (relocated); the deployment db path is taken as given.
        Path box = Paths.get(Util.relocate(dir.toString()));
        // Bytes 1, 2 and 3 mark the old db, the HA file and the new db, so each copy can be told
        // apart.
        Files.write(Files.createDirectories(box.resolve("bundle/db/100")).resolve("policy_deployment.db"), new byte[]{1});
        NGFWFileUtils.createTarFile(box.resolve("bundle").toFile(), box.resolve("current-policy-bundle.tgz").toFile());
        Files.write(Files.createDirectories(box.resolve("hasync")).resolve("haFullSync.db"), new byte[]{2});
        Path newDb = Files.write(Files.createDirectories(dir.resolve("db/200")).resolve("policy_deployment.db"), new byte[]{3});
        String fdm = dir.resolve("fdm").toString();

        // Without Snort objects the bundle keeps transaction 100.
        NGFWFileUtils.updateFDMDirectoryInCurrentPolicyBundle(dir.toString(), dir.resolve("db/100").toString(), fdm, false,
                dir.resolve("hasync").toString());
        // The HA files then land in the rsync folder of that transaction, fdm/100.
        NGFWFileUtils.copyHaSyncFilesToTxIdFromCPB(dir.toString(), dir.resolve("db/100").toString(), fdm);
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(box.resolve("fdm/100/haFullSync.db")));

        // With Snort objects the bundle takes transaction 200, which is the folder name of the new
        // db.
        NGFWFileUtils.updateFDMDirectoryInCurrentPolicyBundle(dir.toString(), newDb.toString(), fdm, true,
                dir.resolve("hasync").toString());
        NGFWFileUtils.unTarPolicyBundle(box.resolve("current-policy-bundle.tgz").toString(), box.resolve("out").toString());
        assertEquals("200", NGFWFileUtils.getTransactionIdFromExtractedCPB(box.resolve("out").toString()));
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(box.resolve("out/db/200/policy_deployment.db")));
        // The HA file travels with the bundle into the new transaction's fdm folder.
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(box.resolve("out/db/200/fdm/haFullSync.db")));
    }

    /**
     * System information and the update jobs read "KEY=value" lines of ims.conf and similar files.
     */
    @Test
    void readTextTakesFirstMatchOfEachPattern() throws Exception {
        // SWVERSION appears twice and only the first value, 7.0.0, counts. UUID is absent and
        // reads as null. Each pattern uses group 1.
        String conf = "MODEL=Virtual\nSWVERSION=7.0.0\nMODELNUMBER=75\nSWVERSION=9.9\n";
        String[] values = NGFWFileUtils.readText(new StringReader(conf),
                new Pattern[]{Pattern.compile("SWVERSION=(.*)"), Pattern.compile("MODELNUMBER=(.*)"),
                        Pattern.compile("UUID=(.*)")}, new int[]{1, 1, 1});
        assertArrayEquals(new String[]{"7.0.0", "75", null}, values);
    }

    /**
     * The profile and system information readers take a missing configuration file as absent
     * values, not as an error.
     */
    @Test
    void missingFileReadsAsAbsentValues(@TempDir Path dir) {
        String missing = dir.resolve("ims.conf").toString();
        // A missing file gives null for every pattern and an empty list, not an exception.
        assertArrayEquals(new String[]{null}, NGFWFileUtils.readText(NGFWFileUtils.createFileReader(missing, false),
                new Pattern[]{Pattern.compile("MODEL=(.*)")}, new int[]{1}));
        assertEquals(0, NGFWFileUtils.readTextIntoList(NGFWFileUtils.createFileReader(missing, false)).size());
    }
}
