/*
 * Spreads a partition's records across a fixed number of IndexerThread workers, each fed by its
 * own bounded queue. The workers start in the constructor. addRecord puts wrapped records on the
 * queues in round-robin order, blocking while the target queue is full. commit and close put one
 * COMMIT or CLOSE marker on every queue, behind the records already queued there. The constructor
 * also stores the workers' index directories, comma-joined, as the "indexDirs" property.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.QueryRecord;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionMultiThreadWriter extends PartitionWriter
{
   
   /**
    * Two workers, each with a queue of up to 2048 wrapped events.
    */
   public static final int NO_OF_INDEXERS = 2;
   public static final int INDEXING_BUFFER_SIZE = 2048;
   
   private final static Class<PartitionMultiThreadWriter> clazz = PartitionMultiThreadWriter.class;
   private static Logger logger = LoggerFactory.getLogger(PartitionMultiThreadWriter.class);
   
   protected BlockingQueue<EventWrapper> _evQ[];
   protected IndexerThread _indexerThreads[];
   protected boolean _run;
   /**
    * Index of the queue that receives the next record; cycles 0, 1, 0, ... with two workers.
    */
   protected int _evQToInsert=0;
   protected final int _noOfIndexers;
   boolean _useCompression;
   
   /**
     * Constructor.
     * @param store storage in which partition resides
     * @param date date of partition
     * @param name name of partition
     */
    protected PartitionMultiThreadWriter(Store store, String date, String name, boolean useCompression){
        super(store, date, name);
        _useCompression = useCompression;
        _noOfIndexers = NO_OF_INDEXERS; //Number of Indexer Threads                     
        // Java forbids generic array creation, so a raw ArrayBlockingQueue array is assigned
        // (unchecked).
        _evQ = new ArrayBlockingQueue[_noOfIndexers];
        _indexerThreads = new IndexerThread[_noOfIndexers];
        _evQToInsert=0;
        for(int i=0;i < _noOfIndexers; i++){
            _evQ[i] = new ArrayBlockingQueue<EventWrapper>(INDEXING_BUFFER_SIZE);
            _indexerThreads[i] = new IndexerThread(this, "" + i,  _evQ[i], "IndexerThread_"+i);
            _indexerThreads[i].start();
        }
        
        //Record the index dirs of all indexer threads
        StringBuilder sb = new StringBuilder();
        for(IndexerThread it: _indexerThreads) {
            if (sb.length() > 0) sb.append(",");
            sb.append(it.getIndexDir());
        }
        // Example: with worker dirs "a" and "b" the property becomes "a,b".
        setProperty("indexDirs", sb.toString());
    }
    
    @Override
    protected void addRecord(QueryRecord record) throws IOException {
        EventWrapper evWrapper = new EventWrapper(EventWrapper.DataType.RECORD, record);
        // Counted before the put, so a record whose put is interrupted is still counted.
        _count++;
        try
        {
            _evQ[_evQToInsert].put(evWrapper);
            // Pre-increment then modulo: with two workers, 0 becomes 1 and 1 becomes 0.
            _evQToInsert = ++_evQToInsert % _noOfIndexers;
        }
        catch(InterruptedException e){
            logger.error(clazz.getName(),"Indexer InterruptedException",e);
        }
    }
    
    @Override
    public void commit() throws IOException {
        EventWrapper evContainer = new EventWrapper(EventWrapper.DataType.COMMIT, null);
        try {
            // The same marker instance goes to every queue; put blocks while a queue is full.
            for(BlockingQueue<EventWrapper> q: _evQ)
                q.put(evContainer);
        }
        catch(InterruptedException e){
            logger.error(clazz.getName(),"Indexer InterruptedException",e);
        }
    }
    
    @Override
    protected boolean initialized(){
        // The thread array is assigned in the constructor, so this is true for any constructed
        // writer.
        return _indexerThreads != null;
    }
    
    @Override
    public synchronized void close() {
        try {
            // super.close runs before any CLOSE marker is queued.
            super.close();
            EventWrapper evContainer = new EventWrapper(EventWrapper.DataType.CLOSE, null);
            for(BlockingQueue<EventWrapper> q: _evQ)
                q.put(evContainer);
        }
        catch (Exception e) {
            logger.error(clazz.getName(),"error when closing partition ",e);
        }
    }
}
