/*
 * IPS rule classification entity with a priority, an ordinal, a description and a revision. It is
 * marked for SQLite export and as non-user data.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * This class for holding the IPS RuleClassification object.
 */
@EOTypeInfo(eoType = "RuleClassification")
public class IPSRuleClassification extends ConfigEntity implements ExportToSqlite, NonUserData {


    /**
     * Boxed, so priority and ordinal can be null when unset.
     */
    private Integer priority;

    private Integer ordinal;

    /**
     * Description and revision must be present, contain no semicolon or line break, and hold no
     * HTML.
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    @NotNull
    @Pattern(regexp = "^((?!;).)*$")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String revision;

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Overrides the name getter to add not-null and no-semicolon checks; with no message
     * attribute, failures use the default Bean Validation messages.
     */
    @Override
    @NotNull
    @Pattern(regexp = "^((?!;).)*$")
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

}
