/*
 * Calls two steps of the physical interface handler directly, with no repository. The first
 * handles the PPPoE password during an edit; the second fills an interface's dynamic IPv4 address
 * from lines of CLI interface output. The two password cases share one builder and differ only in
 * the password object and the custom parameters.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.PPPOverEthernet;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class PhysicalInterfaceDbEventHandlerTest {

    /**
     * Builds interface intf-1 whose PPPoE settings hold only the given password, which may be
     * null.
     */
    private static PhysicalInterface pppoeInterface(EncryptedString password) {
        PhysicalInterface entity = new PhysicalInterface();
        entity.setUuid("intf-1");
        PPPOverEthernet pppoe = new PPPOverEthernet();
        pppoe.setPppoePassword(password);
        entity.setPppoe(pppoe);
        return entity;
    }

    /** PPPoE settings may come without a password object; an edit then leaves it unset. */
    @Test
    void editWithoutPppoePasswordIsSaved() {
        PhysicalInterface entity = pppoeInterface(null);

        // A default param with an EDIT event; the null password has to pass through without an
        // exception and stay null.
        new PhysicalInterfaceDbEventHandler().handleEncryptedString(entity, new RepositoryParam(),
                DbEventParams.DbEventType.EDIT);

        assertNull(entity.getPppoe().getPppoePassword());
    }

    /** An edit made for an ether channel, not through the container repository, keeps the password as sent. */
    @Test
    void editForEtherChannelWithoutContainerFlagKeepsThePassword() {
        PhysicalInterface entity = pppoeInterface(new EncryptedString("secret"));
        RepositoryParam param = new RepositoryParam();
        // The etherChannelId custom parameter marks the edit as made for an ether channel, and no
        // container flag is put next to it.
        param.putCustomParam("etherChannelId", "ether-channel-1");

        new PhysicalInterfaceDbEventHandler().handleEncryptedString(entity, param, DbEventParams.DbEventType.EDIT);

        // The encrypted string is read back exactly as it was sent.
        assertEquals("secret", entity.getPppoe().getPppoePassword().getEncryptedString());
    }

    /** A shut-down interface shows no address line; the next interface's address is not taken. */
    @Test
    void shutDownInterfaceDoesNotTakeTheNextInterfacesAddress() {
        PhysicalInterface entity = new PhysicalInterface();
        entity.setHardwareName("GigabitEthernet0/1");
        entity.setIpv4(new InterfaceIPv4());
        // Each interface block starts with an Interface line, and its details follow on
        // tab-indented lines. GigabitEthernet0/1 is down and has no IP address line, while the
        // block after it has one.
        String[] cliLines = {
                "Interface GigabitEthernet0/1 \"inside\", is administratively down, line protocol is down",
                "\tMAC address 0050.5600.0001, MTU 1500",
                "Interface GigabitEthernet0/2 \"outside\", is up, line protocol is up",
                "\tIP address 192.0.2.10, subnet mask 255.255.255.0"};

        new PhysicalInterfaceDbEventHandler().updateDynamicIpv4Address(entity, true, false, "GigabitEthernet0/1",
                cliLines, Collections.emptyList());

        // The IPv4 object is left without an address.
        assertNull(entity.getIpv4().getIpAddress());
    }
}
