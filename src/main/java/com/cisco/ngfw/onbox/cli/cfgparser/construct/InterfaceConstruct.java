/*
 * Turns parsed interface CLI blocks into interface model objects held in the shared
 * ConfigDataHolder. construct dispatches on the type of the parser node. An interface header block
 * creates a bridge-group, VLAN or physical interface and registers it under its hardware name.
 * Each sub-mode command then looks that interface up by the hardware name stored as the user
 * object of its parent InterfaceParser, and updates it in place. The header block for a name must
 * therefore be constructed before any of its sub-mode blocks, and most setters act only when the
 * interface's exact class is in the supported list.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeBridgeGroupParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeIPAddressParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeManagementOnlyParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeNameIFParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeShutdownParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IFSubModeSwitchPortParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.IPv6AddressParser;
import com.cisco.ngfw.onbox.cli.cfgparser.commands.InterfaceParser;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Prefix;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.models.switchport.AccessSwitchPortConfig;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InterfaceConstruct builds a simplified tree( vector of AddressableNetworkInterface) from the Interface subblock .
 */
public class InterfaceConstruct implements ModelDataConstructIf<ConfigDataHolder> {

    /**
     * Value of the block's second int that marks a DHCP-assigned IPv4 address in
     * constructIPv4Address.
     */
    private static final int DHCP = 1;
    private static final int PPPOE = 2;

    /**
     * Hardware-name prefixes matched with a case-sensitive startsWith in constructInterface; the
     * VLAN prefix is also split off to read the VLAN id and prepended to build access VLAN names.
     */
    private static final String BRIDGEGROUPINTERFACE = "BVI";
    private static final String VLAN_INTERFACE = "Vlan";

    /**
     * Matched with List.contains, so an interface passes only when its runtime class equals one of
     * these exactly; subclasses are rejected.
     */
    private static final List<Class> SUPPORTED_INTERFACE_CLASSES = Arrays.asList(PhysicalInterface.class,
                                                                                 BridgeGroupInterface.class,
                                                                                 VlanInterface.class);
    private static Logger logger = LoggerFactory.getLogger(InterfaceConstruct.class);


    /**
     * Pulls the ConfigDataHolder from the block's runtime and routes the block to one handler by
     * parser node type; a node matching none of the listed parser types is ignored without error.
     */
    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws
            ModelDataConstructIf.ModelConstructError {

        ParserRuntime<ConfigDataHolder> runtime = (ParserRuntime<ConfigDataHolder>) parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder = runtime.getConfigDataHolder();

        if (parserTree instanceof InterfaceParser) {
            constructInterface(configDataHolder, parserBlock, (InterfaceParser) parserTree);
        } else if (parserTree instanceof IFSubModeShutdownParser) {
            constructShutdown(configDataHolder, parserBlock, (IFSubModeShutdownParser) parserTree);
        } else if (parserTree instanceof IFSubModeNameIFParser) {
            constructNameIf(configDataHolder, parserBlock, (IFSubModeNameIFParser) parserTree);
        } else if (parserTree instanceof IFSubModeIPAddressParser) {
            constructIPv4Address(configDataHolder, parserBlock, (IFSubModeIPAddressParser) parserTree);
        } else if (parserTree instanceof IPv6AddressParser) {
            constructIPv6Address(configDataHolder, parserBlock, (IPv6AddressParser) parserTree);
        } else if (parserTree instanceof IFSubModeManagementOnlyParser) {
            constructManagementOnly(configDataHolder, parserBlock, (IFSubModeManagementOnlyParser) parserTree);
        } else if (parserTree instanceof IFSubModeBridgeGroupParser) {
            constructBridgeGroupMemberInterfaces(configDataHolder, parserBlock,
                                                 (IFSubModeBridgeGroupParser) parserTree);
        } else if (parserTree instanceof IFSubModeSwitchPortParser) {
            constructSwitchPort(configDataHolder, parserBlock, (IFSubModeSwitchPortParser) parserTree);
        }
    }

    /**
     * Applies IPv6 settings to a physical interface. Ints 1 and 2 are the autoconfig and enable
     * flags, and IP values 0 and 1 carry the address and prefix.
     */
    private void constructIPv6Address(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
        IPv6AddressParser parserTree) {
        AddressableNetworkInterface intf = configDataHolder.getInterfaceByHardwareName(
            (String) parserTree.getInterfaceParser().getUserObject());
        boolean isIpv6AutoConfig = parserBlock.getIntValue(1) == 1;
        boolean isIpv6Enabled = parserBlock.getIntValue(2) == 1;
        // Nothing to construct when the first int value of the block is not set
        if (parserBlock.getIntValue(0) == 0) {
            return;
        }
        // Check if the interface is the physical interface
        if (intf instanceof PhysicalInterface) {
            // An InterfaceIPv6 is created here only when a flag is set, so a block with neither
            // flag and no address leaves ipv6 null.
            if (intf.getIpv6() == null && (isIpv6AutoConfig || isIpv6Enabled)) {
                // Create the IPv6 object and set to the physical interface - Interface acquired
                // from
                // Configdata holder
                intf.setIpv6(new InterfaceIPv6());
            }
            // The flags are only ever switched on: a block with enable=1 followed by one with
            // enable=0 leaves the interface enabled, because the setter is skipped once the value
            // is true.
            if (intf.getIpv6() != null && !intf.getIpv6().isAutoConfig()) { intf.getIpv6().setAutoConfig(isIpv6AutoConfig); }
            if (intf.getIpv6() != null && !intf.getIpv6().isEnabled()) { intf.getIpv6().setEnabled(isIpv6Enabled); }

        }
        String ipv6Address = parserBlock.getIPAddress(0) != null? parserBlock.getIPAddress(0).toString() : null;
        String ipv6Mask = parserBlock.getIPAddress(1) != null? parserBlock.getIPAddress(1).toString() : null;
        // Address and prefix are stored only when both are present, and the lists are replaced by
        // new single-element lists, so a later address block overwrites the earlier address rather
        // than adding to it.
        if (intf instanceof PhysicalInterface && ipv6Address != null && ipv6Mask != null) {
            if (intf.getIpv6() == null) {
            intf.setIpv6(new InterfaceIPv6());
            }
            HAIPv6Address haiPv6Address = new HAIPv6Address();
            haiPv6Address.setIpAddress(ipv6Address);
            IPv6Prefix iPv6Prefix = new IPv6Prefix();
            iPv6Prefix.setprefix(ipv6Mask);
            intf.getIpv6().setIpAddresses(Collections.singletonList(haiPv6Address));
            intf.getIpv6().setPrefixes(Collections.singletonList(iPv6Prefix));

        }
    }

    /**
     * Records a physical interface as a member of the bridge group named by string 0, through the
     * holder's hardware-name map; bridge-group interfaces and other classes are left unchanged.
     */
    private void constructBridgeGroupMemberInterfaces(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                                      IFSubModeBridgeGroupParser parserTree) {
        String bridgeGroupInterfaceId = parserBlock.getStringValue(0);
        AddressableNetworkInterface intf = configDataHolder.getInterfaceByHardwareName(
            (String) parserTree.getInterfaceParser().getUserObject());
        // isAssignableFrom matches when the runtime class is PhysicalInterface or one of its
        // superclasses, so subclasses of PhysicalInterface are not recorded as members.
        if (intf.getClass().isAssignableFrom(PhysicalInterface.class)) {
            PhysicalInterface intfBase = (PhysicalInterface) intf;
            configDataHolder.addToHardwareNameToInterfaceMap(intfBase.getHardwareName(), bridgeGroupInterfaceId);
        } else if( intf.getClass().isAssignableFrom(BridgeGroupInterface.class) ) {
               return;
        }
    }

    /**
     * Sets IPv4 configuration on any supported interface. An existing InterfaceIPv4 is kept, so
     * settings from earlier blocks survive. Int 1 equal to DHCP marks the address as
     * DHCP-assigned, and int 2 decides whether the DHCP default route is used.
     */
    private void constructIPv4Address(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                      IFSubModeIPAddressParser parserTree) {
        String hwName = (String) parserTree.getInterfaceParser().getUserObject();
        IPAddressType ip = parserBlock.getIPAddress(0);
        // IP slot 1 is cast to Netmask, so the parser must supply a Netmask there or the cast
        // throws ClassCastException.
        Netmask mask = (Netmask) parserBlock.getIPAddress(1);
        AddressableNetworkInterface intf =  configDataHolder.getInterfaceByHardwareName((String) parserTree.getInterfaceParser().getUserObject());
        int addrFrom = parserBlock.getIntValue(1);
        boolean setroute = parserBlock.getIntValue(2) == 1;
        // Nothing to construct when the first int value of the block is not set
        if (parserBlock.getIntValue(0) == 0) {
            return;
        }
        InterfaceIPv4 ipv4 = new InterfaceIPv4();
        if (SUPPORTED_INTERFACE_CLASSES.contains(intf.getClass())) {
            if( intf.getIpv4() == null) { intf.setIpv4(ipv4); }
            // When an address is present in slot 0, the mask in slot 1 must be present too, since
            // its string is read without a check.
            if(ip != null) { intf.setIPv4Address(ip.getIpString(), mask.getIpString()); }
            if (addrFrom == DHCP) {
                intf.getIpv4().setIpType(IPv4Type.DHCP);
                intf.getIpv4().setDefaultRouteUsingDHCP(setroute);
            }
        }
        
    }


    /**
     * Creates the interface named by string 0 and registers it in the holder; an empty name
     * creates nothing. The BVI prefix is tested before Vlan, and any other name becomes a physical
     * interface. VLAN and physical interfaces start enabled so that a later shutdown block can
     * disable them, while bridge-group interfaces are given no enabled value here.
     */
    private void constructInterface(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                    InterfaceParser parserTree) {
        String hwID = parserBlock.getStringValue(0);
        if (!hwID.isEmpty()) {
            if (hwID.startsWith(BRIDGEGROUPINTERFACE)) {
                BridgeGroupInterface tmpBgi = null;
                tmpBgi = new BridgeGroupInterface();
                tmpBgi.setHardwareName(hwID);
                logger.info("Constructed Bridge Group Successfully");
                configDataHolder.addBGInterface(tmpBgi);
            } else if (hwID.startsWith(VLAN_INTERFACE)) {
                VlanInterface vlanInterface = new VlanInterface();
                // The VLAN id is the text after the prefix: "Vlan100" splits into "" and "100",
                // giving 100. A remainder that is not numeric makes parseInt throw
                // NumberFormatException.
                vlanInterface.setVlanId(Integer.parseInt(hwID.split(VLAN_INTERFACE)[1]));
                vlanInterface.setHardwareName(hwID);
                vlanInterface.setEnabled(true);
                logger.info("Constructed Vlan Interface Successfully");
                configDataHolder.addVlanInterface(vlanInterface);
            } else {
                PhysicalInterface tmpIf = null;
                tmpIf = new PhysicalInterface();
                tmpIf.setHardwareName(hwID);
                tmpIf.setEnabled(true);
                configDataHolder.addInterface(tmpIf);
            }
        }
    }


    /**
     * Sets the interface's logical name from string 0, only when its class is one of the supported
     * classes.
     */
    private void constructNameIf(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                 IFSubModeNameIFParser parserTree) {
        String hwName = (String) parserTree.getInterfaceParser().getUserObject();
        AddressableNetworkInterface intf =  configDataHolder.getInterfaceByHardwareName((String) parserTree.getInterfaceParser().getUserObject());
        String intfName = parserBlock.getStringValue(0);
        if (SUPPORTED_INTERFACE_CLASSES.contains(intf.getClass())) {
            intf.setName(intfName);
        }
        
    }


    /**
     * Disables physical and VLAN interfaces. The first check excludes BridgeGroupInterface even
     * though it is in the supported list, so a shutdown under a BVI has no effect.
     */
    private void constructShutdown(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                   IFSubModeShutdownParser parserTree) {
        String hwName = (String) parserTree.getInterfaceParser().getUserObject();
        AddressableNetworkInterface intf =  configDataHolder.getInterfaceByHardwareName((String) parserTree.getInterfaceParser().getUserObject());
        if (!intf.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
            if (SUPPORTED_INTERFACE_CLASSES.contains(intf.getClass())) {
                InterfaceBase interfaceBase = (InterfaceBase) intf;
                interfaceBase.setEnabled(false);
            }
        }
    }


    /**
     * Int 0 equal to 1 marks a physical or VLAN interface as both management-only and a management
     * interface; bridge-group interfaces are excluded the same way as in constructShutdown.
     */
    private void constructManagementOnly(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
                                         IFSubModeManagementOnlyParser parserTree) {
        String hwName = (String) parserTree.getInterfaceParser().getUserObject();
        AddressableNetworkInterface intf =  configDataHolder.getInterfaceByHardwareName((String) parserTree.getInterfaceParser().getUserObject());
        if (parserBlock.getIntValue(0) == 1) {
            if (!intf.getClass().isAssignableFrom(BridgeGroupInterface.class)) {
                if (SUPPORTED_INTERFACE_CLASSES.contains(intf.getClass())) {
                    InterfaceBase intfBase = (InterfaceBase) intf;
                    intfBase.setManagementOnly(true);
                    intfBase.setManagementInterface(true);
                }
            }
        }
    }

    /**
     * Builds switch-port settings for physical interfaces only. The mode becomes SWITCHPORT only
     * when both the switchport and switchport-only flags are above zero.
     */
    private void constructSwitchPort(ConfigDataHolder configDataHolder, ParserBlock parserBlock,
            IFSubModeSwitchPortParser parserTree) {
        String hwName = (String) parserTree.getInterfaceParser().getUserObject();
        AddressableNetworkInterface intf =  configDataHolder.getInterfaceByHardwareName((String) parserTree.getInterfaceParser().getUserObject());
        if (intf.getClass().isAssignableFrom(PhysicalInterface.class)) {
            if (SUPPORTED_INTERFACE_CLASSES.contains(intf.getClass())) {
                PhysicalInterface physicalInterface = (PhysicalInterface) intf;
                //Set parent mode to switchport if the child is present. If switchport module is present block will have value 1
                if (parserBlock.getIntValue(IFSubModeSwitchPortParser.SWITCHPORT) > 0 && parserBlock.getIntValue(IFSubModeSwitchPortParser.SWITCHPORT_ONLY) > 0 ){
                    physicalInterface.setMode(InterfaceModeType.SWITCHPORT);
                }

                // An access-mode flag installs a new AccessSwitchPortConfig, replacing any config
                // set by an earlier block together with its VLAN and protected settings.
                if (parserBlock.getIntValue(IFSubModeSwitchPortParser.SWITCHPORT_MODE_ACCESS) > 0) {
                    physicalInterface.setSwitchPortConfig(new AccessSwitchPortConfig());
                }
                // Check if the configured switchport config is access config
                if( ((PhysicalInterface)intf).getSwitchPortConfig() instanceof AccessSwitchPortConfig &&
                        parserBlock.getIntValue(IFSubModeSwitchPortParser.SWITCHPORT_ACCESS_VLAN_ID) > 0) {
                    // Builds a fresh VlanInterface carrying only the id and a name in the same
                    // form as parsed VLAN names, e.g. id 10 gives "Vlan10"; it is not the object
                    // registered in the holder by constructInterface.
                    int vlanId = parserBlock.getIntValue(IFSubModeSwitchPortParser.SWITCHPORT_ACCESS_VLAN_ID);
                    VlanInterface vlanInterface = new VlanInterface();
                    vlanInterface.setVlanId(vlanId);
                    vlanInterface.setHardwareName(VLAN_INTERFACE+vlanId);
                    ((AccessSwitchPortConfig) physicalInterface.getSwitchPortConfig()).setAccessModeVlan(vlanInterface);
                }
                // Check if protected is configured for switchport
                if (parserBlock.getIntValue(0) == 1) {
                    // The protected flag counts only when int 0 is 1; if there is no switch-port
                    // config yet, an AccessSwitchPortConfig is created to hold it.
                    if (parserBlock.getIntValue(IFSubModeSwitchPortParser.SWITCHPORT_PROTECTED) > 0) {
                        if(physicalInterface.getSwitchPortConfig() == null) { physicalInterface.setSwitchPortConfig(new AccessSwitchPortConfig());}
                        physicalInterface.getSwitchPortConfig().setProtectedEnabled(true);
                    }
                }
            }
        }

    }
}
