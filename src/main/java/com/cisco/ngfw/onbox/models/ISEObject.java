package com.cisco.ngfw.onbox.models;

/**
 * Model for object which represents ISE.
 */
public class ISEObject extends ConfigEntity {

    /**
     * No-arg constructor.
     */
    public ISEObject() {
    }
}
