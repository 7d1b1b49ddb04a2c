/*
 * Configuration entity holding the VDB's version details and related revisions as strings, read
 * and written through plain getters and setters. Every string field carries the same two
 * annotations: a pattern that rejects any value containing a semicolon, and an NgfwSafeHtml check
 * with whitelist type NONE. The entity's name is not stored separately but read from the current
 * version.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruption;

import javax.validation.constraints.Pattern;

public class VDBVersion extends ConfigEntity implements TrafficInterruption, ExternalData {

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String lastSuccessVDBDate;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String vdbCurrentVersion;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String vdbCurrentBuild;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String vdbReleaseDate;

    /**
     * Defaults to an empty string rather than null, unlike the four fields above; navlRevision
     * below does the same.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String appIDRevision = "";

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String navlRevision = "";

    public String getLastSuccessVDBDate() {
        return lastSuccessVDBDate;
    }

    public void setLastSuccessVDBDate(String lastSuccessVDBDate) {
        this.lastSuccessVDBDate = lastSuccessVDBDate;
    }

    public String getVdbCurrentVersion() {
        return vdbCurrentVersion;
    }

    public void setVdbCurrentVersion(String vdbCurrentVersion) {
        this.vdbCurrentVersion = vdbCurrentVersion;
    }

    public String getVdbCurrentBuild() {
        return vdbCurrentBuild;
    }

    /**
     * Unlike the other setters, this one stores null as "0", so the build is never null after this
     * call.
     */
    public void setVdbCurrentBuild(String vdbCurrentBuild) {
        if (vdbCurrentBuild != null)
            this.vdbCurrentBuild = vdbCurrentBuild;
        else
            this.vdbCurrentBuild = "0";
    }

    public String getVdbReleaseDate() {
        return vdbReleaseDate;
    }

    public void setVdbReleaseDate(String vdbReleaseDate) {
        this.vdbReleaseDate = vdbReleaseDate;
    }

    public String getAppIDRevision() {
        return appIDRevision;
    }

    public void setAppIDRevision(String appIDRevision) {
        this.appIDRevision = appIDRevision;
    }

    public String getNavlRevision() {
        return navlRevision;
    }

    public void setNavlRevision(String navlRevision) {
        this.navlRevision = navlRevision;
    }

    /**
     * Returns the current version, so the name changes whenever setVdbCurrentVersion does; the
     * annotations here run the same checks on the name as on the fields.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return vdbCurrentVersion;
    }

}
