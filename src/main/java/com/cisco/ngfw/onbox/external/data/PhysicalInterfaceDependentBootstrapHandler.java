package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.models.PhysicalInterface;

/**
 * Interface to be implement by objects which needs information about physical interfaces
 * while doing Bootstrap.
 */
public interface PhysicalInterfaceDependentBootstrapHandler {
    
    /**
     * API to provide the the physical interfaces which can be utilized by implementers of 
     * this interface.
     * 
     * @param physicalInterfaces array of physicalInterface.
     * 
     */
    void updatePhysicalInterfaces(PhysicalInterface[] physicalInterfaces);
}
