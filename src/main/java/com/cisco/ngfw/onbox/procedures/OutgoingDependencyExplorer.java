package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.evaluators.OutgoingDependencyEvaluatorIgnoringPredecessor;
import com.cisco.ngfw.onbox.procedures.results.SubGraphResult;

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
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.graphdb.traversal.Uniqueness;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class OutgoingDependencyExplorer
{

  private static final String START_NODE = "startNode";
  private static final String INCLUDE_LABELS = "includeLabels";
  private static final String EXCLUDE_LABELS = "excludeLabels";
  private static final String DEPENDENT_NODE_IDS = "dependentNodeIds";

  @Context
  public GraphDatabaseService db;

  @Context
  public Log log;

  /**
   * Performs a depth first traverse and gets all {@link Relationship}s which lead from the startNode to
   * {@link Node}s accepted by the include and exclude labels.
   *
   * @param startNode     The {@link Node} from which related nodes should be found
   * @param includeLabels Labels of the {@link Node}s whose subrelations needs to be explored
   * @param excludeLabels Labels of the {@link Node}s whose subrelations needs to be ignored
   * @return A stream with the sub graph of the dependency nodes and relationships
   * @throws Exception Throws exception if any error occurred
   */
  @Procedure(name = "cisco.dependencies.outgoing.findDependencies", mode = Mode.READ)
  @Description("cisco.dependencies.outgoing.findDependencies(startNode, includeLabels, excludeLabels) make a map of the start node id to ids of dependency nodes")
  public Stream<SubGraphResult> findOutgoingRelationshipsForTypes(
                                                                  @Name(START_NODE) Node startNode,
                                                                  @Name(INCLUDE_LABELS) List<String> includeLabels,
                                                                  @Name(EXCLUDE_LABELS) List<String> excludeLabels)
      throws Exception
  {
    // A null start node yields one empty result row rather than no rows, so callers always get a
    // record back.
    if (null == startNode)
    {
      return Stream.of(new SubGraphResult());
    }

    try
    {
      // NODE_PATH uniqueness only forbids revisiting a node within one path, so a node reachable
      // by several routes is visited once per route; cycles still end.
      final TraversalDescription td = db.traversalDescription()
          .order(BranchOrderingPolicies.POSTORDER_DEPTH_FIRST)
          .expand(PathExpanders.forDirection(Direction.OUTGOING))
          .evaluator(
              new OutgoingDependencyEvaluatorIgnoringPredecessor(includeLabels, excludeLabels))
          .uniqueness(Uniqueness.NODE_PATH);

      // Get all dependency trees in sets
      final SubGraphResult result = traverseTree(td, startNode);
      return Stream.of(result);
    }
    catch (Exception e)
    {
      log.error(
          "Failed to traverse entity with procedure 'cisco.dependencies.outgoing.findDependencies': "
              + e.getMessage());
      // The failure is logged and then rethrown, so the procedure call fails instead of returning
      // a partial graph.
      throw e;
    }
  }

  private static SubGraphResult traverseTree(final TraversalDescription td, final Node startNode)
  {
    // Linked sets keep insertion order, so the returned lists follow the post-order depth-first
    // visit order.
    final Set<Node> nodeSet = new LinkedHashSet<>(4);
    final Set<Relationship> relSet = new LinkedHashSet<>(4);

    ResourceIterator iterator = td.traverse(startNode).iterator();
    while (iterator.hasNext())
    {
      final Path path = (Path) iterator.next();
      // Each emitted path ends at a node the evaluator accepted; the set keeps first-visit order
      // and drops nodes reached by more than one path.
      nodeSet.add(path.endNode());

      // Every relationship on the path is kept, not only the last one, so the result links the
      // start node to each included node; shared prefixes are deduplicated by the set.
      for (final Relationship rel : path.relationships())
      {
        relSet.add(rel);
      }
    }

    return new SubGraphResult(new ArrayList<>(nodeSet), new ArrayList<>(relSet));
  }
}
