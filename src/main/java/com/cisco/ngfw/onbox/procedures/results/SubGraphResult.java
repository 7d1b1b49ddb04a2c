/*
 * Result record for a subgraph of nodes and relationships. A failure is built with the no-argument
 * constructor and withError, which leaves both lists null.
 */
package com.cisco.ngfw.onbox.procedures.results;

import java.util.List;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

public class SubGraphResult {
	public List<Relationship> rels;
	public List<Node> nodes;
	
	public String error;
	
	public SubGraphResult(){}
	
	public SubGraphResult(List<Node> nodes, List<Relationship> rels){
		this.nodes = nodes;
		this.rels = rels;
	}
	
	public SubGraphResult withError(String error) {
		this.error = error;
		return this;
	}
}
