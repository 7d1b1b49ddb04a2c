/*
 * Checks the create commands for an access list holding one permit entry with no networks set.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Deployment of an extended access list turns each entry into "access-list" lines.
 */
class ExtendedAccessListCliGeneratorTest {

    @Test
    void entryWithoutNetworksPermitsAnyToAnyForBothFamilies() {
        ExtendedAccessEntry entry = new ExtendedAccessEntry();
        // The entry gets only an action. With no source or destination, it must become any4 to
        // any4 and any6 to any6, one line each, numbered 1 and 2 under the name acl1.
        entry.setAction(EntryAction.PERMIT);
        ExtendedAccessList acl = new ExtendedAccessList();
        acl.setUuid("acl1-uuid");
        acl.setName("acl1");
        acl.setEntries(Collections.singletonList(entry));

        // The whole list is compared, so an extra command or a different order fails. The context
        // passed is null.
        assertEquals(Arrays.asList("access-list acl1 line 1 extended permit ip any4 any4",
                        "access-list acl1 line 2 extended permit ip any6 any6"),
                new ExtendedAccessListCliGenerator().generateCreateCliCommands(acl, null).stream()
                        .map(CliCommand::getCommand).collect(Collectors.toList()));
    }
}
