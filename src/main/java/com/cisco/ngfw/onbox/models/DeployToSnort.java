package com.cisco.ngfw.onbox.models;

/**
 * Models implementing this interface are deployed to snort.
 */
public interface DeployToSnort {
    /**
     * Returns true if this model is eligible for only Lina deployment. 
     * 
     * @return true if the above condition is met
     */
    public default boolean eligibleForLinaOnlyDeployment() {
        // Defaults to false, so implementers are not Lina-only unless they override this.
        return false;
    }

}
