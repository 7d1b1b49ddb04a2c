/*
 * Holds metadata for an upgrade file: path, user, upload date, size, file name, type, two version
 * strings and two Boolean flags. All seven string fields share the same HTML check and
 * no-semicolon pattern. None of them is @NotNull, so null values pass validation.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.Pattern;

public class UpgradeFile extends ManagementEntity {

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @JsonIgnore
    private String path;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String user;

    /**
     * Kept as plain text: it is validated only by the shared string rules, and no date parsing or
     * format check happens here.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String uploadDate;

    /**
     * Boxed Long, so the size stays null until setFileSize is called.
     */
    private Long fileSize;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String upgradeFileName;

    /**
     * Serialized under the JSON name upgradeType, while the Java accessors keep the name type.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @JsonProperty("upgradeType")
    private String type;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String updateVersion;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String upgradeFrom;

    /**
     * This flag and rebootRequired are boxed Booleans, so each has three states: true, false, and
     * null when never set.
     */
    private Boolean upgradeCancelOnFailureDefault;

    private Boolean rebootRequired;

    public UpgradeFile() { }

    /**
     * The explicit super() call does the same as the implicit one; every field other than path
     * stays null.
     */
    public UpgradeFile(String path) {
        super();
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public String getUpgradeFrom() {
        return upgradeFrom;
    }

    public void setUpgradeFrom(String upgradeFrom) {
        this.upgradeFrom = upgradeFrom;
    }

    public Boolean getUpgradeCancelOnFailureDefault() {
        return upgradeCancelOnFailureDefault;
    }

    public void setUpgradeCancelOnFailureDefault(Boolean upgradeCancelOnFailureDefault) {
        this.upgradeCancelOnFailureDefault = upgradeCancelOnFailureDefault;
    }

    public Boolean getRebootRequired() {
        return rebootRequired;
    }

    public void setRebootRequired(Boolean rebootRequired) {
        this.rebootRequired = rebootRequired;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getUpgradeFileName() {
        return upgradeFileName;
    }

    public void setUpgradeFileName(String upgradeFileName) {
        this.upgradeFileName = upgradeFileName;
    }

    /**
     * Puts the file name in front of the parent's string form. A missing name prints as "null",
     * giving "UpgradeFile - null " followed by the parent's text.
     */
    @Override
    public String toString() {
        return "UpgradeFile - " + upgradeFileName + " " + super.toString();
    }
}
