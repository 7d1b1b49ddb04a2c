/*
 * Request to run a pull upgrade immediately: it carries the required upgrade URL and an optional
 * name, derives the job name from that name and points job history at PullUpgradeJob.
 */
package com.cisco.ngfw.onbox.models.upgrade;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.URL;

public class PullUpgradeImmediate extends JobExecutionImmediate<PullUpgradeJob>{

    private static final long serialVersionUID = 1L;

    public String getUrl() {
        return url;
    }

    public void setUrl(String remoteURL) {
        this.url = remoteURL;
    }

    @NotEmpty // indicates that the value is required
    @URL // indicates that the value has to be a valid URL
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String url;

    /**
     * Null passes; otherwise up to 128 characters, a letter or digit first, then only letters,
     * digits, '_', '+' or '-', so 'v7_1' passes and '_v7' fails.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /**
     * Null, empty or whitespace-only names give "Pull-Upgrade"; a name of nightly gives
     * "Pull-Upgrade : nightly".
     */
    @Override
    public String getJobName(){
        return (StringUtils.isBlank(name)? "Pull-Upgrade" : ("Pull-Upgrade : " + name));
    }

    @Override
    public Class<PullUpgradeJob> getJobHistoryEntityClass(){
      return PullUpgradeJob.class;
    }

}
