/*
 * Exposes two read-only Neo4j procedures that walk the graph from a given start node and return a
 * map keyed by node name, whose values are lists of [urls, access, nodeType].
 * cisco.permissions.populate follows outgoing relationships depth first, skips permission and
 * resource-group nodes, and records each RBACResource with READ or the permissionType of its
 * permission node, keeping the entry reached at the shallowest depth.
 * cisco.permissions.populate.none.access follows RESOURCES relationships breadth first and lists
 * resources, or groups with merged URLs, all with NONE access. Both build their values through
 * addResourceToResultList, and both return exceptions as an error result instead of failing the
 * call.
 */
package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.results.MapResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.traversal.BranchOrderingPolicies;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Traverser;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class RBACPermissionPopulator {

    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    public static final String NAME_PROPERTY = "name";
    public static final String URLS_PROPERTY = "urls";
    /**
     * A RESOURCES relationship counts as a direct grant only when the path reaching the resource
     * is at most this many hops long.
     */
    public static final int MAX_DIRECT_DEPTH = 3;

    @Procedure(name = "cisco.permissions.populate", mode = Mode.READ)
    @Description("cisco.permissions.populate(startNode) traverse and populate userrole graph")
    public Stream<MapResult> populatePermissions(@Name("startNode") Node startNode) {
        try {
            Node start = startNode;
            MapResult result = traverseRoleGraph(db.traversalDescription(), start);
            return Stream.of(result);
        } catch (NotFoundException e) {
            log.error("Unable to obtain required property from RBACResource; unable to contain processing resources: " + e.getMessage());
            return Stream.of(new MapResult().withError(e.getMessage()));
        } catch (Exception e) {
            log.error("Failed to traverse permissions graph with procedure 'cisco.permissions.populate': " + e.getMessage());
            return Stream.of(new MapResult().withError(e.getMessage()));
        }
    }

    /**
     * A null start node yields an empty map. Otherwise each included path is reduced to its end
     * node, which is recorded only if it carries the RBACResource label.
     */
    private static MapResult traverseRoleGraph(TraversalDescription td, Node startNode) throws Exception {

        Map<String, Object> result = new HashMap<>();
        // Maps a resource name to the path depth that produced its current entry, so shallower
        // paths can replace deeper ones.
        Map<String, Integer> depthMap = new HashMap<String, Integer>();
        if (null == startNode) {
            return new MapResult(result);
        }
        // NODE_LEVEL uniqueness lets the same node be reached again at a different depth, which is
        // why depthMap is needed.
        td = td.order(BranchOrderingPolicies.PREORDER_DEPTH_FIRST).expand(PathExpanders.forDirection(Direction.OUTGOING))
                .uniqueness(Uniqueness.NODE_LEVEL).evaluator(new Evaluator() {
                    @Override
                    public Evaluation evaluate(Path path) {
                        Node roleNode = path.startNode();
                        Node resourceBaseNode = path.endNode();
                        // Exclude user Role node
                        if (path.length() == 0) {
                            return Evaluation.EXCLUDE_AND_CONTINUE;
                        }
                        // Exclude permission nodes
                        else if (path.length() == 1 && path.endNode().hasLabel(ProcedureUtils.PERMISSION_LABEL)) {
                            return Evaluation.EXCLUDE_AND_CONTINUE;
                        }
                        // Exclude resource group nodes
                        else if ((roleNode != null && resourceBaseNode != null)
                                && resourceBaseNode.hasLabel(ProcedureUtils.RBACRESOURCE_GROUP_LABEL)) {
                            return Evaluation.EXCLUDE_AND_CONTINUE;
                        }

                        return Evaluation.INCLUDE_AND_CONTINUE;
                    }
                });

        ResourceIterator iterator = td.traverse(startNode).iterator();
        while (iterator.hasNext()) {
            Path path = (Path) iterator.next();
            Node resourceNode = path.endNode();
            Relationship lastRel = path.lastRelationship();
            // The first hop from the role; its end node is the depth-1 node checked for the
            // permission label below.
            Relationship permissionRel = path.relationships().iterator().next();
            String resourceName = (String) resourceNode.getProperty(NAME_PROPERTY);
            String permission = "READ"; // default permission
            int depth =  path.length();
            // -1 marks a resource that has not been recorded yet.
            int previousDepth = depthMap.containsKey(resourceName) ? depthMap.get(resourceName) : -1;
            // Example: a path of length 3 ending in RESOURCES is direct (3 <= 3), while one of
            // length 4 ending in RESOURCES is not and keeps READ.
            boolean isCurrentNodeDirectPermittedResource = lastRel.isType(ProcedureUtils.PERMITTED_RESOURCE_REL_TYPE) ||
                    (lastRel.isType(ProcedureUtils.RESOURCES_REL_TYPE) && depth <= MAX_DIRECT_DEPTH );
            // Only a strictly shallower path overrides; reaching the resource again at the same or
            // a greater depth keeps the first entry.
            boolean overrideResourcePermission = previousDepth != -1 && depth < previousDepth ;

            // All three conditions must hold, otherwise the default READ is kept even when the
            // path starts with a permission node.
            if (permissionRel.isType(ProcedureUtils.PERMISSIONS_REL_TYPE)
                    && permissionRel.getEndNode().hasLabel(ProcedureUtils.PERMISSION_LABEL)
                    && isCurrentNodeDirectPermittedResource) {
                permission = (String) permissionRel.getEndNode().getProperty("permissionType");
            }

            // Obtain only URLs from RBACResource nodes. Ignore intermediate nodes.
            if (resourceNode.hasLabel(ProcedureUtils.RBACRESOURCE_LABEL)) {
                List<String> urls = extractUrlsFromResource(resourceNode);
                List<Object> returnList = new ArrayList<>();
                if (result.containsKey(resourceName)) {
                    // Example: a resource first recorded at depth 4 and later reached at depth 2
                    // has its urls and permission replaced, and depthMap updated to 2.
                    if (overrideResourcePermission) {
                        returnList = addResourceToResultList((List<Object>) result.get(resourceName), urls ,permission, "RBACResource", false);
                        result.put(resourceName, returnList);
                        depthMap.put(resourceName, depth);
                    }
                } else {
                    returnList = addResourceToResultList(returnList, urls, permission, "RBACResource",  true);
                    result.put(resourceName, returnList);
                    depthMap.put(resourceName, depth);

                }
            }
        }
        return new MapResult(result);
    }

    @Procedure(name = "cisco.permissions.populate.none.access", mode = Mode.READ)
    @Description("cisco.permissions.populate.none.access(startNode, expanded) returns FDM resources and resource groups info with NONE access for a particular user role ")
    public Stream<MapResult> populateNonePermissions(@Name("startNode") Node startNode, @Name("expanded") boolean expanded) {
        try {
            Node start = startNode;
            MapResult result = traverseRoleGraphForNoneAccess(db.traversalDescription(), start, expanded);
            return Stream.of(result);
        } catch (NotFoundException e) {
            log.error("Unable to obtain required property from RBACResource; unable to contain processing resources: " + e.getMessage());
            return Stream.of(new MapResult().withError(e.getMessage()));
        } catch (Exception e) {
            log.error("Failed to traverse permissions graph with procedure 'cisco.permissions.populate.none.access': " + e.getMessage());
            return Stream.of(new MapResult().withError(e.getMessage()));
        }
    }

    /**
     * When expanded is false, every path is grouped under the start node's name; when true, each
     * reached node gets its own entry.
     */
    private static MapResult traverseRoleGraphForNoneAccess(TraversalDescription td, Node startNode, boolean expanded) throws Exception {

        Map<String, Object> result = new HashMap<>();
        if (null == startNode) {
            return new MapResult(result);
        }

        // PathExpanders.forType follows RESOURCES relationships in both directions.
        td = td.order(BranchOrderingPolicies.PREORDER_BREADTH_FIRST)
                .expand(PathExpanders.forType(ProcedureUtils.RESOURCES_REL_TYPE))
                .evaluator(new Evaluator() {
                    @Override
                    public Evaluation evaluate(Path path) {
                        // Drops the zero-length path of a start node that has no incoming
                        // RESOURCES relationship, so such a node is not listed as its own member.
                        if ((path.startNode() == path.endNode())
                                && !path.startNode().hasRelationship(ProcedureUtils.RESOURCES_REL_TYPE, Direction.INCOMING)) {
                            return Evaluation.EXCLUDE_AND_CONTINUE;
                        }
                        return Evaluation.INCLUDE_AND_CONTINUE;
                    }
                });

        Traverser traverser = td.traverse(startNode);
        // True only when the traversal returns nothing, the start node has no incoming RESOURCES
        // relationship, and it carries the RBACResource label; the node itself is then listed with
        // no group.
        boolean isTopLevelResourceOrGroup = !traverser.iterator().hasNext() &&
                !startNode.hasRelationship(ProcedureUtils.RESOURCES_REL_TYPE, Direction.INCOMING)
                && startNode.hasLabel(ProcedureUtils.RBACRESOURCE_LABEL);
        if (isTopLevelResourceOrGroup) {
            addResourceToResult(result, null, startNode, expanded);
        } else {
            ResourceIterator iterator = traverser.iterator();
            while (iterator.hasNext()) {
                Path path = (Path) iterator.next();
                // The path start is always the traversal's start node, so it serves as the group
                // for every reached node.
                addResourceToResult(result, path.startNode(), path.endNode(), expanded);
            }
        }
        return new MapResult(result);
    }

    /**
     * Entries added for a group share one URL list that grows with each member, while resources
     * overwrite any earlier entry under the same name.
     */
    public static void addResourceToResult(Map<String, Object> result, Node groupNode, Node resourceNode, boolean expanded) {
        List<Object> resultValue = new ArrayList<>();
        List<String> urls = new ArrayList<String>();
        boolean expandedGroups = (!expanded && groupNode != null);

        if (expandedGroups) {
            // Example: with group G and members A with urls [/a] and B with urls [/b], the first
            // call stores G as [[/a], NONE, RBACResourceGroup] and the second makes it [[/a, /b],
            // NONE, RBACResourceGroup].
            if (result.get(groupNode.getProperty(NAME_PROPERTY)) != null) {
                // The group already exists in the result, so add the (resource's) url
                resultValue = (List<Object>)result.get(groupNode.getProperty(NAME_PROPERTY));
                urls = (List<String>) resultValue.get(0);
                urls.addAll(extractUrlsFromResource(resourceNode));
                resultValue = addResourceToResultList(resultValue, urls, "NONE", "RBACResourceGroup", false);
            } else {
                // add group to result with url
                resultValue = addResourceToResultList(resultValue, extractUrlsFromResource(resourceNode), "NONE", "RBACResourceGroup", true);
            }
        }  else {
            // Add resource to result
            resultValue = addResourceToResultList(resultValue, extractUrlsFromResource(resourceNode), "NONE", "RBACResource", true);
        }
        // The key must match the branch above: the group name when URLs were merged, otherwise the
        // resource name.
        result.put(expandedGroups ? (String) groupNode.getProperty(NAME_PROPERTY) : (String) resourceNode.getProperty(NAME_PROPERTY), resultValue);
    }

    /**
     * Neo4j getProperty throws NotFoundException when urls is absent, so callers get an exception
     * rather than an empty list.
     */
    protected static List<String> extractUrlsFromResource(Node resourceNode) {
        List<String> urls = new ArrayList<String>();
        if (resourceNode.getProperty(URLS_PROPERTY) != null) {
            if (resourceNode.getProperty(URLS_PROPERTY) instanceof String[]) {
                // Arrays.asList is fixed size, so the array is copied into an ArrayList that the
                // group merge in addResourceToResult can extend with addAll.
                urls = new ArrayList<String>(Arrays.asList((String[]) resourceNode.getProperty(URLS_PROPERTY)));
            } else {
                urls = (List<String>) resourceNode.getProperty(URLS_PROPERTY);
            }
        }
        return urls;
    }

    /**
     * A value list holds urls at index 0, access at index 1 and nodeType at index 2. An update
     * replaces only the first two, so the existing list must already hold at least two elements,
     * and its nodeType is kept.
     */
    protected static List<Object> addResourceToResultList(List<Object> resultValue, List<String> urls, String access, String nodeType, boolean isNewResultValue) {
        if (isNewResultValue) {
            resultValue.add(urls);
            resultValue.add(access);
            resultValue.add(nodeType);
        } else {
            resultValue.set(0, urls);
            resultValue.set(1, access);
        }
        return resultValue;
    }
}
