/*
 * Shared constants and static helpers for stored procedures over the graph: labels, relationship
 * types and property keys, checks on a node's objectState property and on its PREDECESSOR
 * relationships, property copying, argument parsing into node lists, and lookups for the DEPLOYING
 * or DEPLOYED node with a given uuid. The state checks compare objectState to fixed strings. The
 * lookup methods build on those checks and on the database's label-and-property node search,
 * closing their iterators before returning.
 */
package com.cisco.ngfw.onbox.procedures.util;

import static org.neo4j.graphdb.Label.label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;

public class ProcedureUtils {

    // labels
    public static final Label ID_ENTITY_LABEL  = label("IdEntity");

    public static final Label NESTED_ENTITY_LABEL  = label("NestedEntity");

    public static final Label MGMT_ENTITY_LABEL  = label("ManagementEntity");

    public static final Label CONFIG_ENTITY_LABEL  = label("ConfigEntity");

    public static final Label CONTAINER_OBJECT_LABEL  = label("ContainerObject");

    public static final Label CONTAINED_OBJECT_LABEL  = label("ContainedObject");

    public static final Label DO_NOT_LOAD_LABEL  = label("DoNotLoadFromDB");

    public static final Label DO_NOT_LOAD_POLICY_LABEL  = label("DoNotLoadPolicy");

    public static final Label INTRUSION_POLICY_LABEL  = label("IntrusionPolicy");

    public static final Label INTRUSION_RULE_LABEL  = label("IntrusionRule");

    public static final Label  USER_LABEL = label("User");

    public static final Label PERMISSION_LABEL = label("Permission");

    public static final Label RBACRESOURCE_LABEL = label("RBACResource");

    public static final Label RBACRESOURCE_GROUP_LABEL = label("RBACResourceGroup");

    // relationship types
    public static final RelationshipType PREDECESSOR_REL_TYPE =
            RelationshipType.withName("PREDECESSOR");

    public static final RelationshipType NEXT_REL_TYPE =
            RelationshipType.withName("NEXT");

    public static final RelationshipType INTRUSION_RULE_REL_TYPE =
            RelationshipType.withName("INTRUSION_RULE_RELATION");

    public static final RelationshipType RESOURCES_REL_TYPE =
            RelationshipType.withName("RESOURCES");

    public static final RelationshipType PERMISSIONS_REL_TYPE =
            RelationshipType.withName("PERMISSIONS");

    public static final RelationshipType PERMITTED_RESOURCE_REL_TYPE =
            RelationshipType.withName("PERMITTED_RESOURCE");

    public static final String ACTION_PROPERTY_KEY = "action";

    public static final String UUID = "uuid";

    /**
     * Compared exactly and case-sensitively against COMMITTED, DEPLOYING or DEPLOYED by
     * doesNodeStateMatch.
     */
    public static final String OBJECT_STATE = "objectState";
    public static final String USER_SERVICE_TYPES = "userServiceTypes";

    public static final String COMMITTED = "COMMITTED";
    public static final String DEPLOYING = "DEPLOYING";
    public static final String DEPLOYED = "DEPLOYED";

    // predecessors indicating deletion
    public static boolean isNodeMarkedDeleted(Node node){

        Relationship otherPredecessor;
        try{
            // Looking in both directions first means a node with only an incoming PREDECESSOR is
            // judged by that incoming relationship's action.
            otherPredecessor = node.getSingleRelationship(PREDECESSOR_REL_TYPE, Direction.BOTH);

        } catch (RuntimeException e) { // more than one predecessor relationship in both directions
            // A node with one incoming and one outgoing PREDECESSOR lands here and is judged by
            // the outgoing one; more than one outgoing makes this call throw out of the method.
            otherPredecessor = node.getSingleRelationship(PREDECESSOR_REL_TYPE, Direction.OUTGOING);
        }

        if((null != otherPredecessor)) {
            // The action property must exist and hold a String, since getProperty without a
            // default throws when the key is absent; only the exact values DEL and DEL_CONTAINED
            // count as deleted.
            String actionType = (String)otherPredecessor.getProperty(ProcedureUtils.ACTION_PROPERTY_KEY);
            if (actionType.equals("DEL") ||
                    actionType.equals("DEL_CONTAINED")){
                return true;
            }
        }

        return false;
    }

    public static boolean hasIncomingPredecessor(Node configEntityNode){
        // True for exactly one incoming PREDECESSOR; two or more make getSingleRelationship throw
        // rather than return.
        Relationship predecessor = configEntityNode.getSingleRelationship(PREDECESSOR_REL_TYPE, Direction.INCOMING);
        return null != predecessor;
    }

    public static boolean isNodeCommitted(Node node){
        return doesNodeStateMatch(node, COMMITTED);
    }

    public static boolean isNodeDeploying(Node node) {
        return doesNodeStateMatch(node, DEPLOYING);
    }

    public static boolean isNodeDeployed(Node node) {
        return doesNodeStateMatch(node, DEPLOYED);
    }

    private static boolean doesNodeStateMatch(Node node, String objState) {
        String objectState;
        try {
            // A value that is not a String fails this cast with a ClassCastException.
            objectState = (String) node.getProperty(OBJECT_STATE);

        } catch (NotFoundException e){
            // A missing property becomes null, and objState.equals(null) is false, so a node
            // without objectState matches no state.
            objectState = null;
        }

        return objState.equals(objectState);
    }

    /**
     * Overwrites target properties with the same key and leaves its other properties in place;
     * returning the typed target lets callers keep a Node or Relationship without a cast.
     */
    public static <T extends PropertyContainer> T copyProperties(PropertyContainer source, T target){
        for (Map.Entry<String, Object> prop: source.getAllProperties().entrySet()) {
            target.setProperty(prop.getKey(), prop.getValue());
        }

        return target;
    }

    /**
     * Accepts null (returned as null), one Node, one node id, or a List of Nodes or of node ids.
     */
    public static List<Node> parseArg(GraphDatabaseService db, Object incomingArg) throws Exception {
        if (null == incomingArg){
            return null;
        } else if (incomingArg instanceof Node) {
            return Collections.singletonList((Node)incomingArg);
        }  else if (incomingArg instanceof Number) {
            // valid for nodeId!
            return Collections.singletonList(db.getNodeById(((Number)incomingArg).longValue()));
        } else if (incomingArg instanceof List) {
            // Working on a copy leaves the caller's list unchanged while nulls are stripped, e.g.
            // [null, 5, null] becomes [5], and an all-null list yields an empty list.
            List<Object> list = new ArrayList<>();
            list.addAll((List<?>)incomingArg);
            list.removeAll(Collections.singleton(null));
            if (list.isEmpty()){
                return Collections.emptyList();
            }

            // Only the first remaining element picks the branch; in the id branch a later element
            // that is not a Number fails its cast in the loop.
            Object first = list.get(0);
            if (first instanceof Node) {
                @SuppressWarnings("unchecked")
                List<Node> returnList = (List<Node>)(List<?>)list;
                return returnList;
            } else if (first instanceof Number) {
                List<Node> returnList = new ArrayList<>();
                @SuppressWarnings("unchecked")
                List<Number> nodeIds = (List<Number>)(List<?>)list;
                for (Number n: nodeIds) {
                    returnList.add(db.getNodeById(n.longValue()));
                }

                return returnList;
            }
        }

        // Reached for any other argument type, or for a list whose first non-null element is
        // neither a Node nor a Number, such as a list of strings.
        throw new Exception("Failed to parse argument " + incomingArg.toString());
    }

    /**
     * Retrieves Deployed version of the given node.
     * @param db the graph database
     * @param node one of the {@link #CONFIG_ENTITY_LABEL} nodes.
     * @return the Deployed version of the given node, or {@link Optional#empty()} if no such node exists.
     */
    public static Optional<Node> getDeployedVersionOfNode(GraphDatabaseService db, Node node) {
        // A node that is already DEPLOYED is returned without a search; otherwise the node must
        // carry a String uuid property, and only CONFIG_ENTITY_LABEL nodes are searched.
        if (isNodeDeployed(node)) {
            return Optional.of(node);
        }
        return findDeployedNode(db, CONFIG_ENTITY_LABEL, (String)node.getProperty(UUID));
    }

    /**
     * Retrieves deployed node, which should be only one, with a given uuid and label.
     * @param db - graph database
     * @param label - label of the entity
     * @param uuid - uuid of the entity
     * @return Optional.of(node) for DEPLOYED node, or otherwise Optional.empty().
     */
    public static Optional<Node> findDeployedNode(GraphDatabaseService db, Label label, String uuid){
        // Takes the first node matching label, uuid and DEPLOYED state; try-with-resources closes
        // the iterator even on the early return.
        try (ResourceIterator<Node> iterator = db.findNodes(label, UUID, uuid, OBJECT_STATE, DEPLOYED)) {
            return Optional.ofNullable(iterator.hasNext() ? iterator.next() : null);
        }
    }

    /**
     * Retrieves deploying node if present, else just deployed node (which should be only one).
     * @param db - graph database
     * @param label - label of the entity
     * @param uuid - uuid of the entity
     * @return Optional.of(node) for DEPLOYING node, or in its absence ONE of a list of multiple DEPLOYED nodes,
     *          or otherwise Optional.empty().
     */
    public static Optional<Node> findDeployingOrDeployedNode(GraphDatabaseService db, Label label, String uuid) {
        try (ResourceIterator<Node> nodes = db.findNodes(label, UUID, uuid)) {
            Node deployedNode = null;
            while (nodes.hasNext()) {
                Node nextHeadNode = nodes.next();
                // The first DEPLOYING node returns at once, while each DEPLOYED node overwrites
                // the earlier one, e.g. DEPLOYED a, COMMITTED b, DEPLOYED c yields c unless a
                // DEPLOYING node follows.
                if (isNodeDeploying(nextHeadNode)) {
                    return Optional.of(nextHeadNode);
                } else if (isNodeDeployed(nextHeadNode)) {
                    // take any of the deployed node in case a list of multiple exist
                    deployedNode = nextHeadNode;
                }
            }

            // Empty when no node with this label and uuid is DEPLOYING or DEPLOYED.
            return Optional.ofNullable(deployedNode);
        }
    }
}
