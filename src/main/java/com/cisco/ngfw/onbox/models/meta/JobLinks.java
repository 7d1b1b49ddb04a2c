/*
 * Links model that passes the entity URL to the Links constructor and adds two optional job link
 * strings, one for a registration job and one for a performance-tier update job. Each link must
 * contain no HTML and no semicolon, and is left out of the JSON output while null.
 */
package com.cisco.ngfw.onbox.models.meta;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.validation.constraints.Pattern;

public class JobLinks extends Links {

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String registrationJob;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String performanceTierUpdateJob;

    public JobLinks(final String entityUrl) {
        super(entityUrl);
    }

    public String getRegistrationJob() {
        return this.registrationJob;
    }

    public void setRegistrationJob(final String registrationJob) {
        this.registrationJob = registrationJob;
    }

    public String getPerformanceTierUpdateJob() {
        return this.performanceTierUpdateJob;
    }

    public void setPerformanceTierUpdateJob(final String performanceTierUpdateJob) {
        this.performanceTierUpdateJob = performanceTierUpdateJob;
    }

}
