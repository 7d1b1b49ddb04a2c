/*
 * Exercises the full-text filtered search over entities held in a container, with the repository
 * wired to hand-built collaborators instead of a database. A query row carries the matched object
 * under objs, its position under idx and a count under c. The search has to accept objs as a
 * single entity as well as a list, and must report idx in its index list next to the entity.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.neo4j.ogm.model.Result;

class FTSIndexRepositoryImplTest {

    /**
     * A search that matches one contained object, which the database hands back as a single entity
     * rather than a list, returns that object with its position.
     */
    @Test
    void singleMatchIsReturned() {
        StaticRouteEntryContainer container = new StaticRouteEntryContainer();
        container.setUuid("container-1");
        container.setContainedHeadUuid("entry-1");
        container.setContainedCount(3);
        StaticRouteEntry match = new StaticRouteEntry();
        match.setUuid("entry-2");
        Map<String, Object> row = new HashMap<>();
        row.put("objs", match);
        row.put("idx", 2);
        row.put("c", 1L);
        // A dynamic proxy that answers only iterator(), yielding the one row; every other Result
        // method returns null.
        Result result = (Result) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Result.class},
                (p, method, args) -> method.getName().equals("iterator") ? Collections.singletonList(row).iterator() : null);
        // Overriding query lets the two constructor arguments be null, and whatever query text is
        // built, the same one-row result comes back.
        NgfwTemplate template = new NgfwTemplate(null, null) {
            @Override
            public Result query(String cypher, Map<String, ?> parameters) {
                return result;
            }
        };
        // Any getObjectByUuid call returns the container, whose head is entry-1 and whose count is
        // 3; all other repository calls return null.
        ConfigurationEntityRepository configurationEntityRepository = (ConfigurationEntityRepository) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ConfigurationEntityRepository.class},
                (p, method, args) -> method.getName().equals("getObjectByUuid") ? container : null);
        // Every boolean-returning cache method answers false and every other one null.
        NGFWCache cache = (NGFWCache) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NGFWCache.class},
                (p, method, args) -> method.getReturnType() == boolean.class ? false : null);
        FTSIndexRepositoryImpl repository = new FTSIndexRepositoryImpl(template, configurationEntityRepository, cache);

        // Asks for offset 0, limit 10 and no sort, searching gateway among the StaticRouteEntry
        // objects of container-1, the uuid the container above carries.
        EntityList<StaticRouteEntry> found = repository.getAllFTSFiltered(StaticRouteEntryContainer.class, "StaticRouteEntry",
                "gateway", "container-1", EntityRepository.NO_SORT, 0L, 10L, new RepositoryParam());

        assertEquals(Collections.singletonList(match), found.getEntities());
        assertEquals(Collections.singletonList(2), found.getIndexList());
    }
}
