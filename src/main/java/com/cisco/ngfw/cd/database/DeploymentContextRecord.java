/*
 * Stores one row per deployment step as a Hibernate entity and holds the queries that find earlier
 * deployments. A record is built from a DeploymentContext, stamped with the current time, and
 * written by save. Save also trims the table to a bounded size in the same transaction. The static
 * finders each open their own session, fetch at most one row, and close the session before
 * returning, so callers get detached objects. Most finders pick the row with the highest dbVersion
 * among those passing a filter on type or status.
 */
package com.cisco.ngfw.cd.database;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import javax.persistence.Entity;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Equality looks only at transactionId while ordering looks at dbVersion. Two rows of one
 * transaction with different sequence ids are therefore equal, yet may still compare as unequal.
 */
@Entity
public class DeploymentContextRecord implements Serializable, Comparable<DeploymentContextRecord> {

    private static final long serialVersionUID = 1L;
    final static Logger logger = LogUtil.getLogger(DeploymentContextRecord.class.getName());
    /**
     * Purging starts once the table holds at least 1100 rows. It then keeps only the transactions
     * that appear among the 1000 most recently updated rows.
     */
    final static int MAX_ROWS_HIGH_WATERMARK = 1100;
    final static int MAX_ROWS_LOW_WATERMARK = 1000;    

    protected long transactionId;
    protected int sequenceId;
    /**
     * dbVersion decides which row the latest-deployment queries pick, while updatedTime decides
     * which rows survive a purge.
     */
    protected long dbVersion;
    protected String managerUuid = null;
    protected long updatedTime;

    private String linaConfigStatus;
    private String remoteAppConfigStatus;
    private String deploymentType = null;
    private String deploymentMode = null;
    private String deploymentStatus;
    private String dbFilePathName;
    private String contextMapData = null;
    private String policyDbPath;
    /**
     * A fresh record starts with a current index of 0 and an error index of -1.
     */
    private Integer linaCurrentIndex = 0;
    private Integer linaErrorIndex = -1;

    public DeploymentContextRecord() {

    }

    /**
     * dbVersion and updatedTime both get the current time, so a record built here and then saved
     * becomes the newest row for the latest-deployment queries. contextMapData takes the context's
     * map as JSON, which the handler later parses back.
     */
    public DeploymentContextRecord(DeploymentContext context) {
        this.transactionId = context.getTransactionId();
        this.sequenceId = context.getSequenceId();
        this.managerUuid = context.getDeploymentMode().toString();
        this.linaConfigStatus = context.getLinaConfigStatus();
        this.remoteAppConfigStatus = context.getRemoteAppConfigStatus();
        this.deploymentType = context.getDeploymentType().toString();
        this.deploymentMode = context.getDeploymentMode().toString();
        this.dbVersion = System.currentTimeMillis();
        this.deploymentStatus = context.getDeploymentStatus();
        this.contextMapData = context.getContextMapContentAsJSON();
        this.policyDbPath = context.getPolicyDbPath();
        this.updatedTime = System.currentTimeMillis();
        this.linaCurrentIndex = context.getLinaCurrentIndex();
        this.linaErrorIndex = context.getLinaErrorIndex();
    }

    public synchronized long getTransactionId() {
        return transactionId;
    }

    /**
     * Only this setter refreshes updatedTime. Changing other fields leaves the row's position in
     * purge ordering unchanged.
     */
    public synchronized void setTransactionId(long transactionId) {
        this.updatedTime = System.currentTimeMillis();
        this.transactionId = transactionId;
    }

    public String getPolicyDbPath() {
        return policyDbPath;
    }

    public void setPolicyDbPath(String policyDbPath) {
        this.policyDbPath = policyDbPath;
    }
    
    public Integer getLinaCurrentIndex() {
        return linaCurrentIndex;
    }

    public void setLinaCurrentIndex(Integer linaCurrentIndex) {
        this.linaCurrentIndex = linaCurrentIndex;
    }

    public Integer getLinaErrorIndex() {
        return linaErrorIndex;
    }

    public void setLinaErrorIndex(Integer linaErrorIndex) {
        this.linaErrorIndex = linaErrorIndex;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public long getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(long dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(String deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public synchronized String getManagerUuid() {
        return managerUuid;
    }

    public synchronized void setManagerUuid(String uuid) {
        managerUuid = uuid;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long date) {
        this.updatedTime = date;
    }

    @Override
    public synchronized boolean equals(Object obj) {
        if (obj instanceof DeploymentContextRecord) {
            DeploymentContextRecord other = (DeploymentContextRecord) obj;
            return other.transactionId == this.transactionId;
        }
        return false;
    }

    @Override
    public int compareTo(DeploymentContextRecord o) {
        return (new Long(this.dbVersion).compareTo(new Long(o.dbVersion)));

    }

    /**
     * Inserts or updates this row, then purges, then commits. The session is closed even on
     * failure, and exceptions from the insert or the commit propagate to the caller.
     */
    public synchronized void save() {
        Session session = AppLauncher.getSessionFactory().openSession();
        try {
            session.beginTransaction();
            session.saveOrUpdate(this);
            // The purge runs inside this transaction, so its deletes commit together with the
            // save. A purge failure is caught inside it and does not block the commit.
            purgeOldRecords(session);
            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    private void purgeOldRecords(Session session) {
        // Check if we're over max-rows
        // We have a high watermark of 1100 - and a low watermark of 1000
        // When the "number of records is >= 1100 in the table"
        // We want to purge enough records so that "only 1000 records are left in the table"
        // We'll do this by keeping the 1000 most recently updated transactions - and removing all records of other transactions.
        try {
            // The row count comes from native SQL against the deploymentcontext table and is cast
            // to BigInteger. A failure here, the cast included, ends up in the catch below.
            BigInteger dbSize = (BigInteger) session.createSQLQuery("select count(*) from deploymentcontext").uniqueResult();
            if (dbSize.intValue() >= MAX_ROWS_HIGH_WATERMARK) {
                logger.info(String.format("Found %d records in 'deploymentcontext'", dbSize));
                // The logged figure is the row count minus 1000. For example, 1150 rows logs 150,
                // although the rows actually removed can differ from that.
                logger.info(String.format("Pruning the %d oldest records from 'deploymentcontext'", dbSize.intValue() - MAX_ROWS_LOW_WATERMARK));
                // Reads the transactionId of the 1000 most recently updated rows. One transaction
                // can own several rows, so ids may repeat. Every row of a kept transaction
                // survives, which can leave more than 1000 rows in the table.
                List transactionIds = session.createQuery(String.format("SELECT transactionId FROM DeploymentContextRecord ORDER BY updatedTime DESC", MAX_ROWS_LOW_WATERMARK))
                        .setMaxResults(MAX_ROWS_LOW_WATERMARK)
                        .list();
                // Deletes every row whose transaction is not in the kept list, including older
                // rows of transactions that were dropped from it.
                session.createQuery("delete from DeploymentContextRecord where transactionId not in (:transactionIdList)")
                        .setParameterList("transactionIdList", transactionIds)
                        .executeUpdate();
            }
        } catch (Exception e) {
            logger.error("Failed to purge old records from deploymentContext-tbl", e);
        }
    }

    /**
     * Removes this row in its own session and transaction, closing the session even when the
     * delete fails.
     */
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
     * Looks up the row matching transaction, sequence and deployment type, with the type compared
     * by its enum name. Returns null when nothing matches. The session is closed before returning,
     * so the result is detached.
     */
    public static DeploymentContextRecord getRecordByKey(long transactionId, int sequenceId, EnumeratedDeploymentTypes deploymentType) {
        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentContextRecord record = null;

        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentContextRecord where transactionId= :transactionId and sequenceId= :sequenceId and deploymentType= :deploymentType");
            query.setLong("transactionId", transactionId);
            query.setLong("sequenceId", sequenceId);
            query.setString("deploymentType", deploymentType.toString());
            // Limiting to one row keeps uniqueResult from throwing if several rows share this key.
            record = (DeploymentContextRecord) (query.setMaxResults(1).uniqueResult());
            if (record != null) {
                session.disconnect();
            }
        } finally {
            session.close();
        }
        return record;
    }

    public String getDbFilePathName() {
        return dbFilePathName;
    }

    public void setDbFilePathName(String dbFilePathName) {
        this.dbFilePathName = dbFilePathName;
    }

    public String getLinaConfigStatus() {
        return linaConfigStatus;
    }

    public void setLinaConfigStatus(String linaConfigStatus) {
        this.linaConfigStatus = linaConfigStatus;
    }

    public String getRemoteAppConfigStatus() {
        return remoteAppConfigStatus;
    }

    public void setRemoteAppConfigStatus(String remoteAppConfigStatus) {
        this.remoteAppConfigStatus = remoteAppConfigStatus;
    }

    public void setDeploymentStatus(String deployStatus) {
        deploymentStatus = deployStatus;
    }

    public String getDeploymentStatus() {
        return deploymentStatus;
    }

    @Override
    public String toString() {
        return "DeploymentContextRecord [transactionId=" + transactionId
                + ", sequenceId=" + sequenceId + ", dbVersion=" + dbVersion
                + ", managerUuid=" + managerUuid + ", updatedTime=" + updatedTime
                + ", linaConfigStatus=" + linaConfigStatus
                + ", remoteAppConfigStatus=" + remoteAppConfigStatus
                + ", deploymentType=" + deploymentType
                + ", deploymentMode=" + deploymentMode
                + ", deploymentStatus=" + deploymentStatus + ", dbFilePathName="
                + dbFilePathName + ", policyDbPath=" + policyDbPath
                + ", linaCurrentIndex=" + linaCurrentIndex + ", linaErrorIndex="
                + linaErrorIndex + "]";
    }

    /**
     * Returns the row with the highest dbVersion of any type or status, or null for an empty
     * table.
     */
    public static DeploymentContextRecord getLatestDeployment() {

        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentContextRecord record = null;
        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentContextRecord order by dbVersion desc");
            record = (DeploymentContextRecord) (query.setMaxResults(1).uniqueResult());
            if (record != null) {
                logger.debug("latest DbVersionTimestamp = " + record.getDbVersion());
                logger.debug("latest TransactionID = " + record.getTransactionId());
                session.disconnect();
            }
        } finally {
            session.close();
        }
        return record;
    }

    /**
     * Skips both stand-alone deployment types. It accepts a SUCCESS status, or a FAILURE whose
     * context JSON holds "IS_ROLLBACK_REQUIRED":false. The LIKE matches only that exact text, so
     * any whitespace around the colon would fail to match. Among the rows that pass, the highest
     * dbVersion wins.
     */
    public static DeploymentContextRecord getLatestAppConfApplySuccessfulDeployment() {

        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentContextRecord record = null;
        try {
            session.beginTransaction();
            String queryString = "from DeploymentContextRecord where "
                    + "(NOT (deploymentType = '" + EnumeratedDeploymentTypes.BECOME_STAND_ALONE.toString() + "') AND NOT (deploymentType = '" + EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE.toString() + "')) "
                    + "AND (deploymentStatus = 'SUCCESS' OR (deploymentStatus = 'FAILURE' AND contextMapData LIKE '%\"IS_ROLLBACK_REQUIRED\":false%')) "
                    + "order by dbVersion desc";
            Query query = session.createQuery(queryString);
            logger.debug("Executing: Select * " + queryString);
            record = (DeploymentContextRecord) (query.setMaxResults(1).uniqueResult());
            if (record != null) {
                logger.debug("Latest PolicyApply Successful Deployment TransactionID = " + record.getTransactionId());
                session.disconnect();
            }
        } finally {
            session.close();
        }
        return record;
    }

    /**
     * Returns the newest row by dbVersion whose type is anything other than manual rollback.
     */
    public static DeploymentContextRecord getLatestNonPolicyRollbackDeployment() {

        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentContextRecord record = null;
        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentContextRecord where deploymentType!='" + EnumeratedDeploymentTypes.MANUAL_ROLLBACK.toString() + "' order by dbVersion desc");
            record = (DeploymentContextRecord) (query.setMaxResults(1).uniqueResult());
            if (record != null) {
                logger.debug("latest DbVersionTimestamp = " + record.getDbVersion());
                logger.debug("latest non-rollback TransactionID = " + record.getTransactionId());
                session.disconnect();
            }
        } finally {
            session.close();
        }
        return record;
    }

    /**
     * Filters on the literal status text 'success' and returns the newest match by dbVersion, or
     * null.
     */
    public static DeploymentContextRecord getLatestSuccessfulDeployment() {

        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentContextRecord record = null;
        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentContextRecord where deploymentStatus='success' order by dbVersion desc");
            record = (DeploymentContextRecord) (query.setMaxResults(1).uniqueResult());
            if (record != null) {
                session.disconnect();
            }
        } finally {
            session.close();
        }
        return record;
    }

    /**
     * The type is matched as the caller's raw string. When a transaction has several rows of that
     * type, the one with the highest dbVersion is returned.
     */
    public static DeploymentContextRecord getRecordByTrIdDtype(long transactionId, String deploymentType) {
        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentContextRecord record = null;

        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentContextRecord where transactionId= :transactionId and deploymentType= :deploymentType order by dbVersion desc");
            query.setLong("transactionId", transactionId);
            query.setString("deploymentType", deploymentType);
            record = (DeploymentContextRecord) (query.setMaxResults(1).uniqueResult());
            if (record != null) {
                session.disconnect();
            }
        } finally {
            session.close();
        }
        return record;
    }

    public String getContextMapData() {
        return contextMapData;
    }

    public void setContextMapData(String contextMap) {
        this.contextMapData = contextMap;
    }

}
