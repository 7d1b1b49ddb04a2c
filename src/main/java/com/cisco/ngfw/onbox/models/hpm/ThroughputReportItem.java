/*
 * Report item giving the throughput of one named interface at the timestamp handed to ReportItem;
 * only the name carries validation.
 */
package com.cisco.ngfw.onbox.models.hpm;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public class ThroughputReportItem extends ReportItem{
    /**
     * No constraint applies, so null or negative values are kept as given.
     */
    Long interfaceThroughput;

    /**
     * Rejects names containing a semicolon or line break and runs the custom HTML check with
     * whitelist NONE; a null name passes both.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    String interfaceName;

    public ThroughputReportItem(Long timestamp, Long interfaceThroughput, String interfaceName) {
        super(timestamp);
        this.interfaceThroughput = interfaceThroughput;
        this.interfaceName = interfaceName;
    }

    public Long getInterfaceThroughput() {
        return interfaceThroughput;
    }

    public void setInterfaceThroughput(Long interfaceThroughput) {
        this.interfaceThroughput = interfaceThroughput;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }
}
