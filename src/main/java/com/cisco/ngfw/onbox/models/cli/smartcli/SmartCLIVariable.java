/*
 * Extends the template variable with the limits and hints a SmartCLI value is described by: a
 * required flag, numeric bounds, a pattern, allowed values, hint text and a placeholder. The class
 * only stores them; no method here checks a value against them.
 */
package com.cisco.ngfw.onbox.models.cli.smartcli;

import com.cisco.ngfw.onbox.models.cli.VariableBase;

import java.util.List;

/**
 * A variable of a SmartCLI line, with the limits its value must keep.
 *
 */
public class SmartCLIVariable extends VariableBase {

    /**
     * Boxed and starting FALSE, so it reads false rather than null unless null is set explicitly.
     */
    private Boolean required = Boolean.FALSE;

    /**
     * Null until set, unlike required, which has a default; the same holds for maxValue.
     */
    private Long minValue;

    private Long maxValue;

    private String pattern;

    /**
     * Null, not an empty list, until set; stored and returned by reference.
     */
    private List<String> allowedEnumValues;

    private String hintText;

    private String placeholder;

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public List<String> getAllowedEnumValues() {
        return allowedEnumValues;
    }

    public void setAllowedEnumValues(List<String> allowedEnumValues) {
        this.allowedEnumValues = allowedEnumValues;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
