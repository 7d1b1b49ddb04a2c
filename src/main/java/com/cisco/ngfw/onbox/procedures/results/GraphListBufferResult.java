/*
 * Result record describing one list entry together with its neighbours: the node before it, the
 * node itself, the node after it, its index, and the relationships that link them.
 */
package com.cisco.ngfw.onbox.procedures.results;

import java.util.List;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

public class GraphListBufferResult {
	public Node before;
	public Node tgt;
	public Node after;
	public Number idx;
	
	public List<Relationship> relBank;
	
	public GraphListBufferResult() {}
	
	public GraphListBufferResult(Node before, Node tgt, Node after, Number idx, List<Relationship> relBank) {
		this.before = before;
		this.tgt = tgt;
		this.after = after;
		this.idx = idx;
		this.relBank = relBank;
	}
}
