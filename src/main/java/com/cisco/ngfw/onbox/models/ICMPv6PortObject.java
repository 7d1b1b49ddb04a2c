/*
 * Describes an ICMPv6 service by a required message type and an optional code, taken from the
 * matching enums.
 */
package com.cisco.ngfw.onbox.models;

import javax.validation.constraints.NotNull;

/**
 * The class represents ICMPv6 port object
 *
 */
public class ICMPv6PortObject extends GenericPortObject implements ExportToSqlite {
        
    @NotNull
    private ICMPv6Types icmpv6Type;

    /**
     * This field may stay null. The setters do not check that the code's getICMPv6Type equals
     * icmpv6Type, so mismatched pairs are stored as given.
     */
    private ICMPv6Codes icmpv6Code;
    
    public ICMPv6PortObject() { 

    }
    
    public ICMPv6Types getIcmpv6Type() { 
        return icmpv6Type; 
    }
    
    public void setIcmpv6Type(ICMPv6Types icmpv6Type) { 
        this.icmpv6Type = icmpv6Type; 
    }
    
    public ICMPv6Codes getIcmpv6Code() { 
        return icmpv6Code; 
    }

    public void setIcmpv6Code(ICMPv6Codes icmpv6Code) { 
        this.icmpv6Code = icmpv6Code; 
    }
    
}
