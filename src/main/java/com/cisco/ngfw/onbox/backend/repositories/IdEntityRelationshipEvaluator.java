package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.traversal.BranchOrderingPolicies;
import org.neo4j.graphdb.traversal.Evaluation;
import org.neo4j.graphdb.traversal.Evaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Evaluates traversal paths and returns the nodes to be included in the traversal.
 * Skips nodes tagged for deletion.
 */

/*
 * !!!!!!!!!!!! WARNING !!!!
 * This class is deprecated.
 *
 */

@Deprecated
public final class IdEntityRelationshipEvaluator implements Evaluator {

    private GraphDatabaseService graphDatabaseService;
    private IdEntity startNode;
    private Map<String, IdEntity> exclusionMap;

    private static final Logger logger = LoggerFactory.getLogger(IdEntityRelationshipEvaluator.class);
    private static final Label configEntityLabel = Label.label(ConfigEntity.class.getSimpleName());

    public IdEntityRelationshipEvaluator(IdEntity startNode, GraphDatabaseService graphDatabaseService,
                                         Map<String, IdEntity> exclusionMap) {
        this.startNode = startNode;
        this.graphDatabaseService = graphDatabaseService;
        this.exclusionMap = exclusionMap;
    }

    /**
     * Must run inside an existing transaction; there is none to join otherwise, and the call
     * fails.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    @Override
    public Evaluation evaluate(final Path path) {

        String managementRel = Predecessor.REL_TYPE.toString();
        // Created anew on every evaluate call, so nothing recorded here carries over between
        // paths.
        HashMap<String, Long> descendantMap = new HashMap<String, Long>(1); // we do not need more than one entry

        Long nodeId = startNode.getRootNodeId();
        Node rootNode = graphDatabaseService.getNodeById(nodeId);

        /*if root node then don't include*/
        if (path.length() == 0) {
            return Evaluation.EXCLUDE_AND_CONTINUE;
        }

        Relationship rel = path.lastRelationship();
        Node startNode = rel.getStartNode();
        String relName = rel.getType().name();


        // Skip management relationship, used for UI related hierarchy
        if (managementRel.equals(relName)) {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }

        // Only relationships that leave a node other than the root are considered. Edges from the
        // root itself are pruned.
        if (!rootNode.equals(startNode)) {


            // Skip any Non ConfigEntity from path traversal
            if (!startNode.hasLabel(configEntityLabel)) {
                logger.debug("Skipping non-ConfigEntity from traversal");
                return Evaluation.EXCLUDE_AND_CONTINUE;
            }

            // Excluded UUIDs cut the traversal at that node.
            if (null != exclusionMap && null != exclusionMap.get((String) startNode.getProperty("uuid"))) {
                logger.debug("Found In exclusion map " + exclusionMap.get((String) startNode.getProperty("uuid")));
                return Evaluation.EXCLUDE_AND_PRUNE;
            }


            // recently visited closure
            Long descendantNode = descendantMap.get((String) startNode.getProperty("uuid"));

            if (null != descendantNode) {
                // this node is already visited, we use this information to see
                // if current startnode is only an older version of one of the predecessors
                // of the descendants

                if (!descendantNode.equals(startNode.getId())) {
                    // we have already seen a newer version, so we can skip this node.
                    return Evaluation.EXCLUDE_AND_PRUNE;
                }

                // if we have seen the startnode as the last and marked it as deleted, then dont process it
                boolean mark_deleted = isNodeMarkedDeleted(graphDatabaseService, graphDatabaseService.getNodeById(descendantNode));
                if (true == mark_deleted) {
                    return Evaluation.EXCLUDE_AND_PRUNE;
                }
            } else {
                // get the most recent version of the node; if there is one,
                // only that version is followed and no other edges of the current node
                descendantNode = getMostRecentDescendant(graphDatabaseService, startNode);

                if (null != descendantNode) {
                    // add the most recent descendant to the map
                    descendantMap.put((String) startNode.getProperty("uuid"), descendantNode);
                    return Evaluation.EXCLUDE_AND_PRUNE;
                }

                boolean mark_deleted = isNodeMarkedDeleted(graphDatabaseService, startNode);
                if (true == mark_deleted) {
                    return Evaluation.EXCLUDE_AND_PRUNE;
                }
            }
            // Includes only the current, undeleted version, and does not walk past it.
            return Evaluation.INCLUDE_AND_PRUNE;

        } else {
            return Evaluation.EXCLUDE_AND_PRUNE;
        }
    }


    /**
     * Follows incoming predecessor edges depth-first in post-order. The first path with a length
     * above zero gives the id of a node that points at this one. Returns null when no such node
     * exists.
     */
    private Long getMostRecentDescendant(GraphDatabaseService graphDatabase, final Node node) {
        ResourceIterator iterator = graphDatabase.traversalDescription().relationships(Predecessor.REL_TYPE, Direction.INCOMING).
                                    depthFirst().order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST).traverse(node).iterator();
        while (iterator.hasNext()) {
            Path p = (Path) iterator.next();

            if (0 < p.length()) {
                return p.lastRelationship().getStartNode().getId();
            }
        }
        return null;
    }

    /**
     * True if any outgoing predecessor edge reachable from the node carries the DEL action. Each
     * edge visited must have an "action" property, or getProperty throws.
     */
    private boolean isNodeMarkedDeleted(GraphDatabaseService graphDatabase, final Node node) {
        ResourceIterator iterator = graphDatabase.traversalDescription().relationships(Predecessor.REL_TYPE, Direction.OUTGOING).
                                    breadthFirst().order(BranchOrderingPolicies.POSTORDER_BREADTH_FIRST).traverse(node).iterator();

        while (iterator.hasNext()) {
            Path p = (Path) iterator.next();

            if (0 < p.length()) {
                Relationship rel = p.lastRelationship();
                String action = rel.getProperty("action").toString();

                if (action.equals(ActionType.DEL.toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
