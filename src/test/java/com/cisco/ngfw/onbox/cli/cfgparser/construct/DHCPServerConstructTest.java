/*
 * Runs DHCPServerConstruct.construct on a parsed "dhcpd enable inside" block when no interface
 * named inside can be found, and checks that it does not throw.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class DHCPServerConstructTest {

    @Test
    void enableForAnInterfaceNotInTheStoreDoesNotStopTheParse() {
        // Holder whose store lookup by name always returns null, so inside is never found there.
        ConfigDataHolder holder = new ConfigDataHolder() {
            @Override
            public <T extends ConfigEntity> T getObjectByNameFromDB(Class<T> entityClass, String name,
                                                                    RepositoryParam param) {
                return null;
            }
        };
        PhysicalInterface outside = new PhysicalInterface();
        outside.setName("outside");
        DHCPServer server = new DHCPServer();
        server.setIntf(outside);
        // The container holds one server bound to outside, so no server matches inside either.
        holder.dhcpServerContainer = new DHCPServerContainer();
        holder.dhcpServerContainer.getServers().add(server);
        ParserBlock block = new ParserBlock("dhcpd enable inside", new ParserRuntime<>(new HashMap<>(), holder));
        // Integer slot 1 is set to 2 and string slot 1 holds the interface name.
        block.setIntValue(1, 2);
        block.setStringValue(1, "inside");

        // The block carries its own runtime; construct gets null as its second argument.
        assertDoesNotThrow(() -> new DHCPServerConstruct().construct(block, null));
    }
}
