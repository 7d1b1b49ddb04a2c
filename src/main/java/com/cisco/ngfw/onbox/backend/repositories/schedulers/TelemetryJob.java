/*
 * Scheduled job that sends telemetry to the cloud service. Each run first checks enrollment
 * through the SSE connector and then asks the telemetry reporter to send, updating the job history
 * message at each stage. A connector failure is logged and ends the run as false rather than being
 * thrown. The job asks for three runs to be kept in history.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.services.telemetry.TelemetryReporter;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.models.TelemetryJobHistory;
import com.cisco.ngfw.onbox.models.TelemetrySchedule;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelemetryJob extends NgfwJob<TelemetrySchedule, TelemetryJobHistory> {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final int NUMBER_OF_JOB_TO_STORE_IN_HISTORY = 3;

    @Autowired
    private SseConnector sseConnector;
    @Autowired
    private TelemetryReporter telemetryReporter;

    @Override
    public int getTotalJobsToStoreInHistory() {
        return NUMBER_OF_JOB_TO_STORE_IN_HISTORY;
    }

    @Override
    public boolean run(TelemetrySchedule jobExecution, TelemetryJobHistory jobHistory, JobExecutionContext context) throws JobExecutionException {
        updateJobHistoryMessage("Sending usage information");
        try {
            return sendTelemetry();
        } catch (SseConnectorException e) {
            LOGGER.error("Failed to send telemetry data", e);
            updateJobHistoryMessage(e.getLocalizedMessage());
            return false;
        }
    }

    private boolean sendTelemetry() throws SseConnectorException {
        boolean isEnrolled = sseConnector.getEnrollmentState().isEnrolled();
        // A device that is not enrolled counts as a failed run, not a skipped one, and nothing is
        // sent.
        if (!isEnrolled) {
            LOGGER.error("The device is not enrolled in SSE, but a telemetry job was scheduled.");
            updateJobHistoryMessage("The device is not enrolled for cloud services");
            return false;
        }

        telemetryReporter.sendTelemetry();

        // Written only after the reporter returns, so the success text never appears for a send
        // that threw.
        updateJobHistoryMessage("Sent usage information");
        return true;
    }
}
