/*
 * Maps JSON type names and alias names to concrete IdEntity model classes. Two lazily built static
 * maps do the work: a type-to-class map from scanning all concrete IdEntity subtypes, and an alias
 * map whose entries resolve to sets of those classes. Alias definitions are gathered once, when
 * the class is initialized, from the concrete IdEntityModelClassAliases implementations in this
 * package. Each lazy map is held in a volatile field that is checked both before and inside a
 * synchronized initializer, so it is built once and published whole.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.utils.NgfwReflections;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdEntityClassNameUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityClassNameUtil.class);

    //currently used only inside this file
    private static final Map<String, Object[]> MODEL_CLASS_ALIAS_DEF = collectAllAliasDefs();
    
    /**
     * Merges every implementation's definitions into one insertion-ordered map; a null map is
     * skipped, and a later definition for the same alias replaces an earlier one.
     */
    private static Map<String, Object[]> collectAllAliasDefs() {
        Map<String, Object[]> allAliasDefs = new LinkedHashMap<String, Object[]>();
        Collection<Class<? extends IdEntityModelClassAliases>> subTypes = 
                NgfwReflections.getAllNonAbstractSubTypesOf(IdEntityModelClassAliases.class, IdEntityModelClassAliases.class.getPackage().getName());
        Collection<IdEntityModelClassAliases> objs = NgfwReflections.resolveToBeans(subTypes, null);
        Map<String, Object[]> m;
        for (IdEntityModelClassAliases obj : objs) {
            m = obj.getAliasDefinitions();
            if (m != null) {
                allAliasDefs.putAll(m);
            }
        }
        return allAliasDefs;
    }

    /**
     * Filled by initAliasToResolvedLeafClassesMap and null until the first alias lookup.
     */
    private volatile static Map<String, Set<Class<? extends IdEntity>>> aliasToResolvedLeafClassesMap = null;
    private volatile static Map<String, Class<? extends IdEntity>> typeToClassMap = null;
    /**
     * The fast path reads the volatile field without locking; only callers that find it null reach
     * the synchronized initializer.
     */
    private static Map<String, Class<? extends IdEntity>> getTypeToClassMap() {
        if (null != typeToClassMap) {
            return typeToClassMap;
        }
        return initializeTypeToClassMap();
    }
    
    private static synchronized Map<String, Class<? extends IdEntity>> initializeTypeToClassMap() {
        // Rechecked under the lock so a thread that waited does not rebuild a map another thread
        // has just published.
        if (null != typeToClassMap) {
            return typeToClassMap;
        }

        Map<String, Class<? extends IdEntity>> thisTypeToClassMap = new HashMap<String, Class<? extends IdEntity>>();

        Reflections reflections = ReflectionsProvider.getModelsReflections();
        Set<Class<? extends IdEntity>> models = reflections.getSubTypesOf(IdEntity.class);

        for (Class<? extends IdEntity> modelClass : models) {
            // Only concrete models get a type entry, so abstract classes never appear in lookups
            // or leaf sets.
            if (!java.lang.reflect.Modifier.isAbstract(modelClass.getModifiers())) {     // Ignore abstract classes
                String type = Entity.toJsonTypeString(modelClass);
                // Two different classes with the same type string would make lookups ambiguous, so
                // initialization fails with IllegalStateException instead of letting one silently
                // win.
                if (thisTypeToClassMap.containsKey(type)) {
                    Class<?> anotherClass = thisTypeToClassMap.get(type);
                    if (!modelClass.equals(anotherClass)) {
                        LOGGER.error(
                                "Two model-classes are using same type {}: class-1 is {}, class-2 is {}",
                                new Object[] { type, modelClass.getCanonicalName(), anotherClass.getCanonicalName() });
                        throw new IllegalStateException("Duplicate class type " + type + ": "
                                + modelClass.getCanonicalName() + ", " + anotherClass.getCanonicalName());
                    }
                } else {
                    thisTypeToClassMap.put(type, modelClass);
                }
            }
        }

        // Assigned only after it is fully filled, so readers of the volatile field never see a
        // partial map.
        typeToClassMap = thisTypeToClassMap;
        return thisTypeToClassMap;
    }

    
    private static Map<String, Set<Class<? extends IdEntity>>> getAliasToResolvedLeafClassesMap() {
        if (aliasToResolvedLeafClassesMap != null) {
            return aliasToResolvedLeafClassesMap;
        }
        return initAliasToResolvedLeafClassesMap();
    }
    
    private static synchronized Map<String, Set<Class<? extends IdEntity>>> initAliasToResolvedLeafClassesMap() {
        if (aliasToResolvedLeafClassesMap != null) {
            return aliasToResolvedLeafClassesMap;
        }
        Map<String, Set<Class<? extends IdEntity>>> resultMap = new HashMap<String, Set<Class<? extends IdEntity>>>();
        // Aliases come off a work queue so one alias may reference another that is resolved later.
        LinkedList<String> aliases = new LinkedList<String>(MODEL_CLASS_ALIAS_DEF.keySet());
        while (aliases.size() > 0) {
            String alias = aliases.remove();
            Set<Class<? extends IdEntity>> leafClasses = new HashSet<Class<? extends IdEntity>>();
            boolean deferred = false;
            Object[] mappedAliases = MODEL_CLASS_ALIAS_DEF.get(alias);
            List<Class> baseClasses = new ArrayList<Class>();
            // Each element is either a String naming another alias or a model type, or a Class
            // whose concrete subclasses are included; anything else is rejected.
            for (Object aliasObj : mappedAliases) {
                if (aliasObj instanceof String) {
                    String aliasStrRef = (String) aliasObj;
                    if (MODEL_CLASS_ALIAS_DEF .containsKey(aliasStrRef)) {
                        if (resultMap.containsKey(aliasStrRef)) {
                            leafClasses.addAll(resultMap.get(aliasStrRef)); 
                        } else {
                            // The referenced alias is not resolved yet, so this one goes to the
                            // back of the queue for a retry. For example, with "a" -> {"b",
                            // Base.class} and "b" -> {"x"}, "a" is requeued, "b" resolves to the
                            // class of type x, and then "a" gets that class plus the concrete
                            // subclasses of Base.
                            aliases.addLast(alias);
                            deferred = true;
                            break;
                        }
                    } else {
                        // A string that is not an alias must be a known model type, or
                        // initialization fails.
                        Class<? extends IdEntity> leafType = getTypeToClassMap().get(aliasStrRef);
                        if (leafType == null) {
                            //this is not an alias, and not a valid leaf-type's shortname
                            throw new IllegalStateException("Invalid referenced alias: " + aliasStrRef);
                        }
                        leafClasses.add(leafType);
                    }
                } else if (aliasObj instanceof Class) {
                    baseClasses.add((Class) aliasObj);
                } else {
                    throw new IllegalStateException("Invalid mapped alias object: " + aliasObj);
                }
            }
            if (deferred) {
                continue;
            }
            if (baseClasses.size() > 0) {
                //Now handle the base-classes added to this alias
                leafClasses.addAll(getAllLeafClassesImpl(baseClasses.toArray(new Class[baseClasses.size()])));
            }
            // An alias that ends up with no classes is treated as a definition error.
            if (leafClasses.isEmpty()) {
                throw new IllegalStateException("Alias resolves to empty leaf-class set: " + alias);
            }
            resultMap.put(alias, leafClasses);
        }
        aliasToResolvedLeafClassesMap = resultMap;
        return resultMap;
    }

    //This method can be used transparently. If classSimpleName is null, null-value is returned.
    public Class<? extends IdEntity> getModelClassBySimpleName(String classSimpleName) {
        if (null == classSimpleName) {
            return null;
        }
        // The name is lowercased before lookup, so it matches only type keys that are stored in
        // lowercase.
        return getTypeToClassMap().get(classSimpleName.toLowerCase());// the alias is NOT treated as a model-class type
    }

    //Currently there is no difference between type and short-class-simple-name
    //This method can be used transparently. If type is null, null-value is returned.
    public Class<? extends IdEntity> getModelClassByType(String type) {// the alias is NOT treated as a model-class type
        // Unlike getModelClassBySimpleName, there is no lowercasing here; HashMap accepts a null
        // key, so a null type returns null.
        return getTypeToClassMap().get(type);
    }

    public Set<Class<? extends IdEntity>> getAllLeafClasses(Class<?>... fromClasses) {
        return getAllLeafClassesImpl(fromClasses);
    }
    /**
     * Scans every concrete model class and keeps each one assignable to at least one given class.
     * For example, IdEntity.class returns all concrete models, and passing no classes returns an
     * empty set.
     */
    public static Set<Class<? extends IdEntity>> getAllLeafClassesImpl( Class<?>... fromClasses) {
        Set<Class<? extends IdEntity>> leafClasses = new HashSet<Class<? extends IdEntity>>();
        for (Class<? extends IdEntity> clz : getTypeToClassMap().values()) {
            for (Class<?> parentClz : fromClasses) {
                if (parentClz.isAssignableFrom(clz)) {
                    leafClasses.add(clz);
                }
            }
        }
        return leafClasses;
    }
    
    //This method can be used transparently. If modelTypeOrAlias is null or blank, an empty-result is returned.
    public static Set<Class<? extends IdEntity>> getLeafClassesByTypeOrAlias(String modelTypeOrAlias) {
        if (StringUtils.isBlank(modelTypeOrAlias)) {
            return new HashSet<Class<? extends IdEntity>>(0);
        }
        // Input is lowercased and trimmed, so aliases and types match only through lowercase keys;
        // aliases are checked before types.
        modelTypeOrAlias = modelTypeOrAlias.toLowerCase().trim();
        if (MODEL_CLASS_ALIAS_DEF.containsKey(modelTypeOrAlias)) {
            return getAliasToResolvedLeafClassesMap().get(modelTypeOrAlias);
        }
        // A plain type yields a new one-element set.
        Class<? extends IdEntity> classByType = getTypeToClassMap().get(modelTypeOrAlias);
        if (classByType != null) {
            Set<Class<? extends IdEntity>> leafClasses = new HashSet<Class<? extends IdEntity>>(1);
            leafClasses.add(classByType);
            return leafClasses;
        }
        return new HashSet<Class<? extends IdEntity>>(0);
    }
}
