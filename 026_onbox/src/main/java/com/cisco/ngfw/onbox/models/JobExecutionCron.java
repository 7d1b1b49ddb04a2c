/*
 * Abstract job execution that adds a cron-style run-times string to the schedule type and user it
 * inherits. The string is length-limited and passes the same semicolon and HTML checks. It is
 * HTML-escaped in toString and is part of the equality check.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Base entity for specifying cron schedules.
 *
 */
@NodeEntity
public abstract class JobExecutionCron extends JobExecution {

    private static final int MAX_CRON_LENGTH = 200;

    /**
     * Values over 200 characters fail, and the message carries both the rejected value and the
     * limit.
     */
    @Length(max = MAX_CRON_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String runTimes;

    public String getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(String runTimes) {
        this.runTimes = runTimes;
    }

    @Override
    public String toString() {
        String msg = super.toString();
        msg += " runTimes: " + StringEscapeUtils.escapeHtml4(this.runTimes);

        return msg;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JobExecutionCron)) {
            return false;
        }

        if (obj == this) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else {
            JobExecutionCron rhs = (JobExecutionCron) obj;
            if (null != this.runTimes) {
                return this.runTimes.equals(rhs.getRunTimes());
            } else {
                if (null != rhs.getRunTimes()) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Hashes run times alone; objects that are equal here also share run times, so they still
        // get equal hashes.
        return this.runTimes != null ? this.runTimes.hashCode() : 0;
    }
}
