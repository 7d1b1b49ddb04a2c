/*
 * Hibernate entity for one node-details row, with static helpers that each open their own Session
 * from AppLauncher's session factory, run one transaction and close the session in finally.
 * Records are built from a NodeDetails by the copy constructor and written with save, while the
 * static reads return records whose session is already closed. Equality and ordering look only at
 * nodeId. updateNodeDetailsTbl replaces the whole table in one transaction, deleting first and
 * then inserting the given records.
 */
package com.cisco.ngfw.cd.database;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Entity;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

@Entity
public class NodeDetailsRecord implements Serializable, Comparable<NodeDetailsRecord> {

  private static final long serialVersionUID = 1L;

  final static Logger logger = LogUtil.getLogger(NodeDetailsRecord.class.getName());

  private int nodeId;

  private boolean isMaster;
  private String nodeName;
  private String nodeSerialNum;
  private String clusterName;
  private String nodeState;
  private String cclIp;
  private long heartbeatTimestamp;
  private String deviceVersion;

  /**
   * Hibernate needs this no-argument constructor to create instances when loading rows.
   */
  public NodeDetailsRecord() {
    /* Used by ORM */
  }

  public NodeDetailsRecord(NodeDetails context) {
    this.nodeId = context.getNodeId();
    this.isMaster = context.isMaster();
    this.nodeName = context.getNodeName();
    this.nodeSerialNum = context.getNodeSerialNum();
    this.clusterName = context.getClusterName();
    this.nodeState = context.getNodeState();
    this.cclIp = context.getCclIp();
    this.heartbeatTimestamp = context.getHeartbeatTimestamp();
    this.deviceVersion = context.getDeviceVersion();
  }

  /**
   * Two records for the same nodeId are equal even if every other field differs.
   */
  @Override
  public synchronized boolean equals(Object obj) {
    if (obj instanceof NodeDetailsRecord) {
      NodeDetailsRecord other = (NodeDetailsRecord) obj;
      return other.nodeId == this.nodeId;
    }
    return false;
  }

  /**
   * saveOrUpdate inserts or updates this object according to its mapped identifier. Exceptions
   * propagate to the caller, and the session is closed either way.
   */
  public synchronized void save() {
    Session session = AppLauncher.getSessionFactory().openSession();
    try {
      session.beginTransaction();
      session.saveOrUpdate(this);
      session.getTransaction().commit();
    } finally {
      session.close();
    }
  }

  protected synchronized void delete() {
    Session session = AppLauncher.getSessionFactory().openSession();
    try {
      session.beginTransaction();
      session.delete(this);
      session.getTransaction().commit();
    } finally {
      session.close();
    }
  }

  /**
   * A bulk HQL delete removes every row in one statement. Errors are logged and not rethrown.
   */
  public static void deleteAllNodeDetailsFromDb() {
    Session session = AppLauncher.getSessionFactory().openSession();
    try {
      session.beginTransaction();
      Query query = session.createQuery("delete from NodeDetailsRecord");
      query.executeUpdate();
      session.getTransaction().commit();
    } catch (Throwable ex) {
      logger.error(ex);
    } finally {
      session.close();
    }
  }

  /**
   * setMaxResults(1) ensures uniqueResult sees at most one row, so duplicate node ids do not raise
   * an error. The result is null when nothing matches, and query exceptions propagate.
   */
  public static NodeDetailsRecord getRecordByNodeId(int nodeId) {
    Session session = AppLauncher.getSessionFactory().openSession();
    NodeDetailsRecord record = null;
    try {
      session.beginTransaction();
      Query query = session.createQuery("from NodeDetailsRecord where nodeId= :nodeId ");
      query.setInteger("nodeId", nodeId);
      record = (NodeDetailsRecord) query.setMaxResults(1).uniqueResult();
      if (record != null) {
        session.disconnect();
      }
    } finally {
      session.close();
    }
    return record;
  }

  /**
   * Returns the first row flagged as master. If several rows have the flag, the query sets no
   * order, so which one comes back is up to the database.
   */
  public static NodeDetailsRecord getMasterNodeDetails() {
    Session session = AppLauncher.getSessionFactory().openSession();
    NodeDetailsRecord record = null;
    try {
      session.beginTransaction();
      Query query = session.createQuery("from NodeDetailsRecord where isMaster= :isMaster ");
      query.setBoolean("isMaster", true);
      record = (NodeDetailsRecord) query.setMaxResults(1).uniqueResult();
      if (record != null) {
        session.disconnect();
      }
    } finally {
      session.close();
    }
    return record;
  }

  /**
   * Results are sorted ascending by nodeId, and the raw list holds NodeDetailsRecord objects.
   */
  public static List getNodeDetailsFromDb() {
    Session session = AppLauncher.getSessionFactory().openSession();
    List list = null;
    try {
      session.beginTransaction();
      Query query = session.createQuery("from NodeDetailsRecord order by nodeId asc");
      list = query.list();
      if (list != null) {
        session.disconnect();
      }
    } finally {
      session.close();
    }
    return list;
  }

  /**
   * The delete and the inserts share one transaction, which is committed only after the last
   * record is saved. Any Throwable is logged, not rethrown, so callers cannot see a failed
   * replace.
   */
  public static void updateNodeDetailsTbl(List<NodeDetailsRecord> nodeDetailsRecordList) {
    Session session = AppLauncher.getSessionFactory().openSession();
    try {
      session.beginTransaction();

      // Purge the table;
      logger.info("Purging old records in nodeDetails-tbl");
      Query query = session.createQuery("delete from NodeDetailsRecord");
      query.executeUpdate();

      // Save the new records;
      if (null != nodeDetailsRecordList && !nodeDetailsRecordList.isEmpty()) {
        int i = 1;
        for (NodeDetailsRecord eachNodeDetailsRecord : nodeDetailsRecordList) {
          session.saveOrUpdate(eachNodeDetailsRecord);
          // Every third record, pending inserts are flushed and the session cache is cleared to
          // keep it small. With 7 records, flushes follow the 3rd and 6th, and the 7th is written
          // at commit.
          if (i % 3 == 0) {
            session.flush();
            session.clear();
          }
          i++;
        }
      }
      session.getTransaction().commit();
    } catch (Throwable ex) {
      logger.error(ex);
    } finally {
      session.close();
    }
  }

  @Override
  public int compareTo(NodeDetailsRecord o) {
    // Orders records by nodeId widened to Long; for example, node 2 compared with node 5 gives a
    // negative result.
    return new Long(this.nodeId).compareTo(new Long(o.nodeId));
  }

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }

  public static Logger getLogger() {
    return logger;
  }

  public int getNodeId() {
    return nodeId;
  }

  public void setNodeId(int nodeId) {
    this.nodeId = nodeId;
  }

  public boolean getIsMaster() {
    return this.isMaster;
  }
  
  public void setIsMaster(boolean master) {
    this.isMaster = master;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public String getNodeSerialNum() {
    return nodeSerialNum;
  }

  public void setNodeSerialNum(String nodeSerialNum) {
    this.nodeSerialNum = nodeSerialNum;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getNodeState() {
    return nodeState;
  }

  public void setNodeState(String nodeState) {
    this.nodeState = nodeState;
  }

  public String getCclIp() {
    return cclIp;
  }

  public void setCclIp(String cclIp) {
    this.cclIp = cclIp;
  }
  
  public String getDeviceVersion() {
    return deviceVersion;
  }

  public void setDeviceVersion(String deviceVersion) {
    this.deviceVersion = deviceVersion;
  }

  public boolean isMaster() {
    return isMaster;
  }

  public void setMaster(boolean master) {
    isMaster = master;
  }

  public long getHeartbeatTimestamp() {
    return heartbeatTimestamp;
  }

  public void setHeartbeatTimestamp(long heartbeatTimestamp) {
    this.heartbeatTimestamp = heartbeatTimestamp;
  }

  @Override
  public String toString() {
    return "NodeDetailsRecord{" + "nodeId=" + nodeId + ", isMaster=" + isMaster + ", nodeName='"
        + nodeName + '\'' + ", nodeSerialNum='" + nodeSerialNum + '\'' + ", clusterName='"
        + clusterName + '\'' + ", nodeState='" + nodeState + '\'' + ", cclIp='" + cclIp + '\''
        + ", heartbeatTimestamp='" + heartbeatTimestamp + '\''+ ", deviceVersion='" + deviceVersion + '\'' + '}';
  }
}
