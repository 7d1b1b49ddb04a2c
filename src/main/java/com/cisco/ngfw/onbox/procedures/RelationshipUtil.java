package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.DirectIncomingRelationshipEvaluator;
import com.cisco.ngfw.onbox.procedures.evaluators.IncomingRelationshipEvaluator;
import com.cisco.ngfw.onbox.procedures.results.PathResult;
import com.cisco.ngfw.onbox.procedures.results.SingleRelationshipResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.traversal.BranchOrderingPolicies;
import org.neo4j.graphdb.traversal.Evaluator;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.helpers.collection.Iterables;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class RelationshipUtil
{
  @Context
  public GraphDatabaseService db;
  @Context
  public Log log;

  /**
   * Redirects the specified relationship to the new end node.
   *
   * @param rel
   *          The {@link} Relationship to change
   * @param newNode
   *          The new end {@link} Node of the relationship.
   * @return a stream with the result holding the new relationship or the error,
   *         or null if rel/newNode is null
   */
  @Procedure(name = "relations.redirect.to", mode = Mode.WRITE)
  @Description("relations.redirect.to(rel, endNode) redirect relationship to use new end-node")
  public Stream<SingleRelationshipResult> redirect(@Name("rel") Relationship rel, @Name("newNode") Node newNode)
  {
    if (null == rel)
    {
      log.error("relationship to redirect is null, returning nothing");
      // Returns null rather than an empty stream when an argument is missing.
      return null;
    }

    if (null == newNode)
    {
      log.error("node to redirect rel to is null, returning nothing");
      return null;
    }

    final SingleRelationshipResult result = new SingleRelationshipResult(rel.getId());
    try
    {
      Node startNode = rel.getStartNode();
      // The replacement keeps the original start node and type, and the properties are copied
      // before the delete so they are still readable.
      Relationship newRel = startNode.createRelationshipTo(newNode, rel.getType());
      ProcedureUtils.copyProperties(rel, newRel);
      rel.delete();
      return Stream.of(result.withOther(newRel));
    }
    catch (Exception e)
    {
      log.error("Exception during execution of stored procedure: ", e.getMessage());
      return Stream.of(result.withError(e));
    }
  }

  /**
   * Get all the incoming relationships to the target node coming from ConfigEntities
   *
   * @param targetNode
   *          The {@link Node} whose incoming relationships are to be found out
   * @return Stream of {@link PathResult}
   */
  @Procedure(name = "relations.get.incoming", mode = Mode.READ)
  @Description("relations.get.incoming(target) get all incoming relationships coming from ConfigEntities")
  public Stream<PathResult> getIncomingRelationships(@Name("target") Node targetNode)
  {
    final Evaluator incomingRelEvaluator = new IncomingRelationshipEvaluator(targetNode);
    TraversalDescription td = db.traversalDescription();
    // NODE_GLOBAL uniqueness visits each node at most once across the whole traversal, so every
    // source node appears on at most one returned path.
    td = td.order(BranchOrderingPolicies.POSTORDER_BREADTH_FIRST)
        .expand(PathExpanders.forDirection(Direction.INCOMING))
        .evaluator(incomingRelEvaluator)
        .uniqueness(Uniqueness.NODE_GLOBAL);

    return td.traverse(targetNode).stream().map(PathResult::new);
  }

  /**
   * Get the direct incoming relationships to a node. These relationships are all
   * the incoming relationships to this node. If a parent of a node is an IdEntity
   * then it is sufficient to get the rels to that IdEntity, otherwise, all nearest
   * IdEntities need to be found out.
   * 
   * @param targetNode
   *          The node whose all incoming relationships are to be found out
   * @return Stream of paths which are direct edges to the node or lead to the
   *         nearest IdEntities
   */
  @Procedure(name = "relations.get.directIncoming", mode = Mode.READ)
  @Description("relations.get.directIncoming(target) get all the nearest IdEntities with an incoming relationship to target ")
  public Stream<PathResult> getDirectIncomingRelationships(@Name("target") Node targetNode)
  {
    final Evaluator incomingRelEvaluator = new DirectIncomingRelationshipEvaluator(targetNode);
    TraversalDescription td = db.traversalDescription();
    // NODE_PATH lets a node be reached along several routes, so the same nearest node can be
    // reported through more than one path.
    td = td.order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
        .expand(PathExpanders.forDirection(Direction.INCOMING))
        .evaluator(incomingRelEvaluator)
        .uniqueness(Uniqueness.NODE_PATH);

    return td.traverse(targetNode).stream().map(path -> new PathResult(path, true));
  }

  /**
   * Creates a mirror relationship between the start node of rel => newEndNode and
   * erases the original rel.
   *
   * @param rel
   *          The {@link} Relationship to change
   * @param newEndNode
   *          the node to change the relationship end node
   * @return The new relationship or null if rel/newNode is null
   */
  public static Relationship redirectRelationship(Relationship rel, Node newEndNode)
  {
    if (null == rel || null == newEndNode)
    {
      return null;
    }

    Node startNode = rel.getStartNode();
    // The new relationship is built before the old one is deleted, so the properties can still be
    // copied from it; the start node and type are unchanged.
    Relationship newRel = startNode.createRelationshipTo(newEndNode, rel.getType());
    ProcedureUtils.copyProperties(rel, newRel);
    rel.delete();
    return newRel;
  }

  /**
   * Inverts a rel direction x -> y to x <- y and erases the original rel.
   * 
   * @param rel
   *          the original rel to invert
   * @return the new inverted relationship
   */
  public static Relationship invertRelationship(Relationship rel)
  {
    // getOtherNode(end) returns the start node, so the copy runs from the old end back to the old
    // start; for a self-loop both ends are the same node.
    Node node = rel.getEndNode();
    Relationship newRel = node.createRelationshipTo(rel.getOtherNode(node), rel.getType());
    ProcedureUtils.copyProperties(rel, newRel);
    rel.delete();
    return newRel;
  }

  /**
   * Returns the most recent relationship created in the sequence of changes/edits
   * for the provided node. If there is only one relationship it is returned,
   * otherwise the first one whose other node has no incoming predecessor and is not
   * marked deleted is returned. If none qualifies, null is returned.
   * 
   * @param node
   *          The original node
   * @param relType
   *          The type of rel to search for
   * @param direction
   *          The direction of rel to search for
   * @return the most recent relationship or null if none is found
   */
  public static Relationship getMostRecentRelationship(Node node, RelationshipType relType, Direction direction)
  {
    Relationship mostRecentRelation = null;
    // Relationships are read into a list first so the size can be checked and the entries looped
    // over more than once.
    List<Relationship> relations = Iterables.asList(node.getRelationships(relType, direction));

    if (null == relations || relations.size() == 0)
    {
      return null;
    }

    // A single relationship is returned as is, without the predecessor or deleted checks applied
    // to multiple candidates.
    if (relations.size() == 1)   // Only one relationship for the latest version exists
    {
      mostRecentRelation = relations.get(0);
    }
    else   // There are more than one relationships for the same node
    {
      List<Relationship> relsFiltered = new ArrayList<>();

      // Keep rels whose other ends have no incoming predecessor and are not marked deleted
      for (Relationship rel : relations)
      {
        Node otherNode = rel.getOtherNode(node);
        if (!ProcedureUtils.hasIncomingPredecessor(otherNode) && !ProcedureUtils.isNodeMarkedDeleted(otherNode))
        {
          relsFiltered.add(rel);
        }
      }

      // When several relationships qualify, the first in the node's iteration order is returned;
      // if none qualifies, the result is null.
      if (relsFiltered.size() >= 1)
      {
        mostRecentRelation = relsFiltered.get(0);
      }
    }

    return mostRecentRelation;
  }

}
