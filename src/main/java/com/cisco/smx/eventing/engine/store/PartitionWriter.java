package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.QueryRecord;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class PartitionWriter extends Partition
{
        
    /**
     * Counts records added to this partition; it is checked against the store's limit and saved as
     * the record count on close.
     */
    protected   long     _count         = 0; 
    
    private     Store    _store         = null;
    
    private DataOutputStream   _epsFile          = null;

    static final String  _clazz = PartitionWriter.class.getName();
    
    private static Logger logger =
        LoggerFactory.getLogger(PartitionWriter.class);
    
    /**
     * Constructor
     * @param store
     * @param date
     * @param name
     */
    protected PartitionWriter(
          Store   store, 
          String  date, 
          String  name)
    {
        super(store.getLocation(), date, name );
        
        _store = store;
    }
    /**
     * 
     * @return return true if it's max
     */
    protected boolean isReachLimit()
    {
        long limit = _store.getPartitionRecLimit();
        logger.trace( _clazz, "PARTITION COUNT: ", Long.valueOf(_count), " limit: ", Long.valueOf(limit), null);
        // The limit is read from the store on every call, so a change to it takes effect at once.
        return _count >= limit;
    }
    
    /**
     * Write total and high EPS to EPS file in this partition.
     * 
     * @param timestamp current time in milliseconds (as in System.currentTimeMillis)
     * @param totalEPS total events per second
     * @param highEPS highest (not average) events per second
     * @throws IOException
     */
    public synchronized  void writeEPS(long timestamp, int totalEPS, int highEPS) throws IOException
    {
        // Encode timestamp, total EPS and high EPS into a byte array
        byte[] buf = new byte [16];
        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.putLong(timestamp); // current time (positive LONG)
        bb.putInt(totalEPS);   // EPS (positive INT)
        bb.putInt(highEPS);    // High EPS (positive INT)

        // Synchronized and flushed on every call so entries are not interleaved and reach the file
        // at once; throws NullPointerException if initialize has not run.
        _epsFile.write(buf);
        _epsFile.flush();
    }

    abstract protected void addRecord( QueryRecord qrecord) throws IOException; 
    abstract public    void commit()                        throws IOException;
    
    abstract protected boolean initialized();
    
    /**
     * Initialize partition for writing
     * @throws IOException  when we cannot create the EPS file
     */
    protected void initialize() throws IOException
    {
        // Open EPS file
        String epsFilename = getFullPath() + File.separator + "eps";
        // FileOutputStream truncates any existing eps file, so re-initializing drops earlier
        // entries.
        _epsFile = new DataOutputStream(new FileOutputStream(epsFilename));
    }
    
    protected Store getStore()
    {
    	return _store;
    }
    
    /**
     * Close this partition, saving the record count and closing the EPS file.
     */
    public void close()
    {
        // The count is cast to int and overflows above Integer.MAX_VALUE.
        setRecCount( (int)_count );
        if (_epsFile != null)
        {
            try
            {
                _epsFile.close();
            }
            catch (IOException e)
            {
                logger.warn(_clazz, "While closing EPS file in partition " + getFullPath(), e);
            }
        }
        // The stream is cleared even if closing failed, so a second close does nothing and a later
        // writeEPS throws NullPointerException.
        _epsFile = null;
    }

}
