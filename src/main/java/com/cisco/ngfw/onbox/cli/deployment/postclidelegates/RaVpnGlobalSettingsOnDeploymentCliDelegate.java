/*
 * Builds the CLI command containers a deployment needs for remote-access VPN settings: one
 * container per RaVpn entity, one holding SSL trust-point lines tied to outside interfaces, and
 * one holding the webvpn mode block. An inner cache is filled first from the repository. It splits
 * RaVpn entities into deployed and deploying maps keyed by uuid and derives, for each side, the
 * outside interfaces, their server certificates and the interfaces that must be re-applied. Every
 * container pairs a full command list, computed as if nothing were deployed, with a delta list
 * computed against the deployed state. Per-entity commands come from RaVpnCliGenerator, and for
 * unchanged entities the delta depends on pending manual NAT rule changes.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.ravpn.RaVpnCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link OnDeploymentCliDelegate} to generate deltas for WebVPN Global Settings
 */
@Component
public class RaVpnGlobalSettingsOnDeploymentCliDelegate extends OnDeploymentCliDelegate {
    /**
     * Shared repository parameters (internal, two reference levels), used for every entity fetch
     * and every delta-generation context in this class.
     */
    private static final RepositoryParam REPOSITORY_PARAM = RepositoryParam.internal().numRefLevels(2);
    /**
     * Renders a port line, e.g. 8443 gives "port 8443".
     */
    private static final String PORT_COMMAND_FORMAT = "port %d";
    /**
     * The trailing space lets an interface name be appended directly, e.g. "enable outside";
     * NO_ENABLE works the same way.
     */
    private static final String ENABLE = "enable ";
    private static final String NO_ENABLE = "no enable ";
    private static final Logger LOGGER = LoggerFactory.getLogger(RaVpnGlobalSettingsOnDeploymentCliDelegate.class);
    /**
     * Used both as the uuid of the webvpn container and as the owner id of every webvpn command
     * and sub command.
     */
    private static final String WEB_VPN_UUID = "webvpn";
    /**
     * Port treated as the default: creating an RaVpn on it emits no port command, and deleting one
     * on it emits no disable line.
     */
    private static final int WEBVPN_DEFAULT_PORT = 443;
    /**
     * Container uuid and command owner id for all SSL trust-point lines.
     */
    private static final String SSL_TRUST_POINT_UUID = "sslTrustPoint";

    /** {@link RaVpnCliGenerator} reference */
    private final RaVpnCliGenerator raVpnCliGenerator;
    /**
     * Lists the manual NAT rules held by a rule container, for the NAT-exempt check.
     */
    private final ContainerEntityRepository containerEntityRepository;
    /**
     * Supplies the pending deploying delta commands stored for a given entity uuid.
     */
    private final DeploymentCliCommandRepository cliCommandRepository;

    /**
     * The generator is constructed here rather than injected; the repositories come from the
     * container.
     */
    @Autowired
    public RaVpnGlobalSettingsOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository,
                                                      ContainerEntityRepository containerEntityRepository,
                                                      DeploymentCliCommandRepository cliCommandRepository) {
        super(configurationEntityRepository);
        this.containerEntityRepository = containerEntityRepository;
        this.raVpnCliGenerator = new RaVpnCliGenerator();
        this.cliCommandRepository = cliCommandRepository;
    }

    /**
     * Returns containers in this order: one per RaVpn, then the trust-point container, then the
     * webvpn container.
     */
    @Override
    public List<CliCommandContainer> generateCliCommands() {
        return generateSslTrustPointAndWebVpnCliCommands();
    }

    private List<CliCommandContainer> generateSslTrustPointAndWebVpnCliCommands() {
        // collectData must run before any field of the cache is read; until then every map is
        // empty.
        RaVpnCache raVpnCache = new RaVpnCache();
        raVpnCache.collectData();
        List<CliCommandContainer> cliCommandContainers = new ArrayList<>(generateRaVpn(raVpnCache));
        // Collect SSL trust-point cli commands
        List<CliCommand> sslFullCliCommands =
                generateSslTrustPointCliCommands(Collections.emptyMap(), raVpnCache.outsideInterfacesDeploying,
                    raVpnCache.outsideInterfacesReDeploying, raVpnCache.outsideIntfUuidToCertDeploying,
                    Collections.emptyMap());
        // The full list above passes an empty deployed certificate map, so its negation loop is
        // skipped and it adds a trust-point line for every deploying interface that has a
        // certificate; this delta also compares against the deployed side and can emit negations.
        List<CliCommand> sslDeltaCliCommands =
                generateSslTrustPointCliCommands(raVpnCache.outsideInterfacesDeployed,
                        raVpnCache.outsideInterfacesDeploying, raVpnCache.outsideInterfacesReDeploying,
                        raVpnCache.outsideIntfUuidToCertDeploying, raVpnCache.outsideIntfUuidToCertDeployed);
        cliCommandContainers.add(CliCommandContainer.newUpdateCliCommandContainer(SSL_TRUST_POINT_UUID,
                sslFullCliCommands, sslDeltaCliCommands));
        // Collect Web VPN cli commands
        Map<String, RaVpn> deployingFull = raVpnCache.deployingEntities.entrySet().stream()
                .filter(val -> !isEntityRemoved(val.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // The full pass gets only non-removed deploying entities and a null deployed map, so each
        // remaining entity takes the create path and each deploying interface gets an enable line.
        List<CliCommand> vpnFullCliCommands =
                generateWebVpnCliCommands(Collections.emptyMap(), raVpnCache.outsideInterfacesDeploying,
                        null, deployingFull);
        // The delta pass gets both entity maps unfiltered, so removed, unchanged and changed
        // entities each reach their own branch.
        List<CliCommand> vpnDeltaCliCommands =
                generateWebVpnCliCommands(raVpnCache.outsideInterfacesDeployed,
                        raVpnCache.outsideInterfacesDeploying, raVpnCache.deployedEntities,
                        raVpnCache.deployingEntities);
        cliCommandContainers.add(CliCommandContainer.newUpdateCliCommandContainer(WEB_VPN_UUID, vpnFullCliCommands,
                vpnDeltaCliCommands));
        return cliCommandContainers;
    }

    /**
     * Port commands are collected first so the interface pass can see which interface names
     * already have lines. The two buckets become two webvpn blocks, each opened by its parent
     * command and closed by "exit"; an empty bucket emits no block. Example: only "enable outside"
     * collected gives [webvpn, enable outside, exit].
     */
    private List<CliCommand> generateWebVpnCliCommands(Map<String, InterfaceBase> outsideInterfacesDeployed,
                                                             Map<String, InterfaceBase> outsideInterfacesDeploying,
                                                       Map<String, RaVpn> deployedEntities,
                                                       Map<String, RaVpn> deployingEntities) {
        List<CliCommand> cliCommands = new ArrayList<>();
        List<CliCommand> webVpnCliSubCommands = new ArrayList<>();
        List<CliCommand> noWebVpnCliSubCommands = new ArrayList<>();
        // Both parents carry the text "webvpn" but different command types; every sub command is
        // made from the matching parent.
        CliCommand noWebvpnCommand = CliCommand.newCommand(WEB_VPN_UUID, CommandType.NO_WEBVPN, "webvpn");
        CliCommand webvpnCommand = CliCommand.newCommand(WEB_VPN_UUID, CommandType.WEBVPN, "webvpn");

        // Generate Webvpn port
        generateRaVpnWebvpnPortCliCommands(deployedEntities, deployingEntities, webvpnCommand, webVpnCliSubCommands,
                noWebvpnCommand, noWebVpnCliSubCommands);
        // Generate Webvpn Interfaces
        generateWebvpnInterfaceCliCommands(outsideInterfacesDeployed, outsideInterfacesDeploying, webVpnCliSubCommands,
                noWebVpnCliSubCommands, noWebvpnCommand, webvpnCommand);
        // The negation block is emitted before the enabling block, so disables come ahead of
        // enables in the output.
        if (!noWebVpnCliSubCommands.isEmpty()) {
            cliCommands.add(noWebvpnCommand);
            cliCommands.addAll(noWebVpnCliSubCommands);
            cliCommands.add(noWebvpnCommand.newSubCommand("exit"));
        }
        if (!webVpnCliSubCommands.isEmpty()) {
            cliCommands.add(webvpnCommand);
            cliCommands.addAll(webVpnCliSubCommands);
            cliCommands.add(webvpnCommand.newSubCommand("exit"));
        }
        return cliCommands;
    }

    /**
     * Splits outside interfaces into ones to disable and ones to enable by uuid. An interface
     * present only on the deployed side is disabled, one present only on the deploying side is
     * enabled. One present on both sides is disabled and enabled again when its deployed copy is
     * DEPLOYED and its deploying copy is DEPLOYING. In the full pass the deployed map is empty, so
     * every deploying interface is enabled.
     */
    private void generateWebvpnInterfaceCliCommands(Map<String, InterfaceBase> outsideInterfacesDeployed, Map<String, InterfaceBase> outsideInterfacesDeploying, List<CliCommand> webVpnCliSubCommands, List<CliCommand> noWebVpnCliSubCommands, CliCommand commandNoWebpn, CliCommand commandWebpn) {
        List<InterfaceBase> removeIntf = new ArrayList<>(outsideInterfacesDeployed.size());
        List<InterfaceBase> addIntf = new ArrayList<>(outsideInterfacesDeploying.size());

        for (String uuid : outsideInterfacesDeployed.keySet()) {
            if (!outsideInterfacesDeploying.containsKey(uuid)) {
                removeIntf.add(outsideInterfacesDeployed.get(uuid));
            } else { // interface being redeployed: disable and enable it again
                InterfaceBase deployedInterface = outsideInterfacesDeployed.get(uuid);
                InterfaceBase deployingInterface = outsideInterfacesDeploying.get(uuid);
                // Example: interface "outside" is DEPLOYED in the old map and DEPLOYING in the new
                // one, so it yields both "no enable outside" and "enable outside".
                if (deployedInterface.getObjectState() == ObjectState.DEPLOYED
                        && deployingInterface.getObjectState() == ObjectState.DEPLOYING) {
                    removeIntf.add(deployedInterface);
                    addIntf.add(deployingInterface);
                }
            }
        }

        for (String uuid : outsideInterfacesDeploying.keySet()) {
            if (!outsideInterfacesDeployed.containsKey(uuid)) {
                addIntf.add(outsideInterfacesDeploying.get(uuid));
            }
        }
        // Avoid duplications just in case more than one WebvpnRaVpn
        if (removeIntf.size() > 0) {
            // An interface is skipped when an existing negation line already ends with its name,
            // e.g. one added by the delete path. Because sorted() consumes all filtered items
            // before forEach adds any, the check only sees lines present before this call. Sorting
            // by text keeps the output order stable.
            removeIntf.stream().filter(intf -> noWebVpnCliSubCommands.stream()
                    .noneMatch(cmd -> cmd.getCommand().endsWith(intf.getName())))
                    .map(intf -> commandNoWebpn.newSubCommand(NO_ENABLE + intf.getName()))
                    .sorted(Comparator.comparing(CliCommand::getCommand))
                    .forEach(noWebVpnCliSubCommands::add);
        }
        // Same filtering for enables; port-change sequences already contain "no enable X" and
        // "enable X" for their interface, so no second line is added for it.
        if (addIntf.size() > 0) {
            addIntf.stream().filter(intf -> webVpnCliSubCommands.stream()
                    .noneMatch(cmd -> cmd.getCommand().endsWith(intf.getName())))
                    .map(intf -> commandWebpn.newSubCommand(ENABLE + intf.getName()))
                    .sorted(Comparator.comparing(CliCommand::getCommand))
                    .forEach(webVpnCliSubCommands::add);
        }
    }

    /**
     * Visits each uuid in the union of both maps, treating a null map as empty. The deploying
     * entity falls back to the deployed one when absent, so an entity known only as deployed is
     * compared with itself. With a null deployed map, as in the full pass, every entity takes the
     * create branch.
     */
    private void generateRaVpnWebvpnPortCliCommands(final Map<String, RaVpn> deployedEntities, final Map<String, RaVpn> deployingEntities, CliCommand webvpnCommand, List<CliCommand> webVpnCliSubCommands, CliCommand noWebpnCommand, List<CliCommand> noWebVpnCliSubCommands) {
        Set<String> allEntities = Sets.union(deployedEntities == null ? Collections.emptySet() : deployedEntities.keySet(),
                deployingEntities == null ? Collections.emptySet() : deployingEntities.keySet());
        for (String raUuid : allEntities) {
            RaVpn deployedEntity = deployedEntities != null ? deployedEntities.get(raUuid) : null;
            RaVpn deployingEntity = (deployingEntities != null ? deployingEntities.getOrDefault(raUuid, deployedEntity) : null);
            generateRaVpnWebVpnPortCliCommands(deployingEntity, deployedEntity, webvpnCommand, webVpnCliSubCommands, noWebpnCommand, noWebVpnCliSubCommands);

        }
    }

    /**
     * Chooses one of four paths. No deployed copy means create. A removed deploying copy means
     * delete. An unchanged entity re-emits the create commands. Anything else goes to the port
     * edit. The outside interface passed on is always taken from the deploying settings.
     */
    private void generateRaVpnWebVpnPortCliCommands(RaVpn deployingEntity, RaVpn deployedEntity, CliCommand webvpnCommand,
                                                    List<CliCommand> webVpnCliSubCommands,
                                                    CliCommand noWebpnCommand, List<CliCommand> noWebVpnCliSubCommands) {
        if (deployedEntity == null) {
            LOGGER.debug("Calling CREATE WebvpnRaVpnCliCommands");
            createRaVpnWebvpnPortCliCommands(deployingEntity, webvpnCommand, webVpnCliSubCommands,
                    deployingEntity.getVpnGatewaySettings().getOutsideInterface());
        } else if (isEntityRemoved(deployingEntity)) {
            LOGGER.debug("Calling DELETE WebvpnRaVpnCliCommands");
            deleteRaVpnWebvpnPortCliCommands(deployedEntity, noWebpnCommand, noWebVpnCliSubCommands);
        } else if (entityNotChanged(deployingEntity, deployedEntity)) {
            LOGGER.debug("Calling CREATE WebvpnRaVpnCliCommands for not changed");
            createRaVpnWebvpnPortCliCommands(deployingEntity, webvpnCommand, webVpnCliSubCommands,
                    deployingEntity.getVpnGatewaySettings().getOutsideInterface());
        } else {
            LOGGER.debug("Calling UPDATE WebvpnRaVpnCliCommands");
            editRaVpnWebVpnPortCliCommands(deployingEntity, deployedEntity, webvpnCommand, webVpnCliSubCommands,
                    deployingEntity.getVpnGatewaySettings().getOutsideInterface());
        }
    }

    /**
     * Example: a deleted RaVpn on port 8443 with interface "outside" adds "no enable outside" to
     * the negation bucket; on port 443 nothing is added.
     */
    private void deleteRaVpnWebvpnPortCliCommands(RaVpn deployedRaVpn, CliCommand noWebpnCommand, List<CliCommand> noWebVpnCliCommands) {
        VpnGatewaySettings vpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();
        InterfaceBase outsideInterface = deployedRaVpn.getVpnGatewaySettings().getOutsideInterface();
        if (WEBVPN_DEFAULT_PORT == vpnGatewaySettings.getPort()) {
            LOGGER.info("RaVpn with default port {} is deleted, NO disable interface command: {}",
                    vpnGatewaySettings.getPort(), outsideInterface.getName());
        } else {
            LOGGER.info("RaVpn with port {} is deleted, disable interface command: {}",
                    vpnGatewaySettings.getPort(), outsideInterface.getName());
            noWebVpnCliCommands.add(noWebpnCommand.newSubCommand(NO_ENABLE + outsideInterface.getName()));
        }
    }

    /**
     * Emits only when the port differs. On the same interface it adds the disable, port and enable
     * sequence. When the interface moved it adds just the port line, and the old and new
     * interfaces are left to the interface pass. Example: 443 to 8443 on an unchanged interface
     * gives "no enable outside", "port 8443", "enable outside".
     */
    private void editRaVpnWebVpnPortCliCommands(RaVpn deployingRaVpn, RaVpn deployedRaVpn,
                                                CliCommand webvpnCommand, List<CliCommand> webVpnCliCommands,
                                                InterfaceBase outsideInterface) {
        int webvpnPortBefore = deployedRaVpn.getVpnGatewaySettings().getPort();
        int webvpnPortAfter = deployingRaVpn.getVpnGatewaySettings().getPort();
        if (webvpnPortBefore !=  webvpnPortAfter) {
            String portCommand = String.format(PORT_COMMAND_FORMAT, webvpnPortAfter);
            LOGGER.info("RaVpn old port {} and new port {} are different, command: {}", webvpnPortBefore, webvpnPortAfter, portCommand);
            // check if interfaces have changed
            if (deployedRaVpn.getVpnGatewaySettings().getOutsideInterface().getUuid().equals(outsideInterface.getUuid())) {
                //same interface, so a complete disable before port change and then enable back
                LOGGER.info("outside Interface has not changed");
                addWebvpnPortChangeCommands(webvpnCommand, webVpnCliCommands, outsideInterface, portCommand);
            } else {
                LOGGER.info("outside Interface has changed, so just port command");
                webVpnCliCommands.add(webvpnCommand.newSubCommand(portCommand));
            }
        } else {
            LOGGER.info("Webvpn port is NOT changed, no port command is being generated");
        }
    }

    /**
     * Example: port 443 adds nothing; port 8443 on "outside" adds "no enable outside", "port
     * 8443", "enable outside" to the enabling bucket.
     */
    private void createRaVpnWebvpnPortCliCommands(RaVpn deployingRaVpn, CliCommand webvpnCommand, List<CliCommand> webVpnCliCommands, InterfaceBase outsideInterface) {
        int webvpnPort = deployingRaVpn.getVpnGatewaySettings().getPort();
        String portCommand = String.format(PORT_COMMAND_FORMAT, webvpnPort);
        if (webvpnPort != WEBVPN_DEFAULT_PORT) {
            LOGGER.info("The webvpn port {} is different than default: {} command: {} ", webvpnPort, WEBVPN_DEFAULT_PORT, portCommand);
            addWebvpnPortChangeCommands(webvpnCommand, webVpnCliCommands, outsideInterface, portCommand);
        }
        else {
            LOGGER.info("Since webvpn port is default {} there will be no port command", WEBVPN_DEFAULT_PORT);
        }
    }

    /**
     * All three lines go into the enabling bucket in this fixed order; since each ends with the
     * interface name, the later interface pass adds no duplicate enable for it.
     */
    private void addWebvpnPortChangeCommands(CliCommand webvpnCommand, List<CliCommand> webVpnCliCommands, InterfaceBase outsideInterface, String portCommand) {
         // disable the interfaces so can change port
        webVpnCliCommands.add(webvpnCommand.newSubCommand(NO_ENABLE + outsideInterface.getName()));
        webVpnCliCommands.add(webvpnCommand.newSubCommand(portCommand));
        webVpnCliCommands.add(webvpnCommand.newSubCommand(ENABLE + outsideInterface.getName()));
    }

    /**
     * Produces exactly one container per uuid in the union of deployed and deploying entities,
     * with the deploying entity falling back to the deployed one.
     */
    private List<CliCommandContainer> generateRaVpn(RaVpnCache raVpnCache) {
        List<CliCommandContainer> cliCommandContainers = new ArrayList<>();
        // for each of deployed entity
        // - create delta between deploying and deployed
        // - if the entity has not changed, the delta is only the forced NAT exempt commands
        // for each of new entity, deployed is null.
        Set<String> allEntities = Sets.union(raVpnCache.deployedEntities.keySet(), raVpnCache.deployingEntities.keySet());
        for (String raUuid : allEntities) {
            RaVpn deployedEntity = raVpnCache.deployedEntities.get(raUuid);
            RaVpn deployingEntity = raVpnCache.deployingEntities.getOrDefault(raUuid, deployedEntity);
            cliCommandContainers.add(generateRaVpnCliCommands(raUuid, deployingEntity, deployedEntity));
        }
        return cliCommandContainers;
    }

    /**
     * The delta context is built around the deploying entity (the deployed fallback when no
     * deploying copy exists). New entities get a create container and removed ones a delete
     * container. All others get an update container whose full list is the create commands and
     * whose delta is either the forced NAT-exempt lines (unchanged) or the generated update
     * commands.
     */
    private CliCommandContainer generateRaVpnCliCommands(String raUuid, RaVpn deployingEntity, RaVpn deployedEntity) {
        DeltaGenContext context = new DeploymentDeltaGenContext(deployingEntity, this.configurationEntityRepository,
                REPOSITORY_PARAM);
        if (deployedEntity == null) {
            List<CliCommand> cliCommands = raVpnCliGenerator.generateCreateCliCommands(deployingEntity, context);
            return CliCommandContainer.newCreateCliCommandContainer(raUuid, cliCommands);
        } else if (isEntityRemoved(deployingEntity)) {
            List<CliCommand> cliCommands = raVpnCliGenerator.generateDeleteCliCommands(deployedEntity, context);
            return CliCommandContainer.newDeleteCliCommandContainer(raUuid, cliCommands);
        } else {
            List<CliCommand> fullCliCommands = raVpnCliGenerator.generateCreateCliCommands(deployingEntity, context);
            if (entityNotChanged(deployingEntity, deployedEntity)) {
                // The entity has not changed, no diff, however NAT Exempt may be forced.
                return CliCommandContainer.newUpdateCliCommandContainer(raUuid, fullCliCommands,
                        generateForceNatExemptCommands(deployedEntity, context));
            } else {
                List<CliCommand> deltaCliCommands =
                        raVpnCliGenerator.generateUpdateCliCommands(deployingEntity, deployedEntity, context);
                return CliCommandContainer.newUpdateCliCommandContainer(raUuid, fullCliCommands,
                        deltaCliCommands);
            }
        }
    }

    /**
     * Returns an empty list unless some before-auto manual NAT rule has pending changes. In that
     * case it asks the generator to force the NAT-exempt edit, passing the deployed entity as both
     * old and new.
     */
    private List<CliCommand> generateForceNatExemptCommands(RaVpn deployedRaVpn, DeltaGenContext context) {
        if (!isBeforeAutoNatRuleBeingDeploying()) {
            return Collections.emptyList();
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        RaVpnCliGenerator.forceGenerateEditNatExemptCli(deployedRaVpn, deployedRaVpn, cliCommands, context);
        return cliCommands;
    }


    /**
     * Looks only at containers whose getAfterAuto is false and flattens their rules' pending delta
     * commands. findAny stops at the first command found, so true means at least one such rule
     * changes in this deployment.
     */
    private boolean isBeforeAutoNatRuleBeingDeploying() {
        return getAllEntitiesOfType(ManualNatRuleContainer.class, REPOSITORY_PARAM).stream()
                .filter(manualNatRuleContainer -> !manualNatRuleContainer.getAfterAuto())
                .flatMap(this::getDeltaCliCommandsForManualNatRulesOfContainer)
                .findAny().isPresent();
    }

    /**
     * Rules are fetched eagerly, but the per-uuid delta lookups run lazily, so the caller's
     * findAny can stop before every rule is queried.
     */
    private Stream<CliCommand> getDeltaCliCommandsForManualNatRulesOfContainer(ManualNatRuleContainer manualNatRuleContainer) {
        List<ManualNatRule> manualNatRules = containerEntityRepository.getContainedObjects(manualNatRuleContainer, -1L, -1L,
                REPOSITORY_PARAM);
        return manualNatRules.stream()
                .map(IdEntity::getUuid)
                .map(cliCommandRepository::getDeployingDeltaCliCommands)
                .flatMap(Collection::stream);
    }

    /**
     * For each interface with a deployed certificate, a negation is emitted if the interface is
     * re-deploying, has no deploying certificate, or has one with a different uuid. Additions
     * follow the mirror rule over deploying certificates. Example: interface X deployed with cert
     * A and deploying with cert B yields "no ssl trust-point A X" and "ssl trust-point B X".
     */
    private List<CliCommand> generateSslTrustPointCliCommands(
            Map<String, InterfaceBase> outsideInterfacesDeployed, Map<String, InterfaceBase> outsideInterfacesDeploying,
            Map<String, InterfaceBase> outsideInterfacesReDeploying,
            Map<String, InternalCertificate> outsideIntfUuidToCertDeploying,
            Map<String, InternalCertificate> outsideIntfUuidToCertDeployed){

        List<CliCommand> cliCommands = new ArrayList<>();
        for (String uuid : outsideIntfUuidToCertDeployed.keySet()) {
            InternalCertificate deployedCert = outsideIntfUuidToCertDeployed.get(uuid);
            boolean shouldNegate = false;
            if (outsideInterfacesReDeploying.containsKey(uuid)) {
                shouldNegate = true;
            } else if (!outsideIntfUuidToCertDeploying.containsKey(uuid)) {
                shouldNegate = true;
            } else {
                InternalCertificate deployingCert = outsideIntfUuidToCertDeploying.get(uuid);
                shouldNegate = !deployedCert.getUuid().equals(deployingCert.getUuid());
            }
            if (shouldNegate) {
                // remove ssl trust point
                InterfaceBase intf = outsideInterfacesDeployed.get(uuid);
                // The interface is looked up in the deployed map; the cache puts a certificate
                // only under a uuid it also put into that interface map.
                String line = "no ssl trust-point " + deployedCert.getName() + " " + intf.getName();
                cliCommands.add(CliCommand.newCommand(SSL_TRUST_POINT_UUID, CommandType.NO_VPN_TUNNEL_GROUP, line));
            }
        }
        for (String uuid : outsideIntfUuidToCertDeploying.keySet()) {
            InternalCertificate deployingCert = outsideIntfUuidToCertDeploying.get(uuid);
            boolean shouldAdd = false;
            if (outsideInterfacesReDeploying.containsKey(uuid)) {
                shouldAdd = true;
            } else if (!outsideIntfUuidToCertDeployed.containsKey(uuid)) {
                shouldAdd = true;
            } else {
                InternalCertificate deployedCert = outsideIntfUuidToCertDeployed.get(uuid);
                shouldAdd = !deployingCert.getUuid().equals(deployedCert.getUuid());
            }
            if (shouldAdd) {
                // Same invariant on the deploying side: each deploying certificate key is also a
                // deploying interface key.
                InterfaceBase intf = outsideInterfacesDeploying.get(uuid);
                String line = "ssl trust-point " + deployingCert.getName() + " " + intf.getName();
                cliCommands.add(CliCommand.newCommand(SSL_TRUST_POINT_UUID, CommandType.VPN_TUNNEL_GROUP, line));
            }
        }
        // Sorting by text places every "no ssl ..." line before every "ssl ..." line, so removals
        // precede additions.
        cliCommands.sort(Comparator.comparing(CliCommand::getCommand));
        return cliCommands;
    }

    /**
     * Per-run snapshot filled only by collectData. The interface and certificate maps are keyed by
     * interface uuid and the entity maps by RaVpn uuid; when several RaVpns share an interface,
     * the last one visited wins that key.
     */
    class RaVpnCache {
        /** Outside interfaces deployed */
        private final Map<String, InterfaceBase> outsideInterfacesDeployed;
        /** Outside interfaces deploying */
        private final Map<String, InterfaceBase> outsideInterfacesDeploying;
        /**
         * Interfaces whose trust-point line must be removed and added again even if the
         * certificate is unchanged.
         */
        private final Map<String, InterfaceBase> outsideInterfacesReDeploying;
        /** Outside interfaces to Server Certificates deploying */
        private final Map<String, InternalCertificate> outsideIntfUuidToCertDeploying;
        /** Outside interfaces to Server Certificates deployed */
        private final Map<String, InternalCertificate> outsideIntfUuidToCertDeployed;
        /** Ravpn under deploying */
        private Map<String, RaVpn> deployingEntities = new HashMap<>();
        /** Ravpn under deployed */
        private Map<String, RaVpn> deployedEntities = new HashMap<>();

        RaVpnCache() {
            this.outsideInterfacesDeployed = new HashMap<>();
            this.outsideInterfacesDeploying = new HashMap<>();
            this.outsideInterfacesReDeploying = new HashMap<>();
            this.outsideIntfUuidToCertDeploying = new HashMap<>();
            this.outsideIntfUuidToCertDeployed = new HashMap<>();
        }
        /**
         * Collects raVPN data, decides which interfaces are ReDeployed, Deployed, and Deploying
         */
        void collectData() {
            // Fetches every RaVpn once; both entity maps are derived from this one list.
            List<RaVpn> raVpns = getAllEntitiesOfType(RaVpn.class, REPOSITORY_PARAM);

            // Collectors.toMap throws IllegalStateException if two entities with the same state
            // share a uuid.
            deployingEntities = OnDeploymentCliDelegate.getEntitiesWithState(raVpns, ObjectState.DEPLOYING)
                    .stream().collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));
            deployedEntities = OnDeploymentCliDelegate.getEntitiesWithState(raVpns, ObjectState.DEPLOYED)
                    .stream().collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

            Set<String> allEntities = Sets.union(deployedEntities.keySet(), deployingEntities.keySet());
            for (String uuid : allEntities) {
                RaVpn deployedRaVpn = deployedEntities.get(uuid);
                // Falls back to the deployed copy, so this is non-null for every uuid in the
                // union.
                RaVpn deployingOrDeployedRaVpn = deployingEntities.getOrDefault(uuid, deployedRaVpn);
                if (deployedRaVpn != null) {
                    VpnGatewaySettings deployedVpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();
                    // Each deployed RaVpn records its outside interface, and its certificate only
                    // when one resolves.
                    InterfaceBase intf = resolveEntity(InterfaceBase.class, deployedVpnGatewaySettings.getOutsideInterface(), false);
                    outsideInterfacesDeployed.put(intf.getUuid(), intf);
                    // collect the certs as well
                    InternalCertificate cert = resolveEntity(InternalCertificate.class, deployedVpnGatewaySettings.getServerCertificate(), false);
                    if (cert != null) {
                        outsideIntfUuidToCertDeployed.put(intf.getUuid(), cert);
                    }
                }
                // An entity whose predecessor action is DEL contributes nothing to the deploying
                // maps, so its interface and certificate appear only as deployed and are negated
                // later.
                if (deployingOrDeployedRaVpn.getPredecessor() != null &&
                        deployingOrDeployedRaVpn.getPredecessor().getAction() == ActionType.DEL) {
                    // entity being deleted: nothing is collected for deploying
                } else {
                    boolean isReDeploying = false;
                    // An entity in hand with state DEPLOYED has no pending change of its own; it
                    // is re-deploying only when its outside interface or server certificate is
                    // DEPLOYING. Otherwise it is re-deploying when its state differs from the
                    // deployed copy's.
                    if (deployingOrDeployedRaVpn.getObjectState() == ObjectState.DEPLOYED) {
                        // at least one of the  parents is under deploying
                        VpnGatewaySettings vpnGatewaySettings = deployingOrDeployedRaVpn.getVpnGatewaySettings();
                        InterfaceBase outsideInterface = vpnGatewaySettings.getOutsideInterface();
                        InternalCertificate serverCertificate = vpnGatewaySettings.getServerCertificate();
                        if (outsideInterface.getObjectState() == ObjectState.DEPLOYING ||
                                serverCertificate.getObjectState() == ObjectState.DEPLOYING) {
                            isReDeploying = true;
                        }
                    } else if (deployedRaVpn != null && !deployingOrDeployedRaVpn.getObjectState().equals(deployedRaVpn.getObjectState())) {
                        // deployed and deploying versions have different states
                        isReDeploying = true;
                    }

                    VpnGatewaySettings deployingVpnGatewaySettings = deployingOrDeployedRaVpn.getVpnGatewaySettings();
                    // Each non-deleted RaVpn records its outside interface on the deploying side,
                    // whether or not it changed.
                    InterfaceBase intf = resolveEntity(InterfaceBase.class, deployingVpnGatewaySettings.getOutsideInterface(), true);
                    outsideInterfacesDeploying.put(intf.getUuid(), intf);
                    // Re-deploying interfaces also go into their own map, which forces trust-point
                    // negation and re-addition for them.
                    if (isReDeploying) {
                        outsideInterfacesReDeploying.put(intf.getUuid(), intf);
                    }
                    // get the certs as well
                    InternalCertificate cert = resolveEntity(InternalCertificate.class,
                            deployingVpnGatewaySettings.getServerCertificate(), true);
                    // Without a resolved certificate the interface gets no trust-point line on the
                    // deploying side.
                    if (cert != null) {
                        outsideIntfUuidToCertDeploying.put(intf.getUuid(), cert);
                    }
                }
            }
        }
    }
}
