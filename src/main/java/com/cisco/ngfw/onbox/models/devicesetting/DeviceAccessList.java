/*
 * Abstract graph entity that holds the network objects allowed to reach a device management
 * service. Subclasses build their names from this set, so the set's sorted order decides which
 * name they produce.
 */
package com.cisco.ngfw.onbox.models.devicesetting;

import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.SyncToPerlOnDeployment;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class DeviceAccessList extends ConfigEntity implements SyncToPerlOnDeployment
{
    /**
     * The TreeSet keeps elements in the natural order of NetworkObject, so the same objects always
     * iterate in the same order. The setter stores whatever it is given, including null, and
     * subclasses treat null as an empty set.
     */
    @Valid
    @SupportedNetworkObject(message = "VAL.invalidNetworkSubtypeForManagementAccess")
    private SortedSet<NetworkObject> networkObjects = new TreeSet<>();

    public SortedSet<NetworkObject> getNetworkObjects() {
        return networkObjects;
    }

    public void setNetworkObjects(SortedSet<NetworkObject> networkObjects)
    {
        this.networkObjects = networkObjects;
    }
}
