/*
 * Builds the CLI lines for an IKEv2 IPsec proposal: a head command naming the proposal, with
 * encryption and integrity lines derived from it as sub-commands. The concat overloads turn each
 * algorithm array into one space-separated token string. When the name is unchanged, an update
 * re-sends the head plus only the lines whose arrays changed. A rename becomes a delete of the
 * deployed name followed by a full create of the committed one.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IkeTwoProposalCliGenerator extends IkeProposalBaseCliGenerator<IkevTwoProposal> {

    /**
     * Each template takes one %s: the proposal name for the prefix and delete forms, or the joined
     * token string for the protocol lines.
     */
    private static final String COMMAND_PREFIX = "crypto ipsec ikev2 ipsec-proposal %s";
    private static final String COMMAND_INTEGRITY_TYPES = "protocol esp integrity %s";
    private static final String COMMAND_ENCRYPTION_TYPES = "protocol esp encryption %s";
    private static final String COMMAND_DELETE = "no crypto ipsec ikev2 ipsec-proposal %s";

    @Override
    List<CliCommand> generateCreateCliCommands(IkevTwoProposal proposal) {
        List<CliCommand> cliCommands = new ArrayList<>();
        String cmdPrefix = getCommandPrefix(proposal.getName());

        // The head is added first, and both sub-commands come from it through newSubCommand, so
        // the list order is head, encryption, integrity.
        CliCommand headCommand = CliCommand.newCommand(proposal.getUuid(), CommandType.VPN_IKE_POLICY, cmdPrefix);
        cliCommands.add(headCommand);

        cliCommands.add(headCommand.newSubCommand(getEncryptionTypesCommand(proposal)));
        cliCommands.add(headCommand.newSubCommand(getIntegrityTypesCommand(proposal)));

        return cliCommands;
    }

    @Override
    List<CliCommand> generateUpdateCliCommands(IkevTwoProposal committedObject, IkevTwoProposal deployedObject) {
        List<CliCommand> cliCommands = new ArrayList<>();
        if (committedObject.getName().equals(deployedObject.getName())) {
            // Arrays.equals compares element by element in order, so the same types listed in a
            // different order count as a change.
            boolean encryptionTypesChanged = !Arrays.equals(committedObject.getEncryptionTypes(),
                                                            deployedObject.getEncryptionTypes());
            boolean integrityTypesChanged = !Arrays.equals(committedObject.getIntegrityTypes(),
                                                           deployedObject.getIntegrityTypes());
            if (encryptionTypesChanged || integrityTypesChanged) {
                String cmdPrefix = getCommandPrefix(committedObject.getName());

                CliCommand headCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.VPN_IKE_POLICY,
                                                               cmdPrefix);
                // The head is re-sent whenever either array changed, because each changed line is
                // derived from it as a sub-command.
                cliCommands.add(headCommand);

                if (encryptionTypesChanged) {
                    cliCommands.add(headCommand.newSubCommand(getEncryptionTypesCommand(committedObject)));
                }
                if (integrityTypesChanged) {
                    cliCommands.add(headCommand.newSubCommand(getIntegrityTypesCommand(committedObject)));
                }
            }
        } else {
            // remove old one and add new one
            cliCommands.addAll(generateRemoveCliCommands(deployedObject));
            cliCommands.addAll(generateCreateCliCommands(committedObject));
        }
        return cliCommands;
    }

    @Override
    List<CliCommand> generateRemoveCliCommands(IkevTwoProposal proposal) {
        // Deletion needs only the name: a proposal named P1 gives "no crypto ipsec ikev2
        // ipsec-proposal P1".
        CliCommand command = CliCommand.newCommand(proposal.getUuid(), CommandType.NO_VPN_IKE_PROPOSAL,
                                                   getDeleteCommand(proposal.getName()));
        return Collections.singletonList(command);
    }

    private String getCommandPrefix(String name) {
        return String.format(COMMAND_PREFIX, name);
    }

    private String getDeleteCommand(String name) {
        return String.format(COMMAND_DELETE, name);
    }

    private String getIntegrityTypesCommand(IkevTwoProposal proposal) {
        return String.format(COMMAND_INTEGRITY_TYPES, concat(proposal.getIntegrityTypes()));
    }

    private String getEncryptionTypesCommand(IkevTwoProposal proposal) {
        return String.format(COMMAND_ENCRYPTION_TYPES, concat(proposal.getEncryptionTypes()));
    }

    /**
     * Joins the tokens with single spaces. Two types with tokens x and y give "protocol esp
     * encryption x y". An empty array joins to an empty string, which leaves a trailing space
     * after the keyword.
     */
    private String concat(IkevTwoProposal.IkevTwoProposalEncryptType[] encryptionTypes) {
        return Stream.of(encryptionTypes)
                .map(IkevTwoProposal.IkevTwoProposalEncryptType::getCliToken)
                .collect(Collectors.joining(" "));
    }

    private String concat(IkevTwoProposal.IkevTwoProposalIntegrityType[] integrityTypes) {
        return Stream.of(integrityTypes)
                .map(IkevTwoProposal.IkevTwoProposalIntegrityType::getCliToken)
                .collect(Collectors.joining(" "));
    }
}
