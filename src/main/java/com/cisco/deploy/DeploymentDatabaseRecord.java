/*
 * Persists one deployment history row per transaction through Hibernate, built from a
 * DeploymentDatabaseReady message plus a manager UUID. Most setters also reset the updated
 * timestamp, and that timestamp decides which rows survive pruning. save() writes the record and,
 * once the deployment_databases table holds at least 1100 rows, deletes every row outside the 1000
 * most recently updated. Each database method opens and closes its own session, so no Hibernate
 * session is shared between calls. Most accessors, save and delete synchronize on the record
 * itself.
 */
package com.cisco.deploy;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.messages.manager.DeploymentDatabaseReady;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

@Entity
public class DeploymentDatabaseRecord implements Serializable, Comparable<DeploymentDatabaseRecord>
{
        private static final long serialVersionUID = 1L;

           final static Logger logger = LogUtil.getLogger(DeploymentDatabaseRecord.class.getName());

           // These are used for each deployment history record
           static final int MAX_ROWS_HIGH_WATERMARK = 1100;

           /**
            * save() starts pruning when the row count reaches the high watermark of 1100 and then
            * keeps only this many rows, 1000, so pruning does not run again until the table grows
            * back to 1100.
            */
           static final int MAX_ROWS_LOW_WATERMARK = 1000;

           // fields
           protected long     transactionId;
           
           protected int sequenceId;

           /**
            * Ordering key for compareTo, and the tie-breaker in getRecordByTransactionId, which
            * picks the highest value among rows sharing a transactionId.
            */
           protected long     dbVersion;

           protected String   packageLocation;

           protected String   md5sum;

           /**
            * Stored as the constant's name rather than its ordinal, so renaming a Status constant
            * stops it matching rows already written under the old name; a new record starts as
            * PENDING.
            */
           @Enumerated(EnumType.STRING)
           protected Status   status       = Status.PENDING;

           protected String   log          = null;

           protected String   linaOutput   = null;

           protected String   managerUuid  = null;

           /**
            * Refreshed by the message constructor and by most setters; save() ranks rows by this
            * value, newest first, when pruning, so a record untouched for longest is the first to
            * be deleted.
            */
           protected Date     updated;
           /**
            * Defaults to true, but the message constructor overwrites it with the flag carried by
            * the message.
            */
           private boolean isArchivable=true;
           
           protected boolean isLast;

           // constructors
           public             DeploymentDatabaseRecord()
           {
           }

           /**
            * Copies identifiers and package details from the message and stamps updated with the
            * current time; status stays PENDING and log and linaOutput stay null until set.
            */
           public             DeploymentDatabaseRecord(DeploymentDatabaseReady ddr, String uuid)
           {
                     this.transactionId = ddr.getTransactionId();
                     this.dbVersion = ddr.getDbVersion();
                     this.packageLocation = ddr.getPackageLocation();
                     this.md5sum = ddr.getMd5sum();
                     this.managerUuid = uuid;
                     this.isArchivable = ddr.isArchivable();
                     this.sequenceId = ddr.getSequenceId();
                     this.updated = new Date();
           }

           // setters and getters
           public synchronized long getTransactionId()
           {
                     return this.transactionId;
           }

           /**
            * Like most setters here, this refreshes updated before storing the value, which moves
            * the record towards the kept end of save()'s pruning order.
            */
           public synchronized void setTransactionId(long transactionId)
           {
                     this.updated = new Date();
                     this.transactionId = transactionId;
           }

           
           public int getSequenceId() {
                     return sequenceId;
           }

           /**
            * Unlike most setters, this leaves updated alone, as do setLast, setManagerUuid and
            * setArchivable, so these changes do not protect a record from pruning.
            */
           public void setSequenceId(int sequenceId) {
                     this.sequenceId = sequenceId;
           }

           public boolean isLast() {
                     return isLast;
           }

           public void setLast(boolean isLast) {
                     this.isLast = isLast;
           }

           public synchronized long getDbVersion()
           {
                     return this.dbVersion;
           }

           public synchronized void setDbVersion(long dbVersion)
           {
                     this.updated = new Date();
                     this.dbVersion = dbVersion;
           }

           public synchronized String getPackageLocation()
           {
                     return this.packageLocation;
           }

           public synchronized void setPackageLocation(String packageLocation)
           {
                     this.updated = new Date();
                     this.packageLocation = packageLocation;
           }

           /**
            * Returns only the last path element, e.g. "/a/b/pkg.tgz" gives "pkg.tgz"; a null
            * packageLocation makes the File constructor throw NullPointerException.
            */
           public String getPackageFilename() {
                     File packageFile = new File(getPackageLocation());
                     return(packageFile.getName());
           }

           public synchronized String getMd5sum()
           {
                     return this.md5sum;
           }

           public synchronized void setMd5sum(String md5sum)
           {
                     this.updated = new Date();
                     this.md5sum = md5sum;
           }

           public synchronized Status getStatus()
           {
                     return this.status;
           }

           public synchronized void setStatus(Status status)
           {
                     this.updated = new Date();
                     this.status = status;
           }

           public synchronized String getLog()
           {
                     return this.log;
           }

           public synchronized void setLog(String log)
           {
                     this.updated = new Date();
                     this.log = log;
           }

           public synchronized String getLinaOutput()
           {
                     return this.linaOutput;
           }

           public synchronized void setLinaOutput(String output)
           {
                     this.updated = new Date();
                     this.linaOutput = output;
           }

           public synchronized String getManagerUuid()
           {
                     return this.managerUuid;
           }

           public synchronized void setManagerUuid(String uuid)
           {
                     this.managerUuid = uuid;
           }

           public Date getUpdated()
           {
                     return this.updated;
           }

           public void setUpdated(Date date)
           {
                     this.updated = date;
           }

           @Override
           public synchronized String toString()
           {
                     return("tid = " + this.transactionId + ", dbv = " + this.dbVersion + ", pkg = "
                         + this.packageLocation + ", md5 = " + this.md5sum+",sequenceId = " + this.sequenceId);
           }

           @Override
           public synchronized boolean equals(Object obj)
           {
                     // Equality uses transactionId alone, while compareTo orders by dbVersion, so
                     // two records can compare as 0 yet be unequal, or be equal with different
                     // versions.
                     if (obj instanceof DeploymentDatabaseRecord) {
                               DeploymentDatabaseRecord ddrObj = (DeploymentDatabaseRecord)obj;
                               return(ddrObj.transactionId == this.transactionId);
                     }
                     return(false);
           }

           /**
            * Orders by dbVersion ascending; boxing into Long and calling compareTo avoids the
            * overflow that subtracting two longs could cause.
            */
           public int compareTo(DeploymentDatabaseRecord ddr)
           {
                     Long a = new Long(this.dbVersion);
                     Long b = new Long(ddr.dbVersion);
                     return(a.compareTo(b));
           }

           /**
            * Runs the write and any pruning in one transaction; if any step throws, the commit is
            * skipped and finally still closes the session.
            */
           public synchronized void save()
           {
                     Session session = AppLauncher.getSessionFactory().openSession();
                     try {
                             session.beginTransaction();
                              session.saveOrUpdate(this);
                              // The count is taken after saveOrUpdate inside the same transaction,
                              // and the cast requires count(*) to come back as a BigInteger.
                              BigInteger rows = (BigInteger)session.createSQLQuery("select count(*) from deployment_databases").uniqueResult();
                              // Example: at 1100 rows the branch runs, the 1000 newest
                              // transactionIds by updated are read, and every row whose id is not
                              // among them is deleted before the commit; at 1099 nothing is
                              // pruned.
                              if (rows.intValue() >= MAX_ROWS_HIGH_WATERMARK) {
                                        logger.info(String.format("Found %d records in 'deployment_databases'", rows));
                                        logger.info(String.format("Pruning the %d oldest records from 'deployment_databases'", MAX_ROWS_HIGH_WATERMARK - MAX_ROWS_LOW_WATERMARK));

                                        // Retrieve the transactionId values for the most recent records to be kept:
                                        List histroyRecords = session.createQuery(String.format(
                                                            "SELECT transactionId FROM DeploymentDatabaseRecord ORDER BY updated DESC", 
                                                                      MAX_ROWS_LOW_WATERMARK)).setMaxResults(MAX_ROWS_LOW_WATERMARK).list();

                                        
                                        // Delete all records not in the list retrieved above
                                        session.createQuery("delete from DeploymentDatabaseRecord where transactionId not in (:transactionIdList)")
                                            .setParameterList("transactionIdList", histroyRecords)
                                            .executeUpdate();
                              }
                              session.getTransaction().commit();
                            
                    } finally {

                              // Closing in finally returns the session even when saving, counting
                              // or pruning throws.
                              session.close();
                    }
           }

           /**
            * Removes this record's row in its own transaction; being protected, only this package
            * and subclasses can call it.
            */
           protected synchronized void delete()
           {
                     Session session = AppLauncher.getSessionFactory().openSession();
                     try {
                               session.beginTransaction();

                               session.delete(this);
                               session.getTransaction().commit();

                    } finally {

                              session.close();
                    }
           }

		public boolean isArchivable() {
			return isArchivable;
		}

		public void setArchivable(boolean isArchivable) {
			this.isArchivable = isArchivable;
		}
		
		
		/**
		 * Returns the match with the highest dbVersion, or null when no row has this
		 * transactionId; setMaxResults(1) keeps uniqueResult from throwing when several rows share
		 * the id.
		 */
		public static DeploymentDatabaseRecord getRecordByTransactionId(
				long rev) {
			Session session = AppLauncher.getSessionFactory().openSession();
			DeploymentDatabaseRecord result = null;
			try {
				session.beginTransaction();
				Query query = session
						.createQuery("from DeploymentDatabaseRecord where transactionId= :transactionId  order by dbVersion desc ");
				query.setLong("transactionId", rev);
				result = (DeploymentDatabaseRecord) query.setMaxResults(1)
						.uniqueResult();
				if (result != null) {
					logger.info("The archivable flag is "+result.isArchivable());
				}
				session.disconnect();
			} finally {
				session.close();
			}
			return result;
		}
}
