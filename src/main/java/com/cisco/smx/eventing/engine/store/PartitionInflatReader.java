/*
 * Returns record bytes from partitions whose records are stored compressed in a separate "data"
 * Lucene index. Each searched document's "data" field holds a long: a segment document number in
 * its upper 32 bits and a record number in the lower 32. getDataByteArray calls loadSegment only
 * when the segment differs from the cached one. loadSegment finds the data document by its evDocID
 * term, inflates its binary payload into _buffer, and fills _offsetLength from the length-prefixed
 * records. Consecutive records from one segment therefore decompress it once. The searcher is
 * opened lazily, and close releases its reader.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.QueryRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Reader that deals with compressed partitions. The reader supports reading of data that is in the
 * form of byte array
 */

public class PartitionInflatReader extends PartitionReader
{
	private static Logger logger = LoggerFactory.getLogger(PartitionInflatReader.class);
	private IndexSearcher _is = null;
	private IndexReader _ir = null;

	/**
	 * Document number of the segment currently held in _buffer; -1 until the first successful
	 * load.
	 */
	private int _curDoc = -1;
	/**
	 * Holds one decompressed segment at a time; it is grown when a segment does not fit.
	 */
	private byte[] _buffer = new byte[10240000];
	/**
	 * One entry per record of the loaded segment: record length in the upper 32 bits, offset of
	 * its bytes in _buffer in the lower 32.
	 */
	private ArrayList<Long> _offsetLength = new ArrayList<Long>();

	/**
	  * Constructor.
	  * @param storeLocation full path to store root dir
	  * @param day partition day name
	  * @param time partition time name
	  */
	public PartitionInflatReader(String storeLocation, QueryRecord.Type type, String day, String time)
	{
	    super(storeLocation, type, day, time);
	}
	public PartitionInflatReader(Store store, String day, String time)
	{
	    super(store, day, time);
	}
	
    @Override
    protected byte[] getDataByteArray(Document doc)
    {
    	IndexableField dataField = doc.getField("data");
    	if(dataField == null){
    		logger.error("doc decode: not data field in record");
    		return null;
    	}

    	String val = dataField.stringValue();
    	long lval = Long.parseLong(val);
    	// Example: value 4294967299 (1 shifted left 32, plus 3) yields docId 1 and recNum 3; the
    	// int cast keeps the low 32 bits.
    	int docId = (int)( lval >> Integer.SIZE );
    	int recNum = (int)( lval & 0xFFFFFFFF );

    	if(_curDoc != docId){
    		logger.info("old doc = "+ _curDoc + " new doc = " +docId);
    		if( loadSegment(docId) == false)
    		{
    			logger.error("Could not load segment for " + docId);
    		}
    	}

    	if( recNum >= _offsetLength.size()){
    		logger.error("recNum " + recNum + " array " + _offsetLength.size());
    	}

    	long ol = _offsetLength.get(recNum);
    	// The int cast keeps the low 32 bits, the offset just past the record's 4-byte length
    	// prefix.
    	int offset = (int) (ol & 0xFFFFFFFF );
    	// The length is taken from the upper 32 bits of the entry.
    	int len = (int) (ol >> Integer.SIZE );

    	byte[] data = new byte[len];
    	// The bytes are copied out so the returned array stays valid after the next segment load
    	// overwrites _buffer.
    	System.arraycopy(_buffer, offset, data, 0, len);

    	return data;
 	}
	
	//This method gets 4 byte value encoded in bytearray and converts it into int
	public final static int byteArrayToInt (byte[] b, int offset)
	{
		// Big-endian: the first byte is most significant and keeps its sign, the others are masked
		// to unsigned; e.g. bytes 00 00 01 02 give 258.
		return   b[offset+0] << 24
				| (b[offset+1] & 0xFF) << 16
				| (b[offset+2] & 0xFF) << 8
				| (b[offset+3] & 0xFF) << 0 ;
	}


	private boolean loadSegment(int docNum)
	{

		// Opens the data index searcher on the first call only.
		initDataDoc();
		Term term = new Term("evDocID", String.valueOf(docNum));
		Query q = new TermQuery(term);

		// Cleared before searching, so a failed load leaves no entries from the previous segment.
		_offsetLength.clear();
		try {
			// Only the top hit for the evDocID term is fetched.
			TopDocs tDocs = _is.search(q, 1);
			if (tDocs == null || tDocs.scoreDocs.length == 0)
				return false;

			int docId = tDocs.scoreDocs[0].doc;
			Document doc = _is.doc(docId);
			if (doc == null)
				return false;

			IndexableField dataField = doc.getField("data");
			if (dataField == null)
				return false;

			byte[] compressedData = dataField.binaryValue().bytes;
			InflaterInputStream decompresser = new InflaterInputStream(new ByteArrayInputStream(
					compressedData, 0, compressedData.length));

			int dataInBuffer = 0;
			int len;
			int max = _buffer.length;

			try {
				// Reads into the free tail of _buffer. When the tail is used up (max reaches 0),
				// the buffer doubles and max becomes the new free space; e.g. a full
				// 10,240,000-byte buffer grows to 20,480,000 with max 10,240,000.
				while (decompresser.available() != 0) {
					if (max == 0) {
						_buffer = Arrays.copyOf(_buffer, _buffer.length * 2);
						max = _buffer.length - dataInBuffer;
					}
					len = decompresser.read(_buffer, dataInBuffer, max);
					if (len == -1) {
						break;
					}

					dataInBuffer += len;
					max -= len;
				}
			} catch (Exception e) {
				logger.error("Exception:" + e.getMessage());
			} finally {
				decompresser.close();
			}

			long len2 = 0;
			// Walks entries of the form [4-byte big-endian length][bytes], stepping by 4 plus the
			// length; e.g. lengths 10 then 6 give offsets 4 and 18.
			for (int i = 0; i < dataInBuffer; i += (4L + len2)) {
				len2 = byteArrayToInt(_buffer, i);
				long val = (len2 << Integer.SIZE) + (i + 4L);

				_offsetLength.add(val);
			}
			// Recorded only after the payload was inflated and indexed, so getDataByteArray
			// reloads otherwise.
			_curDoc = docNum;
		} catch (IOException e1) {
			logger.error("Exception:" + e1.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Opens the partition's "data" subdirectory index; on failure the stack trace is printed and
	 * _is stays null.
	 */
	private void initDataDoc(){
		if(_is == null)
		{
			try {
				FSDirectory fd = FSDirectory.open(Paths.get(getFullPath() + File.separator + "data"));
				_ir = DirectoryReader.open(fd);
				_is = new IndexSearcher(_ir);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void close() throws Exception {
        // Only the IndexReader needs closing; an IndexSearcher holds no resources of its own.
        if( _ir != null)
        {
            _ir.close();
        }

	}
}
