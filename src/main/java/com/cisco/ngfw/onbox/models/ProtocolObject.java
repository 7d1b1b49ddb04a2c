/*
 * Describes a service by IP protocol alone, holding a required ProtocolType and no ports or codes.
 */
package com.cisco.ngfw.onbox.models;

import javax.validation.constraints.NotNull;

/**
 * The class represents port-protocol object
 *
 */
public class ProtocolObject extends GenericPortObject implements ExportToSqlite{
        
    /**
     * Must be set before validation passes; the no-argument constructor leaves it null.
     */
    @NotNull
    private ProtocolType protocol;
    
    public ProtocolObject() { 

    }
    
    public ProtocolType getProtocol() { 
        return protocol; 
    }

    public void setProtocol(ProtocolType protocol) { 
        this.protocol = protocol; 
    }
    
}
