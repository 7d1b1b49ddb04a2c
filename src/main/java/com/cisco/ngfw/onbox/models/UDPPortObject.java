/*
 * Models a UDP port or port range kept as a string. The string is validated as non-null,
 * port-formatted and free of HTML, and the object answers true to eligibleForLinaOnlyDeployment.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Port;

import javax.validation.constraints.NotNull;

/**
 * The class represents UDP port object
 *
 */
public class UDPPortObject extends GenericPortObject implements ExportToSqlite {

    @NotNull
    @Port
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String port;

    public UDPPortObject() { 
        
    }

    public String getPort() {
        return this.port;
    }

    public void setPort(String portRange) { 
        this.port = portRange; 
    }

    @Override
    public boolean eligibleForLinaOnlyDeployment() {
        return true;
    }
}
