/*
 * Holds the parsed result of failover status output: overall status, this unit's role, the mode, a
 * rejoin flag and per-node details keyed by node id. The string constants are the status and role
 * tokens the parser searches for. The parser fills the fields through the setters, and
 * getThisNodeInfo and getMateNodeInfo look up the node map using the stored ids, so those ids must
 * be set before the lookups.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.HashMap;
import java.util.Map;

public class ShowFailoverOutput extends ParseOutput {

	
	public static final String FAILED = "Failed";
	public static final String ACTIVE = "Active";
	public static final String STANDBY = "Standby";
	public static final String COLD_STANDBY = "Cold Standby";
	public static final String STANDBY_APP_SYNC = "App Sync";
	public static final String STANDBY_APP_SYNC_DONE = "Sync Config";
	public static final String BULK_SYNC = "Bulk Sync";
	public static final String STANDBY_LINA_SYNC_DONE = "Standby Ready";
	public static final String NEGOTIATION = "Negotiation";
	public static final String PRIMARY = "Primary";
	public static final String SECONDARY = "Secondary";
	public static final String ON = "On";
	public static final String STANDALONE = "STAND_ALONE";
	
	/**
	 * These defaults apply when the output lacks the matching line: status "Off", unit Secondary
	 * and mode LEGACY_HA; the rejoin flag starts false.
	 */
	private String failoverStatus = "Off";
	private String failoverUnit = SECONDARY;
	private String failoverMode = "LEGACY_HA";
	private boolean isNodeRejoin = false;
	
	/**
	 * The boxed ids stay null until they are set, and the int getters unbox them, so calling a
	 * getter before its matching setter throws NullPointerException.
	 */
	private Integer thisNodeId;
	private Integer mateNodeId;
	
	/**
	 * Keyed by node id, which the parser assigns as 0 for the primary and 1 for the secondary; a
	 * second put with the same id replaces the earlier entry.
	 */
	private Map<Integer, HaNodeInfo> haNodeInfoMap = new HashMap<Integer, HaNodeInfo>();
	
	public String getFailoverStatus() {
		return failoverStatus;
	}
	public void setFailoverStatus(String failoverStatus) {
		this.failoverStatus = failoverStatus;
	}
	public String getFailoverUnit() {
		return failoverUnit;
	}
	public void setFailoverUnit(String failoverUnit) {
		this.failoverUnit = failoverUnit;
	}
	public String getFailoverMode() {
		return failoverMode;
	}
	public void setFailoverMode(String failoverMode) {
		this.failoverMode = failoverMode;
	}
	public boolean isNodeRejoin() {
		return isNodeRejoin;
	}
	public void setNodeRejoin(boolean isNodeRejoin) {
		this.isNodeRejoin = isNodeRejoin;
	}
	public int getThisNodeId() {
		return thisNodeId;
	}
	public void setThisNodeId(int thisNodeId) {
		this.thisNodeId = thisNodeId;
	}
	public int getMateNodeId() {
		return mateNodeId;
	}
	public void setMateNodeId(int mateNodeId) {
		this.mateNodeId = mateNodeId;
	}
	public void addNodeInfo(Integer nodeId, HaNodeInfo nodeInfo){
		haNodeInfoMap.put(nodeId, nodeInfo);
	}
	public HaNodeInfo getNodeInfo(Integer nodeId){
		return haNodeInfoMap.get(nodeId);
	}
	public HaNodeInfo getThisNodeInfo(){
		return haNodeInfoMap.get(thisNodeId);
	}
	public HaNodeInfo getMateNodeInfo(){
		return haNodeInfoMap.get(mateNodeId);
	}
}
