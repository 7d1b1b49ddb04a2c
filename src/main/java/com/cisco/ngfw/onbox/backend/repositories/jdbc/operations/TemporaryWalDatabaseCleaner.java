/*
 * Lets a data source delete its database file and the -shm and -wal files beside it when its bean
 * is destroyed.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.PreDestroy;

public interface TemporaryWalDatabaseCleaner extends DbDataSource {

    @PreDestroy
    default void cleanUpFiles() throws IOException {
        String dbFileLocation = getDbFileLocation();
        File file = new File(dbFileLocation);
        File shmFile = new File(dbFileLocation + "-shm");
        File walFile = new File(dbFileLocation + "-wal");

        // A failing delete throws and skips the later deletes; a file that is missing is not an
        // error.
        Files.deleteIfExists(file.toPath());
        Files.deleteIfExists(shmFile.toPath());
        Files.deleteIfExists(walFile.toPath());
    }

}
