/*
 * Produces group-policy CLI lines according to the deploy action. A create hands the new policy to
 * the generator for a full set of lines, and a delete hands it the deployed policy for removal
 * lines. An edit passes both the new and the deployed policy to the differ instead of removing and
 * rewriting, and any other action writes nothing.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaVpnGroupPolicyCli extends GenericDeployingObjectCli<RaVpnGroupPolicy> {

    private static Logger logger = LoggerFactory.getLogger(RaVpnGroupPolicyCli.class);
    
    /**
     * One differ and one generator are held per instance, and generateDeltaCliLines uses them for
     * every call.
     */
    private RaVpnGroupPolicyCliDiffer groupPolicyCliDiffer = new RaVpnGroupPolicyCliDiffer();
    private RaVpnGroupPolicyCliGen raVpnGroupPolicyCliGen = new RaVpnGroupPolicyCliGen();

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        if (deployingAction == ActionType.CREATE) {
            logger.debug("Generating Group Policy create CLI");
            raVpnGroupPolicyCliGen.generateFullCliLines((RaVpnGroupPolicy)deployingObject, deltaCliRuntime);
        }
        else if (deployingAction == ActionType.DEL) {
            logger.debug("Generating Group Policy delete CLI");
            raVpnGroupPolicyCliGen.generateDeleteLines((RaVpnGroupPolicy)deployedObject, deltaCliRuntime);
        }
        else if (deployingAction == ActionType.EDIT) {
            logger.debug("Generating Group Policy edit CLI");
            groupPolicyCliDiffer.diffDeltaCli((RaVpnGroupPolicy)deployingObject, (RaVpnGroupPolicy)deployedObject, deltaCliRuntime);
        }

    }
}
