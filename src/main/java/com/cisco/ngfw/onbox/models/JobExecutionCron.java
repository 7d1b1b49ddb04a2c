/*
 * Adds a run-time string to a job execution and extends toString, equals and hashCode to cover it.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class JobExecutionCron<S extends JobHistoryEntity> extends JobExecution<S> {
    private static final int MAX_CRON_LENGTH = 200;

    /**
     * Validation caps the value at 200 characters and rejects semicolons and any HTML.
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
        // Escaping keeps markup in the stored value from reaching the output as is, e.g. "<"
        // prints as "&lt;".
        msg += " runTimes: " + StringEscapeUtils.escapeHtml4(runTimes);
        return msg;
    }

    @Override
    public boolean equals(Object o) {
        // Tested before delegating to super.equals, so a plain JobExecution or null yields false.
        if (!(o instanceof JobExecutionCron)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        // Check whether the base class fields match
        if (!super.equals(o)) {
            return false;
        }

        JobExecutionCron rhs = (JobExecutionCron) o;
        if (null != this.runTimes) {
            return (this.runTimes.equals(rhs.getRunTimes()));
        } else {
            if (null != rhs.getRunTimes()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only runTimes; equal objects share runTimes, so their hashes still match.
        return runTimes != null ? runTimes.hashCode() : 0;
    }

}
