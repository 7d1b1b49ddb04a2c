/*
 * Emits hardware-bypass commands for a bypass pair: one for manual (immediate) bypass and one for
 * bypass on power-down. Each command is produced only when there is no deployed object or when its
 * flag differs from the deploying one. The "no" form is used when the deploying flag is off.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.HardwareBypass;

import java.util.List;

public class HardwareBypassCli extends GenericDeployingObjectCli<HardwareBypass> {

    private String cliLine;

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        deltaCliRuntime.getDeltaCliGenerator().getConfigurationEntityRepository().getAll(HardwareBypass.class, new RepositoryParam());

        // Example: a deployed manual flag of false and a deploying flag of true give
        // "hardware-bypass manual " followed by the pair. Equal flags give nothing.
        if (deployedObject == null || deployedObject.getBypassImmediately() != deployingObject.getBypassImmediately()) {
            if(deployingObject.getBypassImmediately()) {
                cliLine = "hardware-bypass manual " + deployingObject.getBypassPair().getBypassPair();
            } else {
                cliLine = "no hardware-bypass manual " +  deployingObject.getBypassPair().getBypassPair();
            }
            cliLines.add(new CliLine(0, cliLine));
        }

        // This is checked independently of the manual flag, so both commands can appear, with the
        // manual one first.
        if (deployedObject == null || deployedObject.getBypassPowerDown() != deployingObject.getBypassPowerDown()) {
            if(deployingObject.getBypassPowerDown()) {
                cliLine = "hardware-bypass " +  deployingObject.getBypassPair().getBypassPair();
            } else {
                cliLine = "no hardware-bypass " +  deployingObject.getBypassPair().getBypassPair();
            }
            cliLines.add(new CliLine(0, cliLine));
        }
    }
}
