/*
 * Applies one parsed DHCP server line to the shared DHCPServerContainer obtained from the holder.
 * Integer slot 1 of the block chooses the form: 0 adds an address pool, 1 sets the auto-config
 * default interface, and 2 enables the server on an interface. Each form resolves the interface by
 * name from the repository, trying physical interfaces first and bridge groups second. Changes are
 * made only to the in-memory container; this class does not save it.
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
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.List;

public class DHCPServerConstruct implements ModelDataConstructIf<ConfigDataHolder> {

    @Override
    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelDataConstructIf.ModelConstructError {
        // The cast is unchecked; it relies on the runtime having been built by
        // BackendModelParserFactory with a ConfigDataHolder.
        ParserRuntime<ConfigDataHolder> runtime = (ParserRuntime<ConfigDataHolder>)parserBlock.getParserRuntime();
        ConfigDataHolder configDataHolder = runtime.getConfigDataHolder();

        // Fetched before the switch, so the first DHCP line of a run triggers the repository load,
        // whichever form it has.
        DHCPServerContainer dhcpServerContainer = configDataHolder.getDhcpServerContainer();
        switch (parserBlock.getIntValue(1)) {
        case 0:
            updateDhcpAddress(parserBlock, configDataHolder, dhcpServerContainer);
            break;
        case 1:
            updateDhcpAutoConfig(parserBlock, configDataHolder, dhcpServerContainer);
             break;
        case 2:
            updateDhcpEnable(parserBlock, configDataHolder, dhcpServerContainer);
            break;
        default:
            throw new IllegalStateException("Missing case statement to handle this case" );
        }
    }

    private void updateDhcpAddress(ParserBlock parserBlock, ConfigDataHolder configDataHolder,
            DHCPServerContainer dhcpServerContainer) {
        // The address and enable forms read the interface name from string slot 1; auto-config
        // reads it from slot 0.
        String dhcpServerIntfStr = parserBlock.getStringValue(1);
        // If neither lookup finds the name, the server is still created, with a null interface.
        AddressableNetworkInterface dhcpServerIntf = configDataHolder.getObjectByNameFromDB(PhysicalInterface.class, dhcpServerIntfStr , new RepositoryParam());
        if( dhcpServerIntf == null ) {
            dhcpServerIntf = configDataHolder.getObjectByNameFromDB(BridgeGroupInterface.class, dhcpServerIntfStr , new RepositoryParam());
        }
        String startIpRange = parserBlock.getIPAddress(0).getIpString();
        String endIpRange = parserBlock.getIPAddress(1).getIpString();
        DHCPServer dhcpServer = new DHCPServer();
        dhcpServer.setIntf(dhcpServerIntf);
        dhcpServer.setAddressPool(startIpRange + "-" + endIpRange);
        List<DHCPServer> dhcpServers = dhcpServerContainer.getServers();
        // A null list is replaced by a new one and set back. Otherwise the server is appended to
        // the existing list, so every address line adds another server, even for the same
        // interface.
        if( null == dhcpServers ){
            dhcpServers =  new ArrayList<DHCPServer>();
        }
        dhcpServers.add(dhcpServer);
        dhcpServerContainer.setServers(dhcpServers);
    }

    private void updateDhcpAutoConfig(ParserBlock parserBlock, ConfigDataHolder configDataHolder,
            DHCPServerContainer dhcpServerContainer) {
        String autoConfigIntfStr = parserBlock.getStringValue(0);
        AddressableNetworkInterface autoConfigIntf = configDataHolder.getObjectByNameFromDB(PhysicalInterface.class, autoConfigIntfStr , new RepositoryParam());
        if( autoConfigIntf == null ) {
            autoConfigIntf = configDataHolder.getObjectByNameFromDB(BridgeGroupInterface.class, autoConfigIntfStr , new RepositoryParam());
        }
        // The default interface may be set to null if neither lookup matches, while auto-config is
        // turned on regardless.
        dhcpServerContainer.setDefaultInterface(autoConfigIntf);
        dhcpServerContainer.setAutoConfig(true);
    }

    private void updateDhcpEnable(ParserBlock parserBlock, ConfigDataHolder configDataHolder,
            DHCPServerContainer dhcpServerContainer) {
        String dhcpServerIntfStr = parserBlock.getStringValue(1);
        AddressableNetworkInterface dhcpServerIntf = configDataHolder.getObjectByNameFromDB(PhysicalInterface.class, dhcpServerIntfStr , new RepositoryParam());
        if( dhcpServerIntf == null ) {
            dhcpServerIntf = configDataHolder.getObjectByNameFromDB(BridgeGroupInterface.class, dhcpServerIntfStr , new RepositoryParam());
        }        
        List<DHCPServer> dhcpServers = dhcpServerContainer.getServers();
        
        // The address command for the interface must come before the enable command. Without it
        // nothing matches, and a null server list or null interface is skipped.
        if( dhcpServers == null || dhcpServerIntf == null ) {
            return;
        }
        // Servers are matched by interface name; only the first match is enabled, and servers with
        // no interface are skipped.
        for( DHCPServer dhcpServer: dhcpServers) {
            if( dhcpServer.getIntf() != null && dhcpServer.getIntf().getName().equals(dhcpServerIntf.getName()) ){
                dhcpServer.setEnableDHCP(true);
                break;
            }
        }
    }
}
