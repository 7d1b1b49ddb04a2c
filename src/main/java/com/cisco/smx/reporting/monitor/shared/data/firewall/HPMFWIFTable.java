/*
 * Holds a firewall's interface rows as HPMFWIFTableRow objects. The rows are either built from a
 * list of per-interface maps or added later, one at a time or in bulk. getInterfaces returns the
 * same collection that the add methods fill, so rows added after construction are visible to
 * earlier callers.
 */
package com.cisco.smx.reporting.monitor.shared.data.firewall;

import com.cisco.smx.reporting.monitor.shared.data.InterfaceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMFWIFTable implements Serializable {

	private static Logger logger = LoggerFactory.getLogger(HPMFWIFTable.class);
	
	private static final long serialVersionUID = 1L;
	private Collection<HPMFWIFTableRow> interfaces;
	
	/**
	 * Used only to supply the class name to the logger in the counter block of the map
	 * constructor.
	 */
	private Class<HPMFWIFTable> clazz = HPMFWIFTable.class;
	
	//Default constructor
	public HPMFWIFTable(){
		super();
		interfaces = new ArrayList<HPMFWIFTableRow>();
	}
	
	/**
	 * The table must not be null, because it is iterated without a check. Each map is read by
	 * fixed keys, with the interface type expected as an InterfaceType object and the counters as
	 * Long values. A value of another type makes the cast throw and aborts construction.
	 */
	public HPMFWIFTable(ArrayList<HashMap<String, Serializable>> table){
		super();
		interfaces = new ArrayList<HPMFWIFTableRow>();
		
		for(HashMap<String, Serializable> rows: table){
			HPMFWIFTableRow row = new HPMFWIFTableRow();
			
			row.setInterfaceName((String)rows.get("IF_NAME"));
			row.setIfType((InterfaceType)rows.get("IF_TYPE"));
			row.setIfIPAddr((String)rows.get("IF_IP_ADDR"));
			row.setAdminStatus((String)rows.get("FW_IF_ADMIN_STATUS"));
			row.setLineStatus((String)rows.get("FW_IF_LINE_STATUS"));
			row.setThroughput((Long)rows.get("FW_IF_THROUGHPUT"));
			row.setDroppedPackets((Long)rows.get("FW_IF_DROPPED_PKTS"));
			row.setInputByteCount((Long)rows.get("FW_IF_INPUT_BYTE_COUNT"));
			row.setOutputByteCount((Long)rows.get("FW_IF_OUTPUT_BYTE_COUNT"));
			row.setAllowedPkts((Long)rows.get("IF_PKTS_ALLOWED"));
			row.setAvgPktSize((Long)rows.get("IF_AVG_PKT_SIZE"));
			row.setInputPktRate((Long)rows.get("IF_INPUT_PKT_RATE"));
			row.setOutputPktRate((Long)rows.get("IF_OUTPUT_PKT_RATE"));
			
			// The error counters are read inside their own try block, so a bad value here is
			// logged and the row is still added. The counters set before the failing one are kept.
			// For example, if "Collision" holds a String, CRC and Frame are set, but the setters
			// from Collision through Broadcast are never called.
			try {
				row.setCrc((Long) rows.get("CRC"));
				row.setFrame((Long) rows.get("Frame"));
				row.setCollision((Long) rows.get("Collision"));
				row.setLateCollision((Long) rows.get("Late_Collision"));
				row.setOverRun((Long) rows.get("Overrun"));
				row.setUnderRun((Long) rows.get("Underrun"));
				row.setBroadcast((Long) rows.get("Broadcast"));
			} catch (Exception ex) {
				logger.debug(clazz.getName(), "Exception while processing CRC, Frame etc data of interface");
			}
			
			addFwInterface(row);
		}
	}
	
	/**
	 * Method to add the interfaces.
	 * @param interfaces the collection of interfaces of FW.
	 */
	
	public void addFwInterfaceList(Collection<HPMFWIFTableRow> interfaces){
		// Appends every element of the given collection after the existing rows. A null argument
		// throws.
		this.interfaces.addAll(interfaces);
	}
	
	public void addFwInterface(HPMFWIFTableRow fwInterface){
		this.interfaces.add(fwInterface);
	}

	public Collection<HPMFWIFTableRow> getInterfaces() {
		return interfaces;
	}

	@Override
	public String toString() {
		// super.toString() here is Object's, so the text starts with the class name and hash code.
		return super.toString() + "HPMFWIFTable [interfaces=" + interfaces + "]";
	}
	
}
