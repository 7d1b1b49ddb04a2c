/*
 * Adds a feed's download location, an optional checksum location and a checksum value to the
 * shared feed fields. Only feedURL is required; JsonIgnore keeps checksum out of JSON, so API
 * clients neither see nor supply it.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.URL;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Model class for a Security Intelligence Feed object.
 */
@NodeEntity
public abstract class FeedObject extends FeedObjectBase {
    @NotNull
    @URL (message = "VAL.invalidURL")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern.List({
        @Pattern(regexp = "^(http|https).*", message = "VAL.onlyHttpLikeUrlsAreValid"),
        @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    })
    private String feedURL;

    /**
     * Same checks as feedURL, but optional: a null value skips every constraint.
     */
    @URL (message = "VAL.invalidURL")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern.List({
        @Pattern(regexp = "^(http|https).*", message = "VAL.onlyHttpLikeUrlsAreValid"),
        @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    })
    private String checksumURL;

    /**
     * Any text without a semicolon or line break is accepted, and no length limit applies.
     */
    @JsonIgnore
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String checksum;

    public String getFeedURL() {
        return feedURL;
    }

    public void setFeedURL(String feedURL) {
        this.feedURL = feedURL;
    }

    public String getChecksumURL() {
        return checksumURL;
    }

    public void setChecksumURL(String checksumURL) {
        this.checksumURL = checksumURL;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
