/*
 * Shared base for the IKE proposal generators. It fulfills the context-taking CliGenerator methods
 * by forwarding each one to a package-private abstract method that takes only the model objects,
 * so the DeltaGenContext is dropped. It also supplies static builders for the pair of
 * strong-encryption commands, which belong to no single proposal.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;

import java.util.List;

public abstract class IkeProposalBaseCliGenerator<T extends IkeProposalBase>
        implements CliGenerator<T> {

    /**
     * Both strong-encryption commands use this fixed owner id in place of any proposal UUID.
     */
    private static final String OWNER_UUID = "strongEncryption";
    private static final String STRONG_ENCRYPTION_DISABLE = "strong-encryption-disable";
    private static final String NO_STRONG_ENCRYPTION_DISABLE = "no strong-encryption-disable";

    @Override
    public List<CliCommand> generateCreateCliCommands(T committedObject, DeltaGenContext context) {
        return generateCreateCliCommands(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject, DeltaGenContext context) {
        return generateUpdateCliCommands(committedObject, deployedObject);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(T deployedObject, DeltaGenContext context) {
        return generateRemoveCliCommands(deployedObject);
    }

    abstract List<CliCommand> generateCreateCliCommands(T committedObject);

    abstract List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject);

    abstract List<CliCommand> generateRemoveCliCommands(T deployedObject);

    /**
     * Builds the line that turns strong-encryption-disable on. The negated form built below shares
     * the same owner id and command type, so the two differ only in text.
     */
    public static CliCommand generateStrongEncryptionCommand() {
        return CliCommand.newCommand(
                OWNER_UUID,
                CommandType.STRONG_ENCRYPTION,
                STRONG_ENCRYPTION_DISABLE);
    }

    public static CliCommand generateNoStrongEncryptionCommand() {
        return CliCommand.newCommand(
                OWNER_UUID,
                CommandType.STRONG_ENCRYPTION,
                NO_STRONG_ENCRYPTION_DISABLE);
    }
}
