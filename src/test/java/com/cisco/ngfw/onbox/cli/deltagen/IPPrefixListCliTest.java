/*
 * Drives IPV4PrefixListCli.generateDeltaCliLines for an edit from a deployed list to a deploying
 * list and compares the command lines produced. editLines captures the lines through a runtime
 * whose getCliLines returns a local list. list builds a list named pl from pairs of sequence and
 * address.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.cli.deltagen.commands.ipprefix.IPV4PrefixListCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixEntry;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Edits of a prefix list where no entry stays the same.
 */
class IPPrefixListCliTest {

    @Test
    void replacesBothEntriesOfATwoEntryList() {
        // Both lists use sequences 10 and 20, and both addresses change.
        List<String> lines = editLines(list(10L, "10.1.0.0/16", 20L, "10.2.0.0/16"),
                list(10L, "10.3.0.0/16", 20L, "10.4.0.0/16"));

        // Entries are handled from the highest sequence down, and each removal comes right before
        // its replacement at the same sequence.
        assertEquals(Arrays.asList(
                "no prefix-list pl seq 20 permit 10.2.0.0/16",
                "prefix-list pl seq 20 permit 10.4.0.0/16",
                "no prefix-list pl seq 10 permit 10.1.0.0/16",
                "prefix-list pl seq 10 permit 10.3.0.0/16"), lines);
    }

    @Test
    void insertsEntriesWhenNothingIsDeployed() {
        // Nothing is deployed and two entries are to be deployed.
        List<String> lines = editLines(list(), list(10L, "10.3.0.0/16", 20L, "10.4.0.0/16"));

        // Only insertions, in ascending sequence order.
        assertEquals(Arrays.asList(
                "prefix-list pl seq 10 permit 10.3.0.0/16",
                "prefix-list pl seq 20 permit 10.4.0.0/16"), lines);
    }

    /**
     * Arguments must come in pairs: a Long sequence, then its address string.
     */
    private static IPV4PrefixList list(Object... seqsAndAddresses) {
        IPV4PrefixList list = new IPV4PrefixList();
        list.setName("pl");
        for (int i = 0; i < seqsAndAddresses.length; i += 2) {
            IPPrefixEntry entry = new IPPrefixEntry();
            entry.setSequence((Long) seqsAndAddresses[i]);
            entry.setIpAddress((String) seqsAndAddresses[i + 1]);
            // The order index is the pair's position in the argument array (0, 2, 4), not its
            // sequence.
            entry.setOrderIndex(i);
            list.getEntries().add(entry);
        }
        return list;
    }

    private static List<String> editLines(IPV4PrefixList deployed, IPV4PrefixList deploying) {
        List<CliLine> generated = new ArrayList<>();
        // Runtime with most collaborators null; only getCliLines is replaced, so generated lines
        // land in the local list.
        DeltaCliRuntime runtime = new DeltaCliRuntime(null, null, null, null, null, "admin", true, false) {
            @Override
            public List<CliLine> getCliLines() {
                return generated;
            }
        };
        // The initializer block sets the edit action and both objects before generation runs.
        new IPV4PrefixListCli() {
            {
                setDeployingAction(ActionType.EDIT);
                setDeployingObject(deploying);
                setDeployedObject(deployed);
            }
        }.generateDeltaCliLines(runtime);
        // Keeps only the command text of each line.
        return generated.stream().map(CliLine::getCommandLine).collect(Collectors.toList());
    }
}
