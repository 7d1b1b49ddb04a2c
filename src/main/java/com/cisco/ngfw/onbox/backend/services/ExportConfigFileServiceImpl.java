/*
 * Manages the directory that holds the exported configuration file: it creates and empties the
 * directory, finds the export file in it, and turns that file back into plaintext. The directory
 * and file name come from Spring properties, and callers read them through the getters.
 * decryptFile reads the whole file, splits it into space-separated ciphertext chunks, decrypts
 * each chunk with the cached key from generateEncryptionFileKey, and writes the result to a
 * fixed-name file beside the input. Every I/O failure is logged and rethrown as
 * ApplicationException with the general error key, except a missing directory during lookup, which
 * counts as no file.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ExportConfigFileServiceImpl implements ExportConfigFileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportConfigFileServiceImpl.class);

    private static final String CLEAN_UP_ERROR_MSG = "Error while clean up export config tmp directory, because: %s";
    private static final String GET_FILE_ERROR_MSG = "Error while getting file from the export config directory, because: %s";
    private static final String DECRYPT_FILE_ERROR_MSG = "Error while decrypting file, because: %s";
    private static final String WRITE_FILE_ERROR_MSG = "Error while writing decrypted file from, because: %s";
    /**
     * This separator has to match the one the exporter writes after each encrypted chunk.
     */
    private static final String BLANK_STRING = " ";
    /**
     * The name is fixed, so each decryption overwrites the file left by the previous one.
     */
    private static final String TMP_CONFIG_FILE_NAME = "decrypted-config.txt";

    @Value("${exportConfig.download.location}")
    private String exportConfigFileDir;

    @Value("${exportConfig.download.filename}")
    private String exportConfigFileName;

    @Override
    public void cleanUpExportConfigDirectory() {
        // Creating the directory first means the walk has a root to start from, even on a fresh
        // system.
        createDirIfNotExists();
        cleanUpDirectory();
    }

    @Override
    public String getExportConfigFileDir() {
        return exportConfigFileDir;
    }

    @Override
    public String getExportConfigFileName() {
        return exportConfigFileName;
    }

    @Override
    public Optional<File> getFileIfExists() {
        try {
            // Only the top level of the directory is listed, so a matching name in a subdirectory
            // is never returned.
            return Files.list(Paths.get(getExportConfigFileDir()))
                        .map(Path::toFile)
                        .filter(file -> file.getName().equals(exportConfigFileName))
                        .findFirst();
        } catch (NoSuchFileException ignore) {
            // A missing directory gives NoSuchFileException and is treated as no exported file.
            return Optional.empty();
        } catch (IOException e) {
            LOGGER.info(String.format(GET_FILE_ERROR_MSG, e));
            throw new ApplicationException("GENERAL.unknownError", e);
        }

    }

    @Override
    public void createDirIfNotExists() {
        File directory = new File(getExportConfigFileDir());

        if (!directory.exists()) {
            // mkdirs also creates any missing parent directories.
            directory.mkdirs();
        }
    }

    @Override
    public Key generateEncryptionFileKey() {
        return EncryptionUtil.getEncryptionKeyFromCache();
    }

    @Override
    public File decryptFile(File file) {
        // Beside the input, e.g. "/a/b/out.txt" gives "/a/b/decrypted-config.txt".
        File tmpFile = new File(FilenameUtils.getFullPath(file.getPath()), TMP_CONFIG_FILE_NAME);
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(tmpFile.toPath(), StandardCharsets.UTF_8)){
            Key key = generateEncryptionFileKey();
            // The whole file is held in memory as one string before it is split.
            String data = IOUtils.toString(reader);
            // The exporter writes each encrypted chunk followed by a single space, so splitting on
            // that space gives one ciphertext per chunk, in file order.
            String[] split = data.split(BLANK_STRING);

            // String.split drops trailing empty strings, so "A B " gives ["A", "B"]; an empty file
            // gives one empty chunk.
            writeDecryptedFile(key, writer, split);

        } catch (IOException e) {
            LOGGER.error(String.format(DECRYPT_FILE_ERROR_MSG, e));
            throw new ApplicationException("GENERAL.unknownError", e);
        }

        // The try-with-resources has already closed and flushed the writer, so the returned file
        // is complete.
        return tmpFile;
    }

    private void writeDecryptedFile(Key key, BufferedWriter writer, String[] split) {
        // Chunks are decrypted and appended in order with nothing between them, since each
        // plaintext chunk already ends with its own line separator.
        Stream.of(split).forEach(s -> {
            try {
                writer.append(EncryptionUtil.decrypt(s, key));
            } catch (IOException e) {
                LOGGER.error(String.format(WRITE_FILE_ERROR_MSG, e));
                // This runtime exception stops the remaining chunks and escapes the caller's
                // IOException catch, and the temporary file is left partly written.
                throw new ApplicationException("GENERAL.unknownError", e);
            }
        });
    }

    private void cleanUpDirectory() {
        // The directory was just created by the caller, so the walk starts from an existing root.
        Path dirPath = Paths.get(getExportConfigFileDir());

        try {
            // Sorting by isDirectory puts files (false) before directories (true), so directories
            // are emptied before their own delete is tried; the root directory is removed too.
            Files.walk(dirPath)
                 .map(Path::toFile)
                 .sorted(Comparator.comparing(File::isDirectory))
                 .forEach(File::delete);
        } catch (IOException e) {
            LOGGER.error(String.format(CLEAN_UP_ERROR_MSG, e));
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }
}
