package com.cisco.ngfw.onbox.backend.models.utils;

/**
 *
 * Interface for retrieving the user's name and the authentication object
 * 
 */
public interface AuthenticationWrapper {

	/**
	 * Name of the authenticated user.
	 */
	String getName();

	Object getAuthentication();

}
