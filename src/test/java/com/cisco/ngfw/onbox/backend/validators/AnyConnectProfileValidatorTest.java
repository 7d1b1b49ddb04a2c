/*
 * Checks AnyConnectProfileValidator.validateInterfaceIPAddrPool with an IPv6 range pool and an
 * enabled interface that has two IPv6 addresses. Only the first address falls inside the pool, and
 * one overlap message is expected.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AnyConnectProfileValidatorTest {

    /**
     * Builds an address with only its text set; the prefix length stays part of that text, as in
     * 2001:db8:1::5/64.
     */
    private static HAIPv6Address address(String value) {
        HAIPv6Address address = new HAIPv6Address();
        address.setIpAddress(value);
        return address;
    }

    /**
     * An interface whose first IPv6 address lies in the IPv6 pool overlaps it, whatever its
     * later addresses are.
     */
    @Test
    void firstInterfaceAddressInsideTheIpv6PoolIsReported() {
        NetworkObject pool = new NetworkObject();
        pool.setSubType(NetworkObjectType.RANGE);
        // Range from 2001:db8:1::1 to 2001:db8:1::ff: 2001:db8:1::5 lies inside it and
        // 2001:db8:2::1 does not.
        pool.setValue("2001:db8:1::1-2001:db8:1::ff");
        InterfaceIPv6 ipv6 = new InterfaceIPv6();
        ipv6.setEnabled(true);
        // The address in the pool is first and the one outside is second, so the overlap has to be
        // found from the first entry.
        ipv6.setIpAddresses(Arrays.asList(address("2001:db8:1::5/64"), address("2001:db8:2::1/64")));
        PhysicalInterface intf = new PhysicalInterface();
        intf.setHardwareName("GigabitEthernet0/1");
        intf.setIpv6(ipv6);

        List<MessageData> violations = new ArrayList<>();
        // The profile is blank and the remaining arguments are null, so only the pool and the
        // interface supply data.
        new AnyConnectProfileValidator(null).validateInterfaceIPAddrPool(new AnyConnectProfile(), null, pool, intf,
                violations, null, null);

        // Exactly one message, with the overlap template.
        assertEquals(Arrays.asList("VAL.AnyConnIntfAddrOverLap"),
                violations.stream().map(MessageData::getMessageTemplate).collect(Collectors.toList()));
    }
}
