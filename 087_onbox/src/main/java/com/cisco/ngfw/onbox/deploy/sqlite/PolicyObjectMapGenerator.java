/*
 * Builds, once at bean initialization, the static class sets that decide which config entity types
 * get policy object map rows. It instantiates each PolicyObjectMapFeatureInfo subtype found by
 * Reflections and collects roots, top-level flags, exclusions, ignores, extra classes and
 * container/contained pairs. From the roots it walks field types breadth-first, following each
 * field's type and its model subtypes, and gathers the ConfigEntity types reached into
 * PERL_EXPORT_CLASSES. The static fields stay null until this runs, and each run replaces them.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.backend.util.ReferenceGraphWalker;
import com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap.PolicyObjectMapFeatureInfo;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 * Walk the policy object map feature info modules to determine what classes we're interested in
 */
@Component
public class PolicyObjectMapGenerator extends ReferenceGraphWalker {

    // perl export classes are the union of all the classes, and their subclasses, that are referenced by the
    // {@link PolicyObjectMapFeatureInfo} classes, minus the excluded and ignored ones
    public static Set<Class<? extends ConfigEntity>> PERL_EXPORT_CLASSES = null;

    /**
     * Classes that any feature info lists for exclusion; the walk neither scans their fields nor
     * adds them to PERL_EXPORT_CLASSES.
     */
    public static Set<Class<? extends ConfigEntity>> COMPLETELY_EXCLUDE = null;

    // the roots, which are referenced by the feature info classes
    public static Set<Class<? extends ConfigEntity>> ROOT_ENTITIES = null;

    // ROOT_ENTITIES that are top level, i.e. things users deal with directly. these are marked "true" in the
    // feature info classes
    public static Set<Class<? extends ConfigEntity>> TOP_LEVEL_ENTITIES = null;

    /**
     * Maps a contained root class to its container root class, filled only when one feature info
     * lists both kinds among its roots.
     */
    public static Map<Class<?>, Class<?>> ROOT_CONTAINED_TO_CONTAINER_MAP = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyObjectMapGenerator.class);

    protected static final int PAGE_SIZE = 100;

    /**
     * Order matters: feature infos are read first, the roots then seed the walk, and explicit
     * includes and ignores are applied only after the walk ends.
     */
    @SuppressWarnings("unchecked")
    @PostConstruct
    protected void initializeTypesToFind() {
        // Classes whose fields have already been walked, which stops cycles and re-walking a type
        // queued more than once.
        final Set<Class> seenClasses = new HashSet<>();
        final Queue<Class> classesToScan;
        final Set<Class<? extends IdEntity>> classesAsRoots;

        // the resulting set of classes are ones for which we -do- want to create map entries
        PERL_EXPORT_CLASSES = new HashSet<>();
        final Package policyObjectMapPkg = PolicyObjectMapFeatureInfo.class.getPackage();
        // The Reflections prefix is the package name of PolicyObjectMapFeatureInfo, so the lookup
        // covers that package and its subpackages.
        final Reflections policyObjectMapFeatureInfoReflections =
                new Reflections(policyObjectMapPkg.getName(), new Scanner[0]);
        final Set<Class<?>> classesToCompletelyExclude = new HashSet<>(1);
        // the resulting set of classes are ones for which we may -not- want to create map entries
        final Set<Class<?>> classesToExcludeFromMapTable = new HashSet<>(6);
        classesAsRoots = new HashSet<>(6);
        final Set<Class<?>> classesToExplicitlyInclude = new HashSet<>(3);

        TOP_LEVEL_ENTITIES = new HashSet<>();
        ROOT_CONTAINED_TO_CONTAINER_MAP = new HashMap<>();

        final Set<Class<? extends PolicyObjectMapFeatureInfo>> featureInfoClzSet = policyObjectMapFeatureInfoReflections.getSubTypesOf(
                PolicyObjectMapFeatureInfo.class);
        for (Class<? extends PolicyObjectMapFeatureInfo> featureInfoClz : featureInfoClzSet) {
            PolicyObjectMapFeatureInfo featureInfo;
            try {
                // Needs an accessible no-arg constructor; if instantiation fails, the error is
                // logged, this feature info contributes nothing, and the rest are still processed.
                featureInfo = featureInfoClz.newInstance();
                classesToExplicitlyInclude.addAll(featureInfo.getAdditionalRequiredClasses());
                classesToCompletelyExclude.addAll(featureInfo.getClassesForExclusion());
                classesToExcludeFromMapTable.addAll(featureInfo.getClassesToIgnore());
                classesAsRoots.addAll(featureInfo.getClassesForRoots().keySet());
                // if feature info file contains a container/contained entity, remember those roots
                Class<?> containedClz = null;
                Class<?> containerClz = null;
                // Only the last contained and last container class in this feature info are kept,
                // and a class that is both counts as contained; e.g. roots {A contained, B
                // container, C plain} record A -> B.
                for (Map.Entry<Class<? extends IdEntity>, Boolean> entry : featureInfo.getClassesForRoots().entrySet()) {
                    if (entry.getValue()) {
                        TOP_LEVEL_ENTITIES.add(entry.getKey());
                    }
                    if (ContainedObject.class.isAssignableFrom(entry.getKey())) {
                        containedClz = entry.getKey();
                    } else if (ContainerObject.class.isAssignableFrom(entry.getKey())) {
                        containerClz = entry.getKey();
                    }
                }
                if (null != containedClz && null != containerClz) {
                    LOGGER.info("found a container " + containerClz.getSimpleName() + " with contained " +
                                containedClz.getSimpleName());
                    ROOT_CONTAINED_TO_CONTAINER_MAP.put(containedClz, containerClz);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                LOGGER.error(
                        "failed to get class information from feature info class " + featureInfoClz.getSimpleName());
                LOGGER.error(e.getMessage());
                LOGGER.error(ExceptionUtils.getStackTrace(e));
            }
        }

        ROOT_ENTITIES = new HashSet<>(classesAsRoots.size());
        classesAsRoots.stream().forEach(t -> ROOT_ENTITIES.add(t));

        classesToScan = new LinkedList<>();
        classesToScan.addAll(classesAsRoots);

        COMPLETELY_EXCLUDE = new HashSet<>(classesToCompletelyExclude.size());
        classesToCompletelyExclude.stream().forEach(t -> COMPLETELY_EXCLUDE.add(t));

        Reflections modelReflections = ReflectionsProvider.getModelsReflections();

        Class clz;
        // breadth-first walk over the field types reachable from the roots
        while (!classesToScan.isEmpty()) {
            clz = classesToScan.poll();

            // A class can be queued several times before its first scan, so repeats are dropped
            // here; excluded classes are skipped without walking their fields.
            if (seenClasses.contains(clz) || classesToCompletelyExclude.contains(clz)) {
                continue;
            }

            seenClasses.add(clz);

            Field[] fields = clz.getDeclaredFields();

            for (Field field : fields) {
                Class fieldClz = field.getType();

                // field is a list and has parameterized types, for example List<NatRule>
                if (Collection.class.isAssignableFrom(fieldClz)) {
                    // Only the first type argument is used, so the element type replaces the
                    // collection type for the rest of this step.
                    ParameterizedType parameterizedType = (ParameterizedType) (field.getGenericType());
                    Type[] actualTypes = parameterizedType.getActualTypeArguments();
                    fieldClz = (Class) actualTypes[0];
                }

                // Candidates are the field type plus every subtype known to the model Reflections,
                // minus classes already walked; for a field typed X with subtypes Y and Z, each of
                // X, Y and Z is queued if it is an Entity.
                Set<Class> subTypesOfField = modelReflections.getSubTypesOf(fieldClz);
                subTypesOfField.add(fieldClz);
                subTypesOfField.removeAll(seenClasses);

                for (Class subType : subTypesOfField) {
                    if (Entity.class.isAssignableFrom(subType)) {
                        classesToScan.add(subType);
                        // Class.toString gives "class pkg.Name", so the Base test is on the name
                        // suffix. Roots enter the export set only when reached through some field
                        // or listed as additional required classes.
                        if (ConfigEntity.class.isAssignableFrom(subType) &&
                            !ExportToSqlite.class.isAssignableFrom(subType) &&
                            !classesToCompletelyExclude.contains(subType) && !subType.toString().endsWith("Base")) {
                            PERL_EXPORT_CLASSES.add(subType);
                        }
                    }
                }
            }
        }

        // Explicit includes bypass the walk's filters, but the next line still drops any of them
        // that a feature info also ignores.
        classesToExplicitlyInclude.stream().forEach(t -> PERL_EXPORT_CLASSES.add(t));
        PERL_EXPORT_CLASSES.removeAll(classesToExcludeFromMapTable);
    }
}
