/*
 * Management-access rule that allows one data interface to be reached by a set of network objects
 * over the listed protocols. The interface must pass three custom interface constraints. Its name
 * is not stored but derived from a hash of the interface name, the sorted object names and the
 * protocol strings. Changing any of these therefore changes the name.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

public class DataInterfaceManagementAccess extends ConfigEntity
{
    /**
     * At least one network object is required. The TreeSet order keeps the derived name stable.
     */
    @NotEmpty
    private SortedSet<NetworkObject> networkObjects = new TreeSet<>();

    /**
     * An interface is required and must pass the three custom interface constraints declared here.
     * The setter still accepts null, and getName then uses an empty interface name.
     */
    @NotNull
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "data interface management access")
    @NotECMPZoneInterface
    private AddressableNetworkInterface networkInterface;

    /**
     * Must hold at least one protocol. As a List it keeps insertion order and duplicates, so
     * reordering the protocols changes the derived name.
     */
    @NotNull
    @NotEmpty
    private List<DataInterfaceAccessProtocol> protocols = new ArrayList<>();

    public SortedSet<NetworkObject> getNetworkObjects()
    {
        return networkObjects;
    }

    public void setNetworkObjects(SortedSet<NetworkObject> networkObjects)
    {
        this.networkObjects = networkObjects;
    }

    public AddressableNetworkInterface getNetworkInterface()
    {
        return networkInterface;
    }

    public void setNetworkInterface(AddressableNetworkInterface addressableNetworkInterface)
    {
        this.networkInterface = addressableNetworkInterface;
    }

    public List<DataInterfaceAccessProtocol> getProtocols()
    {
        return protocols;
    }

    public void setProtocols(List<DataInterfaceAccessProtocol> protocols)
    {
        this.protocols = protocols;
    }

    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        // Null fields are replaced with empty values so the name can always be computed. The text
        // has the form "[(ifname(obj1, obj2), (p1, p2))]". For example, interface "inside",
        // objects "net1" and "net2", and one protocol whose getLinaString is "p1" give
        // "[(inside(net1, net2), (p1))]". That text is returned as the decimal value of its
        // String.hashCode, which never contains ';'.
        final StringBuilder sb = new StringBuilder();
        SortedSet<NetworkObject> networkObjects = this.networkObjects == null ? new TreeSet<>() : this.networkObjects;
        List<DataInterfaceAccessProtocol> protocols = this.protocols == null ? new ArrayList<>() : this.protocols;
        String networkInterfaceName = networkInterface == null ? "" : networkInterface.getName();
        sb.append("[(").append(networkInterfaceName).append('(');

        String networkObjectNames = networkObjects.stream().map(NetworkObjectBase::getName).collect(Collectors.joining(", "));
        sb.append(networkObjectNames).append("), (");

        String protocolLinaStrings = protocols.stream().map(DataInterfaceAccessProtocol::getLinaString).collect(Collectors.joining(", "));
        sb.append(protocolLinaStrings).append("))]");

        int hash = sb.toString().hashCode();
        return String.valueOf(hash);
    }
}
