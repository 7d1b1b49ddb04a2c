/*
 * Finds every concrete implementation of GenericSnortTablePopulator under POPULATOR_PKG by
 * classpath scanning and caches the classes in a static array shared by all instances. The array
 * is filled lazily with double-checked locking, so the scan runs only on the first call that finds
 * it unset. Each call to getSqliteTablePopulators then fetches the Spring bean for each cached
 * class and returns the beans sorted by ascending getOrder value, rejecting any repeated order.
 */
package com.cisco.ngfw.onbox.snortdeployutil;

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

/**
 * Provides table populators of type {@link GenericSnortTablePopulator}.
 */
@Component
public class SnortTablePopulatorFactory {

    /**
     * Package under which populator classes exist.
     */
    public static final String POPULATOR_PKG = "com.cisco.ngfw.onbox.deploy.sqlite";

    private static Logger logger = LoggerFactory.getLogger(SnortTablePopulatorFactory.class);

    /**
     * Read without a lock in getPopulatorClasses and assigned only inside the synchronized
     * initializePopulatorClasses.
     */
    private static volatile Class<?>[] populatorClasses;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Gets populator classes sorted by simple class name.
     */
    private static Class<?>[] getPopulatorClasses() {
        // Fast path that skips locking once the classes have been loaded.
        if (null != populatorClasses) {
            return populatorClasses;
        }
        return initializePopulatorClasses();
    }

    /**
     * Ensures thread safety of populatorClasses loading.
     */
    private synchronized static Class<?>[] initializePopulatorClasses() {
        // Checked again under the lock because another thread may have finished loading while this
        // one waited.
        if (null != populatorClasses) {
            return populatorClasses;
        }
        Map<String, Class<?>> nameToClassMap = new HashMap<>();

        Reflections reflections = ReflectionsProvider.getReflectionsForPackageWithName(POPULATOR_PKG, true);
        Set<Class<? extends GenericSnortTablePopulator>> populatorClassSet =
                reflections.getSubTypesOf(GenericSnortTablePopulator.class);
        // Only concrete classes are kept, since each is later fetched as a bean; keying by simple
        // name means two classes with the same simple name in different subpackages leave only the
        // one put last.
        populatorClassSet
            .stream()
            .filter(t -> !t.isInterface() && !Modifier.isAbstract(t.getModifiers()))
            .forEach(t -> nameToClassMap.put(t.getSimpleName(), t));

        List<String> names = new ArrayList<>(nameToClassMap.keySet());
        // Sorting by name only makes the cached class order and the log line repeatable; run order
        // comes from getOrder.
        Collections.sort(names);
        populatorClasses = new Class[names.size()];

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            sb.append(name).append(", ");
            populatorClasses[i] = nameToClassMap.get(name);
        }
        logger.info("Sqlite-populator classes: {}", sb.toString());
        return populatorClasses;
    }

    /**
     * Gets the table populator beans, sorted by their order.
     */
    public List<GenericSnortTablePopulator> getSqliteTablePopulators() {
        Class<?>[] populatorClasses = getPopulatorClasses();
        Map<Integer, GenericSnortTablePopulator> map = new HashMap<>(populatorClasses.length);
        List<GenericSnortTablePopulator> populators = new ArrayList<>(populatorClasses.length);

        for (Class<?> cls : populatorClasses) {
            // Each populator class must be registered as a bean in the application context for
            // this lookup to succeed.
            GenericSnortTablePopulator pop = (GenericSnortTablePopulator) applicationContext.getBean(cls);
            Integer order = new Integer(pop.getOrder());
            // If two populators both return 10, the second one found throws here and no list is
            // returned.
            if (map.containsKey(order)) {
                logger.error("Duplicate GenericSnortTablePopulator priority order: {}", order.toString());
                throw new IllegalStateException("Duplicate GenericSnortTablePopulator priority order " + order);
            }
            map.put(order, pop);
        }

        List<Integer> orders = new ArrayList<>(map.keySet());
        // Orders 30, 10 and 20 come out as 10, 20, 30, which is the sequence the populators run
        // in.
        Collections.sort(orders);

        for (Integer o : orders) {
            populators.add(map.get(o));
        }

        return populators;
    }
}
