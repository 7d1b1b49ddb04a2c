package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DbEntityReference;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.ModelClassDependency;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.onbox.utils.NodeDependencySorter;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.Transient;
import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModelGraphRepository {

    private final static Logger LOGGER = LoggerFactory.getLogger(ModelGraphRepository.class);

    @Autowired
    protected ConfigDbModelsProcessor configDbModelsProcessor;

    private static Map<Class, Map<Class, Class[]>> refClassReplacementMap = null;

    /**
     * Get the replacement classes of a class referenced from another class.
     *
     * @return The replacement classes for dependsOnClass when referenced from aClass; null if there are none.
     */
    public Class[] getReferenceReplacementClasses(Class aClass, Class dependsOnClass) {
        // The replacement map is loaded lazily on first use. The inner check stops a second thread
        // from loading it again after waiting on the lock.
        if (refClassReplacementMap == null) {
            synchronized (this) {
                if (refClassReplacementMap == null) {
                    refClassReplacementMap = configDbModelsProcessor.getClassRefReplacementMap();
                }
            }
        }

        // A null result means aClass has no replacements at all, or none for dependsOnClass.
        Map<Class, Class[]> classMap = refClassReplacementMap.get(aClass);
        if (classMap == null) {
            return null;
        }

        Class[] classes = classMap.get(dependsOnClass);
        return classes;
    }

    private static final Class[] ROOT_MODEL_CLASSES = new Class[]{
            ManagementEntity.class,
            ConfigEntity.class,
            OperationalEntity.class,
            CompositeEntity.class
    };

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    public static boolean isAbstractOrInterface(Class<?> someClass) {
        return Modifier.isAbstract(someClass.getModifiers()) || Modifier.isInterface(someClass.getModifiers());
    }

    public static Class getRootModelClass(Class leafModelClass) {
        return ROOT_MODEL_CLASSES[getRootModelClassIndex(leafModelClass)];
    }

    /**
     * Use to filter class fields to exclude Next and Predecessor fields
     *
     * @param customRelationClass the field type class (not field name)
     * @return true if this type should be ignored.
     */
    public static boolean isCustomRelationIgnored(Class<?> customRelationClass) {
        return Next.class.isAssignableFrom(customRelationClass) ||
                Predecessor.class.isAssignableFrom(customRelationClass);
    }

    /**
     * The first root in array order that is assignable from the class wins. A class that is not
     * under any root throws IllegalStateException.
     */
    public static int getRootModelClassIndex(Class leafModelClass) {
        for (int i = 0; i < ROOT_MODEL_CLASSES.length; ++i) {
            if (ROOT_MODEL_CLASSES[i].isAssignableFrom(leafModelClass)) {
                return i;
            }
        }
        final String msg = "Unknown leaf model class type: " + leafModelClass.getName();
        LOGGER.error(msg);
        throw new IllegalStateException(msg);
    }

    /**
     * Get the class model class dependency
     *
     * @return ModelClassDependency if found in DB, otherwise null.
     */
    public ModelClassDependency getModelClassDependency() {
        RepositoryParam repositoryParam = new RepositoryParam()
                .numRefLevels(0);
        EntityList<ModelClassDependency> el = managementEntityRepository
                .getAll(ModelClassDependency.class, null, null, null, repositoryParam);

        // If several ModelClassDependency records exist, only the first one returned is used.
        if (el != null && el.getEntities().size() > 0) {
            return el.getEntities().iterator().next();
        }

        return null;
    }

    public SetMultimap<Class, Class> scanClassRelations(final Set<Class> allLeafClassNames) {
        final Reflections reflections = ReflectionsProvider.getReflectionsForPackageWithName("com.cisco.ngfw.onbox.models", true);

        final SetMultimap<Class, Class> deps = MultimapBuilder.hashKeys().hashSetValues().build();

        // Only concrete IdEntity subtypes are scanned. Operational entities are excluded from the
        // config graph. Every class kept here is also recorded in allLeafClassNames.
        reflections.getSubTypesOf(IdEntity.class).stream()
                .filter(aClass -> {
                    if (Modifier.isAbstract(aClass.getModifiers())) {
                        return false;
                    }
                    if (OperationalEntity.class.isAssignableFrom(aClass)) {
                        // as this is used for config db, so skip operational entity
                        return false;
                    }
                    return true;
                })
                .forEach(aClass -> {
                    allLeafClassNames.add(aClass);

                    for (final Field field : ReflectionUtils.getAllFields(aClass)) {

                        // skip transient fields
                        if (field.isAnnotationPresent(Transient.class)) {
                            continue;
                        }

                        // For collection fields, the element type is what creates the dependency,
                        // not the collection class.
                        if (Collection.class.isAssignableFrom(field.getType())) {
                            Type type = getGenericType(field);
                            Class<?> collectionTypeClass = ReflectionUtils.forName(type.getTypeName(), ModelGraphRepository.class.getClassLoader());
                            populateFieldTypes(reflections, deps, aClass, collectionTypeClass, field);
                        } else {
                            populateFieldTypes(reflections, deps, aClass, field.getType(), field);
                        }
                    }
                });

        return deps;
    }

    /**
     * The field.getGenericType() returns a java.lang.reflect.Type, which can be ParameterizedType, TypeVariable, or other characteristic
     * type. The implementation of this function assumes the following usage model:
     * - if the generic type is ParameterizedType, then the first argument is the class.
     * - if the generic type is TypeVariable, then the first bound on the type is taken.
     * - we do not support a mixed sequence of ParameterizedType / TypeVariable restrictions. However the underlying
     * TypeVariable can use multiple restrictions like: "<T extends Interface1 & Interface2>"
     *
     * @param field The field that supplies <T> of a Collection<T> type.
     * @return The type
     */
    private Type getGenericType(Field field) {
        Type type = field.getGenericType();
        // Collection<Foo> resolves to Foo. Collection<T extends A & B> resolves to A. A raw
        // Collection field is returned unchanged, so the collection type itself is used.
        if (ParameterizedType.class.isAssignableFrom(type.getClass())) {
            type = ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        if (TypeVariable.class.isAssignableFrom(type.getClass())) {
            type = ((TypeVariable) type).getBounds()[0];
        }
        return type;
    }

    private void populateFieldTypes(final Reflections reflections, final SetMultimap<Class, Class> deps,
                                    final Class<? extends Entity> aClass,
                                    final Class<?> fieldClass,
                                    final Field refField) {
        // A nested entity does not become a graph node. Its fields are scanned, and any references
        // they hold are credited to the owning aClass.
        if (NestedEntity.class.isAssignableFrom(fieldClass)) {
            // if class type is a nested entity, assume no other dependency
            // if subtype to such nested entity, more recursion
            processNestedEntity(reflections, deps, fieldClass, aClass);
        } else if (IdEntity.class.isAssignableFrom(fieldClass) || DbEntityReference.class.isAssignableFrom(fieldClass)) {
            Class[] refClasses = null;
            /* If we do not have provided AllowedTypes annotation, continue without null checks and as usual.
             * Then the classes we would try to populate would be all the classes that are a part of the same
             * hierarchy as the direct field class.
             * Otherwise, explicitly set the allowedTypes to the provided classes in addition to
             * doing some null checks.*/
            if (!refField.isAnnotationPresent(AllowedTypes.class)) {
                // Without @AllowedTypes, the declared field class and all of its concrete subtypes
                // become dependencies.
                refClasses = new Class[]{fieldClass};
            } else {
                AllowedTypes allowedTypesAnnotation = refField.getAnnotation(AllowedTypes.class);
                refClasses = allowedTypesAnnotation.types();

                // An @AllowedTypes annotation with no types is rejected, because it would leave
                // the field with no dependency target.
                if (refClasses == null || refClasses.length == 0) {
                    LOGGER.error("'types' attribute in the AllowedTypes annotation is null/empty for class {}", aClass.getSimpleName());
                    throw new IllegalArgumentException("'types' attribute in the AllowedTypes annotation cannot be null or empty, for field " + refField.getName() + " in class " + aClass.getSimpleName());
                }
            }

            // A field typed as aClass itself or one of its supertypes would make aClass depend on
            // itself or its own hierarchy. The processor's replacement classes are used instead.
            // Without replacements, the original refClasses are kept and only a warning is logged.
            if (fieldClass.isAssignableFrom(aClass)) {
                // if aClass is fieldClass or aClass is a subtype of fieldClass, do not use field class, use replacement
                // classes instead if they are provided.

                final Class[] replacementClasses = getReferenceReplacementClasses(aClass, fieldClass);
                if (replacementClasses == null) {
                    LOGGER.warn("Find self to super-type dependency without replacement, aClass is {}, depends on super-type {}",
                            aClass.getSimpleName(), fieldClass.getSimpleName());
                } else {
                    // print this for info-level only
                    LOGGER.info("Class {} depends on fieldClass {}, but fieldClass is replaces with {} other classes",
                            aClass.getSimpleName(), fieldClass.getSimpleName(), replacementClasses.length);
                    refClasses = replacementClasses;
                }
            }

            for (Class refClass : refClasses) {

                // This check depends only on fieldClass, so for a given call it gives the same
                // result on every pass of the loop.
                if (!IdEntity.class.isAssignableFrom(fieldClass) && !DbEntityReference.class.isAssignableFrom(fieldClass)) {
                    LOGGER.error("Un-supported reference class {}, aClass is {}, fieldClass is {}",
                            refClass.getName(), aClass.getSimpleName(), fieldClass.getSimpleName());

                    throw new IllegalStateException("Unsupported reference class " + refClass.getName());
                }

                // This never adds a self edge or an edge to a supertype of aClass. Abstract
                // classes and interfaces are never added either, because only concrete leaves take
                // part in the sort.
                if (!refClass.isAssignableFrom(aClass) && !isAbstractOrInterface(refClass)) {
                    deps.put(aClass, refClass);
                }

                // get all subtypes
                for (Class<?> subClass : (Set<Class<?>>) reflections.getSubTypesOf(refClass)) {
                    // A subtype that is aClass or one of its supertypes is skipped. The field may
                    // be inherited, so aClass does not have to depend on its own hierarchy.
                    if (subClass.isAssignableFrom(aClass)) {
                        // if the aClass is the subClass or a subtype of it, skip it
                        // could be that field is from a superClass, so aClass may not depend on the field.
                    } else {
                        // this is Id entity, ignore the nested entity requirement.
                        if (!isAbstractOrInterface(subClass)) {
                            deps.put(aClass, subClass);
                        }

                    }
                }
            }
        } else {
            /*
             * Assume embedded relationship class, which can have IdEntity type fields
             * This relationship class can have the NestedEntity field type, which need handling
             */
            processRelationshipFieldType(reflections, deps, fieldClass, aClass);
        }
    }

    private void processRelationshipFieldType(final Reflections reflections, final SetMultimap<Class, Class> deps,
                                              final Class<?> fieldClass,
                                              final Class<? extends Entity> aClass) {

        // check for @Next and @Predecessor
        if (isCustomRelationIgnored(fieldClass)) {
            return;
        }

        // check for @RelationshipEntity
        boolean isRelationshipType = false;
        // A field class that is neither an entity nor annotated with @RelationshipEntity adds no
        // dependency.
        for (final Annotation anno : ReflectionUtils.getAllAnnotations(fieldClass)) {
            if (RelationshipEntity.class.isAssignableFrom(anno.annotationType())) {
                isRelationshipType = true;
                break;
            }
        }
        if (!isRelationshipType) {
            return;
        }

        Field endNodeField = null;
        // Only the first @EndNode field found on fieldClass is followed. The relationship field's
        // dependencies are resolved through that field's type.
        for (final Field f : ReflectionUtils.getAllFields(fieldClass)) {
            for (final Annotation a : ReflectionUtils.getAllAnnotations(f)) {
                if (EndNode.class.isAssignableFrom(a.annotationType())) {
                    endNodeField = f;
                    break;
                }
            }
            if (endNodeField != null) {
                break;
            }
        }
        if (endNodeField != null) {
            if (Collection.class.isAssignableFrom(endNodeField.getType())) {
                Type type = getGenericType(endNodeField);
                Class<?> collectionTypeClass = ReflectionUtils.forName(type.getTypeName(), ModelGraphRepository.class.getClassLoader());
                populateFieldTypes(reflections, deps, aClass, collectionTypeClass, endNodeField);
            } else {
                populateFieldTypes(reflections, deps, aClass, endNodeField.getType(), endNodeField);
            }
        }
    }

    private void processNestedEntity(final Reflections reflections, final SetMultimap<Class, Class> deps,
                                     final Class<?> fieldClass,
                                     final Class<? extends Entity> aClass) {

        // Nested entity has no id, may not have inheritance, but can references other complex type
        // check the fields of nested entity, and check their reference type and inheritance
        // this nested field refers to a sub-type of "fieldClass"
        final Set<Class<?>> allLeafClasses = new LinkedHashSet<>();
        if (!isAbstractOrInterface(fieldClass)) {
            allLeafClasses.add(fieldClass);
        }
        for (final Class<?> subClass : reflections.getSubTypesOf(fieldClass)) {
            if (!isAbstractOrInterface(subClass)) {
                allLeafClasses.add(subClass);
            }
        }

        // Subtypes share inherited fields, so each Field is processed only once across all the
        // leaves.
        final Set<Field> fieldsFound = new HashSet<>();
        for (final Class<?> leafClz : allLeafClasses) {
            for (final Field nestedField : ReflectionUtils.getAllFields(leafClz)) {
                if (fieldsFound.contains(nestedField)) {
                    continue;
                }
                fieldsFound.add(nestedField);

                if (nestedField.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                if (NestedEntity.class.isAssignableFrom(nestedField.getType())) {
                    // nested entity can has other nested entity fields, recursively process them
                    processNestedEntity(reflections, deps, nestedField.getType(), aClass);
                } else if (IdEntity.class.isAssignableFrom(nestedField.getType()) ||
                        DbEntityReference.class.isAssignableFrom(nestedField.getType())) {
                    populateFieldTypes(reflections, deps, aClass, nestedField.getType(), nestedField);
                } else if (Collection.class.isAssignableFrom(nestedField.getType())) {
                    Type type = getGenericType(nestedField);
                    Class<?> collectionTypeClass = ReflectionUtils.forName(type.getTypeName(), ModelGraphRepository.class.getClassLoader());

                    populateFieldTypes(reflections, deps, aClass, collectionTypeClass, nestedField);
                }
                // other simple types are ignored
            }
        }
    }


    public ModelClassDependency storeModelClassDependencyOrder() {
        // This clears the cached replacement map so the next lookup reloads it from the processor.
        refClassReplacementMap = null;

        Set<Class> allLeafClasses = new HashSet<>();
        final SetMultimap<Class, Class> classRels = scanClassRelations(allLeafClasses);

        // The asMap view of a multimap does not accept new keys. It is copied into a HashMap so
        // that leaf classes without dependencies can be added below.
        Map<Class, Collection<Class>> refMap = new HashMap(classRels.asMap());
        final List<String> sortedNames = getSortedClassNames(refMap, allLeafClasses);

        RepositoryParam repositoryParam = new RepositoryParam()
                .numRefLevels(1);
        EntityList<ModelClassDependency> el = managementEntityRepository
                .getAll(ModelClassDependency.class, null, null, null, repositoryParam);

        ModelClassDependency dep = null;
        // At most one record is kept up to date. The existing record is overwritten, or a new one
        // is created when none is found.
        if (el != null && el.getEntities().size() > 0) {
            dep = el.getEntities().iterator().next();
            dep.setSortedModelClassNames(sortedNames);
            managementEntityRepository.update(ModelClassDependency.class, dep, repositoryParam);
        } else {
            dep = new ModelClassDependency();
            dep.setSortedModelClassNames(sortedNames);
            managementEntityRepository.create(ModelClassDependency.class, dep, repositoryParam);
        }
        return dep;
    }

    protected List<String> getSortedClassNames(Map<Class, Collection<Class>> refMap, Set<Class> allLeafClasses) {
        // first call the CFGDB for inserting deps.
        configDbModelsProcessor.processClassReferenceMap(refMap);
        // check for bad references and add leaf classes that have no deps
        for (final Class leafClass : allLeafClasses) {
            if (!refMap.containsKey(leafClass)) {
                // Leaves with no outgoing references still get an empty entry so the sorter
                // includes them in its output.
                refMap.put(leafClass, new ArrayList<>(0));
            } else {
                final int keyRootClzIdx = ModelGraphRepository.getRootModelClassIndex(leafClass);
                final Class keyRootClz = ROOT_MODEL_CLASSES[keyRootClzIdx];
                Class itemRootClz = null;
                int itemRootClzIdx = -1;

                for (final Class item : refMap.get(leafClass)) {
                    itemRootClzIdx = ModelGraphRepository.getRootModelClassIndex(item);
                    itemRootClz = ROOT_MODEL_CLASSES[itemRootClzIdx];

                    // Root indices follow ROOT_MODEL_CLASSES order: ManagementEntity 0,
                    // ConfigEntity 1, OperationalEntity 2, CompositeEntity 3. A class may depend
                    // only on classes whose root index is the same as or lower than its own. If
                    // either side is Composite or Operational, the breach is only logged.
                    // Otherwise it stops the build. For example, a ManagementEntity leaf
                    // referencing a ConfigEntity leaf (0 < 1) throws.
                    if (itemRootClzIdx > keyRootClzIdx) {
                        final String msg =
                                String.format("%s class '%s' cannot depend on a(n) %s type '%s'! Please review your model class definitions!"
                                        , keyRootClz.getSimpleName(), leafClass.getName(), itemRootClz.getSimpleName(), item.getName());
                        final List<Class> rootClasses = Arrays.asList(keyRootClz, itemRootClz);
                        if (rootClasses.contains(CompositeEntity.class) ||
                                rootClasses.contains(OperationalEntity.class)) {
                            LOGGER.warn(msg);
                        } else {
                            LOGGER.error(msg);
                            throw new IllegalStateException(msg);
                        }
                    }
                }
            }
        }

        // The sorter receives every leaf as a key. Root ordering is applied afterwards, so the
        // sorter's own order only decides the order within each root group.
        List<Class> sortedClasses = NodeDependencySorter.sortDependency(refMap);

        // now let the CFGDB process the sorted classes.
        configDbModelsProcessor.processSortedClasses(sortedClasses);

        final Map<Class, List<String>> sortedClassNamesByRoot = new HashMap<>(ROOT_MODEL_CLASSES.length);
        for (final Class clz : ROOT_MODEL_CLASSES) {
            // preallocate list of reasonable size...
            final List<String> names = new ArrayList<>(sortedClasses.size());
            sortedClassNamesByRoot.put(clz, names);
        }

        // bin the classes to their root types
        for (final Class clz : sortedClasses) {
            final Class rootClass = getRootModelClass(clz);
            sortedClassNamesByRoot.get(rootClass).add(clz.getName());
        }
        // now reconstruct all the classes in ascending order according to their root class.
        final List<String> allSortedNames = new ArrayList<>(sortedClasses.size());
        // The output is grouped by root in ROOT_MODEL_CLASSES order, and each group keeps the
        // relative order from the dependency sort. With sorted classes [C1, M1, C2], where C is
        // config and M is management, the result is [M1, C1, C2].
        for (final Class clz : ROOT_MODEL_CLASSES) {
            allSortedNames.addAll(sortedClassNamesByRoot.get(clz));
        }

        return allSortedNames;
    }
}
