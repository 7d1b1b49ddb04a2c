package com.cisco.ngfw.onbox.backend;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.NTP;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPreservedEntitiesRegistryTest {

    /**
     * An export file that cannot be read (here it was cut short) fails the import and is kept, so
     * the entities it holds are not lost with it.
     */
    @Test
    void unreadableExportFileFailsTheImportAndIsKept(@TempDir Path dir) throws Exception {
        Path exportFile = dir.resolve("preserved.json");
        Files.write(exportFile, "[ {\"type\" : \"ntp\", \"ntpServers\" : [".getBytes(StandardCharsets.UTF_8));
        DefaultPreservedEntitiesRegistry registry = new DefaultPreservedEntitiesRegistry(null, exportFile.toString());
        registry.register(NTP.class, new EntityPreserveBehavior<NTP>() {
            @Override
            public void importEntity(NTP entity) {
            }

            @Override
            public void deleteAllHandledEntities() {
            }
        });

        assertThrows(ApplicationException.class, registry::importEntities);
        assertTrue(Files.exists(exportFile));
    }
}
