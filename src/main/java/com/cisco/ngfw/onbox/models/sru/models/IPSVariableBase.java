/*
 * Abstract base for IPS variables that adds a variable type to ConfigEntity; the subclasses shown
 * override getType with a fixed constant.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * IPS Variable abstract base class
 *
 */
@NodeEntity
public abstract class IPSVariableBase extends ConfigEntity implements Comparable<Object> {
    IPSVariableType type;

    public IPSVariableType getType() {
        return type;
    }

    public void setType(IPSVariableType type) {
        this.type = type;
    }

    /**
     * Appends the entity name after the inherited string form, separated by one space; the 256
     * only presizes the buffer.
     */
    public String toString() {
        StringBuilder result = new StringBuilder(256);
        result.append(super.toString()).append(' ').append(getName());
        return result.toString();
    }
}
