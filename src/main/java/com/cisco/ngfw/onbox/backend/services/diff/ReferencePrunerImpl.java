/*
 * Strips reference graphs down to a fixed depth by walking entity and relationship fields through
 * reflection and nulling or clearing what lies beyond it. The walk visits only the reference
 * fields that PendingChangesReflectionsHelper lists for each class. Only IdEntity references use
 * up a depth level, while nested entities and custom relations are walked at the same level.
 * createCopyWithPrunedReferences first makes a deep copy through a JSON round trip and prunes only
 * the copy, whereas pruneReferencesOnLevelMoreThan changes the given entity in place.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.backend.services.util.PendingChangesReflectionsHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReferencePrunerImpl implements ReferencePruner {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReferencePrunerImpl.class);

    @Override
    public void pruneReferencesOnLevelMoreThan(Entity entity, int levelsLeftToCleanup, boolean pruneEntitiesWithNoUuid) {
        pruneReferencesOnLevelMoreThanRec(entity, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
    }

    @Override
    public <T extends IdEntity> T createCopyWithPrunedReferences(T entity, int levelsLeftToCleanup, boolean pruneEntitiesWithNoUuid) {
        T copy = copyEntity(entity);
        pruneReferencesOnLevelMoreThan(copy, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
        return copy;
    }

    /*-------------------- Private Methods --------------------*/

    private void pruneReferencesOnLevelMoreThanRec(Object entityOrRelationship, int levelsLeftToCleanup, boolean pruneEntitiesWithNoUuid) {
        if (entityOrRelationship == null) {
            return;
        }

        // Single fields and collections are handled separately, and fields of any other type are
        // left alone. An IllegalAccessException is logged and rethrown unchecked, which stops the
        // whole prune.
        Set<Field> refFields = getReferenceFields(entityOrRelationship.getClass());
        for (Field refField : refFields) {
            Class<?> fieldClass = refField.getType();
            try {
                // Entity reference
                if (Entity.class.isAssignableFrom(fieldClass)) {
                    refField.setAccessible(true);
                    Entity childEntity = (Entity) refField.get(entityOrRelationship);
                    pruneChildReference(entityOrRelationship, levelsLeftToCleanup, refField, childEntity, pruneEntitiesWithNoUuid);
                }
                // Entity list reference
                else if (Collection.class.isAssignableFrom(fieldClass)) {
                    refField.setAccessible(true);
                    Collection childCollection = (Collection) refField.get(entityOrRelationship);
                    pruneChildCollectionReferences(levelsLeftToCleanup, childCollection, pruneEntitiesWithNoUuid);
                }
            } catch (IllegalAccessException e) {
                LOGGER.error(String.format("Unable to access to %s.%s", entityOrRelationship.getClass(), refField.getName()), e);
                throw Throwables.propagate(e);
            }
        }
    }

    private void pruneChildReference(Object parentEntity, int levelsLeftToCleanup, Field field, Entity childEntity,
                                     boolean pruneEntitiesWithNoUuid) throws IllegalAccessException {

        Class<?> fieldClass = field.getType();
        // With levelsLeftToCleanup 1, as the analyzer uses it, a direct IdEntity child is kept and
        // walked with 0, and inside it every IdEntity reference is set to null, so exactly one
        // level survives.
        if (IdEntity.class.isAssignableFrom(fieldClass)) {
            boolean populatorDidNotSetUuid = childEntity != null && ((IdEntity) childEntity).getUuid() == null;
            // When the flag is set, a child without a UUID is dropped whatever the depth.
            if (pruneEntitiesWithNoUuid && populatorDidNotSetUuid) {
                /*
                 * Pruning all the entities without UUID
                 */
                field.set(parentEntity, null);
                return;
            }

            if (levelsLeftToCleanup == 0) {
                field.set(parentEntity, null);
            } else {
                pruneReferencesOnLevelMoreThanRec(childEntity, levelsLeftToCleanup - 1, pruneEntitiesWithNoUuid);
            }
        } else if (NestedEntity.class.isAssignableFrom(fieldClass)) {
            pruneReferencesOnLevelMoreThanRec(childEntity, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
        } else if (CustomRelation.class.isAssignableFrom(fieldClass)) {
            pruneReferencesOnLevelMoreThanRec(childEntity, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
        }
    }

    private void pruneChildCollectionReferences(int levelsLeftToCleanup, Collection childCollection, boolean pruneEntitiesWithNoUuid) {
        // The handling of the whole collection is chosen from its first element's class, so mixed
        // collections are treated as that element's kind. Null or empty collections are skipped.
        if (childCollection != null && !childCollection.isEmpty()) {
            Object firstElement = childCollection.iterator().next();
            Class childEntityClass = firstElement.getClass();
            if (IdEntity.class.isAssignableFrom(childEntityClass)) {
                boolean populatorDidNotSetUuid = pruneEntitiesWithNoUuid && ((IdEntity) firstElement).getUuid() == null;
                // clear() empties the collection object in place: at depth 0, or when the flag is
                // set and the first element has no UUID, every element is removed, not just the
                // UUID-less ones.
                if (levelsLeftToCleanup == 0 || populatorDidNotSetUuid) {
                    childCollection.clear();
                } else {
                    for (Object childEntity : childCollection) {
                        pruneReferencesOnLevelMoreThanRec((Entity) childEntity, levelsLeftToCleanup - 1, pruneEntitiesWithNoUuid);
                    }
                }
            } else if (NestedEntity.class.isAssignableFrom(childEntityClass)) {
                for (Object childEntity : childCollection) {
                    pruneReferencesOnLevelMoreThanRec((Entity) childEntity, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
                }
            } else if (CustomRelation.class.isAssignableFrom(childEntityClass)) {
                for (Object childEntity : childCollection) {
                    pruneReferencesOnLevelMoreThanRec(childEntity, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
                }
            }

        }
    }

    /**
     * Entity classes are looked up in the entity map and relationship classes in the relationship
     * map; anything else gets an empty set and is not walked.
     */
    private static Set<Field> getReferenceFields(Class<?> entityOrRelationshipClass) {

        if (Entity.class.isAssignableFrom(entityOrRelationshipClass)) {
            return PendingChangesReflectionsHelper.getEntityClassToEntityReferencesMap().get(entityOrRelationshipClass);
        } else if (CustomRelation.class.isAssignableFrom(entityOrRelationshipClass)) {
            return PendingChangesReflectionsHelper.getRelationshipClassToEntityReferencesMap().get(entityOrRelationshipClass);
        }
        return new HashSet<>();
    }

    // deep copy through a JSON round trip; JSON-ignored fields are copied afterwards
    private static <T extends IdEntity> T copyEntity(T entityToClone) {

        try {
            // Serialization and deserialization go through the shared ObjectMapper instance, and
            // the copy is read back as the source's runtime class. An IOException becomes an
            // ApplicationException carrying "GENERAL.unknownError".
            String serializedEntity = ObjectMapperFactory.getInstance().writeValueAsString(entityToClone);
            T copy = (T) ObjectMapperFactory.getInstance().readValue(serializedEntity, entityToClone.getClass());

            setRequiredJsonIgnoreFields(entityToClone, copy);
            return copy;
        } catch (IOException e) {
            LOGGER.error(String.format("Couldn't create a copy of entity: %s", entityToClone.getClass()), e);
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    private static <T extends IdEntity> void setRequiredJsonIgnoreFields(T source, T destination) {
        // Only ConfigEntity sources get the object state and predecessor carried over; other
        // IdEntity types keep just what the JSON round trip copied.
        if (source instanceof ConfigEntity) {
            ConfigEntity destinationConfigEntity = (ConfigEntity) destination;
            ConfigEntity sourceConfigEntity = (ConfigEntity) source;

            destinationConfigEntity.setObjectState(sourceConfigEntity.getObjectState());
            destinationConfigEntity.setPredecessor(sourceConfigEntity.getPredecessor());
        }
    }
}
