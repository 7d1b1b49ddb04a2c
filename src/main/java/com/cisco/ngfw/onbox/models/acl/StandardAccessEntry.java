/*
 * Describes one standard access list entry: the inherited action applied to a sorted set of
 * network objects.
 */
package com.cisco.ngfw.onbox.models.acl;

import com.cisco.ngfw.onbox.models.NetworkObjectBase;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class StandardAccessEntry extends AccessEntryBase {

    /**
     * Requires a non-null set holding at least one network, so the empty default fails until a
     * network is added.
     */
    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private SortedSet<NetworkObjectBase> networks = new TreeSet<>();

    public SortedSet<NetworkObjectBase> getNetworks() {
	return networks;
    }

    public void setNetworks(SortedSet<NetworkObjectBase> networks) {
	this.networks = networks;
    }
}
