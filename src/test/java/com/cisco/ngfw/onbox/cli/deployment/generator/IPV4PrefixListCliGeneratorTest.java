/*
 * Checks the update commands IPV4PrefixListCliGenerator produces when a prefix list keeps its
 * sequences but changes the addresses at them. update compares a committed list with the deployed
 * one and trims each command's text. The tests check order through indexOf rather than matching
 * the whole list.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixEntry;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IPV4PrefixListCliGeneratorTest {

    @Test
    void replacingEveryLineAtTheSameSequencesIsDeployed() {
        List<String> commands = update(prefixList(10L, "30.0.0.0/8", 20L, "40.0.0.0/8"),
                prefixList(10L, "10.0.0.0/8", 20L, "20.0.0.0/8"));

        // indexOf gives -1 for a missing command, so removeHeld >= 0 proves the removal exists.
        int removeHeld = commands.indexOf("no prefix-list pl seq 10 permit 10.0.0.0/8");
        int insertAtHeld = commands.indexOf("prefix-list pl seq 10 permit 30.0.0.0/8");
        // A missing insert gives -1 and fails the less-than test, so one check covers both order
        // and presence.
        assertTrue(removeHeld >= 0 && removeHeld < insertAtHeld, commands.toString());
        // Sequence 20 gets its new line; its order is not checked.
        assertTrue(commands.contains("prefix-list pl seq 20 permit 40.0.0.0/8"), commands.toString());
    }

    @Test
    void swappedLinesAreInsertedOnlyAfterTheHeldLineIsRemoved() {
        // The two addresses swap sequences.
        List<String> commands = update(prefixList(10L, "20.0.0.0/8", 20L, "10.0.0.0/8"),
                prefixList(10L, "10.0.0.0/8", 20L, "20.0.0.0/8"));

        int removeHeld = commands.indexOf("no prefix-list pl seq 10 permit 10.0.0.0/8");
        int insertAtHeld = commands.indexOf("prefix-list pl seq 10 permit 20.0.0.0/8");
        assertTrue(removeHeld >= 0 && removeHeld < insertAtHeld, commands.toString());
        assertTrue(commands.contains("prefix-list pl seq 20 permit 10.0.0.0/8"), commands.toString());
    }

    /**
     * The third argument is null; trimming drops surrounding whitespace from each command.
     */
    private static List<String> update(IPV4PrefixList committed, IPV4PrefixList deployed) {
        return new IPV4PrefixListCliGenerator().generateUpdateCliCommands(committed, deployed, null)
                .stream().map(c -> c.getCommand().trim()).collect(Collectors.toList());
    }

    /**
     * Two entries under name pl and uuid pl-uuid, with no order index set.
     */
    private static IPV4PrefixList prefixList(Long seq1, String ip1, Long seq2, String ip2) {
        IPV4PrefixList prefixList = new IPV4PrefixList();
        prefixList.setName("pl");
        prefixList.setUuid("pl-uuid");
        prefixList.getEntries().add(entry(seq1, ip1));
        prefixList.getEntries().add(entry(seq2, ip2));
        return prefixList;
    }

    /**
     * Entry with only its sequence and address set.
     */
    private static IPPrefixEntry entry(Long seq, String ip) {
        IPPrefixEntry entry = new IPPrefixEntry();
        entry.setSequence(seq);
        entry.setIpAddress(ip);
        return entry;
    }
}
