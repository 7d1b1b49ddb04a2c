/*
 * Turns an IKEv1 proposal model into transform-set CLI lines. Every line starts with a prefix
 * built from the proposal name, followed by the encryption and authentication tokens. On create, a
 * separate mode line is added only when the mode is not tunnel. Updates compare the committed
 * object with the deployed one: a renamed proposal becomes a remove of the deployed set followed
 * by a create of the committed one, and a same-name change goes through the private edit path,
 * which emits only the lines that differ.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;

import java.util.ArrayList;
import java.util.List;

import org.javers.common.collections.Lists;

public class IkeOneProposalCliGenerator
        extends IkeProposalBaseCliGenerator<IkevOneProposal> {

    @Override
    List<CliCommand> generateCreateCliCommands(IkevOneProposal ikevOneProposal) {
        // For a proposal named TS1, the first line reads "crypto ipsec ikev1 transform-set TS1
        // <encryption token> <authentication token>".
        List<CliCommand> cliCommands = new ArrayList<>();
        String cmdPrefix = getCommandPrefix(ikevOneProposal.getName());

        cliCommands.add(CliCommand.newCommand(
                ikevOneProposal.getUuid(),
                CommandType.VPN_IKE_PROPOSAL,
                cmdPrefix + " "
                + ikevOneProposal.getEncryptionMethod().getCliToken()
                + " " + ikevOneProposal.getAuthenticationMethod().getCliToken()));

        // Tunnel gets no mode line here, so a tunnel proposal yields one command and any other
        // mode yields two, both under the proposal UUID.
        if (ikevOneProposal.getMode() != IkevOneProposal.ModeType.TUNNEL) {
            cliCommands.add(CliCommand.newCommand(
                    ikevOneProposal.getUuid(),
                    CommandType.VPN_IKE_PROPOSAL,
                    cmdPrefix + " mode " + ikevOneProposal.getMode().getCliToken()));
        }

        return cliCommands;
    }

    @Override
    List<CliCommand> generateRemoveCliCommands(IkevOneProposal ikevOneProposal) {
        String cmdPrefix = getCommandPrefix(ikevOneProposal.getName());
        // The negation repeats the given object's encryption and authentication tokens after "no"
        // and the prefix, as a single NO_VPN_IKE_PROPOSAL command.
        return Lists.asList(CliCommand.newCommand(
                ikevOneProposal.getUuid(),
                CommandType.NO_VPN_IKE_PROPOSAL,
                "no " + cmdPrefix + " " + ikevOneProposal.getEncryptionMethod().getCliToken() + " "
                + ikevOneProposal.getAuthenticationMethod().getCliToken()));
    }

    @Override
    List<CliCommand> generateUpdateCliCommands(IkevOneProposal committedObject, IkevOneProposal deployedObject) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // The name is in every command prefix, so a renamed proposal cannot be edited in place.
        // When the names match and none of the three enum fields differ, the result is an empty
        // list.
        if (committedObject.getName().equals(deployedObject.getName())) {
            if (committedObject.getAuthenticationMethod() != deployedObject.getAuthenticationMethod()
                    || committedObject.getMode() != deployedObject.getMode()
                    || committedObject.getEncryptionMethod() != deployedObject.getEncryptionMethod()) {
                cliCommands.addAll(generateEditCliCommands(committedObject, deployedObject));
            }
        } else {
            // The removal is placed first, so the deployed name is negated before the committed
            // one is written.
            cliCommands.addAll(generateRemoveCliCommands(deployedObject));
            cliCommands.addAll(generateCreateCliCommands(committedObject));
        }
        return cliCommands;
    }

    /**
     * Commands built here carry the deployed object's UUID, while their text comes from the
     * committed values.
     */
    private List<CliCommand> generateEditCliCommands(IkevOneProposal committedObject, IkevOneProposal deployedObject) {
        List<CliCommand> cliCommands = new ArrayList<>();
        String cmdPrefix = getCommandPrefix(committedObject.getName());
        // A change to either token re-issues the whole encryption-plus-authentication line,
        // because both tokens sit on the same command.
        if (committedObject.getAuthenticationMethod() != deployedObject.getAuthenticationMethod()
                || committedObject.getEncryptionMethod() != deployedObject.getEncryptionMethod()) {
            cliCommands.add(CliCommand.newCommand(
                    deployedObject.getUuid(),
                    CommandType.VPN_IKE_PROPOSAL,
                    cmdPrefix + " "
                    + committedObject.getEncryptionMethod().getCliToken() + " "
                    + committedObject.getAuthenticationMethod().getCliToken()));
        }

        if (deployedObject.getMode() != committedObject.getMode()) {
            // Moving away from tunnel writes the committed mode. When the deployed mode is not
            // tunnel, the deployed mode line is negated instead and no new mode line is written.
            if (deployedObject.getMode() == IkevOneProposal.ModeType.TUNNEL) {
                cliCommands.add(CliCommand.newCommand(
                        deployedObject.getUuid(),
                        CommandType.VPN_IKE_PROPOSAL,
                        cmdPrefix + " mode " + committedObject.getMode().getCliToken()));
            } else {
                cliCommands.add(CliCommand.newCommand(
                        deployedObject.getUuid(),
                        CommandType.VPN_IKE_PROPOSAL,
                        "no " + cmdPrefix + " mode " + deployedObject.getMode().getCliToken()));
            }
        }

        return cliCommands;
    }

    private String getCommandPrefix(String name) {
        return "crypto ipsec ikev1 transform-set " + name;
    }

}
