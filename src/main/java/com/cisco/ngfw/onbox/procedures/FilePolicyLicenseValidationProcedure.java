/*
 * Checks whether a file rule's file policy is used by a live access rule, and returns the rule as
 * a single row if so, or no rows otherwise. It first finds the containing policy node, either
 * through a NEXT link or by matching the rule as the policy's head. It then scans the access rules
 * that point to that policy.
 */
package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.results.NodeResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.helpers.collection.Iterables;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

/**
 * procedure for filePolicy license validation check;
 */

public class FilePolicyLicenseValidationProcedure {
    @Context
    public GraphDatabaseService db;

    @Context
    public Log log;

    @Procedure(name = "cisco.val.checkFilePolicyInUse", mode = Mode.READ)
    @Description("cisco.val.checkFilePolicyInUse(startNode)")
    public Stream<NodeResult> checkFilePolicyInUse(@Name(value = "startNode") Node fileRule) {
        // Starts empty so that a policy with no qualifying access rule yields zero rows.
        Stream<NodeResult> result = Stream.empty();
        Iterable<Relationship> relItr = fileRule.getRelationships(ProcedureUtils.NEXT_REL_TYPE);
        Node containerNode;
        if (null != relItr && relItr.iterator().hasNext()) {
            // Only the first NEXT relationship is read; its containerUuid names the FilePolicy
            // node that holds this rule.
            String containerUuid = (String)relItr.iterator().next().getProperty("containerUuid");

            //retrieve container node through containerUuid;
            containerNode = (Node)db.execute("MATCH (p:FilePolicy:IdEntity) WHERE p" +
                    ".uuid=$uuid RETURN p;", Collections.<String, Object>singletonMap("uuid", containerUuid))
                    .next().get("p");
        } else{
            // With no NEXT relationship, the rule is treated as its policy's head, so the policy
            // is found by containedHeadUuid equal to the rule's uuid.
            Result rs = db.execute("MATCH (p:FilePolicy) WHERE p" +
                    ".containedHeadUuid=$uuid RETURN p;",
                    Collections.<String, Object>singletonMap("uuid", fileRule.getProperty("uuid")));

            if (!rs.hasNext()) {
                log.info("No container (file policy) id found for node.");
                return Stream.empty();
            }

            containerNode =  (Node)rs.next().get("p");
        }

        List<Relationship> rels = Iterables.asList(containerNode.getRelationships(RelationshipType.withName
                ("FILE_POLICY"), Direction.INCOMING));

        if (null != rels && !rels.isEmpty()) {
            for (Relationship rel : rels) {
                Node accessRule = rel.getStartNode();

                // An access rule counts only with no incoming PREDECESSOR and no deleted mark;
                // several matches still produce the same single row.
                if (null == accessRule.getSingleRelationship(RelationshipType.withName("PREDECESSOR"), Direction
                        .INCOMING)
                        && !ProcedureUtils.isNodeMarkedDeleted(accessRule))
                    result = Stream.of(new NodeResult(fileRule));
            }
        } else
            return result;

        return result;
    }
}
