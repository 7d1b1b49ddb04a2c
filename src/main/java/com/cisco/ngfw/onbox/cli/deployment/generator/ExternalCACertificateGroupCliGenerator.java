/*
 * Turns a change to the certificate group into commands for the certificates it holds, using the
 * certificate generator injected at construction. Create and delete yield no commands. Update runs
 * only for one fixed group UUID: it compares the deployed and committed certificate sets by name,
 * collects delete commands for names that disappeared, then create commands for names that
 * appeared.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link ConfigEntityCliGenerator} for {@link ExternalCACertificateGroup}. No commands are sent for the group itself,
 * <br>
 * only for the certificates it references.
 * <br>
 * Certificate delete and create command generators are called in the update commands.
 * <br>
 * Only the system defined group is supported.
 */
@Component
public class ExternalCACertificateGroupCliGenerator extends ConfigEntityCliGenerator<ExternalCACertificateGroup> {

    /**
     * Supplies the per-certificate delete and create commands that the update method concatenates
     * into one list.
     */
    private ExternalCACertificateCliGenerator externalCACertificateCliGenerator;

    @Autowired
    public ExternalCACertificateGroupCliGenerator(ExternalCACertificateCliGenerator externalCACertificateCliGenerator) {
        this.externalCACertificateCliGenerator = externalCACertificateCliGenerator;
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(ExternalCACertificateGroup committedObject,
                                                      DeltaGenContext context) {
        // An empty list, so creating the group sends nothing to the device.
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(ExternalCACertificateGroup committedObject,
                                                      ExternalCACertificateGroup deployedObject,
                                                      DeltaGenContext context) {
        // uuid of the system defined group
        if (committedObject.getUuid().equals("62fc9adf-f6a5-11ea-a0ff-675b7219f4c0")) {
            List<CliCommand> cliCommands = new ArrayList<>();

            // A null certificate set is treated as empty, so if one side has no certificates,
            // every certificate on the other side is deleted or created.
            Set<ExternalCACertificate> deployedCertificates = Optional
                    .ofNullable(deployedObject.getCertificates())
                    .orElse(Collections.emptySortedSet());
            Set<ExternalCACertificate> committedCertificates = Optional
                    .ofNullable(committedObject.getCertificates())
                    .orElse(Collections.emptySortedSet());

            // Certificates are matched by name only, so one whose name is unchanged but whose
            // content differs produces no commands.
            Set<String> committedCertificateNames = committedCertificates
                    .stream()
                    .map(ConfigEntity::getName)
                    .collect(Collectors.toSet());
            Set<String> deployedCertificateNames = deployedCertificates
                    .stream()
                    .map(ConfigEntity::getName)
                    .collect(Collectors.toSet());

            // Deletes are appended before creates. For deployed {A, B} and committed {B, C}, the
            // list holds A's delete commands, then C's create commands, and nothing for B.
            deployedCertificates
                    .stream()
                    .filter(certificate -> !committedCertificateNames.contains(certificate.getName()))
                    .map(externalCACertificateCliGenerator::generateDeleteCliCommands)
                    .forEach(cliCommands::addAll);

            committedCertificates
                    .stream()
                    .filter(certificate -> !deployedCertificateNames.contains(certificate.getName()))
                    .map(externalCACertificateCliGenerator::generateCreateCliCommands)
                    .forEach(cliCommands::addAll);

            return cliCommands;
        }
        // Any other group UUID yields no commands, even if its certificates changed.
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(ExternalCACertificateGroup deployedObject,
                                                      DeltaGenContext context) {
        // Deleting the group sends nothing, and its certificates are not removed by this method.
        return Collections.emptyList();
    }


}
