/*
 * Checks that an update adding gateway settings, with access-control bypass for VPN traffic turned
 * on, yields only the sysopt connection permit-vpn command.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RaVpnCliGeneratorTest {

    @Test
    void updateThatAddsGatewaySettingsWithBypassPermitsVpnTraffic() {
        VpnGatewaySettings settings = new VpnGatewaySettings();
        settings.setBypassAccessControlForVPNTraffic(true);

        // The new object comes first and the old second. The old one has no gateway settings at
        // all, so the null case is what is tested.
        assertEquals(Collections.singletonList("sysopt connection permit-vpn"),
                new RaVpnCliGenerator().generateUpdateCliCommands(raVpn(settings), raVpn(null), null)
                        .stream().map(c -> c.getCommand().trim()).collect(Collectors.toList()));
    }

    /**
     * Builds a VPN named ravpn with the given settings, which may be null.
     */
    private static RaVpn raVpn(VpnGatewaySettings settings) {
        RaVpn raVpn = new RaVpn();
        raVpn.setName("ravpn");
        raVpn.setUuid("ravpn-uuid");
        raVpn.setVpnGatewaySettings(settings);
        return raVpn;
    }
}
