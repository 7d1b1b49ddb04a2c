package com.cisco.ngfw.onbox.ssp.models;

import java.util.List;

/**
 * Has no ignoreUnknown, so extra keys from SSP can fail deserialization.
 */
public class UserWrapper extends SSPEntity {
    
	private List<AAAUser> aaaUser;

	/**
	 * @return the aaaUser
	 */
	public List<AAAUser> getAaaUser() {
		return aaaUser;
	}

	/**
	 * @param aaaUser the aaaUser to set
	 */
	public void setAaaUser(List<AAAUser> aaaUser) {
		this.aaaUser = aaaUser;
	}
        
}
