/*
 * Writes a partition's QueryRecords into a Lucene index in a subdirectory of the partition path.
 * The IndexWriter is opened lazily on the first addRecord. Each record is converted to a Document,
 * gets a numeric doc-values field holding the record timestamp (keyed by the receive-time field's
 * index id), and is added. commit flushes the added documents. close releases the writer and nulls
 * the field, which also serves as the initialized flag. addRecord, commit and close synchronize on
 * the instance.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.miscellaneous.LimitTokenCountAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionFlatWriter extends PartitionWriter
{
    private IndexWriter _indexWriter = null;
    private boolean _useCompression;
    private static final String LGR=PartitionFlatWriter.class.getName();
	private static Logger logger = LoggerFactory.getLogger(PartitionFlatWriter.class);
    /**
     * Subdirectory under the partition's full path that holds the index; the four-argument
     * constructor fixes it to "index".
     */
    private final String _indexDir;

    /**
      * Constructor.
      * @param store storage in which partition resides
      * @param date date of partition
      * @param name name of partition
      */
    protected PartitionFlatWriter(Store store, String date, String name, boolean useCompression)
    {
        super(store, date, name);
        _useCompression = useCompression;
        _indexDir = "index";
    }

    protected PartitionFlatWriter(Store store, String date, String name, String indexDir, boolean useCompression)
    {
        super(store, date, name);
        _useCompression = useCompression;
        _indexDir = indexDir;
    }

    @Override
    synchronized protected void addRecord(QueryRecord record) throws IOException
    {
        // Initialization runs before the null check, so even a null record opens the writer.
        if( !initialized())
        {
            initialize();
        }

        if( record == null)
        {
            return;
        }
        // Counted before conversion, so records whose conversion yields null still raise the count
        // that commit logs.
        _count++;

        Document doc = record.convertToDocument();
        if( doc == null)
        {
        	logger.debug(LGR, "Could not convert record into document due to some"
        			+ "problem. Can not process this record.");
            return;
        }
        // The readers sort hits by the receive time (field 5), which Lucene reads from doc values.
        doc.add(new NumericDocValuesField(EvFieldCatalog.getInstance().getEvFieldDef(EvFieldCatalogConsts.Ev_RecvTime).getIndexIdString(), record.getTimestamp()));
        _indexWriter.addDocument(doc);
    }

    protected String getIndexDir()
    {
        return _indexDir;
    }

    @Override
    synchronized public void commit() throws IOException
    {
        if( _indexWriter != null)
        {
        	logger.debug(LGR, "commited rec count = " + _count);
            _indexWriter.commit();
        }
    }

    @Override
    protected boolean initialized()
    {
        return (_indexWriter != null) ;
    }

    @Override
    protected void initialize() throws IOException
    {
        if (initialized())
        {
            return;
        }
        super.initialize();
        // The index lives at the partition path plus the separator plus _indexDir, e.g.
        // "<partition path>/index" for the default.
        final String fullPath = getFullPath() + File.separator + _indexDir;

        //Open the index directory and create the index writer
        FSDirectory tmpfd = FSDirectory.open(Paths.get(fullPath)); 
        // Whitespace tokenizing, but only the first token of each analyzed field value is kept.
        LimitTokenCountAnalyzer analyzer = new LimitTokenCountAnalyzer(new WhitespaceAnalyzer(),1);

        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        // Added documents are buffered in memory up to 128 MB before Lucene flushes a segment.
        config.setRAMBufferSizeMB(128.0);
        // The config keeps Lucene's default open mode, which creates the index or appends to an
        // existing one; assigning the field makes initialized() return true.
        _indexWriter = new IndexWriter(tmpfd, config);
    }

    @Override
    synchronized public void close()
    {
        try
        {
            super.close();
            _indexWriter.close();
            // Nulling the field makes initialized() false, so a later addRecord would run
            // initialize again.
            _indexWriter = null;
        }
        catch(Exception e){
        	logger.warn(LGR, "Exception while closing partition in " + getFullPath() + ": " + e.getMessage(),e);
        }
    }

    /**
     * Read by PartitionMetaDataHandler to record the Lucene version in partition metadata.
     */
    public static Version getLuceneVersion(){
    	return Version.LUCENE_5_5_0;
    }
}
