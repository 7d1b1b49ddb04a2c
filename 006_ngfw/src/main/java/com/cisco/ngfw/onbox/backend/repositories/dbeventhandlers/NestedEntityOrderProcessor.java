/*
 * Before a database write, this walks the entity graph breadth-first by reflection and stamps each
 * NestedEntity held in a collection field with its position in that collection. After a read, it
 * walks the graph the same way and re-sorts each collection of nested entities by the stored
 * index. The two passes must agree on the stamping so that a written order survives a round trip.
 * Both passes inspect declared fields of the runtime class and of every superclass, and queue each
 * nested entity they find so that its own fields are visited too.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NestedEntityOrderProcessor {

    /**
     * Starts from the single entity being written and drains a work list from the front. Null
     * field values match neither instanceof test, so they are skipped.
     */
    public <T extends IdEntity> void beforeDbWriteEvent(T entity, DbEventParams dbEventParams,
                                                        RepositoryParam repositoryParam)
            throws IllegalArgumentException, IllegalAccessException {

        List<Entity> entitiesToVisit = new ArrayList<>();

        entitiesToVisit.add(entity);

        while (entitiesToVisit.size() > 0) {
            Entity e = entitiesToVisit.remove(0);
            Class cls = e.getClass();

            // Climbs the class hierarchy so that fields inherited from superclasses are stamped as
            // well.
            while (cls != null) {
                Field[] fs = cls.getDeclaredFields();

                for (Field f : fs) {
                    f.setAccessible(true);
                    Object obj = f.get(e);

                    if (obj instanceof Collection) {
                        Collection<Object> objs = (Collection<Object>) obj;
                        // The index counts every element, not only nested entities, so for [a,
                        // "x", b] entity a gets 0 and b gets 2.
                        int idx = -1;
                        for (Object o : objs) {
                            idx++;

                            if (o instanceof NestedEntity) {
                                entitiesToVisit.add((NestedEntity) o);
                                ((NestedEntity) o).setOrderIndex(new Integer(idx));
                            }
                        }
                    } else if (obj instanceof NestedEntity) {
                        entitiesToVisit.add((NestedEntity) obj);
                    }
                }
                cls = cls.getSuperclass();
            }
        }
    }

    public <T extends IdEntity> void afterDbReadEvent(Collection<T> entities, DbEventParams dbEventParams,
                                                      RepositoryParam repositoryParam)
            throws IllegalArgumentException, IllegalAccessException {
        // A read applies the same ordering rule as restoreNestedEntityOrders, so callers that load
        // entities by other means can call that static method directly.
        restoreNestedEntityOrders(entities);
    }

    /**
     * Works in place on every entity in the given collection and on everything reachable from
     * them, changing only the order of elements inside collection fields.
     */
    public static <T extends IdEntity> void restoreNestedEntityOrders(Collection<T> entities)
            throws IllegalArgumentException, IllegalAccessException {

        List<Entity> entitiesToVisit = new ArrayList<>();

        entitiesToVisit.addAll(entities);

        while (entitiesToVisit.size() > 0) {
            Entity e = entitiesToVisit.remove(0);
            Class cls = e.getClass();
            while (cls != null) {
                Field[] fs = cls.getDeclaredFields();

                for (Field f : fs) {
                    f.setAccessible(true);
                    Object obj = f.get(e);

                    if (null != obj) {
                        if (obj instanceof Collection) {
                            Collection<Object> objs = (Collection<Object>) obj;

                            // Gathers the nested entities in iteration order, so the collection
                            // can be rebuilt from them after sorting.
                            List<NestedEntity> idxNes = new ArrayList<NestedEntity>(objs.size());
                            for (Object o : objs) {
                                if (o instanceof NestedEntity) {
                                    entitiesToVisit.add((NestedEntity) o);
                                    idxNes.add((NestedEntity) o);
                                }
                            }

                            // Re-sorts only when the collection is non-empty and every element is
                            // a NestedEntity; a mixed collection keeps its order. For stored
                            // indices 2, 0, 1 the rebuilt order is the entities with 0, 1, 2.
                            // Because it clears and re-adds, the collection must be modifiable,
                            // and the final order is kept only by ordered collection types such as
                            // List.
                            if (idxNes.size() > 0 && idxNes.size() == objs.size()) {
                                idxNes.sort(Comparator.comparing(NestedEntity::getOrderIndex));
                                objs.clear();
                                objs.addAll(idxNes);
                            }
                        } else if (obj instanceof NestedEntity) {
                            entitiesToVisit.add((NestedEntity) obj);
                        }
                    }
                }
                cls = cls.getSuperclass();
            }
        }

    }
}
