/*
 * Runs the scheduled telemetry job. Each execute first records an in-progress status, then checks
 * the cloud enrollment status of the default context. Unless a status other than ENROLLED comes
 * back, it sends telemetry through TelemetryUtils and records whether the send succeeded. The
 * schedule passed to the constructor and the TelemetryJobHistory class are handed to
 * ScheduleHandler, which is told to store three history entries for this job.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.util.telemetry.utils.TelemetryUtils;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.TelemetryJobHistory;
import com.cisco.ngfw.onbox.models.TelemetrySchedule;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TelemetryManager extends ScheduleHandler<TelemetrySchedule, TelemetryJobHistory> {

    private static Logger logger = LoggerFactory.getLogger(TelemetryManager.class);
    private static String DEFAULT = "default";

    @Autowired
    CloudManagementManagerUtils cloudManagementManagerUtils;

    @Autowired
    private TelemetryUtils telemetryUtils;

    public TelemetryManager(TelemetrySchedule schedule) {
        super(schedule, TelemetryJobHistory.class);
    }

    @Override
    protected int getTotalJobsToStoreInHistory() {
        return 3;
    }

    @Override
    protected void execute() {
        logStatusMessage("Sending usage information", JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);

        Hashtable<String, String> contextStatus = cloudManagementManagerUtils.contextStatus(DEFAULT);
        // A null status map does not stop the send; only a returned map whose status is not
        // ENROLLED, including a missing status key, ends the run as FAILED.
        if (null != contextStatus && !"ENROLLED".equals(contextStatus.get("status"))) {
            logStatusMessage("The device is not enrolled for cloud services", JobHistoryEntity.JobHistoryStatus.FAILED);
            return;
        }

        boolean msgSentStatus = telemetryUtils.sendTelemetry();
        if (msgSentStatus) {
            // Success is recorded with IN_PROGRESS status, while the unsent case records FAILED.
            logStatusMessage("Sent usage information", JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        } else {
            logStatusMessage("Usage information was not sent", JobHistoryEntity.JobHistoryStatus.FAILED);
        }
    }

}
