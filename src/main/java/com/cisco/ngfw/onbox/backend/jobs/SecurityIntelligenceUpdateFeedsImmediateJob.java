/*
 * Quartz job bound to the SecurityIntelligenceUpdateFeedsImmediate execution type that runs the
 * shared feed download flow.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobHistorySecurityIntelligenceFeedDownload;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsImmediate;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceUpdateFeedsImmediateJob extends SecurityIntelligenceUpdateFeedsJob<SecurityIntelligenceUpdateFeedsImmediate, JobHistorySecurityIntelligenceFeedDownload> {

    @Override
    public boolean run(SecurityIntelligenceUpdateFeedsImmediate jobExecution,
                          JobHistorySecurityIntelligenceFeedDownload jobHistory, JobExecutionContext context) throws JobExecutionException {
        // The execution, history entity and context are not read; the result is exactly what
        // downloadFeeds reports.
        return downloadFeeds();
    }

}
