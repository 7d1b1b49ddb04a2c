/*
 * Single-field result record that wraps one node so that a procedure can return it.
 */
package com.cisco.ngfw.onbox.procedures.results;

import org.neo4j.graphdb.Node;

public class NodeResult {

	public Node result;
	public NodeResult(Node result) {
		this.result = result;
	}

}
