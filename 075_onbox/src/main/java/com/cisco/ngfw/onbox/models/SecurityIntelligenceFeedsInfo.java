package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

/**
 * Security intelligence feeds info.
 */
public class SecurityIntelligenceFeedsInfo extends ManagementEntity {

    /**
     * The date is a plain string; validation rejects only semicolons and HTML, not malformed
     * dates.
     */
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String lastFeedsUpdateDate;

    /**
     * JsonIgnore keeps this checksum out of serialized output, so clients never see it, although
     * it is still validated.
     */
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    @JsonIgnore
    private String networkAndUrlFeedsUpdateChecksum;

    /**
     * Hidden from serialized output like the network and URL checksum, and validated the same way.
     */
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    @JsonIgnore
    private String dnsFeedsUpdateChecksum;

    /**
     * @return the lastFeedsUpdateDate
     */
    public String getLastFeedsUpdateDate() {
        return lastFeedsUpdateDate;
    }

    /**
     * @param lastUpdateDate
     *            the lastFeedsUpdateDate to set
     */
    public void setLastFeedsUpdateDate(String lastUpdateDate) {
        this.lastFeedsUpdateDate = lastUpdateDate;
    }

    /**
     * @return Returns the DNS feeds update checksum
     */
    public String getDnsFeedsUpdateChecksum () {
        return this.dnsFeedsUpdateChecksum;
    }

    /**
     * @param checksum the DNS feeds update checksum to set
     */
    public void setDnsFeedsUpdateChecksum (String checksum) {
        this.dnsFeedsUpdateChecksum = checksum;
    }

    /**
     * @return Returns the network and URL feeds update checksum
     */
    public String getNetworkAndUrlFeedsUpdateChecksum () {
        return this.networkAndUrlFeedsUpdateChecksum;
    }

    /**
     * @param checksum the network and URL feeds update checksum to set
     */
    public void setNetworkAndUrlFeedsUpdateChecksum (String checksum) {
        this.networkAndUrlFeedsUpdateChecksum = checksum;
    }

}
