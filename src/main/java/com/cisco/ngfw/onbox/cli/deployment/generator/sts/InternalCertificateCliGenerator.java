/*
 * Turns an internal certificate entity into device CLI. On create it decrypts the stored
 * certificate and private key and converts them into a list of base64 PKCS12 lines. It encrypts
 * each line again and emits an import block followed by a trustpoint block. Delete removes the
 * trustpoint and zeroizes the RSA key labelled with the entity name. Update deletes the deployed
 * object and recreates the committed one. The entity name serves as the import target, the
 * trustpoint and the key label, so delete must use the same name that create used.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Cli commands which need to be published to LINA to create Pkcs12 kepair from public key and
 * private key.
 */

public class InternalCertificateCliGenerator implements CliGenerator<InternalCertificate> {

    private static Logger logger = LoggerFactory.getLogger(InternalCertificateCliGenerator.class);

    @Override
    public List<CliCommand> generateCreateCliCommands(InternalCertificate committedObject, DeltaGenContext context) {
        // Any exception from decryption or PKCS12 conversion is logged and rethrown wrapped in
        // IllegalStateException, so callers only ever see that one unchecked type from this
        // method.
        try {
            String decryptedCertificate = EncryptionUtil.decrypt(committedObject.getCert().getEncryptedString());
            String decryptedPrivateKey = EncryptionUtil
                    .decrypt(committedObject.getPrivateKey().getEncryptedString());
            // The base64 lines keep the order returned by the toolbox, which the import block
            // relies on, and each is encrypted again so command text carries encrypted lines
            // rather than plain base64.
            List<String> certificateString = CertificateToolBox.getPkcs12Base64String(decryptedCertificate,
                    decryptedPrivateKey).stream().map(EncryptionUtil::encrypt).collect(Collectors.toList());
            logger.debug("sucessfully converted certString to base64");
            return generateCliCommands(committedObject, certificateString);
        } catch (Exception e) {
            logger.error("Failed to render public/private key to PKCS12 base64 string", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(final InternalCertificate committedObject,
                                                      final InternalCertificate deployedObject,
                                                      final DeltaGenContext context) {
        // Update is a full replace rather than a delta: the delete commands use the deployed
        // object's name and come before the create commands, which reuse the committed name.
        final List<CliCommand> deleteCliCommands = generateDeleteCliCommands(deployedObject, context);
        final List<CliCommand> createCliCommands = generateCreateCliCommands(committedObject, context);
        return concatCommands(deleteCliCommands, createCliCommands);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(final InternalCertificate deployedObject,
                                                      final DeltaGenContext context) {
        final List<CliCommand> cliCommands = new ArrayList<>();

        // Both delete commands are keyed by the deployed object's uuid and name, so a renamed
        // certificate is removed under its old name.
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT,
                "no crypto ca trustpoint " + deployedObject.getName() + " noconfirm"));
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT,
                "crypto key zeroize RSA label " + deployedObject.getName() + " noconfirm"));
        return cliCommands;
    }

    private List<CliCommand> generateCliCommands(final InternalCertificate certificate,
                                                 final List<String> certificateString) {
        // The import block is built first and the trustpoint block is appended to the same list,
        // so the output runs import, BEGIN, lines, END, quit, then trustpoint, revocation-check,
        // enrollment, exit.
        final List<CliCommand> cliCommands = generateSecretCommands(certificate, certificateString);

        final CliCommand headCommand = CliCommand.newCommand(certificate.getUuid(), CommandType.NEW_OBJECT,
                "crypto ca trustpoint " + certificate.getName());
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand("revocation-check none"));
        cliCommands.add(headCommand.newSubCommand("enrollment terminal"));
        cliCommands.add(headCommand.newSubCommand("exit"));
        return cliCommands;
    }

    private List<CliCommand> generateSecretCommands(InternalCertificate certificate,
                                                    List<String> certificateString) {

        final List<CliCommand> cliCommands = new ArrayList<>();
        final CliCommand headCommand = CliCommand.newCommand(certificate.getUuid(), CommandType.NEW_OBJECT,
                "crypto ca import " + certificate.getName() + " pkcs12 \"\" nointeractive");
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand("-----BEGIN PKCS12-----"));
        // Each payload line becomes a subcommand marked secret with its own text; for an empty
        // list only the BEGIN and END markers and quit are emitted under the import head.
        for (String line : certificateString) {
            final CliCommand secretCommand = CliCommand.Builder.newSubCommand(headCommand).command(line)
                    .markSecret(line).build();
            cliCommands.add(secretCommand);
        }
        cliCommands.add(headCommand.newSubCommand("-----END PKCS12-----"));
        cliCommands.add(headCommand.newSubCommand("quit"));
        return cliCommands;
    }


}
