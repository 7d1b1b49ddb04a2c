/*
 * Abstract port object that records whether it is system defined, defaulting to false, and reports
 * itself as user editable only when it is not.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;

import org.neo4j.ogm.annotation.NodeEntity;

@EOTypeInfo(eoType = "ServiceObject")
@NodeEntity
public abstract class GenericPortObject extends PortObjectBase {

    private Boolean isSystemDefined = Boolean.FALSE;

    public GenericPortObject() {
    }

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    public Boolean getIsSystemDefined() {
        return this.isSystemDefined;
    }

    @Override
    public boolean userEditable(){
        // Unboxing throws NullPointerException if setIsSystemDefined was given null.
        return !isSystemDefined;
    }
}
