package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.Pattern;

/**
 * File and malware policy: an ordered list of file rules and how archives are inspected.
 */
public class FilePolicy extends PolicyBase implements ContainerObject<FileRule>, ExportToSqlite {

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    private Boolean isSystemDefined = Boolean.FALSE;

    private Boolean inspectArchives;

    private Boolean blockEncryptedArchives;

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
    @JsonIgnore
    private String containedTailUuid = null;
    @JsonIgnore
    private Integer containedCount = 0;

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

    public void setContainedCount(Integer count) {
        containedCount = count;
    }

    public Integer incrementContainedCount() {
        return ++containedCount;
    }

    public Integer decrementContainedCount() {
        return --containedCount;
    }
}
