/*
 * Hands out increasing event ids and keeps them unique across restarts by saving a reserved
 * ceiling rather than every id. initialize reads the last stored ceiling from a properties file at
 * path, resumes from it and reserves a first block. getId returns ids one by one and reserves
 * another block whenever fewer than the threshold remain, writing each new ceiling back to the
 * same file. After a restart, ids between the last one issued and the stored ceiling are skipped,
 * and initialize must run before getId for the stored value to apply.
 */
package com.cisco.smx.eventing.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventIdGenerator {

	
	public static long DEFAULT_START_EVENT_ID = 1;
	public static long DEFAULT_BLOCK_SIZE = 10000;
	public static long DEFAULT_THRESHOLD = 2000;
	public static String DEFAULT_PATH = "./collector.properties";
	public static String STARTID_PROP_KEY = "eventing.eventIdGenerator.eventId";
	// Parameters
	private long startId = DEFAULT_START_EVENT_ID;
	private long blockSize = DEFAULT_BLOCK_SIZE;
	private long threshold = DEFAULT_THRESHOLD;
	private String path = DEFAULT_PATH;
	
	/**
	 * Next id that getId will return; peekId reads it without consuming it.
	 */
	private long m_nextId = DEFAULT_START_EVENT_ID;
	/**
	 * Highest id reserved so far, which is also the value last written to the file.
	 */
	private long m_maxId = 0;
	private Properties m_props = null;
	private final static Class<EventIdGenerator> LGR = EventIdGenerator.class;
	private static Logger logger = LoggerFactory.getLogger(EventIdGenerator.class);

	public EventIdGenerator() {
		m_props = new Properties();
		
	}
	public void initialize() {
		FileInputStream is = null;
		try {
			logger.debug(LGR.getName(), "Init: Reading from " + path, null);
			File f = new File(path);
			if(f.exists()){
				is = new FileInputStream(f);
				m_props.load(is);
				
				// A key missing from the file falls back to 1; a non-numeric value throws
				// NumberFormatException out of initialize.
				startId = Long.parseLong(m_props.getProperty(STARTID_PROP_KEY, "1"));
				logger.debug(LGR.getName(), "Init: Starting EvId from " + startId, null);
			}
		} catch(FileNotFoundException nfe) {
			logger.warn("Init: File with evId not found. Perhaps running the first time", LGR);
		} catch(IOException ioe) {
			logger.warn("Init: IOException while reading evId file :" + ioe.getMessage(), LGR);
		} finally {
			if(is != null ) {
				try {
				  is.close();
				} catch(IOException e) {
					logger.warn("Init: Failed while closing the file input stream :" + e, LGR);
				}
			}
		}
		m_nextId = startId;
		m_maxId = m_nextId;
		getNextIdBlock();
	}

	public long getId() {
		// Example: starting from 1 the ceiling becomes 10001, ids 1 to 8001 come straight from
		// that block, and the call that finds 8002 pending (gap 1999) raises the ceiling to 20001.
		if(m_maxId - m_nextId < DEFAULT_THRESHOLD) {
			getNextIdBlock();
		}
		return m_nextId++;
	}

	public long peekId() {
		return m_nextId;
	}
	private void getNextIdBlock() {
		m_maxId += DEFAULT_BLOCK_SIZE;
		// The whole loaded property set is rewritten, so other keys read from the file are kept; a
		// failed write is only logged and ids keep coming from memory.
		m_props.setProperty(STARTID_PROP_KEY, Long.toString(m_maxId));
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(path);
			m_props.store(fos, null); // For Initial store, use null as comment.
		} catch(IOException ioe) {
			logger.error("Collector.EvIdGenerator: Failed to save configuration file." + ioe, LGR);
		} finally {
			if(null != fos) {
				try {
					fos.close();
				} catch(IOException ioe) {
				}
			}
		}
	}
	public long getStartId() {
		return startId;
	}

	public void setStartId(long startId) {
		this.startId = startId;
	}

	public long getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(long blockSize) {
		this.blockSize = blockSize;
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String p) {
		path = p;
	}
}
