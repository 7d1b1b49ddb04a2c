package com.cisco.ngfw.onbox.backend.services;

import java.io.File;
import java.security.Key;
import java.util.Optional;

public interface ExportConfigFileService {

    // Creates temporary directory if missing and cleans it up
    void cleanUpExportConfigDirectory();

    String getExportConfigFileDir();

    String getExportConfigFileName();

    /**
     * Empty when the directory itself is missing as well as when no file carries the configured
     * export name.
     */
    Optional<File> getFileIfExists();

    void createDirIfNotExists();

    Key generateEncryptionFileKey();

    /**
     * Writes the plaintext to a fixed file name next to the input and returns that file; the input
     * is left in place.
     */
    File decryptFile(File file);
}
