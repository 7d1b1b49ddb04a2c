package com.cisco.ngfw.onbox.models;

/**
 * Job model class for an immediate Security Intelligence feeds update
 */
public class SecurityIntelligenceUpdateFeedsImmediate extends JobExecutionImmediate<JobHistorySecurityIntelligenceFeedDownload> {

    /**
     * A fixed job label with no name part.
     */
    public String getJobName() {
        return "Security Intelligence Feeds update";
    }

	public Class<JobHistorySecurityIntelligenceFeedDownload> getJobHistoryEntityClass() {
		return JobHistorySecurityIntelligenceFeedDownload.class;
	}
}
