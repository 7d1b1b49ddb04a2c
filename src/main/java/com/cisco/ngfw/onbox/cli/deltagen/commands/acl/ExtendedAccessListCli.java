/*
 * Supplies extended access-list rule text to the inherited create, delete and edit delta logic by
 * delegating raw line generation to one generator kept per instance.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.acl;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;

import java.util.List;

public class ExtendedAccessListCli extends AccessListCliBase<ExtendedAccessList> {
    private ExtendedAclLinesGenerator extendedAclLinesGenerator = new ExtendedAclLinesGenerator();

    @Override
    protected List<String> generateRawAceLines(ExtendedAccessList accessList, DeltaCliRuntime deltaCliRuntime,
            boolean isForDeploying) {
        // The base class passes true for the new object and false for the deployed one, so both
        // sides of an edit diff come from the same generator.
        return extendedAclLinesGenerator.generateRawAceLines(accessList, deltaCliRuntime, isForDeploying);
    }
}
