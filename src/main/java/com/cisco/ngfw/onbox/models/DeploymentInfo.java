/*
 * Management record of the most recent deployment: the checksum and database directory it left
 * behind, plus flags for easy-setup, forced, cache-refresh and Lina-only deployments. The two
 * strings start null and the flags carry fixed defaults until set.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public class DeploymentInfo extends ManagementEntity {

    /**
     * Both string fields are package-visible and reject any semicolon or line break through the
     * pattern constraint; a null value passes the pattern.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String lastDeployedConfigChecksum = null;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String lastDeployDbDirectory = null;

    /**
     * Only this flag starts true, so a new record counts as an easy-setup deployment until
     * cleared; the other four start false.
     */
    private Boolean isEasySetupDeployment = Boolean.TRUE;
    private Boolean forceDeployment = Boolean.FALSE;
    private Boolean requiresCacheRefresh = Boolean.FALSE;
    private Boolean isLinaOnlyDeployment = Boolean.FALSE;
    private Boolean isLinaOnlyHasSnortObjects = Boolean.FALSE;

    public String getLastDeployedConfigChecksum() {
        return lastDeployedConfigChecksum;
    }

    public void setLastDeployedConfigChecksum(String lastDeployedConfigChecksum) {
        this.lastDeployedConfigChecksum = lastDeployedConfigChecksum;
    }

    public Boolean getIsEasySetupDeployment() {
        return isEasySetupDeployment;
    }

    public void setIsEasySetupDeployment(Boolean isEasySetupDeployment) {
        this.isEasySetupDeployment = isEasySetupDeployment;
    }

    public Boolean getForceDeployment() {
        return forceDeployment;
    }

    public void setForceDeployment(Boolean forceDeployment) {
        this.forceDeployment = forceDeployment;
    }

    public Boolean getRequiresCacheRefresh() {
        return requiresCacheRefresh;
    }

    public void setRequiresCacheRefresh(Boolean requiresCacheRefresh) {
        this.requiresCacheRefresh = requiresCacheRefresh;
    }

    public String getLastDeployDbDirectory() {
        return lastDeployDbDirectory;
    }

    public void setLastDeployDbDirectory(String lastDeployDbDirectory) {
        this.lastDeployDbDirectory = lastDeployDbDirectory;
    }

    public Boolean getIsLinaOnlyDeployment() {
        return isLinaOnlyDeployment;
    }

    public void setIsLinaOnlyDeployment(Boolean isLinaOnlyDeployment) {
        this.isLinaOnlyDeployment = isLinaOnlyDeployment;
    }

    /**
     * Unlike the field name, this accessor pair drops the leading "is", so as a bean property it
     * is linaOnlyHasSnortObjects.
     */
    public Boolean getLinaOnlyHasSnortObjects() {
        return isLinaOnlyHasSnortObjects;
    }

    public void setLinaOnlyHasSnortObjects(Boolean linaHasSnortObjects) {
        this.isLinaOnlyHasSnortObjects = linaHasSnortObjects;
    }

}
