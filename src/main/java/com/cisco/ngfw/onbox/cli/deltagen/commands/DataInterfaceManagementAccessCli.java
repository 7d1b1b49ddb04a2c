/*
 * Computes management-access lines for data interfaces by expanding each access setting into one
 * entry per network object, protocol and interface, with bridge groups expanded into their member
 * interfaces. The deploying and deployed expansions are compared as sets. Entries found only in
 * the deploying set become add lines, entries found only in the deployed set become no lines, and
 * shared entries produce nothing. Entry identity comes from the inner line class, which matches on
 * hardware name, network subtype, formatted address and protocol rather than on object identity.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * To build data interface management-access command lines for delta CLI
 *
 */
public class DataInterfaceManagementAccessCli extends
    GenericDeployingObjectCli<DataInterfaceManagementAccess> {

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Referenced entities are resolved on the runtime before the comparison starts.
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        generateDeltaCli(cliLines, deltaCliRuntime);
    }

    public void generateDeltaCli(List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // With nothing deploying, no lines are written at all, even when a deployed object exists.
        if (deployingObject == null) {
            return;
        }

        Set<DataInterfaceManagementAccessLine> deployingObjectCrossProduct= null;
        // On delete the deploying side is treated as empty, so every deployed entry falls through
        // to the removal loop below.
        if (ActionType.DEL.equals(getDeployingAction())) {
            deployingObjectCrossProduct = Collections.emptySet();
        } else {
            deployingObjectCrossProduct = findCrossProduct(deployingObject, true, deltaCliRuntime);
        }

        Set<DataInterfaceManagementAccessLine> deployedObjectCrossProduct = findCrossProduct(deployedObject,
                false, deltaCliRuntime);

        // Matches are removed from the deployed set as they are found, so after this loop it holds
        // only entries to delete. Example: deploying {A, B} and deployed {B, C} add A, drop B from
        // the deployed set and leave C to be removed.
        for (DataInterfaceManagementAccessLine dimaLine : deployingObjectCrossProduct) {
            if (deployedObjectCrossProduct.contains(dimaLine)) {
                deployedObjectCrossProduct.remove(dimaLine);
                continue;
            } else {
                // Entries whose network object is neither NETWORK nor HOST yield null and are
                // skipped, on both the add side and the remove side.
                String cliString = getCliString(dimaLine);
                if (cliString != null) {
                    cliLines.add(new CliLine(0, cliString, CliLine.CommandType.ADD_INTERFACE_REFS));
                }
            }
        }

        // Whatever is remaining in deployedObjectCrossProduct will be for deletion
        for (DataInterfaceManagementAccessLine dimaLine : deployedObjectCrossProduct) {
            String cliString = getCliString(dimaLine);
            if (cliString != null) {
                cliString = String.format("no %s", cliString);
                cliLines.add(new CliLine(0, cliString, CliLine.CommandType.REMOVE_INTERFACE_REFS));
            }
        }
    }

    private String getCliString(DataInterfaceManagementAccessLine dimaLine) {
        String networkValue = null;
        if (dimaLine.networkObject.getSubType() == NetworkObjectType.NETWORK) {
            networkValue = NetworkObjectCli.convertToDecimalNotation(dimaLine.networkObject.getValue());
        } else if (NetworkObjectType.HOST.equals(dimaLine.networkObject.getSubType())) {
            if (dimaLine.isIPv6) {
                networkValue = String.format("%s/128", dimaLine.getFormattedValue());
            } else {
                networkValue = String.format("%s 255.255.255.255", dimaLine.networkObject.getValue());
            }
        }
        if (networkValue != null) {
            // The command uses the interface name, not the hardware name that is used for
            // matching.
            String cliString = String.format("%s %s %s", dimaLine.protocol.getLinaString(), networkValue,
                    dimaLine.addressableNetworkInterface.getName());
            return cliString;
        }
        return null;
    }

    private Set<DataInterfaceManagementAccessLine> findCrossProduct(
            DataInterfaceManagementAccess obj, boolean isForDeploying, DeltaCliRuntime deltaCliRuntime) {

        if (obj == null) {
            return Collections.emptySet();
        }
        // A HashSet relies on the line class's equals and hashCode, so two expansions that share
        // an interface, subtype, address and protocol collapse into one entry.
        Set<DataInterfaceManagementAccessLine> crossProduct = new HashSet<>();
        for (NetworkObject networkObject : obj.getNetworkObjects()) {
            networkObject = deltaCliRuntime.resolveReferencedEntity(networkObject, isForDeploying);
            for (DataInterfaceAccessProtocol protocol : obj.getProtocols()) {
                // The bridge-group check is made on the stored reference. A bridge group then
                // contributes one entry per selected member, each resolved on the same side as the
                // bridge group.
                if (obj.getNetworkInterface() instanceof BridgeGroupInterface) {
                    BridgeGroupInterface bgi = (BridgeGroupInterface) obj.getNetworkInterface();
                    bgi = deltaCliRuntime.resolveReferencedEntity(bgi, isForDeploying);
                    for (InterfaceBase intf : bgi.getSelectedInterfaces()) {
                        intf = deltaCliRuntime.resolveReferencedEntity(intf, isForDeploying);
                        crossProduct.add(new DataInterfaceManagementAccessLine(intf, networkObject,
                                protocol));
                    }
                } else {
                    // Any interface that is not a bridge group must resolve to an InterfaceBase;
                    // otherwise the cast throws a ClassCastException.
                    InterfaceBase intf = (InterfaceBase) deltaCliRuntime.resolveReferencedEntity(
                            obj.getNetworkInterface(), isForDeploying);
                    crossProduct.add(new DataInterfaceManagementAccessLine(intf, networkObject, protocol));
                }
            }
        }
        return crossProduct;
    }

    /**
     * Represents one management-access rule on one physical interface, so that the deploying and
     * deployed expansions can be compared by value.
     */
    private class DataInterfaceManagementAccessLine {
        final AddressableNetworkInterface addressableNetworkInterface;
        final NetworkObject networkObject;
        final DataInterfaceAccessProtocol protocol;
        final boolean isIPv6;

        public DataInterfaceManagementAccessLine(AddressableNetworkInterface addressableNetworkInterface,
                NetworkObject networkObject, DataInterfaceAccessProtocol protocol) {
            this.addressableNetworkInterface = addressableNetworkInterface;
            this.networkObject = networkObject;
            this.protocol = protocol;
            // The IPv6 flag is computed once here and decides both the formatted value and the
            // host mask form.
            isIPv6 = NetworkObjectUtils.isIPV6(networkObject);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || !(obj instanceof DataInterfaceManagementAccessLine)) {
                return false;
            }

            DataInterfaceManagementAccessLine otherObj = (DataInterfaceManagementAccessLine) obj;
            EqualsBuilder equalsBuilder = new EqualsBuilder();
            // Hardware name is compared rather than the display name, so an interface whose name
            // changes while its hardware name stays the same still matches and writes no line.
            equalsBuilder.append(addressableNetworkInterface.getHardwareName(), otherObj.addressableNetworkInterface.getHardwareName());
            equalsBuilder.append(networkObject.getSubType(), otherObj.networkObject.getSubType());
            equalsBuilder.append(getFormattedValue(), otherObj.getFormattedValue());
            equalsBuilder.append(protocol, otherObj.protocol);
            return equalsBuilder.isEquals();
        }

        @Override
        public int hashCode() {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            // Hashes exactly the fields that equals compares, which keeps HashSet lookups
            // consistent with equals.
            hashCodeBuilder.append(addressableNetworkInterface.getHardwareName());
            hashCodeBuilder.append(networkObject.getSubType());
            hashCodeBuilder.append(getFormattedValue());
            hashCodeBuilder.append(protocol);
            return hashCodeBuilder.toHashCode();
        }

        public String getFormattedValue() {
            String ipAddr = networkObject.getValue();
            // IPv6 host addresses are parsed to bytes and printed back as text, so equality uses
            // that rewritten form; all other values are compared as stored.
            if (NetworkObjectType.HOST.equals(networkObject.getSubType()) && isIPv6) {
                return IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(ipAddr));
            }
            return ipAddr;
        }
    }
}
