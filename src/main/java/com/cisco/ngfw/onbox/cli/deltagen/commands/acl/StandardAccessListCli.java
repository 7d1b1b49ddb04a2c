/*
 * Plugs the standard-ACL line generator into AccessListCliBase by delegating raw ACE line
 * generation to a StandardAclLinesGenerator held by each instance.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.acl;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;

import java.util.List;

public class StandardAccessListCli extends AccessListCliBase<StandardAccessList> {

    private StandardAclLinesGenerator aclLinesGenerator = new StandardAclLinesGenerator();

    @Override
    protected List<String> generateRawAceLines(StandardAccessList accessList, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying) {
        return aclLinesGenerator.generateRawAceLines(accessList, deltaCliRuntime, isForDeploying);
    }

}
