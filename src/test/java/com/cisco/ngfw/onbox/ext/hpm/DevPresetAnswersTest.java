/*
 * Builds every concrete health-monitor service and the cloud-region repository on one
 * RetrofitProvider whose HTTP client carries a PresetResponseInterceptor, then checks what they
 * answer. The services are found by reflection among the nested classes of HpmServices, aimed at a
 * local base URL and handed together to a RestHpmClient. The repository shares the same provider
 * and a fresh cache, so a region lookup that succeeds must also leave an entry under the
 * cloud-regions key.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cisco.ngfw.onbox.backend.repositories.CloudRegionRepository;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.cache.NGFWCacheImpl;
import com.cisco.ngfw.onbox.external.sse.configuration.ConnectorPropertiesReader;
import com.cisco.ngfw.onbox.ext.hpm.HpmServices.AbstractHpmService;
import com.cisco.ngfw.onbox.retrofit.PresetResponseInterceptor;
import com.cisco.ngfw.onbox.retrofit.RetrofitProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DevPresetAnswersTest {

    /**
     * The dev profile's clients answer from the shipped presets as FrameworkConfiguration wires
     * them: every health-monitor family answers (no items here), and the cloud regions are fetched
     * and cached.
     */
    @Test
    void healthMonitorAndCloudRegionsAnswerFromPresets() throws Exception {
        PresetResponseInterceptor interceptor = new PresetResponseInterceptor();
        // The lambda gets the client builder and returns the built client, so each request made
        // through this provider passes the interceptor.
        RetrofitProvider provider = new RetrofitProvider(builder -> builder.addInterceptor(interceptor).build());
        Field baseUrl = AbstractHpmService.class.getDeclaredField("baseUrl");
        List<AbstractHpmService> services = new ArrayList<>();
        for (Class<?> type : HpmServices.class.getDeclaredClasses()) {
            // Only nested classes that extend AbstractHpmService and are not abstract are built;
            // each must declare a constructor taking just a RetrofitProvider, or
            // getDeclaredConstructor throws.
            if (AbstractHpmService.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                Constructor<?> constructor = type.getDeclaredConstructor(RetrofitProvider.class);
                AbstractHpmService service = (AbstractHpmService) constructor.newInstance(provider);
                // The field is set without setAccessible, so baseUrl must be reachable from this
                // package.
                baseUrl.set(service, "http://127.0.0.1:8087/");
                services.add(service);
            }
        }
        // The count pins the number of concrete service families; adding or removing one in
        // HpmServices changes it.
        assertEquals(20, services.size());
        RestHpmClient client = new RestHpmClient(services);
        assertEquals(Collections.emptyList(), client.getAllMetrics());
        assertEquals(Collections.emptyList(), client.getSchema());

        NGFWCache cache = new NGFWCacheImpl();
        CloudRegionRepository regions = new CloudRegionRepository(provider, cache, new ConnectorPropertiesReader() {
            @Override
            public String getDomain() {
                return "localhost";
            }
        });
        assertEquals("us", regions.getCloudRegionWithDomain("localhost").get().getUuid());
        assertNotNull(cache.getKey("cloud-regions"));
    }
}
