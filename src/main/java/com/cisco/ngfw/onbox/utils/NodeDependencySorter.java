/*
 * Puts nodes into an order where every node comes after all the nodes it depends on, and rejects
 * cyclic input. sortDependency starts a depth-first walk from each key in map order. visit() does
 * the walk with explicit stacks instead of recursion. The walks share two sets: sorted, which
 * keeps output order, and inProgress, which holds the nodes on the current path. A node is added
 * to sorted only after all its dependencies are in it. sortOneToOneDependency wraps single links
 * as collections and reuses the same walk.
 */
package com.cisco.ngfw.onbox.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders nodes so that each node comes after the nodes it depends on.
 */
public final class NodeDependencySorter {

    private NodeDependencySorter() {
    }

    /**
     * @param dependencies the nodes each node depends on; every node named as a key or a value is
     *                     sorted
     * @return all nodes, each after its dependencies, otherwise in the order of the map
     * @throws IllegalArgumentException if the dependencies form a cycle
     */
    public static <T> List<T> sortDependency(Map<T, ? extends Collection<T>> dependencies) {
        // Insertion order is the output order, because each node goes in only after all of its
        // dependencies.
        Set<T> sorted = new LinkedHashSet<>();
        Set<T> inProgress = new HashSet<>();
        // Only keys start a walk; a node that appears only as a value is reached, and sorted,
        // through a key that depends on it.
        for (T node : dependencies.keySet()) {
            visit(node, dependencies, sorted, inProgress);
        }
        return new ArrayList<>(sorted);
    }

    /**
     * Sorts nodes that depend on at most one other node each (such as the NEXT links of a chain).
     *
     * @param dependencies the node each node depends on, or null
     * @return all nodes, each after the node it depends on; for the chain A->B, B->C: C, B, A
     */
    public static <T> List<T> sortOneToOneDependency(Map<T, T> dependencies) {
        // Keeps the input map's iteration order, which decides the output order among nodes with
        // no link between them.
        Map<T, Collection<T>> asCollections = new LinkedHashMap<>();
        for (Map.Entry<T, T> entry : dependencies.entrySet()) {
            asCollections.put(entry.getKey(), entry.getValue() == null
                    ? Collections.emptyList() : Collections.singletonList(entry.getValue()));
        }
        return sortDependency(asCollections);
    }

    /**
     * Depth-first walk without recursion, as a chain can be thousands of nodes long.
     */
    private static <T> void visit(T start, Map<T, ? extends Collection<T>> dependencies, Set<T> sorted,
                                  Set<T> inProgress) {
        // Skips a node already placed by an earlier walk, so shared dependencies are emitted once.
        if (sorted.contains(start)) {
            return;
        }
        Deque<T> path = new ArrayDeque<>();
        Deque<Iterator<T>> pending = new ArrayDeque<>();
        path.push(start);
        inProgress.add(start);
        pending.push(dependenciesOf(start, dependencies));
        // path and pending move together: the top iterator lists the dependencies of the top path
        // node. For {A:[B], B:[C]}, A, B and C are pushed in turn, then popped as C, B, A.
        while (!path.isEmpty()) {
            Iterator<T> next = pending.peek();
            if (next.hasNext()) {
                T dependency = next.next();
                // Null entries are ignored, and so is a dependency that is already sorted, such as
                // a repeat in the same list.
                if (dependency == null || sorted.contains(dependency)) {
                    continue;
                }
                // A node that is not sorted but is already in progress lies on the current path,
                // which means a cycle. For {A:[B], B:[A]} this throws at A, and so does a node
                // that depends on itself.
                if (!inProgress.add(dependency)) {
                    throw new IllegalArgumentException("Cyclic dependency at " + dependency);
                }
                path.push(dependency);
                pending.push(dependenciesOf(dependency, dependencies));
            } else {
                // A node's iterator is exhausted, so all its dependencies are sorted; it leaves
                // the path and joins the output.
                T node = path.pop();
                pending.pop();
                inProgress.remove(node);
                sorted.add(node);
            }
        }
    }

    private static <T> Iterator<T> dependenciesOf(T node, Map<T, ? extends Collection<T>> dependencies) {
        Collection<T> nodeDependencies = dependencies.get(node);
        // A node that is not a key has no dependencies and becomes a leaf.
        return nodeDependencies == null ? Collections.<T>emptyIterator() : nodeDependencies.iterator();
    }
}
