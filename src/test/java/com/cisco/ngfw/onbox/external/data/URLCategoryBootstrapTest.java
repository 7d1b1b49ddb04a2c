/*
 * Drives URLCategoryBootstrap.bootstrapEntities over a one-line reputation CSV in a temporary
 * folder and checks which reputations it writes back. The bootstrap helper gives the object an
 * empty category map and a service proxy that answers every call with an empty EntityList. Its
 * repository proxy serves the stored reputations from getAll and records the second argument of
 * any other call as a written entity. The file location is a private field set by reflection.
 */
package com.cisco.ngfw.onbox.external.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.helpers.URLCategoryHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.URLReputation;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class URLCategoryBootstrapTest {

    @Test
    void reputationGoneFromTheFileDoesNotStopTheBootstrap(@TempDir Path dir) throws Exception {
        // The row has six comma-separated values, one more than the row in the next test; the uuid
        // kept matches a stored reputation, while gone has no row.
        Path csv = Files.write(dir.resolve("urlReputation.csv"), "kept, 1, 0, 20, High risk, 0\n".getBytes());
        URLReputation kept = new URLReputation(1, "Old name", 0, 20);
        kept.setUuid("kept");
        URLReputation gone = new URLReputation(2, "Gone", 20, 40);
        gone.setUuid("gone");

        // Only the matching reputation is written, and the stored one missing from the file is
        // neither written nor able to stop the run.
        assertEquals(Arrays.asList(kept), bootstrap(csv, Arrays.asList(kept, gone)));
    }

    @Test
    void rowWithoutTheUnknownColumnIsCreated(@TempDir Path dir) throws Exception {
        // Five values only; the uuid five matches no stored reputation, so this row is a new one.
        Path csv = Files.write(dir.resolve("urlReputation.csv"), "five, 1, 0, 20, High risk\n".getBytes());
        URLReputation stored = new URLReputation(2, "Stored", 20, 40);
        stored.setUuid("stored");

        List<Object> created = bootstrap(csv, Arrays.asList(stored));

        assertEquals("five", ((URLReputation) created.get(0)).getUuid());
    }

    /** Runs the bootstrap on the file with the given stored reputations; gives those it created or updated. */
    private static List<Object> bootstrap(Path csv, List<URLReputation> stored) throws Exception {
        List<Object> written = new ArrayList<>();
        URLCategoryBootstrap bootstrap = new URLCategoryBootstrap();
        bootstrap.urlCategoryHelper = new URLCategoryHelper() {
            @Override
            public Map<String, URLCategory> parseURLCategoryInfo() {
                return Collections.emptyMap();
            }
        };
        bootstrap.configurationEntityService = (ConfigurationEntityService) Proxy.newProxyInstance(
                ConfigurationEntityService.class.getClassLoader(), new Class<?>[] {ConfigurationEntityService.class},
                (proxy, method, args) -> EntityList.from(Collections.emptyList()));
        bootstrap.configurationEntityRepository = (ConfigurationEntityRepository) Proxy.newProxyInstance(
                ConfigurationEntityRepository.class.getClassLoader(), new Class<?>[] {ConfigurationEntityRepository.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAll")) {
                        return EntityList.from(stored);
                    }
                    // Every call other than getAll is taken to be a write whose entity is the
                    // second argument; a call with fewer arguments would throw here.
                    written.add(args[1]);
                    return null;
                });
        Field location = URLCategoryBootstrap.class.getDeclaredField("urlRepFileLocation");
        location.setAccessible(true);
        location.set(bootstrap, csv.toString());

        bootstrap.bootstrapEntities(true);
        return written;
    }
}
