/*
 * One entry of an IP prefix list: an action, a sequence number, an address string and two optional
 * prefix lengths. The entry is checked by Bean Validation, including through the @Valid cascade on
 * IPPrefixListBase.entries.
 */
package com.cisco.ngfw.onbox.models.ipprefix;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

public class IPPrefixEntry extends NestedEntity {

    @NotNull(message = "VAL.nullValue")
    private EntryAction action = EntryAction.PERMIT;

    @NotNull(message = "VAL.nullValue")
    @Range(min = 1L, max = 4294967294L, message = "VAL.invalidRange")
    private Long sequence;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NotEmpty(message = "VAL.nullValue")
    private String ipAddress;

    /**
     * Neither prefix length has a range or ordering check in this class, so a minimum above the
     * maximum is accepted here.
     */
    private Integer minPrefixLength;

    private Integer maxPrefixLength;

    public EntryAction getAction() {
        return action;
    }

    public void setAction(EntryAction action) {
        this.action = action;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getMinPrefixLength() {
        return minPrefixLength;
    }

    public void setMinPrefixLength(Integer minPrefixLength) {
        this.minPrefixLength = minPrefixLength;
    }

    public Integer getMaxPrefixLength() {
        return maxPrefixLength;
    }

    public void setMaxPrefixLength(Integer maxPrefixLength) {
        this.maxPrefixLength = maxPrefixLength;
    }

}
