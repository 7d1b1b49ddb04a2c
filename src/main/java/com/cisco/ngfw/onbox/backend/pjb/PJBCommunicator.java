package com.cisco.ngfw.onbox.backend.pjb;

/**
 * Interface to PJB communication layer
 * 
 */
public interface PJBCommunicator {
    /**
     * Log into the PJB server.
     *
     * @return true if successful/false on failure
     */
    boolean login();

    /**
     * Log out of PJB server.
     *
     * @return true if successful/false on failure
     */
    boolean logout();

    /**
     * post function call with parameters to PJB
     *     
     * @param functionName the PJB function to call
     * @param functionParameters the function parameters to pass
     * @return JSON string result
     */
    String post(String functionName, String functionParameters);
}
