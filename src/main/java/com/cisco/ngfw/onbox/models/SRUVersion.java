/*
 * Holds the SRU version, modules version, last successful SRU date, a checksum string and an LSP
 * package name as a config entity, with the SRU version serving as its name. Every field carries
 * the semicolon pattern and HTML flag. Two fields are kept out of JSON: lspPackageName through its
 * field annotation, and modulesVersion through its getter.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

public class SRUVersion extends ConfigEntity
                        implements ExternalData {

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String sruVersion;

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String modulesVersion;

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String lastSuccessSRUDate;

    /**
     * Starts as "" rather than null, so the checksum reads as empty before any set. Its setter
     * stores null unchanged.
     */
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String soMd5Checksum = "";

    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    @JsonIgnore
    private String lspPackageName;

    /**
     * With JsonIgnore on the getter, Jackson drops the whole modulesVersion property. As a result,
     * setModulesVersion is not used when reading JSON input either.
     */
    @JsonIgnore
    public String getModulesVersion() {
        return this.modulesVersion;
    }

    public void setModulesVersion(String modulesVersion) {
        this.modulesVersion = modulesVersion;
    }

    public String getSoMd5Checksum() {
        return this.soMd5Checksum;
    }

    public String getLastSuccessSRUDate() {
        return this.lastSuccessSRUDate;
    }

    public void setLastSuccessSRUDate(String lastSuccessSRUDate) {
        this.lastSuccessSRUDate = lastSuccessSRUDate;
    }

    public String getSruVersion() {
        return this.sruVersion;
    }

    public void setSruVersion(String sruVersion) {
        this.sruVersion = sruVersion;
    }

    public void setSoMd5Checksum(String soMd5Checksum) {
        this.soMd5Checksum = soMd5Checksum;
    }

    public String getLspPackageName() {
        return this.lspPackageName;
    }

    public void setLspPackageName(String lspPackageName) {
        this.lspPackageName = lspPackageName;
    }

    @Override
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    public String getName() {
        // Validating through this getter checks sruVersion again under the name property. A null
        // version gives a null name, which the pattern accepts.
        return sruVersion;
    }
}
