/*
 * Turns IKEv1 transform-set changes into CLI lines appended to the runtime's line list, with each
 * set identified by its name. generateDeltaCliLines sends CREATE to a full write and DEL to one
 * negate built from the deployed values. EDIT goes to generateFullDeltaLines, which compares name,
 * encryption, authentication and mode. A rename negates the old set and writes the new one in
 * full. A change under the same name goes through generateFullCliLines in delta mode, so only the
 * parts that changed are emitted.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.relations.ActionType;

public class IkevOneProposalCliGenerator extends GenericDeployingObjectCli<IkevOneProposal> {

    /**
     * Stores the state the generator methods read. deployedProposal is dereferenced on DEL and
     * EDIT, so it must be non-null for those actions.
     */
    public IkevOneProposalCliGenerator(IkevOneProposal deployingProposal, IkevOneProposal deployedProposal, ActionType deployingAction) {
        super.deployingObject = deployingProposal;
        super.deployedObject = deployedProposal;
        this.deployingAction = deployingAction;
    }

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        if (deployingAction == ActionType.CREATE) {
            generateFullCliLines(deltaCliRuntime, false);
        } else if (deployingAction == ActionType.DEL) {
            // remove old ones
            generateNegateLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            generateFullDeltaLines(deltaCliRuntime);
        } else {
            throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
        }
    }

    private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime, boolean isForDeltaCli) {
        final String cmdPrefix = getCommandPrefix(deployingObject.getName());
        // The main line is built once and shared by both branches below, e.g. "crypto ipsec ikev1
        // transform-set foo <enc> <auth>".
        final CliLine cliLine = new CliLine(0,
                cmdPrefix + " "
                        + deployingObject.getEncryptionMethod().getCliToken() + " "
                        + deployingObject.getAuthenticationMethod().getCliToken(),
                        CliLine.CommandType.VPN_IKE_PROPOSAL);

        // Full output is used when not in delta mode, or when there is no deployed object to
        // compare against.
        if (!isForDeltaCli || deployedObject == null) {
            deltaCliRuntime.getCliLines().add(cliLine);
            // when generating full, only generate the mode if it is not tunnel
            if (deployingObject.getMode() != IkevOneProposal.ModeType.TUNNEL) {
                deltaCliRuntime.getCliLines().add(new CliLine(0, cmdPrefix + " mode " +
                        deployingObject.getMode().getCliToken(),
                        CliLine.CommandType.VPN_IKE_PROPOSAL));
            }
        } else {
            // In delta mode the main line is repeated only if encryption or authentication
            // differs. A change that touches only the mode adds no main line.
            if (deployingObject.getAuthenticationMethod() != deployedObject.getAuthenticationMethod()
                    || deployingObject.getEncryptionMethod() != deployedObject.getEncryptionMethod()) {
                // add crypto ipsec ikev1 transform-set foo esp-all
                deltaCliRuntime.getCliLines().add(cliLine);
            }

            // in delta mode, if mode is different the new one is set when the earlier was tunnel,
            // otherwise the earlier one is negated

            if (deployedObject.getMode() != deployingObject.getMode()) {
                // Example: set foo was deployed in TUNNEL mode and now has another mode. This
                // emits "crypto ipsec ikev1 transform-set foo mode <new token>". If the deployed
                // mode was not TUNNEL, only "no ... foo mode <old token>" is emitted.
                if (deployedObject.getMode() == IkevOneProposal.ModeType.TUNNEL) {
                    deltaCliRuntime.getCliLines().add(new CliLine(0,
                            cmdPrefix + " mode " + deployingObject.getMode().getCliToken(),
                            CliLine.CommandType.VPN_IKE_PROPOSAL));
                } else {
                    deltaCliRuntime.getCliLines().add(new CliLine(0,
                            "no " + cmdPrefix + " mode " + deployedObject.getMode().getCliToken(),
                            CliLine.CommandType.VPN_IKE_PROPOSAL));
                }
            }
        }
    }

    private void generateNegateLines(DeltaCliRuntime deltaCliRuntime) {
        String cmdPrefix = getCommandPrefix(deployedObject.getName());
        // The negate repeats the deployed encryption and authentication tokens, so every part of
        // it comes from deployedObject.
        deltaCliRuntime.getCliLines().add(new CliLine(0,
                "no " + cmdPrefix + " "
                        + deployedObject.getEncryptionMethod().getCliToken() + " "
                        + deployedObject.getAuthenticationMethod().getCliToken(),
                        CliLine.CommandType.NO_VPN_IKE_PROPOSAL));
    }

    private void generateFullDeltaLines(DeltaCliRuntime deltaCliRuntime) {
        // Names are compared with equals, which needs a non-null deploying name. Example: a rename
        // from foo to bar emits the negate for foo first, then the full lines for bar.
        if (deployingObject.getName().equals(deployedObject.getName())) {

            // When the name and all three compared fields match, nothing is emitted.
            if (deployingObject.getAuthenticationMethod() != deployedObject.getAuthenticationMethod()
                    || deployingObject.getMode() != deployedObject.getMode()
                    || deployingObject.getEncryptionMethod() != deployedObject.getEncryptionMethod()) {
                generateFullCliLines(deltaCliRuntime, true);
            }
        } else {
            generateNegateLines(deltaCliRuntime);
            generateFullCliLines(deltaCliRuntime, false);
        }
    }

    private String getCommandPrefix(String name) {
        return "crypto ipsec ikev1 transform-set " + name;
    }
}
