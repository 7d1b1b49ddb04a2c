/*
 * Emits, per deployment, a single strong-encryption CLI line or its negation under the
 * STRONG_ENCRYPTION command type, and nothing when no IKE proposals are configured. collectLines
 * reads every IkeProposalBase through the configuration repository with an internal repository
 * parameter. It then asks the crypto compliance checker for the device state and hands the chosen
 * line to the inherited getCommandsAsStream. The dependent-ID set and the delta flag it receives
 * are not consulted, so the output depends only on whether proposals exist and on compliance.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.IkeProposalBaseCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * CLI collector for generating strong encryption commands
 */
@Component
@Scope("prototype")
public class StrongEncryptionCliCommandCollector extends AbstractCliCommandCollector {

    /**
     * The single command type this collector reports as its dependency, held in an immutable list.
     */
    private final List<CommandType> dependentCommandTypes = ImmutableList.of(CommandType.STRONG_ENCRYPTION);

    /**
     * Internal-source parameter reused for every repository read made by this collector.
     */
    private final RepositoryParam param = RepositoryParam.internal();
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final CryptoComplianceChecker cryptoComplianceChecker;



    @Autowired
    public StrongEncryptionCliCommandCollector(DeploymentCliCommandRepository cliCommandRepository,
                                               ConfigurationEntityRepository configurationEntityRepository,
                                               CryptoComplianceChecker cryptoComplianceChecker) {
        super(cliCommandRepository);
        this.configurationEntityRepository = configurationEntityRepository;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
    }

    @Override
    public List<CommandType> getDependentCommandTypes() {
        return dependentCommandTypes;
    }

    /*
     * Nothing is generated when no IKE proposals exist.
     * Otherwise we generate the strong encryption command when not crypto compliant,
     * and its NO command when crypto compliant
     */
    @Override
    public Stream<CommandWrapper> collectLines(CommandType commandType,
                                               Set<String> allDependentCLICommandUniqueIdFromPreviousCommandTypes,
                                               boolean isDeltaDeployment) {
        // Only emptiness matters here; the proposals' contents are never inspected.
        final Collection<IkeProposalBase> ikeProposals =
                configurationEntityRepository.getAllObjectsOfType(IkeProposalBase.class, param);
        if(CollectionUtils.isEmpty(ikeProposals)) {
            return Stream.empty();
        } else {
            // A compliant device gets the NO form and a non-compliant device the positive form;
            // either way exactly one command is wrapped and streamed.
            final boolean cryptoCompliant = cryptoComplianceChecker.isCryptoCompliant();
            return getCommandsAsStream(commandType, Collections.singletonList(cryptoCompliant ?
                    IkeProposalBaseCliGenerator.generateNoStrongEncryptionCommand() :
                    IkeProposalBaseCliGenerator.generateStrongEncryptionCommand()));
        }
    }

}
