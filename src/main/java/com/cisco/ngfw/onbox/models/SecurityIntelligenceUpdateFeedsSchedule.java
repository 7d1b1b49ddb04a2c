/*
 * Schedules a recurring download job for the security intelligence feeds, with an optional name
 * and description checked by bean validation. The inherited cron machinery calls getJobName for a
 * display label, and calls getJobHistoryEntityClass to learn that each run is recorded as a
 * JobHistorySecurityIntelligenceFeedDownload.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

public class SecurityIntelligenceUpdateFeedsSchedule
        extends JobExecutionCron<JobHistorySecurityIntelligenceFeedDownload> {

    /**
     * The name must start with a letter or digit, and after that may also use underscore, plus and
     * hyphen. For example "feed_1" passes and "_feed" fails. A null name skips these checks.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // A null name prints as the text "null" here. getJobName treats that case differently.
        return "Security Intelligence Feeds update : " + name + " " + super.toString();
    }

    @Override
    public String getJobName() {
        // A blank name (null, empty or only whitespace) gives the bare label. A name such as
        // "daily" gives "Security Intelligence Feeds update : daily".
        return StringUtils.isBlank(this.name) ? "Security Intelligence Feeds update"
                : "Security Intelligence Feeds update : " + this.name;
    }

    @Override
    public Class<JobHistorySecurityIntelligenceFeedDownload> getJobHistoryEntityClass() {
        return JobHistorySecurityIntelligenceFeedDownload.class;
    }
}
