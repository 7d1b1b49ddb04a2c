/*
 * Builds the CLI commands for the PTP settings: domain number, clock mode and the set of
 * interfaces with PTP enabled. Create emits the domain and mode lines, then one "interface
 * <hardware name>" command per interface with a "ptp enable" sub-command. Update emits only what
 * differs between the committed and deployed settings. Delete emits nothing. Every command is an
 * OTHER_COMMAND tagged with the PTP entity's uuid.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ClockMode;
import com.cisco.ngfw.onbox.models.PTP;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PTPCliGenerator extends ConfigEntityCliGenerator<PTP> {

    /**
     * The trailing space lets the domain number be appended directly, giving e.g. "ptp domain 0".
     */
    private static final String DOMAIN = "ptp domain ";
    private static final String ENABLE = "ptp enable";
    private static final String DISABLE = "no ptp enable";
    private static final String INTERFACE = "interface";
    private static final String SPACE = " ";
    /**
     * The mode is either set to end-to-end transparent or negated with FORWARD_MODE.
     */
    private static final String TRANSPARENT_MODE = "ptp mode e2etransparent";
    private static final String FORWARD_MODE = "no ptp mode e2etransparent";

    @Override
    public List<CliCommand> generateCreateCliCommands(PTP committedObject, DeltaGenContext context) {
        List<CliCommand> allCommands = new ArrayList<>();
        allCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND,
                DOMAIN + committedObject.getDomainNumber()));
        // Any clock mode other than ENDTOENDTRANSPARENT yields "no ptp mode e2etransparent".
        allCommands
                .add(CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND, committedObject
                        .getClockMode().equals(ClockMode.ENDTOENDTRANSPARENT) ? TRANSPARENT_MODE : FORWARD_MODE));

        Set<PhysicalInterface> deployingPorts = committedObject.getInterfaces();
        // Commands follow the set's iteration order. For hardware name "GigabitEthernet1/1" the
        // pair is "interface GigabitEthernet1/1" with sub-command "ptp enable".
        for (PhysicalInterface depPort : deployingPorts) {
            CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND,
                    INTERFACE.concat(SPACE).concat(depPort.getHardwareName()));
            allCommands.add(mainCommand);
            allCommands.add(mainCommand.newSubCommand(ENABLE));
        }

        return allCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(PTP committedObject, PTP deployedObject,
            DeltaGenContext context) {
        List<CliCommand> allCommands = new ArrayList<>();
        // The domain line is re-sent only when the number differs.
        if (deployedObject.getDomainNumber() != committedObject.getDomainNumber()) {
            allCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND,
                    DOMAIN + committedObject.getDomainNumber()));
        }
        if (deployedObject.getClockMode() != committedObject.getClockMode()) {
            allCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND, committedObject
                    .getClockMode().equals(ClockMode.ENDTOENDTRANSPARENT) ? TRANSPARENT_MODE : FORWARD_MODE));
        }
        Set<PhysicalInterface> commitedPorts = committedObject.getInterfaces();
        Set<PhysicalInterface> deployedPorts = deployedObject.getInterfaces();
        // Membership uses PhysicalInterface equality via contains. With deployed {A, B} and
        // committed {B, C}, C is enabled, A is disabled and B gets no command.
        for (PhysicalInterface comPort : commitedPorts) {
            if (!deployedPorts.contains(comPort)) {
                CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND,
                        INTERFACE.concat(SPACE).concat(comPort.getHardwareName()));
                allCommands.add(mainCommand);
                allCommands.add(mainCommand.newSubCommand(ENABLE));
            }
        }
        // Interfaces dropped from the committed set get "no ptp enable" inside their interface
        // context.
        for (PhysicalInterface depPort : deployedPorts) {
            if (!commitedPorts.contains(depPort)) {
                CliCommand mainCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND,
                        INTERFACE.concat(SPACE).concat(depPort.getHardwareName()));
                allCommands.add(mainCommand);
                allCommands.add(mainCommand.newSubCommand(DISABLE));
            }
        }
        return allCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(PTP deployedObject, DeltaGenContext context) {
        // Removing the PTP entity produces no commands from this generator.
        return Collections.emptyList();
    }
}
