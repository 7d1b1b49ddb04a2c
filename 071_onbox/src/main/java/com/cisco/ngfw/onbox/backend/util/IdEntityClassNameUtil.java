/*
 * Resolves IdEntity model classes by simple name through one static map that every instance
 * shares. The map is built from the subtypes that the models Reflections scan reports. It is built
 * lazily by double-checked locking: the volatile field is read without a lock, and only while it
 * is still null does the synchronized initializer run the scan, fill a local map and then publish
 * it. Lookups by name and by parent class both read that same map.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdEntityClassNameUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityClassNameUtil.class);

    /**
     * Stays null until a scan finishes without error. It is written only inside the synchronized
     * initializer and is volatile, so a reader that sees a non-null value sees the fully built
     * map.
     */
    private static volatile Map<String, Class<? extends IdEntity>> simpleNameToClassMap = null;

    private static Map<String, Class<? extends IdEntity>> getSimpleNameToClassMap()
    {
        if (null != simpleNameToClassMap)
        {
            return simpleNameToClassMap;
        }
        return initializeSimpleNameToClassMap();
    }

    /**
     * Checks the field again under the lock, because another thread may have built the map while
     * this one waited.
     */
    private static synchronized Map<String, Class<? extends IdEntity>> initializeSimpleNameToClassMap()
    {
        if (null != simpleNameToClassMap)
        {
            return simpleNameToClassMap;
        }

        // Filled locally and published only once complete
        Map<String, Class<? extends IdEntity>> classMap = new HashMap<>();
        Reflections reflections = ReflectionsProvider.getModelsReflections();
        Set<Class<? extends IdEntity>> models = reflections.getSubTypesOf(IdEntity.class);

        Class<?> anotherClass = null;
        for (Class<? extends IdEntity> modelClass : models)
        {
            // Abstract classes are skipped, so only concrete models can be looked up or returned.
            if (Modifier.isAbstract(modelClass.getModifiers()))
            {
                continue;
            }
            // The same class reported twice is ignored. Two distinct classes sharing a simple
            // name, such as a.Foo and b.Foo, abort the build with IllegalStateException. The field
            // then stays null, so the next lookup runs the scan again.
            if (classMap.containsKey(modelClass.getSimpleName()))
            {
                anotherClass = classMap.get(modelClass.getSimpleName());
                if (!modelClass.equals(anotherClass))
                {
                    LOGGER.error(
                            "Two model-classes are using same simple name {}: class-1 is {}, class-2 is {}",
                            modelClass.getSimpleName(), modelClass.getCanonicalName(), anotherClass.getCanonicalName());
                    throw new IllegalStateException(
                            "Duplicate class simple name " + modelClass.getSimpleName() + ": "
                                    + modelClass.getCanonicalName() + ", "
                                    + anotherClass.getCanonicalName());
                }
                continue;
            }

            classMap.put(modelClass.getSimpleName(), modelClass);
        }

        simpleNameToClassMap = classMap;
        return classMap;
    }

    /**
     * Returns null for a name that has no concrete model class.
     */
    public Class<? extends IdEntity> getModelClassBySimpleName(String classSimpleName)
    {
        return getSimpleNameToClassMap().get(classSimpleName);
    }

    /**
     * Collects every concrete model class that equals or extends any of the given classes; passing
     * an abstract parent, for example, returns all its concrete descendants. With no arguments the
     * result is empty. The cost is the number of models times the number of given classes.
     */
    public Set<Class<? extends IdEntity>> getAllLeafClasses(Class<?>... fromClasses)
    {
        Set<Class<? extends IdEntity>> leafClasses = new HashSet<>();
        for (Class<? extends IdEntity> clz : getSimpleNameToClassMap().values())
        {
            for (Class<?> parentClz : fromClasses)
            {
                if (parentClz.isAssignableFrom(clz))
                {
                    leafClasses.add(clz);
                }
            }
        }
        return leafClasses;
    }
}
