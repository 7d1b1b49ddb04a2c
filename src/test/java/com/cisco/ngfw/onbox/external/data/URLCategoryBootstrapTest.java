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
        Path csv = Files.write(dir.resolve("urlReputation.csv"), "kept, 1, 0, 20, High risk, 0\n".getBytes());
        URLReputation kept = new URLReputation(1, "Old name", 0, 20);
        kept.setUuid("kept");
        URLReputation gone = new URLReputation(2, "Gone", 20, 40);
        gone.setUuid("gone");
        List<Object> updated = new ArrayList<>();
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
                        return EntityList.from(Arrays.asList(kept, gone));
                    }
                    updated.add(args[1]);
                    return null;
                });
        Field location = URLCategoryBootstrap.class.getDeclaredField("urlRepFileLocation");
        location.setAccessible(true);
        location.set(bootstrap, csv.toString());

        bootstrap.bootstrapEntities(true);

        assertEquals(Arrays.asList(kept), updated);
    }
}
