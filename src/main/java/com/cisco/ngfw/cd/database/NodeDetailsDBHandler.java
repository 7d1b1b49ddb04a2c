/*
 * Converts between the NodeDetails objects callers use and the NodeDetailsRecord rows that
 * Hibernate persists, through one shared handler returned by getInstance. Reads build fresh
 * NodeDetails objects from records: one by node id, the master row, all rows, or only rows whose
 * state is "SLAVE". The map helpers then key those results by serial number or node id. Writes go
 * through saveNodeDetails for a single row, updateNodeDetailsTbl to purge and rewrite every row,
 * or deleteAllNodeDetails. Most methods log exceptions instead of throwing, so a caller gets an
 * empty object, empty collection or null and cannot tell a missing row from a failed read.
 */
package com.cisco.ngfw.cd.database;

import com.cisco.ngfw.cd.utility.NodeDetails;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class NodeDetailsDBHandler {

  private static Logger logger = Logger.getLogger(NodeDetailsDBHandler.class);

  /**
   * Created eagerly when the class loads, so every caller of getInstance shares this one handler.
   */
  private static NodeDetailsDBHandler instance = new NodeDetailsDBHandler();

  /**
   * Compared with equals against a record's nodeState, so the match is exact and case-sensitive.
   */
  public static final String SLAVE = "SLAVE";

  public static NodeDetailsDBHandler getInstance() {
    return instance;
  }

  ObjectMapper mapper = new ObjectMapper();

  /**
   * Exceptions from building or saving the record are only logged, so the caller gets no sign that
   * the write failed.
   */
  public void saveNodeDetails(NodeDetails NodeDetails) {
    try {
      NodeDetailsRecord record = new NodeDetailsRecord(NodeDetails);
      record.save();
    } catch (Exception ex) {
      logger.error("Error while persisting NodeDetails object", ex);
    }
  }

  /**
   * Copies all nine persisted fields. fetchNodeDetails and fetchSlaveNodeIdToDetailsMap repeat the
   * same copy inline, so a new column must be added in all three places.
   */
  private static void copyRecord(NodeDetailsRecord record, NodeDetails nodeDetails) {
    nodeDetails.setNodeId(record.getNodeId());
    nodeDetails.setMaster(record.getIsMaster());
    nodeDetails.setNodeName(record.getNodeName());
    nodeDetails.setNodeSerialNum(record.getNodeSerialNum());
    nodeDetails.setClusterName(record.getClusterName());
    nodeDetails.setNodeState(record.getNodeState());
    nodeDetails.setCclIp(record.getCclIp());
    nodeDetails.setHeartbeatTimestamp(record.getHeartbeatTimestamp());
    nodeDetails.setDeviceVersion(record.getDeviceVersion());
  }

  /**
   * Never returns null. If no row exists or the read throws, the caller gets a freshly constructed
   * NodeDetails with nothing copied into it.
   */
  public NodeDetails fetchNodeDetailsById(int id) {
    NodeDetails nodeDetails = new NodeDetails();

    try {
      NodeDetailsRecord record = NodeDetailsRecord.getRecordByNodeId(id);
      logger.info("Fetching node details from Node-details tbl for node = " + id);

      if (null != record) {

        logger.info("\t\tNodeDetailsRecord : " + record.toString());

        copyRecord(record, nodeDetails);
      } else {
        logger.error("Record not found in Node-details tbl for node = " + id);
      }

    } catch (Exception ex) {
      logger.error("Error while reading nodeDetails", ex);
    }
    return nodeDetails;
  }

  /**
   * Rows arrive sorted by nodeId ascending. If an exception occurs partway through, the rows
   * copied so far are still returned.
   */
  public List fetchNodeDetails() {
    List<NodeDetails> nodeDetailsList = new ArrayList<NodeDetails>();

    try {
      List list = NodeDetailsRecord.getNodeDetailsFromDb();
      ListIterator<NodeDetailsRecord> iterator = list.listIterator();
      logger.info("Fetching all node details from Node-details tbl");
      while (iterator.hasNext()) {
        NodeDetailsRecord nodeDetailsRecord = iterator.next();
        logger.info("\t\tNodeDetailsRecord : " + nodeDetailsRecord.toString());

        NodeDetails node = new NodeDetails();
        node.setNodeId(nodeDetailsRecord.getNodeId());
        node.setMaster(nodeDetailsRecord.getIsMaster());
        node.setNodeName(nodeDetailsRecord.getNodeName());
        node.setNodeSerialNum(nodeDetailsRecord.getNodeSerialNum());
        node.setClusterName(nodeDetailsRecord.getClusterName());
        node.setNodeState(nodeDetailsRecord.getNodeState());
        node.setCclIp(nodeDetailsRecord.getCclIp());
        node.setHeartbeatTimestamp(nodeDetailsRecord.getHeartbeatTimestamp());
        node.setDeviceVersion(nodeDetailsRecord.getDeviceVersion());

        nodeDetailsList.add(node);
      }
    } catch (Exception ex) {
      logger.error("Error while reading NodeDetails", ex);
    }
    return nodeDetailsList;
  }

  public void deleteAllNodeDetails() {
    NodeDetailsRecord.deleteAllNodeDetailsFromDb();
  }

  /**
   * Maps each serial number to its node id as a decimal string; for example, serial S1 on node 3
   * gives the entry S1 -> "3". If two rows share a serial number, the later, higher node id wins.
   * Returns null rather than an empty map when no rows are found.
   */
  public HashMap<String, String> fetchNodeSerToNodeIdMap() {
    List<NodeDetails> nodeDetailsList = fetchNodeDetails();

    if (null != nodeDetailsList && !nodeDetailsList.isEmpty()) {
      logger.debug("Number of nodes fetched from db : " + nodeDetailsList.size());

      HashMap<String, String> nodeSerToNodeIdMap = new HashMap<String, String>();
      for (NodeDetails eachRecord : nodeDetailsList) {
        nodeSerToNodeIdMap.put(eachRecord.getNodeSerialNum(), "" + eachRecord.getNodeId());
      }
      return nodeSerToNodeIdMap;
    }

    logger.info("No node details are fetched from DB");
    return null;
  }
  
  /**
   * Concatenating with "" turns a null device version into the string "null" in the map.
   */
  public HashMap<Integer, String> fetchNodeIdToDevVerMap() {
    List<NodeDetails> nodeDetailsList = fetchNodeDetails();

    if (null != nodeDetailsList && !nodeDetailsList.isEmpty()) {
      logger.debug("Number of nodes fetched from db : " + nodeDetailsList.size());

      HashMap<Integer, String> nodeIdToDevVerMap = new HashMap<Integer, String>();
      for (NodeDetails eachRecord : nodeDetailsList) {
        nodeIdToDevVerMap.put(eachRecord.getNodeId(), "" + eachRecord.getDeviceVersion());
      }
      return nodeIdToDevVerMap;
    }

    logger.info("No node details are fetched from DB");
    return null;
  }

  /**
   * Keeps only rows whose nodeState equals SLAVE, keyed by node id. A row with a null state throws
   * inside the loop, and the catch leaves only the rows processed before it.
   */
  public HashMap<Integer, NodeDetails> fetchSlaveNodeIdToDetailsMap() {
    HashMap<Integer, NodeDetails> nodeIdToDetailsMap = new HashMap<Integer, NodeDetails>();
    try {
      List list = NodeDetailsRecord.getNodeDetailsFromDb();
      ListIterator<NodeDetailsRecord> iterator = list.listIterator();
      logger.info("Fetching all node details from Node-details tbl");
      while (iterator.hasNext()) {
        NodeDetailsRecord nodeDetailsRecord = iterator.next();
        logger.info("\t\tNodeDetailsRecord : " + nodeDetailsRecord.toString());

        if (nodeDetailsRecord.getNodeState().equals(SLAVE)) {
          NodeDetails node = new NodeDetails();
          node.setNodeId(nodeDetailsRecord.getNodeId());
          node.setMaster(nodeDetailsRecord.getIsMaster());
          node.setNodeName(nodeDetailsRecord.getNodeName());
          node.setNodeSerialNum(nodeDetailsRecord.getNodeSerialNum());
          node.setClusterName(nodeDetailsRecord.getClusterName());
          node.setNodeState(nodeDetailsRecord.getNodeState());
          node.setCclIp(nodeDetailsRecord.getCclIp());
          node.setHeartbeatTimestamp(nodeDetailsRecord.getHeartbeatTimestamp());
          node.setDeviceVersion(nodeDetailsRecord.getDeviceVersion());

          nodeIdToDetailsMap.put(nodeDetailsRecord.getNodeId(), node);
        }
      }
    } catch (Exception ex) {
      logger.error("Error while reading NodeDetails", ex);
    }
    return nodeIdToDetailsMap;
  }

  /**
   * A null or empty list does nothing at all, so the existing table is not purged. Otherwise the
   * purge and the rewrite happen in one call on the record class.
   */
  public void updateNodeDetailsTbl(List<NodeDetails> allNodeDetails) {
    if (null != allNodeDetails && !allNodeDetails.isEmpty()) {
      List<NodeDetailsRecord> nodeDetailsRecordList = new ArrayList<NodeDetailsRecord>();
      for (NodeDetails eachNodeDetails : allNodeDetails) {
        nodeDetailsRecordList.add(new NodeDetailsRecord(eachNodeDetails));
      }
      NodeDetailsRecord.updateNodeDetailsTbl(nodeDetailsRecordList);
    }
  }

  /**
   * fetchNodeDetailsById always returns an object, so a missing row yields whatever isMaster a
   * freshly constructed NodeDetails reports, not the error branch.
   */
  public boolean isMaster(int nodeId) {

    NodeDetails thisNodeDetails = getInstance().fetchNodeDetailsById(nodeId);
    if (null != thisNodeDetails) {
      logger.debug("Successfully fetched record from NodeDetails-tbl for node-id=" + nodeId);
      return thisNodeDetails.isMaster();
    }

    logger.error("Couldnot find record in NodeDetails-tbl for node-id=" + nodeId);
    return false;
  }

  /**
   * When no row has isMaster set, or the read fails, an empty NodeDetails is returned instead of
   * null.
   */
  public NodeDetails getMasterNodeDetails() {
    NodeDetails nodeDetails = new NodeDetails();

    try {
      NodeDetailsRecord record = NodeDetailsRecord.getMasterNodeDetails();
      logger.info("Fetching Master-node details from Node-details tbl for node");

      if (null != record) {

        logger.info("\t\tNodeDetailsRecord : " + record.toString());

        copyRecord(record, nodeDetails);
      }

    } catch (Exception ex) {
      logger.error("Error while reading nodeDetails", ex);
    }
    return nodeDetails;
  }


  /**
   * If reading the existing row fails, the method returns without saving anything. Otherwise it
   * updates the device version and heartbeat time on the node's row, creating that row if needed.
   */
  public void updateFromHearbeat(int nodeId, String deviceVer) {
    NodeDetailsRecord record;
    try {
      record = NodeDetailsRecord.getRecordByNodeId(nodeId);
    } catch (Exception ex) {
      logger.error("Error while reading nodeDetails, heartbeat not saved for node = " + nodeId, ex);
      return;
    }
    NodeDetails nodeDetails = new NodeDetails();
    if (null != record) {
      copyRecord(record, nodeDetails);
    }
    // A null node name marks either a missing row or one saved without a name. Both cases are
    // replaced by a placeholder with empty strings and isMaster false, keeping only the node id
    // and the reported version.
    if (nodeDetails == null || nodeDetails.getNodeName() == null) {
      nodeDetails = new NodeDetails();
      nodeDetails.setNodeId(nodeId);
      nodeDetails.setDeviceVersion(deviceVer);
      nodeDetails.setMaster(false);
      nodeDetails.setNodeName("");
      nodeDetails.setNodeSerialNum("");
      nodeDetails.setClusterName("");
      nodeDetails.setNodeState("");
      nodeDetails.setCclIp("");
    } else {
      nodeDetails.setDeviceVersion(deviceVer);
    }
    // Wall-clock time in epoch milliseconds, set on every heartbeat whether the row existed or
    // not.
    nodeDetails.setHeartbeatTimestamp(System.currentTimeMillis());
    saveNodeDetails(nodeDetails);
  }
}
