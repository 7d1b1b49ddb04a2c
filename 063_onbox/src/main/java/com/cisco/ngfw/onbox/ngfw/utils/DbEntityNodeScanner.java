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
 *  <p>This scanner scans all the node entities depth-first. For each node that the scanner
 *   visits, the registered visitor will be notified to perform certain actions such as deep clone.
 *   </p>
 *
 *
 */
public class DbEntityNodeScanner
{

  /**
   *  This callback interface is notified to visit each db node and return the visit result to
   *  the scanner. This way, our scanner doesn't have to treat each type differently.
   *
   */
  public static interface DbNodeVisitor
  {
    /**
     * This method will be called back when a nested entity node is visited
     * @param nestedEntity the nested entity node to be visited
     * @param directParent the parent object that references it
     * @param fieldOnParent the parent field that references it
     * @param fieldIsCollection tells if the referenced field/object on parent is a collection type
     * @return the visit result that contains if scan should continue by this scanner be continued
     */
    VisitNodeResult visitNestedEntityNode(NestedEntity nestedEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection);

    /**
     * This method will be called back when a id entity node is visited
     * @param idEntity the id entity node to be visited
     * @param directParent the parent object that references it
     * @param fieldOnParent the parent field that references it
     * @param fieldIsCollection tells if the referenced field/object on parent is a collection type
     * @return the visit result that contains if scan should continue by this scanner be continued
     */
    VisitNodeResult visitIdEntityNode(IdEntity idEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection);

    /**
     *   This method will be called back when a custom relation node is visited
     * @param relationshipEntity the custom relationship entity node to be visited
     * @param graphIdField The field referencing the graph id of the relationship entity
     * @param startNodeField The field referencing the start node of the relationship entity
     * @param endNodesField The field referencing the end nodes of the relationship entity
     * @param directParent the parent object that references it
     * @param fieldOnParent the parent field that references it
     * @param fieldIsCollection tells if the referenced field/object on parent is a collection type
     * @return the visit result that contains if scan should continue by this scanner be continued
     */
    VisitNodeResult visitCustomRelationNode(Object relationshipEntity,
        Field graphIdField,
        Field startNodeField,
        Field endNodesField,
        Object directParent,
        Field fieldOnParent,
        boolean fieldIsCollection
    );

    /**
     * This method tells if the every visited node should be cloned by the scanner
     * @return true if every visited node should be cloned by the scanner; false otherwise.
     */
    boolean isDeepClone();
  }

  /**
   *  The result of a visit performed by a db visitor
   */
  public static class VisitNodeResult
  {
    /**
     * The default of false only applies if a constructor leaves the value unset; both constructors
     * always set it.
     */
    private boolean continueScan = false;
    private Object returnValue = null;

    public VisitNodeResult(boolean continueScan)
    {
      // A null return value tells the scanner to keep the visited node itself.
      this(continueScan, null);
    }

    public VisitNodeResult(boolean continueScan, Object returnValue)
    {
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


  public DbEntityNodeScanner()
  {
  }

  /**
   *  Scans the entity object recursively. When the visitor requests deep cloning, a deep-cloned
   *  object from the input object is returned; otherwise the input object itself is returned.
   *
   * @param idEntityToScan the entity object to scan
   * @param dbNodeVisitor the visitor notified for every visited node
   * @return the deep-cloned object, or the input object when no deep cloning is requested
   * @throws IllegalArgumentException exception thrown per Java Reflection API
   * @throws IllegalAccessException exception thrown per Java Reflection API
   */
  public <T extends IdEntity> T scanIdEntity(T idEntityToScan, DbNodeVisitor dbNodeVisitor) throws IllegalArgumentException, IllegalAccessException
  {
    // A null root returns null before the visitor is consulted.
    if (idEntityToScan == null) {
      return null;
    }

    T idEntityToSaveFields = null;
    try {

      if (dbNodeVisitor.isDeepClone()) {
        // Requires an accessible no-arg constructor. Failure to instantiate is rethrown as
        // IllegalStateException, while access errors propagate as IllegalAccessException.
        idEntityToSaveFields = (T) idEntityToScan.getClass().newInstance();
      }

      doScanEntity(idEntityToScan, idEntityToSaveFields, dbNodeVisitor);

      // Returns the clone when deep cloning, otherwise the scanned input itself.
      return idEntityToSaveFields != null ? idEntityToSaveFields : idEntityToScan;

    } catch (InstantiationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * This method will trigger a cloning operation on the Entity instance: it walks through all the Entity instance's
   * fields and return the cloned object. When no-cloning operation is wanted on any db node, the cloning result object
   * should be null
   * @param entityToScan the target entity object to clone
   * @param entityToSaveFields the cloned Db node object (from its source db node object) where all the
   *                                      fields will be set based on the traversing of the source db node object
   * @param dbNodeVisitor the cloning operation callback that returns the cloning result object to save
   *                      in the entityToSaveFields
   * @throws IllegalArgumentException exception thrown per Java Reflection API
   * @throws IllegalAccessException exception thrown per Java Reflection API
   * @throws InstantiationException exception thrown per Java Reflection API
   */
  protected  void doScanEntity(Entity entityToScan, Entity entityToSaveFields, DbNodeVisitor dbNodeVisitor)
      throws IllegalArgumentException, IllegalAccessException, InstantiationException {

    // Final and static fields are excluded, so final instance fields in a clone keep their
    // constructor values.
    Set<Field> fields = getAllFields(entityToScan.getClass(), true);
    for (Field f : fields) {
      f.setAccessible(true);
      // @Transient fields are neither visited nor copied. In a clone they keep whatever the no-arg
      // constructor set.
      if (f.isAnnotationPresent(Transient.class)) {
        continue;
      }
      Object val = f.get(entityToScan);

      // A null field is written to the clone explicitly, so a value set by the clone's constructor
      // does not survive.
      if (val == null) {
        if (entityToSaveFields != null) {
          f.set(entityToSaveFields, null);
        }
        continue;
      }

      if (val instanceof Collection<?>) {
        Collection<Object> objs = (Collection<Object>)val;
        //we must create a collection of items that won't be mutated when we iterate over it.
        List<Object> tmpList = new ArrayList(objs);

        Collection<Object> objsToSave = null;
        if (entityToSaveFields != null) {
          // The empty collection is attached to the clone before items are added. Its class must
          // have a no-arg constructor, or InstantiationException is thrown.
          objsToSave = (Collection<Object>)val.getClass().newInstance();
          f.set(entityToSaveFields, objsToSave);
        }

        for (Object obj : tmpList) {
          // Each item is scanned with fieldIsCollection set to true, so the visitor can tell list
          // members from single references.
          Object thisVal = this.scanSingleElementValue(obj, entityToScan, f, true, dbNodeVisitor);
          if (objsToSave != null) {
            // Items are added in the order of the snapshot, including null items, which
            // scanSingleElementValue returns unchanged.
            objsToSave.add(thisVal);
          }
        }
      } else {
        Object retVal = this.scanSingleElementValue(val, entityToScan, f, false, dbNodeVisitor);
        if (entityToSaveFields != null) {
          f.set(entityToSaveFields, retVal);
        }
      }
    }
  }

  /**
   * This method will be called for every Entity object that is cloned by this db visitor
   * @param entityToScan the source object within the source Entity that is to be cloned
   * @param directParent the parent of the source object within the source Entity that is to be cloned
   * @param fieldOnParent the field (on the parent of the source object) that
   *                      references the source object within the source Entity that is to be cloned
   * @param fieldIsCollection tells if the referenced field (on the parent of the source object) that
   *                      references the source object within the source Entity that is to be cloned is a collection
   * @param dbNodeVisitor the cloning operation callback that returns the cloning result object to save
   *                      in the entityToSaveFields
   * @return the Entity instance that is cloned from the input object.
   * @throws IllegalArgumentException exception thrown per Java Reflection API
   * @throws IllegalAccessException exception thrown per Java Reflection API
   * @throws InstantiationException exception thrown per Java Reflection API
   */
  protected Object scanSingleElementValue(Object entityToScan, Object directParent, Field fieldOnParent,
      boolean fieldIsCollection, DbNodeVisitor dbNodeVisitor)
      throws IllegalArgumentException, IllegalAccessException, InstantiationException {
    if (entityToScan == null) {
      return null;
    }

    if (entityToScan instanceof NestedEntity) {

      NestedEntity nestedEntity = (NestedEntity) entityToScan;
      VisitNodeResult nodeResult = dbNodeVisitor.visitNestedEntityNode(nestedEntity,
          directParent, fieldOnParent, fieldIsCollection);
      // A visitor may substitute another object for the node by returning it. A null return value
      // keeps the original.
      Object returnValue = nodeResult.getReturnValue() != null ?
          nodeResult.getReturnValue() : entityToScan;
      if (nodeResult.isContinueScan()) {
        //for the nestedEntity values, we must drill down to scan its fields recursively
        Object targetValue = dbNodeVisitor.isDeepClone() ? returnValue.getClass().newInstance() : null;
        // The visitor's replacement (returnValue) is the object whose fields are read. The target
        // is built from the replacement's class, so a replacement of another class has all of its
        // fields copied.
        doScanEntity((Entity)returnValue, (Entity)targetValue, dbNodeVisitor);
        return (targetValue == null ? returnValue : targetValue);
      } else {
        // The node is not descended into, so under deep cloning only its top level is copied. Its
        // referenced objects and collections stay shared with the source.
        return dbNodeVisitor.isDeepClone() ? DbEntityNodeScanner.shallowClone(returnValue) : returnValue;
      }
    } else if (entityToScan instanceof IdEntity) {

      IdEntity idEntity = (IdEntity)entityToScan;
      VisitNodeResult nodeResult = dbNodeVisitor.visitIdEntityNode(idEntity,
          directParent, fieldOnParent, fieldIsCollection);
      // Same substitution rule as for nested entities: a null return value keeps the original
      // node.
      Object returnValue = nodeResult.getReturnValue() != null ?
          nodeResult.getReturnValue() : entityToScan;
      if (nodeResult.isContinueScan()) {
        Object targetValue = dbNodeVisitor.isDeepClone() ? returnValue.getClass().newInstance() : null;
        doScanEntity((Entity)returnValue, (Entity)targetValue, dbNodeVisitor);
        return (targetValue == null ? returnValue : targetValue);
      } else {
        // Same as for nested entities: the copy is shallow, so children are shared with the source
        // graph.
        return dbNodeVisitor.isDeepClone() ? DbEntityNodeScanner.shallowClone(returnValue) : returnValue;
      }
    } else {

      // Anything that is not an Entity subtype ends up here, including plain values such as
      // strings and numbers.
      return processNonEntitySingleValue(entityToScan, directParent, fieldOnParent, fieldIsCollection, dbNodeVisitor);

    }
  }

  /**
   * Handles a value that is neither a nested entity nor an id entity; only @RelationshipEntity
   * values are visited, all other values are returned as they are.
   * @param entityToScan the source relationship node object to clone
   * @param directParent the parent of the source db node object
   * @param fieldOnParent the field (on the parent of the source db node object) that
   *                      references the source db node object
   * @param fieldIsCollection tells if the referenced field (on the parent of the db node object) that
   *                      references the db node object is a collection
   * @param dbNodeVisitor the cloning operation callback that returns the cloning result object to save
   *                      in the entityToSaveFields
   * @return the db node that is cloned from the input relationship object
   * @throws IllegalArgumentException exception thrown per Java Reflection API
   * @throws IllegalAccessException exception thrown per Java Reflection API
   * @throws InstantiationException exception thrown per Java Reflection API
   */
  protected Object processNonEntitySingleValue(Object entityToScan, Object directParent, Field fieldOnParent,
      boolean fieldIsCollection, DbNodeVisitor dbNodeVisitor)
      throws IllegalArgumentException, IllegalAccessException, InstantiationException {

    // at this point we may have a few Complex instances (perhaps a wrapped data)
    // but some of them are @RelationshipEntity type, we would like to see if we can
    // find the nested entities within them
    
    // perform type checking to see if it is of @RelationshipEntity type (for edge class)
    Class<?> clz = entityToScan.getClass();
    boolean isRelationshipType = false;
    for (Annotation a : getAllAnnotations(clz)) {
      // The annotations are collected from the whole superclass chain, so an annotation on any
      // ancestor marks the value as a relationship.
      if (RelationshipEntity.class.isAssignableFrom(a.annotationType())) {
        isRelationshipType = true;
        break;
      }
    }

    // Values without @RelationshipEntity are returned unchanged and never copied, even under deep
    // cloning.
    if (!isRelationshipType) {
      return entityToScan;
    }

    // we fetch the end node, start node and graph id fields via reflection
    Field endNodesField = null;
    Field startNodeField = null;
    Field graphIdField = null;

    Set<Field> fields = getAllFields(clz, true);

    for (Field f : fields) {

      for (Annotation a : f.getAnnotations()) {
        if (EndNode.class.isAssignableFrom(a.annotationType())) {
          endNodesField = f;
          break;
        } else if (StartNode.class.isAssignableFrom(a.annotationType())) {
          startNodeField = f;
          break;
        } else if (GraphId.class.isAssignableFrom(a.annotationType()) ||
            Id.class.isAssignableFrom(a.annotationType()) ||
            GeneratedValue.class.isAssignableFrom(a.annotationType())) {
          graphIdField = f;
          break;
        }
      }

      // Scanning stops once all three fields are found. Until then, a later field with the same
      // annotation replaces an earlier match. Fields are seen subclass first.
      if (endNodesField != null && startNodeField != null && graphIdField != null) {
        break;
      }
    }

    // Any of the three fields may be null when the class lacks the matching annotation.
    VisitNodeResult nodeResult = dbNodeVisitor.visitCustomRelationNode(entityToScan, graphIdField, startNodeField, endNodesField,
          directParent, fieldOnParent, fieldIsCollection);

    Object returnValue = nodeResult.getReturnValue() != null ?
        nodeResult.getReturnValue() : entityToScan;

    // The relationship object is cloned before its end node field is rewritten below. Without
    // this, the rewrite would change the source relationship.
    if (dbNodeVisitor.isDeepClone()) {
      returnValue = shallowClone(returnValue);
    }

    // Descent only happens when the visitor asks for it and an @EndNode field exists. The start
    // node is never scanned from here, which keeps the walk from turning back toward the parent.
    if (!nodeResult.isContinueScan() || endNodesField == null) {
      return returnValue;
    }

    endNodesField.setAccessible(true);

    // scan the end node value recursively; it may be a collection or a single value
    Object endNodeVal = endNodesField.get(returnValue);

    // With no end node there is nothing further to scan, and the (possibly cloned) relationship is
    // returned.
    if (endNodeVal == null) {
      return returnValue;
    }

    if (endNodeVal instanceof Collection<?>) {
      Collection<Object> objs = (Collection<Object>)endNodeVal;
      //we must create a collection of items that won't be mutated when we iterate over it.
      List<Object> tmpList = new ArrayList(objs);

      Collection<Object> targetColl = null;
      if (dbNodeVisitor.isDeepClone()) {
        // The collection is rebuilt by calling the no-arg constructor of the source collection's
        // class. Items are added in the source iteration order.
        targetColl = (Collection<Object>)objs.getClass().newInstance();
        endNodesField.set(returnValue, targetColl);
      }

      Object objVal;
      for (Object obj : tmpList) {
        // The parent passed on is the original relationship object, not the clone, so the visitor
        // always sees source-side parents.
        objVal = this.scanSingleElementValue(obj, entityToScan, endNodesField, true, dbNodeVisitor);
        if (targetColl != null) {
          targetColl.add(objVal);
        }
      }
    } else {
      Object retVal = this.scanSingleElementValue(endNodeVal, entityToScan, endNodesField, false, dbNodeVisitor);
      if (dbNodeVisitor.isDeepClone()) {
        // Only the clone's end node is replaced; the source relationship keeps its own value.
        endNodesField.set(returnValue, retVal);
      }
    }

    return returnValue;
  }

  /**
   * This method will clone the Object instance: it walks through all instance's
   * fields and return the shallow-cloned object
   * @param srcObj the target object to be shallow cloned
   * @return the object that is shallow-cloned from the input object.
   * @throws InstantiationException exception thrown per Java Reflection API
   * @throws IllegalAccessException exception thrown per Java Reflection API
   */
  public static Object shallowClone(Object srcObj) throws InstantiationException, IllegalAccessException {
    if (srcObj == null) {
      return null;
    }

    // Needs a no-arg constructor. Collections and referenced objects end up shared between source
    // and copy.
    Object targetObj = srcObj.getClass().newInstance();

    Set<Field> fields = getAllFields(srcObj.getClass(), true);
    for (Field f : fields) {
      f.setAccessible(true);
      // Final and static fields are skipped by getAllFields, so the copy keeps its constructor
      // values for those.
      Object val = f.get(srcObj);
      f.set(targetObj, val);
    }

    return targetObj;
  }

  public static Set<Field> getAllFields(Class<?> clz, boolean skipStaticFinals)
  {
    // Insertion order puts a class's own fields before those of its superclasses. A field hidden
    // by a same-named subclass field is a distinct Field, so both are kept.
    Set<Field> fields = new LinkedHashSet<>();
    for (Class<?> cls = clz; cls != null; cls = cls.getSuperclass())
    {
      Field[] fs = cls.getDeclaredFields();
      for (Field f : fs)
      {
        // A field is skipped when it is final or static, not only when it is both.
        if (skipStaticFinals && (Modifier.isFinal(f.getModifiers()) || Modifier.isStatic(f.getModifiers())))
        {
          continue;
        }
        fields.add(f);
      }
    }
    return fields;
  }

  public static Set<Annotation> getAllAnnotations(Class<?> clz)
  {
    // The set drops duplicates, such as an @Inherited annotation that shows up again on a
    // superclass.
    Set<Annotation> annotations = new LinkedHashSet<>();
    for (Class<?> cls = clz; cls != null; cls = cls.getSuperclass())
    {
      // getAnnotations also returns @Inherited annotations from superclasses, which the walk then
      // meets a second time.
      Annotation[] ans = cls.getAnnotations();
      for (Annotation a : ans)
      {
        annotations.add(a);
      }
    }
    return annotations;
  }
}
