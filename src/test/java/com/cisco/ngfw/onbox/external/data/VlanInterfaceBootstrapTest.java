/*
 * Checks that VlanInterfaceBootstrap.updatePhysicalInterfaces leaves a switchport's access VLAN
 * untouched when reading VLANs fails. The entity service is a proxy whose every call throws, and
 * the port is built in switchport mode with an access config pointing at one VlanInterface.
 */
package com.cisco.ngfw.onbox.external.data;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.models.switchport.AccessSwitchPortConfig;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class VlanInterfaceBootstrapTest {

    @Test
    void failedVlanReadLeavesSwitchportVlanInPlace() {
        ConfigurationEntityService service = (ConfigurationEntityService) Proxy.newProxyInstance(
                ConfigurationEntityService.class.getClassLoader(), new Class<?>[] {ConfigurationEntityService.class},
                (proxy, method, args) -> {
                    throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
                });
        VlanInterface vlan = new VlanInterface();
        vlan.setHardwareName("Vlan5");
        AccessSwitchPortConfig access = new AccessSwitchPortConfig();
        access.setAccessModeVlan(vlan);
        PhysicalInterface port = new PhysicalInterface();
        port.setMode(InterfaceModeType.SWITCHPORT);
        port.setSwitchPortConfig(access);

        // The other three constructor arguments are null, so the path up to the failure must not
        // use them; assertThrows also accepts any subclass of ApplicationException.
        assertThrows(ApplicationException.class, () -> new VlanInterfaceBootstrap(service, null, null, null)
                .updatePhysicalInterfaces(new PhysicalInterface[] {port}));
        // assertSame checks identity: the very same VlanInterface object must remain, not a
        // replacement.
        assertSame(vlan, access.getAccessModeVlan());
    }
}
