package com.cisco.ngfw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Elements beyond the in-memory limit go to the db file and come back in insertion order, also in
 * read-only mode; destroy removes the file.
 */
public class SqliteBackedListTest {

    @Test
    public void keepsOrderAcrossMemoryAndDbFile() throws Exception {
        File dbFile = new File(Files.createTempDirectory("sqlitelist").toFile(), "list.db");
        // The in-memory limit is 3, so five of the eight elements go past it.
        SqliteBackedList<String> list = new SqliteBackedList<>(dbFile, true, 3);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            list.add("rule " + i);
            expected.add("rule " + i);
        }
        assertEquals(8, list.size());
        List<String> read = new ArrayList<>();
        list.iterator().forEachRemaining(read::add);
        assertEquals(expected, read);

        // Read-only mode must still give the same order.
        list.enterReadOnlyMode();
        assertTrue(list.isReadOnlyMode());
        read.clear();
        list.iterator().forEachRemaining(read::add);
        assertEquals(expected, read);

        list.destroy();
        // destroy removes the db file itself.
        assertFalse(dbFile.exists());
    }
}
