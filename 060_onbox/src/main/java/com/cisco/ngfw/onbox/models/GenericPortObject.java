/*
 * Adds a system-defined flag to the leaf port objects and bases editability on it. A new object's
 * flag starts false, so it reports itself as user editable.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * user modifiable PortObject Base Class
 *
 */
@EOTypeInfo(eoType = "ServiceObject")
@NodeEntity
public abstract class GenericPortObject extends PortObjectBase {

    private Boolean isSystemDefined = Boolean.FALSE;

    public void setIsSystemDefined(Boolean isSystemDefined) { 
        this.isSystemDefined = isSystemDefined; 
    }

    public Boolean getIsSystemDefined() { 
        return isSystemDefined; 
    }

    @Override 
    public boolean userEditable() { 
        // Auto-unboxes the flag, so passing null to setIsSystemDefined makes this throw
        // NullPointerException.
        return !isSystemDefined; 
    }

}
