/*
 * Checks the delete command ManualNatRuleCliGenerator writes for a static source NAT rule that
 * also translates a TCP port. The runtime returns each referenced entity unchanged, so the bare
 * names of the network objects appear in the line.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.cli.deltagen.commands.nat.ManualNatRuleCliGenerator;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.TCPPortObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Deleting a manual NAT rule that translates ports.
 */
class ManualNatRuleDeleteCliTest {

    @Test
    void deleteLineKeepsTheServiceClause() {
        ManualNatRule rule = new ManualNatRule();
        // The uuid r1 appears in both service object names in the expected line.
        rule.setUuid("r1");
        rule.setNatType(NatRuleBase.NatType.STATIC);
        rule.setEnabled(true);
        rule.setOriginalSource(network("src"));
        rule.setTranslatedSource(network("mapped"));
        // Original port 80 and translated port 8080 give the rule a service clause.
        rule.setOriginalSourcePort(tcp("80"));
        rule.setTranslatedSourcePort(tcp("8080"));
        // Only resolveReferencedEntity is replaced; the other runtime collaborators are null.
        DeltaCliRuntime runtime = new DeltaCliRuntime(null, null, null, null, null, "admin", true, false) {
            @Override
            public <T extends ConfigEntity> T resolveReferencedEntity(T referencedEntity, boolean isForDeploying) {
                return referencedEntity;
            }
        };
        List<CliLine> lines = new ArrayList<>();

        new ManualNatRuleCliGenerator(rule, 1, false, runtime, false).generateDeleteRuleCommand(lines);

        // The delete line must keep the service clause, naming an original and a mapped service
        // object, both built from the rule uuid.
        assertEquals("no nat source static src mapped service _|NatOrigSvc_r1 _|NatMappedSvc_r1",
                lines.get(0).getCommandLine());
    }

    /**
     * Network object with only its name set.
     */
    private static NetworkObject network(String name) {
        NetworkObject networkObject = new NetworkObject();
        networkObject.setName(name);
        return networkObject;
    }

    /**
     * TCP port object with only its port text set.
     */
    private static TCPPortObject tcp(String port) {
        TCPPortObject portObject = new TCPPortObject();
        portObject.setPort(port);
        return portObject;
    }
}
