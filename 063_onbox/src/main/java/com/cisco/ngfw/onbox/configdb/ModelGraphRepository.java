package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CloudConfig;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DbEntityReference;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.ModelClassDependency;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.models.RBACResource;
import com.cisco.ngfw.onbox.models.RBACResourceBase;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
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

/**
 * Class to scan model package for relationships between entities
 */
@Component
public class ModelGraphRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelGraphRepository.class);

    public static final String MODEL_PACKAGE = "com.cisco.ngfw.onbox.models";

    private static final Map<Class, Map<Class, Class[]>> REF_CLASS_REPLACEMENT_MAP = new HashMap<>();
    private static final Class[] ROOT_MODEL_CLASSES;

    static {
        /**
         * Flex Config Object and Smart CLI are special model classes depend on all virtual entity variable classes
         */
        Collection<Class> entityVariableTypes = VariableType.allSupportedEntityVarClasses();
        Class[] classArray = entityVariableTypes.toArray(new Class[entityVariableTypes.size()]);
        Map<Class, Class[]> classMap = new HashMap<>(1);
        // FlexConfigObject and SmartCLI share one map; a ConfigEntity reference from them is
        // widened to every entity variable class.
        classMap.put(ConfigEntity.class, classArray);
        REF_CLASS_REPLACEMENT_MAP.put(FlexConfigObject.class, classMap);
        REF_CLASS_REPLACEMENT_MAP.put(SmartCLI.class, classMap);

        /**
         * RBACResource model is special model class whose dependency on its RBACResourceBase super-type is dropped
         */
        Map<Class, Class[]> rbacMap = new HashMap<>(1);
        // An empty replacement array makes RBACResource record no dependency for its
        // RBACResourceBase field.
        rbacMap.put(RBACResourceBase.class, new Class[0]);
        REF_CLASS_REPLACEMENT_MAP.put(RBACResource.class, rbacMap);

        // NOTE: don't change the order of this array!
        ROOT_MODEL_CLASSES = new Class[] {
                ManagementEntity.class,
                ConfigEntity.class,
                OperationalEntity.class,
                CompositeEntity.class,
        };
    }

    /**
     * Get the replacement classes for dependency
     *
     * @param aClass        Class
     * @param dependsOnClass    dependent parent class
     * @return              replacement classes or NULL by default.
     */
    public static Class[] getReferenceReplacementClasses(Class aClass, Class dependsOnClass) {
        // Returns null both for classes without replacements and for unmatched dependency classes,
        // so callers must treat null as "no replacement".
        Map<Class, Class[]> classMap = REF_CLASS_REPLACEMENT_MAP.get(aClass);
        if (classMap == null) {
            return null;
        }
        return classMap.get(dependsOnClass);
    }

    /**
     * Check if class / interface is abstract or interface
     *
     * @param someClass Class
     *
     * @return true if class is abstract or interface
     */
    public static boolean isAbstractOrInterface(Class<?> someClass) {
        return Modifier.isAbstract(someClass.getModifiers()) || Modifier.isInterface(someClass.getModifiers());
    }

    /**
     * Get the root model class of the input leaf model class type
     * @param leafModelClass leaf model class
     * @return  the correspond root model class, e.g. ConfigEntity.class
     */
    public static Class getRootModelClass(Class leafModelClass) {
        // The index lookup throws IllegalStateException for unknown classes, so no out-of-range
        // index can reach the array.
        return ROOT_MODEL_CLASSES[getRootModelClassIndex(leafModelClass)];
    }

    /**
     * Check if the input custom relation class type should be ignored when calculate dependency
     * @param customRelationClass custom Relation class type
     * @return true if should be ignored
     */
    public static boolean isCustomRelationIgnored(Class<?> customRelationClass) {
        // Ignore the dependency from predecessor and next
        return Next.class.isAssignableFrom(customRelationClass) ||
                Predecessor.class.isAssignableFrom(customRelationClass);
    }

    /**
     * Get the root model class index of the given model class
     * @param leafModelClass leaf model class
     * @return root model class index
     */
    public static int getRootModelClassIndex(Class leafModelClass) {
        // get the root model class of this model class
        for (int i = 0; i < ROOT_MODEL_CLASSES.length; i++) {
            // The first matching root wins, so the array order also decides the root of a class
            // that is assignable to more than one.
            if (ROOT_MODEL_CLASSES[i].isAssignableFrom(leafModelClass)) {
                return i;
            }
        }
        String msg = "Unknown leaf model class type: " + leafModelClass.getName();
        LOGGER.error(msg);
        throw new IllegalStateException(msg);
    }

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    public ModelClassDependency getModelClassDependency() {
        // Only the stored singleton itself is needed here, without loading any references.
        RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(0);
        EntityList<ModelClassDependency> el = managementEntityRepository.getAll(ModelClassDependency.class, null, null,
                null, repositoryParam);
        // Only the first entity is returned; an empty or null list gives null.
        if (el != null && el.getEntities().size() > 0) {
            return el.getEntities().iterator().next();
        }
        return null;
    }

    /**
     * Scan the dependency between model classes
     *
     * @param allLeafClassNames out parameter to return all leaf class names.
     * @return mapping between model class and the class it depends on.
     */
    public SetMultimap<Class, Class> scanClassRelations(Set<Class> allLeafClassNames) {
        Reflections reflections = ReflectionsProvider.getModelsReflections();
        SetMultimap<Class, Class> deps = MultimapBuilder.hashKeys().hashSetValues().build();

        /**
         * Skipping following types of IdEntity class.
         * 1) Abstract Class
         * 2) Operational Entity
         */
        reflections.getSubTypesOf(IdEntity.class).stream().filter(aClass -> {
            // Abstract and operational classes are neither leaves nor dependency sources, so they
            // are excluded from the order.
            if (Modifier.isAbstract(aClass.getModifiers())) {
                return false;
            }
            if (OperationalEntity.class.isAssignableFrom(aClass)) {
                return false;
            }
            return true;
        }).forEach(aClass -> {
            // This is an out parameter; it collects every concrete non-operational IdEntity
            // subtype even if it has no references.
            allLeafClassNames.add(aClass);
            for (Field field : ReflectionUtils.getAllFields(aClass)) {
                // Transient fields are not persisted, so they add no dependency.
                if (field.isAnnotationPresent(Transient.class)) {
                    continue;
                }

                if (Collection.class.isAssignableFrom(field.getType())) {
                    // Collection fields contribute their element type, not the collection class.
                    Type type = getGenericType(field);
                    Class<?> collectionTypeClass = ReflectionUtils.forName(type.getTypeName(),
                            ModelGraphRepository.class.getClassLoader());
                    populateFieldTypes(reflections, deps, aClass, collectionTypeClass);
                } else {
                    populateFieldTypes(reflections, deps, aClass, field.getType());
                }
            }
        });

        return deps;
    }

    private Type getGenericType(Field field) {
        Type type = field.getGenericType();
        if (ParameterizedType.class.isAssignableFrom(type.getClass())) {
            // Only the first type argument is used, which fits single-element collections such as
            // List<X>.
            type = ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        if (TypeVariable.class.isAssignableFrom(type.getClass())) {
            // A type variable element is replaced by its first bound, e.g. T extends ConfigEntity
            // becomes ConfigEntity.
            type = ((TypeVariable) type).getBounds()[0];
        }
        return type;
    }

    private void populateFieldTypes(Reflections reflections, SetMultimap<Class, Class> deps,
            Class<? extends Entity> aClass, Class<?> fieldClass) {
        if (NestedEntity.class.isAssignableFrom(fieldClass)) {
            processNestedEntity(reflections, deps, fieldClass, aClass);
        } else if (IdEntity.class.isAssignableFrom(fieldClass) || DbEntityReference.class.isAssignableFrom(fieldClass)) {
            Class[] refClasses = {fieldClass};
            // Referencing its own class or a super-type would create a self dependency; a
            // registered replacement is used instead, and without one the original type is kept
            // and only filtered out further down.
            if (fieldClass.isAssignableFrom(aClass)) {
                Class[] replacementClasses = getReferenceReplacementClasses(aClass, fieldClass);
                if (replacementClasses == null) {
                    LOGGER.warn(
                            "Find self to super-type dependency without replacement, aClass is {}, "
                                    + "depends on super-type {}", aClass.getSimpleName(), fieldClass.getSimpleName());
                } else {
                    LOGGER.info(
                            "Class {} depends on fieldClass {}, but fieldClass is replaces with {} other classes",
                            aClass.getSimpleName(), fieldClass.getSimpleName(), replacementClasses.length);
                    refClasses = replacementClasses;
                }
            }
            for (Class refClass : refClasses) {
                if (IdEntity.class.isAssignableFrom(fieldClass) || DbEntityReference.class.isAssignableFrom(
                        fieldClass)) {
                    // A self or super-type reference is never recorded, and abstract types and
                    // interfaces are left out because only concrete classes appear in the order.
                    if (!refClass.isAssignableFrom(aClass) && !isAbstractOrInterface(refClass)) {
                        deps.put(aClass, refClass);
                    }

                    // Iterate concrete implementation classes of refClass
                    for (Class<?> subClass : reflections.getSubTypesOf(refClass)) {
                        if (subClass.isAssignableFrom(aClass) || isAbstractOrInterface(subClass)) {
                            continue;
                        }
                        deps.put(aClass, subClass);
                    }
                } else {
                    // Cannot be reached through the outer type check as written; it fails fast on
                    // an unsupported reference.
                    LOGGER.error("Un-supported reference class {}, aClass is {}, fieldClass is {}", refClass.getName(),
                            aClass.getSimpleName(), fieldClass.getSimpleName());
                    throw new IllegalStateException("Unsupported reference class " + refClass.getName());
                }
            }
        } else {
            processRelationshipFieldType(reflections, deps, fieldClass, aClass);
        }
    }

    private void processRelationshipFieldType(Reflections reflections, SetMultimap<Class, Class> deps,
            Class<?> fieldClass, Class<? extends Entity> aClass) {
        // Ignore custom relation which depend on the other object.
        if (isCustomRelationIgnored(fieldClass)) {
            return;
        }

        boolean isRelationshipType = false;
        for (Annotation anno : ReflectionUtils.getAllAnnotations(fieldClass)) {
            if (RelationshipEntity.class.isAssignableFrom(anno.annotationType())) {
                isRelationshipType = true;
                break;
            }
        }

        if (!isRelationshipType) {
            return;
        }

        // find the field with EndNode annotation in fieldClass
        Field endNodeField = null;
        // The first EndNode field found in fieldClass is used; its type, or its element type for a
        // collection, becomes the dependency.
        for (Field f : ReflectionUtils.getAllFields(fieldClass)) {
            for (Annotation a : ReflectionUtils.getAllAnnotations(f)) {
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
                Class<?> collectionTypeClass = ReflectionUtils.forName(type.getTypeName(),
                        ModelGraphRepository.class.getClassLoader());
                populateFieldTypes(reflections, deps, aClass, collectionTypeClass);
            }
            else {
                populateFieldTypes(reflections, deps, aClass, endNodeField.getType());
            }
        }
    }

    private void processNestedEntity(Reflections reflections, SetMultimap<Class, Class> deps, Class<?> fieldClass,
            Class<? extends Entity> aClass) {
        Set<Class<?>> allLeafClasses = new LinkedHashSet<>();
        // Both the declared nested type, when it is concrete, and all concrete subtypes are
        // scanned, since any of them can be stored in the field.
        if (!isAbstractOrInterface(fieldClass)) {
            allLeafClasses.add(fieldClass);
        }
        for (Class<?> subClass : reflections.getSubTypesOf(fieldClass)) {
            if (!isAbstractOrInterface(subClass)) {
                allLeafClasses.add(subClass);
            }
        }
        Set<Field> fieldsFound = new HashSet<>();
        for (Class<?> leafClz : allLeafClasses) {
            // process all fields in leaf class, including the inherited fields from it's parent
            for (Field nestedField : ReflectionUtils.getAllFields(leafClz)) {
                // Fields inherited by several leaf classes are processed only once.
                if (fieldsFound.contains(nestedField)) {
                    continue;
                }
                fieldsFound.add(nestedField);

                if (nestedField.isAnnotationPresent(Transient.class)) {
                    continue;
                }

                if (NestedEntity.class.isAssignableFrom(nestedField.getType())) {
                    // Nested entities are resolved recursively, and their references are credited
                    // to the owning entity aClass.
                    processNestedEntity(reflections, deps, nestedField.getType(), aClass);
                } else if (IdEntity.class.isAssignableFrom(nestedField.getType())
                        || DbEntityReference.class.isAssignableFrom(nestedField.getType())) {
                    populateFieldTypes(reflections, deps, aClass, nestedField.getType());
                } else if (Collection.class.isAssignableFrom(nestedField.getType())) {
                    Type type = getGenericType(nestedField);
                    Class<?> collectionTypeClass = ReflectionUtils.forName(type.getTypeName(),
                            ModelGraphRepository.class.getClassLoader());
                    populateFieldTypes(reflections, deps, aClass, collectionTypeClass);
                }
            }
        }
    }

    public ModelClassDependency storeModelClassDependencyOrder() {
        Set<Class> allLeafClasses = new HashSet<>();
        SetMultimap<Class, Class> classRels = scanClassRelations(allLeafClasses);
        Map<Class, Collection<Class>> refMap = new HashMap<>(classRels.asMap());

        List<String> sortedNames = getSortedClassNames(refMap, allLeafClasses);

        // The singleton is loaded with one reference level before it is updated.
        RepositoryParam repositoryParam = new RepositoryParam().numRefLevels(1);
        EntityList<ModelClassDependency> el = managementEntityRepository.getAll(ModelClassDependency.class, null, null,
                null, repositoryParam);

        ModelClassDependency dep = null;
        // its a singleton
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

    /**
     * Get all model class sorted by dependency order.
     * Note: it will also change the input refMap to modify it's reference, users should not use it's reference.
     *
     * @param refMap input reference map between each model class and it's referenced class list
     * @param allLeafClasses all leaf class
     * @return sorted model class name list
     */
    protected List<String> getSortedClassNames(Map<Class, Collection<Class>> refMap, Set<Class> allLeafClasses) {
        // make license to depend on cloud config, so that license is ordered after cloud config.
        Collection<Class> licenseRef = refMap.get(License.class);
        // License is made to depend on CloudConfig so the sort places CloudConfig first; refMap is
        // changed in place, so callers must not reuse it afterwards.
        if (licenseRef == null) {
            licenseRef = new ArrayList<>(1);
            refMap.put(License.class, licenseRef);
        }
        licenseRef.add(CloudConfig.class);

        // build dependency to classes which do not depends on any others
        for (Class leafClass : allLeafClasses) {
            // A leaf class with no references still needs an empty entry, or the sorter would
            // never see it as a node and it would drop out of the result.
            if (!refMap.containsKey(leafClass)) {
                refMap.put(leafClass, new ArrayList<>(0));
                continue;
            } else {
                int keyRootClzIdx = getRootModelClassIndex(leafClass);
                Class keyRootClz = ROOT_MODEL_CLASSES[keyRootClzIdx];
                Class itemRootClz = null;
                int itemRootClzIdx = -1;
                for (Class item : refMap.get(leafClass)) {
                    itemRootClzIdx = getRootModelClassIndex(item);
                    itemRootClz = ROOT_MODEL_CLASSES[itemRootClzIdx];
                    // Root indexes follow ROOT_MODEL_CLASSES order, so a higher item index means a
                    // class depends on a root that is grouped later; e.g. a ConfigEntity (1)
                    // referencing an OperationalEntity (2) is reported.
                    if (itemRootClzIdx > keyRootClzIdx) {
                        String msg =
                                String.format("%s class '%s' cannot depend on a(n) %s type '%s'! "
                                                + "Please review your model class definitions!",
                                        keyRootClz.getSimpleName(), leafClass.getName(), itemRootClz.getSimpleName(),
                                        item.getName());
                        // if either root class is CompositeEntity or OperationalEntity, just warn.
                        List<Class> rootClasses = Arrays.asList(keyRootClz, itemRootClz);
                        // The mismatch only fails startup when neither side belongs to
                        // CompositeEntity or OperationalEntity; otherwise it is logged as a
                        // warning and the dependency stays in the map.
                        if (!rootClasses.contains(CompositeEntity.class)
                                && !rootClasses.contains(OperationalEntity.class)) {
                            LOGGER.error(msg);
                            throw new IllegalStateException(msg);
                        } else {
                            LOGGER.warn(msg);
                        }
                    }
                }
            }
        }

        // sort all model classes by dependency order
        List<Class> sortedClasses = NodeDependencySorter.sortDependency(refMap);
        // SerializationKey is forced to the head of the sorted list no matter what the dependency
        // sort produced.
        sortedClasses.remove(SerializationKey.class);
        sortedClasses.add(0, SerializationKey.class);
        // WebUICertificate and then DeployedConfigChecksum are moved to the tail, so
        // DeployedConfigChecksum ends up last among the sorted classes.
        sortedClasses.remove(WebUICertificate.class);
        sortedClasses.add(WebUICertificate.class);
        sortedClasses.remove(
                DeployedConfigChecksum.class); // move this class to the end of the list
        sortedClasses.add(DeployedConfigChecksum.class);
        // get sorted class group by root model class
        Map<Class, List<String>> sortedClassNamesByRoot = new HashMap<>(ROOT_MODEL_CLASSES.length);
        for (Class clz : ROOT_MODEL_CLASSES) {
            List<String> names = new ArrayList<>(sortedClasses.size());
            sortedClassNamesByRoot.put(clz, names);
        }
        // Grouping by root keeps the dependency order within each root, while the final list
        // orders the groups by ROOT_MODEL_CLASSES; this is why that array's order must not change.
        for (Class clz : sortedClasses) {
            // Throws IllegalStateException for any sorted class that is not under one of the four
            // roots.
            Class rootClass = getRootModelClass(clz);
            sortedClassNamesByRoot.get(rootClass).add(clz.getName());
        }
        // append all model classes by dependency order
        List<String> allSortedNames = new ArrayList<>(sortedClasses.size());
        for (Class clz : ROOT_MODEL_CLASSES) {
            allSortedNames.addAll(sortedClassNamesByRoot.get(clz));
        }
        return allSortedNames;
    }
}
