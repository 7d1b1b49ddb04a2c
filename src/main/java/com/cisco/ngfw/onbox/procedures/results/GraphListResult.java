/*
 * Result record for linked-list edits. It holds the selected node, that node's new successor and
 * the NEXT relationship leading to it, plus optional metadata and affected nodes. The two
 * constants are the metadata keys that report the uuid of a new head or a new tail. Both
 * collection setters ignore empty input, so an earlier value is kept.
 */
package com.cisco.ngfw.onbox.procedures.results;

import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

public class GraphListResult {

	public static final String NEW_HEAD_UUID = "newHead";
	public static final String NEW_TAIL_UUID = "newTail";

	public Node selectNode;
	public Node after;
	public Relationship nextRel;
	public Map<String, Object> meta;
	public List<Node> affected;

	public GraphListResult() {
	}

	public GraphListResult(Node selectNode, Node after, Relationship nextRel, Map<String, Object> meta) {
		this.selectNode = selectNode;
		this.after = after;
		this.nextRel = nextRel;
		this.meta = meta;
	}

	public GraphListResult(Node selectNode, Node after, Relationship nextRel) {
		this.selectNode = selectNode;
		this.after = after;
		this.nextRel = nextRel;
	}

	public Node getSelectNode() {
		return this.selectNode;
	}

	public void setSelectNode(Node selectNode) {
		this.selectNode = selectNode;
	}

	public Node getAfter() {
		return after;
	}

	public void setAfter(Node after) {
		this.after = after;
	}

	public List<Node> getAffected() {
		return affected;
	}

	/**
	 * An empty list is ignored, leaving affected at its previous value, which is null for a new
	 * result.
	 */
	public void setAffected(List<Node> affectedNodes) {
		if (!affectedNodes.isEmpty()) {
			this.affected = affectedNodes;
		}
	}

	public Map<String, Object> getMeta() {
		return meta;
	}

	public void setMeta(Map<String, Object> metaData) {
		if (!metaData.isEmpty()) {
			this.meta = metaData;
		}
	}
}
