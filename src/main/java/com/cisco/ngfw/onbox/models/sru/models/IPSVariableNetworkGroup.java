/*
 * IPS variable holding two sorted sets of network objects, those included and those excluded, and
 * always reporting NETWORK_GROUP as its type.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NonUserData;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 *  * Represents an IPS Variable Network Group
 *   */

public class IPSVariableNetworkGroup extends IPSVariableBase implements NonUserData {

    //  The list of included networks
    private SortedSet<NetworkObjectBase> includedNetworks = new TreeSet<>();

    //  The list of excluded networks
    private SortedSet<NetworkObjectBase> excludedNetworks = new TreeSet<>();

    /**
     * Returns the live set, so changes made by the caller alter this group; the TreeSet orders
     * elements by their own comparison and keeps only one of any that compare equal.
     */
    public SortedSet<NetworkObjectBase> getIncludedNetworks() {
        return includedNetworks;
    }

    public void setIncludedNetworks(
            SortedSet<NetworkObjectBase> includedNetworks) {
        this.includedNetworks = includedNetworks;
    }

    public SortedSet<NetworkObjectBase> getExcludedNetworks() {
        return excludedNetworks;
    }

    public void setExcludedNetworks(
            SortedSet<NetworkObjectBase> excludedNetworks) {
        this.excludedNetworks = excludedNetworks;
    }

    /**
     * The fixed return ignores any type stored through setType, so the reported type cannot drift
     * from the class.
     */
    @Override
    public IPSVariableType getType() {
        return  IPSVariableType.NETWORK_GROUP;
    }
}
