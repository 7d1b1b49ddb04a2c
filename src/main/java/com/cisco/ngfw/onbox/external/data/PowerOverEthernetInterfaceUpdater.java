/*
 * Declares an update hook for PoE-capable interfaces and a static helper that attaches PoE to
 * matching interfaces.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.poe.PowerOverEthernet;

import java.util.List;
import java.util.stream.Stream;

public interface PowerOverEthernetInterfaceUpdater {
    void updatePowerOverEthernetCompatibleInterfaces(PhysicalInterface... intfs);

    /**
     * Matches on exact hardware name: with list ["GigabitEthernet0/1"] and interfaces 0/0 and 0/1,
     * only 0/1 gets a new enabled PowerOverEthernet. A matched interface's earlier PoE setting is
     * replaced, and the rest are left unchanged.
     */
    public static void updateInterfaces(List<String> poeCapableInterfaces, PhysicalInterface... interfaces) {
        Stream.of(interfaces)
                .filter(intf -> poeCapableInterfaces.contains(intf.getHardwareName()))
                .forEach(intf ->
        {
            PowerOverEthernet poe = new PowerOverEthernet();
            poe.setState(true);
            intf.setPowerOverEthernet(poe);
        });
    }
}
