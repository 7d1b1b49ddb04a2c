/*
 * Builds, once at class load, a lookup from URL path segment to model class, and resolves the
 * class a request targets from the tail of its URL segments. The first static block reads the
 * urltoclass.properties resource and scans every top-level class under the models package. It
 * registers each concrete Entity or NestedEntity subclass, plus the permitted abstract ones, under
 * the segment the properties file gives for its class name. getResourceClass then matches the last
 * level segments against that map, while defaultEntityUUIDMap supplies the fixed uuid that
 * replaces a "default" reference in a URL.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.ObjectNatRule;
import com.cisco.ngfw.onbox.models.ObjectNatRuleContainer;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.TrafficUser;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTUtils {
    private static final String MODEL_PACKAGE_NAME="com.cisco.ngfw.onbox.models";

    /**
     * Written only by the static block below and read by getResourceClass; every write happens
     * during class initialization, before any caller can read it.
     */
    private static Map<String, Class<?>> typeLookupMap = new HashMap<String, Class<?>>();
    private static Logger logger = LoggerFactory.getLogger(RESTUtils.class);
    /**
     * Abstract model classes are normally skipped; names listed here are registered anyway, so a
     * URL segment can resolve to the abstract base type.
     */
    private static final List<String> PERMITTED_ABSTRACT_CLASSES = new ArrayList<>(Arrays.asList("com.cisco.ngfw.onbox.models.AddressableNetworkInterface"));

    static {
        try {
            Properties classToResourceMapping = new Properties();
            // A missing resource does not fail the load, and try-with-resources closes the stream
            // in every case.
            try (InputStream inputStream = RESTUtils.class.getResourceAsStream("/urltoclass.properties")) {
                if (inputStream != null) {
                    classToResourceMapping.load(inputStream);
                }
            }

            ImmutableSet<ClassPath.ClassInfo> modelClasses =
                    ClassPath.from(RESTUtils.class.getClassLoader())
                    .getTopLevelClassesRecursive(MODEL_PACKAGE_NAME);

            for (ClassPath.ClassInfo modelClassInfo: modelClasses) {
                // Class.forName initializes the class it loads, so the static initializer of every
                // scanned model class runs here.
                Class<?> modelClass = Class.forName(modelClassInfo.getName());

                // Skip abstract classes unless they are explicitly permitted.
                if (modelClass != null && (!Modifier.isAbstract(modelClass.getModifiers())
                        || PERMITTED_ABSTRACT_CLASSES.contains(modelClass.getName()))) {
                    // Look for entity subclasses.
                    if (Entity.class.isAssignableFrom(modelClass) ||
                            NestedEntity.class.isAssignableFrom(modelClass)) {
                        // The key is the segment configured for the fully qualified class name, so
                        // a class is reachable by URL only through its properties entry.
                        typeLookupMap.put(classToResourceMapping.getProperty(modelClassInfo.getName()), modelClass);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // The error is only logged, so initialization of this class still completes, with
            // whatever classes were registered before the failure.
            logger.error("Error occurred while loading classes", e);
        }
    }

    // Default uuid for each class that supports the "default" uuid reference.
    public static final HashMap<Class<?>, String> defaultEntityUUIDMap = new HashMap<Class<?>, String>();

    static {
        // Some pairs, such as AccessPolicy and AccessRule or StaticRouteEntryContainer and
        // StaticRouteEntry, share one uuid, so "default" on either class resolves to the same
        // string.
        defaultEntityUUIDMap.put(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3");
        defaultEntityUUIDMap.put(AccessRule.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3");
        defaultEntityUUIDMap.put(IdentityPolicy.class, "a47ce009-fe55-11e4-8e99-63572aa3b97d");
        defaultEntityUUIDMap.put(StaticRouteEntryContainer.class, "a47ce00b-fe55-11e4-8e99-2742f8625c8f");
        defaultEntityUUIDMap.put(StaticRouteEntry.class, "a47ce00b-fe55-11e4-8e99-2742f8625c8f");
        defaultEntityUUIDMap.put(ObjectNatRuleContainer.class, "a47ce008-fe55-11e4-8e99-4dd96c3782ed");
        defaultEntityUUIDMap.put(ObjectNatRule.class, "a47ce008-fe55-11e4-8e99-4dd96c3782ed");
        defaultEntityUUIDMap.put(IdentityRule.class, "a47ce009-fe55-11e4-8e99-63572aa3b97d");
        defaultEntityUUIDMap.put(SpecialRealm.class, "f0550b71-0175-40fb-a34f-cbc7655b6fb5");
        defaultEntityUUIDMap.put(TrafficUser.class, "f0550b71-0175-40fb-a34f-cbc7655b6fb5");
        defaultEntityUUIDMap.put(SecurityIntelligencePolicy.class, "3fbf2904-290f-11e7-a508-59e41e77fd26");
        defaultEntityUUIDMap.put(SecurityIntelligenceNetworkPolicy.class, "7f9228c9-3678-11e7-a2d7-f33c933cac39");
        defaultEntityUUIDMap.put(SecurityIntelligenceURLPolicy.class, "b025ec40-3678-11e7-b89c-812cd95b7184");
    }

    private RESTUtils() {}

    /**
     * Get the class being referenced based on the Entity name.
     */
    public static <T extends Entity> Class<T> getResourceClass(List<String> urlSegments, int level) {
        return getResourceClass(urlSegments, level, false);
    }

    /**
     * Get the resource class being referenced based on the Entity name;
     * the first match if firstMatch is set, otherwise the last one.
     */
    public static <T extends Entity> Class<T> getResourceClass(List<String> urlSegments, int level, boolean firstMatch) {
        // Skips all but the last level segments, so level must lie between 0 and the list size;
        // Guava rejects a negative skip count. Example: with segments [api, object, networks, abc]
        // and level 2, only networks and abc are examined.
        Iterable<String> skipIterator = Iterables.skip(urlSegments, urlSegments.size() - level);

        Class<T> entityClass = null;
        for (String segment : skipIterator) {
            // Unregistered segments, such as uuids, are passed over. When several segments match,
            // a later match overwrites an earlier one unless firstMatch stops the loop. In the
            // example, if networks is registered and abc is not, both modes return the class for
            // networks.
            if (typeLookupMap.containsKey(segment)) {
                // The cast is unchecked, so nothing here verifies that the registered class fits
                // the caller's T.
                entityClass = (Class<T>) typeLookupMap.get(segment);
                if (firstMatch) {
                    break;
                }
            }
        }
        // Null when none of the examined segments is registered.
        return entityClass;
    }
}
