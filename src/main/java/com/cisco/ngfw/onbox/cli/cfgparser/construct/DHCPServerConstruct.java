/*
 * Applies a parsed DHCP server command to the single DHCPServerContainer held by ConfigDataHolder.
 * The integer value at index 1 of the block selects the form: 0 adds a server with an address
 * pool, 1 sets the auto-config default interface, and 2 enables a server already added. Each form
 * resolves the interface name as an InterfaceBase first, then as a BridgeGroupInterface. Changes
 * stay in memory on the container, and nothing here saves it.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.ArrayList;
import java.util.List;

public class DHCPServerConstruct implements ModelDataConstructIf<ConfigDataHolder> {
    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelConstructError {
        ParserRuntime<ConfigDataHolder> runtime = (ParserRuntime<ConfigDataHolder>) parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder = runtime.getConfigDataHolder();
        // Fetched before the switch, so every form, even enable, loads the container from the
        // repository on first use.
        DHCPServerContainer dhcpServerContainer =  configDataHolder.getDhcpServerContainer();
        // Any selector other than 0, 1 or 2 throws IllegalStateException.
        switch (parserBlock.getIntValue(1)) {
            case 0: updateDhcpAddress(parserBlock, configDataHolder, dhcpServerContainer);
                break;
            case 1: updateDhcpAutoConfig(parserBlock, configDataHolder, dhcpServerContainer);
                break;
            case 2: updateDhcpEnable(parserBlock, configDataHolder, dhcpServerContainer);
                break;
            default: throw new IllegalStateException("Missing case statement to handle this case");
        }
    }

    private void updateDhcpAddress(ParserBlock parserBlock, ConfigDataHolder configDataHolder, DHCPServerContainer dhcpServerContainer) {

        // The address and enable forms read the interface name at string index 1, while
        // auto-config reads index 0.
        String dhcpServerIntfStr = parserBlock.getStringValue(1);
        // If neither lookup finds the name, the server is created with a null interface; an entity
        // that is not an AddressableNetworkInterface makes the cast throw ClassCastException.
        AddressableNetworkInterface dhcpServerIntf = (AddressableNetworkInterface) configDataHolder.getObjectByNameFromDB(InterfaceBase.class, dhcpServerIntfStr, new RepositoryParam());
        if (dhcpServerIntf == null) {
            dhcpServerIntf = (AddressableNetworkInterface) configDataHolder.getObjectByNameFromDB(BridgeGroupInterface.class, dhcpServerIntfStr, new RepositoryParam());
        }

        String startIpRange = parserBlock.getIPAddress(0).getIpString();
        String endIpRange = parserBlock.getIPAddress(1).getIpString();

        DHCPServer dhcpServer = new DHCPServer();
        dhcpServer.setIntf(dhcpServerIntf);
        dhcpServer.setAddressPool(startIpRange + "-" + endIpRange);

        //DHCP servers not present on the container yet
        List<DHCPServer> dhcpServers = dhcpServerContainer.getServers();
        // An existing list is appended to in place and there is no check for the interface, so
        // repeating the command for one interface adds a second server.
        if(null == dhcpServers) {
            dhcpServers = new ArrayList<>();
        }

        dhcpServers.add(dhcpServer);
        dhcpServerContainer.setServers(dhcpServers);
    }

    private void updateDhcpAutoConfig(ParserBlock parserBlock, ConfigDataHolder configDataHolder, DHCPServerContainer dhcpServerContainer) {
        String autoConfigIntfStr = parserBlock.getStringValue(0);
        AddressableNetworkInterface autoConfigIntf = (AddressableNetworkInterface) configDataHolder.getObjectByNameFromDB(InterfaceBase.class, autoConfigIntfStr, new RepositoryParam());
        if (autoConfigIntf == null) {
            autoConfigIntf = (AddressableNetworkInterface) configDataHolder.getObjectByNameFromDB(BridgeGroupInterface.class, autoConfigIntfStr, new RepositoryParam());
        }
        // Auto-config is turned on even when neither lookup found the interface and the default
        // interface is null.
        dhcpServerContainer.setDefaultInterface(autoConfigIntf);
        dhcpServerContainer.setAutoConfig(true);
    }

    private void updateDhcpEnable(ParserBlock parserBlock, ConfigDataHolder configDataHolder, DHCPServerContainer dhcpServerContainer) {
        String dhcpServerIntfStr = parserBlock.getStringValue(1);
        AddressableNetworkInterface dhcpServerIntf = (AddressableNetworkInterface) configDataHolder.getObjectByNameFromDB(InterfaceBase.class, dhcpServerIntfStr, new RepositoryParam());
        if (dhcpServerIntf == null) {
            dhcpServerIntf = (AddressableNetworkInterface) configDataHolder.getObjectByNameFromDB(BridgeGroupInterface.class, dhcpServerIntfStr, new RepositoryParam());
        }

        // Enabling relies on an earlier address command having created the server for this
        // interface; only the first match is enabled. A null server list or null interface is
        // skipped.
        List<DHCPServer> dhcpServers = dhcpServerContainer.getServers();
        if (dhcpServers == null || dhcpServerIntf == null) {
            return;
        }
        for (DHCPServer dhcpServer: dhcpServers) {
            // Servers are matched by interface name, not by object identity, because the servers
            // and the lookup result may be different instances.
            if (dhcpServer.getIntf() != null && dhcpServer.getIntf().getName().equals(dhcpServerIntf.getName())) {
                dhcpServer.setEnableDHCP(true);
                break;
            }
        }
    }
}
