/*
 * Base model of a named template variable holding a type, a text value with its default, and a
 * referenced configuration entity. All five fields are plain properties; nothing here picks
 * between value, defaultValue and entityValue by variableType, so that choice is left to the code
 * that reads the variable.
 */
package com.cisco.ngfw.onbox.models.cli;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;

/**
 * A named template variable: its type and either a text value or a referenced entity.
 *
 */
public class VariableBase extends NestedEntity {

    private String name;

    private VariableType variableType;

    private String value;

    private String defaultValue;

    /**
     * Stored as given, with no check that variableType suits an entity value.
     */
    private ConfigEntity entityValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VariableType getVariableType() {
        return variableType;
    }

    public void setVariableType(VariableType variableType) {
        this.variableType = variableType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ConfigEntity getEntityValue() {
        return entityValue;
    }

    public void setEntityValue(ConfigEntity entityValue) {
        this.entityValue = entityValue;
    }
}
