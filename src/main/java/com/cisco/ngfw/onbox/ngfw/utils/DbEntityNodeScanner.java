package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.GeneratedValue;
import org.neo4j.ogm.annotation.GraphId;
import org.neo4j.ogm.annotation.Id;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;
import org.neo4j.ogm.annotation.Transient;

/**
 * Generic utility object that cycle through all the properties (recursively) for a specified entity.
 * All the nested sub-objects, even in a collection, in each nested sub-object are visited as DB Neo4J node.
 * <p>
 * A node visitor is allowed to return a new object to
 * replace the {@link Entity}, {@link NestedEntity} or {@link IdEntity}.
 * </p>
 */
public class DbEntityNodeScanner {

    /**
     * Start to visit each member field and, if the visitor asks for a deep clone, recursively set values on a new object
     * @param idEntityToScan - the object to scan
     * @param dbNodeVisitor - visitor to process each DB node
     * @return either a new object (deep cloned) or the same objectToScan that do a limited modification
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    public <T extends IdEntity> T scanIdEntity(T idEntityToScan, DbNodeVisitor dbNodeVisitor) throws IllegalArgumentException, IllegalAccessException {
        // A null root yields null without calling the visitor, even when a deep clone is
        // requested.
        if ( idEntityToScan == null ) {
            return null;
        }
        T idEntityToSaveFields = null;
        try {
            if ( dbNodeVisitor.isDeepClone()) {
                // Deep clone needs a public no-argument constructor on the entity class; a failure
                // surfaces as IllegalStateException wrapping the InstantiationException.
                idEntityToSaveFields = (T) idEntityToScan.getClass().newInstance();
            }
            doScanEntity(idEntityToScan, idEntityToSaveFields, dbNodeVisitor);
            // In deep-clone mode the caller gets a fresh object and the input is left as it was,
            // apart from whatever the visitor changed on it; otherwise the input itself comes
            // back.
            return (idEntityToSaveFields != null) ? idEntityToSaveFields : idEntityToScan;
        }
        catch ( InstantiationException  ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * When entityToSaveFields is null the scan only visits; when it is set, every non-transient,
     * non-static, non-final field is written onto it.
     */
    protected void doScanEntity(Entity entityToScan, Entity entityToSaveFields, DbNodeVisitor dbNodeVisitor) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        Set<Field> fields = getAllFields(entityToScan.getClass(), true);
        for ( Field f : fields ) {
            f.setAccessible(true);
            // Transient fields are neither visited nor copied, so in deep-clone mode they keep
            // whatever the new instance's constructor gave them.
            if ( f.isAnnotationPresent(Transient.class)) {
                continue;
            }
            Object val = f.get(entityToScan);
            // Null values are copied as null so the clone mirrors the source field by field.
            if ( val == null ) {
                if ( entityToSaveFields != null ) {
                    f.set(entityToSaveFields, null);
                }
                continue;
            }
            if ( val instanceof Collection) {
                @SuppressWarnings("unchecked")
                Collection<Object> objs = (Collection<Object>) val;
                // The elements are iterated over a copy, so a visitor that changes the source
                // collection does not break this loop.
                List<Object> tmpList = new ArrayList<>(objs);
                Collection<Object> objsToSave = null;
                if ( entityToSaveFields != null ) {
                    // The clone collection is made from the source collection's runtime class,
                    // which needs a public no-argument constructor; a Set still drops elements
                    // that turn out equal once replaced.
                    objsToSave = (Collection<Object>) val.getClass().newInstance();
                    f.set(entityToSaveFields, objsToSave);
                }
                for ( Object obj : tmpList ) {
                    // Every element is passed with fieldIsCollection true so the visitor can tell
                    // a collection member from a single field value.
                    Object thisVal = scanSingleElementValue(obj, entityToScan, f, true, dbNodeVisitor);
                    if ( objsToSave != null ) {
                        objsToSave.add(thisVal);
                    }
                }
            }
            else {
                Object retVal = scanSingleElementValue(val, entityToScan, f, false, dbNodeVisitor);
                if ( entityToSaveFields != null ) {
                    f.set(entityToSaveFields, retVal);
                }
            }
        }
    }

    /**
     * This handles a single value: a {@link NestedEntity}, an {@link IdEntity} or any other value.
     * @param value
     * @param directParent
     * @param fieldOnParent
     * @param fieldIsCollection
     * @param dbNodeVisitor
     * @return Either the val of value (no replace/update/delete, no further recursive call on the sub entity) or recursively cloned object
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    protected Object scanSingleElementValue(Object value, Object directParent, Field fieldOnParent, boolean fieldIsCollection , DbNodeVisitor dbNodeVisitor) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        if ( value == null ) {
            return null;
        }
        if ( value instanceof NestedEntity ) {
            NestedEntity nestedEntity = (NestedEntity) value;
            VisitNodeResult nodeResult = dbNodeVisitor.visitNestedEntityNode(nestedEntity, directParent, fieldOnParent, fieldIsCollection);
            // A null return value from the visitor means keep the original node.
            Object returnValue = (nodeResult.getReturnValue() != null) ? nodeResult.getReturnValue() : nestedEntity;
            if ( nodeResult.isContinueScan() ) {
                // The target is built from the replacement's class, so a replacement of another
                // class has all of its fields copied.
                Object targetValue = dbNodeVisitor.isDeepClone() ? returnValue.getClass().newInstance() : null;
                // Recursion goes into the replacement, so fields of a visitor-supplied object are
                // the ones scanned. There is no guard against cycles, so a reference loop keeps
                // recursing.
                doScanEntity ((Entity) returnValue, (Entity) targetValue, dbNodeVisitor);
                return (targetValue == null) ? returnValue : targetValue;
            }
            else {
                // When the scan stops here a deep clone still returns a new top-level object, but
                // its sub-objects stay shared with the source.
                return dbNodeVisitor.isDeepClone() ? shallowClone(returnValue) : returnValue;
            }
        }
        else if ( value instanceof IdEntity) {
            IdEntity idEntity = (IdEntity) value;
            VisitNodeResult nodeResult = dbNodeVisitor.visitIdEntityNode(idEntity, directParent, fieldOnParent, fieldIsCollection);
            Object returnValue = (nodeResult.getReturnValue() != null) ? nodeResult.getReturnValue() : idEntity;
            if ( nodeResult.isContinueScan() ) {
                Object targetValue = dbNodeVisitor.isDeepClone() ? returnValue.getClass().newInstance() : null;
                doScanEntity ((Entity) returnValue, (Entity) targetValue, dbNodeVisitor);
                return (targetValue == null) ? returnValue : targetValue;
            }
            else {
                return dbNodeVisitor.isDeepClone() ? shallowClone(returnValue) : returnValue;
            }
        }
        else {
            // Values that are neither kind of entity go on to the relationship check; plain values
            // come back unchanged.
            return processNonEntitySingleValue(value, directParent, fieldOnParent, fieldIsCollection, dbNodeVisitor);
        }
    }

    protected Object processNonEntitySingleValue(Object value, Object directParent, Field fieldOnParent, boolean fieldIsCollection, DbNodeVisitor dbNodeVisitor) throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        Class<?> clz = value.getClass();
        boolean isRelationshipType = false;
        // Annotations from superclasses count as well, so a subclass of a relationship entity is
        // treated as one.
        for ( Annotation anno : getAllAnnotations(clz)) {
            if ( RelationshipEntity.class.isAssignableFrom(anno.annotationType())) {
                isRelationshipType = true;
                break;
            }
        }
        if ( !isRelationshipType ) {
            // Not relationship nodes.
            return value;
        }
        // Each of these stays null when no field carries the matching annotation; the visitor must
        // accept nulls.
        Field endNodesField = null, startNodeField = null, graphIdField = null;
        for ( Field f : getAllFields(clz, true)) {
            for ( Annotation a : f.getAnnotations()) {
                if ( EndNode.class.isAssignableFrom(a.annotationType()) ) {
                    endNodesField = f;
                    break;
                }
                else if ( StartNode.class.isAssignableFrom(a.annotationType())) {
                    startNodeField = f;
                    break;
                }
                else if ( GraphId.class.isAssignableFrom(a.annotationType()) ||
                          Id.class.isAssignableFrom(a.annotationType()) ||
                          GeneratedValue.class.isAssignableFrom(a.annotationType())) {
                    graphIdField = f;
                    break;
                }
            }
            // The search stops early only once all three fields are found; otherwise the last
            // match of each kind in field order wins.
            if ( endNodesField != null &&
                 startNodeField != null &&
                 graphIdField != null ) {
                break;
            }
        }
        VisitNodeResult nodeResult = dbNodeVisitor.visitCustomRelationNode(value, graphIdField, startNodeField, endNodesField, directParent, fieldOnParent, fieldIsCollection);
        Object returnValue = (nodeResult.getReturnValue() != null) ? nodeResult.getReturnValue() : value;
        // The clone is made before the end node is scanned, so writes below go to the copy and
        // never to the source relation.
        if ( dbNodeVisitor.isDeepClone()) {
            returnValue = shallowClone(returnValue);
        }
        if ( nodeResult.isContinueScan() ) {
            if ( endNodesField != null ) {
                endNodesField.setAccessible(true);
                Object endNodeVal = endNodesField.get(returnValue);
                if ( endNodeVal != null ) {
                    if ( endNodeVal instanceof Collection) {
                        @SuppressWarnings("unchecked")
                        Collection<Object> objs = (Collection<Object>) endNodeVal;
                        List<Object> tmpList = new ArrayList<>(objs);
                        Collection<Object> targetColl = null;
                        if ( dbNodeVisitor.isDeepClone()) {
                            targetColl = (Collection<Object>) objs.getClass().newInstance();
                            endNodesField.set(returnValue, targetColl);
                        }
                        for ( Object obj : tmpList ) {
                            // The original relation, not the clone, is passed as parent, so the
                            // visitor always sees the source object.
                            Object objVal = scanSingleElementValue(obj, value, endNodesField, true, dbNodeVisitor);
                            if ( targetColl != null ) {
                                targetColl.add(objVal);
                            }
                        }
                    }
                    else {
                        Object retVal = scanSingleElementValue(endNodeVal, value, endNodesField, false, dbNodeVisitor);
                        if ( dbNodeVisitor.isDeepClone() ) {
                            endNodesField.set(returnValue, retVal);
                        }
                    }
                }
            }
            // Start nodes are never followed, which keeps the scan from walking back to the entity
            // that held this relation.
            return returnValue;
        }
        else {
            return returnValue;
        }
    }

    /**
     * Do a shallow clone (just clone fields, but not sub-fields) for the object specified
     * @param srcObj
     * @return the shallow cloned object of the src object
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static Object shallowClone(Object srcObj) throws InstantiationException, IllegalAccessException {
        if ( srcObj == null ) {
            return null;
        }
        // The source class needs a public no-argument constructor. Static and final fields are
        // left alone, since final fields cannot be set this way.
        Object targetObj = srcObj.getClass().newInstance();
        Set<Field> fields = getAllFields(srcObj.getClass(), true);
        for ( Field f : fields ) {
            f.setAccessible(true);
            Object val = f.get(srcObj);
            // DO NOT do a shallow copy on the sub objects
            f.set(targetObj, val);
        }
        return targetObj;
    }

    public static Set<Field> getAllFields(Class<?> clz, boolean skipStaticFinals) {
        Set<Field> fields = new LinkedHashSet<Field>();
        Class<?> cls = clz;
        while ( cls != null ) {
            Field[] fs = cls.getDeclaredFields();
            for ( Field f : fs ) {
                // With skipStaticFinals set, a field that is either static or final is skipped,
                // not only one that is both.
                if ( skipStaticFinals && (Modifier.isFinal(f.getModifiers()) || Modifier.isStatic(f.getModifiers()))) {
                    continue;
                }
                fields.add(f);
            }
            // The walk goes up to Object, so inherited fields are included, subclass fields first.
            cls = cls.getSuperclass();
        }
        return fields;
    }

    public static Set<Annotation> getAllAnnotations(Class<?> clz) {
        Set<Annotation> annotations = new LinkedHashSet<Annotation>();
        Class<?> cls = clz;
        while ( cls != null ) {
            Annotation[] ans = cls.getAnnotations();
            for ( Annotation a : ans ) {
                annotations.add(a);
            }
            cls = cls.getSuperclass();
        }
        return annotations;
    }

    /**
     * Any visit result with continueScan true makes the scanner go into that node's fields or, for
     * a relation, its end node.
     */
    public static interface DbNodeVisitor {
        /**
         * The returned flag indicates whether the sub-field should be visited also.
         */
        public VisitNodeResult visitIdEntityNode  (IdEntity idEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection);
        public VisitNodeResult visitNestedEntityNode  (NestedEntity nestedEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection);
        public VisitNodeResult visitCustomRelationNode(Object relationEntity, Field graphIdField, Field startNodeField, Field endNodeField, Object directParent, Field fieldOnParent, boolean fieldIsCollection);
        public boolean isDeepClone();
    }

    /**
     * The returned flag and the returned result object (if not null, it represents the {@link Entity}, {@link NestedEntity} or {@link IdEntity} that
     * should be used to replace the existing object)
     */
    public static class VisitNodeResult {
        /**
         * By default the scan stops and the original object is kept.
         */
        private boolean continueScan = false;
        private Object returnValue = null;

        public VisitNodeResult(boolean continueScan) {
            this(continueScan, null);
        }

        public VisitNodeResult(boolean continueScan, Object returnValue) {
            this.continueScan = continueScan;
            this.returnValue = returnValue;
        }

        public boolean isContinueScan() {
            return continueScan;
        }
        public Object getReturnValue() {
            return returnValue;
        }
    }
}
