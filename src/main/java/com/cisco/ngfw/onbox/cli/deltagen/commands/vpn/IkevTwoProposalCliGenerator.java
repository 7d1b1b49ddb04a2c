/*
 * Turns IKEv2 IPsec proposal changes into CLI lines appended to the runtime's line list, with each
 * proposal identified by its name. CREATE writes the proposal in full, DEL negates it by its
 * deployed name, and EDIT goes to generateFullDeltaLines. A rename there negates the old proposal
 * and writes the new one in full. Under the same name, generateFullCliLines runs in delta mode and
 * re-emits only the encryption or integrity line that changed.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Arrays;

public class IkevTwoProposalCliGenerator extends GenericDeployingObjectCli<IkevTwoProposal> {

    /**
     * Stores the state the methods read. deployedProposal must be non-null for DEL and EDIT.
     */
    public IkevTwoProposalCliGenerator(IkevTwoProposal deployingProposal, IkevTwoProposal deployedProposal, ActionType deployingAction) {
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

        // The header is always written first, so any sub-lines emitted in delta mode land beneath
        // it.
        deltaCliRuntime.getCliLines().add(new CliLine(0, cmdPrefix, CliLine.CommandType.VPN_IKE_PROPOSAL));

        // Arrays.equals compares element by element in order, so the same types in a different
        // order count as a change.
        if (!isForDeltaCli || deployedObject == null ||
                !Arrays.equals(deployingObject.getEncryptionTypes(), deployedObject.getEncryptionTypes())) {
            // The concat helper supplies a leading space before each token, e.g. tokens x and y
            // give "protocol esp encryption x y".
            deltaCliRuntime.getCliLines().add(
                    new CliLine(1, "protocol esp encryption" +
                            concatEncryptionTypes(deployingObject.getEncryptionTypes())));
        }

        // This check is independent of the encryption check. In delta mode a change to integrity
        // alone emits only the header and this line.
        if (!isForDeltaCli || deployedObject == null ||
                !Arrays.equals(deployingObject.getIntegrityTypes(), deployedObject.getIntegrityTypes())) {
            deltaCliRuntime.getCliLines().add(
                    new CliLine(1, "protocol esp integrity" +
                            concatIntegrityTypes(deployingObject.getIntegrityTypes())));
        }
    }

    private void generateNegateLines(DeltaCliRuntime deltaCliRuntime) {
        String cmdPrefix = getCommandPrefix(deployedObject.getName());
        // The negate uses the deployed name, so a rename removes the old proposal.
        deltaCliRuntime.getCliLines().add(new CliLine(0, "no " + cmdPrefix, CliLine.CommandType.NO_VPN_IKE_PROPOSAL));
    }

    private void generateFullDeltaLines(DeltaCliRuntime deltaCliRuntime) {
        // A rename, e.g. from p1 to p2, emits "no ... p1" and then the full lines for p2.
        if (deployingObject.getName().equals(deployedObject.getName())) {

            // If neither array changed under the same name, nothing is emitted, not even the
            // header.
            if (!Arrays.equals(deployingObject.getEncryptionTypes(), deployedObject.getEncryptionTypes()) ||
                    !Arrays.equals(deployingObject.getIntegrityTypes(), deployedObject.getIntegrityTypes())) {
                generateFullCliLines(deltaCliRuntime, true);
            }
        } else {
            generateNegateLines(deltaCliRuntime);
            generateFullCliLines(deltaCliRuntime, false);
        }
    }

    private String getCommandPrefix(String name) {
        return "crypto ipsec ikev2 ipsec-proposal " + name;
    }

    private String concatEncryptionTypes(IkevTwoProposal.IkevTwoProposalEncryptType[] encryptTypes) {
        StringBuilder sb = new StringBuilder();
        // Each token is prefixed with a space. An empty array returns an empty string, leaving
        // only the keyword on the line.
        for (IkevTwoProposal.IkevTwoProposalEncryptType aType : encryptTypes) {
            sb.append(" ").append(aType.getCliToken());
        }
        return sb.toString();
    }

    private String concatIntegrityTypes(IkevTwoProposal.IkevTwoProposalIntegrityType[] integrityTypes) {
        StringBuilder sb = new StringBuilder();
        // Built in the same way as the encryption list, in array order.
        for (IkevTwoProposal.IkevTwoProposalIntegrityType aType : integrityTypes) {
            sb.append(" ").append(aType.getCliToken());
        }
        return sb.toString();
    }

}
