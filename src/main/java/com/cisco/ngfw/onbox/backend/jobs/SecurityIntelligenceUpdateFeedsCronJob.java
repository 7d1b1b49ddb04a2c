/*
 * Quartz job bound to the SecurityIntelligenceUpdateFeedsSchedule execution type that runs the
 * shared feed download flow.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobHistorySecurityIntelligenceFeedDownload;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsSchedule;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceUpdateFeedsCronJob extends SecurityIntelligenceUpdateFeedsJob<SecurityIntelligenceUpdateFeedsSchedule, JobHistorySecurityIntelligenceFeedDownload> {

    @Override
    public boolean run(SecurityIntelligenceUpdateFeedsSchedule jobExecution,
                          JobHistorySecurityIntelligenceFeedDownload jobHistory, JobExecutionContext context) throws JobExecutionException {
        // The execution, history entity and context are not read; the result is exactly what
        // downloadFeeds reports.
        return downloadFeeds();
    }

}
