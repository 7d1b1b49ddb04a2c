/*
 * Result record for a full-text search: the matching nodes and relationships, a match count and an
 * optional index list. A failure is built with the no-argument constructor and withError, which
 * leaves count at its default of 0 and both lists null.
 */
package com.cisco.ngfw.onbox.procedures.results;

import java.util.List;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

public class FullTextSearchResult {
    public List<Relationship> rels;
	public List<Node> nodes;
	
	public Number count = 0;
	public List<Number> indexList;
	
	public String error;
	
	public FullTextSearchResult() {}

    public FullTextSearchResult withError(String error) {
        this.error = error;
        return this;
    }
	
	public FullTextSearchResult(List<Node> nodes, List<Relationship> rels, Number count){
		this.nodes = nodes;
		this.rels = rels;
		this.count = count;
	}
	
	public FullTextSearchResult(List<Node> nodes, List<Relationship> rels, Number count, List<Number> indexList) {
		this.nodes = nodes;
		this.rels = rels;
		this.count = count;
		this.indexList = indexList;
	}
}
