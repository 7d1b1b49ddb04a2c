/*
 * Builds CLI for an external CA certificate held as a trustpoint. Create defines the trustpoint
 * with terminal enrollment, pastes the decrypted certificate under authenticate, enrolls, then
 * sets revocation checking. Delete removes the trustpoint, and update deletes and then recreates
 * it. Objects flagged as system defined produce no commands through the three context-taking
 * methods, while the package-private overloads do the work without that check.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateCliGenerator extends ConfigEntityCliGenerator<ExternalCACertificate> {

    /**
     * Subcommand text that closes each submode opened below.
     */
    private static final String EXIT = "exit";

    @Override
    public List<CliCommand> generateCreateCliCommands(ExternalCACertificate committedObject, DeltaGenContext context) {
        if (committedObject.getIsSystemDefined()) {
            return Collections.emptyList();
        }
        return generateCreateCliCommands(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(ExternalCACertificate committedObject, ExternalCACertificate deployedObject, DeltaGenContext context) {
        // Only the committed object's flag is checked here; the deployed object's flag is not
        // consulted before its delete is emitted.
        if (committedObject.getIsSystemDefined()) {
            return Collections.emptyList();
        }
        // The delete comes before the create, so the trustpoint is rebuilt in full even when a
        // single field such as the cache time changed.
        return Stream.of(
                generateDeleteCliCommands(deployedObject),
                generateCreateCliCommands(committedObject)
        )
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }


    @Override
    public List<CliCommand> generateDeleteCliCommands(ExternalCACertificate deployedObject, DeltaGenContext context) {
        if (deployedObject.getIsSystemDefined()) {
            return Collections.emptyList();
        }
        return generateDeleteCliCommands(deployedObject);
    }

    /**
     * Order: trustpoint definition, certificate authentication, enrollment, then revocation
     * settings; the later blocks all name the trustpoint defined first.
     */
    List<CliCommand> generateCreateCliCommands(ExternalCACertificate externalCACertificate) {
        List<CliCommand> cliCommands = new ArrayList<>();
        cliCommands.addAll(generateTrustPointCliCommands(externalCACertificate));
        cliCommands.addAll(generateAuthenticateCliCommands(externalCACertificate));
        cliCommands.addAll(generateEnrollCliCommands(externalCACertificate));
        cliCommands.addAll(generateRevocationCheckCliCommands(externalCACertificate));
        return cliCommands;
    }

    List<CliCommand> generateDeleteCliCommands(ExternalCACertificate deployedObject) {
        // One command keyed by the deployed UUID, with noconfirm appended to the trustpoint
        // removal.
        return Collections.singletonList(
                CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT,
                        "no crypto ca trustpoint " + deployedObject.getName() + " noconfirm")
        );
    }

    private List<CliCommand> generateEnrollCliCommands(ExternalCACertificate externalCACertificate) {
        CliCommand mainCliCommand = CliCommand.newCommand(externalCACertificate.getUuid(), CommandType.NEW_OBJECT, "crypto ca enroll " + externalCACertificate.getName() + " noconfirm");
        // The enroll command is followed only by an exit subcommand.
        CliCommand exitCliCommand = mainCliCommand.newSubCommand(EXIT);
        return Arrays.asList(mainCliCommand, exitCliCommand);

    }

    private List<CliCommand> generateAuthenticateCliCommands(ExternalCACertificate externalCACertificate) {
        List<CliCommand> cliCommands = new ArrayList<>();

        CliCommand mainCliCommand = CliCommand.newCommand(externalCACertificate.getUuid(), CommandType.NEW_OBJECT, "crypto ca authenticate " + externalCACertificate.getName() + " nointeractive");
        cliCommands.add(mainCliCommand);

        // The stored certificate is decrypted and split on "\n" with empty pieces dropped, and
        // each line becomes its own subcommand. A three-line PEM text with a trailing newline
        // yields three subcommands.
        List<CliCommand> collect = Splitter.on("\n").omitEmptyStrings()
                .splitToList(EncryptionUtil.decrypt(externalCACertificate.getCert().getEncryptedString())).stream()
                .map(mainCliCommand::newSubCommand)
                .collect(Collectors.toList());
        cliCommands.addAll(collect);

        // "quit" follows the pasted certificate lines and comes before the final exit.
        cliCommands.add(mainCliCommand.newSubCommand("quit"));
        cliCommands.add(mainCliCommand.newSubCommand(EXIT));
        return cliCommands;
    }

    private List<CliCommand> generateTrustPointCliCommands(ExternalCACertificate externalCACertificate) {
        CliCommand mainCliCommand = CliCommand.newCommand(externalCACertificate.getUuid(), CommandType.NEW_OBJECT, "crypto ca trustpoint " + externalCACertificate.getName());
        CliCommand enrollmentTerminalCliCommand = mainCliCommand.newSubCommand("enrollment terminal");
        CliCommand exitCliCommand = mainCliCommand.newSubCommand(EXIT);
        return Arrays.asList(mainCliCommand, enrollmentTerminalCliCommand, exitCliCommand);
    }

    private List<CliCommand> generateRevocationCheckCliCommands(ExternalCACertificate externalCACertificate) {
        // Reopens the same trustpoint as a new main command, separate from the one built in
        // generateTrustPointCliCommands.
        CliCommand mainCliCommand = CliCommand.newCommand(externalCACertificate.getUuid(), CommandType.NEW_OBJECT, "crypto ca trustpoint " + externalCACertificate.getName());
        // The revocation-check value is written using its toString form, unchanged.
        CliCommand revocationCheckCliCommand = mainCliCommand.newSubCommand("revocation-check " + externalCACertificate.getRevocationCheck().toString());
        // The nonce flag is always stated, as either the positive or the "no" form.
        CliCommand ocspDisableNonce = mainCliCommand.newSubCommand(externalCACertificate.getDisableOcspNonce() ? "ocsp disable-nonce" : "no ocsp disable-nonce");
        // "crl configure" and "cache-time" are sibling subcommands of the trustpoint, followed by
        // a single exit.
        CliCommand crlConfigureCommand = mainCliCommand.newSubCommand("crl configure");
        CliCommand cacheTimeCommand = mainCliCommand.newSubCommand("cache-time " + externalCACertificate.getCrlCacheTime());
        CliCommand exitCliCommand = mainCliCommand.newSubCommand(EXIT);
        return Arrays.asList(mainCliCommand, revocationCheckCliCommand, ocspDisableNonce, crlConfigureCommand, cacheTimeCommand, exitCliCommand);
    }
}
