/*
 * Exports an entity subgraph by walking outgoing relationships from a start node and returning the
 * nodes and relationships that pass label rules. export keeps every path, and exportHA lets
 * ExportEvaluator filter paths by skip labels. Both pass their traversal to
 * traverseNodesForExport, which classifies each path's end node. A delta flag, settable only
 * through exportHA, narrows the output to deploying or intrusion-rule nodes without relationships,
 * and empty results come back as null lists rather than empty ones.
 */
package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.ExportEvaluator;
import com.cisco.ngfw.onbox.procedures.results.SubGraphResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.traversal.BranchOrderingPolicies;
import org.neo4j.graphdb.traversal.Evaluator;
import org.neo4j.graphdb.traversal.Evaluators;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class EntityExporter {

    @Context
    public GraphDatabaseService db;
    
    @Context
    public Log log;
    
    /**
     * Property holding the entity's state; only the value DEPLOYING is acted on below.
     */
    private static final String OBJECT_STATE_KEY = "objectState";
    private static final String VERSION_KEY = "version";
    private static final String ROOT_NODE_ID_KEY = "rootNodeId";
    
    @Procedure(name = "cisco.entity.export", mode = Mode.READ)
    @Description("cisco.entity.export(startNode) traverse and export entity")
    public Stream<SubGraphResult> export(@Name("startNode") final Node startNode) {
        // RELATIONSHIP_PATH only forbids a relationship from repeating within one path, so a node
        // may be reached along many paths and even recur in one; the sets collapse duplicates.
        // Evaluators.all() includes and continues every path, the zero-length start path too.
        TraversalDescription td = db.traversalDescription()
                .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                .expand(PathExpanders.forDirection(Direction.OUTGOING))
                .evaluator(Evaluators.all())
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        // Full export: delta filtering is always off here.
        return traverseNodesForExport(td, startNode, false);
    }
    
    
    @Procedure(name = "cisco.entity.exportHA", mode = Mode.READ)
    @Description("cisco.entity.exportHA(startNode, skipLabels) traverse and export entities, skipping the provided labels")
    public Stream<SubGraphResult> exportHA(@Name("startNode") final Node startNode,
            @Name("skipLabels") final List<String> skipLabels,
            @Name("delta") final boolean isDelta) {
        // The skip labels are applied by ExportEvaluator while traversing, before the label rules
        // in traverseNodesForExport see any path.
        Evaluator exportEvaluator = new ExportEvaluator(skipLabels);

        TraversalDescription td = db.traversalDescription()
                .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
                .expand(PathExpanders.forDirection(Direction.OUTGOING))
                .evaluator(exportEvaluator)
                .uniqueness(Uniqueness.RELATIONSHIP_PATH);
        
        return traverseNodesForExport(td, startNode, isDelta);
    }
    
    /**
     * Classifies the end node of each non-empty path by label in a fixed order: nested beats
     * management, which beats config, and nodes with none of these are dropped. Only a path's last
     * relationship is recorded, the one reaching the kept node. Shorter paths are visited too, so
     * earlier hops are recorded when their own end nodes qualify. Example: S -> M (management) ->
     * N (nested) keeps M with S-M, while N and M-N are left out.
     */
    private Stream<SubGraphResult> traverseNodesForExport(final TraversalDescription td, final Node startNode,
            final boolean isDelta) {
        Set<Relationship> relSet = new LinkedHashSet<>(2);
        Set<Node> nodeSet = new LinkedHashSet<>(4);

        ResourceIterator iterator = td.traverse(startNode).iterator();
        while (iterator.hasNext()) {
            final Path path = (Path) iterator.next();
            // The zero-length path has no last relationship, so it must be skipped before
            // lastRelationship is read.
            if (0 == path.length()) {
                // skip the start node
                continue;
            }
            final Relationship lastRel = path.lastRelationship();
            final Node endNode = path.endNode();
            endNode.getLabels();
            
            if (endNode.hasLabel(ProcedureUtils.NESTED_ENTITY_LABEL)) {
                // skip any nested entities
                log.info("Skipping nested entity - ID(" + endNode.getId() + ")");
            } else if (endNode.hasLabel(ProcedureUtils.MGMT_ENTITY_LABEL)) {                
                // Management entities are exported with their incoming relationship whatever the
                // delta flag says.
                relSet.add(lastRel);
                nodeSet.add(endNode);
            } else if (endNode.hasLabel(ProcedureUtils.CONFIG_ENTITY_LABEL)) {
                // This only logs. In delta mode a node lacking the property is treated as
                // not deploying.
                if (!endNode.hasProperty(OBJECT_STATE_KEY)) {
                    log.error("object missing " + OBJECT_STATE_KEY + " property");
                }
                
                if (isDelta) {
                    // for delta export, include only deploying entities and intrusion rules, without relationships
                    if ("DEPLOYING".equals(endNode.getProperty(OBJECT_STATE_KEY, null)) || endNode.hasLabel(ProcedureUtils.INTRUSION_RULE_LABEL)) {
                        nodeSet.add(endNode);
                    }
                } else {
                    // Full mode keeps every config entity along with the relationship that reached
                    // it.
                    relSet.add(lastRel);
                    nodeSet.add(endNode);
                }
            }
        }

        // Empty sets become null rather than empty lists, so a start node with no qualifying
        // descendants yields a result whose nodes and relationships are both null.
        List<Node> nodeResult = null;
        List<Relationship> relResult = null;
        if (!nodeSet.isEmpty()) {
            nodeResult = new ArrayList<Node>(nodeSet);
        }
        
        if (!relSet.isEmpty()) {
            relResult = new ArrayList<Relationship>(relSet);
        }

        SubGraphResult result = new SubGraphResult(nodeResult, relResult);
        return Stream.of(result);
    }
}
