package com.cisco.ngfw.onbox.apiviewer.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is for storing a small hierarchical tree of classes, or rather to make searching through it easier.
 */
public class ClassHierarchy {
    // map from class to its subclasses
    private Map<Class<?>, Set<Class<?>>> classToSubClassMap = new HashMap<>();

    /**
     * Each class is indexed under its direct superclass and its direct interfaces, not their
     * ancestors.
     */
    public ClassHierarchy(Class<?>... classObjects) {
        add(classObjects);
    }

    /**
     * Add classes into hierarchy tree.
     */
    public void add(Class<?>... classObjects) {
        Arrays.stream(classObjects).forEach(classObject -> {
            // For an interface or Object this returns null, so those classes end up under a null
            // key.
            Class<?> superClass = classObject.getSuperclass();
            Class<?>[] interfaces = classObject.getInterfaces();
            // add to class -> subclass map
            classToSubClassMap.putIfAbsent(superClass, new HashSet<>());
            // The sets are HashSets, so adding the same class twice has no effect.
            classToSubClassMap.get(superClass).add(classObject);
            for (Class<?> singleInterface : interfaces) {
                classToSubClassMap.putIfAbsent(singleInterface, new HashSet<>());
                classToSubClassMap.get(singleInterface).add(classObject);
            }
        });
    }

    /**
     * Remove classes from hierarchy tree.
     */
    public void remove(Class<?>... classObjects) {
        Arrays.stream(classObjects).forEach(classObject -> {
            // Classes that were never added are ignored; their key entries, if any, stay in place.
            if (contains(classObject)) {
                // remove this class from its superclass' children set
                Class<?> superclass = getSuperClassOf(classObject);
                // Only the class's membership in its parents' sets is removed; its own key and
                // children remain.
                classToSubClassMap.get(superclass).remove(classObject);
                // remove this class from its interfaces' children set
                Class<?>[] interfaces = getInterfacesOf(classObject);
                if (interfaces != null) {
                    Arrays.stream(interfaces).forEach(intf -> classToSubClassMap.get(intf).remove(classObject));
                }
            }
        });
    }

    /**
     * Get all classes stored inside this hierarchy tree.
     */
    public Class<?>[] getClasses() {
        // Returns the added classes themselves, collected from every child set.
        Set<Class<?>> addedClassSet = new HashSet<>();
        classToSubClassMap.values().forEach(addedClassSet::addAll);
        return addedClassSet.toArray(new Class<?>[0]);
    }

    /**
     * Determine if this class is saved in this hierarchy tree.
     */
    public boolean contains(Class<?> classObject) {
        // This scans every child set, so each call costs time linear in the size of the tree.
        List<Class<?>> addedClassList = new ArrayList<>();
        classToSubClassMap.values().forEach(addedClassList::addAll);
        return addedClassList.contains(classObject);
    }

    /**
     * Get superclass of this class specified.
     */
    public Class<?> getSuperClassOf(Class<?> classObject) {
        // Returns null both for an unknown class and for a class whose superclass is null.
        return contains(classObject)? classObject.getSuperclass() : null;
    }

    /**
     * Get interfaces of this class specified.
     */
    public Class<?>[] getInterfacesOf(Class<?> classObject) {
        return contains(classObject)? classObject.getInterfaces() : null;
    }

    /**
     * Get subclasses of this class specified in unlimited depth.
     */
    public Class<?>[] getSubClassesOf(Class<?> classObject) {
        // A negative level never reaches 0 through decrements, so the whole tree below the class
        // is walked.
        return getSubClassesOf(classObject, -1);
    }

    /**
     * Get subclasses of this class specified in limited depth.
     */
    public Class<?>[] getSubClassesOf(Class<?> classObject, int referenceLevel) {
        if (!contains(classObject)) {
            // A root key that was never added as a child gives null here, even when it has
            // subclasses.
            return null;
        }

        Set<Class<?>> subClassSet = new HashSet<>();
        // With level 1 only direct subclasses are returned; with level 2, their subclasses are
        // added as well.
        if (referenceLevel != 0) {
            // looking for subclass of the subclass
            Set<Class<?>> directSubClassSet = classToSubClassMap.containsKey(classObject)? classToSubClassMap.get(classObject) : new HashSet<>();
            subClassSet.addAll(directSubClassSet);
            // looking for subclasses of all 1 level subclasses
            for (Class<?> directSubClass : directSubClassSet) {
                Class<?>[] subSubClasses = getSubClassesOf(directSubClass, referenceLevel - 1);
                if (subSubClasses != null) {
                    subClassSet.addAll(Arrays.asList(subSubClasses));
                }
            }
        }

        return subClassSet.toArray(new Class<?>[0]);
    }
}
