/*
 * Turns a list of per-user key/value maps, one map per remote access VPN session, into
 * HPMVPNRAUserData rows stamped with the device ID and poll time, and keeps them in one list. The
 * row-building constructor does all the work, while the short constructor leaves the list empty.
 * getRAUserTableRows hands back that same list, and toString prints each row inside a key/value
 * wrapper.
 */
package com.cisco.smx.reporting.monitor.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds details about all Remote Access VPN Users on the device.
 */
public class HPMVPNRAUsersTable extends HPMVPNData{

	private static final long serialVersionUID = -291935163931953652L;
	
	private static Logger logger = LoggerFactory.getLogger(HPMVPNRAUsersTable.class);
	
	//This collection will hold details of each user.
	private Collection<HPMDataIf> remoteAccessUsers = new ArrayList<HPMDataIf>();
	
	public HPMVPNRAUsersTable(long devID, long pollTimeStamp, HPMValueObjectKeys key) {
		super(devID, pollTimeStamp, key);
	}

	/**
	 * Each map's String values are copied by fixed key names onto one new row object. A key absent
	 * from a map leaves that field null, and a value that is not a String makes its cast throw.
	 * Rows keep the order of the input list.
	 */
	public HPMVPNRAUsersTable(long devID, long pollTimeStamp, HPMValueObjectKeys key, ArrayList<HashMap<String, Serializable>> raUsersTable) {
		super(devID, pollTimeStamp, key);
		if (raUsersTable != null) {
			for (HashMap<String, Serializable> row :raUsersTable){
				HPMVPNRAUserData raUserData = new HPMVPNRAUserData(devID, pollTimeStamp, HPMValueObjectKeys.RA_USERS_TABLE_ROW);
				raUserData.setUserName((String) row.get("RA_USER_NAME"));
				raUserData.setSessionID((String) row.get("RA_USER_SESSION_ID"));
				raUserData.setUserGroupPolicy((String) row.get("RA_USER_GROUP_POLICY"));
				raUserData.setAssignedIP((String) row.get("RA_USER_ASSIGNED_IP"));
				raUserData.setPublicIP((String) row.get("RA_USER_PUBLIC_IP"));
				raUserData.setConnInitTime((String) row.get("RA_USER_LOGIN_TIME"));
				raUserData.setConnDuration((String) row.get("RA_USER_SESSION_DURATION"));
				raUserData.setEncrMethod((String) row.get("RA_USER_ENCRYPTION"));
				raUserData.setEndpointOS((String) row.get("RA_USER_EP_OS"));
				raUserData.setAuthMethod((String) row.get("RA_USER_AUTH_METHOD"));
				raUserData.setThroughput((String) row.get("RA_USER_THROUGHPUT"));
				raUserData.setTunnelType((String) row.get("RA_USER_TUNNEL_TYPE"));
				raUserData.setVpnClientVerion((String) row.get("RA_USER_CLIENT_VERSION"));
				
				addRAUserDataToList(raUserData);
			}
		} else {
			// A null table is only logged, which leaves the object with an empty row list.
			logger.debug(this.getClass().getName(), "RA User Table value object is null. There may be no RA VPN Users on the device or CLI execution failed.");
		}
	}
	
	private void addRAUserDataToList(HPMVPNRAUserData raUser) {
		remoteAccessUsers.add(raUser);
	}
	
	/**
	 * Method to get all rows of the Remote Access Users table.
	 * @return ArrayList<HPMDataIf> the list containing all the rows of the Users table, 
	 * where each row is represented in the data object HPMVPNRAUserData
	 */
	public ArrayList<HPMDataIf> getRAUserTableRows() {
		// Returns the backing list itself, not a copy, so a caller that adds or removes rows
		// changes this table. The cast holds because the private field is only ever assigned an
		// ArrayList.
		return (ArrayList<HPMDataIf>) this.remoteAccessUsers; 
	}
	
	@Override
	public String toString() {
		StringBuffer RAUserDetails = new StringBuffer();
		RAUserDetails.append("Value Object: [ Key = "+getKey()+" , Value = [ Users = ");
		int count = 1;
		for (HPMDataIf raUser : this.remoteAccessUsers) {
			// The constructor only ever adds HPMVPNRAUserData rows, and this cast relies on that.
			HPMVPNRAUserData ra = (HPMVPNRAUserData) raUser;
			RAUserDetails.append("[ "+ra+" ], \n");
			count++;
		}
		// Each row is followed by a comma and a newline before this closing bracket, so two users
		// give "Users = [ a ], " then "[ b ], " then " ] ".
		RAUserDetails.append(" ] ");
		return RAUserDetails.toString();
		
	}
}
