package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteDbConverterWriterTest {

    /**
     * Rules written as "second" then "first" come back in that order, not sorted by name.
     */
    @Test
    void paramsEntriesComeBackInInsertOrder(@TempDir File dir) throws Exception {
        SqliteDbConverterWriter writer = new SqliteDbConverterWriter(new File(dir, "cfg.db"), 10, 10);
        try {
            writer.insertEntityRow("u1", "AccessRule", 0, "CREATE", null, "{}", null, null, "second");
            writer.insertEntityRow("u2", "AccessRule", 0, "CREATE", null, "{}", null, null, "first");
            writer.flushEntityRows();

            List<String> uuids = writer.getAllParamsEntriesInsertOrder("AccessRule").stream()
                    .map(e -> e.uuid).collect(Collectors.toList());
            assertEquals(Arrays.asList("u1", "u2"), uuids);
        } finally {
            writer.close();
        }
    }
}
