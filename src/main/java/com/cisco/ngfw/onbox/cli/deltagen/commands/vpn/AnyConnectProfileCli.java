/*
 * Turns one AnyConnect profile change into CLI lines in the shared runtime, choosing the path from
 * the deploying action. A create builds the full profile, a delete negates the deployed one, and
 * an edit resolves both sides and either emits a true delta or negates everything and rebuilds.
 * Each handled action is then recorded by profile UUID in a map kept in the runtime's cache.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * entry point for delta cli command on AnyConnectProfile used by Ding
 * queues generation of delta cli according to relationship between the profile and its dependent sub-objects
 *
 */
@Deprecated
public class AnyConnectProfileCli extends GenericDeployingObjectCli<AnyConnectProfile> {
    private static Logger logger = LoggerFactory.getLogger(AnyConnectProfileCli.class);

    private AnyConnectProfileCliGen anyConnectProfileCliGen = new AnyConnectProfileCliGen();

    private AnyConnectProfileCliDiffer anyConnectProfileCliDiffer = new AnyConnectProfileCliDiffer();

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        if (deployingAction == ActionType.CREATE) {
            // A create passes false as the last argument, while the edit fallback below passes
            // true for the same call.
            anyConnectProfileCliGen.generateFullCliLines(deployingObject, deltaCliRuntime, false);
        } else if (deployingAction == ActionType.DEL) { // if this profile is deleted
            anyConnectProfileCliGen.negateDeployedProfile(deployedObject, deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            // The operation are processed in diffDeltaCli
            diffDeltaCli(deltaCliRuntime);
        } else {
            // Any other action throws before the map below is touched, so nothing is recorded for
            // this profile.
            throw new IllegalStateException("Invalid AnyConnectProfile deployingAction: " + deployingAction);
        }

        // record the action done for this profile in anyconnectProfileCliDoneUuidMap
        Map<String, ActionType> cliDoneUuidMap = (Map<String, ActionType>) deltaCliRuntime.getOrPutCachedData(
                "anyconnectProfileCliDoneUuidToActionMap", new HashMap(0));
        // Keyed by the deploying object's UUID, so a later put for the same profile in the same
        // runtime overwrites the earlier action.
        cliDoneUuidMap.put(deployingObject.getUuid(), deployingAction);
    }

    private void diffDeltaCli(DeltaCliRuntime deltaCliRuntime) {

        // The deploying side is resolved with true and the deployed side with false, matching the
        // flag used by the other resolve calls.
        AnyConnectProfileEntities deployingProfEntities =
                AnyConnectProfileEntities.resolveAnyConnectProfile(deployingObject, true, deltaCliRuntime);
        AnyConnectProfileEntities deployedProfEntities =
                AnyConnectProfileEntities.resolveAnyConnectProfile(deployedObject, false, deltaCliRuntime);

        if (anyConnectProfileCliDiffer.shouldDiffForTrueDeltaCli(deployingProfEntities, deployedProfEntities,
                deltaCliRuntime)) {
            logger.info("Generating true delta CLI for AnyConnectProfile: {}", deployingObject.getName());
            anyConnectProfileCliDiffer.diffDeltaCli(deployingProfEntities, deployedProfEntities, deltaCliRuntime);
        } else {
            logger.info("Negating deployed and re-generating full CLI for AnyConnectProfile: {}",
                    deployingObject.getName());
            // Negation runs before regeneration so its "no" lines come ahead of the re-added lines
            // in the shared CLI list.
            anyConnectProfileCliGen.negateDeployedProfile(deployedObject, deltaCliRuntime);
            anyConnectProfileCliGen.generateFullCliLines(deployingObject, deltaCliRuntime, true);
        }
    }
}
