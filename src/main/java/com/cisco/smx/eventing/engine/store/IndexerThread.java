package com.cisco.smx.eventing.engine.store;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that takes events from a queue and hands them to its own
 * PartitionFlatWriter until a CLOSE event arrives.
 */
public class IndexerThread extends Thread
{
    /**
     * Subdirectory name for the lucene indexer.
     */
    public static final String INDEX_SUB_DIR = "idx";

    private static final Class<IndexerThread> clazz = IndexerThread.class;
    private static Logger logger = LoggerFactory.getLogger(IndexerThread.class);

    protected boolean _run;
    protected BlockingQueue<EventWrapper> _q;
    protected PartitionFlatWriter _indexer = null;
    private String _idxName;

    IndexerThread(final PartitionMultiThreadWriter storeWriter,
                  final String itmName,
                  final BlockingQueue<EventWrapper>itmQ,
                  final String threadName)
    {
        super(threadName);
        _idxName = itmName;
        _q = itmQ;
        _run = true;
        // Each indexer writes into its own subdirectory, "idx" followed by the indexer name, so
        // indexers of one partition do not share files.
        _indexer = new PartitionFlatWriter(storeWriter.getStore(), storeWriter.getDate(), storeWriter.getName(), getIndexDir(), storeWriter._useCompression);
    }

    /**
     * @return the indexer subdirectory.
     */
    public String getIndexDir()
    {
        return INDEX_SUB_DIR + _idxName;
    }

    @Override
    public void run()
    {
        EventWrapper evWrapper = null;

        // take() blocks, so the thread leaves the loop only after handling a CLOSE message; a
        // failure while processing is logged and the loop continues.
        while (_run)
        {
            try
            {
                // Take next event
                evWrapper = _q.take();

                // Process event
                process(evWrapper);
            }
            catch (Exception ex)
            {
                logger.error(clazz.getName(),
                           "Indexer " + _idxName + " failed while indexing.", ex);
            }
        }
    }

    private void process(final EventWrapper evWrapper)
    throws Exception
    {
        // If it is a record, process it
        if (evWrapper.type == EventWrapper.DataType.RECORD)
        {
            if (_indexer != null)
            {
                _indexer.addRecord(evWrapper.record);
            }
        }
        // Commit the Lucene artifacts
        else if (evWrapper.type == EventWrapper.DataType.COMMIT)
        {
            if (_indexer != null)
            {
                _indexer.commit();
            }
        }
        // Close the index
        else if (evWrapper.type == EventWrapper.DataType.CLOSE)
        {
            if (_indexer != null)
            {
                _indexer.close();
            }

            // CLOSE ends the loop only after the writer is closed, so anything queued behind it is
            // never taken.
            _run = false;
        }
    }
}
