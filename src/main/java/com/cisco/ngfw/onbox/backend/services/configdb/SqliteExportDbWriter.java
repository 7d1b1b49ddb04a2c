/*
 * Writes an export snapshot into a SQLite file. The public constructor creates the
 * snapshot_entities, instance_order and meta_info tables and a uuid index, then commits.
 * insertEntityRow and insertInstanceOrderRow hold rows in two in-memory buffers and write each
 * buffer in one batch through a prepared statement made on its first flush. A buffer is written
 * when it reaches its batch size and is then emptied. flushBatchUpdates writes whatever is left in
 * both buffers and then closes the writer, so it has to be the last call.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.google.common.base.Joiner;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SqliteExportDbWriter extends SqliteDbHandlerBase
{  
    // table schemas for sqlite
    protected final static String META_INFO_CREATE_TABLE = 
            "CREATE TABLE IF NOT EXISTS meta_info (" + 
            "model_schema_version TEXT NULL, " + 
            "export_type TEXT NOT_NULL, " +
            "baseline_full_checksum TEXT NULL, " +
            "result_full_checksum TEXT NOT_NULL, " + 
            "sys_info TEXT NULL)";
    
    protected final static String SNAPSHOT_ENTITIES_CREATE_TABLE = 
            "CREATE TABLE IF NOT EXISTS snapshot_entities (" + 
            "uuid TEXT NOT NULL UNIQUE, " +
            "type TEXT NOT_NULL, " + 
            "type_idx INTEGER NOT_NULL, " +
            "action TEXT NULL, " +
            "state TEXT NULL, " +
            "json_payload TEXT NULL, " + 
            "ref_uuids TEXT NULL, " + 
            "params TEXT NULL, " + 
            "PRIMARY KEY (uuid))"; 
    
    protected final static String SNAPSHOT_ENTITIES_CREATE_IDX_UUID =
            "CREATE INDEX IF NOT EXISTS se_uuid on snapshot_entities(uuid)";
    
    /**
     * The eight placeholders line up with the eight-element values array built in insertEntityRow,
     * so the column order and that array must change together.
     */
    protected final static String SNAPSHOT_ENTITIES_INSERT =
            "INSERT INTO snapshot_entities (uuid, type, type_idx, action, state, json_payload, ref_uuids, params) VALUES(?,?,?,?,?,?,?,?)";
            
    protected final static String INSTANCE_ORDER_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS instance_order (" + 
             "uuid TEXT NOT NULL UNIQUE, " + 
             "instance_idx INTEGER NOT_NULL, " +
             "PRIMARY KEY (uuid))";
            
    /**
     * These defaults apply only through the protected constructor; the public constructor replaces
     * both. A buffer is flushed once its size reaches this value, so with 100 the 100th buffered
     * entity triggers a write.
     */
    protected int entitiesBatchInsertSize = 100;
    protected int ordersBatchInsertSize = 1000;
    
    protected List<Object[]> entityRowValues = new ArrayList<Object[]>();
    protected List<Object[]> orderRowValues = new ArrayList<Object[]>();
    
    protected PreparedStatement insertEntityStatement = null;
    protected PreparedStatement insertOrderRowStatement = null;
      
    /**
     * Opens the file through the base class only. It neither sets the batch sizes nor creates
     * tables, so the default sizes apply and the tables must already be in the file.
     */
    protected SqliteExportDbWriter(File dbFile) throws SQLException
    {
        super(dbFile);
    }
    
    public SqliteExportDbWriter(File dbFile, int batchInsertSize, int ordersBatchInsertSize) throws SQLException
    {
        super(dbFile);
        
        this.entitiesBatchInsertSize = batchInsertSize;
        this.ordersBatchInsertSize = ordersBatchInsertSize;
         
        // Initialize DB tables
        Connection conn = this.getConnection();       
        Statement statement = conn.createStatement();
        try
        {
            statement.execute(SNAPSHOT_ENTITIES_CREATE_TABLE);
            statement.execute(INSTANCE_ORDER_CREATE_TABLE);
            statement.execute(META_INFO_CREATE_TABLE);
                    
            // Create index for better performance
            statement.execute(SNAPSHOT_ENTITIES_CREATE_IDX_UUID);    
        }
        finally
        {
            statement.close();          
        }
        // Commits the table and index creation. Every statement uses IF NOT EXISTS, so opening a
        // file that already has these tables leaves them and their rows in place.
        conn.commit();
    }
    public EntityRow insertEntityRow(String uuid, String javaType, int typeIndex, String action, String state, String jsonPayload, Collection<String> referenceUuids, Map<String, String> paramMap) throws SQLException 
    {
        // Recreates the buffer if it has been set to null, with room for one batch.
        if (entityRowValues == null)
        {
            entityRowValues = new ArrayList<Object[]>(entitiesBatchInsertSize);
        }
         
        String refUuids = null;       
        // A null or empty collection is stored as NULL rather than an empty string; for example
        // [a, b] becomes "a,b".
        if (referenceUuids != null && referenceUuids.size() > 0)
        {
            // Join UUIDs with comma to create one string to insert into the table
            refUuids = Joiner.on(",").join(referenceUuids);
        }
        
        String params = EntityRow.toQueryString(paramMap);
        Object[] values = new Object[] { uuid, javaType, typeIndex, action, state, jsonPayload, refUuids, params };
        entityRowValues.add(values);
        
        // batch update rows when reaching certain number
        if (entityRowValues.size() >= entitiesBatchInsertSize)
        {
            // With a batch size of 100 and 250 inserts, this fires on the 100th and 200th calls.
            // The last 50 rows stay buffered until flushEntityRows or flushBatchUpdates runs.
            this.flushEntityRows();
        }
        // The returned row mirrors the buffered values, but it may not be written to the database
        // yet.
        EntityRow entityRow = new EntityRow();
        entityRow.uuid = uuid;
        entityRow.type = javaType;
        entityRow.typeIndex = typeIndex;
        entityRow.action = action;
        entityRow.state = state;
        entityRow.jsonPayload = jsonPayload;
        entityRow.refUuids = refUuids;
        entityRow.params = params;
        return entityRow;
    }
    
    /**
     * Order rows are buffered and flushed the same way as entity rows, with their own batch size
     * (1000 by default).
     */
    public void insertInstanceOrderRow(String uuid, int instanceIndex) throws SQLException
    {
        if (orderRowValues == null)
        {
            orderRowValues = new ArrayList<Object[]>(ordersBatchInsertSize);
        }
        
        Object[] values = new Object[] {uuid, instanceIndex};
        orderRowValues.add(values);
        
        // batch update rows when reaching certain number
        if (orderRowValues.size() >= ordersBatchInsertSize)
        {
            this.flushInstanceOrderRows();       
        }    
    
    }
    /**
     * Entity rows are written before order rows. close runs even if a flush throws, so the writer
     * cannot be used after this call.
     */
    public void flushBatchUpdates() throws SQLException
    {            
        try
        {
            this.flushEntityRows();
            this.flushInstanceOrderRows();
        }
        finally
        {
            this.close();
        }
    }
    
    
    public void flushEntityRows() throws SQLException
    {
        if (entityRowValues == null || entityRowValues.isEmpty() )
        {
            // nothing to flush
            return;
        }
        
        // The statement is prepared once per writer and reused by every later flush until close.
        if (insertEntityStatement == null)
        {
            Connection conn = this.getConnection();              
            insertEntityStatement = conn.prepareStatement(SNAPSHOT_ENTITIES_INSERT);
        }      
        
        this.executeBatchUpdates(insertEntityStatement, entityRowValues);
        
        // Clearing after the write keeps these rows out of the next batch; if executeBatchUpdates
        // throws, the rows stay buffered.
        entityRowValues.clear();
    }
    
    public void flushInstanceOrderRows() throws SQLException
    {
        if (orderRowValues == null || orderRowValues.isEmpty() )
        {
            // nothing to flush
            return;
        }     
       
        if (insertOrderRowStatement == null)
        {
            Connection conn = this.getConnection();
            insertOrderRowStatement = conn.prepareStatement("INSERT INTO instance_order (uuid, instance_idx) VALUES(?,?)");
        }
        
        this.executeBatchUpdates(insertOrderRowStatement, orderRowValues);
        
        orderRowValues.clear();
    }
    
    /**
     * Call this to close both the connection and the prepared statements if used 
     */
    @Override
    public void close() throws SQLException
    {
        try
        {
            // Release DB resource 
            if (insertEntityStatement != null)
                insertEntityStatement.close();
            if (insertOrderRowStatement != null)
                insertOrderRowStatement.close();
        }
        finally
        {
            // This runs even if closing a statement throws, so the base class still releases its
            // connection.
            super.close();
        }
    }

}
