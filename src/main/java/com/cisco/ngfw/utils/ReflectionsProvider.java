/*
 * Scans packages with org.reflections and caches one scanner per package name, with the models
 * package scanned eagerly when the class loads. It also holds a lookup from simple class name to
 * every concrete ConfigEntity subtype in that package. In the static block the order matters: the
 * models entry must be cached before the name mapping is built, because the mapping reads it
 * through getModelsReflections.
 */
package com.cisco.ngfw.utils;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;

public class ReflectionsProvider {

    public static final String PACKAGE_MODELS = "com.cisco.ngfw.onbox.models";
    /**
     * computeIfAbsent on a ConcurrentHashMap runs the scan at most once per package name, even
     * when callers race.
     */
    private static final Map<String, Reflections> REFLECTIONS_CACHE = new ConcurrentHashMap<>();

    /**
     * Written only during static initialisation and read-only afterwards, so a plain HashMap
     * suffices once class loading has finished.
     */
    private static final Map<String, Class<? extends ConfigEntity>> NAME_TO_TYPE = new HashMap<>();

    static {
        REFLECTIONS_CACHE.put(PACKAGE_MODELS, new Reflections(PACKAGE_MODELS,
                new Scanner[]{new FieldAnnotationsScanner(),
                new SubTypesScanner(),
                new MethodAnnotationsScanner(),
                new TypeAnnotationsScanner(),
                new ResourcesScanner()}));
        // Collectors.toMap throws on duplicate keys. Two concrete subtypes with the same simple
        // name in different subpackages would therefore make class initialisation fail.
        NAME_TO_TYPE.putAll(getNameToConfigEntityMapping());
    }

    public static Reflections getModelsReflections() {
        return REFLECTIONS_CACHE.get(PACKAGE_MODELS);
    }

    /**
     * Scans a package the first time its name is seen and keeps the result for the life of the
     * process. PACKAGE_MODELS returns the preloaded instance.
     */
    public static Reflections getReflectionsForPackageWithName(String packageName) {
        return REFLECTIONS_CACHE.computeIfAbsent(packageName, s ->
                new Reflections(packageName,
                        new Scanner[]{new FieldAnnotationsScanner(),
                        new SubTypesScanner(),
                        new MethodAnnotationsScanner(),
                        new TypeAnnotationsScanner(),
                        new ResourcesScanner()}));
    }

    // NOTE:- MODEL PACKAGE IS ALREADY CACHED
    public static Reflections getReflectionsForPackageWithName(String packageName, boolean doNotCache) {
        // With doNotCache true, each call runs a fresh scan and leaves the cache untouched, even
        // for the models package.
        if (!doNotCache) {
            return getReflectionsForPackageWithName(packageName);
        }
        return new Reflections(packageName,
                new Scanner[]{new FieldAnnotationsScanner(),
                new SubTypesScanner(),
                new MethodAnnotationsScanner(),
                new TypeAnnotationsScanner(),
                new ResourcesScanner()});
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> modelClassFromType(String type) {
        // Lookup is by exact, case-sensitive simple name. Abstract or unknown types give null, and
        // the unchecked cast means a wrong T fails only where the class is used.
        if (NAME_TO_TYPE.containsKey(type)) {
            return (Class<T>) NAME_TO_TYPE.get(type);
        }

        return null;
    }

    private static Map<String, Class<? extends ConfigEntity>> getNameToConfigEntityMapping() {
        // Modifier.isAbstract is also true for interfaces, so both abstract classes and interfaces
        // extending ConfigEntity are left out.
        return getModelsReflections()
                .getSubTypesOf(ConfigEntity.class)
                .stream()
                .filter(t -> !Modifier.isAbstract(t.getModifiers()))
                .collect(Collectors.toMap(
                        Class::getSimpleName,
                        type -> type
                ));
    }
}
