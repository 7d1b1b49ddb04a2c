/*
 * Immediate job request to enroll the device in cloud services, carrying a region, an enrollment
 * token and a required account type. The constructor fixes the schedule type to immediate. The
 * region and token are checked for HTML and semicolons. maskCdoToken hides the token only for
 * security-account enrollment, and the job's status is recorded as a CloudEnrollmentJobHistory.
 */
package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.google.common.annotations.VisibleForTesting;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.Transient;

public class CloudEnrollmentImmediate extends JobExecutionImmediate<CloudEnrollmentJobHistory> {

    /**
     * Public so tests can compare against the exact placeholder that maskCdoToken writes.
     */
    @VisibleForTesting
    public static final String MASKED_CDO_TOKEN = "****";

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String region;

    /** The enrollment token; not persisted in the graph store. */
    @Transient
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String token;

    /**
     * Validation fails if no account type is given, and maskCdoToken also depends on this value.
     */
    @NotNull
    private CloudEnrollment.AccountType accountType;

    public CloudEnrollmentImmediate() {
        this.setScheduleType(JobExecutionType.IMMEDIATE);
    }

    public String getRegion() {
        return this.region;
    }

    public String getToken() {
        return this.token;
    }

    public CloudEnrollment.AccountType getAccountType() {
        return accountType;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAccountType(CloudEnrollment.AccountType accountType) {
        this.accountType = accountType;
    }

    @Override
    public String getJobName() {
        return "Cloud Services";
    }

    @Override
    public Class getJobHistoryEntityClass() {
        return CloudEnrollmentJobHistory.class;
    }

    public void maskCdoToken() {
        // Uses an enum identity check, so a null account type gives false and the token is left as
        // it is.
        boolean isEnrollmentViaCdo = this.getAccountType() == CloudEnrollment.AccountType.SECURITY_ACCOUNT;
        if (isEnrollmentViaCdo) {
            this.setToken(MASKED_CDO_TOKEN);
        }
    }

}
