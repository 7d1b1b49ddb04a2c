/*
 * Configuration entity that stores a deployed-configuration checksum, when it was last updated,
 * and whether it came from a local deployment or a peer sync. It is marked NotDeployable, and its
 * name is hidden from JSON output.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

public class DeployedConfigChecksum extends ConfigEntity implements NotDeployable {

    /**
     * Uses the same rules as names: no semicolons and no HTML.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
                  message = "VAL.shouldNotContainHTML")
    private String checksum;

    private Long lastUpdatedTimestamp;

    /**
     * Records the source of the last update: a local deployment or a sync from the peer.
     */
    private DeployedConfigChecksumType updatedFrom;

    public DeployedConfigChecksum() {
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(Long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public DeployedConfigChecksumType getUpdatedFrom() {
        return updatedFrom;
    }

    public void setUpdatedFrom(DeployedConfigChecksumType updatedFrom) {
        this.updatedFrom = updatedFrom;
    }

    @Override
    @JsonIgnore
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
                  message = "VAL.shouldNotContainHTML")
    public String getName() {
        return super.getName();
    }
}
