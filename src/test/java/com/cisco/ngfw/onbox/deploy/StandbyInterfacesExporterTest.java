/*
 * Checks that exportToSqlite throws SQLException when the target path holds a text file rather
 * than a database.
 */
package com.cisco.ngfw.onbox.deploy;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandbyInterfacesExporterTest {

    /**
     * When the table cannot be written the export fails, so the task does not go on as if the
     * standby configuration had been saved.
     */
    @Test
    void failedWriteIsReported(@TempDir Path dir) throws Exception {
        Path deployDb = dir.resolve("deploy.db");
        // The file exists but is plain text, so it cannot be opened and written as a SQLite table.
        Files.write(deployDb, "a text file, not a database".getBytes(StandardCharsets.UTF_8));
        // A real SqliteConnectionHandler is passed, so the error comes from the actual database
        // access.
        StandbyInterfacesExporter exporter = new StandbyInterfacesExporter(new SqliteConnectionHandler());

        assertThrows(SQLException.class, () -> exporter.exportToSqlite("clear configure interface", deployDb.toString()));
    }
}
