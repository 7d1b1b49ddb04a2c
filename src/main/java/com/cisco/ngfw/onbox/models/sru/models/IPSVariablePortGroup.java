/*
 * IPS variable holding two sorted sets of port objects, those included and those excluded, and
 * always reporting PORT_GROUP as its type.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.PortObjectBase;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 *  * Represents an IPS Variable Port Group
 *   */

public class IPSVariablePortGroup extends IPSVariableBase implements NonUserData {

    //  The list of included ports
    private SortedSet<PortObjectBase> includedPorts = new TreeSet<>();

    //  The list of excluded ports
    private SortedSet<PortObjectBase> excludedPorts = new TreeSet<>();

    /**
     * Returns the live set, so caller changes alter this group; TreeSet ordering and duplicate
     * removal both come from the ports' own comparison.
     */
    public SortedSet<PortObjectBase> getIncludedPorts() {
        return includedPorts;
    }

    public void setIncludedPorts(
            SortedSet<PortObjectBase> includedPorts) {
        this.includedPorts = includedPorts;
    }

    public SortedSet<PortObjectBase> getExcludedPorts() {
        return excludedPorts;
    }

    public void setExcludedPorts(
            SortedSet<PortObjectBase> excludedPorts) {
        this.excludedPorts = excludedPorts;
    }

    /**
     * The constant wins over any value given to setType.
     */
    @Override
    public IPSVariableType getType() {
        return  IPSVariableType.PORT_GROUP;
    }
}
