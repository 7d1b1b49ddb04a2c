/*
 * Carries the installed VDB version, build, release date, last successful update date and two
 * revision strings, each checked against semicolons and flagged for HTML. Setters store values as
 * given, except the build setter, which turns null into "0". The current version also serves as
 * the entity name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruption;

import javax.validation.constraints.Pattern;

public class VDBVersion extends ConfigEntity implements TrafficInterruption, ExternalData {

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String lastSuccessVDBDate;

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String vdbCurrentVersion;

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String vdbCurrentBuild;

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String vdbReleaseDate;

    /**
     * Starts empty rather than null, so reading it before any set returns "". navlRevision below
     * behaves the same way.
     */
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String appIDRevision = "";

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String navlRevision = "";

    public String getLastSuccessVDBDate() {
        return this.lastSuccessVDBDate;
    }

    public void setLastSuccessVDBDate(String lastSuccessVDBDate) {
        this.lastSuccessVDBDate = lastSuccessVDBDate;
    }

    public String getVdbCurrentVersion() {
        return this.vdbCurrentVersion;
    }

    public void setVdbCurrentVersion(String vdbCurrentVersion) {
        this.vdbCurrentVersion = vdbCurrentVersion;
    }

    public String getVdbCurrentBuild() {
        return this.vdbCurrentBuild;
    }

    /**
     * A null build is stored as "0", so the getter returns null only if this setter has never been
     * called.
     */
    public void setVdbCurrentBuild(String buildNumber) {
        if (buildNumber != null) {
            this.vdbCurrentBuild = buildNumber;
        } else {
            this.vdbCurrentBuild = "0";
        }
    }

    public String getVdbReleaseDate() {
        return this.vdbReleaseDate;
    }

    public void setVdbReleaseDate(String vdbReleaseDate) {
        this.vdbReleaseDate = vdbReleaseDate;
    }

    public String getAppIDRevision() {
        return this.appIDRevision;
    }

    public void setAppIDRevision(String appIDRevision) {
        this.appIDRevision = appIDRevision;
    }

    public String getNavlRevision() {
        return this.navlRevision;
    }

    public void setNavlRevision(String navlRevision) {
        this.navlRevision = navlRevision;
    }

    /**
     * Returns the current VDB version as the name.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    public String getName() {
        // The constraints on this getter check vdbCurrentVersion a second time, under the name
        // property. A null version gives a null name, which the pattern accepts.
        return vdbCurrentVersion;
    }
}
