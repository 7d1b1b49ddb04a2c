package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

/**
 * Class to resolve JSON serialized entity names into classes. When a
 * relationship with an Entity object is serialized into JSON, we need to output
 * both the Entity type of the node, as well as the required attributes. This
 * custom TypeIdResolver outputs the lowercased simple class name of the target Entity.
 */
public class EntityTypeResolver implements TypeIdResolver {
    /**
     * The key is the lowercased simple class name; if two concrete subtypes share a simple name,
     * the last one put wins.
     */
    private static Map<String, Class<?>> typeLookupMap = new HashMap<>();
    private JavaType baseType;

    static {
        Reflections reflections = ReflectionsProvider.getModelsReflections();
        Set<Class<? extends Entity>> entitySubClasses = reflections.getSubTypesOf(Entity.class);
        // Abstract types are skipped because they cannot be the target of deserialization.
        entitySubClasses.stream()
            .filter(t -> !Modifier.isAbstract(t.getModifiers()))
            .forEach(t -> typeLookupMap.put(t.getSimpleName().toLowerCase(), t));
    }

    public void init(JavaType baseType) {
        this.baseType = baseType;
    }

    public String idFromValue(Object value) {
        return idFromValueAndType(value, value.getClass());
    }

    public String idFromValueAndType(Object value, Class<?> suggestedType) {
        // Always returns the lowercased simple name, whether or not it is in the lookup map.
        String className = value.getClass().getSimpleName().toLowerCase();
        if (typeLookupMap.containsKey(className)) {
            return className;
        } else {
            return className;
        }
    }

    public String idFromBaseType() {
        return null;
    }

    public JavaType typeFromId(String id) {
        return null;
    }

    public JavaType typeFromId(DatabindContext context, String id) {
        // An unknown id gives null rather than an exception.
        Class<?> classForId = typeLookupMap.get(id);
        JavaType classType = null;
        if (id != null && classForId != null) {
            // Narrows baseType, which was set in init, to the concrete class, so init must run
            // first.
            classType = TypeFactory.defaultInstance().constructSpecializedType(baseType, classForId);
        }

        return classType;
    }

    public String getDescForKnownTypeIds() {
        return JsonTypeInfo.Id.CLASS.name();
    }

    public JsonTypeInfo.Id getMechanism() {
        return JsonTypeInfo.Id.CUSTOM;
    }

    /**
     * Returns null for unknown or null type names.
     */
    public Class<?> classFromType(String type) {
        if (typeLookupMap.containsKey(type)) {
            return typeLookupMap.get(type);
        }
        return null;
    }
}
