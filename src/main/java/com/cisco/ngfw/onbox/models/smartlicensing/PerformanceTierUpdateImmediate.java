/*
 * Request to run a performance tier change as an immediate job, naming the requested tier and the
 * one it replaces. It supplies the JobExecutionImmediate base with the job name and with
 * PerformanceTierUpdateJobHistory as the class that records results, whose status text is handled
 * by LicenseJobHistory.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;

import javax.validation.constraints.Pattern;

public class PerformanceTierUpdateImmediate extends JobExecutionImmediate<PerformanceTierUpdateJobHistory> {

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String performanceTier;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String previousTier;

    /**
     * Leaves both tiers null, which the pattern and HTML checks accept.
     */
    public PerformanceTierUpdateImmediate() {

    }

    /**
     * Values are stored as given; validation only applies when the annotations are checked.
     */
    public PerformanceTierUpdateImmediate(String performanceTier, String previousTier) {
        this.performanceTier = performanceTier;
        this.previousTier = previousTier;
    }

    @Override
    public String getJobName() {
        // Builds a new message from a fixed text on every call.
        return new MessageData("Performance Tier Update").getMessage();
    }

    @Override
    public Class<PerformanceTierUpdateJobHistory> getJobHistoryEntityClass() {
        return PerformanceTierUpdateJobHistory.class;
    }

    public String getPerformanceTier() {
        return performanceTier;
    }

    public void setPerformanceTier(String performanceTier) {
        this.performanceTier = performanceTier;
    }

    public String getPreviousTier() {
        return previousTier;
    }

    public void setPreviousTier(String previousTier) {
        this.previousTier = previousTier;
    }

}
