package com.cisco.ngfw.onbox.relations;

/**
 * State of the Object with respect its deployment details.
 */
public enum ObjectState {
	
	/** In configuration and not deployed */
	COMMITTED,
	
	/** Deployment for this object is in progress */
	DEPLOYING,
	
	/** Object has been deployed */
	DEPLOYED;
}
