/*
 * Request for an immediate custom intrusion rules file import job, whose history entries are of
 * type JobHistoryCustomRulesFileImport. validateOnly, ruleImportMode, ruleGroups and filename are
 * form fields. fileId stays off JSON.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.FormField;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.enums.RuleImportMode;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;

import javax.validation.constraints.Pattern;

public class CustomRulesFileImportImmediate extends JobExecutionImmediate<JobHistoryCustomRulesFileImport> {

    /**
     * Required in the form. It stays FALSE unless the request sets it.
     */
    @FormField(required = true)
    private Boolean validateOnly = Boolean.FALSE;

    /**
     * There is no default mode; the value stays null unless the form supplies one.
     */
    @FormField
    private RuleImportMode ruleImportMode;

    /**
     * Declared as String for form handling. On output, the custom serializer turns it into an
     * array of group reference objects.
     */
    @FormField(overrideClassName = "java.lang.String")
    private Set<String> ruleGroups;

    /**
     * Semicolons and HTML are rejected in the file name. No length limit applies here.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String filename;

    /**
     * Kept out of JSON, so it is not part of the client-visible request body.
     */
    @JsonIgnore
    private String fileId;

    @Override
    public String getJobName() {
        // Fixed display name used for every job of this type.
        return "Custom Intrusion Rules File Import";
    }

    @Override
    public Class<JobHistoryCustomRulesFileImport> getJobHistoryEntityClass() {
        return JobHistoryCustomRulesFileImport.class;
    }

    public RuleImportMode getRuleImportMode() {
        return ruleImportMode;
    }

    public void setRuleImportMode(RuleImportMode ruleImportMode) {
        this.ruleImportMode = ruleImportMode;
    }

    public Boolean getValidateOnly() {
        return validateOnly;
    }

    public void setValidateOnly(Boolean validateOnly) {
        this.validateOnly = validateOnly;
    }

    public Set<String> getRuleGroups() {
        return ruleGroups;
    }

    public void setRuleGroups(Set<String> ruleGroups) {
        this.ruleGroups = ruleGroups;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
