/*
 * Holds the geolocation database version, its last successful update date and the country code map
 * version as a config entity. Each field is null until set. Each is checked by the same semicolon
 * pattern and HTML flag, which let null through, and setters store values unchanged.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.constraints.Pattern;

public class GeolocationVersion extends ConfigEntity
                                implements NotDeployable, NonUserData {

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String geolocationDbVersion;

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String lastSuccessGeolocationDate;

    /**
     * This version is kept apart from geolocationDbVersion, and nothing here links the two.
     * Updating one leaves the other as it was.
     */
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String countryCodeMapVersion;

    /**
     * Returns the value as stored, including null before any set. Nothing in this class derives an
     * entity name from it.
     */
    public String getGeolocationDbVersion() {
        return this.geolocationDbVersion;
    }

    public void setGeolocationDbVersion(String geolocationDbVersion) {
        this.geolocationDbVersion = geolocationDbVersion;
    }

    public String getLastSuccessGeolocationDate() {
        return lastSuccessGeolocationDate;
    }

    public void setLastSuccessGeolocationDate(String lastSuccessGeolocationDate) {
        this.lastSuccessGeolocationDate = lastSuccessGeolocationDate;
    }

    /**
     * @return The current version of the country code map.
     */
    public String getCountryCodeMapVersion() {
        return this.countryCodeMapVersion;
    }

    /**
     * Update the current version of the country code map.
     *
     * @param countryCodeMapVersion the current version to set for the country code map
     */
    public void setCountryCodeMapVersion(String countryCodeMapVersion) {
        this.countryCodeMapVersion = countryCodeMapVersion;
    }
}
