package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;

/**
 * Lookup options for the validation context, chained in the same way as RepositoryParam.
 */
public class ContextParam extends RepositoryParam<ContextParam> {

    /**
     * only applies for full create, not import.
     * specifies if object being updated should be included in current context dictionary. 
     */
    private boolean includeCurrent = false;    
    
    /**
     * specifies if objects marked for delete and modified under this transaction should be ignored. (only applies on validation)
     */
    private boolean ignoreDelete = true;

    public ContextParam includeCurrent(boolean includeCurrent){
        this.includeCurrent = includeCurrent;
        return this;
    }
    public boolean getIncludeCurrent(){
        return includeCurrent;
    }
    /**
     * Named like a builder setter but only reads the value; use setIgnoreDelete to change it.
     */
    public boolean ignoreDelete(){
        return ignoreDelete;
    }
    
    public void setIgnoreDelete(boolean ignoreDelete){
        this.ignoreDelete = ignoreDelete;
    }
}
