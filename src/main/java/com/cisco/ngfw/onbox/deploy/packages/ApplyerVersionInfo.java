package com.cisco.ngfw.onbox.deploy.packages;

import java.util.Properties;

/**
 * The interface covers the version information entries required for the applyer to do its job.
 */
public interface ApplyerVersionInfo {

    /**
     * Returns the version entries the applyer needs. Each implementation builds a fresh Properties
     * on every call.
     */
    Properties retrieveApplyerVersionInfoEntries();
}
