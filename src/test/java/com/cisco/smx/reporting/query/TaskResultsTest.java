package com.cisco.smx.reporting.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cached query results that cannot be written out to the cache directory stay in memory, and a
 * cache file that cannot be read back is reported to the caller.
 */
class TaskResultsTest {

    @TempDir
    Path dir;

    @Test
    void resultsStayWhenTheCacheDirectoryCannotBeWritten() throws Exception {
        QueryCache cache = new QueryCache(Files.createFile(dir.resolve("cache")).toString(), -1);
        cache.cacheResult("task", List.<QueryRecord>of(new Event(), new Event()));
        assertEquals(2, cache.getResults("task", 0, 10).records.size());
    }

    @Test
    void truncatedCacheFileIsReported() throws Exception {
        QueryCache cache = new QueryCache(dir.toString(), -1);
        cache.cacheResult("task", List.<QueryRecord>of(new Event(), new Event()));
        Path file = dir.resolve("task").resolve("records");
        Files.write(file, Arrays.copyOf(Files.readAllBytes(file), 4));
        assertThrows(RuntimeException.class, () -> cache.getResults("task", 0, 10));
    }
}
