/*
 * Turns a virtual tunnel interface entity into device CLI commands for create, delete and update.
 * Create emits an "interface <hardware name>" parent command followed by sub-commands for nameif,
 * IPv4 address, shutdown state, tunnel source and tunnel mode; delete emits a single "no interface
 * Tunnel<id>". Update compares the committed entity with the deployed one: a changed tunnel id
 * becomes delete plus create, plus VPN sub-commands taken from a matching static-VTI site-to-site
 * profile. With the same tunnel id, only changed fields produce sub-commands, and the parent
 * command is added once, before the first of them. The inner resolver is rebuilt per update call
 * and lets the profile utility look up referenced entities from the repository.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import static com.cisco.ngfw.onbox.cli.deployment.generator.interfaces.VirtualTunnelInterfaceCliConstants.*;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.utils.SToSConnectionProfileUtil;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualTunnelInterfaceCliGenerator extends InterfaceBaseCliGenerator<VirtualTunnelInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualTunnelInterfaceCliGenerator.class);
    /**
     * Builds the IPsec profile sub-command string whose hash becomes the protection profile name
     * when the tunnel id changes.
     */
    private SToSConnectionProfileUtil s2sUtil = new SToSConnectionProfileUtil();
    /**
     * Replaced at the start of every generateUpdateCliCommands call so it carries that call's
     * context; it is read only by s2sUtil in the tunnel-id-changed branch.
     */
    private VirtualTunnelInterfaceCliReferenceResolver referenceResolver;
    protected static final RepositoryParam REPOSITORY_PARAM = new RepositoryParam().numRefLevels(1);

    /**
     * Adapter that lets SToSConnectionProfileUtil swap a referenced entity for its repository
     * copy.
     */
    private class VirtualTunnelInterfaceCliReferenceResolver implements SToSConnectionProfileUtil.ConfigEntityRefResolver {

        private ConfigurationEntityRepository configurationEntityRepository;
        private DeltaGenContext context;

        public VirtualTunnelInterfaceCliReferenceResolver(DeltaGenContext context) {
            this.context = context;
            this.configurationEntityRepository = context.getConfigurationEntityRepository();
        }

        @Override
        public <T extends ConfigEntity> T resolveRef(Class<T> entityClass, T entity) {
            if(Objects.isNull(entity)) {
                return null;
            }

            return Optional.ofNullable(
                    configurationEntityRepository.getDeployingObjectByUuid(entityClass, entity.getUuid(), context.getParam()))
                    .orElse(configurationEntityRepository.getDeployedObjectByUuid(entityClass, entity.getUuid(), context.getParam()));
        }
    }

    @Autowired
    public VirtualTunnelInterfaceCliGenerator(List<InterfaceFeatureCliGenerator> interfaceFeatureCliGenerators,
            SystemInformationRepository systemInformationRepository, PlatformFeaturesUtils platformFeaturesUtils) {
        super(interfaceFeatureCliGenerators, systemInformationRepository, platformFeaturesUtils);
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(VirtualTunnelInterface committedEntity, DeltaGenContext context) {
        if (committedEntity != null) {
            return generateCreateCommands(committedEntity, context);
        }
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(VirtualTunnelInterface deployedEntity, DeltaGenContext context) {
        if (deployedEntity == null) {
            return Collections.emptyList();
        }

        String noInterfaceCmd =
                String.format("no interface Tunnel%s", deployedEntity.getTunnelId());
        CliCommand command = CliCommand.newCommand(deployedEntity.getUuid(), CommandType.DELETE_INTERFACE, noInterfaceCmd);

        return Collections.singletonList(command);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(VirtualTunnelInterface committedEntity,
                                                      VirtualTunnelInterface deployedEntity,
                                                      DeltaGenContext context) {
        // Built before branching because s2sUtil needs it when the IPsec profile hash is computed
        // below.
        referenceResolver = new VirtualTunnelInterfaceCliReferenceResolver(context);

        // Tracks whether the parent "interface" line is already in the list, so that in the
        // same-id branch every changed field hangs off one parent line instead of repeating it.
        boolean addedParentVTICommand = false;
        StringBuilder createInterface = new StringBuilder();
        createInterface.append(INTERFACE).append(SPACE).append(committedEntity.getHardwareName());
        CliCommand createVirtualTunnelInterface = buildVTI(
                committedEntity.getUuid(), createInterface.toString());

        List<CliCommand> cliCommands = new ArrayList<>();
        // Both entities must be non-null here, because getTunnelId is called on each and the
        // result is compared with equals.
        if (!committedEntity.getTunnelId().equals(deployedEntity.getTunnelId())) {
            // Tunnel id changed - basically that's a replacement operation.
            // 1. If there was a old Tunnel add a delete command.
            cliCommands.addAll(generateDeleteCliCommands(deployedEntity, context));

            // 2.Add a create command.
            cliCommands.addAll(generateCreateCliCommands(committedEntity, context));
            // 3. If a static VTI S2S connection profile uses this VTI as its outside interface,
            //    add the associated VPN config commands.

            List<Long> committedNodeIds = new ArrayList<>();
            committedNodeIds.add(committedEntity.getRootNodeId());
            // Keeps the profiles that have static VTI enabled and whose first outside interface
            // has this VTI's uuid; the raw Collection cast lets the fetched entity list be treated
            // as profiles.
            Collection<SToSConnectionProfile> associatedProfiles = (Collection) context.fetchAllEntitiesOfType(SToSConnectionProfile.class).getEntities().stream()
            .filter(prof -> prof.getStaticVTIEnabled() &&
                            prof.getOutsideInterfaces().first().getUuid().equals(committedEntity.getUuid())
            ).collect(Collectors.toList());

            if (!associatedProfiles.isEmpty()) {
                StringBuilder tunnelDest = new StringBuilder();
                // When several profiles match, only the first one returned by the iterator is
                // used.
                SToSConnectionProfile profile = associatedProfiles.iterator().next();
                // Produces "tunnel destination <remote peer address>" as a sub-command of this
                // VTI's parent command.
                tunnelDest.append(LOWER_CASE_TUNNEL).append(SPACE)
                .append(DESTINATION)
                .append(SPACE).append(profile.getRemotePeerIpAddress());
                cliCommands.add(createVirtualTunnelInterface.newSubCommand(tunnelDest.toString()));

                StringBuilder ipsecProfile = new StringBuilder();
                // Produces "tunnel protection ipsec profile ipsec_profile|" followed by the first
                // 10 hex characters of the SHA-384 hash of the profile's IPsec sub-command string.
                // Identical profile content always gives the same suffix, and any change to that
                // string gives a new name.
                ipsecProfile.append(LOWER_CASE_TUNNEL).append(SPACE)
                .append(PROTECTION).append(SPACE)
                .append(IPSEC).append(SPACE)
                .append(PROFILE).append(SPACE)
                .append(IPSEC).append('_').append(PROFILE)
                .append('|')
                .append(DigestUtils.sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(profile, referenceResolver)).substring(0, 10));
                cliCommands.add(createVirtualTunnelInterface.newSubCommand(ipsecProfile.toString()));
            }

        } else {
            // Same tunnel id - update operation.
            // 1. Add update for name if changed.

            if (StringUtils.isNotEmpty(committedEntity.getName()) && !committedEntity.getName().equals(deployedEntity.getName())) {
                cliCommands.add(createVirtualTunnelInterface);
                addedParentVTICommand = true;
                StringBuilder nameif = new StringBuilder();
                nameif.append(NAMEIF).append(SPACE).append(committedEntity.getName());
                cliCommands.add(createVirtualTunnelInterface.newSubCommand(nameif.toString()));
            } else if (StringUtils.isEmpty(committedEntity.getName()) && StringUtils.isNotEmpty(deployedEntity.getName())) {
                cliCommands.add(createVirtualTunnelInterface);
                addedParentVTICommand = true;
                StringBuilder noNameIf = new StringBuilder();
                noNameIf.append(NO).append(SPACE).append(NAMEIF);
                cliCommands.add(createVirtualTunnelInterface.newSubCommand(noNameIf.toString()));
            }

            // 2. Add update for Tunnel source interface if changed.

            InterfaceBase deployedTunnelSource = deployedEntity.getTunnelSourceInterface();
            InterfaceBase committedTunnelSource = committedEntity.getTunnelSourceInterface();
            // With a committed source, a command is emitted only if the source is new, if it is a
            // different interface with a different name, or if the committed source was renamed
            // relative to its original entity.
            if (committedTunnelSource != null) {

                // cover following cases:
                // Distinct physical interfaces but same names - both the original one and the new one may have same name!!
                // Same logical and physical interface but name changed.

                InterfaceBase oldTunnelSource = context.fetchOriginalEntity(InterfaceBase.class, committedTunnelSource.getUuid());
                // A different uuid with the same name skips the second clause, because the CLI
                // line would be identical unless the third clause detects a rename. The deployed
                // source's name must be non-null here.
                if (deployedTunnelSource == null ||
                        (!deployedTunnelSource.getUuid().equals(committedTunnelSource.getUuid()) &&
                                !deployedTunnelSource.getName().equals(committedTunnelSource.getName())) ||
                        (oldTunnelSource != null && !oldTunnelSource.getName().equals(committedTunnelSource.getName()))) {
                    if (addedParentVTICommand == false) {
                        cliCommands.add(createVirtualTunnelInterface);
                        addedParentVTICommand = true;
                    }
                    StringBuilder sourceInterface = new StringBuilder();
                    String tunnelSourceInterface = committedTunnelSource.getName();
                    sourceInterface.append(LOWER_CASE_TUNNEL).append(SPACE)
                    .append(SOURCE).append(SPACE).append(INTERFACE).append(SPACE)
                    .append(tunnelSourceInterface);
                    cliCommands.add(createVirtualTunnelInterface.newSubCommand(sourceInterface.toString()));
                }
            } else if (deployedTunnelSource != null) {
                InterfaceBase oldDeployedTunnelSource = context.fetchOriginalEntity(InterfaceBase.class, deployedTunnelSource.getUuid());

                if (addedParentVTICommand == false) {
                    cliCommands.add(createVirtualTunnelInterface);
                    addedParentVTICommand = true;
                }
                // The name comes from the original entity when the context has one, otherwise from
                // the deployed copy.
                deployedTunnelSource = oldDeployedTunnelSource != null ? oldDeployedTunnelSource : deployedTunnelSource;
                String tunnelSourceInterface = deployedTunnelSource.getName();
                StringBuilder noTunnelSource = new StringBuilder();
                noTunnelSource.append(NO).append(SPACE).append(LOWER_CASE_TUNNEL).append(SPACE)
                .append(SOURCE).append(SPACE).append(INTERFACE).append(SPACE)
                .append(tunnelSourceInterface);
                cliCommands.add(createVirtualTunnelInterface.newSubCommand(noTunnelSource.toString()));
            }

            // 3. Add update for static IPv4 if changed.

            InterfaceCommands interfaceCommands = new InterfaceCommands();
            // Given both sides, the IPv4 generator fills either static-IP lines for a new or
            // changed address or negative lines for a removed one.
            InterfaceIPv4CliGenerator.generateCliCommands(interfaceCommands, committedEntity, deployedEntity, false);
            // Only the first line of each list is sent, and the negative list is consulted only
            // when the positive list is empty.
            if(!interfaceCommands.getStaticIpSubCommands().isEmpty()) {
                if (addedParentVTICommand == false) {
                    cliCommands.add(createVirtualTunnelInterface);
                    addedParentVTICommand = true;
                }
                cliCommands.add(createVirtualTunnelInterface
                .newSubCommand(interfaceCommands.getStaticIpSubCommands().get(0)));
            } else if (!interfaceCommands.getNegativeStaticIpSubCommands().isEmpty()) {
                if (addedParentVTICommand == false) {
                    cliCommands.add(createVirtualTunnelInterface);
                    addedParentVTICommand = true;
                }
                cliCommands.add(createVirtualTunnelInterface
                .newSubCommand(interfaceCommands.getNegativeStaticIpSubCommands().get(0)));
            }
        }

        // Any change of the enabled state is sent as shutdown / no shutdown.
        boolean enabledChanged =
            !Objects.equals(
                Optional.ofNullable(deployedEntity).map(InterfaceBase::getEnabled).orElse(null),
                    committedEntity.getEnabled());
        if (enabledChanged) {
            if (!addedParentVTICommand) {
                cliCommands.add(createVirtualTunnelInterface);
                addedParentVTICommand = true;
            }
            if (committedEntity.isEnabled()) {
                cliCommands.add(createVirtualTunnelInterface
                .newSubCommand("no " + "shutdown"));
            } else {
                cliCommands.add(createVirtualTunnelInterface
                .newSubCommand("shutdown"));
            }
        }

        return cliCommands;
    }

    /**
     * The command order is fixed: the parent line, nameif if named, the IP address if IPv4 has an
     * address, shutdown or no shutdown always, tunnel source if set, and "tunnel mode ipsec ipv4"
     * always. An unnamed interface with no address or source therefore yields three commands.
     */
    private List<CliCommand> generateCreateCommands(VirtualTunnelInterface committedEntity, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        StringBuilder createInterface = new StringBuilder();
        createInterface.append(INTERFACE).append(SPACE).append(committedEntity.getHardwareName());
        CliCommand createVirtualTunnelInterface = buildVTI(
                committedEntity.getUuid(), createInterface.toString());
        cliCommands.add(createVirtualTunnelInterface);

        if (StringUtils.isNotEmpty(committedEntity.getName())) {
            StringBuilder nameif = new StringBuilder();
            nameif.append(NAMEIF).append(SPACE).append(committedEntity.getName());
            cliCommands.add(createVirtualTunnelInterface.newSubCommand(nameif.toString()));
        }

        if (committedEntity.getIpv4() != null && committedEntity.getIpv4().getIpAddress() != null) {
            InterfaceCommands interfaceCommands = new InterfaceCommands();
            // With a null deployed side the IPv4 generator only produces positive lines, and the
            // first of them is taken as the address sub-command.
            InterfaceIPv4CliGenerator.generateCliCommands(interfaceCommands, committedEntity, null, false);
            cliCommands.add(createVirtualTunnelInterface
            .newSubCommand(interfaceCommands.getStaticIpSubCommands().get(0)));
        }

        cliCommands.add(createVirtualTunnelInterface.newSubCommand(committedEntity.isEnabled() ? "no " + "shutdown" : "shutdown"));

        if (committedEntity.getTunnelSourceInterface() != null) {
            StringBuilder sourceInterface = new StringBuilder();
            String tunnelSourceInterface = committedEntity.getTunnelSourceInterface().getName();
            sourceInterface.append(LOWER_CASE_TUNNEL).append(SPACE)
            .append(SOURCE).append(SPACE).append(INTERFACE).append(SPACE)
            .append(tunnelSourceInterface);
            cliCommands.add(createVirtualTunnelInterface.newSubCommand(sourceInterface.toString()));
        }

        StringBuilder tunnelMode = new StringBuilder();
        tunnelMode.append(LOWER_CASE_TUNNEL).append(SPACE).append(MODE).append(SPACE).append(IPSEC).append(SPACE)
        .append(IPV4);
        cliCommands.add(createVirtualTunnelInterface.newSubCommand(tunnelMode.toString()));

        return cliCommands;
    }

    /**
     * Every parent line is typed NEW_INTERFACE_TUNNEL and keyed by the entity uuid; sub-commands
     * are attached to it through newSubCommand.
     */
    private static CliCommand buildVTI(String uuid, String command) {
        return CliCommand.newCommand(uuid, CommandType.NEW_INTERFACE_TUNNEL, command);
    }
}
