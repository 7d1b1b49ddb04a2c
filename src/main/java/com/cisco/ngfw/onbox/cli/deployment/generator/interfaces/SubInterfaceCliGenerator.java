/*
 * Produces the naming and VLAN commands for sub-interfaces, overriding the rename hook of the
 * shared interface base generator. Both the VLAN assignment and the "no vlan" command are computed
 * first, then the branch depends on whether the committed and deployed names are empty, new or
 * changed. Each rename step is built by the private helper as a header command followed by an
 * optional "vlan" sub-command and an optional "nameif" sub-command.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubInterfaceCliGenerator extends InterfaceBaseCliGenerator<SubInterface> {

    @Autowired
    public SubInterfaceCliGenerator(List<InterfaceFeatureCliGenerator> interfaceFeatureCliGenerators,
                                    SystemInformationRepository systemInformationRepository, PlatformFeaturesUtils platformFeaturesUtils) {
        super(interfaceFeatureCliGenerators, systemInformationRepository, platformFeaturesUtils);
    }

    @Override
    void generateRenameCliCommands(InterfaceCommands interfaceCommands,
                                   SubInterface committedEntity, SubInterface deployedEntity) {

        // Both are worked out before branching; the "no vlan" command is used only in the branch
        // where the committed name is empty.
        Optional<String> assignVlanCommand = generateAssignVlanCommand(committedEntity, deployedEntity);
        Optional<String> noVlanCommand = generateNoVlanCommand(committedEntity, deployedEntity);

        if (StringUtils.isNotEmpty(committedEntity.getName())) {
            // First naming: a single rename step carries the name and any new VLAN.
            if (deployedEntity == null || StringUtils.isEmpty(deployedEntity.getName())) {
                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        CommandType.RENAME_INTERFACE, committedEntity,
                        committedEntity.getName(), assignVlanCommand)
                );
            } else if (!StringUtils.equals(deployedEntity.getName(), committedEntity.getName())) {
                // A changed name is sent in two steps, a transient name first and then the final
                // name, and both steps repeat the VLAN command when there is one.
                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        CommandType.RENAME_INTERFACE_TRANSIENT, committedEntity,
                        getTransientName(committedEntity), assignVlanCommand)
                );
                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        CommandType.RENAME_INTERFACE, committedEntity,
                        committedEntity.getName(), assignVlanCommand)
                );
            } else if (assignVlanCommand.isPresent()) {
                CliCommand headerCommand = generateHeaderCommand(committedEntity, CommandType.RENAME_INTERFACE);
                interfaceCommands.getOrdinaryCommands().add(headerCommand);
                interfaceCommands.getOrdinaryCommands().add(headerCommand.newSubCommand(assignVlanCommand.get()));
            }
        } else {
            // Name cleared: "no nameif" is sent, plus "no vlan" when the VLAN was removed, or the new
            // VLAN when it changed.
            if (deployedEntity != null && StringUtils.isNotEmpty(deployedEntity.getName())) {
                interfaceCommands.addNegativeGeneralSubCommand("no nameif");
                noVlanCommand.ifPresent(interfaceCommands::addNegativeGeneralSubCommand);
                // The committed name is empty here, so this adds a header and VLAN sub-command
                // only when a VLAN is assigned, and nothing otherwise.
                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        CommandType.RENAME_INTERFACE, committedEntity,
                        committedEntity.getName(), assignVlanCommand)
                );
            } else {
                interfaceCommands.addOrdinaryCommands(generateRenameCliCommands(
                        CommandType.RENAME_INTERFACE, committedEntity,
                        committedEntity.getName(), assignVlanCommand)
                );
                noVlanCommand.ifPresent(interfaceCommands::addNegativeGeneralSubCommand);
            }
        }

    }

    /**
     * && binds tighter than ||, so the result is empty when the deployed VLAN equals the committed
     * one or when the committed VLAN is NO_VLAN_ID. A new sub-interface with VLAN 100 gives "vlan
     * 100".
     */
    private Optional<String> generateAssignVlanCommand(SubInterface committedEntity, SubInterface deployedEntity) {
        if (deployedEntity != null && equalObjects(committedEntity.getVlan(), deployedEntity.getVlan())
                || committedEntity.getVlan() == SubInterface.NO_VLAN_ID) {
            return Optional.empty();
        }
        return Optional.of("vlan " + committedEntity.getVlan());
    }

    private Optional<String> generateNoVlanCommand(SubInterface committedEntity, SubInterface deployedEntity) {
        // The result is "no vlan" only when a deployed entity exists, the VLANs differ and the
        // committed VLAN is NO_VLAN_ID.
        if (!(deployedEntity == null || equalObjects(deployedEntity.getVlan(), committedEntity.getVlan())
                || committedEntity.getVlan() != SubInterface.NO_VLAN_ID)) {
            return Optional.of("no vlan");

        }
        return Optional.empty();
    }


    private List<CliCommand> generateRenameCliCommands(CommandType commandType,
                                                       SubInterface subInterface, String interfaceName,
                                                       Optional<String> vlanCommand) {
        // With neither a name nor a VLAN command there is nothing to attach to the header, so no
        // header is sent.
        if (StringUtils.isEmpty(interfaceName) && !vlanCommand.isPresent()) {
            return Collections.emptyList();
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand headerCommand = generateHeaderCommand(subInterface, commandType);
        cliCommands.add(headerCommand);
        // The VLAN sub-command goes before "nameif", so on a new sub-interface the VLAN is set
        // before the name.
        vlanCommand.ifPresent(command -> cliCommands.add(headerCommand.newSubCommand(command)));
        if (StringUtils.isNotEmpty(interfaceName)) {
            cliCommands.add(headerCommand.newSubCommand("nameif " + interfaceName));
        }

        return cliCommands;
    }


}
