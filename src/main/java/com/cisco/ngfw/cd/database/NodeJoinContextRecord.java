/*
 * Persists one node-join deployment attempt as a Hibernate entity. The constructor flattens a
 * NodeJoinContext into columns, save() writes the row and trims the table, and the static finders
 * load a single record back. Each persistence method opens its own session from AppLauncher's
 * factory and works inside a transaction. It closes that session in a finally block, so no session
 * outlives a call. Records are identified and ordered only by id, which equals, compareTo and both
 * finders rely on.
 */
package com.cisco.ngfw.cd.database;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.utility.NodeJoinContext;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import javax.persistence.Entity;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

@Entity
public class NodeJoinContextRecord implements Serializable, Comparable<NodeJoinContextRecord> {

	private static final long serialVersionUID = 1L;

	final static Logger logger = LogUtil.getLogger(NodeJoinContextRecord.class.getName());

	private long id;
	private int masterNodeId;
	private int slaveNodeId;
	private String masterSerialNum;
	private String slaveSerialNum;
	private String clusterName;
	private long transactionId;
	private String deploymentStatus;
	private String reason;
	private String dbFilePathName;
	private String policyDbPath;
	/**
	 * Holds the context map as JSON text from NodeJoinContext; it stays null until the copy
	 * constructor or the setter fills it.
	 */
	private String contextMapData = null;
	private long timestamp;
	private String deploymentMode = null;

	public NodeJoinContextRecord() {}

	/**
	 * Copies every field from the live context. The context's deployment mode must be non-null
	 * because toString() is called on it, and only that string form is stored.
	 */
	public NodeJoinContextRecord(NodeJoinContext nodeJoinContext) {
		this.id                 = nodeJoinContext.getId();
		this.masterNodeId       = nodeJoinContext.getMasterNodeId();
		this.slaveNodeId        = nodeJoinContext.getSlaveNodeId();
		this.masterSerialNum    = nodeJoinContext.getMasterSerialNum();
		this.slaveSerialNum     = nodeJoinContext.getSlaveSerialNum();
		this.clusterName        = nodeJoinContext.getClusterName();
		this.transactionId      = nodeJoinContext.getTransactionId();
		this.deploymentStatus       = nodeJoinContext.getDeploymentStatus();
		this.reason             = nodeJoinContext.getReason();
		this.dbFilePathName     = nodeJoinContext.getDbFilePathName();
		this.policyDbPath  = nodeJoinContext.getPolicyDbPath();
		this.contextMapData = nodeJoinContext.getContextMapContentAsJSON();
		this.timestamp      = nodeJoinContext.getTimestamp();
		this.deploymentMode = nodeJoinContext.getDeploymentMode().toString();
	}

	@Override
	public synchronized boolean equals(Object obj) {
		if (obj instanceof NodeJoinContextRecord) {
			NodeJoinContextRecord record = (NodeJoinContextRecord)obj;
			return record.id == this.id;
		}
		return false;
	}

	/**
	 * Writes this row and prunes the table in one transaction, so the trim commits together with
	 * the write; synchronized only serializes calls made on this same instance.
	 */
	public synchronized void save() {
		Session session = AppLauncher.getSessionFactory().openSession();
		try {
			session.beginTransaction();
			session.saveOrUpdate(this);
			// Runs before commit so the count includes the row just saved; errors are caught and
			// logged inside purgeOldRecords, so they never stop the commit.
			purgeOldRecords(session);
			session.getTransaction().commit();
		}
		finally {
			session.close();
		}
	}

	/**
	 * Once the raw row count reaches 1100, keeps the 1000 highest ids and deletes every other row.
	 * For example, 1100 rows lead to 100 deletions, while 1099 rows leave the table untouched. The
	 * table therefore grows back from 1000 to 1099 rows before the next trim.
	 */
	private void purgeOldRecords(Session session)
	{
		try {
			int threshold = 1100;

			// Cap the stored Node Join operations to the last 1000.
			StringBuilder sql = new StringBuilder ("select count(*) from nodejoincontext");
			SQLQuery query = session.createSQLQuery(sql.toString());
			// A native count(*) comes back as a BigInteger here, hence the cast and intValue().
			BigInteger dbSize = (BigInteger) query.uniqueResult();
			if (dbSize.intValue() >= threshold) {
				logger.info(String.format("Found %d records in 'nodejoincontext'", dbSize));
				logger.info(String.format("Pruning the %d oldest records from 'nodejoincontext'", (dbSize.intValue()-1000)));
				// Descending id order with a 1000-row cap yields exactly the ids to keep.
				@SuppressWarnings("unchecked")
					List<Long> idList = session.createQuery(String.format("SELECT id FROM NodeJoinContextRecord ORDER BY id DESC", 1000))
					.setMaxResults(1000).list();
				// Deletes by exclusion, so every row whose id is not in the kept list is removed,
				// regardless of cluster or status.
				session.createQuery("delete from NodeJoinContextRecord where id not in (:idList)")
					.setParameterList("idList", idList).executeUpdate();
			}
		} catch ( Exception e ) {
			// Any failure while counting or deleting is logged and swallowed, leaving the caller's
			// transaction to commit the saved row.
			logger.error("Failed to purge old records from nodeJoinContext-tbl", e);
		}
	}

	/**
	 * Removes this row in its own session and transaction; Hibernate matches the entity by its id.
	 */
	protected synchronized void delete() {
		Session session =  AppLauncher.getSessionFactory().openSession();
		try {
			session.beginTransaction();
			session.delete(this);
			session.getTransaction().commit();
		}
		finally {
			session.close();
		}
	}

	/**
	 * Returns the row with the given id, or null when none exists; the result is detached because
	 * the session is closed before the method returns.
	 */
	public static NodeJoinContextRecord getRecordById(long id) {
		Session session =  AppLauncher.getSessionFactory().openSession();
		NodeJoinContextRecord record = null;
		try {
			session.beginTransaction();
			Query q = session.createQuery(  "from NodeJoinContextRecord where id= :id " );
			q.setLong( "id", id );
			// The one-row limit keeps uniqueResult() from throwing if the query ever matched more
			// than one row.
			record = (NodeJoinContextRecord) q.setMaxResults(1).uniqueResult();
			if (record != null) {
				session.disconnect();
			}
		}
		finally {
			session.close();
		}
		return record;
	}

	/**
	 * Returns the record with the highest id, treated here as the latest deployment, or null when
	 * the table is empty.
	 */
	public static NodeJoinContextRecord getLatestDeployment() {
		Session session =  AppLauncher.getSessionFactory().openSession();
		NodeJoinContextRecord record = null;
		try {
			session.beginTransaction();
			Query q = session.createQuery(  "from NodeJoinContextRecord order by id desc" );
			// Descending order plus a one-row limit picks out the maximum id.
			record = (NodeJoinContextRecord) q.setMaxResults(1).uniqueResult();
			if (record != null) {
				session.disconnect();
			}
		}
		finally {
			session.close();
		}
		return record;
	}

	@Override
	public int compareTo(NodeJoinContextRecord o) {
		// Orders by ascending id, consistent with equals, so a sorted list puts the lowest ids
		// first.
		return new Long(this.id).compareTo(new Long(o.id));
	}


	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public static Logger getLogger() {
		return logger;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getMasterNodeId() {
		return masterNodeId;
	}

	public void setMasterNodeId(int masterNodeId) {
		this.masterNodeId = masterNodeId;
	}

	public int getSlaveNodeId() {
		return slaveNodeId;
	}

	public void setSlaveNodeId(int slaveNodeId) {
		this.slaveNodeId = slaveNodeId;
	}

	public String getMasterSerialNum() {
		return masterSerialNum;
	}

	public void setMasterSerialNum(String masterSerialNum) {
		this.masterSerialNum = masterSerialNum;
	}

	public String getSlaveSerialNum() {
		return slaveSerialNum;
	}

	public void setSlaveSerialNum(String slaveSerialNum) {
		this.slaveSerialNum = slaveSerialNum;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public String getDeploymentStatus() {
		return deploymentStatus;
	}

	public void setDeploymentStatus(String nodeJoinStatus) {
		this.deploymentStatus = nodeJoinStatus;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getDbFilePathName() {
		return dbFilePathName;
	}

	public void setDbFilePathName(String dbFilePathName) {
		this.dbFilePathName = dbFilePathName;
	}

	public String getPolicyDbPath() {
		return policyDbPath;
	}

	public void setPolicyDbPath(String policyDbPath) {
		this.policyDbPath = policyDbPath;
	}

	public String getContextMapData() {
		return contextMapData;
	}

	public void setContextMapData(String contextMapData) {
		this.contextMapData = contextMapData;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getDeploymentMode() {
		return deploymentMode;
	}

	public void setDeploymentMode(String deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	@Override
	public String toString() {
		// Includes every persisted field, among them the full JSON map, so this text can grow
		// long.
		return "NodeJoinContextRecord{" +
				"id=" + id +
				", deploymentMode='" + deploymentMode + '\'' +
				", masterNodeId=" + masterNodeId +
				", slaveNodeId=" + slaveNodeId +
				", masterSerialNum='" + masterSerialNum + '\'' +
				", slaveSerialNum='" + slaveSerialNum + '\'' +
				", clusterName='" + clusterName + '\'' +
				", transactionId=" + transactionId +
				", deploymentStatus='" + deploymentStatus + '\'' +
				", reason='" + reason + '\'' +
				", dbFilePathName='" + dbFilePathName + '\'' +
				", policyDbPath='" + policyDbPath + '\'' +
				", contextMapData='" + contextMapData + '\'' +
				", timestamp=" + timestamp +
				'}';
	}
}
