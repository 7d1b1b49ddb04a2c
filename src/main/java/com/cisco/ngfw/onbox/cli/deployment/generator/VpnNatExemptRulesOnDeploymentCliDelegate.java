package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.SToSConnectionProfileCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Regenerates NAT Exempt rules for site-to-site connection profiles unchanged from most recent deployment,
 * when manual NAT rules placed before auto NAT rules are being deployed
 */
@Component
public class VpnNatExemptRulesOnDeploymentCliDelegate extends OnDeploymentCliDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(VpnNatExemptRulesOnDeploymentCliDelegate.class);
    private final ContainerEntityRepository containerEntityRepository;
    private final DeploymentCliCommandRepository cliCommandRepository;

    @Autowired
    public VpnNatExemptRulesOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository,
                                                    ContainerEntityRepository containerEntityRepository,
                                                    DeploymentCliCommandRepository cliCommandRepository) {
        super(configurationEntityRepository);
        this.containerEntityRepository = containerEntityRepository;
        this.cliCommandRepository = cliCommandRepository;
    }

    @Override
    public List<CliCommandContainer> generateCliCommands() {
        // Regeneration is only triggered when a manual NAT rule placed before auto NAT rules has
        // delta commands in this deployment; otherwise nothing is added.
        return isBeforeAutoNatRuleBeingDeploying()
                ? regenerateCliCommandsForUnchangedDeployedSToSProfiles()
                : Collections.emptyList();
    }

    /**
     * Checks whether site-to-site connection profiles unchanged from most recent deployment should have their NAT exempt rules regenerated.
     * @return whether any manual NAT rule placed before auto NAT rules has delta CLI commands in the current deployment
     */
    private boolean isBeforeAutoNatRuleBeingDeploying() {
        // findAny stops at the first delta command found, so remaining containers and rules are
        // not queried.
        return getAllEntitiesOfType(ManualNatRuleContainer.class, REPOSITORY_PARAM)
                .stream()
                .filter(manualNatRuleContainer -> !manualNatRuleContainer.getAfterAuto())
                .flatMap(this::getDeltaCliCommandsForManualNatRulesOfContainer)
                .findAny()
                .isPresent();
    }

    private Stream<CliCommand> getDeltaCliCommandsForManualNatRulesOfContainer(ManualNatRuleContainer manualNatRuleContainer) {
        // The two -1 arguments are passed as given to fetch the contained rules.
        List<ManualNatRule> manualNatRules = containerEntityRepository.getContainedObjects(manualNatRuleContainer, -1L, -1L, REPOSITORY_PARAM);
        return manualNatRules.stream()
                .map(IdEntity::getUuid)
                .map(cliCommandRepository::getDeployingDeltaCliCommands)
                .flatMap(Collection::stream);
    }

    private List<CliCommandContainer> regenerateCliCommandsForUnchangedDeployedSToSProfiles() {
        List<SToSConnectionProfile> connectionProfilesRegenerateLinesOf = getUnchangedDeployedConnectionProfiles();
        // toMap throws on duplicate UUIDs; each profile is expected to appear once.
        Map<String, List<CliCommand>> regeneratedCliCommandsForEachUnchangedProfile =
                connectionProfilesRegenerateLinesOf.stream().collect(Collectors.toMap(IdEntity::getUuid, this::reGenerateNatExemptRules));

        return regeneratedCliCommandsForEachUnchangedProfile.entrySet().stream()
                .map(entry -> CliCommandContainer.newDeleteCliCommandContainer(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Gets all deployed site-to-site connection profiles that are unchanged from most recent deployment.
     *
     * @return all deployed site-to-site connection profiles that are unchanged from most recent deployment
     */
    private List<SToSConnectionProfile> getUnchangedDeployedConnectionProfiles() {
        List<SToSConnectionProfile> allSToSProfiles = getAllEntitiesOfType(SToSConnectionProfile.class, REPOSITORY_PARAM);
        return allSToSProfiles.stream()
                // Filter out profiles that have delta CLI commands in current deployment
                .filter(profile -> cliCommandRepository.getDeployingDeltaCliCommands(profile.getUuid()).isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Regenerate CLI commands to delete and recreate the NAT-exempt rules of a connection profile.
     *
     * @param sToSConnectionProfile the connection profile whose NAT-exempt rules are re-created
     * @return regenerated CLI commands to delete and recreate NAT-exempt rules for {@code sToSConnectionProfile}
     */
    private List<CliCommand> reGenerateNatExemptRules(SToSConnectionProfile sToSConnectionProfile) {
        LOGGER.info("Regenerating NAT-exempt rules for profile: {}", sToSConnectionProfile.getName());
        // A fresh context per profile is built from the same repository and internal request
        // source.
        DeltaGenContext context = new DeploymentDeltaGenContext(sToSConnectionProfile, configurationEntityRepository, REPOSITORY_PARAM);
        return SToSConnectionProfileCliGenerator.reGenerateNatExemptRules(sToSConnectionProfile, context);
    }
}
