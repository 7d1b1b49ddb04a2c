package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.ReportRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for PartitionFlatReader objects used to search Lucene partition index files.
 *
 */
public abstract class PartitionReader extends Partition
{
    // Helper for converting Lucene docs to QueryRecord objects 
    private QueryRecordBuilder mQueryRecordBuilder = null;
    

    private static Logger logger =
        LoggerFactory.getLogger(PartitionReader.class);

    /**
     * 
     * Constructor
     * @param store
     * @param date
     * @param name
     */
    public PartitionReader(Store store, String date, String name)
    {
        // Delegates to the four-argument constructor, so the record builder always uses the
        // store's object type.
        this(store.getLocation(), store.getObjectType(), date, name);
    }
    
    /**
     * Constructor
     * @param location
     * @param objectType
     * @param date
     * @param name
     */
    public PartitionReader(String location, QueryRecord.Type objectType, String date, String name)
    {
        super(location, date, name);
		// The builder is bound to one object type for the reader's whole life; it decides how
		// every hit is decoded.
		mQueryRecordBuilder = new QueryRecordBuilder(objectType);
    }

    /**
     * Creates PartitionFlatReader for a Lucene search index.
     * 
     * @param store store holding the partition
     * @param date
     * @param name
     * @return PartitionFlatReader for Lucene index
     */
    public static PartitionReader getReader(Store store, String date, String name)
    {
        return getReader(store.getLocation(), store.getObjectType(), date, name);
    }

    /**
     * Creates PartitionFlatReader for a Lucene search index.
     * 
     * @param location
     * @param objectType
     * @param date
     * @param name
     * @return PartitionFlatReader for Lucene index
     */
    public static PartitionReader getReader(String location, QueryRecord.Type objectType, String date, String name)
    {
        // Always returns the flat reader; the object type given here is the one used to decode
        // every document.
        return new PartitionFlatReader(location, objectType, date, name);
    }

    /**
     * Returns binary data stored in the given document.
     * 
     * @param luceneDoc source Lucene Document object
     * @return byte array with bynary data from the source document
     */
    protected abstract byte[] getDataByteArray(Document luceneDoc);
	
    /**
     * Closes this partition reader
     * @throws Exception
     */
    protected abstract void close() throws Exception;

    /**
     * Compares two QueryRecord instances based on their received time.
     * If the received times are the same, the ids are compared.
     * If the ids are the same, the hash codes are compared.
     * 
     * @param qr1 first QueryRecord to to compare
     * @param qr2 second QueryRecord to to compare
     * @return less than zero iff qr1 is less than qr2, 0 iff they are the same, &gt; 0 iff qr1 is greater than qr2
     */
    static protected int compareQueryRecords(QueryRecord qr1, QueryRecord qr2)
    {
        // Stays 0 only when both records have the same timestamp and neither the id nor the hash
        // code separates them.
        int result = 0;
        long t1 = qr1.getTimestamp();
        long t2 = qr2.getTimestamp();
        if (t1 == t2)
        {
            if (qr1 == qr2)
                return 0;
            // Field 1 holds the record id
            if (qr1.hasField(EvFieldCatalogConsts.Ev_Id) && qr2.hasField(EvFieldCatalogConsts.Ev_Id))
            {
	            // Both records must carry field 1, and its comparable value must be a Long, or the
	            // cast throws ClassCastException.
	            Long id1 = (Long)qr1.getField(EvFieldCatalogConsts.Ev_Id).getComparableValue();
	            Long id2 = (Long)qr2.getField(EvFieldCatalogConsts.Ev_Id).getComparableValue();
	            result = id1.compareTo(id2);
            }
            
            // The hash code breaks ties between distinct records with the same timestamp and id,
            // so a TreeSet keeps both instead of dropping one as a duplicate.
            if (result == 0)
            {
                int qr1Hash = qr1.hashCode();
                int qr2Hash = qr2.hashCode();
                result = Integer.valueOf(qr1Hash).compareTo(Integer.valueOf(qr2Hash));
            }
            
            // Should never get here under normal circumstances
            if (result == 0)
            {
                // Reached only when two distinct instances have equal timestamp, id and hash code;
                // the TreeSet in the collector will then keep just one of them.
                logger.error("Two distinct QueryRecord instances are unexpectedly comparing as equal. " + qr1.toString() + " and " + qr2.toString());
            }
        }
        else
        {
            // Explicit comparison instead of subtraction, so a very large gap between timestamps
            // cannot overflow the int result.
            result = t1<t2 ? -1 : +1;
        }
        return result;
    }
    
    /**
     * Comparator for ordering QueryRecords by received time newest first
     */
    static public class ReverseReceivedTimeQRComparator implements Comparator<QueryRecord>, Serializable
    {
        private static final long serialVersionUID = 1L;

        public int compare(QueryRecord qr1, QueryRecord qr2)
        {
            // Negating is safe because compareQueryRecords returns -1 or +1 for different
            // timestamps, or a Long or Integer compareTo result, never Integer.MIN_VALUE.
            return 0 - compareQueryRecords(qr1, qr2); // Negate to put them in descending order. 
        }
    }

    /**
     * Comparator for ordering QueryRecords by received time oldest first
     */
    static public class ReceivedTimeQRComparator implements Comparator<QueryRecord>, Serializable
    {
        private static final long serialVersionUID = 1L;

        public int compare(QueryRecord qr1, QueryRecord qr2)
        {
            return compareQueryRecords(qr1, qr2); // Do NOT negate so the return ordering is the natural ascending order. 
        }
    }

    /**
     * Keeps the best maximumResultCount matching records in sort order, so memory is bounded by
     * the limit and not by the number of hits.
     */
    class QueryResultsCollector extends SimpleCollector
    {
        final int mMaximumResultCount;
        IndexReader mIndexReader;
        LeafReaderContext mLeafReaderContext;
        final FieldConstraints mFieldConstraints;
        final boolean mOldestFirst;
        final Comparator<QueryRecord> mComparator;
        final NavigableSet<QueryRecord> mQueryResults;
        
        QueryResultsCollector(FieldConstraints fieldConstraints, int maximumResultCount, boolean oldestFirst)
        {
            mFieldConstraints = fieldConstraints;
            mMaximumResultCount = maximumResultCount;
            if (maximumResultCount <= 0)
                throw new IllegalArgumentException("maximumResultCount must be greater than 0");
            mOldestFirst = oldestFirst;
            mComparator = oldestFirst ? new ReceivedTimeQRComparator() : new ReverseReceivedTimeQRComparator();
            // A TreeSet drops any record that compares equal to one already held, which is why the
            // comparator needs its id and hash code tie-breaks.
            mQueryResults = new TreeSet<>(mComparator);
        }

        @Override
        public boolean needsScores()
        {
            return false;
        }

        @Override
        public void collect(int doc) throws IOException
        {
            // Documents are read through the current leaf reader because Lucene passes
            // leaf-relative doc ids.
            mIndexReader = mLeafReaderContext.reader();
            Document document = mIndexReader.document(doc);
            // A null result means the document could not be decoded or its type is not handled; it
            // is skipped.
            QueryRecord queryRecord = mQueryRecordBuilder.convertToQueryRecord(document);
            if (queryRecord != null)
            {
                // Only consider this result if either the results list is not full, or its better
                // than the last item in the results list according to the sort order, and the field constraints match.
                boolean considerThisItem = (mQueryResults.size() < mMaximumResultCount);
                // When the set is full, a record that ties with or sorts after the current last
                // one can never get in, so constraint matching is skipped for it.
                if (!considerThisItem)
                    considerThisItem = (mComparator.compare(queryRecord, mQueryResults.last()) < 0);
                if (considerThisItem)
                {
                    // Constraints are checked after the cheap ordering test; a null constraint set
                    // accepts every record.
                    if ((mFieldConstraints == null) || mFieldConstraints.match(queryRecord))   
                    {
                        mQueryResults.add(queryRecord);
                        // Adding can push the set to one over the limit; pollLast drops the record
                        // that sorts worst.
                        if (mQueryResults.size() > mMaximumResultCount)
                            mQueryResults.pollLast();
                    }
                }
            }
        }

        @Override
        public void doSetNextReader(LeafReaderContext context)
            throws IOException
        {
            // The collector must be given a leaf before collect is called; collect reads from
            // whichever leaf was set last.
            mLeafReaderContext = context;
        }

        @Override
        public void setScorer(Scorer scorer)
        {
            // Scores are not used
        }
        
        public Iterable<QueryRecord> getQueryResults()
        {
            return mQueryResults;
        }

        public int size()
        {
            return mQueryResults.size();
        }
    }

    /**
     * Searches this partition for records that match the given query and filter.
     * 
     * @param query search query
     * @param filter field constraints for filtering
     * @param oldestFirst true if oldest records should be returned first, false for newest first
     * @param handler RecordHandler that will process each matching record
     * @param maxNumberHits max hits to process (zero or negative for unlimited)
     * @return false if the handler stopped processing, true otherwise
     */
    public boolean search(Query       query, 
                          FieldConstraints filter, 
                          boolean     oldestFirst, 
                          RecordHandler  handler, 
                          int         maxNumberHits)
    {
        // If no properties are found, or the index directories cannot be read, true is returned so
        // the caller moves on to the next partition.
        String    fullPath = getFullPath();
        boolean   cont = true;
        Directory fd = null;
        IndexSearcher is = null;
        IndexReader readerForSearch = null;
        Directory fsDir = null;
        
        try
        {
            Properties props = getProperties();
            if (null == props)
            {
              logger.info("No patition properties. Ignoring: " + fullPath );
              return cont;
            }
            // indexDirs is a comma-separated list of subdirectories under the partition path; when
            // it is absent, the single directory "index" is used.
            String indexDirsString = props.getProperty( "indexDirs", "index" );
            String[]  indexDirs = indexDirsString.split(",");
            // split never gives an empty array for a non-empty string, so this guard fires only
            // for inputs such as ",".
            if (indexDirs.length == 0)
            {
              logger.info("Invalid partition index. Ignoring: " + fullPath );
              return cont;          
            }
            IndexReader[] indexReaders = new IndexReader[indexDirs.length];
            for (int i = 0; i < indexDirs.length; i++)
            {
                // fsDir ends up holding only the last directory opened; the readers opened from
                // the earlier directories keep their own references.
                fsDir = FSDirectory.open(Paths.get(fullPath + File.separator + indexDirs[i]));
                indexReaders[i] = DirectoryReader.open(fsDir);
            }
            if (indexDirs.length > 1)
            {
                // With closeSubReaders set to true, closing the MultiReader also closes every
                // reader in indexReaders.
                readerForSearch = new MultiReader(indexReaders,true);
                is = new IndexSearcher(readerForSearch);
                logger.debug("Multi-Reader Query string: " + query.toString());
            }
            else
            {
                readerForSearch = indexReaders[0];
                is = new IndexSearcher(readerForSearch);
                logger.debug("Single-Reader Query string: " + query.toString());
            }
            
            // A limit of zero or less means unlimited, capped at the live document count; on an
            // empty index that count is 0, and the filtered path then throws
            // IllegalArgumentException.
            int searchSizeLimit = (maxNumberHits <= 0) ? readerForSearch.numDocs() : maxNumberHits; 
            // The unfiltered path sorts and limits inside Lucene; the filtered path has to decode
            // every hit to test the constraints.
            if (filter == null)
            {
                // Use the search interface that accepts a sort based on event index id field
                cont = doIndexSearch(is, query, oldestFirst, searchSizeLimit, handler);
            }
            else
            {
                cont = doIndexSearchWithFilter(is, query, filter, oldestFirst, searchSizeLimit, handler);
            }
        }
        catch (IndexNotFoundException infe)
        {
            // A partition with no index is logged and skipped; cont stays true, so the search goes
            // on with other partitions.
            logger.warn("Index not found in " + fullPath + ". " + infe.getMessage());
        }
        catch (Exception e)
        {
            logger.error(e.getClass().getName() + " during Lucene query (" + query.toString() + ") : "+ e.getMessage());
        }
        finally
        {
            if (is != null)
                try
                {
                    // Guarded on the searcher, but it closes the reader; the check below can then
                    // close the same reader a second time.
                    readerForSearch.close();
                }
                catch (IOException e)
                {
                    logger.error(e.getClass().getName() + " while closing index searcher: " + e.getMessage());
                }

            if (readerForSearch != null)
                try
                {
                    readerForSearch.close();
                }
                catch (IOException e)
                {
                    logger.error(e.getClass().getName() + " while closing directory: " + e.getMessage());
                }
            if (fd != null)
                try
                {
                    fd.close();
                }
                catch (IOException e)
                {
                    logger.error(e.getClass().getName() + " while closing directory: " + e.getMessage());
                }
            // The same directory is never closed twice when fd and fsDir refer to one object.
            if (fsDir != null)
                if (fsDir != fd)
                {
                    try
                    {
                        fsDir.close();
                    }
                    catch (IOException e)
                    {
                        logger.error(e.getClass().getName() + " while closing directory: " + e.getMessage());
                    }
                }
        }
        return cont;
    }

    /**
     * Performs a sorted Lucene index search on this partition for records that match the given query.
     * 
     * @param is index searcher
     * @param query search query
     * @param oldestFirst true if oldest records should be returned first, false for newest first
     * @param searchSizeLimit maximum number of QueryRecords that will be returned
     * @param handler RecordHandler that will process each matching record
     * @return false if the handler stopped processing, true otherwise
     * @throws IOException
     */
    private boolean doIndexSearch(IndexSearcher     is, 
                                  Query             query, 
                                  boolean           oldestFirst, 
                                  int               searchSizeLimit, 
                                  RecordHandler     handler) throws IOException
    {
        logger.debug("No field constraints present - using index search without Collector");
        EvFieldCatalog catalog = EvFieldCatalog.getInstance();
        // Field 5's index id field is the sort key; it is read as a LONG, and the sort is reversed
        // for newest first.
        EvFieldDef fieldDef = catalog.getEvFieldDef(EvFieldCatalogConsts.Ev_RecvTime);
        Sort sort = new Sort(new SortField(fieldDef.getIndexIdString(), SortField.Type.LONG, !oldestFirst));
        // Lucene applies the limit here, so at most searchSizeLimit hits come back, already
        // sorted.
        TopDocs docs = is.search(query, searchSizeLimit, sort);
        
        for (ScoreDoc hit : docs.scoreDocs)
        {
            // Hits the handler refuses to count are skipped rather than ending the loop; only
            // processRecord returning false stops the search.
            if (handler.countHit() )
            {
                // May pass null to the handler if the document fails to decode.
                QueryRecord qr = mQueryRecordBuilder.convertToQueryRecord( is.doc(hit.doc) );
                if (!handler.processRecord(qr))
                    return false;
            }
        }
        return true;
    }

    /**
     * Performs a Lucene index search on this partition for records that match the given query and filter.
     * 
     * @param is index searcher
     * @param query search query
     * @param filter field constraints for filtering
     * @param oldestFirst true if oldest records should be returned first, false for newest first
     * @param searchSizeLimit maximum number of QueryRecords that will be returned
     * @param handler RecordHandler that will process each matching record
     * @return false if the handler stopped processing, true otherwise
     * @throws IOException
     */
    private boolean doIndexSearchWithFilter(IndexSearcher     is, 
                                                             Query             query, 
                                                             FieldConstraints       filter, 
                                                             boolean           oldestFirst, 
                                                             int               searchSizeLimit, 
                                                             RecordHandler     handler) throws IOException
    {
        logger.debug("Field constraints present - using index search with Collector");

        QueryResultsCollector collector = new QueryResultsCollector(filter, searchSizeLimit, oldestFirst);
        // The collector sees every matching document; only the retained set, already in sort
        // order, is passed to the handler.
        is.search(query, collector);
        for (QueryRecord qr : collector.getQueryResults())
        {
            // countHit is not called on this path; the collector's size limit is the only cap.
            if (!handler.processRecord(qr))
                return false;
        }
        return true;
    }

    /**
     * This helper class is used to convert documents found during Lucene index search to QueryRecord objects.
     *
     */
    class QueryRecordBuilder
    {
        QueryRecord.Type _storedObjectType = null;
        
        /**
         * Constructor
         * @param storedObjectType QueryRecord object type stored in index
         */
        QueryRecordBuilder(QueryRecord.Type storedObjectType)
        {
            _storedObjectType = storedObjectType;
        }

        /**
         * Converts the given Lucene document to a QueryRecord object.
         * @param luceneDoc Lucene document from a search index
         * @return converted QueryRecord or null on error
         */
        QueryRecord convertToQueryRecord(Document luceneDoc)
        {
            QueryRecord queryRecord = null;
    		switch (_storedObjectType)
    		{
                // Index contains raw, stored events - convert to Event objects
                case EVENT:
    		    {
    		        byte[] data = getDataByteArray(luceneDoc);
		            // The first byte of the stored data selects the codec; empty data throws
		            // ArrayIndexOutOfBoundsException, which is not caught here.
		            CodecManager.ObjectType ot = CodecManager.ObjectType.getObjectType(data[0]); // Get object type set when binary encoded
		            try
		            {
		                // On an IOException the error is logged and null is returned, so the
		                // caller skips this document.
		                queryRecord = (Event) ot.getCodec().decode(data);
		            }
		            catch (IOException e)
		            {
		                logger.error(e.getClass().getName() + " while decoding stored event: " + e.getMessage());
		            }
    		    }
    		    break;
    		    
                // Index contains TopN results - convert to ReportRecord objects
    			case TOPN:
    				queryRecord = new ReportRecord(luceneDoc);
    				break;
    				
                // Object types other than EVENT and TOPN give null, so their documents are never
                // returned.
                default:
            }
            return queryRecord;
        }
    }

}
