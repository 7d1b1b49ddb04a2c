/*
 * Checks that generateRawAceLines, given a list whose only entry permits with no networks, yields
 * one any-to-any line per address family.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The CLI delta generation turns each entry of an extended access list into ACE lines.
 */
class ExtendedAclLinesGeneratorTest {

    @Test
    void entryWithoutNetworksPermitsAnyToAnyForBothFamilies() {
        // Only the action is set; protocol, source and destination stay unset.
        ExtendedAccessEntry entry = new ExtendedAccessEntry();
        entry.setAction(EntryAction.PERMIT);
        ExtendedAccessList acl = new ExtendedAccessList();
        acl.setName("acl1");
        acl.setEntries(Collections.singletonList(entry));

        // The IPv4 line comes before the IPv6 line; the second argument is null and the third is
        // true.
        assertEquals(Arrays.asList("extended permit ip any4 any4", "extended permit ip any6 any6"),
                new ExtendedAclLinesGenerator().generateRawAceLines(acl, null, true));
    }
}
