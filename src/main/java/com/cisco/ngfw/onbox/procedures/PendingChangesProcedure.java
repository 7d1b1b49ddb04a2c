package com.cisco.ngfw.onbox.procedures;

import com.cisco.ngfw.onbox.procedures.results.NodeResult;
import com.cisco.ngfw.onbox.procedures.results.PathResult;
import com.cisco.ngfw.onbox.procedures.util.ProcedureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.helpers.collection.Iterables;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

/**
 * The purpose is to replace a deleted node by its latest deployed node counterpart
 *
 */
public class PendingChangesProcedure
{

  @Context
  public GraphDatabaseService db;
  @Context
  public Log log;

  @Procedure(name = "cisco.pendingchanges.discard.redirect", mode = Mode.WRITE)
  @Description("cisco.pendingchanges.discard.redirect(path, blacklist, whitelist) redirect incoming rels to deployed versions of nodes ")
  public Stream<PathResult> redirectIncomingRelsForDiscard(@Name("path") Path path,
                                                           @Name("blacklist") List<String> blacklist,
                                                           @Name("whitelist") List<String> whitelist)
  {
    Node candidateNode = path.startNode();
    Node deployedNode = path.endNode();

    // Both ends of the path are required: the start is the candidate and the end is the deployed
    // counterpart that takes over its incoming relationships.
    if (null == candidateNode || null == deployedNode)
    {
      log.error("No nodes to process for discard pending changes filter");
      return Stream.empty();
    }

    Stream<PathResult> result = Stream.empty();
    // Only discardable candidates have their incoming relationships moved onto the deployed node;
    // otherwise nothing is written and no row is returned.
    if (isNodeDiscardable(candidateNode, blacklist, whitelist))
    {
      // The relationships are copied into a set first because redirecting deletes each one, which
      // would change the live relationship iterable while it is being walked.
      Set<Relationship> incomingRels = Iterables
          .asSet(candidateNode.getRelationships(Direction.INCOMING));
      for (Relationship rel : incomingRels)
      {
        RelationshipUtil.redirectRelationship(rel, deployedNode);
      }

      result = Stream.of(new PathResult(path));
    }

    return result;
  }

  /**
   * Filters out the nodes not eligible for discard.
   * 
   * @param candidateNode
   *          {@link} Node to validate
   * @param blacklist
   *          the labels to ignore from discard
   * @param whitelist
   *          the labels that can be discarded
   * @return a stream with the node itself if it is discardable, otherwise an empty stream
   */
  @Procedure(name = "cisco.pendingchanges.discard.filterNode", mode = Mode.READ)
  @Description("cisco.pendingchanges.discard.filterNode(node, blacklist) filter out nodes not eligible for discard")
  public Stream<NodeResult> filterNonDiscardable(@Name("Node") Node candidateNode,
                                                      @Name("blacklist") List<String> blacklist,
                                                      @Name("whitelist") List<String> whitelist)
  {
    if (null == candidateNode)
    {
      log.error("No nodes to process for discard pending changes filter");
      return Stream.empty();
    }

    Stream<NodeResult> result = Stream.empty();
    if (isNodeDiscardable(candidateNode, blacklist, whitelist))
    {
      result = Stream.of(new NodeResult(candidateNode));
    }

    return result;
  }

  private boolean isNodeDiscardable(Node candidateNode, List<String> blacklist,
                                    List<String> whitelist)
  {
    boolean discardable = true;

    Collection<String> nodeLabels = new ArrayList<>();
    candidateNode.getLabels().forEach(l -> nodeLabels.add(l.name()));
    // A whitelist match wins over any blacklist match, so a node carrying both kinds of labels is
    // still discardable.
    if (whitelist != null && !whitelist.isEmpty() && !Collections.disjoint(nodeLabels, whitelist)) //Whitelisted nodes are always discardable
    {
      return true;
    }
    // With no whitelist match and an empty or null blacklist, every node counts as discardable.
    if (blacklist != null && !blacklist.isEmpty()) //Process all other nodes except blacklisted items
    {
      if (!Collections.disjoint(nodeLabels, blacklist))
      {
        discardable = false;
      }
      else if (candidateNode.hasLabel(ProcedureUtils.USER_LABEL))
      {
        Object serviceTypes = candidateNode.getProperty("userServiceTypes", null);
        if (null != serviceTypes)
        {
          // The property may hold a collection, a string array or a single string, so all forms are
          // checked; any other type leaves the node discardable.
          if (serviceTypes instanceof Collection)
          {
            discardable = !((Collection<String>) serviceTypes).contains("MGMT");
          }
          else if (serviceTypes instanceof String[])
          {
            discardable = !Arrays.asList((String[]) serviceTypes).contains("MGMT");
          }
          else if (serviceTypes instanceof String)
          {
            discardable = !((String) serviceTypes).equals("MGMT");
          }
        }
      }
    }
    return discardable;
  }
}
