/*
 * Immediate job request to enable the Success Network service, with a fixed job name. Its status
 * is recorded as a SuccessNetworkEnablingJobHistory.
 */
package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

public class SuccessNetworkEnablingImmediate extends JobExecutionImmediate<SuccessNetworkEnablingJobHistory> {

    /**
     * Sets the schedule type in the constructor, so every instance is immediate from the start.
     */
    public SuccessNetworkEnablingImmediate() {
        this.setScheduleType(JobExecutionType.IMMEDIATE);
    }

    /**
     * @inheritDoc
     *
     * @return "Enabling of Success Network"
     */
    @Override
    public String getJobName() {
        return "Enabling of Success Network";
    }

    /**
     * @inheritDoc
     *
     * @return SuccessNetworkEnablingJobHistory.class
     */
    @Override
    public Class getJobHistoryEntityClass() {
        return SuccessNetworkEnablingJobHistory.class;
    }

}
