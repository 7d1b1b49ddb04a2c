/*
 * Describes an ICMPv4 service by a required message type and an optional code, taken from the
 * matching enums.
 */
package com.cisco.ngfw.onbox.models;

import javax.validation.constraints.NotNull;

/**
 * The class represents ICMPv4 port object
 *
 */
public class ICMPv4PortObject extends GenericPortObject implements ExportToSqlite{
    
    @NotNull
    private ICMPv4Types icmpv4Type;

    /**
     * This field may stay null. The setters do not compare the code's getICMPv4Type with
     * icmpv4Type, so any pairing is stored as given.
     */
    private ICMPv4Codes icmpv4Code;
    
    public ICMPv4PortObject() { 

    }

    public ICMPv4Codes getIcmpv4Code() { 
        return icmpv4Code; 
    }
    
    public void setIcmpv4Code(ICMPv4Codes icmpv4Code) { 
        this.icmpv4Code = icmpv4Code; 
    }
    
    public ICMPv4Types getIcmpv4Type() { 
        return icmpv4Type; 
    }

    public void setIcmpv4Type(ICMPv4Types icmpv4Type) { 
        this.icmpv4Type = icmpv4Type; 
    }

}
