/*
 * Finds every concrete ConfigEntityCliVisitor and FullCliInspector class in this package with a
 * Reflections scan, orders each set by simple class name, and resolves each class as a bean from
 * the Spring ApplicationContext. The scan runs once, guarded by a synchronized re-check, and its
 * result is cached in cliClassesMap. The bean lists, and an index from entity class to the
 * visitors that accept it, are built on the first request and then kept in static fields shared by
 * every instance.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ConfigEntityCliVisitorFactory {

    private static Logger logger = LoggerFactory.getLogger(ConfigEntityCliVisitorFactory.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * These static caches stay null until first use, and a null value is what triggers building
     * them.
     */
    private static List<ConfigEntityCliVisitor> cliVisitorComponents = null;
    private static Map<Class<? extends ConfigEntity>, List<ConfigEntityCliVisitor>> entityClassToVisitorsMap = null;
    private static List<FullCliInspector> fullCliInspectors = null;

    private static final String CLI_VISITOR_CLASSES_KEY = "cliVisitorClasses";
    private static final String FULL_CLI_INSPECTOR_KEY = "fullCliInspectorClasses";

    /**
     * Holds the two ordered class lists under CLI_VISITOR_CLASSES_KEY and FULL_CLI_INSPECTOR_KEY;
     * null means the package has not been scanned yet.
     */
    private static volatile Map<String, List<Class<?>>> cliClassesMap;

    /**
     *
     * @return list of ConfigEntityCliVisitor classes
     */
    private static List<Class<?>> getCliVisitorClasses() {
        if (null == cliClassesMap) {
            initializeCliVisitorAndFullCliInspectorClasses();
        }
        return cliClassesMap.get(CLI_VISITOR_CLASSES_KEY);
    }

    /**
     *
     * @return list of FullCliInspector classes
     */
    private static List<Class<?>> getFullCliInspectorClasses() {
        if (null == cliClassesMap) {
            initializeCliVisitorAndFullCliInspectorClasses();
        }
        return cliClassesMap.get(FULL_CLI_INSPECTOR_KEY);
    }

    /**
     * Re-checks under the class lock, so callers that race on the first call still trigger only
     * one scan.
     */
    private static synchronized Map<String, List<Class<?>>> initializeCliVisitorAndFullCliInspectorClasses() {
        if (null != cliClassesMap) {
            return cliClassesMap;
        }
        // maps used to keep a mapping of {simple-name-of-class : class} to add the list of classes, they'll be sorted below.
        Map<String, Class<?>> simpleNameToCliVisitorMap = new HashMap<>();
        Map<String, Class<?>> simpleNameToFullCliInspectorMap = new HashMap<>();
        Reflections reflections = ReflectionsProvider.getReflectionsForPackageWithName(ConfigEntityCliVisitorFactory.class.getPackage().getName());
        Set<Class<? extends ConfigEntityCliVisitor>> configEntityCliVisitorClassSet = reflections.getSubTypesOf(ConfigEntityCliVisitor.class);
        Set<Class<? extends FullCliInspector>> fullCliInspectorClassSet = reflections
                .getSubTypesOf(FullCliInspector.class);

        // Interfaces and abstract classes are filtered out because they cannot be bean types.
        // Because the map is keyed by simple name, only one class is kept when two share a simple
        // name.
        configEntityCliVisitorClassSet.stream()
                .filter(t -> !t.isInterface() && !Modifier.isAbstract(t.getModifiers()))
                .forEach(t -> simpleNameToCliVisitorMap.put(t.getSimpleName(), t));

        fullCliInspectorClassSet.stream()
                .filter(t -> !t.isInterface() && !Modifier.isAbstract(t.getModifiers()))
                .forEach(t -> simpleNameToFullCliInspectorMap.put(t.getSimpleName(), t));

        // Order the ConfigEntityCliVisitor classes by simple name.
        List<String> cliVisitorSimpleNames = new ArrayList<>(simpleNameToCliVisitorMap.keySet());
        // Sorting by simple name, in String order where uppercase sorts before lowercase, makes
        // visitor order independent of the scan's set order; getAllCliVisitors and the per-entity
        // lists keep this order.
        Collections.sort(cliVisitorSimpleNames);
        List<Class<?>> cliVisitorClasses = new ArrayList<>(cliVisitorSimpleNames.size());
        for (String name: cliVisitorSimpleNames) {
            cliVisitorClasses.add(simpleNameToCliVisitorMap.get(name));
        }
        logger.info("Number of ConfigEntityCliVisitor classes is {}", cliVisitorClasses.size());

        // Sort the fullCliInspectorClasses list as well.
        List<String> fullCliInspectorSimpleNames = new ArrayList<>(simpleNameToFullCliInspectorMap.keySet());
        Collections.sort(fullCliInspectorSimpleNames);
        List<Class<?>> fullCliInspectorClasses = new ArrayList<>(fullCliInspectorSimpleNames.size());
        for (String name: fullCliInspectorSimpleNames) {
            fullCliInspectorClasses.add(simpleNameToFullCliInspectorMap.get(name));
        }
        logger.info("Number of FullCliInspector classes is {}", fullCliInspectorClasses.size());

        cliClassesMap = new HashMap<>(2);
        cliClassesMap.put(FULL_CLI_INSPECTOR_KEY, fullCliInspectorClasses);
        cliClassesMap.put(CLI_VISITOR_CLASSES_KEY, cliVisitorClasses);
        return cliClassesMap;
    }

    public List<ConfigEntityCliVisitor> getAllCliVisitors() {
        if (cliVisitorComponents == null) {
            populateAllVisitorsMap();
        }
        return cliVisitorComponents;
    }

    public List<ConfigEntityCliVisitor> getCliVisitorsFor(
            Class<? extends ConfigEntity> entityClass) {
        if (cliVisitorComponents == null) {
            populateAllVisitorsMap();
        }
        // The lookup matches the exact class only, not its superclasses, and returns null when no
        // visitor listed that class.
        return entityClassToVisitorsMap.get(entityClass);
    }

    /**
     * Re-checks under the lock so only the first caller builds the beans and the index.
     */
    private synchronized void populateAllVisitorsMap() {
        if (cliVisitorComponents != null) {
            return;
        }
        List<Class<?>> cliVisitorClasses = getCliVisitorClasses();

        List<ConfigEntityCliVisitor> beans = new ArrayList<>(cliVisitorClasses.size());
        for (Class<?> cls: cliVisitorClasses) {
            // getBean resolves by type, so each discovered class needs exactly one bean of that
            // type in the context, or Spring throws.
            ConfigEntityCliVisitor bean = (ConfigEntityCliVisitor) applicationContext.getBean(cls);
            beans.add(bean);
        }

        Map<Class<? extends ConfigEntity>, List<ConfigEntityCliVisitor>> map = new HashMap<>();
        for (ConfigEntityCliVisitor visitorBean : beans) {
            // A visitor that accepts several entity types is listed under each of them, and within
            // each list visitors keep the name-sorted order.
            List<Class<? extends ConfigEntity>> classes = visitorBean.acceptsEntityTypes();
            for (Class<? extends ConfigEntity> cls: classes) {
                List<ConfigEntityCliVisitor> l = map.get(cls);
                if (l == null) {
                    l = new ArrayList<>();
                    map.put(cls, l);
                }
                l.add(visitorBean);
            }
        }
        // The index is assigned before cliVisitorComponents because the getters test only
        // cliVisitorComponents; in the reverse order, getCliVisitorsFor could see a non-null list
        // while the index was still null.
        entityClassToVisitorsMap = map;
        cliVisitorComponents = beans;
    }

    public List<FullCliInspector> getAllFullCliInspectors() {
        if (fullCliInspectors == null) {
            populateFullCliInspectors();
        }
        return fullCliInspectors;
    }

    /**
     * Same build-once pattern as populateAllVisitorsMap, for the inspector beans in name order.
     */
    private synchronized void populateFullCliInspectors() {
        if (fullCliInspectors != null) {
            return;
        }
        List<Class<?>> fullCliInspectorClasses = getFullCliInspectorClasses();

        List<FullCliInspector> beans = new ArrayList<>(fullCliInspectorClasses.size());
        for (Class<?> cls : fullCliInspectorClasses) {
            FullCliInspector bean = (FullCliInspector) applicationContext.getBean(cls);
            beans.add(bean);
        }
        fullCliInspectors = beans;
    }
}
