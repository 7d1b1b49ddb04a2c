/*
 * Job history base for licensing jobs that swaps one raw communication error status for a message
 * built from the LICENSE_REGISTRATION.failedToConnect key.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

public class LicenseJobHistory extends JobHistoryEntity {

    @Override
    public String getStatusMessage() {
        String status = super.getStatusMessage();
        // Exact, null-safe match; any other status, including null, is returned unchanged.
        if (null != status && status.equals("Communication send error.")) {
            status = new MessageData("LICENSE_REGISTRATION.failedToConnect").getMessage();
        }
        return status;
    }

}
