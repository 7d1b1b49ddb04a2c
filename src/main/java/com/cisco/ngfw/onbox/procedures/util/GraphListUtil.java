/*
 * Maintains ordered lists of nodes joined by NEXT relationships, each pointing from a node to its
 * successor and tagged with the container's uuid. Insert helpers add a node at the head, at the
 * tail, or before a given node. Move and remove helpers first unlink the node with popNodeFromList
 * and then relink it, reporting in the result's metadata the uuid of any node that becomes the new
 * head or tail. Every edit finds a node's predecessor and successor through its most recent
 * incoming and outgoing NEXT.
 */
package com.cisco.ngfw.onbox.procedures.util;

import com.cisco.ngfw.onbox.procedures.RelationshipUtil;
import com.cisco.ngfw.onbox.procedures.results.GraphListBufferResult;
import com.cisco.ngfw.onbox.procedures.results.GraphListResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.traversal.Evaluators;
import org.neo4j.graphdb.traversal.TraversalDescription;

public class GraphListUtil {

    /**
     * Property key set on every NEXT relationship these helpers create; it holds the container's
     * uuid.
     */
    public static final String CONTAINER_UUID = "containerUuid";
	public GraphListUtil() {}
	
	/**
	 * Links newNode ahead of startNode without touching any existing relationship, so startNode
	 * must be the real head for the list to stay a single chain.
	 */
	public static GraphListResult insertAtHead(Node startNode, String containerUuid, Node newNode) {
		Relationship newNext = newNode.createRelationshipTo(startNode, ProcedureUtils.NEXT_REL_TYPE); ///< insert node
		newNext.setProperty(CONTAINER_UUID, containerUuid);
		
		return new GraphListResult(newNode, startNode, newNext);
	}
	
	
	/**
	 * Appends newNode after foundNode, which is the tail; newNode has no successor, so after and
	 * nextRel are null.
	 */
	public static GraphListResult insertTail(Node foundNode, Node newNode, String containerUuid) {
		Relationship newNext = foundNode.createRelationshipTo(newNode, ProcedureUtils.NEXT_REL_TYPE);
		newNext.setProperty(CONTAINER_UUID, containerUuid);
		GraphListResult result = new GraphListResult(newNode, null, null);
		
		return result;
	}
	
	
	/**
	 * Places newNode before foundNode: foundNode's incoming NEXT is redirected to newNode, then a
	 * new link is created from newNode to foundNode. For example, A->B with B found becomes
	 * A->new->B.
	 */
	public static GraphListResult insertMiddle(Node foundNode, Node newNode, String containerUuid) {
		Relationship incomingNext = RelationshipUtil.getMostRecentRelationship(foundNode, ProcedureUtils.NEXT_REL_TYPE, Direction.INCOMING);
		incomingNext = RelationshipUtil.redirectRelationship(incomingNext, newNode);
	
		Relationship newNext = newNode.createRelationshipTo(foundNode, ProcedureUtils.NEXT_REL_TYPE);
		newNext.setProperty(CONTAINER_UUID, containerUuid);
	
		GraphListResult result = new GraphListResult(newNode, newNext.getEndNode(), newNext);
		return result;
	}
	
	
	/**
	 * Moves updateNode from currentIdx to newIdx next to targetNode: before it when moving left,
	 * after it when moving right. A null after and nextRel mean updateNode ended as the tail.
	 */
	public static GraphListResult updateNodePosition(GraphDatabaseService db, Node container, Node startNode, Node updateNode, Node targetNode, Number currentIdx, Number newIdx) {
		Map<String, Object> metaData = new HashMap<String, Object>(2);
		GraphListResult result = null;
		Relationship newOutgoingNext = null;

		// A null newIdx means no move; otherwise both indexes are compared as ints, so currentIdx
		// must be non-null.
		boolean noShiftRequired = newIdx == null || currentIdx.intValue() == newIdx.intValue();
		if (noShiftRequired) {
			Relationship unchangedRel = RelationshipUtil.getMostRecentRelationship(updateNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
			if(null == unchangedRel){
				return new GraphListResult(updateNode, null, null, metaData);
			}
			return new GraphListResult(updateNode, unchangedRel.getEndNode(), unchangedRel);
		}
		/**
		 * Handle a case of moving left
		 */
		if (currentIdx.intValue() - newIdx.intValue() > 0) {
			// Example: currentIdx 5 and newIdx 2 give 3, so updateNode moves left to sit before
			// targetNode.
			newOutgoingNext = shiftNodeLeft(updateNode, targetNode, metaData);
		}
		/**
		 * Handle a case of moving right
		 */
		else if (currentIdx.intValue() - newIdx.intValue() < 0) {
			// Example: currentIdx 2 and newIdx 5 give -3, so updateNode moves right to sit after
			// targetNode.
			newOutgoingNext = shiftNodeRight(updateNode, targetNode, metaData);
		}

		if (newOutgoingNext == null) {
			result = new GraphListResult(updateNode, null, null, metaData);
		} else {
			result = new GraphListResult(updateNode, newOutgoingNext.getEndNode(), newOutgoingNext, metaData);
		}
		if ((null != metaData) && !metaData.isEmpty()) {
			result.setMeta(metaData);
		}

		return result;
	}
	
	/**
	 * Unlinks a node from its list and deletes its outgoing next relationship.
	 * @param removeNode - any Node in the context of linked-list data-structure.
	 * @return result holding the removed node and any new head or tail uuid.
	 */
	public static GraphListResult removeNode(Node removeNode) {
		Map<String, Object> metaData = new HashMap<String, Object>(2);
		GraphListResult result = new GraphListResult();
		// After unlinking, only the node's own outgoing NEXT can remain (head or middle case), and
		// it is deleted so the node is fully detached.
		popNodeFromList(removeNode, metaData);
		/**
		 * Clean-up the removed node.
		 */
		Relationship outgoingNext = RelationshipUtil.getMostRecentRelationship(removeNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
		if (null != outgoingNext) {
			outgoingNext.delete();
		}
		result.setSelectNode(removeNode);
		if (!metaData.isEmpty()) {
			result.setMeta(metaData);
		}
		return result;
	}
	
	/**
	 * @param nodeToPop - node to unlink from its neighbours
	 * @param meta : Map that receives the uuid of a new head or tail
	 */
	public static void popNodeFromList(Node nodeToPop, Map<String, Object> meta) {
		Relationship incomingNext = RelationshipUtil.getMostRecentRelationship(nodeToPop, ProcedureUtils.NEXT_REL_TYPE, Direction.INCOMING);
		Relationship outgoingNext = RelationshipUtil.getMostRecentRelationship(nodeToPop, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);

		// Middle case A->X->B: the incoming link is redirected to B, and X keeps its outgoing link
		// for the caller to handle. Tail case A->X: the incoming link is deleted and A becomes the
		// new tail. Head case X->B: B becomes the new head. A node with no links changes nothing.
		if ((incomingNext != null) && (outgoingNext != null)) {
			RelationshipUtil.redirectRelationship(incomingNext, outgoingNext.getEndNode());
		} else if ((incomingNext != null)) {
			meta.put(GraphListResult.NEW_TAIL_UUID, incomingNext.getStartNode().getProperty("uuid"));
			incomingNext.delete();
		} else if (outgoingNext != null) {
			meta.put(GraphListResult.NEW_HEAD_UUID, outgoingNext.getEndNode().getProperty("uuid"));
		}
	}


	/**
	 * currentNode must have an incoming NEXT, meaning it is not already the head. The metadata
	 * always names currentNode as the new head.
	 */
	public static GraphListResult moveNodeToHead(Node startNode, Node currentNode) {
		Relationship incomingNext = RelationshipUtil.getMostRecentRelationship(currentNode, ProcedureUtils.NEXT_REL_TYPE, Direction.INCOMING);
		Relationship outgoingNext = RelationshipUtil.getMostRecentRelationship(currentNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
		Relationship newOutgoingNext = null;
		Map<String, Object> metaData = new HashMap<String, Object>(2);
		
		if (outgoingNext != null) {
			Node currentEndNode = outgoingNext.getEndNode();

			// Both links are reused: the incoming one bridges the predecessor to the successor,
			// and the outgoing one now points at the old head. For example, S->A->X->B becomes
			// X->S->A->B.
			RelationshipUtil.redirectRelationship(incomingNext, currentEndNode);
			newOutgoingNext = RelationshipUtil.redirectRelationship(outgoingNext, startNode);
		} else {
			/**
			 * Handle a tail node
			 */
			newOutgoingNext = currentNode.createRelationshipTo(startNode, ProcedureUtils.NEXT_REL_TYPE);
			// Tail case: the tag is copied from the predecessor's link before that link is
			// deleted. For example, S->A->X becomes X->S->A, with A as the new tail.
			newOutgoingNext.setProperty(CONTAINER_UUID, incomingNext.getProperty(CONTAINER_UUID));
			metaData.put(GraphListResult.NEW_TAIL_UUID, incomingNext.getStartNode().getProperty("uuid"));
			incomingNext.delete();
		}
		metaData.put(GraphListResult.NEW_HEAD_UUID, currentNode.getProperty("uuid"));

		GraphListResult result = new GraphListResult(currentNode, startNode, newOutgoingNext);
		if (!metaData.isEmpty()) {
			result.setMeta(metaData);
		}
		return result;
	}
	

	/**
	 * @param tail - the current tail node of the container
	 * @param currentNode - node to move to the tail position
	 * @param container - The container of the node
	 * @return result holding the moved node and any new head or tail uuid.
	 */
	public static GraphListResult moveNodeToTail(Node tail, Node currentNode, Node container) {
		Map<String, Object> metaData = new HashMap<String, Object>(2);
		// Unlinking may record a new head. Any leftover outgoing link is then deleted, so the tail
		// link below is the node's only one.
		popNodeFromList(currentNode, metaData);
		Relationship oldOutgoingNext = RelationshipUtil.getMostRecentRelationship(currentNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
		if (oldOutgoingNext != null) {
			oldOutgoingNext.delete();
		}
		
		Relationship newNext = tail.createRelationshipTo(currentNode, ProcedureUtils.NEXT_REL_TYPE);
		newNext.setProperty(CONTAINER_UUID, container.getProperty("uuid"));
		
		// This overwrites any new-tail uuid written by popNodeFromList, since currentNode is now
		// last.
		metaData.put(GraphListResult.NEW_TAIL_UUID, currentNode.getProperty("uuid"));
		GraphListResult result = new GraphListResult(currentNode, null, null);
		if (!metaData.isEmpty()) {
			result.setMeta(metaData);
		}
		return result;
	}
	
	/**
	 * Moves currentNode so that it sits directly before targetNode.
	 */
	private static Relationship shiftNodeLeft(Node currentNode, Node targetNode, Map<String, Object> meta) {
		Relationship incomingNextCur = RelationshipUtil.getMostRecentRelationship(currentNode, ProcedureUtils.NEXT_REL_TYPE, Direction.INCOMING);
		// The container uuid is read before popNodeFromList, which deletes this incoming link when
		// currentNode is the tail.
		Object containerUuid = incomingNextCur != null ? incomingNextCur.getProperty(CONTAINER_UUID) : null;
		popNodeFromList(currentNode, meta);
	
		Relationship incomingNextTgt = RelationshipUtil.getMostRecentRelationship(targetNode, ProcedureUtils.NEXT_REL_TYPE, Direction.INCOMING);
		Relationship newOutgoingNext = null;
	
		// When targetNode has no incoming NEXT it is the head, so currentNode becomes the new head.
		if (incomingNextTgt != null) {
			// The target's predecessor P now links to currentNode, and currentNode's link is aimed
			// at targetNode. For example, moving D before B in A->B->C->D: popping records C as
			// the new tail and removes C->D, A->B becomes A->D, and a new D->B gives A->D->B->C.
			incomingNextTgt = RelationshipUtil.redirectRelationship(incomingNextTgt, currentNode);
			Relationship outgoingNext = RelationshipUtil.getMostRecentRelationship(currentNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
			if (outgoingNext != null) {
				newOutgoingNext = RelationshipUtil.redirectRelationship(outgoingNext, targetNode);
			} else {
				/**
				 * A tail node was removed, so the outgoing
				 * relationship must be created
				 */
				newOutgoingNext = currentNode.createRelationshipTo(targetNode, ProcedureUtils.NEXT_REL_TYPE);
				newOutgoingNext.setProperty(CONTAINER_UUID, incomingNextTgt.getProperty(CONTAINER_UUID));
			}
		} else {
			// The target is the head: currentNode's surviving outgoing link, if there is one, is
			// redirected to targetNode; otherwise a new link uses the uuid captured before
			// popping.
			Relationship outgoingNext = RelationshipUtil.getMostRecentRelationship(currentNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
			if (outgoingNext != null) {
				newOutgoingNext = RelationshipUtil.redirectRelationship(outgoingNext, targetNode);
			} else {
				newOutgoingNext = currentNode.createRelationshipTo(targetNode, ProcedureUtils.NEXT_REL_TYPE);
				newOutgoingNext.setProperty(CONTAINER_UUID, containerUuid);
			}
			meta.put(GraphListResult.NEW_HEAD_UUID, currentNode.getProperty("uuid"));
		}
		
		return newOutgoingNext;
	}
	
	
	/** 
	 * Moves currentNode so that it sits directly after targetNode.
	 */
	private static Relationship shiftNodeRight(Node currentNode, Node targetNode, Map<String, Object> meta) {
		// After popping, currentNode keeps its outgoing NEXT only if it had a successor, and that
		// link is reused below.
		popNodeFromList(currentNode, meta);
		
		Relationship currentOutgoingNext = RelationshipUtil.getMostRecentRelationship(currentNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
		Relationship targetOutgoingNext = RelationshipUtil.getMostRecentRelationship(targetNode, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
		Relationship newOutgoingNext = null;
		
		if (targetOutgoingNext != null) {
			Node newEndNode = targetOutgoingNext.getEndNode();
			// Example: moving A after C in A->B->C->D. Popping records B as the new head, C->D
			// becomes C->A, and A->B becomes A->D, giving B->C->A->D.
			RelationshipUtil.redirectRelationship(targetOutgoingNext, currentNode);
			if (currentOutgoingNext != null) {
				newOutgoingNext = RelationshipUtil.redirectRelationship(currentOutgoingNext, newEndNode);
			}
		} else {
			/**
			 * The target is the tail: append the node after it, drop its old
			 * outgoing relationship and record it as the new tail.
			 */
			Relationship newIncomingNext = targetNode.createRelationshipTo(currentNode, ProcedureUtils.NEXT_REL_TYPE);
			// The tag is copied before the old link is deleted, and newOutgoingNext stays null, so
			// the caller reports no successor.
			newIncomingNext.setProperty(CONTAINER_UUID, currentOutgoingNext.getProperty(CONTAINER_UUID));
			currentOutgoingNext.delete();
			meta.put(GraphListResult.NEW_TAIL_UUID, currentNode.getProperty("uuid"));
		}
		return newOutgoingNext;
	}
	
	
	/**
	 * A limit of -1 means no upper bound. Skip 0 with limit -1 returns td unchanged; skip 0 with
	 * limit 5 keeps depths up to 5; skip 3 with limit -1 keeps depths from 3 on; skip 2 with limit
	 * 4 keeps depths 2 to 6. Skip 0 with limit 0 falls to the last case, which gives depths 0 to
	 * 0.
	 */
	public static TraversalDescription configureRange(TraversalDescription td, int skip, int limit) {
		if (skip == 0 && limit == -1) {
			return td;
		} else if (skip == 0 && limit > skip) {
			return td.evaluator(Evaluators.toDepth(limit));
		} else if (skip > 0 && limit == -1) {
			return td.evaluator(Evaluators.fromDepth(skip));
		}
		return td.evaluator(Evaluators.includingDepths(skip, limit + skip));
	}
	
	
	/**
	 * Index 0 is treated as the head, so no predecessor is looked up for it. rels holds the
	 * incoming link first, if found, and then the outgoing link, so a middle node yields two
	 * entries.
	 */
	public static GraphListBufferResult buildBufferResult(Node node, Number idx) {
		Node before = null;
		Node after = null;
		List<Relationship> rels = new ArrayList<Relationship>();

		if (idx.intValue() == 0) {
			before = null;
		} else {
			Relationship incomingNext = RelationshipUtil.getMostRecentRelationship(node, ProcedureUtils.NEXT_REL_TYPE, Direction.INCOMING);
			if (null != incomingNext) {
				before = incomingNext.getStartNode();
				rels.add(incomingNext);
			}
		}

		Relationship outgoingNext = RelationshipUtil.getMostRecentRelationship(node, ProcedureUtils.NEXT_REL_TYPE, Direction.OUTGOING);
		if (null != outgoingNext) {
			after = outgoingNext.getEndNode();
			rels.add(outgoingNext);
		}

		return new GraphListBufferResult(before, node, after, idx, rels);
	}
	

}
