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

/**
 * Iterate through all fields of type Collection with {@link NestedEntity} objects
 * for write operations, set order index of each {@link NestedEntity} in the collection
 * for read operations, sort each collection having {@link NestedEntity} objects according to order index
 * 
 * After evaluating a {@link NestedEntity} for fields of type Collection, recurse into the {@link NestedEntity}
 * 
 */
@Component
public class NestedEntityOrderProcessor  {

    
    /**
     * Set order index for all {@link NestedEntity} objects held in collections of the entity and its nested entities
     * 
     * @param entity object of type class that extends from {@link IdEntity}
     * @param dbEventParams parameters of the db event
     * @param repositoryParam repository parameters
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public <T extends IdEntity> void beforeDbWriteEvent(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam)
                    throws IllegalArgumentException, IllegalAccessException {

        // This is a breadth-first walk through every entity reachable through fields, including
        // fields declared in superclasses.
        List<Entity> entitiesToVisit = new ArrayList<>();
        entitiesToVisit.add(entity);
        while(entitiesToVisit.size() > 0) {
            Entity currentEntity = entitiesToVisit.remove(0);
            for(Class<?> cls = currentEntity.getClass(); cls != null; cls = cls.getSuperclass()) {
                Field[] fields = cls.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    Object obj = field.get(currentEntity);

                    if(obj instanceof Collection) {
                        Collection<Object> objs = (Collection<Object>) obj;
                        // The order index is the element's position in the whole collection,
                        // counting items that are not nested entities; for [a, x, b] with x not
                        // nested, b gets index 2.
                        int idx = -1;
                        for(Object o: objs) {
                            idx++;
                            if(o instanceof NestedEntity) {
                                entitiesToVisit.add( (NestedEntity)o );
                                ((NestedEntity) o).setOrderIndex(new Integer(idx));
                            }
                        }
                    } else if(obj instanceof NestedEntity) {
                        // A single nested entity held in a field is visited, but it gets no order
                        // index.
                        entitiesToVisit.add( (NestedEntity)obj );
                    }
                }

            }
        }
    }
    

    /**
     * Restore the order of {@link NestedEntity} objects in collections according to their order index
     * 
     * @param entities entities of a class that extends from {@link IdEntity}
     * @param dbEventParams parameters of the db event
     * @param repositoryParam repository parameters
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public <T extends IdEntity> void afterDbReadEvent(Collection<T> entities,
                                                                       DbEventParams dbEventParams,
                                                                       RepositoryParam repositoryParam)
                    throws IllegalArgumentException, IllegalAccessException {
        restoreNestedEntityOrders(entities);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IdEntity> void restoreNestedEntityOrders(Collection<T> entities) throws IllegalArgumentException, IllegalAccessException {
        // This walk matches the write walk, so every collection that was given indices is also
        // reordered here.
        List<Entity> entitiesToVisit = new ArrayList<>();
        entitiesToVisit.addAll(entities);
        while(entitiesToVisit.size() > 0) {
            Entity currentEntity = entitiesToVisit.remove(0);
            for(Class<?> cls = currentEntity.getClass(); cls != null; cls = cls.getSuperclass()) {
                Field[] fields = cls.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    Object obj = field.get(currentEntity);

                    if(obj != null) {
                        if(obj instanceof Collection) {
                            Collection<Object> objs = (Collection<Object>) obj;
                            List<NestedEntity> idxNes = new ArrayList<>(objs.size());
                            for(Object o: objs) {
                                if(o instanceof NestedEntity) {
                                    entitiesToVisit.add( (NestedEntity)o );
                                    idxNes.add( (NestedEntity)o );
                                }
                            }
    
                            // A collection is reordered only if every element is a nested entity,
                            // so mixed collections keep their stored order. Clearing and refilling
                            // keeps the same collection object.
                            if(idxNes.size() > 0 && idxNes.size() == objs.size()) {
                                idxNes.sort(Comparator.comparing(NestedEntity::getOrderIndex));
                                objs.clear();
                                objs.addAll(idxNes);
                            }
                        } else if(obj instanceof NestedEntity) {
                            entitiesToVisit.add( (NestedEntity)obj );
                        }
                    }
                }
            }
        }
    }
    
}
