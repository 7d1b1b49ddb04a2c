/*
 * Describes one command line of a SmartCLI template as a validated bean: cliLine holds the line
 * text, deployCliLine and negateCliLine hold further texts for the same line, and
 * smartCLIVariableSets hold variable values. Bean Validation checks each field through its
 * annotations, and @Valid on the set list carries those checks into every SmartCLIVariableSet.
 */
package com.cisco.ngfw.onbox.models.cli.smartcli;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.hibernate.validator.constraints.Range;

/**
 * SmartCLI Line. Each line is a command line supporting placeholder variables.
 *
 */
public class Line extends NestedEntity {

    /**
     * Must be non-null and between 0 and 10 inclusive; a new Line starts at 0, and a violation
     * reports VAL.notInRange with both bounds.
     */
    @NotNull
    @Range(min = 0, max = 10, message = "VAL.notInRange|{min}|{max}")
    private Integer level = 0;

    /**
     * Accepts the empty string, or text of spaces, braces, word characters and the characters from
     * + to / (a range, so a comma passes too) that ends in a brace, word character, dot, plus or
     * minus; "interface {ifName}" passes but "shutdown " with a trailing space fails.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^$|^\\w?[ }{\\w\\.+-/]*[}\\w\\.+-]$", message = "VAL.invalidTemplate|${validatedValue}|")
    private String cliLine;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^$|^\\w?[ }{\\w\\.+-/]*[}\\w\\.+-]$", message = "VAL.invalidTemplate|${validatedValue}|")
    private String deployCliLine;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^$|^\\w?[ }{\\w\\.+-/]*[}\\w\\.+-]$", message = "VAL.invalidTemplate|${validatedValue}|")
    private String negateCliLine;

    /**
     * Must be non-null yet may be empty; otherwise it is a single slash followed by word
     * characters, such as "/acl", with no second slash.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(/\\w+)?$", message = "VAL.invalidQualifierText|${validatedValue}|")
    private String parentQualifier;

    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(/\\w+)?$", message = "VAL.invalidQualifierText|${validatedValue}|")
    private String selfQualifier;

    /**
     * Optional; when set it must start with a letter, digit or underscore and continue with those
     * or with dots, plus and minus signs.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName")
    private String branchOn;
    /**
     * Carries no constraints, so null, empty and repeated entries are all accepted.
     */
    private List<String> branchOf;

    @NotNull
    private Boolean required = Boolean.FALSE;

    @NotNull
    private Boolean repeatable = Boolean.TRUE;

    @NotNull
    private Boolean allowDuplicates = Boolean.FALSE;

    /**
     * Represents the default state of the a line.
     * By default the state is disabled.
     */
    @NotNull
    private State defaultState = State.DISABLED;

    public enum State {
        ENABLED, DISABLED
    }

    @Valid
    private List<SmartCLIVariableSet> smartCLIVariableSets = new ArrayList<>();

    public Boolean getRepeatable() {
        return repeatable;
    }

    public void setRepeatable(Boolean repeatable) {
        this.repeatable = repeatable;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getCliLine() {
        return cliLine;
    }

    public void setCliLine(String cliLine) {
        this.cliLine = cliLine;
    }

    public String getNegateCliLine() {
        return negateCliLine;
    }

    public void setNegateCliLine(String negateCliLine) {
        this.negateCliLine = negateCliLine;
    }

    public List<SmartCLIVariableSet> getSmartCLIVariableSets() {
        return smartCLIVariableSets;
    }

    public void setSmartCLIVariableSets(List<SmartCLIVariableSet> smartCLIVariableSets) {
        this.smartCLIVariableSets = smartCLIVariableSets;
    }

    public String getParentQualifier() {
        return parentQualifier;
    }

    public void setParentQualifier(String parentQualifier) {
        this.parentQualifier = parentQualifier;
    }

    public String getSelfQualifier() {
        return selfQualifier;
    }

    public void setSelfQualifier(String selfQualifier) {
        this.selfQualifier = selfQualifier;
    }

    public String getBranchOn() {
        return branchOn;
    }

    public void setBranchOn(String branchOn) {
        this.branchOn = branchOn;
    }

    public List<String> getBranchOf() {
        return branchOf;
    }

    public void setBranchOf(List<String> branchOf) {
        this.branchOf = branchOf;
    }

    public String getDeployCliLine() {
        return deployCliLine;
    }

    public void setDeployCliLine(String deployCliLine) {
        this.deployCliLine = deployCliLine;
    }

    public Boolean getAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(Boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public State getDefaultState() {
        return defaultState;
    }

    public void setDefaultState(final State defaultState) {
        this.defaultState = defaultState;
    }


    /**
     * Prints every field found by reflection in short-prefix style, so the output includes all
     * nested variable sets.
     */
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
