package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;

/**
 * Operational Entity is used for entities that are used to configure some kind of operational
 * aspect of the system.
 *
 */
public abstract class OperationalEntity extends IdEntity {

    private static final String DEFAULT = "default";

    /**
    * A blank uuid is reported as the default one.
    */
    @Override
    public String getUuid() {
        // A null, empty or whitespace-only uuid reads as "default", so callers always see a
        // non-blank id.
        if (StringUtils.isBlank(super.getUuid()))
        {
            return DEFAULT;
        }
        return super.getUuid();
    }

    /**
     * Hide getRootNodeId method for OperationalEntity.
     */
    @JsonIgnore
    @Override
    public Long getRootNodeId() {
        return super.getRootNodeId();
    }
    /**
     * Hide getVersion method for OperationalEntity.
     */
    @JsonIgnore
    @Override
    public String getVersion() {
        return super.getVersion();
    }
}
