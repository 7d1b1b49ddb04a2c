package com.cisco.ngfw.onbox.cli.deltagen.utils;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field-level comparisons between an updated entity and its original, used to decide whether
 * generated CLI must change.
 */
public class ConfigEntityFieldDiffUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigEntityFieldDiffUtils.class);

    private static final String DISPLAY_FMT =  "%s(name=%s, objectState=%s, nodeId=%s, uuid=%s)";

    /**
     *
     * @param updatedEntity
     * @param refFromUpdated
     * @param originalEntity
     * @param refFromOriginal
     * @param fieldName  Need field name to do debugging and logging.
     * @param <T>
     * @param <V>
     * @return                  True if singe-references are different, false if the same.
     */
    public static <T extends ConfigEntity, V extends ConfigEntity> boolean hasSingleRefChangedInField(
            T updatedEntity,
            V refFromUpdated,
            T originalEntity,
            V refFromOriginal,
            String fieldName,
            DeltaGenContext context,
            ReferencedObjectsCache objectsCache) {
        // The updated side is resolved with deployed=false and the original side with
        // deployed=true, so the two resolutions can return different objects for the same uuid. A
        // null reference stays null without a fetch.
        final V resolvedRefFromUpdated = refFromUpdated == null ? null : (V) context.fetchEntity(refFromUpdated.getClass(), refFromUpdated.getUuid(), false);
        final V resolvedRefFromOriginal = refFromOriginal == null ? null : (V) context.fetchEntity(refFromOriginal.getClass(), refFromOriginal.getUuid(), true);

        String updatedEntityDisp = toDisplayStr(updatedEntity);
        String originalEntityDisp = toDisplayStr(originalEntity);
        String updatedRefDisp =  toDisplayStr(resolvedRefFromUpdated);
        String originalRefDisp =  toDisplayStr(resolvedRefFromOriginal);

        // The cache is optional; when given, it keeps the resolved objects so later code can reuse
        // them under the same field name without fetching again.
        if (objectsCache != null) {
            objectsCache.cacheSingleRef(fieldName, resolvedRefFromUpdated, resolvedRefFromOriginal);
        }
        // Compares by node id rather than by object identity, because the two sides are fetched
        // separately.
        boolean changed =  !sameSingleReference(resolvedRefFromUpdated, resolvedRefFromOriginal);
        if (changed) {
            LOGGER.info("Object-reference field has changed: updated is {}.{}={}, original is {}.{}={}", updatedEntityDisp, fieldName, updatedRefDisp, originalEntityDisp, fieldName, originalRefDisp);
        } else {
            LOGGER.debug("Object-reference field has not changed: updated is {}.{}={}, original is {}.{}={}", updatedEntityDisp, fieldName, updatedRefDisp, originalEntityDisp, fieldName, originalRefDisp);
        }
        return changed;
    }

    /**
     * Check if set of referenced objects has changed.
     *
     * @param updatedEntity
     * @param refsFromUpdated
     * @param originalEntity
     * @param refsFromOriginal
     * @param fieldName
     * @param <T>
     * @param <V>
     * @return          True if sets from updated entity and from original entity are different.
     */
    public static <T extends ConfigEntity, V extends ConfigEntity> boolean hasSetOfRefsChangedInField(
            T updatedEntity,
            Collection<V> refsFromUpdated,
            T originalEntity,
            Collection<V> refsFromOriginal,
            String fieldName,
            DeltaGenContext context,
            ReferencedObjectsCache objectsCache) {
        // Items that are null or fail to resolve are logged and dropped, so they count neither as
        // members nor as differences.
        List<V> resolvedRefsFromUpdated = new ArrayList<>();
        Set<Long> nodeIdsFromUpdated = new  HashSet<>();
        if (refsFromUpdated != null) {
            for (V item : refsFromUpdated) {
                V resolvedItem = item == null ? null : (V)  context.fetchEntity(item.getClass(), item.getUuid(), false);
                if (resolvedItem != null) {
                    resolvedRefsFromUpdated.add(resolvedItem);
                    nodeIdsFromUpdated.add(resolvedItem.getNodeId());
                } else {
                    LOGGER.error("Found null item in refsFromUpdated: item={}, resolvedItem={}", item, resolvedItem);
                }
            }
        }
        List<V> resolvedRefsFromOriginal = new ArrayList<>();
        Set<Long> nodeIdsFromOriginal = new  HashSet<>();
        if (refsFromOriginal != null) {
            for (V item : refsFromOriginal) {
                V resolvedItem = item == null ? null : (V) context.fetchEntity(item.getClass(), item.getUuid(), true);
                if (resolvedItem != null) {
                    resolvedRefsFromOriginal.add(resolvedItem);
                    nodeIdsFromOriginal.add(resolvedItem.getNodeId());
                } else {
                    LOGGER.error("Found null item in refsFromOriginal: item={}, resolvedItem={}", item, resolvedItem);
                }
            }
        }
        if (objectsCache != null) {
            objectsCache.cacheSetOfRefs(fieldName, resolvedRefsFromUpdated, resolvedRefsFromOriginal);
        }
        // Compared as sets of node ids, so order and duplicates are ignored. For example, updated
        // ids {3,5,5} and original ids {5,3} count as unchanged.
        boolean changed =  !nodeIdsFromUpdated.equals(nodeIdsFromOriginal);
        if (changed) {
            LOGGER.info("Set of refs field {} has changed. updatedEntity is {}, originalEntity is {}", fieldName, toDisplayStr(updatedEntity), toDisplayStr(originalEntity));
        }
        return changed;
    }



    /**
     *
     * @param resolvedRef    the object resolved from updated entitity  (i.e.: uuid referenced from updated entity is resolved with "deployed=false"
     * @param anotherResolvedRef    the object resolved from original entity  (i.e.: uuid referenced from original entity is resolved with "deployed=true"
     * @param <V>
     * @return                true if objects equal to each other.
     */
    public static <V extends ConfigEntity> boolean sameSingleReference(V resolvedRef, V anotherResolvedRef) {
        boolean same = true;
        // Null on exactly one side means changed. Null on both sides means unchanged. Otherwise
        // node ids decide, and two null node ids count as equal.
        if ((resolvedRef == null && anotherResolvedRef != null) || (resolvedRef != null) && (anotherResolvedRef == null)) {
            same = false;
        } else if (resolvedRef == null && anotherResolvedRef == null) {
            same = true;
        } else {
            same = Objects.equals(resolvedRef.getNodeId(), anotherResolvedRef.getNodeId());
        }
        return same;
    }

    /**
     * Blank, empty and null strings all count as equal, so "" vs null or "  " vs "" is not a
     * change. Any other pair must match exactly, so "a" vs "a " differs.
     */
    public static boolean sameStrings(String aStr, String anotherStr) {

        // Assuming for simple data types going forward that null or empty or blank all imply the same:
        if ( StringUtils.isBlank(aStr) && StringUtils.isBlank(anotherStr)) {
            return true;
        }
        return Objects.equals(aStr, anotherStr);
    }

    /**
     * Non-uuid lists can be compared here if elements are of simple type.
     *
     * @param aList
     * @param anotherList
     * @param <T>   simpel eleemnet classes, not to be super-types
     * @return true if two simple (i.e. not referencing other non-uuid objects) lists are same
     */
    public static <T> boolean sameListsOfSimpleObjects(List<T> aList, List<T> anotherList, Class<T> elementClass) {
        // Null and empty lists count as equal. Otherwise the elements must match pairwise in
        // order, so [a,b] vs [b,a] differs.
        if ((aList == null || aList.isEmpty()) && (anotherList == null || anotherList.isEmpty())) {
            return true;
        } else if ((aList == null || aList.isEmpty()) || (anotherList == null || anotherList.isEmpty())) {
            return false;
        } else if (aList.size() != anotherList.size()) {
            return false;
        } else {
            for (int i = 0; i < aList.size(); i++) {
                boolean same = false;
                // String elements go through sameStrings, so blank entries at the same position
                // match; other types use equals.
                if (String.class.isAssignableFrom(elementClass)) {
                    same = sameStrings((String) aList.get(i), (String) anotherList.get(i));
                } else {
                    same = Objects.equals(aList.get(i), anotherList.get(i));
                }
                if (!same) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Non-uuid sets can be compared here if elements are of simple type.
     *
     * @param aSet
     * @param anotherSet
     * @param <T>   simpel eleemnet classes, not to be super-types
     * @return true if two simple (i.e. not referencing other non-uuid objects) sets are same
     */
    public static <T> boolean sameSetsOfSimpleObjects(Set<T> aSet, Set<T> anotherSet, Class<T> elementClass) {
        // Null and empty sets count as equal; otherwise plain Set.equals, which ignores order.
        if ((aSet == null || aSet.isEmpty()) && (anotherSet == null || anotherSet.isEmpty())) {
            return true;
        } else if ((aSet == null || aSet.isEmpty()) || (anotherSet == null || anotherSet.isEmpty())) {
            return false;
        } else  {
            return aSet.equals(anotherSet);
        }
    }

    /**
     * Converts ConfigEntity (can be null) to string to be used w logging, debugging.
     *
     * @param configEntity
     * @return
     */
    public static String toDisplayStr( ConfigEntity configEntity) {
        // Returns null rather than a string for a null entity, so log lines print "null".
        if (configEntity == null) {
            return null;
        }
        return String.format(
                DISPLAY_FMT,
                configEntity.getClass().getSimpleName(),
                configEntity.getName(),
                configEntity.getObjectState(),
                configEntity.getNodeId(),
                configEntity.getUuid());
    }

    /**
     * Keeps the referenced objects resolved per field name, from the updated and from the original entity.
     */
    public static class ReferencedObjectsCache {
        /**
         * One map per side, keyed by field name. A single ref and a collection can both be stored
         * here, so the getter used must match what was cached for that field, or the cast fails at
         * the caller.
         */
        private Map<String, Object> objectsReferencedFromUpdated = new HashMap<>();
        private Map<String, Object> objectsReferencedFromOriginal = new HashMap<>();

        /**
         * Caches outcome of the resolution of single-entity reference fields.
         *
         * @param fieldName
         * @param resolvedRefFromUpdated
         * @param resolvedRefFromOriginal
         * @param <T>
         */
        public <T extends ConfigEntity> void cacheSingleRef(String fieldName, T resolvedRefFromUpdated, T resolvedRefFromOriginal) {
            // A later call with the same field name overwrites the earlier entry. Null resolutions
            // are stored too, so a null from the getters does not tell "cached as null" apart from
            // "never cached".
            objectsReferencedFromUpdated.put(fieldName, resolvedRefFromUpdated);
            objectsReferencedFromOriginal.put(fieldName, resolvedRefFromOriginal);
        }

        public <T extends ConfigEntity> T getSingleRefFromUpdated(String fieldName, Class<T> refType){
            return (T) objectsReferencedFromUpdated.get(fieldName);
        }

        public <T extends ConfigEntity> T  getSingleRefFromOriginal(String fieldName, Class<T> refType){
            return (T) objectsReferencedFromOriginal.get(fieldName);
        }

        /**
         * Caches outcome of the resolution of set-of-reference fields.
         *
         * @param fieldName
         * @param resolvedRefsFromUpdated
         * @param resolvedRefsFromOriginal
         * @param <T>
         */
        public <T extends ConfigEntity> void cacheSetOfRefs(String fieldName, Collection<T> resolvedRefsFromUpdated, Collection<T> resolvedRefsFromOriginal) {
            objectsReferencedFromUpdated.put(fieldName, resolvedRefsFromUpdated);
            objectsReferencedFromOriginal.put(fieldName, resolvedRefsFromOriginal);
        }

        public <T extends ConfigEntity> Collection<T> getSetOfRefsFromUpdated(String fieldName, Class<T> refType){
            return (Collection<T>) objectsReferencedFromUpdated.get(fieldName);
        }

        public <T extends ConfigEntity>  Collection<T> getSetOfRefsFromOriginal(String fieldName, Class<T> refType){
            return (Collection<T>) objectsReferencedFromOriginal.get(fieldName);
        }
    }
}
