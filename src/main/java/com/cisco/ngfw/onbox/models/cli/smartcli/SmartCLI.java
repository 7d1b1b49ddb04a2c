/*
 * Defines a named CLI template as a validated configuration entity: an ordered list of Line
 * objects plus template name and category text and the systemDefined and singleton flags.
 * Validation covers the fields and the overridden getName, and @Valid on lines carries it into
 * each Line and from there into its variable sets.
 */
package com.cisco.ngfw.onbox.models.cli.smartcli;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.constraintvalidators.SubtypeValidation;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

/**
 * SmartCLI Model. Each CLI template is composed of N lines.
 *
 */
public class SmartCLI extends ConfigEntity {

    @Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Required; one character alone is allowed, otherwise spaces may appear inside but not at the
     * end, so "Allow SSH" passes and "Allow SSH " fails.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectName|${validatedValue}|")
    private String templateName;

    /**
     * Unlike templateName, spaces are not allowed anywhere; "routing.bgp" passes.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    private String templateCategory;

    @Valid
    private List<Line> lines = new ArrayList<>();

    /**
     * Serialized to JSON under the name isSystemDefined rather than systemDefined.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonProperty("isSystemDefined")
    private Boolean systemDefined = Boolean.FALSE;

    @NotNull(message = "VAL.nullValue")
    private Boolean singleton = Boolean.FALSE;

    public String getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(final String templateCategory) {
        this.templateCategory = templateCategory;
    }

    @Override
    @NotBlank(message = "VAL.emptyValue", groups = SubtypeValidation.class)
    @Length(max=128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "\\S+", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() { return name; }

    /**
     * Assigns the inherited field directly; nothing checks the value until validation runs.
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public Boolean getSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(Boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    /**
     * Includes every Line and its variable sets, so the output grows with the template.
     */
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }


    /**
     * Returns the singleton property of the SmartCLI.
     *
     * @return a boolean False is set by default
     */
    public Boolean getSingleton() {
        return this.singleton;
    }

    /**
     * @param singleton The singleton to set.
     */
    public void setSingleton(final Boolean singleton) {
        this.singleton = singleton;
    }

}
