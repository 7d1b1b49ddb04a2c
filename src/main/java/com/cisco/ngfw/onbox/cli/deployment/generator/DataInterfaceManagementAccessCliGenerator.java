/*
 * Computes data-interface management access as a set of lines, one for each network object,
 * protocol and interface. A bridge group is expanded into one line per member interface. The
 * committed side is built from the latest entities and the deployed side from the original ones.
 * Only the difference between the two sides becomes CLI: lines new in committed are added, and
 * lines only in deployed are emitted with a "no " prefix. Create compares against an empty
 * deployed side, and delete against an empty committed side. Line equality normalises IPv6 host
 * values, so the same address written two ways does not cause a remove and re-add.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deltagen.utils.NetworkObjectCliUtils;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * {@link DataInterfaceManagementAccess} CLI generator.
 *
 */
public class DataInterfaceManagementAccessCliGenerator extends ConfigEntityCliGenerator<DataInterfaceManagementAccess> {

    /**
     * With no deployed object the deployed set is empty, so every committed line that has CLI text
     * becomes an add.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(DataInterfaceManagementAccess committedObject,
            DeltaGenContext context) {
        Set<DataInterfaceManagementAccessLine> crossProduct = findCrossProduct(committedObject, true, context);
        return generateDeltaCli(crossProduct, committedObject, null, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DataInterfaceManagementAccess committedObject,
            DataInterfaceManagementAccess deployedObject, DeltaGenContext context) {
        Set<DataInterfaceManagementAccessLine> crossProduct = findCrossProduct(committedObject, true, context);
        return generateDeltaCli(crossProduct, committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(DataInterfaceManagementAccess deployedObject,
            DeltaGenContext context) {
        // Passing an empty set with a null committed object means the add loop never runs, so
        // committedObject.getUuid() is never reached. objectId then falls back to the deployed
        // uuid for the removals.
        return generateDeltaCli(Collections.<DataInterfaceManagementAccessLine>emptySet(),
                null, deployedObject, context);
    }

    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
            V updatedChild, V  originalChild, DeltaGenContext context) {
        return isFirstLevelDependency(affectedMetadata);
    }

    private List<CliCommand> generateDeltaCli(Set<DataInterfaceManagementAccessLine> committedObjectCrossProduct,
            DataInterfaceManagementAccess committedObject, DataInterfaceManagementAccess deployedObject,
            DeltaGenContext context) {
        List<CliCommand> commands = new ArrayList<>();
        String objectId = committedObject != null ? committedObject.getUuid() : deployedObject.getUuid();

        // The deployed side is built from the original entities (false), while the committed side
        // uses the latest ones.
        Set<DataInterfaceManagementAccessLine> deployedObjectCrossProduct =
                findCrossProduct(deployedObject, false, context);
        for (DataInterfaceManagementAccessLine dimaLine: committedObjectCrossProduct) {
            // Lines present on both sides are taken out of the deployed set, so after this loop
            // that set holds only lines to remove. When the deployed object is null the set is the
            // immutable empty set, but contains is then false and remove is never reached.
            if (deployedObjectCrossProduct.contains(dimaLine)) {
                deployedObjectCrossProduct.remove(dimaLine);
                continue;
            }
            // Lines whose network object is neither NETWORK nor HOST have no CLI text and are
            // skipped on both the add and remove sides.
            String cliString = getCliString(dimaLine);
            if (cliString != null) {
                commands.add(
                        CliCommand.newCommand(committedObject.getUuid(),
                                CommandType.ADD_INTERFACE_REFS,
                                cliString));
            }
        }
        // Remove only the delta
        for (DataInterfaceManagementAccessLine dimaLine: deployedObjectCrossProduct) {
            String cliString = getCliString(dimaLine);
            if (cliString != null) {
                cliString = String.format("no %s", cliString);
                commands.add(CliCommand.newCommand(objectId,
                        CommandType.REMOVE_INTERFACE_REFS,
                        cliString));
            }
        }
        return commands;
    }

    private String getCliString(DataInterfaceManagementAccessLine dimaLine) {
        String networkValue = null;
        if (dimaLine.networkObject.getSubType() == NetworkObjectType.NETWORK) {
            networkValue = NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(
                    dimaLine.networkObject.getValue());
        } else if (NetworkObjectType.HOST.equals(dimaLine.networkObject.getSubType())) {
            if (dimaLine.isIPv6) {
                networkValue = String.format("%s/128",  dimaLine.getFormattedValue());
            } else {
                networkValue = String.format("%s 255.255.255.255",  dimaLine.networkObject.getValue());
            }
        }
        if (networkValue != null) {
            return String.format("%s %s %s",
                    dimaLine.protocol.getLinaString(),
                    networkValue,
                    dimaLine.addressableNetworkInterface.getName());
        }
        return null;
    }

    /**
     * Returns an empty set for a null object. Otherwise every entity is re-fetched from the
     * context, latest for committed and original for deployed, so each side reflects its own
     * version. For example, 2 network objects, 2 protocols and a bridge group with 3 members give
     * 12 lines. Duplicates by equals collapse in the HashSet.
     */
    private Set<DataInterfaceManagementAccessLine> findCrossProduct(
            DataInterfaceManagementAccess obj, boolean committed, DeltaGenContext context) {
        if (obj == null) {
            return Collections.emptySet();
        }
        Set<DataInterfaceManagementAccessLine> crossProduct = new HashSet<>();
        for (NetworkObject networkObject : obj.getNetworkObjects()) {
            networkObject = fetchEntity(context, NetworkObject.class, networkObject.getUuid(), committed);
            for (DataInterfaceAccessProtocol protocol : obj.getProtocols()) {
                if (obj.getNetworkInterface() instanceof BridgeGroupInterface) { // BGI case
                    BridgeGroupInterface bgi = (BridgeGroupInterface) obj.getNetworkInterface();
                    bgi = fetchEntity(context, BridgeGroupInterface.class, bgi.getUuid(), committed);
                    for (InterfaceBase intf : bgi.getSelectedInterfaces()) {
                        intf = fetchEntity(context, InterfaceBase.class, intf.getUuid(), committed);
                        // The type recorded is the bridge group's class name, so a member reached
                        // through a bridge group never equals the same interface configured
                        // directly.
                        crossProduct.add(new DataInterfaceManagementAccessLine(intf, networkObject,
                                protocol, bgi.getClass().getSimpleName()));
                    }
                } else { // regular interface
                    InterfaceBase intf = fetchEntity(context, InterfaceBase.class,
                            obj.getNetworkInterface().getUuid(), committed);
                    crossProduct.add(new DataInterfaceManagementAccessLine(intf, networkObject,
                            protocol, intf.getClass().getSimpleName()));
                }
            }
        }
        return crossProduct;
    }

    private <T extends ConfigEntity> T fetchEntity(
            DeltaGenContext context, Class<T> entityClass, String id, boolean latest) {
        // Chooses between the latest and the original version of an entity by the flag, which
        // keeps the committed and deployed sides apart.
        return latest ? context.fetchLatestEntity(entityClass, id)
                : context.fetchOriginalEntity(entityClass, id);
    }

    /**
     * Class responsible to hold a grouping of network object, network interface and a protocol type for
     * processing CLI generation.
     *
     */
    private class DataInterfaceManagementAccessLine {
        /**
         * One access line: an interface, a network object and a protocol, plus the interface type
         * name used in equality. isIPv6 is computed once in the constructor.
         */
        final AddressableNetworkInterface addressableNetworkInterface;
        final NetworkObject networkObject;
        final DataInterfaceAccessProtocol protocol;
        final String interfaceType;
        final boolean isIPv6;

        private DataInterfaceManagementAccessLine(
                AddressableNetworkInterface addressableNetworkInterface,
                NetworkObject networkObject,
                DataInterfaceAccessProtocol protocol,
                String interfaceType) {
            this.addressableNetworkInterface = addressableNetworkInterface;
            this.networkObject = networkObject;
            this.protocol = protocol;
            this.isIPv6 = NetworkObjectUtils.isIPV6(networkObject);
            this.interfaceType = interfaceType;
        }

        /**
         * Equality uses the interface type, the hardware name, the network object's subtype, the
         * normalised value and the protocol. The network object's identity is not compared, so two
         * objects with the same subtype and value are the same line.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DataInterfaceManagementAccessLine)) {
                return false;
            }
            DataInterfaceManagementAccessLine otherObj = (DataInterfaceManagementAccessLine) obj;
            EqualsBuilder equalsBuilder = new EqualsBuilder();
            equalsBuilder.append(interfaceType, otherObj.interfaceType);
            equalsBuilder.append(addressableNetworkInterface.getHardwareName(),
                    otherObj.addressableNetworkInterface.getHardwareName());
            equalsBuilder.append(networkObject.getSubType(), otherObj.networkObject.getSubType());
            equalsBuilder.append(getFormattedValue(), otherObj.getFormattedValue());
            equalsBuilder.append(protocol, otherObj.protocol);
            return equalsBuilder.isEquals();
        }

        /**
         * Built from exactly the fields that equals compares, which HashSet contains and remove in
         * generateDeltaCli depend on.
         */
        @Override
        public int hashCode() {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            hashCodeBuilder.append(interfaceType);
            hashCodeBuilder.append(addressableNetworkInterface.getHardwareName());
            hashCodeBuilder.append(networkObject.getSubType());
            hashCodeBuilder.append(getFormattedValue());
            hashCodeBuilder.append(protocol);
            return hashCodeBuilder.toHashCode();
        }

        /**
         * Get the formatted IPv6 address. If this object is not an IPv6 host, then the raw value will be
         * returned.
         *
         * @return  formatted IPv6 address
         */
        public String getFormattedValue() {
            String ipAddr = networkObject.getValue();
            // Only IPv6 hosts are normalised, by a round trip through bytes, so an address written
            // with and without zero compression yields the same text. Networks and IPv4 hosts are
            // returned raw.
            if (NetworkObjectType.HOST.equals(networkObject.getSubType()) && isIPv6) {
                return IPV6Utils.numericToTextFormat(IPV6Utils.getBytes(ipAddr));
            }
            return ipAddr;
        }
    }
}
