/*
 * Persists rollback content keyed by a job transaction ID through Hibernate sessions from
 * AppLauncher, and caps how many rows the rollback table keeps. save writes this record and, once
 * the table holds MAX_ROWS or more rows, prunes it to the DELETE_ROWS newest by timeStamp in the
 * same transaction. delete removes rows matching this record's transactionId. getIniConfig reads
 * content back through getRecordByTransactionId, and each method opens and closes its own session,
 * so no call order between them is required.
 */
package com.cisco.ngfw.mysqltables;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.math.BigInteger;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * This Class helps in persisting roll back content
 *         to the DB based on Job ID
 */
public class SspRollbackRecord {
    static final Logger logger = LogUtil.getLogger(SspRollbackRecord.class.getName());
    
    /**
     * Key matched by delete and getRecordByTransactionId, and the value that save's cleanup either
     * keeps or removes.
     */
    protected long transactionId;
    /**
     * Ordering key for pruning: rows with higher values are treated as newer and survive the
     * cleanup in save.
     */
    protected long timeStamp;
    protected String rollbackContent;

    /**
     * Row count that triggers pruning, while DELETE_ROWS is how many of the newest rows survive
     * it; at exactly 100 rows, 50 are deleted and 50 remain.
     */
    static final int MAX_ROWS = 100;
    static final int DELETE_ROWS = 50;
    
    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getRollbackContent() {
        return rollbackContent;
    }
    
    public void setRollbackContent(String rollbackContent) {
        this.rollbackContent = rollbackContent;
    }
    
    /**
     * Saves the current record to DB
     */
    public synchronized void save() {
        Session session = AppLauncher.getSessionFactory().openSession();
        
        try {
            session.beginTransaction();
    
            //insert record
            session.saveOrUpdate(this);
            
            //clean up none necessary rollback data, keeping only the newest records
            BigInteger dbSize = (BigInteger)session.createSQLQuery("select count(*) from ssp_rollback_table").uniqueResult();
            // Pruning runs inside the same transaction as the save, so both commit together; below
            // 100 rows nothing is deleted.
            if (dbSize.intValue() >= MAX_ROWS) {
                logger.debug(String.format("Found %d records in 'ssp_rollback_table'", dbSize));
                
                // Raw list of the DELETE_ROWS transaction IDs with the largest timeStamp; the
                // delete below keeps these and removes every other row.
                List transactionIds = 
                        session.createQuery("SELECT transactionId FROM SspRollbackRecord ORDER BY timeStamp DESC").setMaxResults(DELETE_ROWS).list();
                
                session.createQuery("delete from SspRollbackRecord where transactionId not in (:transactionIdList)").
                    setParameterList("transactionIdList", transactionIds).executeUpdate();
            }
            
            // Commit is reached only if the save and any pruning succeed; the finally block closes
            // the session either way.
            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }
    
    /**
     * Deletes the record from DB
     */
    public synchronized void delete() {
        Session session = AppLauncher.getSessionFactory().openSession();
        
        try {
            session.beginTransaction();
        
            logger.debug("Deleting the SSP rollback record: " + this.getTransactionId());
            // Bulk HQL delete by transactionId, so it removes every matching row without loading
            // this object into the session.
            Query query = session.createQuery("delete from SspRollbackRecord where transactionId= :transactionId");
            query.setLong("transactionId", this.getTransactionId());
            query.executeUpdate();
            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }
    
      /**
     * @param transactionId - Job ID
     * @return SspRollbackRecord
     */
    public static SspRollbackRecord getRecordByTransactionId(long transactionId) {
        Session session = AppLauncher.getSessionFactory().openSession();        
        SspRollbackRecord record = null;

        try {
            session.beginTransaction();

            Query query = session.createQuery("from SspRollbackRecord where transactionId= :transactionId");
            query.setLong("transactionId", transactionId);
            
            // uniqueResult yields null when no row matches, and getIniConfig then returns null
            // content for that job ID.
            record = (SspRollbackRecord)query.uniqueResult();
            
            session.disconnect();
        } finally {
            session.close();
        }
        
        return record;
    }
    
    /**
     * @param transactionId - Job ID
     * @return Persisted content
     */
    public static String getIniConfig(long transactionId) {
        SspRollbackRecord sspRec = SspRollbackRecord.getRecordByTransactionId(transactionId);

        if(null != sspRec) {
            return sspRec.getRollbackContent();
        }
        
        return null;
    }
}
