/*
 * Checks that getNetworkFilters writes an IPv6 host as its address with a /128 prefix.
 */
package com.cisco.ngfw.onbox.backend.models.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class IdentityServicesEngineUtilsTest {

    @Test
    void anIpv6HostIsSentAsASingleAddress() {
        NetworkObject host = new NetworkObject();
        host.setSubType(NetworkObjectType.HOST);
        host.setValue("2001:db8::5");

        // The set holds one host, so the result is that single entry and nothing else.
        assertEquals("2001:db8::5/128",
                IdentityServicesEngineUtils.getNetworkFilters(Collections.<NetworkObjectBase>singleton(host)));
    }
}
