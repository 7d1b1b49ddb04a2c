/*
 * Holds a re-registration status and description, either of which may be null because the
 * constructor checks neither, and derives progress, success and known-error checks from them.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.external.sse.error.ConnectorErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudReRegistrationState {
    private final CloudReRegistrationStatus status;
    private final String description;
    private static final Logger LOGGER =
            LoggerFactory.getLogger("cloudServicesLogger");

    public CloudReRegistrationState(CloudReRegistrationStatus status, String description) {
        this.status = status;
        this.description = description;
    }

    public CloudReRegistrationStatus status() {
        return status;
    }

    public String description() {
        return description;
    }

    public boolean isSuccessful() {
        return status == CloudReRegistrationStatus.SUCCESS;
    }

    /**
     * A null status is neither in progress nor, through the == in isSuccessful, successful.
     */
    public boolean isReRegistrationInProgress() {
        if (status != null) {
            return status == CloudReRegistrationStatus.UNREGISTERING || status == CloudReRegistrationStatus.REGISTERING;
        }
        return false;
    }

    /**
     * Searches the description for each text from ConnectorErrorCode.getReRegistrationErrors().
     * The first hit is logged and returns true; a null description or no hit returns false.
     */
    public boolean reRegistrationErrorExists() {
        if (description != null) {
            String[] reRegistrationErrors = ConnectorErrorCode.getReRegistrationErrors();
            for (String reRegistrationError : reRegistrationErrors) {
                if (description.contains(reRegistrationError)) {
                    LOGGER.info("LTP - Re-registration threw an error message: {}", description);
                    return true;
                }
            }
        }
        return false;
    }
}
