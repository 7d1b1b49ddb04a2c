/*
 * Wraps a graph path with its start node, end node and last relationship as public fields. It can
 * also record the string forms of the path's relationship types, read from end to start.
 */
package com.cisco.ngfw.onbox.procedures.results;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;

public class PathResult {
    public Path path;
    public Node srcNode;
    public Node endNode;
    public Relationship lastRel;
    public String reversePathRels;

    public PathResult(Path path) {
        this.path = path;
        this.srcNode = path.startNode();
        this.endNode = path.endNode();
        this.lastRel = path.lastRelationship();
    }

    public PathResult(Path path, boolean withReversePathRels) {
        this.path = path;
        this.srcNode = path.startNode();
        this.endNode = path.endNode();
        this.lastRel = path.lastRelationship();
        if (withReversePathRels) {
            // Each type's string form is followed by '/' and the trailing slash is then removed,
            // so a path whose relationship types from start are A then B gives "B/A", and a path
            // with no relationships gives "".
            StringBuilder sb = new StringBuilder();
            for (Relationship rel : path.reverseRelationships()) {
                sb.append(rel.getType());
                sb.append('/');
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            this.reversePathRels = sb.toString();
        }
    }

    /**
     * The path and reversePathRels fields stay null with this constructor.
     */
    public PathResult( Node srcNode, Node endNode, Relationship lastRel) {
        this.srcNode = srcNode;
        this.endNode = endNode;
        this.lastRel = lastRel;
    }
}
