/*
 * Holds the rule-ID bookkeeping for access, tunnel and SSL policy rules. It defines reserved IDs,
 * UUIDs and names for built-in rules, and the numeric bounds of the ID range for each rule kind.
 * It also carries six lists: active rule IDs kept as Long and recycled IDs kept as String. It has
 * no logic of its own beyond what it inherits from ManagementEntity. It exposes each list through
 * a getter and setter that hand out or replace the live list reference.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

public class PolicyRuleIdInfo extends ManagementEntity {

    public static final String DEFAULT_POLICY_RULE_ID_INFO_UUID = "a90d1410-c9dd-11e5-9eea-b1b15ae3d187";


    public static final String CAPTIVE_PORTAL_ACCESS_RULE_UUID = "f0c24051-cb81-11e5-9f17-4544a7754e17";

    public static final String CAPTIVE_PORTAL_ACESS_RULE_NAME = "Active Auth for Identity";

    /**
     * This ID sits one above MAX_ACCESS_RULE_ID (0xFFFFFFF6 = 4294967286), so it falls just
     * outside the access range.
     */
    public static final long CAPTIVE_PORTAL_ACCESS_RULE_ID = 0xfffffff7L; //This is the integer value of 4294967287L
    /**
     * Reserved ID 1 lies far below MIN_ACCESS_RULE_ID, also outside the access range.
     */
    public static final long ACCESS_POLICY_DEFAULT_ACTION_RULE_ID = 1L;
    public static final String ACCESS_POLICY_DEFAULT_ACTION_RULE_UUID = "3216defa-ec70-11e5-aa2b-35fbf11cca7b";
    public static final String ACCESS_POLICY_DEFAULT_ACTION_RULE_NAME = "Default Action";

    /**
     * 0x10000001 is 268435457. MAX_TUNNEL_RULE_ID (0x0FFFFFF6 = 268435446) ends below it, so the
     * tunnel and access ranges do not overlap.
     */
    public static final long MIN_ACCESS_RULE_ID = 0x10000001L;
    /**
     * The L suffix is required here: as an int literal 0xFFFFFFF6 would be negative.
     */
    public static final long MAX_ACCESS_RULE_ID = 0XFFFFFFF6L; // 1111_1111_1111_1111_1111_1111_1111_0110L

    /**
     * 0x200001 is 2097153, and the tunnel range runs from here up to 0x0FFFFFF6.
     */
    public static final long MIN_TUNNEL_RULE_ID = 0x200001L; // 0000_0000_0010_0000_0000_0000_0000_0001L
    public static final long MAX_TUNNEL_RULE_ID = 0x0FFFFFF6L;

    /**
     * The SSL default action takes 999999, one above MAX_SSL_RULE_ID, so it lies outside the 1001
     * to 999998 range.
     */
    public static final long SSL_POLICY_DEFAULT_ACTION_RULE_ID = 999999L;
    public static final String SSL_POLICY_DEFAULT_ACTION_RULE_UUID = "c3751ce1-d8f8-11e6-a1b7-91f07964d342";
    public static final String SSL_POLICY_DEFAULT_ACTION_RULE_NAME = "Default Action";

    public static final long MIN_SSL_RULE_ID = 1001L;
    public static final long MAX_SSL_RULE_ID  = 999998L;

    /**
     * Each list starts empty, so getters return a non-null list unless a setter was given null.
     */
    private List<Long> accessRuleIds = new ArrayList<>();
    /**
     * Recycled IDs are held as String while the active lists hold Long, so values moved between
     * them must be converted.
     */
    private List<String> recycledAccessRuleIds = new ArrayList<>();
    private List<Long> tunnelRuleIds = new ArrayList<>();
    private List<String> recycledTunnelRuleIds = new ArrayList<>();
    private List<String> recycledSSLRuleIds = new ArrayList<>();
    private List<Long> sslRuleIds = new ArrayList<>();
    
    /**
	 * @return the accessRuleIds
	 */
	public List<Long> getAccessRuleIds() {
		// Returns the live list, so callers that add or remove entries change this entity's state.
		return accessRuleIds;
	}

	/**
	 * @param accessRuleIds
	 *            the accessRuleIds to set
	 */
	public void setAccessRuleIds(List<Long> accessRuleIds) {
		// Stores the given reference without copying it, so later changes to the caller's list
		// show through here.
		this.accessRuleIds = accessRuleIds;
	}

	/**
	 * @return the tunnelRuleIds
	 */
	public List<Long> getTunnelRuleIds() {
		return tunnelRuleIds;
	}

	/**
	 * @param tunnelRuleIds
	 *            the tunnelRuleIds to set
	 */
	public void setTunnelRuleIds(List<Long> tunnelRuleIds) {
		this.tunnelRuleIds = tunnelRuleIds;
	}

	/**
	 * @return the recycledAccessRuleIds
	 */
	public List<String> getRecycledAccessRuleIds() {
		return recycledAccessRuleIds;
	}

	/**
	 * @param recycledAccessRuleIds
	 *            the recycledAccessRuleIds to set
	 */
	public void setRecycledAccessRuleIds(List<String> recycledAccessRuleIds) {
		this.recycledAccessRuleIds = recycledAccessRuleIds;
	}

	/**
	 * @return the recycledTunnelRuleIds
	 */
	public List<String> getRecycledTunnelRuleIds() {
		return recycledTunnelRuleIds;
	}

	/**
	 * @return the sslRuleIds
	 */
	public List<Long> getSslRuleIds() {
		return sslRuleIds;
	}

	/**
	 * @param sslRuleIds the sslRuleIds to set
	 */
	public void setSslRuleIds(List<Long> sslRuleIds) {
		this.sslRuleIds = sslRuleIds;
	}

	/**
	 * @param recycledTunnelRuleIds
	 *            the recycledTunnelRuleIds to set
	 */
	public void setRecycledTunnelRuleIds(List<String> recycledTunnelRuleIds) {
		this.recycledTunnelRuleIds = recycledTunnelRuleIds;
	}
	
	/**
	 * @return the recycledSSLRuleIds
	 */
	public List<String> getRecycledSSLRuleIds() {
		return recycledSSLRuleIds;
	}

	/**
	 * @param recycledSSLRuleIds the recycledSSLRuleIds to set
	 */
	public void setRecycledSSLRuleIds(List<String> recycledSSLRuleIds) {
		this.recycledSSLRuleIds = recycledSSLRuleIds;
	}

}
