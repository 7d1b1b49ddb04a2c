/*
 * Builds interface models from an interface command and the sub-mode commands under it, editing
 * the shared ConfigDataHolder. construct routes each block by parser tree type. constructInterface
 * creates the interface and registers it: a BridgeGroupInterface when the hardware id starts with
 * "BVI", otherwise an enabled PhysicalInterface. Each sub-mode handler then finds that object
 * again by the hardware name held as the user object of its enclosing InterfaceParser, and changes
 * it in place. Sub-mode blocks therefore depend on the interface block having been constructed
 * first.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeBridgeGroupParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeIPAddressParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeManagementOnlyParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeNameIFParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeShutdownParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.InterfaceParser;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceConstruct implements ModelDataConstructIf<ConfigDataHolder> {
    /**
     * Code compared with the address-source integer at index 1 of an ip address block; a value
     * equal to DHCP switches the interface to DHCP addressing.
     */
    private static final int DHCP = 1;
    private static final int PPPOE = 2;
    /**
     * Case-sensitive prefix marking bridge group hardware ids, so "BVI1" becomes a bridge group
     * and "bvi1" a physical interface.
     */
    private final String BRIDGEGROUPINTERFACE = "BVI";
    private static Logger logger = LoggerFactory.getLogger(InterfaceConstruct.class);

    @SuppressWarnings("unchecked")
    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelConstructError {
        ParserRuntime<ConfigDataHolder> runtime = (ParserRuntime<ConfigDataHolder>)parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder =  runtime.getConfigDataHolder();

        if (parserTree instanceof InterfaceParser) {
            constructInterface(configDataHolder, parserBlock, (InterfaceParser)parserTree);
        } else if (parserTree instanceof IFSubModeShutdownParser) {
            constructShutdown(configDataHolder, parserBlock, (IFSubModeShutdownParser)parserTree);
        } else if (parserTree instanceof IFSubModeNameIFParser) {
            constructNameIf(configDataHolder, parserBlock, (IFSubModeNameIFParser)parserTree);
        } else if (parserTree instanceof IFSubModeIPAddressParser) {
            constructIPv4Address(configDataHolder, parserBlock, (IFSubModeIPAddressParser)parserTree);
        } else if (parserTree instanceof IFSubModeManagementOnlyParser) {
            constructManagementOnly(configDataHolder, parserBlock, (IFSubModeManagementOnlyParser)parserTree);
        }
        else if (parserTree instanceof IFSubModeBridgeGroupParser) {
            constructBridgeGroupMemberInterfaces(configDataHolder, parserBlock, (IFSubModeBridgeGroupParser)parserTree);
        }
    }

    /**
     * Links a member interface to its bridge group: for a physical interface, the holder records
     * its hardware name against the bridge group id in string value 0.
     */
    private void constructBridgeGroupMemberInterfaces(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                                      IFSubModeBridgeGroupParser parserTree) {
        String bridgeGroupInterfaceId = parserBlock.getStringValue(0);
        AddressableNetworkInterface intf = configDataHolder.getInterfaceByHardwareName((String)parserTree
                .getInterfaceParser().getUserObject());

        // The branch is taken when the runtime class of intf is PhysicalInterface or one of its
        // supertypes.
        if (intf.getClass().isAssignableFrom(PhysicalInterface.class)) {
            PhysicalInterface intfBase = (PhysicalInterface) intf;
            configDataHolder.addToHardwareNameToInterfaceMap(intfBase
                    .getHardwareName(), bridgeGroupInterfaceId);
        }
        else if (intf.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
            // Nothing is recorded for bridge group interfaces
        }
    }

    /**
     * Applies an ip address sub-command to the current interface. Int 0 gates the whole command,
     * int 1 gives the address source, and int 2 equal to 1 asks for a default route learned
     * through DHCP. IP address 0 is the address and IP address 1 the mask.
     */
    private void constructIPv4Address(ConfigDataHolder configDataHolder,
                                      ParserBlock parserBlock,
                                      IFSubModeIPAddressParser parserTree) {

        String hwName = (String)parserTree.getInterfaceParser().getUserObject();
        IPAddressType ip = parserBlock.getIPAddress(0);
        Netmask mask = (Netmask)parserBlock.getIPAddress(1);
        AddressableNetworkInterface intf = configDataHolder.getInterfaceByHardwareName((String)parserTree
                .getInterfaceParser().getUserObject());
        int addrFrom = parserBlock.getIntValue(1);
        boolean setroute = parserBlock.getIntValue(2) == 1;
        // A zero gate value returns here, after the lookups but before anything on the interface
        // is changed.
        if (parserBlock.getIntValue(0) == 0) return;

        // Attached only when the interface has no IPv4 object yet, so a repeated ip address
        // command reuses the existing object and overwrites its fields.
        InterfaceIPv4 ipv4 = new InterfaceIPv4();

        if (intf.getClass().isAssignableFrom(PhysicalInterface.class)) {
            PhysicalInterface intfBase = (PhysicalInterface) intf;
            if (intf.getIpv4() == null) intfBase.setIpv4(ipv4);
            // The static address and mask are written only when an address was parsed; with no
            // address, only the DHCP settings below can apply.
            if (ip != null) intfBase.setIPv4Address(ip.getIpString(), mask.getIpString());

            // Example: int 1 = 1 and int 2 = 1 give type DHCP with the default route taken from
            // DHCP; int 2 = 0 gives DHCP with that flag false.
            if (addrFrom == DHCP) {
                intfBase.getIpv4().setIpType(IPv4Type.DHCP);
                intfBase.getIpv4().setDefaultRouteUsingDHCP(setroute);
            }
        } else if (intf.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
            BridgeGroupInterface bgi = (BridgeGroupInterface) intf;
            if (bgi.getIpv4() == null) bgi.setIpv4(ipv4);
            if (ip != null) bgi.setIPv4Address(ip.getIpString(), mask.getIpString());

            if (addrFrom == DHCP) {
                bgi.getIpv4().setIpType(IPv4Type.DHCP);
                bgi.getIpv4().setDefaultRouteUsingDHCP(setroute);
            }
        }
    }

    /**
     * An empty hardware id creates nothing. Otherwise exactly one new model is registered, chosen
     * by the "BVI" prefix test; "GigabitEthernet1/1", for example, becomes a physical interface.
     */
    private void constructInterface(ConfigDataHolder configDataHolder, ParserBlock parserBlock, InterfaceParser parserTree) {
        String hwID = parserBlock.getStringValue(0);

        if (!hwID.isEmpty()) {
            if (hwID.startsWith(BRIDGEGROUPINTERFACE)) {
                BridgeGroupInterface tmpBgi = null;
                tmpBgi = new BridgeGroupInterface();
                tmpBgi.setHardwareName(hwID);
                logger.info("Constructed Bridge Group Successfully");
                configDataHolder.addBGInterface(tmpBgi);
            } else {
                PhysicalInterface tmpIf = null;
                tmpIf = new PhysicalInterface();
                tmpIf.setHardwareName(hwID);
                // Physical interfaces start enabled, so only a later shutdown sub-command disables
                // them. The bridge group branch does not set this flag.
                tmpIf.setEnabled(true);
                configDataHolder.addInterface(tmpIf);
            }
        }
    }

    /**
     * Sets the logical interface name from string value 0 on either interface kind.
     */
    private void constructNameIf(ConfigDataHolder configDataHolder,
                                 ParserBlock parserBlock,
                                 IFSubModeNameIFParser parserTree) {
        String hwName = (String)parserTree.getInterfaceParser().getUserObject();
        AddressableNetworkInterface intf = configDataHolder.getInterfaceByHardwareName((String)parserTree
                .getInterfaceParser().getUserObject());
        String intfName = parserBlock.getStringValue(0);

        if (intf.getClass().isAssignableFrom(PhysicalInterface.class)) {
            PhysicalInterface intfBase = (PhysicalInterface) intf;
            intfBase.setName(intfName);
        } else if (intf.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
            BridgeGroupInterface bgi = (BridgeGroupInterface) intf;
            bgi.setName(intfName);
        }
    }

    /**
     * Disables a physical interface. The bridge group branch makes no change to the model.
     */
    private void constructShutdown(ConfigDataHolder configDataHolder,
                                   ParserBlock parserBlock,
                                   IFSubModeShutdownParser parserTree) {
        String hwName = (String)parserTree.getInterfaceParser().getUserObject();
        AddressableNetworkInterface intf = configDataHolder.getInterfaceByHardwareName((String)parserTree
                .getInterfaceParser().getUserObject());
        if (intf.getClass().isAssignableFrom(PhysicalInterface.class)) {
            PhysicalInterface intfBase = (PhysicalInterface) intf;
            intfBase.setEnabled(false);
        }else if (intf.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
            BridgeGroupInterface bgi = (BridgeGroupInterface) intf;
            //TODO implement shutdownbridgegroupinterfaces
        }
    }
    /**
     * Sets management-only to true only when int 0 is 1. Nothing here sets it back to false, so
     * otherwise the model's current value stays.
     */
    private void constructManagementOnly(ConfigDataHolder configDataHolder,
                                         ParserBlock parserBlock,
                                         IFSubModeManagementOnlyParser parserTree) {
        String hwName = (String)parserTree.getInterfaceParser().getUserObject();
        AddressableNetworkInterface intf = configDataHolder.getInterfaceByHardwareName((String)parserTree
                .getInterfaceParser().getUserObject());

        if (parserBlock.getIntValue(0) == 1) {
            if (intf.getClass().isAssignableFrom(PhysicalInterface.class)) {
                PhysicalInterface intfBase = (PhysicalInterface) intf;
                intfBase.setManagementOnly(true);
            }
            else if (intf.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
                // Management-only is not applied to bridge group interfaces
            }
        }
    }

}
