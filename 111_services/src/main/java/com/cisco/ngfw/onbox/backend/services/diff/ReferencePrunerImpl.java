/*
 * Strips references from an entity graph in place, keeping IdEntity references only up to a given
 * depth and optionally dropping IdEntity references whose uuid is null. The reference fields of
 * each object come from the per-class maps in PendingChangesReflectionsHelper. Single Entity
 * fields and collections are handled by separate helpers that recurse back into the main walk.
 * Only IdEntity hops use up a level; NestedEntity and CustomRelation values are walked at the same
 * level, so with a level of 1 the root's direct IdEntity references stay while their own IdEntity
 * references are nulled or cleared.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.backend.services.util.PendingChangesReflectionsHelper;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.google.common.base.Throwables;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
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

    /**
     * Prunes every reference field of one Entity or CustomRelation; a null object, such as an
     * unset child field, ends the branch.
     */
    private void pruneReferencesOnLevelMoreThanRec(Object entityOrRelationship, int levelsLeftToCleanup, boolean pruneEntitiesWithNoUuid) {
        if (entityOrRelationship == null) {
            return;
        }

        Set<Field> refFields = getReferenceFields(entityOrRelationship.getClass());

        for (Field refField : refFields) {
            Class<?> fieldClass = refField.getType();

            try {
                // The field's declared type, not its runtime value, picks the branch; fields of
                // any other type are left untouched.
                if (Entity.class.isAssignableFrom(fieldClass)) {
                    refField.setAccessible(true);
                    Entity childEntity = (Entity) refField.get(entityOrRelationship);

                    pruneChildReference(entityOrRelationship, levelsLeftToCleanup, refField, childEntity, pruneEntitiesWithNoUuid);
                } else if (Collection.class.isAssignableFrom(fieldClass)) {
                    refField.setAccessible(true);
                    Collection childCollection = (Collection) refField.get(entityOrRelationship);

                    pruneChildCollectionReferences(levelsLeftToCleanup, childCollection, pruneEntitiesWithNoUuid);
                }
            } catch (IllegalAccessException e) {
                LOGGER.error(String.format("Unable to access to %s.%s", entityOrRelationship.getClass(), refField.getName()), e);
                // Access failures are logged and rethrown unchecked, so one unreadable field
                // aborts the whole prune.
                throw Throwables.propagate(e);
            }
        }
    }

    private void pruneChildReference(Object parentEntity, int levelsLeftToCleanup, Field field, Entity childEntity, boolean pruneEntitiesWithNoUuid) throws IllegalAccessException {
        Class<?> fieldClass = field.getType();

        if (IdEntity.class.isAssignableFrom(fieldClass)) {
            // A null child does not count as missing a uuid, so a null field falls through to the
            // level check or to the recursion, which returns at once on null.
            boolean populatorDidNotSetUuid = childEntity != null && ((IdEntity) childEntity).getUuid() == null;

            if (pruneEntitiesWithNoUuid && populatorDidNotSetUuid) {
                field.set(parentEntity, null);
                return;
            }

            // At zero levels left the reference is cut; otherwise the child is pruned one level
            // shallower, e.g. level 2 at the root becomes 1 for the child and 0 for the
            // grandchild, whose IdEntity fields are then nulled.
            if (levelsLeftToCleanup == 0) {
                field.set(parentEntity, null);
            } else {
                pruneReferencesOnLevelMoreThanRec(childEntity, levelsLeftToCleanup - 1, pruneEntitiesWithNoUuid);
            }


        } else if (NestedEntity.class.isAssignableFrom(fieldClass)) {
            // Nested values are walked as part of the parent rather than as a separate hop, so the
            // level is passed on unchanged.
            pruneReferencesOnLevelMoreThanRec(childEntity, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
        } else if (CustomRelation.class.isAssignableFrom(fieldClass)) {
            pruneReferencesOnLevelMoreThanRec(childEntity, levelsLeftToCleanup, pruneEntitiesWithNoUuid);
        }
    }

    private void pruneChildCollectionReferences(int levelsLeftToCleanup, Collection childCollection, boolean pruneEntitiesWithNoUuid) {
        if (childCollection == null || childCollection.isEmpty()) {
            return;
        }

        // Only the first element's runtime class picks the branch, so the collection is taken to
        // hold one kind of element.
        Object firstElement = childCollection.iterator().next();

        Class childEntityClass = firstElement.getClass();

        if (IdEntity.class.isAssignableFrom(childEntityClass)) {

            // The uuid check also looks only at the first element; if it lacks a uuid the whole
            // collection is cleared.
            boolean populatorDidNotSetUuid = pruneEntitiesWithNoUuid && ((IdEntity) firstElement).getUuid() == null;

            if (levelsLeftToCleanup == 0 || populatorDidNotSetUuid) {
                // The collection is emptied in place rather than the field set to null, so the
                // parent keeps the same, now empty, collection object.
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

    /**
     * Looks up the precomputed reference fields by the object's exact runtime class; anything that
     * is neither an entity nor a relationship gets an empty set.
     */
    private static Set<Field> getReferenceFields(Class<?> entityOrRelationshipClass) {
        if (Entity.class.isAssignableFrom(entityOrRelationshipClass)) {
            return PendingChangesReflectionsHelper.getEntityClassToEntityReferencesMap().get(entityOrRelationshipClass);
        } else if (CustomRelation.class.isAssignableFrom(entityOrRelationshipClass)) {
            Map<Class<? extends CustomRelation>, Set<Field>> relClassToRefFieldsMap =
                    PendingChangesReflectionsHelper.getRelationshipClassToEntityReferencesMap();
            return relClassToRefFieldsMap.get(entityOrRelationshipClass);
        } else {
            return new HashSet<>(); // Neither an entity nor a relationship: no reference fields.
        }
    }
}
