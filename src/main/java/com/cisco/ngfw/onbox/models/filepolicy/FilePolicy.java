/*
 * Model of a file and malware policy that acts as the container of its FileRule objects. A policy
 * is either built from a canned policy, taking that policy's name, description and uuid, or built
 * empty and filled through setters. The contained rules are tracked by head and tail uuids and a
 * count, which callers keep through the setters and the increment and decrement methods. Two uuid
 * sets, hidden from JSON, record which rules bear on a restart or a license.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.cisco.ngfw.onbox.models.enums.CannedFilePolicy;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * File and malware policy: an ordered list of file rules and how archives are inspected.
 */
@EOTypeInfo(eoType = "FilePolicy")
public class FilePolicy extends PolicyBase implements ContainerObject<FileRule>, ExportToSqlite {

    protected static final int MAX_DESCRIPTION_LENGTH = 1024;

    /**
     * The message key carries the rejected value through ${validatedValue} and the limit through
     * {max}, so a 1030-character description reports 1024 as the limit. Null fails NotNull, so a
     * policy without text still needs an empty string.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    protected String description;

    /**
     * Exposed in JSON under the name policyType.
     */
    @JsonProperty("policyType")
    private CannedFilePolicy cannedFilePolicy;

    /**
     * Boxed with a FALSE default, so it reads false until set; the archive and list flags below
     * have no default and read null.
     */
    private Boolean isSystemDefined = Boolean.FALSE;

    private Boolean inspectArchives;

    private Boolean blockEncryptedArchives;

    /**
     * No range constraint applies here; any Integer, null included, is accepted.
     */
    private Integer maxArchiveDepth;

    private Boolean enableCleanList;

    private Boolean enableCustomDetectionList;

    /**
     * Uuids of the rules whose change needs a Snort restart.
     */
    @JsonIgnore
    private Set<String> snortRestartCapableFileRules = new HashSet<>();

    /**
     * Uuids of the rules that need the malware license.
     */
    @JsonIgnore
    private Set<String> malwareLicenseCapableRules = new HashSet<>();

    // Fields for containment relationship with FileRules
    @JsonIgnore
    private String containedHeadUuid = null;
    /**
     * Head and tail uuids and the count are hidden from JSON; head and tail start null and the
     * count 0, the state with no rules.
     */
    @JsonIgnore
    private String containedTailUuid = null;
    @JsonIgnore
    private Integer containedCount = 0;

    /**
     * This overwrites the name and description with the canned values, but unlike the constructor
     * it keeps the existing uuid. A policy that is not canned (null) keeps its own name and
     * description, as when its properties are copied.
     */
    public void setCannedFilePolicy(CannedFilePolicy cannedFilePolicy) {
        this.cannedFilePolicy = cannedFilePolicy;
        if (cannedFilePolicy != null) {
            this.name = cannedFilePolicy.getName();
            this.description = cannedFilePolicy.getDescription();
        }
    }

    public CannedFilePolicy getCannedFilePolicy() {
        return cannedFilePolicy;
    }

    /**
     * This copies the name, description and uuid from the canned policy, so every FilePolicy built
     * from the same canned policy gets the same uuid. A null argument throws a
     * NullPointerException.
     */
    public FilePolicy(CannedFilePolicy cannedFilePolicy) {
        // name and description are fields of the base class, assigned directly here rather than
        // through setters.
        this.name = cannedFilePolicy.getName();
        this.description = cannedFilePolicy.getDescription();
        this.setUuid(cannedFilePolicy.getUuid());
        this.cannedFilePolicy = cannedFilePolicy;
    }

    /**
     * Leaves every field at its default: name and description unset, cannedFilePolicy null,
     * isSystemDefined false and the contained count 0.
     */
    public FilePolicy () {
    }

    /**
     * The name must be non-null and free of semicolons, with no length cap. The description, by
     * contrast, is capped at 1024 characters.
     */
    @Override
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        // The override only returns the field; its effect is to attach the NotNull and Pattern
        // constraints to the getter, where validation reads them.
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    public Boolean getInspectArchives() {
        return inspectArchives;
    }

    public void setInspectArchives(Boolean inspectArchives) {
        this.inspectArchives = inspectArchives;
    }

    public Boolean getBlockEncryptedArchives() {
        return blockEncryptedArchives;
    }

    public void setBlockEncryptedArchives(Boolean blockEncryptedArchives) {
        this.blockEncryptedArchives = blockEncryptedArchives;
    }

    public Integer getMaxArchiveDepth() {
        return maxArchiveDepth;
    }

    public void setMaxArchiveDepth(Integer maxArchiveDepth) {
        this.maxArchiveDepth = maxArchiveDepth;
    }

    public Boolean getEnableCleanList() {
        return enableCleanList;
    }

    public void setEnableCleanList(Boolean enableCleanList) {
        this.enableCleanList = enableCleanList;
    }

    public Boolean getEnableCustomDetectionList() {
        return enableCustomDetectionList;
    }

    public void setEnableCustomDetectionList(Boolean enableCustomDetectionList) {
        this.enableCustomDetectionList = enableCustomDetectionList;
    }

    /**
     * Returns the live set, so callers add and remove rule uuids in place; a setter call replaces
     * it, possibly with null.
     */
    public Set<String> getSnortRestartCapableFileRules() {
        return snortRestartCapableFileRules;
    }

    public void setSnortRestartCapableFileRules(Set<String> snortRestartCapableFileRules) {
        this.snortRestartCapableFileRules = snortRestartCapableFileRules;
    }

    public Set<String> getMalwareLicenseCapableRules() {
        return malwareLicenseCapableRules;
    }

    public void setMalwareLicenseCapableRules(Set<String> malwareLicenseCapableRules) {
        this.malwareLicenseCapableRules = malwareLicenseCapableRules;
    }

    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    public void setContainedHeadUuid(String uuid) {
        containedHeadUuid = uuid;
    }

    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    public void setContainedTailUuid(String uuid) {
        containedTailUuid = uuid;
    }

    public Integer getContainedCount() {
        return containedCount;
    }

    /**
     * A null count is accepted, but incrementContainedCount and decrementContainedCount then throw
     * NullPointerException when they unbox it.
     */
    public void setContainedCount(Integer count) {
        containedCount = count;
    }

    /**
     * Prefix increment unboxes, adds one, stores a new Integer and returns it: a count of 2
     * becomes and returns 3.
     */
    public Integer incrementContainedCount() {
        return ++containedCount;
    }

    /**
     * There is no lower bound: decrementing a count of 0 stores and returns -1.
     */
    public Integer decrementContainedCount() {
        return --containedCount;
    }
}
