/*
 * Construction builds a JAXB context over the classes bound in this package and an unmarshaller
 * from it, and any failure is logged rather than thrown.
 */
package com.cisco.smx.reporting.monitor.server.parser.ips;

import com.cisco.smx.reporting.monitor.common.HPMException;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataParserIf;
import com.cisco.smx.reporting.monitor.shared.data.RYGStatus;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMIPSDataParser implements HPMDataParserIf {
	
	public final Class<HPMIPSDataParser> clazz = HPMIPSDataParser.class;
	private static Logger logger =LoggerFactory.getLogger(HPMIPSDataParser.class);
	private JAXBContext jc;
	private Unmarshaller unmarshaller = null;
	private RYGStatus eventStatus;
	private RYGStatus gcStatus;
	private RYGStatus licExpiryStatus;
	private String bypassMode="No";
	/**
	 * Package name given to JAXBContext.newInstance, which needs an ObjectFactory or a jaxb.index
	 * in that package to find the bound classes.
	 */
	private final String CONTEXT_PATH = "com.cisco.smx.reporting.monitor.server.parser.ips";
	

	public HPMIPSDataParser() {

		load();
	}

	/**
	 * Any exception is logged and swallowed. A constructed parser can therefore hold a null jc or
	 * unmarshaller, and code that uses them must allow for that.
	 */
	private void load() {
		try {
			jc = JAXBContext.newInstance(CONTEXT_PATH);
			unmarshaller = jc.createUnmarshaller();
		} catch (JAXBException ex) {
			logger.error(clazz.getName(),"Exception in Unmarshallar creation", ex);

		} catch (Exception ex) {
			logger.error(clazz.getName(),ex);

		}
	}
	
	public void parse(String inputFileName) {
	}

	@SuppressWarnings({ })
	@Override
	public HashMap<String, Serializable> parse(HPMDataCollectionObj dataObj)
			throws HPMException {
		return null;
	}
}
