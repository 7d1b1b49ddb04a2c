/*
 * Checks that adding group alias b to profile cp, which already had a, writes the
 * webvpn-attributes mode line and then only the new alias.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RaVpnConnectionProfileCliGeneratorTest {

    @Test
    void addedGroupAliasIsWrittenUnderWebvpnAttributes() {
        // Order matters: the group-alias line must follow the tunnel-group line that enters the
        // mode. Alias a is on both sides and yields nothing.
        assertEquals(Arrays.asList("tunnel-group cp webvpn-attributes", "group-alias b enable"),
                new RaVpnConnectionProfileCliGenerator().generateUpdateCliCommands(
                        profile("a", "b"), profile("a"), null)
                        .stream().map(c -> c.getCommand().trim()).collect(Collectors.toList()));
    }

    private static RaVpnConnectionProfile profile(String... aliases) {
        RaVpnConnectionProfile profile = new RaVpnConnectionProfile();
        profile.setName("cp");
        profile.setUuid("cp-uuid");
        // The aliases go into a TreeSet, so they are kept sorted and without duplicates.
        profile.setGroupAlias(new TreeSet<>(Arrays.asList(aliases)));
        return profile;
    }
}
