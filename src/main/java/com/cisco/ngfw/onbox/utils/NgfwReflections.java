/*
 * Static helpers that connect entity model classes to Spring beans. Entity-typed lookups build a
 * generic type from a bean interface and one or more entity classes. They ask the
 * ApplicationContext for matching bean names and remember the chosen name per type combination in
 * a shared concurrent cache. getBeanOfTypeForEntity retries up the entity's superclass chain when
 * no bean fits. Package-scanning helpers find subclasses with the Reflections library, and
 * resolveToBeans turns those classes into instances, preferring managed beans and otherwise
 * constructing and autowiring them.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.SubTypesScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;

public class NgfwReflections {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwReflections.class);

    /**
     * Holds the resolved bean name for one cache key; a null name records that no bean matched, so
     * later calls skip the context query.
     */
    private static class CacheEntry {
        String beanName;
    }

    /**
     * Static and shared across threads and contexts; nothing here removes entries, so a lookup
     * result stays fixed for the life of the class.
     */
    private static Map<String, CacheEntry> nameCache = new ConcurrentHashMap<>();

    /**
     * Returns the direct superclass only when it is a strict IdEntity subtype; reaching IdEntity
     * itself or a null input yields null, which ends the walk in getBeanOfTypeForEntity.
     */
    public static <T extends IdEntity>  Class<? extends IdEntity> getModelSuperType(Class<T> modelType){
        if (modelType != null){
            Class<? super T> superType = modelType.getSuperclass();
            if (IdEntity.class != superType && IdEntity.class.isAssignableFrom(superType)){
                return superType.asSubclass(IdEntity.class);
            }
        }
        return null;
    }

    public static <T extends IdEntity, U> U getBeanOfTypeForEntity(ApplicationContext applicationContext, Class<U> beanType, Class<T> entityType) {
        if (entityType != null){
            U bean = getBeanStrictlyOfTypeForEntity(applicationContext, beanType, entityType);
            // Falls back to the parent entity: for C extends B extends IdEntity, a miss on C tries
            // B, then getModelSuperType(B) is null and the recursion returns null.
            return (bean != null) ? bean : getBeanOfTypeForEntity(applicationContext, beanType, getModelSuperType(entityType));
        }
        return null;
    }

    public static <T extends IdEntity, U> U getBeanStrictlyOfTypeForEntity(ApplicationContext applicationContext, Class<U>
            beanType, Class<T> entityType) {
        return getBeanOfTypeForEntities(applicationContext, beanType, entityType);
    }

    @SuppressWarnings("unchecked")
    public static <U> U getBeanOfTypeForEntities(final ApplicationContext applicationContext, Class<U> beanType, Class<?>  ... entityTypes) {
        if (entityTypes == null) {
            return null;
        }
        // The key joins simple names with '|', so bean type Finder with entity Rule gives
        // "Finder|Rule".
        String cacheKey = String.format("%s|%s", beanType.getSimpleName(), Stream.of(entityTypes).map(Class::getSimpleName).collect(Collectors.joining("|")));

        CacheEntry cachedEntry = nameCache.get(cacheKey);
        if (cachedEntry == null) {
        	// forClassWithGenerics needs as many entity classes as beanType declares type
        	// parameters; when several beans match, only the first returned name is kept.
        	String[] namesOfUTypeBeans = applicationContext.getBeanNamesForType(ResolvableType.forClassWithGenerics(beanType, entityTypes));
        	cachedEntry = new CacheEntry();
        	cachedEntry.beanName = namesOfUTypeBeans.length > 0 ? namesOfUTypeBeans[0] : null;
            nameCache.put(cacheKey, cachedEntry);
        }

        // The bean itself is fetched from the context on every call; only its name is cached.
        return Optional.ofNullable(cachedEntry.beanName).map(beanName -> applicationContext.getBean(beanName, beanType)).orElse(null);
    }

    public static <U> U getBeanOfTypeByName(ApplicationContext applicationContext, Class<U> beanType, String beanName) {
        return applicationContext.getBean(beanName, beanType);
    }

    public static <U> U getAutowiredBean(ApplicationContext applicationContext, U bean){
        AutowireCapableBeanFactory autowireCapableBeanFactory = applicationContext.getAutowireCapableBeanFactory();
        autowireCapableBeanFactory.autowireBean(bean);
        return bean;
    }

    public static <T> Collection<Class<? extends T>> getAllSubTypesOf(Class<T> baseType, String pkgName, Predicate<Class> filter) {

        // Scans only classes under the pkgName prefix, and does so on every call with no caching
        // of the result.
        Reflections ref = new Reflections(pkgName, new FieldAnnotationsScanner(), new SubTypesScanner());
        Set<Class<? extends T>> subTypes = ref.getSubTypesOf(baseType);
        List<Class<? extends T>> filteredTypes = null;
        // A null filter keeps every subtype found; otherwise only those for which filter.test
        // returns true are kept, in the set's iteration order.
        if (filter == null) {
            filteredTypes = new ArrayList<>(subTypes);
        } else {
            filteredTypes = new ArrayList<>(subTypes.size());
            List<Class<? extends T>> result = new ArrayList<>(subTypes.size());
            for (Class<? extends T> subType : subTypes) {
                if (filter.test(subType)) {
                    filteredTypes.add(subType);
                }
            }
        }

        return filteredTypes;
    }

    public static <T> Collection<Class<? extends T>> getAllNonAbstractSubTypesOf(final Class<T> baseType, String pkgName) {

        LOGGER.info("getAllNonAbstractSubTypesOf() - Scanning type={}, pkgName={}", baseType.getSimpleName(), pkgName);

        Predicate<Class> filter = new Predicate<Class>() {

            @Override
            public boolean test(Class t) {
                // Keeps only concrete classes, the only kind newInstance in resolveToBeans can
                // construct.
                return !t.isInterface() && !Modifier.isAbstract(t.getModifiers());
            }
        };

        Collection<Class<? extends T>> types = getAllSubTypesOf(baseType, pkgName, filter);

        LOGGER.info("getAllNonAbstractSubTypesOf() - size of types found is {}", types.size());

        return types;
    }

    public static <T> Collection<T> resolveToBeans(Collection<Class<? extends T>> beanTypes, ApplicationContext appContext){

        List<T> objs = new ArrayList<>(beanTypes.size());
        for (Class<? extends T> beanType : beanTypes) {

            LOGGER.info("Initializing bean of sub-type {}", beanType.getName());
            T obj = null;

            if (appContext != null) {
                try {
                    // getBean(Class) throws a BeansException when no bean or more than one bean of
                    // that type exists; both cases fall through to direct construction.
                    obj = appContext.getBean(beanType);
                }
                catch (BeansException e) {
                    LOGGER.trace("Cannot find bean of type {}", beanType.getName());
                }
            }

            // Not a managed bean: create it directly and let Spring inject its dependencies
            if (obj == null) {
                try {
                    // Requires an accessible no-argument constructor; a failure aborts the whole
                    // loop with IllegalStateException, discarding instances already resolved.
                    obj = beanType.newInstance();
                }
                catch (InstantiationException | IllegalAccessException e) {
                    LOGGER.error("Error instanciating " + beanType.getName(), e);
                    throw new IllegalStateException(e);
                }
                if (appContext != null) {
                    appContext.getAutowireCapableBeanFactory().autowireBean(obj);
                }
            }

            // Output order follows the iteration order of beanTypes, one instance per class.
            objs.add(obj);
        }

        return objs;
    }


}
