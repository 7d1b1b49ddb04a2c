/*
 * Config entity holding a named block of CLI lines, the lines that undo them, a description, a
 * blacklist flag and the variables those lines use. Bean Validation constraints on the fields and
 * on the overridden getName getter check these values when the entity is validated, and @Valid
 * carries validation into each FlexVariable. The lists start empty, and each setter stores the
 * given list as is.
 */
package com.cisco.ngfw.onbox.models.cli.flexconfig;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.hibernate.validator.constraints.Length;

public class FlexConfigObject extends ConfigEntity {

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    private List<String> lines = new ArrayList<>();

    private List<String> negateLines = new ArrayList<>();

    @NotNull
    private Boolean isBlacklisted = Boolean.FALSE;

    @Valid
    private List<FlexVariable> variables = new ArrayList<>();

    /**
     * Constraints sit on the getter so they apply to the inherited name field. The pattern accepts
     * one letter, digit or underscore, or a longer name that starts with one of those and ends
     * with one of those or '.', '+' or '-', with spaces allowed only inside. So "my obj" passes
     * and "my obj " fails.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public List<String> getNegateLines() {
        return negateLines;
    }

    public void setNegateLines(List<String> negateLines) {
        this.negateLines = negateLines;
    }

    public List<FlexVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<FlexVariable> variables) {
        this.variables = variables;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including the line and variable lists.
        return ReflectionToStringBuilder.toString(this);
    }

    public Boolean getIsBlacklisted() {
        return isBlacklisted;
    }

    public void setIsBlacklisted(Boolean blackListed) {
        isBlacklisted = blackListed;
    }
}
