/*
 * Turns a cached device command response into a flat map of firewall health and performance
 * values. parse(HPMDataCollectionObj) reads the response text for command 2000 and cuts out any
 * threat-detection XML block. It then feeds each non-blank line to parseFWHealthResponse, which
 * splits the line on '|' and stores values in instance fields until a METRICS_INFO|END record or
 * the end of input. Interface lines go through parserIfRowData, which builds one row map each and
 * adds to running throughput and drop totals. The fields are then copied into the result map,
 * along with a config-changed flag checked against the previously cached health object and
 * dropped-packet counts read from the XML block by a SAX handler.
 */
package com.cisco.smx.reporting.monitor.server.parser.firewall;

import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.reporting.monitor.common.HPMException;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataParserIf;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;
import com.cisco.smx.reporting.monitor.shared.data.InterfaceType;
import com.cisco.smx.reporting.monitor.shared.data.RYGStatus;
import com.cisco.smx.reporting.monitor.shared.data.firewall.FWRuleBean;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWHealthData;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWIFTable;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWIFTableRow;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * HPMFWDataParser will do the following task, 
 * - It parses given data to extract/find various health and performance related data. 
 * - parser will continue parsing data till the end of data or till the given termination string is seen.<br>
 *   <br>
 *   <b>NOTE:</b> A single parse instance must be used to parse data at one location. Since this component is not
 *   thread safe, its not safe to use the same parser instance to parse multiple data sets, or to reuse the
 *   same parser instance sequentially to parse two subsequent data sets. For each parse operation, a new parser
 *   instance must be used to deliver expected functional behavior.
 */
public class HPMFWDataParser implements HPMDataParserIf {
	/**
	 * Ref to standard logging logger
	 */
	private static Logger logger = LoggerFactory.getLogger(HPMFWDataParser.class);
	
	//Start of Threat Detection XML string
	private final static String THREAT_DETECTION_START_TAG = "<threat-detection>";
	
	//End of Threat Detection XML string
	private final static String THREAT_DETECTION_END_TAG = "</threat-detection>";
	
	/**
	 * Ref to this class name to be used in logs
	 */
	private static final String clazz = HPMFWDataParser.class.getName();
	
	/**
	 * Flag to indicate end of a message block
	 */
	private boolean metricInfoEnd = false;
	
	/**
	 * Device health status
	 */
	RYGStatus devHealth = RYGStatus.GREEN;
	
	/**
	 * Latest figure from a CPU record, stored as given; 0 until one is seen.
	 */
	int cpuUsage =0;
	
	/**
	 * Percentage computed from the MEM record; -1 until that record is parsed, and that -1 is what
	 * lands in MEM_USAGE when no MEM line arrives.
	 */
	int memUsage = -1;
	
	long memFree =0;
	
	long memUsed =0;
	
	String swVersion= "";
	
	long conns;
	
	long xlates;
	
	long maxConns;
	
	long maxXlates;
	
	long connRate;
	
	long xlationRate;
	
	/**
	 * Stays at this text when no FOVER record arrives; otherwise becomes Not Configured or the
	 * joined status string built in parseFWHealthResponse.
	 */
	String failoverStatus = "Not Available";
	
	String hostRole;
	
	String peerRole;
	
	String peerStatus;
	
	long uptime;
	
	long configModifiedValue;
	
	long configSavedValue;
	
	/**
	 * Running sums over every interface row this instance parses, so a reused instance would carry
	 * earlier totals forward.
	 */
	long totalThroughput = 0;
	
	long totalDroppedPkts = 0;
	
	/**
	 * One map per INTERFACE, PHYSICALPORT or VLAN line, in input order; a row cut short by missing
	 * tokens is still added with the keys it got.
	 */
	ArrayList<HashMap<String,Serializable>> rowList = new ArrayList<HashMap<String,Serializable>>();
	
	int cpuCores;
	/**
	 * Allocated with one slot per core only when the CPUCORES record reports more than one core;
	 * otherwise it stays null.
	 */
	int [] coreUsage;
	
	/**
	 * Set from the collection object at the start of parse and used as the key for the previous
	 * health object in the cache.
	 */
	long deviceId =-1;
	
	/**
	 * Previous health value object from the GUI cache, or null when none is cached;
	 * getConfigModifiedStatus compares against it.
	 */
	HPMFWHealthData lastHealthVO;
	
	Collection<HPMFWIFTableRow> lastIfRowlist;
	
	//Dropped Packet statistics being collected
	private Integer aclDropCount;
	/**
	 * These dropped-packet counts, with aclDropCount above, stay null unless the threat-detection
	 * handler returns a non-empty map for them.
	 */
	private Integer scanningThreatCount;
	private Integer inspectionDropCount;
	private Integer synAttackDropCount;	
	
	/**
	 * Only command ID 2000 is handled; for any other ID the returned map is empty. The response
	 * text is looked up by poll key and by command ID as a string, and the health fields are
	 * filled before they are copied into the map.
	 */
	@Override
	public HashMap<String, Serializable> parse(HPMDataCollectionObj dataCollectionObj) throws HPMException{
	
		// read the last value object
		deviceId = dataCollectionObj.getDeviceID();
		// The cached object is cast without a type check, so the entry under this key must hold
		// that type or be null.
		lastHealthVO = (HPMFWHealthData)HPMDataCacheManager.getInstance().getGuiValueObjectCache().getValueObject(deviceId, HPMValueObjectKeys.ASA_HEALTH);
		if(lastHealthVO!= null){
			lastIfRowlist = lastHealthVO.getIfTableRowList();
			if(lastIfRowlist!=null)
				logger.debug(clazz, "Previous if record list initialized");
			else
				logger.error(clazz, "Previous if record list is null");
		}
		else{
			logger.error(clazz, "Previous healthVO is null");
		}

		HashMap<String,Serializable> map = new HashMap<String,Serializable>();
		String response = HPMDataCacheManager.getInstance().getDataCollectionCache().readCommandResponse(dataCollectionObj.getPollKey(),dataCollectionObj.getCommandID()+"");
		String threatStatsXML = null;
		BufferedReader reader = null;		
		if(dataCollectionObj.getCommandID().equals(2000)){			
			// Get the dropped packet XML string from the response
			threatStatsXML = getBasicThreatDetectionXML(response);
			
			try {
				reader = new BufferedReader(new StringReader(response));
				if(reader !=null){
					String line=null;
					// Stops on the END marker set by parseFWHealthResponse or at end of input. A
					// NumberFormatException or NoSuchElementException from a malformed line is not
					// caught here and leaves parse.
					while (!metricInfoEnd) {
						line = reader.readLine();
						if(line == null){
							logger.debug(clazz, "No more lines to process. Stopping.");
							break;
						}
						if(line.isEmpty()){
							logger.debug(clazz,"Blank line. Ignored.");
							continue;
						}
						parseFWHealthResponse(line);
					}
				}
				else{
					logger.error(clazz, "Failed to create bufferedreader for device response data. Aborting");
				}
			} catch (IOException e) {
				logger.error(clazz, "Exception while reading hpm response data", e);
			}
			finally{
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						logger.error(clazz, "Failed to close bufferedreader instance");
					}
				}
			}
			
			DeviceInventory.getInstance().getDeviceByDeviceId(dataCollectionObj.getDeviceID());
			map.put("MODE", "Router");
			map.put("FW_CONTEXT_MODE","Single");
			map.put("SW_VERSION", swVersion);
			map.put("CPU_USAGE",new Integer(cpuUsage));
			map.put("MEM_USAGE",new Integer(memUsage));
			map.put("MEM_USED",new Long(memUsed));
			map.put("MEM_FREE",new Long(memFree));
			map.put("FW_CONNS_RATE", new Long(connRate));
			map.put("FW_TRANSLATION_RATE", new Long(xlationRate));
			map.put("FW_CONNS", new Long(conns));
			map.put("FW_TRANSLATIONS", new Long(xlates));
			map.put("FW_CONNS_MAX", new Long(maxConns));
			map.put("FW_TRANSLATIONS_MAX", new Long(maxXlates));
			map.put("FW_FOVER_STATUS",failoverStatus);
			// Failover roles and peer status are added only when the status matches neither of
			// these two strings, ignoring case.
			if(!failoverStatus.equalsIgnoreCase("Not Available") && !failoverStatus.equalsIgnoreCase("NOT_CONFIGURED")){
			map.put("FW_FOVER_HOST_ROLE",hostRole);
			map.put("FW_FOVER_PEER_ROLE",peerRole);
			map.put("FW_FOVER_PEER_STATUS",peerStatus);
			}
			map.put("FW_UPTIME", new Long(uptime));
			map.put("FW_CONFIG_MODIFIED_VALUE",new Long(configModifiedValue));
			map.put("FW_CONFIG_SAVED_VALUE",new Long(configSavedValue));
			map.put("FW_THROUGHPUT",totalThroughput);
			map.put("FW_DROPPED_PKTS",totalDroppedPkts);
			map.put("FW_IF_TABLE", rowList);
			// Both derived values are computed after the line loop, since they read fields it
			// filled.
			boolean configModified = getConfigModifiedStatus();
			map.put("FW_CONFIG_MODIFIED",configModified);
			RYGStatus devHealth = getDeviceHealthStatus();
			map.put("DEV_HEALTH",devHealth);
			// Dropped-packet keys appear only when a complete threat-detection block was found;
			// individual counts may still be null.
			if(threatStatsXML!=null){
				parseDroppedPacketStats(threatStatsXML);
				map.put("dropped_pkts_acl_drop",aclDropCount);
				map.put("dropped_pkts_scanning_threat",scanningThreatCount);
				map.put("dropped_pkts_insp_drop",inspectionDropCount);
				map.put("dropped_pkts_syn_attack",synAttackDropCount);
			}
		}
		logger.debug(clazz, map.toString());

		return map;
	}

	/**
	 * Parses the XML block with a SAX handler. For each of four categories, it copies the value of
	 * the smallest-key entry in the handler's sorted map into the matching count field. External
	 * general and parameter entities are turned off on the factory before the parser is created.
	 */
	private void parseDroppedPacketStats(String threatStatsXML) {
	        
		//get the SAX Parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		HPMFWDataParserHandler dh = new HPMFWDataParserHandler();

		SAXParser parser=null;

		//parsing the XML file
		try{
			// do not resolve external entities from device data
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = spf.newSAXParser();

			//convert String to bytes
			byte[] xmlBytes = null;
		
			try {
				xmlBytes = threatStatsXML.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {				
				logger.error(clazz, "Error in getting bytes from XML = "+e1.getMessage());
			}
			
			ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);
			try {
				parser.parse(bis, dh);
			} catch (IOException e) {
				logger.error(clazz, "Error in parsing Threat Detection XML = "+e.getMessage());
			}
		}
		catch(ParserConfigurationException e){
			logger.error(clazz, "Error in creating sax parser = "+e.getMessage());
		}
		catch(SAXException e){
			logger.error(clazz, "Error in creating sax parser = "+e.getMessage());
		}

		// Polls the handler's completion flag every 100 ms before reading its maps.
		while(dh.isParsingComplete()!=true){
			try {
				Thread.sleep(100);
			} 
			catch (InterruptedException e) {
				logger.error(clazz, "Excetion = "+e.getMessage());
			}
		}

		//Parse Xml to get Dropped packet data and store in variables
		TreeMap<Integer,Integer> aclDropMap = dh.getAclDropMap();
		// firstEntry takes the lowest key; for a map {1=5, 20=9} the count becomes 5.
		Map.Entry<Integer, Integer> firstEntry = null;
		if(aclDropMap!=null && aclDropMap.size() > 0){
			firstEntry=aclDropMap.firstEntry();
			aclDropCount=firstEntry.getValue();
		}

		TreeMap<Integer,Integer> scanningThreatMap = dh.getScanningThreatMap();
		if(scanningThreatMap!=null && scanningThreatMap.size() > 0){
			firstEntry=scanningThreatMap.firstEntry();
			scanningThreatCount=firstEntry.getValue();
		}
		
		TreeMap<Integer,Integer> inspectionDropMap = dh.getInspDropMap();
		if(inspectionDropMap!=null && inspectionDropMap.size() > 0){
			firstEntry=inspectionDropMap.firstEntry();
			inspectionDropCount=firstEntry.getValue();
		}

		TreeMap<Integer,Integer> synAttackMap = dh.getSynAttackMap();
		if(synAttackMap!=null && synAttackMap.size() > 0){
			firstEntry=synAttackMap.firstEntry();
			synAttackDropCount=firstEntry.getValue();
		}		
	}

	/**
	 * Returns the substring from the first start tag through the end of the first end tag after
	 * it, tags included. It returns null when the response is null or either tag is missing.
	 * Example: for a<threat-detection>x</threat-detection>b it returns
	 * <threat-detection>x</threat-detection>.
	 */
	private String getBasicThreatDetectionXML(String response) {
    	String basicThreatData = null;
    	
    	if(response != null){
    		int startIdx = response.indexOf(THREAT_DETECTION_START_TAG);
            if(startIdx == -1) {
                logger.debug(clazz, "No start tag found for basic-threat information. Hence unable to parse dropped packet data");
                return null;
            }
            // Searching from startIdx means an end tag that appears before the start tag is not
            // matched.
            int endIdx = response.indexOf(THREAT_DETECTION_END_TAG, startIdx);
            if(endIdx == -1) {
                logger.error(clazz, "No end tag found for basic-threat information. Hence unable to parse dropped packet data");
                return null;
            }
            // Adding the end tag length keeps the closing tag, so the SAX parser gets the complete
            // element.
            basicThreatData = response.substring(startIdx, endIdx + THREAT_DETECTION_END_TAG.length());
    	}
    			
		return basicThreatData;
	}

	/**
	 * Parser method to parse detail device health parameters from reader.
	 * 
	 * <p>This method parses {@link BufferedReader} instance to parse device health 
	 * parameters. It traverses the reader one line at a time, until it reaches
	 * end of reader or the end of the metrics info block. 
	 * <br>
	 * Each parsed data is stored in various properties of parser instance.
	 * </p>
	 * 
	 * @param reader - the bufferedReader instance from where the device data is to be 
	 *                 read and parsed.
	 * 
	 */
	protected void parse(BufferedReader reader){
		try {
			// A null reader raises InvalidParameterException, which is not an IOException, so it
			// propagates to the caller.
			if(reader==null){
				throw new InvalidParameterException("BufferedReader is null");
			}
			String line = null;
			// Stops on the END marker or at end of input; empty lines are skipped.
			while (!metricInfoEnd && ((line = reader.readLine())!=null)) {
				if(line.equals("")){
					continue;
				}
				parseFWHealthResponse(line);
			}
		}
		catch (IOException e) {
			logger.error(clazz, "IOException while reading input", e);
		}
		finally{
			// The reader passed in is closed here, so the caller must not read from it afterwards.
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(clazz,"Failed to close BufferedReader", e);	
				}
			}
		}
		logger.debug(clazz, toString());
	}

	/**
	 * Parses one '|' separated line of the device health response.
	 * 
	 * @param response
	 */
	protected void parseFWHealthResponse(String response){
		String field =null;
		// Records are '|'-separated, with the record type as the first token and label/value
		// tokens at fixed positions after it. Each recognised record is consumed and the loop
		// breaks, so a line yields one record; unknown tokens and CPUCORES continue to the next
		// token instead. A line that runs out of tokens throws NoSuchElementException to the
		// caller.
		StringTokenizer token = new StringTokenizer(response, "|");
		while(token.hasMoreTokens()){
			field = token.nextToken();
			// A METRICS_INFO|END record sets the flag that stops both reading loops; other
			// METRICS_INFO records are just skipped.
			if(field.equals("METRICS_INFO")){
				field = token.nextToken();
				if(field.equals("END")){
					metricInfoEnd = true;	
				}
				break;
			}
			else if(field.equals("BLOCK")||field.equals("TIMESTAMP")||field.equals("PWR")||field.equals("CFAN")||
					field.equals("PROCTEMP")||field.equals("CHASSISTEMP")||field.equals("TUNNEL")||field.equals("SA")){
				// These record types carry nothing this parser uses and end processing of the
				// line.
				break;
			}
			else if(field.equals("UPTIME")){
				// Expects UPTIME|u|CONFIG_MOD|m|CONFIG_SAVED|s; each value after the first is
				// stored only if its label matches, ignoring case.
				uptime = Long.parseLong(token.nextToken());
				if(token.nextToken().equalsIgnoreCase("CONFIG_MOD"))
					configModifiedValue = Long.parseLong(token.nextToken());
				if(token.nextToken().equalsIgnoreCase("CONFIG_SAVED"))
					configSavedValue = Long.parseLong(token.nextToken());
				break;
			}
			else if(field.equals("INTERFACE")){
				rowList.add(parserIfRowData(token,InterfaceType.FW_NAMED_INTERFACE));
				break;
			}
			else if(field.equals("PHYSICALPORT")){
				rowList.add(parserIfRowData(token,InterfaceType.FW_PHYSICALPORT));
				break;
			} 
			else if(field.equals("VLAN")){
				rowList.add(parserIfRowData(token,InterfaceType.FW_VLAN));
				break;
			}
			else if(field.equals("MEM")){
				// Expects MEM|FREE|f|USED|u. Example: FREE 300 and USED 100 give memUsage
				// 100*100/400 = 25.
				if(token.nextToken().equalsIgnoreCase("FREE"))
				memFree =Long.parseLong(token.nextToken());
				if(token.nextToken().equalsIgnoreCase("USED"))
				memUsed = Long.parseLong(token.nextToken());
				if(memFree!=-1)
				memUsage = (int)(memUsed * 100/(memFree+memUsed));
			}
			else if(field.equals("CPU")){
				cpuUsage = Integer.parseInt(token.nextToken());
			}			
			else if(field.equals("CPUCORES")){
				// CPUCORES continues rather than breaking, so the token after the core count is
				// read as a new field on the same line.
				cpuCores = Integer.parseInt(token.nextToken());
				if(cpuCores > 1){
					coreUsage = new int[cpuCores];	
				}
				continue;
			}
			else if(field.equals("CONN")){
				// Layout is CONN|label|current|label|max; the label tokens are read and discarded,
				// so only their positions matter. XLATE below follows the same layout.
				token.nextToken();
				conns = Long.parseLong(token.nextToken());
				token.nextToken();
				maxConns = Long.parseLong(token.nextToken());
			}
			else if(field.equals("XLATE")){
				token.nextToken();
				xlates = Long.parseLong(token.nextToken());
				token.nextToken();
				maxXlates = Long.parseLong(token.nextToken());
			}
			else if(field.equals("FOVER")){
				// The token after FOVER is consumed here even when it is not NOT_CONFIGURED, and
				// in that case it is discarded.
				if(token.nextToken().equalsIgnoreCase("NOT_CONFIGURED")){
					failoverStatus = "Not Configured";
				}
				else{
				// Remaining layout: host role, first status value, extra tokens up to OTHER_HOST,
				// then peer role, first peer value and the rest of the line. Extra tokens are
				// joined alternately with ':' and ', '. Example:
				// A|Primary|Active|a|b|c|OTHER_HOST|Secondary|Standby|x|y gives hostRole Primary,
				// failoverStatus Active:a, b:c, peerRole Secondary and peerStatus Standby:x, y.
				hostRole = token.nextToken();
				StringBuilder valueBuffer= new StringBuilder();
				valueBuffer.append(token.nextToken());
				String temp = token.nextToken();
				int i=0;
				// With no OTHER_HOST token this loop runs out of tokens and throws
				// NoSuchElementException.
				while(!temp.equals("OTHER_HOST")){
				i++;
				if(i%2 !=0){
					valueBuffer.append(':');
					valueBuffer.append(temp);
				}
				else{
					valueBuffer.append(", ");
					valueBuffer.append(temp);
				}
				temp = token.nextToken();
				}
				valueBuffer.trimToSize();
				failoverStatus = valueBuffer.toString();
				peerRole = token.nextToken();
				StringBuilder valueBuffer2= new StringBuilder();
				valueBuffer2.append(token.nextToken());
				i=0;
				// Peer tokens are joined in the same alternating way, but up to the end of the
				// line.
				while(token.hasMoreTokens()){
				i++;
				if(i%2 ==1){
					valueBuffer2.append(':');
					valueBuffer2.append(token.nextToken());
				}
				else{
					valueBuffer2.append(", ");
					valueBuffer2.append(token.nextToken());
				}
				}
				peerStatus = valueBuffer2.toString();
				}
			}
			else if(field.equals("PERFMON")){
				// Expects PERFMON|XLATES|x|CONNECTIONS|c.
				if(token.nextToken().equalsIgnoreCase("XLATES")){
					xlationRate = Long.parseLong(token.nextToken());
				}
				if(token.nextToken().equalsIgnoreCase("CONNECTIONS")){
				connRate= Long.parseLong(token.nextToken());
				}
			}
			else if(field.equals("VERSION")){
				// The second token after VERSION becomes swVersion; the first is discarded.
				token.nextToken();
				swVersion = token.nextToken();
			}
			else{
				// Unknown tokens are skipped one at a time, so a recognised record name later on
				// the line can still be handled.
				logger.debug(clazz, "Unsupported token:" + field + ". Ignored.");
				continue;
			}
			// Every handled record other than CPUCORES ends here, so at most one such record is
			// read per line.
			break;
		}
	}

	/**
	 * Reads one interface line, from the token after its type keyword, into a row map. Name, admin
	 * status, line status and an optional IP come first. Later fields are found by skipping
	 * label/value pairs until a wanted label (IBC, IPC, DPC, RB, CRC, COLL) appears, then reading
	 * values by position. Running out of tokens, or any other exception, is logged and ends
	 * parsing early, and the partial row is returned.
	 */
	protected HashMap<String,Serializable> parserIfRowData(StringTokenizer rowData, InterfaceType ifType){

		HashMap<String,Serializable> row = new HashMap<String,Serializable>();
		row.put("IF_TYPE", ifType);
		try{
			String ifName = rowData.nextToken();
			row.put("IF_NAME",ifName);
			row.put("FW_IF_ADMIN_STATUS", rowData.nextToken());
			row.put("FW_IF_LINE_STATUS", rowData.nextToken());
			
			// After IP, a token equal to MASK means no address was given, so the row records Not
			// Available.
			if(rowData.nextToken().equalsIgnoreCase("IP")){
				String token = rowData.nextToken();
				if(!token.equalsIgnoreCase("MASK"))
				row.put("IF_IP_ADDR", token);
				else
					row.put("IF_IP_ADDR", "Not Available");
			}
			
			// Each pass reads a label and discards its paired value, which relies on strict
			// label/value alternation from here on.
			while(!rowData.nextToken().equalsIgnoreCase("IBC")){
				rowData.nextToken();
			}
			// The IBC value is input bytes; the label after it is skipped and the next value is
			// output bytes.
			Long inputByteCount = Long.valueOf(rowData.nextToken());
				row.put("FW_IF_INPUT_BYTE_COUNT", inputByteCount);
				rowData.nextToken();
				
			Long outputByteCount = Long.valueOf(rowData.nextToken());
			row.put("FW_IF_OUTPUT_BYTE_COUNT", outputByteCount);
			
			
			while(!rowData.nextToken().equalsIgnoreCase("IPC")){
				rowData.nextToken();
			}
			long inputPktCount = Long.parseLong(rowData.nextToken());
			row.put("IF_PKTS_ALLOWED", inputPktCount);
			rowData.nextToken();
			long outputPktCount = Long.parseLong(rowData.nextToken());
			
			long avgPktSize = 0;
			
			// Guards the division. For example, 3000+1000 bytes over 30+10 packets gives an
			// average size of 100; integer division truncates.
			if(inputPktCount > 0 || outputPktCount > 0 ){
				avgPktSize = (inputByteCount+outputByteCount)/(inputPktCount+outputPktCount);
			}
			row.put("IF_AVG_PKT_SIZE", avgPktSize);
			  
			
			while(!rowData.nextToken().equalsIgnoreCase("DPC")){
				rowData.nextToken();
			}
			
			Long dropPkts =Long.parseLong(rowData.nextToken());
			row.put("FW_IF_DROPPED_PKTS", dropPkts);
			// Drop counts and throughput feed the instance-wide totals reported as FW_DROPPED_PKTS
			// and FW_THROUGHPUT.
			totalDroppedPkts = totalDroppedPkts+ dropPkts;
			rowData.nextToken();
			long inboundRate = Long.parseLong(rowData.nextToken());
			rowData.nextToken();
			long outboundRate = Long.parseLong(rowData.nextToken());
			// Example: an inbound rate of 500 and an outbound rate of 700 give 1200 for this row.
			long ifThroughput= inboundRate+outboundRate; 
			row.put("FW_IF_THROUGHPUT",ifThroughput);
			
			totalThroughput = totalThroughput +ifThroughput;
				
			rowData.nextToken();
			long inboundPacketRate = Long.parseLong(rowData.nextToken());
			row.put("IF_INPUT_PKT_RATE", inboundPacketRate);
			rowData.nextToken();
			long outboundPacketRate = Long.parseLong(rowData.nextToken());
			row.put("IF_OUTPUT_PKT_RATE", outboundPacketRate);
			
			while(!rowData.nextToken().equalsIgnoreCase("RB")){
				rowData.nextToken();
			}
			long broadcast = Long.parseLong(rowData.nextToken());
			while(!rowData.nextToken().equalsIgnoreCase("CRC")){
				rowData.nextToken();
			}
			long crc = Long.parseLong(rowData.nextToken());
			rowData.nextToken();
			long frm = Long.parseLong(rowData.nextToken());
			rowData.nextToken();
			long overRun = Long.parseLong(rowData.nextToken());
			rowData.nextToken();
			long underRun = Long.parseLong(rowData.nextToken());
			while(!rowData.nextToken().equalsIgnoreCase("COLL")){
				rowData.nextToken();
			}
			long collision = Long.parseLong(rowData.nextToken());
			rowData.nextToken();
			long lateCollision = Long.parseLong(rowData.nextToken());
			
			// The error counters go into the row only after all of them are read, so a line cut
			// short before this point leaves every one of them absent.
			row.put("Broadcast", broadcast);
			row.put("CRC", crc);
			row.put("Frame",frm);
			row.put("Overrun",overRun);
			row.put("Underrun",underRun);
			row.put("Collision",collision);
			row.put("Late_Collision",lateCollision);
		}
		catch (NoSuchElementException e) {
			// The partial row is still returned, and the caller adds it to rowList.
			logger.warn(clazz, "HPM data parsing terminated earlier than expected for IF type ",ifType,null);
		}
		catch (Exception e) {
			logger.error(clazz, e.getClass().getName()+" while processing interface data: "+e.getMessage());
		}

		logger.debug(clazz, row.toString());
		return row;
	}

/**
 * check the configuration modified against the last health value object
 * @return boolean
 */	
 protected boolean getConfigModifiedStatus(){
	 boolean configModified =false;
	 
	 // True only when a previous health object exists and its stored config-modified value differs
	 // from the one just parsed, for example 5 before and 7 now. With no previous object the
	 // result is false.
	 if(lastHealthVO != null && lastHealthVO.getConfigModValue()!=configModifiedValue)
		 configModified=true;
	 
	 return configModified;
	
 }

	protected RYGStatus getDeviceHealthStatus(){
		// Builds rule beans for CPU usage, memory usage and the interface list derived from
		// rowList, each under the health key, and returns GREEN.
		ArrayList<FWRuleBean> ruleList = new ArrayList<FWRuleBean>(3);
		FWRuleBean cpuRule = new FWRuleBean();
		cpuRule.setRuleName("CPU Usage");
		cpuRule.setRuleValue(Integer.valueOf(cpuUsage));
		cpuRule.setVoKey(HPMValueObjectKeys.ASA_HEALTH);
		ruleList.add(cpuRule);
		FWRuleBean memRule = new FWRuleBean();
		memRule.setRuleName("Memory Usage");
		memRule.setRuleValue(Integer.valueOf(memUsage));
		memRule.setVoKey(HPMValueObjectKeys.ASA_HEALTH);
		ruleList.add(memRule);
		FWRuleBean ifRule = new FWRuleBean();
		ifRule.setRuleName("Interface Status");
		// The interface table is built from the rows parsed so far, so this must run after the
		// line loop.
		HPMFWIFTable ifTable = new HPMFWIFTable(rowList);
		ifRule.setRuleValue(ifTable.getInterfaces());
		ifRule.setVoKey(HPMValueObjectKeys.ASA_HEALTH);
		ruleList.add(ifRule);
		
		return RYGStatus.GREEN;
	}

	/**
	 * Multi-line dump of the parsed fields, logged at the end of parse(BufferedReader).
	 */
	@Override
	public String toString() {
		String valueList =
						"Health: "+devHealth
						+"\nCPU: "+cpuUsage
						+"\nMEM: "+memUsage
						+"\nMEMFree: "+memFree
						+"\nMEMUsed: "+memUsed
						+"\nSwVer: "+swVersion
						+"\nConns: "+conns
						+"\nXlates: "+xlates
						+"\nMaxConns: "+maxConns
						+"\nMaxXlates: "+maxXlates
						+"\nConnRate: "+connRate
						+"\nXlateRate: "+xlationRate
						+"\nFoverStatus: "+failoverStatus
						+"\nHostRole: "+hostRole
						+"\nPeerRole: "+peerRole
						+"\nPeerStatus: "+peerStatus
						+"\nConfigModValue: "+configModifiedValue
						+"\nTotalThroughput: "+totalThroughput
						+"\nTotalDroppedPkts: "+totalDroppedPkts
						+"\nuptime: "+uptime
						+"\nConfigModifiedValue: "+configModifiedValue
						+"\nConfigSavedValue: "+configSavedValue;
		return valueList;
	}

	/**
	 * @param args
	 */	
	public static void main(String[] args) {
		String file = "C:\\seychelles\\hpm2\\monitor\\server\\src\\test\\resources\\hpm\\asa\\ASDM-Handler.txt";
		// Runs the reader-based parse on a fixed local test file; only a missing file is reported.
		HPMFWDataParser parser = new HPMFWDataParser();
		BufferedReader br = null;
		try {			
			br = new BufferedReader(new FileReader(file));
			parser.parse(br);
		}
		catch(FileNotFoundException notFound){
			System.err.println("File "+file+" not found");
		}
		finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					System.err.println(e.getClass().getName()+" caught: "+e.getMessage());
				}
			}
		}
	}
}
