/*
 * Reduces the configured finders to the set the router attaches by resolving overrides between
 * paths. Finders become nodes grouped by path. buildNonOverridingNodes links each overridden node
 * to the paths overriding it and collects the roots. traverseNode then walks from each root along
 * those links: a node with one non-final overrider is replaced by it, while a final node, or one
 * with several overriders, is kept and its overriders dropped. The shared NgfwFinderState holds
 * the path index, the visited nodes and the ordered result. Paths never reached from a root signal
 * a cycle, and two kept finders on one path signal a conflict.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NgfwResourceFinders {

    private static final Logger logger = LoggerFactory.getLogger(NgfwResourceFinders.class);

    /**
     * Example: /a with no override and /b overriding /a. /a is the only root; its single overrider
     * /b wins, giving [/b]. If /a is final the result is [/a] and /b is logged as ignored. Empty
     * input returns an empty list.
     */
    public static <T extends NgfwResourceFinder> List<T> identifyAttachableResourcesFrom(List<T> allResources) {


        List<NgfwResourceFinderNode<T>> nodes = new ArrayList<>();
        NgfwFinderState<T> ngfwFinderState = new NgfwFinderState<>();

        for (T ngfwResourceFinder : allResources) {
            NgfwResourceFinderNode<T> n = new NgfwResourceFinderNode<>(ngfwResourceFinder);
            nodes.add(n);
        }
        // Several finders may share a path, so each path maps to a list of nodes.
        for (NgfwResourceFinderNode<T> node : nodes) {
            if (!ngfwFinderState.getPathToNodeMap().containsKey(node.getCurrentPath())) {
                ngfwFinderState.getPathToNodeMap().put(node.getCurrentPath(), new ArrayList<>());
            }
            ngfwFinderState.getPathToNodeMap().get(node.getCurrentPath()).add(node);
        }

        List<NgfwResourceFinderNode<T>> nonOverridingNodes = buildNonOverridingNodes(nodes, ngfwFinderState);


        // Collects every path reached from a root; paths that override each other in a loop, such
        // as /x over /y and /y over /x, are never roots and stay out of this set.
        Set<String> visitedPaths = new HashSet<>();
        for (NgfwResourceFinderNode<T> node : nonOverridingNodes) {
            visitedPaths.add(node.getCurrentPath());
            visitedPaths.addAll(traverseNode(node, false, ngfwFinderState));
        }

        // Compared as sets, so order and duplicates don't matter; any unreached path is reported
        // as a cycle.
        if (!visitedPaths.equals(new HashSet<>(allResources.stream()
                .map(NgfwResourceFinder::getPath)
                .collect(Collectors.toList())))) {
            throw new ResourceFinderCircularDependencyException(
                    new MessageData("GENERAL.resourceMappingCyclicDependency"));
        }
        // LinkedHashMap order, so finders come out in traversal order.
        return new ArrayList<>(ngfwFinderState.getResolvedResourceMappings().values());
    }

    /**
     * Returns the paths of nodes reached below this one. Once ignore is true it is passed to every
     * overrider reached, so a whole chain above a kept node is dropped.
     */
    private static <T extends NgfwResourceFinder> List<String> traverseNode(NgfwResourceFinderNode<T> node,
            boolean ignore,
            NgfwFinderState<T> ngfwFinderState) {
        List<String> visitedPath = new ArrayList<>();
        // End of a chain: nothing overrides this node, so it wins unless a node below it was kept.
        if (node.getOverriddenByPaths().isEmpty()) {
            if (!ignore) {
                addFinderToResourceMappingResult(node, ngfwFinderState);
            } else {
                logger.warn("The resource with path " + node.getCurrentPath() + " is ignored in the mapping");

            }

        } else {
            // Marked before descending so a node reachable by several routes is walked once.
            ngfwFinderState.getVisitedNodes().add(node);
            List<String> prevNodePaths = node.getOverriddenByPaths();
            // With exactly one overrider and no final flag, this node is not added and its
            // overrider takes its place.
            if (node.getCurrentFinder().isFinal() || prevNodePaths.size() > 1) {
                if (node.getCurrentFinder().isFinal()) {
                    logger.warn("This resource is marked as final, Adding the resource to the list "
                            + node.getCurrentPath());
                } else {
                    logger.warn("The resource with path " + node.getCurrentPath()
                            + " is overridden by more then one resource");
                }

                if (!ignore) {
                    addFinderToResourceMappingResult(node, ngfwFinderState);
                    // A kept node blocks its overriders; with ignore set, each one below is logged
                    // and skipped.
                    ignore = true;
                } else {
                    logger.warn("The resource with path " + node.getCurrentPath() + " is ignored in the mapping");
                }
            }
            for (String prevNodePath : prevNodePaths) {
                // Every node registered at the overriding path is visited, which covers duplicate
                // finders on one path.
                for (NgfwResourceFinderNode<T> prevNode : ngfwFinderState.getPathToNodeMap().get(prevNodePath)) {
                    if (!ngfwFinderState.getVisitedNodes().contains(prevNode)) {
                        ngfwFinderState.getVisitedNodes().add(prevNode);
                        visitedPath.add(prevNode.getCurrentPath());
                        visitedPath.addAll(traverseNode(prevNode, ignore, ngfwFinderState));
                    }
                }
            }

        }
        return new ArrayList<>(visitedPath);
    }

    /**
     * Roots are nodes with no overriding path plus those whose overriding path matches no finder.
     * Every other node is recorded in the overriddenByPaths of the nodes it overrides.
     */
    static <T extends NgfwResourceFinder> List<NgfwResourceFinderNode<T>> buildNonOverridingNodes(
            List<NgfwResourceFinderNode<T>> nodes, NgfwFinderState<T> ngfwFinderState) {
        List<NgfwResourceFinderNode<T>> nonOverridingNodes = new ArrayList<>();
        for (NgfwResourceFinderNode<T> node : nodes) {
            if (node.getOverridingPath() == null) {
                nonOverridingNodes.add(node);
            } else {
                // A mapping function returning null leaves the map unchanged, so the lookup below
                // gets an empty list and no links are added.
                ngfwFinderState.getPathToNodeMap().computeIfAbsent(node.getOverridingPath(), path -> {
                    logger.warn("Overriding Path '" + path + "' of '" + node.getCurrentFinder().getPath()
                            + "' is not present. Retaining the finder.");
                    nonOverridingNodes.add(node);
                    return null;
                });

                List<NgfwResourceFinderNode<T>> overriddenNodes = ngfwFinderState.getPathToNodeMap()
                        .getOrDefault(node.getOverridingPath(), Collections.emptyList());
                for (NgfwResourceFinderNode<T> overriddenNode : overriddenNodes) {
                    // A node naming its own path as its overriding path gets no link. If it is the
                    // only node on that path, the self-override counts as a cycle and throws.
                    if (!overriddenNode.getCurrentPath().equals(overriddenNode.getOverridingPath())) {
                        overriddenNode.getOverriddenByPaths().add(node.getCurrentPath());
                    } else if (overriddenNodes.size() == 1) {
                        throw new ResourceFinderCircularDependencyException(
                                new MessageData("GENERAL.resourceMappingCyclicDependency"));
                    }
                }
            }
        }
        return nonOverridingNodes;
    }

    private static <T extends NgfwResourceFinder> void addFinderToResourceMappingResult(
            NgfwResourceFinderNode<T> node, NgfwFinderState<T> ngfwFinderState) {
        // Throws when a second finder reaches the result with a path already used, e.g. two
        // finders on /a, neither overriding, both become roots.
        if (!ngfwFinderState.getResolvedResourceMappings().containsKey(node.getCurrentPath())) {
            Map<String, T> newMap = ngfwFinderState.getResolvedResourceMappings();
            newMap.put(node.getCurrentPath(), node.getCurrentFinder());
        } else {
            logger.error(
                    "There are duplicate paths without correct overriding, so cannot resolve " + node.getCurrentPath());
            throw new ResourceFinderConflictingDefinitionException(
                    new MessageData("GENERAL.duplicatePathsWithConflicts"));
        }
    }


    /**
     * Mutable state for one identifyAttachableResourcesFrom call, created fresh each time.
     */
    private static class NgfwFinderState<T extends NgfwResourceFinder> {

        private Map<String, T> resolvedResourceMappings;
        /**
         * Checked with contains on a class without equals, so membership is by identity.
         */
        private List<NgfwResourceFinderNode> visitedNodes;
        private Map<String, List<NgfwResourceFinderNode<T>>> pathToNodeMap;

        public NgfwFinderState() {
            this.resolvedResourceMappings = new LinkedHashMap<>();
            this.visitedNodes = new ArrayList<>();
            this.pathToNodeMap = new HashMap<>();
        }

        public Map<String, T> getResolvedResourceMappings() {
            return resolvedResourceMappings;
        }

        public List<NgfwResourceFinderNode> getVisitedNodes() {
            return visitedNodes;
        }

        public Map<String, List<NgfwResourceFinderNode<T>>> getPathToNodeMap() {
            return pathToNodeMap;
        }
    }

    /**
     * Wraps a finder, copying its path and overriding path at construction, and collects the paths
     * of nodes that override it, filled in by buildNonOverridingNodes.
     */
    private static class NgfwResourceFinderNode<T extends NgfwResourceFinder> {

        List<String> overriddenByPaths = new ArrayList<>();
        String overridingPath;
        T currentFinder;
        String currentPath;

        NgfwResourceFinderNode(T currentFinder) {
            this.currentFinder = currentFinder;
            this.overridingPath = currentFinder.getOverridingPath();
            this.currentPath = currentFinder.getPath();
        }

        String getOverridingPath() {
            return overridingPath;
        }

        public void setOverridingPath(String overridingPath) {
            this.overridingPath = overridingPath;
        }

        T getCurrentFinder() {
            return currentFinder;
        }

        public void setCurrentFinder(T currentFinder) {
            this.currentFinder = currentFinder;
        }

        List<String> getOverriddenByPaths() {
            return overriddenByPaths;
        }

        public void setOverriddenByPaths(List<String> prevNodePaths) {
            this.overriddenByPaths = prevNodePaths;
        }

        public String getCurrentPath() {
            return currentPath;
        }

        public void setCurrentPath(String currentPath) {
            this.currentPath = currentPath;
        }
    }

    /**
     * Thrown when overrides form a loop, or a path overrides itself with no other finder there.
     */
    static class ResourceFinderCircularDependencyException extends ApplicationException {

        ResourceFinderCircularDependencyException(MessageData messageData) {
            super(messageData);
        }
    }

    /**
     * Thrown when two finders would be attached at the same path.
     */
    static class ResourceFinderConflictingDefinitionException extends ApplicationException {

        ResourceFinderConflictingDefinitionException(MessageData messageData) {
            super(messageData);
        }
    }
}
