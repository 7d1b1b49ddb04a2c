/*
 * Builds and reads zip archives through zip4j, choosing entry encryption from the key. A non-null,
 * non-empty key makes every added entry AES-256 encrypted and opens the archive with that
 * password; anything else writes and reads plain entries. The three compress methods differ only
 * in the ZipParameters they hand to one shared add routine, which opens the archive, adds the
 * files and closes it. IOExceptions are wrapped in ZipFileUtilException together with the archive
 * path.
 */
package com.cisco.ngfw.utils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Zip files for backups and config exports. With an encryption key the entries are AES-256
 * encrypted; with a null or empty key they are stored plain. Compressing into an existing zip
 * file adds the entries to it.
 */
public final class ZipFileUtils {

    private ZipFileUtils() {
    }

    public static void compressToZipFile(List<File> files, File zipFile, String encryptionKey)
            throws ZipFileUtilException {
        // Each file keeps its own name at the archive root.
        addFiles(files, zipFile, encryptionKey, parameters(encryptionKey));
    }

    /**
     * Adds the file under the entry name fileNameInZip, e.g. "fileobjects/a.bin".
     */
    public static void compressToZipFileWithDifferentName(File file, File zipFile, String encryptionKey,
                                                          String fileNameInZip) throws ZipFileUtilException {
        ZipParameters parameters = parameters(encryptionKey);
        // The entry name replaces the file's own name. Only one file is passed, so the single name
        // cannot clash.
        parameters.setFileNameInZip(fileNameInZip);
        addFiles(Collections.singletonList(file), zipFile, encryptionKey, parameters);
    }

    /**
     * Adds the files under the folder folderInZip, e.g. "fileobjects/", keeping their names.
     */
    public static void compressToZipFileInFolder(List<File> files, File zipFile, String encryptionKey,
                                                 String folderInZip) throws ZipFileUtilException {
        ZipParameters parameters = parameters(encryptionKey);
        // Files keep their names but are placed under this folder prefix.
        parameters.setRootFolderNameInZip(folderInZip);
        addFiles(files, zipFile, encryptionKey, parameters);
    }

    /**
     * Extracts every entry into targetDir; a wrong key or a file that is no zip fails.
     */
    public static void extractZipFile(File zipFile, File targetDir, String encryptionKey) throws ZipFileUtilException {
        try (ZipFile zip = zipFile(zipFile, encryptionKey)) {
            // Checked before extracting, so a file that is not a zip gets its own message instead
            // of a zip4j failure.
            if (!zip.isValidZipFile()) {
                throw new ZipFileUtilException("Not a zip file: " + zipFile.getPath());
            }
            zip.extractAll(targetDir.getPath());
        } catch (IOException e) {
            throw new ZipFileUtilException("Cannot extract " + zipFile.getPath(), e);
        }
    }

    private static void addFiles(List<File> files, File zipFile, String encryptionKey, ZipParameters parameters)
            throws ZipFileUtilException {
        // try-with-resources closes the ZipFile even when adding fails.
        try (ZipFile zip = zipFile(zipFile, encryptionKey)) {
            zip.addFiles(files, parameters);
        } catch (IOException e) {
            throw new ZipFileUtilException("Cannot write " + zipFile.getPath(), e);
        }
    }

    private static ZipFile zipFile(File zipFile, String encryptionKey) {
        // The key is passed as a char array, the form zip4j takes for passwords.
        return isEncrypted(encryptionKey) ? new ZipFile(zipFile, encryptionKey.toCharArray()) : new ZipFile(zipFile);
    }

    private static ZipParameters parameters(String encryptionKey) {
        ZipParameters parameters = new ZipParameters();
        if (isEncrypted(encryptionKey)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        return parameters;
    }

    private static boolean isEncrypted(String encryptionKey) {
        // Null and "" both mean no encryption, so callers may pass either for plain archives.
        return encryptionKey != null && !encryptionKey.isEmpty();
    }

    public static class ZipFileUtilException extends Exception {
        public ZipFileUtilException(String message) {
            super(message);
        }

        public ZipFileUtilException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
