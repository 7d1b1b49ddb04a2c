/*
 * Wraps commons-io, commons-codec and commons-compress for the on-box services, turning
 * IOException into UncheckedIOException or DeploymentException where callers expect unchecked
 * errors. The policy bundle methods share one flow. They clear the exploded folder next to
 * current-policy-bundle.tgz, extract the bundle with extractTarArchive, locate the db/TX
 * transaction folder and work on its fdm folder; updates then pack the tree again with
 * createTarFile. The exploded folder is removed in finally whether the work succeeds or fails. The
 * reader helpers close any non-null Reader they are given.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers of the on-box services: checksums, tar archives, reading values out of
 * "KEY=value" files, copies and deletes.
 */
public final class NGFWFileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(NGFWFileUtils.class);

    /**
     * Folder of an extracted current policy bundle that holds one folder per transaction id.
     */
    private static final String CPB_DB_DIR = "db";

    /**
     * Folder of a transaction folder in the current policy bundle that holds the HA sync files.
     */
    private static final String CPB_FDM_DIR = "fdm";

    /**
     * The bundle archive sits directly in the relocated deploy archive folder, and updates
     * overwrite it in place.
     */
    private static final String CPB_ARCHIVE = "current-policy-bundle.tgz";

    /**
     * The scratch folder is deleted before each extraction so leftovers from an earlier run cannot
     * mix in.
     */
    private static final String CPB_EXPLODED_DIR = "current-policy-bundle_exploded";

    private NGFWFileUtils() {
    }

    /**
     * Errors are swallowed and nothing is thrown, unlike forceDelete, which throws IOException.
     */
    public static void deleteQuietly(File file) {
        FileUtils.deleteQuietly(file);
    }

    public static void forceDelete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }

    /**
     * Deletes an exploded archive directory, if it is there.
     */
    public static void deleteExplodedDirectory(File dir) {
        // A null or missing folder is skipped without logging.
        if (dir != null && dir.exists()) {
            LOGGER.info("Deleting the directory {}", dir.getAbsolutePath());
            FileUtils.deleteQuietly(dir);
        }
    }

    public static void copyFile(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest);
    }

    public static void copyFile(String src, String dest) throws IOException {
        FileUtils.copyFile(new File(src), new File(dest));
    }

    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        FileUtils.copyDirectory(srcDir, destDir);
    }

    public static void moveFile(File src, File dest) throws IOException {
        // FileUtils.moveFile refuses an existing destination, so that file is deleted first; if
        // the move then fails, the old destination is already gone.
        if (dest.exists()) {
            FileUtils.forceDelete(dest);
        }
        FileUtils.moveFile(src, dest);
    }

    public static void writeStringToFile(File file, String data) throws IOException {
        writeStringToFile(file, data, false);
    }

    public static void writeStringToFile(File file, String data, boolean append) throws IOException {
        // The text is always written as UTF-8; append adds to the end instead of replacing the
        // content.
        FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8, append);
    }

    /**
     * @return the MD5 checksum of the file as 32 lower-case hex digits
     */
    public static String getMd5Checksum(File file) {
        // The inner try-with-resources closes the stream. Failures to open, read or close all
        // surface as UncheckedIOException.
        try {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                return DigestUtils.md5Hex(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the SHA-512 checksum of the file as lower-case hex digits
     */
    public static String getSHA512Checksum(File file) {
        // This reads the whole file through a buffered stream and returns 128 hex digits.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return DigestUtils.sha512Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Checks a file against its checksum file, which holds the MD5 checksum as its first word (the
     * form md5sum writes).
     *
     * @return true if both files exist and the checksums are equal
     */
    public static boolean validateMd5Checksum(File file, File md5File) {
        try {
            // Missing files give false instead of an exception; only read errors throw.
            if (!file.isFile() || !md5File.isFile()) {
                LOGGER.error("Missing file {} or checksum file {}", file, md5File);
                return false;
            }
            // For example, a checksum file holding "abc123  bundle.tgz" gives "abc123". Text with
            // no space is taken whole.
            String expected = StringUtils.substringBefore(
                    FileUtils.readFileToString(md5File, StandardCharsets.UTF_8).trim(), " ");
            // The comparison ignores case, so upper-case checksum files match too.
            return StringUtils.equalsIgnoreCase(expected, getMd5Checksum(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Opens a reader on the file, first relocated under the ims.conf roots if {@code relocate}.
     *
     * @return the reader, or null (logged) if the file can't be opened
     */
    public static Reader createFileReader(String fileName, boolean relocate) {
        // FileNotFoundException is an IOException, so a missing file gives null. FileReader reads
        // with the platform's default charset.
        String path = relocate ? Util.relocate(fileName) : fileName;
        try {
            return new FileReader(path);
        } catch (IOException e) {
            LOGGER.error("Unable to open file {}: {}", path, e.getMessage());
            return null;
        }
    }

    /**
     * Reads the lines until one contains the pattern, and closes the reader.
     *
     * @return the given group of the first match, or null if no line matches
     */
    public static String readText(Reader reader, Pattern pattern, int groupNumber) {
        // Wraps the single pattern in one-element arrays and returns the single value.
        return readText(reader, new Pattern[]{pattern}, new int[]{groupNumber})[0];
    }

    /**
     * Reads all lines and closes the reader. For each pattern, the given group of its first
     * matching line is kept.
     *
     * @return the values in the order of the patterns; null where no line matches, or where the
     *         reader is null or fails (logged)
     */
    public static String[] readText(Reader reader, Pattern[] patterns, int[] groupNumbers) {
        // One slot per pattern, all null until a line matches; groupNumbers must be at least as
        // long as patterns.
        String[] values = new String[patterns.length];
        if (reader == null) {
            return values;
        }
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            while ((line = in.readLine()) != null) {
                for (int i = 0; i < patterns.length; i++) {
                    // Once a pattern has matched, it is skipped on later lines, so its first match
                    // is kept; the reading still continues to the end for the other patterns.
                    if (values[i] == null) {
                        Matcher matcher = patterns[i].matcher(line);
                        // find matches anywhere in the line, not the whole line; for example, a
                        // pattern "VERSION=(.*)" with group 1 on the line "VERSION=7.0" gives
                        // "7.0".
                        if (matcher.find()) {
                            values[i] = matcher.group(groupNumbers[i]);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Values found before the error are still returned.
            LOGGER.error("Error reading text: {}", e.getMessage());
        }
        return values;
    }

    /**
     * Reads all lines and closes the reader.
     *
     * @return the lines; empty if the reader is null or fails (logged)
     */
    public static List<String> readTextIntoList(Reader reader) {
        // A null reader gives a new, modifiable empty list.
        if (reader == null) {
            return new ArrayList<>();
        }
        try (Reader in = reader) {
            // The reader is closed on the way out of the try, whether reading succeeds or fails.
            return IOUtils.readLines(in);
        } catch (IOException e) {
            LOGGER.error("Error reading lines: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * @return the path of the file if it exists, else of the class path resource of that name
     */
    public static Path pathOfFileOrResource(String name) throws IOException {
        // A real file at that path takes precedence over a class path resource.
        Path path = Paths.get(name);
        if (Files.exists(path)) {
            return path;
        }
        // ClassLoader.getResource takes names without a leading slash, so one is stripped.
        URL resource = NGFWFileUtils.class.getClassLoader().getResource(StringUtils.removeStart(name, "/"));
        if (resource == null) {
            throw new IOException("No file or resource " + name);
        }
        try {
            return Paths.get(resource.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * @return the file name of an uploaded file, without the client's directories
     */
    public static String extractFileName(String name) {
        // Both "/" and "\" separators are stripped, so "C:\docs\a.txt" gives "a.txt".
        return name == null ? null : FilenameUtils.getName(name);
    }

    /**
     * @return the first file of the directory whose name starts with the prefix and ends with the
     * extension, or null
     */
    public static File searchFileWithExtensionInDir(String dir, String prefix, String extension) {
        // The extension is given without its dot. listFiles gives null when the folder is missing
        // or unreadable, and its order is unspecified, so "first" is arbitrary when several files
        // match.
        File[] files = new File(dir).listFiles(
                f -> f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith("." + extension));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Extracts the entries of a tar archive (gzip compressed if {@code gzipped} or if its name says
     * so) into the directory.
     *
     * @param fileNameRegex only entries whose name (or file name) matches are extracted; null for all
     * @return the extracted files and folders
     */
    public static List<File> extractTarArchive(File archive, String destDir, boolean gzipped, String fileNameRegex)
            {
        try {
            // The regular expression is compiled once; matches() below requires the whole name to
            // match.
            Pattern pattern = fileNameRegex == null ? null : Pattern.compile(fileNameRegex);
            List<File> extracted = new ArrayList<>();
            File dest = new File(destDir);
            // The trailing separator keeps a sibling folder from passing the prefix check, so
            // "/tmp/out" does not accept "/tmp/outX".
            String destPath = dest.getCanonicalPath() + File.separator;
            try (InputStream fileIn = new BufferedInputStream(new FileInputStream(archive));
                 TarArchiveInputStream tarIn = new TarArchiveInputStream(
                         gzipped || GzipUtils.isCompressedFilename(archive.getName())
                                 ? new GzipCompressorInputStream(fileIn) : fileIn)) {
                TarArchiveEntry entry;
                while ((entry = tarIn.getNextTarEntry()) != null) {
                    String name = entry.getName();
                    // An entry is kept if either its full path or its last name component matches.
                    // For example, "db/[^/]+/fdm/.*" matches "db/5/fdm/a.xml", while "a\.xml"
                    // matches that file in any folder.
                    if (pattern != null && !pattern.matcher(name).matches()
                            && !pattern.matcher(new File(name).getName()).matches()) {
                        continue;
                    }
                    File target = new File(dest, name);
                    // An entry whose canonical path leaves the destination, such as "../x", aborts
                    // the whole extraction. The added separator lets the destination itself ("./")
                    // pass.
                    if (!(target.getCanonicalPath() + File.separator).startsWith(destPath)) {
                        throw new IOException("Archive entry outside of the target directory: " + name);
                    }
                    if (entry.isDirectory()) {
                        FileUtils.forceMkdir(target);
                        // a folder is an extracted entry too (the restore looks for its Neo4j and Audit
                        // folders); "./" is the target folder itself
                        if (!target.getCanonicalPath().equals(dest.getCanonicalPath())) {
                            extracted.add(target);
                        }
                        continue;
                    }
                    // Parent folders are created because entries may arrive without their own
                    // folder entries, or those entries may have been filtered out.
                    FileUtils.forceMkdirParent(target);
                    try (OutputStream out = Files.newOutputStream(target.toPath())) {
                        // Reading from tarIn yields only the current entry's bytes, so copy stops
                        // at the end of the entry.
                        IOUtils.copy(tarIn, out);
                    }
                    extracted.add(target);
                }
            }
            return extracted;
        } catch (IOException e) {
            // Files already extracted stay on disk when an error aborts the loop.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Extracts the current policy bundle (a gzip compressed tar) into the directory.
     */
    public static void unTarPolicyBundle(String policyBundlePath, String explodedDirPath) throws IOException {
        // The bundle is always treated as gzip. Errors surface as UncheckedIOException despite the
        // declared IOException.
        extractTarArchive(new File(policyBundlePath), explodedDirPath, true, null);
    }

    /**
     * @return the transaction id of an extracted policy bundle: the name of the folder under its
     * "db" folder
     */
    public static String getTransactionIdFromExtractedCPB(String extractDir) {
        // listFiles gives null when there is no db folder. If several transaction folders exist,
        // an arbitrary one is returned.
        File[] txDirs = new File(extractDir, CPB_DB_DIR).listFiles(File::isDirectory);
        if (txDirs == null || txDirs.length == 0) {
            LOGGER.error("No transaction directory in the extracted policy bundle {}", extractDir);
            return null;
        }
        return txDirs[0].getName();
    }

    /**
     * Puts the HA sync files of a deployment into the "fdm" folder of the current policy bundle's
     * transaction folder (db/TX/fdm) and writes the bundle again. The deployment's transaction is
     * the folder of its db: {@code deployDbLocation} names that db file or the folder itself.
     * With {@code replaceTxnIdInCBP} the bundle's transaction folder takes the deployment's
     * transaction id and its db. The files come from {@code filesToBundleLocation} when given,
     * else from the transaction's folder under {@code fdmRsyncTargetDir}.
     */
    public static void updateFDMDirectoryInCurrentPolicyBundle(String deployArchiveDir, String deployDbLocation,
            String fdmRsyncTargetDir, boolean replaceTxnIdInCBP, String filesToBundleLocation) {
        // All folder arguments except deployDbLocation pass through Util.relocate.
        File deployDir = new File(Util.relocate(deployArchiveDir));
        File bundle = new File(deployDir, CPB_ARCHIVE);
        File exploded = new File(deployDir, CPB_EXPLODED_DIR);
        File db = new File(deployDbLocation);
        // For example, the file "/x/tx42/deploy.db" gives "tx42", and the folder "/x/tx42" also
        // gives "tx42". A path that does not exist counts as a file.
        String transactionId = db.isDirectory() ? db.getName() : db.getParentFile().getName();
        deleteExplodedDirectory(exploded);
        try {
            unTarPolicyBundle(bundle.getPath(), exploded.getPath());
            File txDir = transactionDirOfExtractedCPB(exploded);
            // The bundle's folder is renamed only when the ids differ, and the deployment's db
            // files are then copied into it.
            if (replaceTxnIdInCBP && !txDir.getName().equals(transactionId)) {
                File newTxDir = new File(txDir.getParentFile(), transactionId);
                FileUtils.moveDirectory(txDir, newTxDir);
                txDir = newTxDir;
                // A db path that is not a folder is copied as a single file, and copying a missing
                // one fails as DeploymentException.
                File[] dbFiles = db.isDirectory() ? db.listFiles(File::isFile) : new File[] {db};
                for (File dbFile : dbFiles == null ? new File[0] : dbFiles) {
                    FileUtils.copyFileToDirectory(dbFile, txDir);
                }
            }
            File fdmDir = new File(txDir, CPB_FDM_DIR);
            // The fdm folder is recreated empty, so files from an earlier deployment do not linger
            // in the bundle.
            FileUtils.deleteQuietly(fdmDir);
            FileUtils.forceMkdir(fdmDir);
            File source = filesToBundleLocation != null ? new File(Util.relocate(filesToBundleLocation))
                    : new File(Util.relocate(fdmRsyncTargetDir), transactionId);
            // Only plain files are copied, not subfolders. A missing source folder gives null and
            // leaves fdm empty.
            File[] haFiles = source.listFiles(File::isFile);
            for (File haFile : haFiles == null ? new File[0] : haFiles) {
                FileUtils.copyFileToDirectory(haFile, fdmDir);
            }
            LOGGER.info("Updated {} with the HA sync files of {} in transaction {}", bundle, source, txDir.getName());
            // The whole exploded tree is packed again over the original bundle file.
            createTarFile(exploded, bundle);
        } catch (IOException | UncheckedIOException e) {
            throw new DeploymentException("DEPLOY.currenrPolicyBundleUpdateFailed", e);
        } finally {
            // This cleanup runs after both success and failure, so no exploded folder is left
            // behind.
            deleteExplodedDirectory(exploded);
        }
    }

    /**
     * Copies the HA sync files that the current policy bundle holds (db/TX/fdm) into the folder of
     * the bundle's transaction under {@code fdmRsyncTargetDir}, where the peer fetches them.
     */
    public static void copyHaSyncFilesToTxIdFromCPB(String deployArchiveDir, String deployDbLocation,
            String fdmRsyncTargetDir) {
        File deployDir = new File(Util.relocate(deployArchiveDir));
        File exploded = new File(deployDir, CPB_EXPLODED_DIR);
        deleteExplodedDirectory(exploded);
        try {
            // Only the db/TX/fdm entries are extracted; their parent folders are created on the
            // way, which lets the transaction folder be found. A bundle without fdm entries
            // therefore ends in DeploymentException.
            extractTarArchive(new File(deployDir, CPB_ARCHIVE), exploded.getPath(), true,
                    CPB_DB_DIR + "/[^/]+/" + CPB_FDM_DIR + "/.*");
            File txDir = transactionDirOfExtractedCPB(exploded);
            File target = new File(Util.relocate(fdmRsyncTargetDir), txDir.getName());
            LOGGER.info("Copying the HA sync files of the current policy bundle to {} (deployment db {})", target,
                    deployDbLocation);
            // copyDirectory creates the target if needed and overwrites same-named files; files
            // already in the target are kept.
            FileUtils.copyDirectory(new File(txDir, CPB_FDM_DIR), target);
        } catch (IOException | UncheckedIOException e) {
            throw new DeploymentException("DEPLOY.currenrPolicyBundleUpdateFailed", e);
        } finally {
            deleteExplodedDirectory(exploded);
        }
    }

    /**
     * @return the transaction folder (db/TX) of an extracted current policy bundle
     */
    private static File transactionDirOfExtractedCPB(File exploded) {
        // A bundle with no transaction folder becomes a DeploymentException with no cause.
        String cpbTransactionId = getTransactionIdFromExtractedCPB(exploded.getPath());
        if (cpbTransactionId == null) {
            throw new DeploymentException("DEPLOY.currenrPolicyBundleUpdateFailed");
        }
        // The folder is built from the extracted layout exploded/db/TX.
        return new File(new File(exploded, CPB_DB_DIR), cpbTransactionId);
    }

    /**
     * Writes the content of the directory into a gzip compressed tar file, with paths relative to
     * the directory.
     */
    public static void createTarFile(File dir, File tarFile) throws IOException {
        // An existing tar file is overwritten. The folder itself gets no entry; only what it holds
        // does.
        try (OutputStream fileOut = Files.newOutputStream(tarFile.toPath());
             TarArchiveOutputStream tarOut = new TarArchiveOutputStream(new GzipCompressorOutputStream(fileOut))) {
            // POSIX mode stores names longer than 100 characters in PAX headers, where the default
            // mode would throw.
            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    addAnArchiveEntry(tarOut, child, child.getName());
                }
            }
            // finish writes the end-of-archive records before the streams close.
            tarOut.finish();
        }
    }

    /**
     * Adds the file (a directory with all it holds) to the archive under the entry name.
     */
    public static void addAnArchiveEntry(TarArchiveOutputStream tarOut, File file, String entryName) throws IOException {
        // The entry takes its size, mode and modification time from the file on disk.
        TarArchiveEntry entry = new TarArchiveEntry(file, entryName);
        tarOut.putArchiveEntry(entry);
        // For a file, exactly its bytes are written between putArchiveEntry and closeArchiveEntry.
        if (file.isFile()) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                IOUtils.copy(in, tarOut);
            }
            tarOut.closeArchiveEntry();
        } else {
            // A folder entry is closed before its children are added, because tar entries cannot
            // nest. Child names always use "/", whatever the platform separator.
            tarOut.closeArchiveEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addAnArchiveEntry(tarOut, child, entryName + "/" + child.getName());
                }
            }
        }
    }
}
