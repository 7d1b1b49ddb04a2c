/*
 * Builds one HPMVPNS2STunnelData per row of a site-to-site tunnel table. Each row's fields are
 * combined with a local endpoint that is looked up, by the row's remote endpoint, in a separate
 * map. Rows are kept in input order in one list. getTunnelTableRows returns that list directly,
 * and toString prints the rows inside a key/value wrapper.
 */
package com.cisco.smx.reporting.monitor.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds details of all the active Site-to-Site tunnels on the VPN device.
 */
public class HPMVPNS2STunnelsTable extends HPMVPNData {

	private static Logger logger = LoggerFactory.getLogger(HPMVPNS2STunnelsTable.class);
	
	private static final long serialVersionUID = 6770823968473455816L;
	
	private Collection <HPMDataIf> tunnels = new ArrayList<HPMDataIf>();
	
	public HPMVPNS2STunnelsTable(long devID, long pollTimeStamp, HPMValueObjectKeys key) {
		super(devID, pollTimeStamp, key);
		
	}

	/**
	 * Throughput and session ID are parsed from strings, so a missing or non-numeric value in any
	 * row throws out of the constructor and no object is built at all.
	 */
	public HPMVPNS2STunnelsTable(long deviceID, long polledTime, HPMValueObjectKeys key, ArrayList<HashMap<String, Serializable>> table, HashMap<String, Serializable> localEPmap) {
		super(deviceID, polledTime, key);
		
		if (table != null) {
			for (HashMap<String, Serializable> row : table) {
				HPMVPNS2STunnelData tunnel = new HPMVPNS2STunnelData(deviceID, polledTime, HPMValueObjectKeys.S2S_TUNNELS_TABLE_ROW);
				String remoteEP = (String) row.get("S2S_TUNNEL_REMOTE_END_POINT");
				// The local endpoint stays empty when no map is given. It becomes null when a map
				// is given but lacks the remote endpoint, so readers can meet either value. For
				// example, a map {B → A} with remote endpoint C gives null.
				String localEP = "";
				
				if (localEPmap != null) {
					localEP = (String) localEPmap.get(remoteEP);
				} else {
					// Because this check sits inside the loop, a missing map is logged once for
					// every row, not once per table.
					logger.error(this.getClass().getName(), "The Local End point map passed to Site-to-Site Value object creation " +
							"is null");
				}
				
				tunnel.setLocalEndPoint(localEP);
				
				tunnel.setRemoteEndPoint(remoteEP);
				tunnel.setLocalSubnet((String) row.get("S2S_TUNNEL_LOCAL_SUBNET"));
				tunnel.setRemoteSubnet((String) row.get("S2S_TUNNEL_REMOTE_SUBNET"));
				tunnel.setTunnelStartTime((String) row.get("S2S_TUNNEL_START_TIME"));
				tunnel.setTunnelUpTime((String) row.get("S2S_TUNNEL_UPTIME"));
				tunnel.setTunnelEncryption((String) row.get("S2S_TUNNEL_ENCRYPTION"));
				// A throughput string such as "12.5" becomes 12.5. The session ID must be a plain
				// integer, so "7" works but "7.0" throws.
				tunnel.setTunnelThroughput(Double.parseDouble((String) row.get("S2S_TUNNEL_THROUGHPUT")));
				tunnel.setSessionID(Integer.parseInt((String) row.get("S2S_TUNNEL_SESSION_ID")));
				
				addTunnelToList(tunnel);
			}
			
		} else {
			logger.debug(this.getClass().getName(), "Site-to-Site Tunnels table is null. There are no active tunnels on the device or commands failed execute successfully.");
		}
	
	}
	
	
	private void addTunnelToList(HPMVPNS2STunnelData tunnel) {
		this.tunnels.add(tunnel);
	}

	/**
	 * Method to get all the rows of the Site-to-Site Tunnels table.
	 * @return ArrayList<HPMDataIf> the list containing all the rows of the Site-to-Site tunnels table, 
	 * where each row is represented by data object type HPMVPNS2STunnelData.
	 */
	public ArrayList<HPMDataIf> getTunnelTableRows() {
		// Returns the live backing list, not a copy. The cast holds because the field is only ever
		// assigned an ArrayList.
		return (ArrayList<HPMDataIf>) this.tunnels;
	}
	
	@Override
	public String toString() {
		StringBuffer tunnelDetails = new StringBuffer();
		int count = 1;
		tunnelDetails.append("Value Object: [ Key = "+getKey()+" , Value = [ Tunnels = ");
		for (HPMDataIf tunnel : this.tunnels) {
			HPMVPNS2STunnelData td = (HPMVPNS2STunnelData) tunnel;
			tunnelDetails.append("[ "+ td + " ], \n");
			count++;
		}
		return tunnelDetails.toString();
	}
}
