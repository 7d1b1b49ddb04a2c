/*
 * Builds the device CLI for site-to-site VPN profiles during a deployment by comparing each
 * profile's deployed copy with its deploying copy. An inner cache first sorts profiles by state.
 * It then gathers the outside interfaces, static-VTI tunnel sources, IKE proposals and SHA-384
 * digests of IPsec settings that every later step reads. From that cache one update container
 * keyed "crypto" is built. It carries a full command list, computed as if nothing were deployed,
 * and a delta list that covers IKE enablement, crypto map binding, and per-digest IPsec profiles
 * with their tunnel interface links. Proposal containers follow it, then certificate containers.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDeltaGenContext;
import com.cisco.ngfw.onbox.backend.utils.SToSConnectionProfileUtil;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.IkeOneProposalCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.IkeProposalBaseCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.IkeTwoProposalCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.SToSConnectionProfileCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring creates the instance and injects the two repositories. Every generator, resolver and
 * utility helper is built in the constructor. Each generateCliCommands call builds a fresh cache,
 * so no per-deployment data stays on the instance between calls.
 */
@Component
public class SToSConnectionProfileOnDeploymentCliDelegate
        extends OnDeploymentCliDelegate {

    /**
     * Serves as the id of the single update container and as the owner id of every IKE, crypto
     * map, IPsec profile and tunnel interface command this class builds itself, so all of them
     * travel together.
     */
    private static final String CRYPTO_UUID = "crypto";
    /**
     * Crypto map name bound to outside interfaces of profiles without static VTI. For an interface
     * named outside the line reads "crypto map s2sCryptoMap interface outside".
     */
    private static final String CRYPTO_MAP_NAME = "s2sCryptoMap";

    /**
     * Format of a tunnel interface parent line: tunnel id 5 gives "interface tunnel 5". The
     * removal parent reuses the same text and differs only by CommandType.NO_INTERFACE_TUNNEL.
     */
    private static final String INTERFACE_TUNNEL = "interface tunnel %s";

    /**
     * Source of the already-generated deploying delta lines of a profile. The cache reads them to
     * decide whether a profile without its own pending change still has to be re-applied.
     */
    private final DeploymentCliCommandRepository cliCommandRepository;

    /**
     * The IKEv1 and IKEv2 proposal generators are handed to the generic proposal diff, one per IKE
     * version.
     */
    private final IkeOneProposalCliGenerator ikeOneProposalCliGenerator;
    private final IkeTwoProposalCliGenerator ikeTwoProposalCliGenerator;
    private final SToSConnectionProfileCliGenerator s2sProfileCliGenerator;
    /**
     * Produces the certificate containers that generateCliCommands appends after the crypto and
     * proposal containers.
     */
    private final SToSConnectionProfileInternalCertificateCliCommandGenerator certificateCliGenerator;

    /**
     * Prefix of the trustpoint sub-command inside an IPsec profile block; the certificate name
     * follows it.
     */
    private static final String SET_TRUSTPOINT = "set trustpoint ";
    /**
     * Base name of every IPsec profile on the device. The full name appends "|" and the first 10
     * hex characters of the profile's settings digest, so profiles with identical settings share
     * one device profile.
     */
    private static final String IPSEC_PROFILE_NAME = "ipsec_profile";
    /**
     * Builds the settings string that is hashed with SHA-384 to name and compare IPsec profiles.
     * Passing the deployed-only resolver or the deploying resolver yields the deployed or the
     * deploying digest of the same profile.
     */
    private SToSConnectionProfileUtil s2sUtil;

    /**
     * Resolver to get relation in deploying state. If relation's deploying copy is
     * null, then resolve to its deployed copy.
     */
    private DelegateReferenceResolver refResolver;
    /**
     * Resolves references to their deployed copies only. It is used wherever a deployed-side
     * digest is computed, so pending edits of referenced entities cannot alter the digest of what
     * is on the device.
     */
    private DelegateReferenceResolver refResolverDeployedOnly;

    /**
     * Adapter handed to the profile utility so that referenced entities are looked up in the state
     * the caller wants. The instance's flag picks deploying-then-deployed or deployed-only lookup.
     */
    private class DelegateReferenceResolver implements SToSConnectionProfileUtil.ConfigEntityRefResolver {
        private ConfigurationEntityRepository configurationEntityRepository;
        /**
         * This indicates that entities are prepared for deploying; deploying data
         * should be used instead of deployed data.
         */
        private boolean isForDeploying = false;

        /**
         * The repository is shared with the outer delegate. Only the flag differs between the two
         * instances built in the outer constructor.
         */
        public DelegateReferenceResolver(ConfigurationEntityRepository configurationEntityRepository,
                boolean isForDeploying) {
            this.configurationEntityRepository = configurationEntityRepository;
            this.isForDeploying = isForDeploying;
        }

        /**
         * Get deploying object; if null, deployed object is returned.
         */
        @Override
        public <T extends ConfigEntity> T resolveRef(Class<T> entityClass, T entity) {
            // A null reference resolves to null without any repository lookup.
            if (Objects.isNull(entity)) {
                return null;
            }
            // Optional.orElse evaluates its argument eagerly, so the deployed lookup runs even
            // when a deploying copy exists. The deployed copy is returned only when the deploying
            // lookup yields null.
            if (this.isForDeploying) {
                return Optional.ofNullable(configurationEntityRepository.getDeployingObjectByUuid(entityClass,
                        entity.getUuid(), REPOSITORY_PARAM))
                        .orElse(configurationEntityRepository.getDeployedObjectByUuid(entityClass, entity.getUuid(),
                                REPOSITORY_PARAM));
            } else {
                // For deployed resolver; only deployed data. It is used to generate remove
                // commands.
                return configurationEntityRepository.getDeployedObjectByUuid(entityClass, entity.getUuid(),
                        REPOSITORY_PARAM);
            }
        }
    }

    /**
     * The helpers are created directly here rather than injected. The two resolvers share the
     * repository and differ only in their deploying flag.
     */
    @Autowired
    public SToSConnectionProfileOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository,
            DeploymentCliCommandRepository cliCommandRepository) {
        super(configurationEntityRepository);
        this.cliCommandRepository = cliCommandRepository;

        this.s2sProfileCliGenerator = new SToSConnectionProfileCliGenerator();
        this.ikeOneProposalCliGenerator = new IkeOneProposalCliGenerator();
        this.ikeTwoProposalCliGenerator = new IkeTwoProposalCliGenerator();

        this.certificateCliGenerator = new SToSConnectionProfileInternalCertificateCliCommandGenerator(
                configurationEntityRepository);

        this.refResolver = new DelegateReferenceResolver(configurationEntityRepository, true);
        this.refResolverDeployedOnly = new DelegateReferenceResolver(configurationEntityRepository, false);

        this.s2sUtil = new SToSConnectionProfileUtil();
    }

    /**
     * Builds one cache per call, then returns the crypto update container and the proposal
     * containers. Certificate containers built from the cache's raw deployed and deploying profile
     * maps come last. Those maps still include profiles being deleted.
     */
    @Override
    public List<CliCommandContainer> generateCliCommands() {

        // collectData must run before any generation step, because every map and set in the cache
        // starts empty.
        SToSConnectionProfileCache cache = new SToSConnectionProfileCache();

        cache.collectData();

        List<CliCommandContainer> cliCommands = new ArrayList<>();

        cliCommands.addAll(generateCliCommandContainers(cache));

        // The certificate generator receives the deployed map first and the deploying map second.
        cliCommands.addAll(certificateCliGenerator.generateVpnConnectionCliCommandContainers(
                cache.deployedStosProfiles, cache.deployingStosProfiles));

        return cliCommands;
    }

    /**
     * The single crypto container comes first in the returned list, followed by proposal
     * containers in IKEv1-then-IKEv2 order.
     */
    private List<CliCommandContainer> generateCliCommandContainers(SToSConnectionProfileCache cache) {

        List<CliCommandContainer> cliCommands = new ArrayList<>();

        cliCommands.addAll(generateCryptoCommands(cache.ikev1OutsideInterfacesDeployed,
                cache.ikev1OutsideInterfacesDeploying, cache.ikev1OutsideInterfacesReDeploying,
                cache.ikev2OutsideInterfacesDeployed, cache.ikev2OutsideInterfacesDeploying,
                cache.ikev2OutsideInterfacesReDeploying, cache.s2sOutsideInterfacesDeployed,
                cache.s2sOutsideInterfacesDeploying, cache.s2sOutsideInterfacesReDeploying,
                cache.s2sAffectedOrDeletedProfiles, cache.vtiTunnelSourcesDeployed, cache.vtiTunnelSourcesDeploying,
                cache.vtiTunnelSourcesRedeploying, cache.deployedStosProfiles, cache.deployingStosProfiles,
                cache.ipSecProfileHashesDeployed, cache.ipSecProfileHashesDeploying, cache.s2sDeployingOrDeployedProfiles,
                cache.interfacesAssociatedWithVTI));

        // Proposal containers are keyed by proposal uuid, so each proposal gets its own create,
        // update or delete container, separate from the crypto one.
        cliCommands.addAll(generateProposalCommands(cache.ikeOneProposalsDeployed, cache.ikeOneProposalsDeploying,
                cache.ikeTwoProposalsDeployed, cache.ikeTwoProposalsDeploying));

        return cliCommands;
    }

    /**
     * The full list is built by passing empty deployed maps and sets, so every deploying interface
     * and IPsec profile counts as new. The delta list uses the real deployed data and therefore
     * also yields removals. On the deploying side the IKE and IPsec steps receive
     * deployingOrDeployedProfiles. That map drops deleted profiles and falls back to the deployed
     * copy for profiles without a pending change.
     */
    private List<CliCommandContainer> generateCryptoCommands(Map<String, InterfaceBase> ikev1OutsideInterfacesDeployed,
            Map<String, InterfaceBase> ikev1OutsideInterfacesDeploying,
            Map<String, InterfaceBase> ikev1OutsideInterfacesReDeploying,
            Map<String, InterfaceBase> ikev2OutsideInterfacesDeployed,
            Map<String, InterfaceBase> ikev2OutsideInterfacesDeploying,
            Map<String, InterfaceBase> ikev2OutsideInterfacesReDeploying,
            Map<String, InterfaceBase> s2sOutsideInterfacesDeployed,
            Map<String, InterfaceBase> s2sOutsideInterfacesDeploying,
            Map<String, InterfaceBase> s2sOutsideInterfacesReDeploying,
            Set<String> s2sAffectedOrDeletedProfiles,
            Set<String> vtiTunnelSourcesDeployed,
            Set<String> vtiTunnelSourcesDeploying, Set<String> vtiTunnelSourcesReDeploying,
            Map<String, SToSConnectionProfile> deployedProfiles, Map<String, SToSConnectionProfile> deployingProfiles,
            Set<String> ipSecProfileHashesDeployed, Set<String> ipSecProfileHashesDeploying,
            Map<String, SToSConnectionProfile> deployingOrDeployedProfiles,
            Set<String> interfacesAssociatedWithVTI) {

        List<CliCommand> fullCliCommands = new ArrayList<>();

        // Full list: with empty deployed IKE maps, every interface in the deploying maps gets a
        // "crypto ikevN enable" line, sorted per version.
        fullCliCommands.addAll(generateCryptoIkeCommands(Collections.emptyMap(), ikev1OutsideInterfacesDeploying,
                ikev1OutsideInterfacesReDeploying,
                Collections.emptyMap(), ikev2OutsideInterfacesDeploying, ikev2OutsideInterfacesReDeploying,
                vtiTunnelSourcesDeployed, vtiTunnelSourcesDeploying, vtiTunnelSourcesReDeploying, deployedProfiles,
                deployingOrDeployedProfiles, interfacesAssociatedWithVTI));

        // An empty affected-profile set suffices here, because the deployed map is already empty
        // and every deploying interface is therefore bound.
        fullCliCommands.addAll(generateCryptoMapCommands(Collections.emptyMap(),
                s2sOutsideInterfacesDeploying, s2sOutsideInterfacesReDeploying, Collections.emptySet(),
                vtiTunnelSourcesDeployed, vtiTunnelSourcesDeploying, vtiTunnelSourcesReDeploying));

        // Full IPsec list: with no deployed profiles and no deployed digests, each distinct
        // deploying digest gets one create block. Each deploying static-VTI profile gets its
        // parent, tunnel destination and protection lines.
        fullCliCommands.addAll(generateIpsecProfileCommands(Collections.emptyMap(),
                deployingOrDeployedProfiles, Collections.emptySet(), ipSecProfileHashesDeploying));

        // Within each step of the delta list, removal lines are written before addition lines.
        List<CliCommand> deltaCliCommands = new ArrayList<>();

        // Delta list: the same three steps as above, now against the real deployed maps, so
        // interfaces and profiles no longer present are disabled, unbound or unlinked.
        deltaCliCommands.addAll(generateCryptoIkeCommands(ikev1OutsideInterfacesDeployed,
                ikev1OutsideInterfacesDeploying, ikev1OutsideInterfacesReDeploying, ikev2OutsideInterfacesDeployed,
                ikev2OutsideInterfacesDeploying, ikev2OutsideInterfacesReDeploying, vtiTunnelSourcesDeployed,
                vtiTunnelSourcesDeploying, vtiTunnelSourcesReDeploying, deployedProfiles,
                deployingOrDeployedProfiles, interfacesAssociatedWithVTI));

        // Here the real affected set is passed, so any deleted or re-applied profile makes every
        // deploying interface be bound again.
        deltaCliCommands.addAll(generateCryptoMapCommands(s2sOutsideInterfacesDeployed,
                s2sOutsideInterfacesDeploying, s2sOutsideInterfacesReDeploying, s2sAffectedOrDeletedProfiles,
                vtiTunnelSourcesDeployed,
                vtiTunnelSourcesDeploying, vtiTunnelSourcesReDeploying));

        // The deployed profiles passed here still include deleted ones, so their IPsec blocks and
        // tunnel links are removed.
        deltaCliCommands.addAll(generateIpsecProfileCommands(deployedProfiles,
                deployingOrDeployedProfiles, ipSecProfileHashesDeployed, ipSecProfileHashesDeploying));

        // Both lists share one update container under the crypto id. Their order is fixed: IKE
        // enablement, then crypto map, then IPsec profiles and tunnels.
        return Collections.singletonList(CliCommandContainer.newUpdateCliCommandContainer(CRYPTO_UUID, fullCliCommands,
                deltaCliCommands));
    }

    /**
     * Emits IPsec profile and tunnel interface lines for static-VTI profiles in three passes. The
     * first handles removals from deployed profiles, the second additions from deploying profiles.
     * The third covers profiles whose old digest is still used elsewhere but whose own digest
     * changed. The maps and sets below are shared across passes, so each digest's block is created
     * or removed once. They also stop a VTI from getting repeated destination or link changes from
     * different branches.
     */
    private List<CliCommand> generateIpsecProfileCommands(
            final Map<String, SToSConnectionProfile> deployedProfiles,
            final Map<String, SToSConnectionProfile> deployingProfiles, Set<String> ipSecProfileHashesDeployed,
            Set<String> ipSecProfileHashesDeploying) {

        List<CliCommand> cliCommands = new ArrayList<>();

        // Per-digest flags recording that the create or remove block for that digest was already
        // written. Two profiles with identical settings therefore produce it only once.
        Map<String, Boolean> generatedCreateCliForHash = new HashMap<>();
        Map<String, Boolean> generatedRemoveCliForHash = new HashMap<>();

        /*
         * if interface associated with profile is same but underlying profile is
         * different, we keep changing association from one hash value to another. Hence
         * these maps keep track of that.
         */
        Map<String, String> vtiAssociationHashMap = new HashMap<>();
        // Key is a VTI uuid and value is the digest whose tunnel protection line was written for
        // it. The third pass compares the value with the digest it is about to write, to skip
        // exact repeats.
        Map<String, String> vtiDissociationHashMap = new HashMap<>();

        /*
         * VTIs for which tunnel destination commands were already generated, so that
         * they are not repeated.
         */
        Set<String> vtiTunnelDestRemoveSet = new HashSet<String>();
        Set<String> vtiTunnelDestAddSet = new HashSet<String>();

        // Deployed profiles whose digest still appears among the deploying digests. Their device
        // profile is kept in the first pass. The third pass revisits them to move their VTI link
        // if their own digest changed.
        Set<String> commonHashUUIds = new HashSet<>();

        // VTI uuids for which an add or remove parent line was already written, so later
        // sub-commands can follow it without a second parent line.
        Set<String> vtisGeneratedParentAddCommand = new HashSet<>();
        Set<String> vtisGeneratedParentRemoveCommand = new HashSet<>();

        for (SToSConnectionProfile deployedProfile : deployedProfiles.values()) {
            // Set only when this profile's IPsec block is removed in this iteration, which then
            // forces its VTI to drop the protection link below.
            boolean hashChanged = false;
            String deployedProfileUUID = deployedProfile.getUuid();

            if (!deployedProfile.getStaticVTIEnabled()) {
                // skip if - connection is not SVTI to SVTI
                // deployed profile is not an SVTI profile; skip
                continue;
            }

            // calculate the hash for deployed profile
            String deployedProfileDigest = DigestUtils
                    .sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(deployedProfile, refResolverDeployedOnly));

            // generate the s2s common no command when either of the below conditions assert
            if (!deployingProfiles.containsKey(deployedProfileUUID) ||
                    !deployingProfiles.get(deployedProfileUUID).getRemotePeerIpAddress()
                            .equals(deployedProfile.getRemotePeerIpAddress())
                    || !deployingProfiles.get(deployedProfileUUID).getStaticVTIEnabled()) {

                // generate the s2s no delete commands
                cliCommands.addAll(s2sProfileCliGenerator.generateCommonRemoveCommands(deployedProfile));
            }

            // The delta context is used below to fetch the VTI as it was before pending changes.
            // The removal lines then name the tunnel id the device has now.
            DeltaGenContext deltaGenContext = new DeploymentDeltaGenContext(deployedProfile, configurationEntityRepository,
                    REPOSITORY_PARAM);

            // Example: two deployed profiles share digest D and no deploying profile has D. The
            // first one visited writes "no crypto ipsec profile ipsec_profile|" plus D's first 10
            // characters and flags D. The second sees the flag, takes neither branch and keeps
            // hashChanged false.
            if (!(ipSecProfileHashesDeploying.contains(deployedProfileDigest)
                    || (generatedRemoveCliForHash.containsKey(deployedProfileDigest)
                            && generatedRemoveCliForHash.get(deployedProfileDigest)))) {
                // deployed profile ipsec cmds are different from the deploying ones and also
                // not generated the deletion part.

                // generate the profile remove command.
                cliCommands.addAll(removeDeployedSVTIProfile(deployedProfile, deltaGenContext, deployedProfileDigest));

                generatedRemoveCliForHash.put(deployedProfileDigest, true);

                hashChanged = true;
            } else if (ipSecProfileHashesDeploying.contains(deployedProfileDigest)) {
                // The digest still belongs to some deploying profile, so the device profile stays.
                // Only the VTI link may need moving, which the third pass decides.
                commonHashUUIds.add(deployedProfile.getUuid());
            }

            // remove the associate VTI to used crypto profile.
            VirtualTunnelInterface vti = (VirtualTunnelInterface) deployedProfile.getOutsideInterfaces().first();

            // prefer the original (pre-change) VTI, if any
            VirtualTunnelInterface oldVTI = deltaGenContext.fetchOriginalEntity(VirtualTunnelInterface.class,
                    vti.getUuid());

            // When the delta context holds no original copy of the VTI, the profile's current VTI
            // is used.
            if (oldVTI != null) {
                vti = oldVTI;
            }

            // Parent line for the removal sub-commands. It is written to the output only in
            // branches that need it.
            CliCommand interfaceCommand = CliCommand.newCommand(CRYPTO_UUID, CommandType.NO_INTERFACE_TUNNEL,
                    String.format(INTERFACE_TUNNEL, vti.getTunnelId()));

            // The tracking sets are keyed by this VTI uuid, the same key the deploying pass uses
            // for its own VTI.
            String vtiUUID = deployedProfile.getOutsideInterfaces().first().getUuid();

            // Profile gone from the deploying side: its VTI loses both the tunnel destination and
            // the protection link. Both are recorded so no later branch repeats them.
            if (!deployingProfiles.containsKey(deployedProfile.getUuid())) {

                // add the entire parent command
                cliCommands.add(interfaceCommand);
                vtisGeneratedParentRemoveCommand.add(vtiUUID);

                cliCommands.addAll(generateVTIDissociationCommands(deployedProfile, deltaGenContext,
                        deployedProfileDigest, true, true, interfaceCommand));
                vtiTunnelDestRemoveSet.add(vtiUUID);

                vtiDissociationHashMap.put(vtiUUID, deployedProfileDigest);

            } else {
                // Same profile with a new peer address: only the old tunnel destination is removed
                // here. The protection link is left alone unless the VTI or the digest also
                // changed.
                if (!deployingProfiles.get(deployedProfile.getUuid()).getRemotePeerIpAddress()
                        .equals(deployedProfile.getRemotePeerIpAddress()) && !vtiTunnelDestRemoveSet.contains(vtiUUID)) {

                    // remove the tunnel destination command
                    cliCommands.add(interfaceCommand);
                    vtisGeneratedParentRemoveCommand.add(vtiUUID);
                    cliCommands.addAll(generateVTIDissociationCommands(deployedProfile, deltaGenContext,
                            deployedProfileDigest, true, false, interfaceCommand));

                    vtiTunnelDestRemoveSet.add(vtiUUID);
                }

                // The profile now uses a different VTI, so the old VTI loses its destination and
                // its protection link, each only if not yet removed for this VTI.
                if (!deployingProfiles.get(deployedProfile.getUuid()).getOutsideInterfaces()
                        .first().getUuid().equals(vtiUUID)) {
                    // compare outside interfaces. If different, remove the tunnel destination
                    // and association command(s).

                    if (!vtiTunnelDestRemoveSet.contains(vtiUUID)) {

                        // A parent line is written only once per VTI in this pass, before its
                        // first sub-command.
                        if (!vtisGeneratedParentRemoveCommand.contains(vtiUUID)) {
                            cliCommands.add(interfaceCommand);
                            vtisGeneratedParentRemoveCommand.add(vtiUUID);
                        }

                        cliCommands.addAll(generateVTIDissociationCommands(deployedProfile, deltaGenContext,
                                deployedProfileDigest, true, false, interfaceCommand));

                        vtiTunnelDestRemoveSet.add(vtiUUID);

                    }

                    // Unlink only if no protection line was removed for this VTI yet.
                    if (!vtiDissociationHashMap.containsKey(vtiUUID)) {

                        if (!vtisGeneratedParentRemoveCommand.contains(vtiUUID)) {
                            cliCommands.add(interfaceCommand);
                            vtisGeneratedParentRemoveCommand.add(vtiUUID);
                        }

                        cliCommands.addAll(generateVTIDissociationCommands(deployedProfile, deltaGenContext,
                                deployedProfileDigest, false, true, interfaceCommand));

                        vtiDissociationHashMap.put(vtiUUID, deployedProfileDigest);
                    }

                }
            }

            // The IPsec block was removed above, so the VTI must drop its link to it unless that
            // was done already. The parent line is written only when none exists, and the parent
            // set is not updated in this branch.
            if (hashChanged && !vtiDissociationHashMap.containsKey(vtiUUID)) {
                if (!vtisGeneratedParentRemoveCommand.contains(vtiUUID)) {
                    cliCommands.add(interfaceCommand);
                }

                cliCommands.addAll(generateVTIDissociationCommands(deployedProfile, deltaGenContext,
                        deployedProfileDigest, false, true, interfaceCommand));

                vtiDissociationHashMap.put(vtiUUID, deployedProfileDigest);
            }
        }

        // The second pass mirrors the first for deploying static-VTI profiles and adds what the
        // first pass removed. Digests here use the deploying resolver.
        for (SToSConnectionProfile deployingProfile : deployingProfiles.values()) {
            boolean hashChanged = false;

            if (!deployingProfile.getStaticVTIEnabled()) {
                // skip if - connection is not SVTI to SVTI
                // deploying profile is not an SVTI profile; skip
                continue;
            }

            String deployingProfileUUID = deployingProfile.getUuid();

            // Computed with the resolver that prefers deploying copies of referenced entities,
            // matching how the deploying digests in the cache were built.
            String deployingProfileDigest = DigestUtils
                    .sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(deployingProfile, refResolver));

            // A new profile, a changed peer address, or a profile whose deployed copy lacked
            // static VTI gets the generator's common create lines.
            if (!deployedProfiles.containsKey(deployingProfileUUID)
                    || !deployedProfiles.get(deployingProfileUUID).getRemotePeerIpAddress()
                            .equals(deployingProfile.getRemotePeerIpAddress())
                    || !deployedProfiles.get(deployingProfileUUID).getStaticVTIEnabled()) {

                // generate the s2s create commands
                cliCommands.addAll(s2sProfileCliGenerator.generateCommonCreateCommands(deployingProfile, true));
            }

            // Delta context for the deploying copy. It is handed to the IPsec sub-command and
            // tunnel line helpers.
            DeltaGenContext deltaGenContext = new DeploymentDeltaGenContext(deployingProfile,
                    configurationEntityRepository,
                    REPOSITORY_PARAM);


            // The block is created only if no deployed profile already has this digest and no
            // earlier deploying profile created it. Example: digest E is new; the first profile
            // with E writes "crypto ipsec profile ipsec_profile|" plus E's first 10 characters and
            // its sub-commands. Later profiles with E do not repeat the block.
            if (!(ipSecProfileHashesDeployed.contains(deployingProfileDigest)
                    || (generatedCreateCliForHash.containsKey(deployingProfileDigest)
                            && generatedCreateCliForHash.get(deployingProfileDigest)))) {
                // deploying profile hash is not present in the deployed hashes

                // generate the profile create command.
                cliCommands
                        .addAll(createNewSVTIProfile(deployingProfile, deltaGenContext, deployingProfileDigest));

                generatedCreateCliForHash.put(deployingProfileDigest, true);

                hashChanged = true;

            } else if (deployedProfiles.containsKey(deployingProfile.getUuid())) {
                // check if the updated profile has a different hash value than the deployed
                // profile
                String deployedProfileDigest = DigestUtils
                        .sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(deployedProfiles.get(deployingProfileUUID), refResolverDeployedOnly));
                // The digest already exists on the device. For a profile that was deployed before,
                // a digest that differs from its own deployed one still means its VTI must be
                // relinked.
                hashChanged = !deployedProfileDigest.equals(deployingProfileDigest);
            }

            // add the associated VTI to the crypto profile.

            String vtiUUID = deployingProfile.getOutsideInterfaces().first().getUuid();

            VirtualTunnelInterface vti = (VirtualTunnelInterface) deployingProfile.getOutsideInterfaces().first();
            // The tunnel id is taken from the profile's current VTI. Unlike the first pass, no
            // original VTI is looked up.
            int tunnelId = vti.getTunnelId();

            // The add-side parent uses CommandType.INTERFACE_TUNNEL with the same "interface
            // tunnel N" text as the removal parent.
            CliCommand interfaceCommand = CliCommand.newCommand(CRYPTO_UUID, CommandType.INTERFACE_TUNNEL,
                    String.format(INTERFACE_TUNNEL, tunnelId));

            // New profile: the parent, tunnel destination and protection link are written
            // together, and all three are recorded for this VTI.
            if (!deployedProfiles.containsKey(deployingProfile.getUuid())) {

                cliCommands.add(interfaceCommand);
                vtisGeneratedParentAddCommand.add(vtiUUID);

                cliCommands.addAll(generateVTIAssociationCommands(deployingProfile, deltaGenContext,
                        deployingProfileDigest, true, true, interfaceCommand));
                vtiTunnelDestAddSet.add(vtiUUID);

                vtiAssociationHashMap.put(vtiUUID, deployingProfileDigest);

            } else {
                // Changed peer address: the new destination is added once per VTI, preceded by the
                // parent line if none was written yet.
                if (!deployedProfiles.get(deployingProfile.getUuid()).getRemotePeerIpAddress()
                        .equals(deployingProfile.getRemotePeerIpAddress()) && !vtiTunnelDestAddSet.contains(vtiUUID)) {

                    // if command not yet generated for parent.
                    if (!vtisGeneratedParentAddCommand.contains(vtiUUID)) {
                        cliCommands.add(interfaceCommand);
                        vtisGeneratedParentAddCommand.add(vtiUUID);
                    }

                    // add the tunnel destination command
                    cliCommands.addAll(generateVTIAssociationCommands(deployingProfile, deltaGenContext,
                            deployingProfileDigest, true, false, interfaceCommand));

                    vtiTunnelDestAddSet.add(vtiUUID);
                }

                // compare outside interfaces. If different, add the tunnel destination and
                // association command(s).
                if (!deployedProfiles.get(deployingProfile.getUuid()).getOutsideInterfaces()
                        .first().getUuid().equals(vtiUUID)) {

                    // The profile moved to another VTI, so the new VTI needs the destination and
                    // the protection link, each written once.
                    if (!vtiTunnelDestAddSet.contains(vtiUUID)) {

                        // if command not yet generated for parent.
                        if (!vtisGeneratedParentAddCommand.contains(vtiUUID)) {
                            cliCommands.add(interfaceCommand);
                            vtisGeneratedParentAddCommand.add(vtiUUID);
                        }

                        cliCommands.addAll(generateVTIAssociationCommands(deployingProfile, deltaGenContext,
                                deployingProfileDigest, true, false, interfaceCommand));

                        vtiTunnelDestAddSet.add(vtiUUID);

                    }

                    // Link only if no protection line was written yet for this VTI in this pass.
                    if (!vtiAssociationHashMap.containsKey(vtiUUID)) {

                        // if command not yet generated for parent.
                        if (!vtisGeneratedParentAddCommand.contains(vtiUUID)) {
                            cliCommands.add(interfaceCommand);
                            vtisGeneratedParentAddCommand.add(vtiUUID);
                        }

                        cliCommands.addAll(generateVTIAssociationCommands(deployingProfile, deltaGenContext,
                                deployingProfileDigest, false, true, interfaceCommand));

                        vtiAssociationHashMap.put(vtiUUID, deployingProfileDigest);
                    }
                }
            }

            // if hash changed but VTI association command not yet generated;
            // generate it.
            if (hashChanged && !vtiAssociationHashMap.containsKey(vtiUUID)) {

                // if command not yet generated for parent.
                if (!vtisGeneratedParentAddCommand.contains(vtiUUID)) {
                    // The parent is written only when none exists, and the parent set is not
                    // updated in this branch.
                    cliCommands.add(interfaceCommand);
                }

                cliCommands.addAll(generateVTIAssociationCommands(deployingProfile, deltaGenContext,
                        deployingProfileDigest, false, true, interfaceCommand));

                vtiAssociationHashMap.put(vtiUUID, deployingProfileDigest);
            }
        }


        /*
         * Profiles whose deployed hash is still among the deploying hashes: if their own
         * hash changed, re-associate their VTIs unless that was already generated.
         */
        for (String uuid : commonHashUUIds) {

            // The uuids come from the first pass, so the deployed copy is present. The deploying
            // copy is missing when the profile is deleted, because the deploying map excludes
            // deleted profiles.
            SToSConnectionProfile deployedProfile = deployedProfiles.get(uuid);
            SToSConnectionProfile deployingProfile = deployingProfiles.get(uuid);

            // A deleted profile was already fully handled by the first pass.
            if (null == deployingProfile) {
                continue;
            }

            // Built from the deploying copy, but also used below to fetch the original VTI of the
            // deployed copy.
            DeltaGenContext deltaGenContext = new DeploymentDeltaGenContext(deployingProfile,
                    configurationEntityRepository,
                    REPOSITORY_PARAM);
            // Both digests are recomputed here with their matching resolvers instead of being
            // carried over from the earlier passes.
            String deployedProfileDigest = DigestUtils.sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(deployedProfile, refResolverDeployedOnly));
            String deployingProfileDigest = DigestUtils.sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(deployingProfile, refResolver));

            String deployedVtiUUID = deployedProfile.getOutsideInterfaces().first().getUuid();
            String deployingVtiUUID = deployingProfile.getOutsideInterfaces().first().getUuid();

            // Example: deployed digest D1 survives because another deploying profile uses it,
            // while this profile now has D2. Its VTI must drop the D1 link and take the D2 link,
            // unless identical lines were already written for that VTI.
            if (!deployingProfileDigest.equals(deployedProfileDigest)) {
                // generate the deletion command.
                if (vtiDissociationHashMap.containsKey(deployedVtiUUID)
                        && vtiDissociationHashMap.get(deployedVtiUUID).equals(deployedProfileDigest)) {
                    //No change required, as command already been generated.
                } else {
                    // remove the associate VTI to used crypto profile.
                    VirtualTunnelInterface vti = (VirtualTunnelInterface) deployedProfile.getOutsideInterfaces().first();

                    // prefer the original (pre-change) VTI, if any
                    VirtualTunnelInterface oldVTI = deltaGenContext.fetchOriginalEntity(VirtualTunnelInterface.class,
                            vti.getUuid());

                    if (oldVTI != null) {
                        vti = oldVTI;
                    }

                    CliCommand interfaceCommand = CliCommand.newCommand(CRYPTO_UUID, CommandType.NO_INTERFACE_TUNNEL,
                            String.format(INTERFACE_TUNNEL, vti.getTunnelId()));
                    String vtiUUID = deployedProfile.getOutsideInterfaces().first().getUuid();

                    // Parent presence is checked by VTI uuid. An original VTI found above has the
                    // same uuid, because it was fetched by that uuid.
                    if (!vtisGeneratedParentRemoveCommand.contains(vti.getUuid()))
                        cliCommands.add(interfaceCommand);
                    cliCommands.addAll(generateVTIDissociationCommands(deployedProfile,
                            deltaGenContext, deployedProfileDigest, false, true, interfaceCommand));
                    vtiDissociationHashMap.put(vtiUUID, deployedProfileDigest);

                }

                // generate the addition command
                if (vtiAssociationHashMap.containsKey(deployingVtiUUID)
                        && vtiAssociationHashMap.get(deployingVtiUUID).equals(deployingProfileDigest)) {
                    //No change required, as command already been generated.
                } else {
                    VirtualTunnelInterface vti = (VirtualTunnelInterface) deployingProfile.getOutsideInterfaces().first();
                    int tunnelId = vti.getTunnelId();

                    CliCommand interfaceCommand = CliCommand.newCommand(CRYPTO_UUID, CommandType.INTERFACE_TUNNEL,
                            String.format(INTERFACE_TUNNEL, tunnelId));

                    // Same parent check for the add side, using the add-parent set.
                    if (!vtisGeneratedParentAddCommand.contains(vti.getUuid()))
                        cliCommands.add(interfaceCommand);
                    cliCommands.addAll(generateVTIAssociationCommands(deployingProfile,
                            deltaGenContext, deployingProfileDigest, false, true, interfaceCommand));

                    vtiAssociationHashMap.put(deployingVtiUUID, deployingProfileDigest);

                }
            }
        }

        return cliCommands;
    }

    /**
     * Runs the same per-interface diff twice, once with the IKEv1 maps and the token "ikev1", then
     * with the IKEv2 maps and "ikev2". All IKEv1 lines therefore precede all IKEv2 lines. The VTI
     * source sets and profile maps are passed on to both calls.
     */
    private List<CliCommand> generateCryptoIkeCommands(Map<String, InterfaceBase> ikev1OutsideInterfacesDeployed,
            Map<String, InterfaceBase> ikev1OutsideInterfacesDeploying,
            Map<String, InterfaceBase> ikev1OutsideInterfacesReDeploying,
            Map<String, InterfaceBase> ikev2OutsideInterfacesDeployed,
            Map<String, InterfaceBase> ikev2OutsideInterfacesDeploying,
            Map<String, InterfaceBase> ikev2OutsideInterfacesReDeploying,
            Set<String> staticVtiTunnelSourcesDeployed, Set<String> staticVTIsDeployingSources,
            Set<String> staticVTIsReDeploying,
            Map<String, SToSConnectionProfile> deployedStosProfiles,
            Map<String, SToSConnectionProfile> deployingStosProfiles, Set<String> interfacesAssociatedWithVTIs) {

        List<CliCommand> cliCommands = new ArrayList<>();

        cliCommands.addAll(generateCryptoIkeCliCommands(ikev1OutsideInterfacesDeployed, ikev1OutsideInterfacesDeploying,
                "ikev1", ikev1OutsideInterfacesReDeploying, staticVtiTunnelSourcesDeployed,
                staticVTIsDeployingSources, staticVTIsReDeploying, deployedStosProfiles, deployingStosProfiles,
                interfacesAssociatedWithVTIs));

        cliCommands.addAll(generateCryptoIkeCliCommands(ikev2OutsideInterfacesDeployed, ikev2OutsideInterfacesDeploying,
                "ikev2", ikev2OutsideInterfacesReDeploying, staticVtiTunnelSourcesDeployed,
                staticVTIsDeployingSources, staticVTIsReDeploying, deployedStosProfiles, deployingStosProfiles,
                interfacesAssociatedWithVTIs));

        return cliCommands;
    }

    /**
     * Diffs deployed and deploying interface maps keyed by uuid for one IKE version. It writes
     * sorted "no crypto <token> enable <name>" lines, then sorted "crypto <token> enable <name>"
     * lines. For static-VTI profiles the map keys are the VTIs' tunnel source interfaces, not the
     * VTIs themselves.
     */
    private List<CliCommand> generateCryptoIkeCliCommands(Map<String, InterfaceBase> deployedMap,
            Map<String, InterfaceBase> deployingMap, String ikevxToken,
            Map<String, InterfaceBase> reDeployingMap, Set<String> vtiTunnelSourcesDeployed,
            Set<String> vtiTunnelSourcesDeploying, Set<String> vtiTunnelSourcesReDeploying,
            Map<String, SToSConnectionProfile> deployedStosProfiles,
            Map<String, SToSConnectionProfile> deployingStosProfiles, Set<String> interfacesAssociatedWithVTIs) {

        List<CliCommand> cliCommands = new ArrayList<>();

        List<InterfaceBase> removeIntf = new ArrayList<InterfaceBase>(deployedMap.size());
        for (String uuid : deployedMap.keySet()) {
            InterfaceBase deployedInterface;

            // For a tunnel source known to be deployed, the deployed copy is read again from the
            // repository instead of the map value.
            if (vtiTunnelSourcesDeployed.contains(uuid)) {
                deployedInterface = configurationEntityRepository.getDeployedObjectByUuid(
                        InterfaceBase.class, uuid, REPOSITORY_PARAM);
            } else {
                deployedInterface = deployedMap.get(uuid);
            }

            // An interface is disabled when no deploying profile uses it any more, or when its
            // profile is re-applied and it is not a VTI tunnel source. It is also disabled when
            // the interface itself has a pending change (deployed copy DEPLOYED, deploying copy
            // DEPLOYING).
            if (!deployingMap.containsKey(deployedInterface.getUuid())) {
                removeIntf.add(deployedInterface);
            } else if (reDeployingMap.containsKey(deployedInterface.getUuid())
                    && !interfacesAssociatedWithVTIs.contains(deployedInterface.getUuid())) {
                removeIntf.add(deployedInterface);
            } else {
                InterfaceBase deployingInterface = deployingMap.get(deployedInterface.getUuid());
                if (deployedInterface.getObjectState() == ObjectState.DEPLOYED
                        && deployingInterface.getObjectState() == ObjectState.DEPLOYING) {
                    removeIntf.add(deployedInterface);
                }
            }
        }

        // Sorting by command text gives an order independent of HashMap iteration; for example,
        // "no crypto ikev1 enable inside" comes before "no crypto ikev1 enable outside".
        removeIntf.stream().map(intf -> CliCommand.newCommand(CRYPTO_UUID, CommandType.NO_VPN_GLOBAL,
                "no crypto " + ikevxToken + " enable " + intf.getName()))
                .sorted(Comparator.comparing(CliCommand::getCommand)).forEach(cliCommands::add);

        // Additions are computed against the original deployed map, so an interface disabled above
        // for a pending change or re-apply is enabled again below.
        List<InterfaceBase> addIntf = new ArrayList<InterfaceBase>(deployingMap.size());
        for (String uuid : deployingMap.keySet()) {

            InterfaceBase deployingInterface;

            // For a tunnel source listed as re-deploying, the object is taken from the
            // re-deploying map instead of the deploying map.
            if (vtiTunnelSourcesReDeploying.contains(uuid)) {
                deployingInterface = reDeployingMap.get(uuid);
            } else {
                deployingInterface = deployingMap.get(uuid);
            }

            // An interface is enabled when it is new for this IKE version, or when its profile is
            // re-applied and it is not a VTI tunnel source. It is also enabled when the interface
            // itself changed.
            if (!deployedMap.containsKey(deployingInterface.getUuid())) {
                addIntf.add(deployingInterface);
            } else if (reDeployingMap.containsKey(deployingInterface.getUuid()) &&
                    !interfacesAssociatedWithVTIs.contains(deployingInterface.getUuid())) {
                addIntf.add(deployingInterface);
            } else {
                InterfaceBase deployedInterface = deployedMap.get(deployingInterface.getUuid());
                if (deployedInterface.getObjectState() == ObjectState.DEPLOYED
                        && deployingInterface.getObjectState() == ObjectState.DEPLOYING) {

                    // For a renamed interface, e.g. deployed "outside" and deploying "wan", the
                    // lines are "no crypto ikev1 enable outside" and then "crypto ikev1 enable
                    // wan". Without a rename, the deployed copy's name is used.
                    if (!deployedInterface.getName().equals(deployingInterface.getName())) {
                        addIntf.add(deployingInterface);
                    } else {
                        addIntf.add(deployedInterface);
                    }
                }
            }
        }

        // Enable lines are sorted the same way as the disable lines and follow all of them.
        addIntf.stream().map(
                intf -> CliCommand.newCommand(CRYPTO_UUID, CommandType.VPN_GLOBAL,
                        "crypto " + ikevxToken + " enable " + intf.getName()))
                .sorted(Comparator.comparing(CliCommand::getCommand)).forEach(cliCommands::add);

        return cliCommands;
    }

    /**
     * Decides whether an IKE enable line (isAddCli true) or disable line is due for an interface,
     * based on every profile depending on the interface's root node. With no such profile it
     * records the interface in the map and answers true. If none of those profiles has static VTI,
     * it answers true and leaves the map untouched.
     */
    private boolean shouldGenerateIkevCliForInterface(InterfaceBase outsideIntf,
            Map<String, Boolean> isCliGeneratedForIntfMap, boolean isAddCli,
            Map<String, SToSConnectionProfile> deployedStosProfiles, Map<String, SToSConnectionProfile> deployingStosProfiles) {

        boolean foundSVTIProfile = false;

        // The dependency query takes a list of node ids, here only the interface's root node id.
        ArrayList<Long> idList = new ArrayList<>();
        idList.add(outsideIntf.getRootNodeId());

        boolean addCliCondition = false;
        boolean removeCliCondition = false;

        // Profiles come straight from the repository, so their static-VTI flag is read from
        // whichever copy the repository returns.
        Collection<SToSConnectionProfile> listOfAllProfilesHavingOutsideIntf = configurationEntityRepository
                .getAllDependingObjectsOfType(SToSConnectionProfile.class, idList, REPOSITORY_PARAM);

        // CollectionUtils.isEmpty treats a null result the same as an empty one.
        if (CollectionUtils.isEmpty(listOfAllProfilesHavingOutsideIntf)) {
            // Intf is not associated with any of the profiles
            isCliGeneratedForIntfMap.put(outsideIntf.getUuid(), true);
            return true;
        }

        for (SToSConnectionProfile profile : listOfAllProfilesHavingOutsideIntf) {

            String profileUUID = profile.getUuid();

            // For each static-VTI profile: present only on the deployed side sets removal, and
            // present only on the deploying side sets addition. When it is on both sides, the
            // deployed copy lacking static VTI sets removal and the deploying copy lacking it sets
            // addition.
            if (profile.getStaticVTIEnabled()) {
                foundSVTIProfile = true;

                if (deployedStosProfiles.containsKey(profileUUID) && !deployingStosProfiles.containsKey(profileUUID)) {
                    removeCliCondition = true;
                } else if (!deployedStosProfiles.containsKey(profileUUID)
                        && deployingStosProfiles.containsKey(profileUUID)) {
                    addCliCondition = true;
                } else if (deployedStosProfiles.containsKey(profileUUID)
                        && deployingStosProfiles.containsKey(profileUUID)) {
                    if (!deployedStosProfiles.get(profileUUID).getStaticVTIEnabled()) {
                        removeCliCondition = true;
                    }

                    if (!deployingStosProfiles.get(profileUUID).getStaticVTIEnabled()) {
                        addCliCondition = true;
                    }
                }
            }
        }
        // Both conditions are cleared once the map holds true for this interface. The answer for
        // either direction is then false.
        if (foundSVTIProfile) {
            boolean commonMapCondition = !isCliGeneratedForIntfMap.containsKey(outsideIntf.getUuid())
                    || !isCliGeneratedForIntfMap.get(outsideIntf.getUuid());
            addCliCondition = addCliCondition && commonMapCondition;
            removeCliCondition = removeCliCondition && commonMapCondition;

            if (isAddCli) {
                return addCliCondition;
            } else {
                return removeCliCondition;
            }
        } else {
            return true;
        }
    }

    /**
     * Binds and unbinds the crypto map on outside interfaces of profiles without static VTI.
     * Removal follows the same three reasons as the IKE diff but has no VTI exception. Additions
     * are collected as interface names.
     */
    private List<CliCommand> generateCryptoMapCommands(Map<String, InterfaceBase> s2sOutsideInterfacesDeployed,
            Map<String, InterfaceBase> s2sOutsideInterfacesDeploying,
            Map<String, InterfaceBase> s2sOutsideInterfacesReDeploying,
            Set<String> s2sAffectedOrDeletedProfiles,
            Set<String> vtiTunnelSourcesDeployed,
            Set<String> vtiTunnelSourcesDeploying, Set<String> vtiTunnelSourcesRedeploying) {

        List<CliCommand> cliCommands = new ArrayList<>();

        // Prefix of every bind line; the removal prefix is the same text preceded by "no ".
        final String cryptoMapPrefix = "crypto map " + CRYPTO_MAP_NAME + " interface ";
        final String noCryptoMapPrefix = "no " + cryptoMapPrefix;

        List<InterfaceBase> removeIntf = new ArrayList<InterfaceBase>(s2sOutsideInterfacesDeployed.size());
        for (String uuid : s2sOutsideInterfacesDeployed.keySet()) {

            // A missing deploying entry or a re-applied profile is enough to unbind the interface.
            if (!s2sOutsideInterfacesDeploying.containsKey(uuid)) {
                removeIntf.add(s2sOutsideInterfacesDeployed.get(uuid));
            } else if (s2sOutsideInterfacesReDeploying.containsKey(uuid)) {
                removeIntf.add(s2sOutsideInterfacesDeployed.get(uuid));
            } else {
                InterfaceBase deployedInterface = s2sOutsideInterfacesDeployed.get(uuid);
                InterfaceBase deployingInterface = s2sOutsideInterfacesDeploying.get(uuid);
                if (deployedInterface.getObjectState() == ObjectState.DEPLOYED
                        && deployingInterface.getObjectState() == ObjectState.DEPLOYING) {
                    removeIntf.add(deployedInterface);
                }
            }
        }

        removeIntf.stream()
                .map(intf -> CliCommand.newCommand(CRYPTO_UUID, CommandType.NO_VPN_GLOBAL,
                        noCryptoMapPrefix + intf.getName()))
                .sorted(Comparator.comparing(CliCommand::getCommand)).forEach(cliCommands::add);

        // When any profile is deleted or re-applied, the deployed map is replaced by an empty one.
        // Every deploying interface is then bound again, not just new ones. Example: one deleted
        // profile and an untouched one on outside still emit "crypto map s2sCryptoMap interface
        // outside". The removal list above was built earlier and is unaffected.
        if ((s2sAffectedOrDeletedProfiles.size()) > 0) {
            s2sOutsideInterfacesDeployed = new HashMap<>(0);
        }

        // Only the names are kept, so two deploying interfaces with the same name would give two
        // identical lines.
        List<String> addIntf = new ArrayList<String>(s2sOutsideInterfacesDeploying.size());
        for (InterfaceBase intf : s2sOutsideInterfacesDeploying.values()) {

            if (!s2sOutsideInterfacesDeployed.containsKey(intf.getUuid())) {
                addIntf.add(intf.getName());
            } else if (s2sOutsideInterfacesReDeploying.containsKey(intf.getUuid())) {
                addIntf.add(intf.getName());
            } else {
                InterfaceBase deployedInterface = s2sOutsideInterfacesDeployed.get(intf.getUuid());
                InterfaceBase deployingInterface = s2sOutsideInterfacesDeploying.get(intf.getUuid());
                if (deployedInterface.getObjectState() == ObjectState.DEPLOYED
                        && deployingInterface.getObjectState() == ObjectState.DEPLOYING) {
                    // For an interface with its own pending change, the deployed copy's name is
                    // used here, whereas the IKE diff prefers the deploying name when it differs.
                    addIntf.add(deployedInterface.getName());
                }
            }
        }

        // Bind lines are sorted by text and follow all unbind lines.
        addIntf.stream()
                .map(intfName -> CliCommand.newCommand(CRYPTO_UUID, CommandType.VPN_GLOBAL, cryptoMapPrefix + intfName))
                .sorted(Comparator.comparing(CliCommand::getCommand)).forEach(cliCommands::add);

        return cliCommands;
    }

    /**
     * Dispatches to the generic diff once per IKE version, so IKEv1 proposal containers come
     * before IKEv2 ones.
     */
    private List<CliCommandContainer> generateProposalCommands(Map<String, IkevOneProposal> ikeOneProposalsDeployed,
            Map<String, IkevOneProposal> ikeOneProposalsDeploying,
            Map<String, IkevTwoProposal> ikeTwoProposalsDeployed,
            Map<String, IkevTwoProposal> ikeTwoProposalsDeploying) {

        List<CliCommandContainer> cliCommands = new ArrayList<>();

        cliCommands.addAll(generateProposalCommands(ikeOneProposalsDeployed, ikeOneProposalsDeploying,
                ikeOneProposalCliGenerator));

        cliCommands.addAll(generateProposalCommands(ikeTwoProposalsDeployed, ikeTwoProposalsDeploying,
                ikeTwoProposalCliGenerator));

        return cliCommands;
    }

    /**
     * Per proposal uuid: deleted proposals get a delete container and new ones a create container.
     * Proposals in both maps get an update container holding the full create lines and the update
     * delta against the deployed copy. Containers are added in that order: deletes, creates,
     * updates.
     */
    private <T extends IkeProposalBase> List<CliCommandContainer> generateProposalCommands(
            Map<String, T> proposalsDeployed,
            Map<String, T> proposalsDeploying,
            IkeProposalBaseCliGenerator<T> generator) {

        List<CliCommandContainer> cliCommands = new ArrayList<>();

        // Uuids present on both sides, filled while scanning the deployed map.
        Set<String> commonProposalUuids = new HashSet<String>(proposalsDeploying.size());

        for (Map.Entry<String, T> proposal : proposalsDeployed.entrySet()) {
            if (proposalsDeploying.containsKey(proposal.getKey())) {
                commonProposalUuids.add(proposal.getKey());
            } else {
                // This proposal is deleted
                DeltaGenContext deltaGenContext = new DeploymentDeltaGenContext(proposal.getValue(),
                        configurationEntityRepository, REPOSITORY_PARAM);
                List<CliCommand> deltaCliCommands = generator.generateDeleteCliCommands(proposal.getValue(),
                        deltaGenContext);
                cliCommands.add(
                        CliCommandContainer.newDeleteCliCommandContainer(proposal.getKey(), deltaCliCommands));
            }
        }

        // A deploying proposal absent from the deployed map is new, and its full create lines form
        // the container.
        for (Map.Entry<String, T> proposal : proposalsDeploying.entrySet()) {
            if (!proposalsDeployed.containsKey(proposal.getKey())) {
                // This is a new proposal
                DeltaGenContext deltaGenContext = new DeploymentDeltaGenContext(proposal.getValue(),
                        configurationEntityRepository, REPOSITORY_PARAM);
                List<CliCommand> fullCliCommands = generator.generateCreateCliCommands(proposal.getValue(),
                        deltaGenContext);
                cliCommands.add(
                        CliCommandContainer.newCreateCliCommandContainer(proposal.getKey(), fullCliCommands));
            }
        }

        // Every proposal present on both sides gets an update container, even when nothing
        // changed. The generator decides which delta lines, if any, result.
        for (String uuid : commonProposalUuids) {
            T proposalDeploying = proposalsDeploying.get(uuid);
            T proposalDeployed = proposalsDeployed.get(uuid);
            DeltaGenContext deltaGenContext = new DeploymentDeltaGenContext(proposalDeploying,
                    configurationEntityRepository, REPOSITORY_PARAM);
            List<CliCommand> fullCliCommands = generator.generateCreateCliCommands(proposalDeploying, deltaGenContext);
            List<CliCommand> deltaCliCommands = generator.generateUpdateCliCommands(proposalDeploying, proposalDeployed,
                    deltaGenContext);
            cliCommands.add(
                    CliCommandContainer.newUpdateCliCommandContainer(proposalDeploying.getUuid(), fullCliCommands,
                            deltaCliCommands));
        }

        return cliCommands;
    }

    /**
     * Holds what collectData gathers for one generateCliCommands call, with maps keyed by entity
     * uuid. An interface or proposal shared by several profiles therefore appears once per map.
     * Deployed maps read deployed copies. Deploying maps read the deploying copy, or the deployed
     * copy of an unchanged profile, and skip deleted profiles. ReDeploying maps are the subsets
     * whose profile must be re-applied.
     */
    class SToSConnectionProfileCache {

        /**
         * IKEv1 interfaces keyed by uuid. For static-VTI profiles these are tunnel sources,
         * otherwise the outside interfaces themselves.
         */
        private final Map<String, InterfaceBase> ikev1OutsideInterfacesDeployed = new HashMap<>();
        private final Map<String, InterfaceBase> ikev1OutsideInterfacesDeploying = new HashMap<>();
        /**
         * Subset of the deploying IKEv1 interfaces whose profile is re-applied. Unless they are
         * VTI tunnel sources, these interfaces are disabled and enabled again.
         */
        private final Map<String, InterfaceBase> ikev1OutsideInterfacesReDeploying = new HashMap<>();

        private final Map<String, InterfaceBase> ikev2OutsideInterfacesDeployed = new HashMap<>();
        private final Map<String, InterfaceBase> ikev2OutsideInterfacesDeploying = new HashMap<>();
        private final Map<String, InterfaceBase> ikev2OutsideInterfacesReDeploying = new HashMap<>();

        /**
         * Outside interfaces of profiles without static VTI; only these get the crypto map.
         */
        private final Map<String, InterfaceBase> s2sOutsideInterfacesDeploying = new HashMap<>();
        private final Map<String, InterfaceBase> s2sOutsideInterfacesDeployed = new HashMap<>();
        private final Map<String, InterfaceBase> s2sOutsideInterfacesReDeploying = new HashMap<>();

        /**
         * Uuids of deleted profiles and of profiles to re-apply. Any entry makes the crypto map
         * step bind every deploying interface again.
         */
        private final Set<String> s2sAffectedOrDeletedProfiles = new HashSet<>();

        /**
         * Proposals of IKE-enabled profiles keyed by proposal uuid, from deployed copies or from
         * deploying-or-deployed copies respectively.
         */
        private final Map<String, IkevOneProposal> ikeOneProposalsDeployed = new HashMap<>();
        private final Map<String, IkevOneProposal> ikeOneProposalsDeploying = new HashMap<>();

        private final Map<String, IkevTwoProposal> ikeTwoProposalsDeployed = new HashMap<>();
        private final Map<String, IkevTwoProposal> ikeTwoProposalsDeploying = new HashMap<>();

        /**
         * All profiles in DEPLOYING state, including ones being deleted. The IPsec step uses
         * s2sDeployingOrDeployedProfiles instead.
         */
        private final Map<String, SToSConnectionProfile> deployingStosProfiles;
        private final Map<String, SToSConnectionProfile> deployedStosProfiles = new HashMap<>();

        /**
         * SHA-384 hex digests of the IPsec settings of static-VTI profiles: the deployed set from
         * deployed copies, the deploying set from deploying-or-deployed copies of profiles not
         * being deleted.
         */
        private final Set<String> ipSecProfileHashesDeployed;
        private final Set<String> ipSecProfileHashesDeploying;

        /**
         * Tunnel source uuids grouped by the state seen during collection. A deployed-side source
         * with a pending change is listed under deploying.
         */
        private final Set<String> vtiTunnelSourcesDeploying;

        private final Set<String> vtiTunnelSourcesDeployed;

        /**
         * Tunnel sources in DEPLOYING state whose profile is re-applied.
         */
        private final Set<String> vtiTunnelSourcesRedeploying;

        /**
         * Uuids of every tunnel source seen on either side. The IKE diff does not disable or
         * re-enable these only because their profile is re-applied.
         */
        private final Set<String> interfacesAssociatedWithVTI;

        /**
         * One copy per profile not being deleted: the deploying copy if there is one, else the
         * deployed copy.
         */
        private final Map<String, SToSConnectionProfile> s2sDeployingOrDeployedProfiles;

        /**
         * Every collection starts empty and is filled only by collectData.
         */
        SToSConnectionProfileCache() {
            deployingStosProfiles = new HashMap<>();
            vtiTunnelSourcesDeploying = new HashSet<String>();
            vtiTunnelSourcesDeployed = new HashSet<String>();
            vtiTunnelSourcesRedeploying = new HashSet<String>();
            ipSecProfileHashesDeployed = new HashSet<String>();

            ipSecProfileHashesDeploying = new HashSet<String>();
            s2sDeployingOrDeployedProfiles = new HashMap<>();
            interfacesAssociatedWithVTI = new HashSet<>();
        }

        /**
         * Splits all profiles into DEPLOYING and DEPLOYED maps by uuid. Collectors.toMap throws
         * IllegalStateException if two profiles in the same state share a uuid. Each collect step
         * reads only these two maps, the repository and the resolvers, not another step's output.
         */
        private void collectData() {
            List<SToSConnectionProfile> profiles = getAllEntitiesOfType(SToSConnectionProfile.class,
                    REPOSITORY_PARAM);
            // A profile with a pending change is present in both maps, once per state, under the
            // same uuid.
            Map<String, SToSConnectionProfile> deployingEntities = getEntitiesWithState(profiles,
                    ObjectState.DEPLOYING)
                    .stream().collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));
            Map<String, SToSConnectionProfile> deployedEntities = getEntitiesWithState(profiles, ObjectState.DEPLOYED)
                    .stream().collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

            deployedStosProfiles.putAll(deployedEntities);

            deployingStosProfiles.putAll(deployingEntities);

            // The profile maps above are filled before any collect step, so generation code can
            // read them alongside the derived data.
            collectDeployingOrDeployedProfiles(deployingEntities, deployedEntities);

            collectIpSecProfileHashes(deployingEntities, deployedEntities);

            collectInterfaces(deployingEntities, deployedEntities);

            collectProposals(deployingEntities, deployedEntities);
        }

        private void collectDeployingOrDeployedProfiles(
                final Map<String, SToSConnectionProfile> deployingEntities,
                final Map<String, SToSConnectionProfile> deployedEntities) {

            // Union of the uuids, so a profile present in only one state is still visited. For
            // each uuid the deploying copy wins over the deployed one.
            final Set<String> allEntities = Stream.of(deployedEntities.keySet(),
                    deployingEntities.keySet())
                    .flatMap(Set::stream).collect(Collectors.toSet());

            SToSConnectionProfile deployedProfile;
            SToSConnectionProfile deployingOrDeployedProfile;

            for (final String uuid : allEntities) {

                // The deployed copy is null for a profile that exists only in DEPLOYING state.
                deployedProfile = deployedEntities.get(uuid);
                deployingOrDeployedProfile = deployingEntities
                        .getOrDefault(uuid, deployedProfile);

                // A deploying copy whose predecessor action is DEL marks a profile being deleted,
                // and it is left out.
                if (deployingOrDeployedProfile.getPredecessor() != null &&
                        deployingOrDeployedProfile.getPredecessor()
                                .getAction() == ActionType.DEL) {
                    // skip deleted profile
                    continue;
                }

                s2sDeployingOrDeployedProfiles.put(uuid, deployingOrDeployedProfile);
            }
        }

        private void collectIpSecProfileHashes(
                final Map<String, SToSConnectionProfile> deployingProfiles,
                final Map<String, SToSConnectionProfile> deployedProfiles) {

            // Same union-of-uuids walk as above, here producing digests instead of copies.
            final Set<String> allStosProfiles = Stream.of(deployedProfiles.keySet(),
                    deployingProfiles.keySet())
                    .flatMap(Set::stream).collect(Collectors.toSet());

            SToSConnectionProfile deployedProfile;
            SToSConnectionProfile deployingOrDeployedProfile;

            for (final String uuid : allStosProfiles) {

                deployedProfile = deployedProfiles.get(uuid);
                deployingOrDeployedProfile = deployingProfiles
                        .getOrDefault(uuid, deployedProfile);

                // The deployed digest is recorded even for a profile being deleted, so its IPsec
                // block can be matched for removal.
                if (deployedProfile != null) {
                    if (BooleanUtils.isTrue(deployedProfile.getStaticVTIEnabled())) {
                        ipSecProfileHashesDeployed.add(DigestUtils.sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(deployedProfile, refResolverDeployedOnly)));
                    }
                }

                // Deleted profiles contribute no deploying digest, so a digest used only by them
                // is removed by the IPsec step.
                if (deployingOrDeployedProfile.getPredecessor() != null &&
                        deployingOrDeployedProfile.getPredecessor()
                                .getAction() == ActionType.DEL) {
                    // skip for deleted profile
                    continue;
                }

                // BooleanUtils.isTrue treats a null flag as false. The digest uses the resolver
                // that prefers deploying copies of referenced entities.
                if (BooleanUtils.isTrue(deployingOrDeployedProfile.getStaticVTIEnabled())) {
                    ipSecProfileHashesDeploying.add(DigestUtils.sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(deployingOrDeployedProfile, refResolver)));
                }
            }
        }

        private void collectInterfaces(final Map<String, SToSConnectionProfile> deployingEntities,
                final Map<String, SToSConnectionProfile> deployedEntities) {

            final Set<String> allEntities = Stream.of(deployedEntities.keySet(),
                    deployingEntities.keySet())
                    .flatMap(Set::stream).collect(Collectors.toSet());

            SToSConnectionProfile deployedProfile;
            SToSConnectionProfile deployingOrDeployedProfile;

            for (final String uuid : allEntities) {

                deployedProfile = deployedEntities.get(uuid);
                deployingOrDeployedProfile = deployingEntities
                        .getOrDefault(uuid, deployedProfile);

                // Deployed side: collect what the device uses now. For a static-VTI profile the
                // outside interface is a VTI, and its tunnel source is what gets IKE enabled.
                // Other profiles contribute the outside interface itself to the crypto map and IKE
                // maps.
                if (deployedProfile != null) {
                    for (InterfaceBase intf : deployedProfile.getOutsideInterfaces()) {
                        // The loop variable is replaced by the resolved copy, with the flag false
                        // as for other deployed-side lookups.
                        intf = resolveEntity(InterfaceBase.class, intf, false);

                        InterfaceBase tunnelSource = null;

                        // The cast assumes every outside interface of a static-VTI profile is a
                        // VirtualTunnelInterface.
                        if (deployedProfile.getStaticVTIEnabled()) {
                            tunnelSource = ((VirtualTunnelInterface) intf).getTunnelSourceInterface();

                            // A tunnel source with a pending change is swapped for its deployed
                            // copy, so the deployed maps keep the name now on the device. Its uuid
                            // is still listed as deploying.
                            if (tunnelSource.getObjectState().equals(ObjectState.DEPLOYING)) {

                                tunnelSource = configurationEntityRepository.getDeployedObjectByUuid(
                                        InterfaceBase.class, tunnelSource.getUuid(), REPOSITORY_PARAM);

                                vtiTunnelSourcesDeploying.add(tunnelSource.getUuid());
                            } else {
                                vtiTunnelSourcesDeployed.add(tunnelSource.getUuid());
                            }
                            interfacesAssociatedWithVTI.add(tunnelSource.getUuid());
                        } else {
                            s2sOutsideInterfacesDeployed.put(intf.getUuid(), intf);
                        }

                        if (BooleanUtils.isTrue(deployedProfile.getIkev1Enabled())) {
                            // A tunnel source without a name is left out of the IKE maps. An
                            // interface with no tunnel source is added itself.
                            if (null != tunnelSource && null != tunnelSource.getName()) {
                                ikev1OutsideInterfacesDeployed.put(tunnelSource.getUuid(), tunnelSource);
                            } else if (null == tunnelSource) {
                                ikev1OutsideInterfacesDeployed.put(intf.getUuid(), intf);
                            }
                        }

                        if (BooleanUtils.isTrue(deployedProfile.getIkev2Enabled())) {
                            if (null != tunnelSource && null != tunnelSource.getName()) {
                                ikev2OutsideInterfacesDeployed.put(tunnelSource.getUuid(), tunnelSource);
                            } else if (null == tunnelSource) {
                                ikev2OutsideInterfacesDeployed.put(intf.getUuid(), intf);
                            }
                        }
                    }

                }

                // Deleted profiles are marked as affected and then skipped, so their interfaces
                // appear only on the deployed side and are removed.
                if (deployingOrDeployedProfile != null && deployingOrDeployedProfile.getPredecessor() != null &&
                        deployingOrDeployedProfile.getPredecessor()
                                .getAction() == ActionType.DEL) {
                    // deleted profile.
                    s2sAffectedOrDeletedProfiles.add(deployingOrDeployedProfile.getUuid());
                }

                // The null check guards the dereferences below, although a uuid from the union
                // always maps to some copy.
                if (deployingOrDeployedProfile == null || (deployingOrDeployedProfile.getPredecessor() != null &&
                        deployingOrDeployedProfile.getPredecessor()
                                .getAction() == ActionType.DEL)) {
                    // skip for deleted profile
                    continue;
                }

                // A profile is re-applied when its chosen copy is unchanged (DEPLOYED) but an
                // outside interface has a pending change or non-NAT delta lines exist for it. It
                // is also re-applied when it is a deploying copy whose predecessor action is not
                // DEL.
                boolean isReDeploying = false;
                // A DEPLOYED copy here means the profile itself has no pending change, so only its
                // surroundings can mark it.
                if (deployingOrDeployedProfile.getObjectState() == ObjectState.DEPLOYED) {
                    boolean isAffected = deployingOrDeployedProfile
                            .getOutsideInterfaces()
                            .stream().anyMatch(intf -> (intf.getObjectState() == ObjectState.DEPLOYING));

                    // The delta lines are read only when no interface already marked the profile.
                    // The result depends on those lines having been generated before this delegate
                    // runs.
                    if (!isAffected) {
                        List<CliCommand> deltaLines = cliCommandRepository.getDeployingDeltaCliCommands(
                                Collections.singletonList(deployingOrDeployedProfile.getUuid()));
                        if (deltaLines != null && deltaLines.size() > 0) {
                            for (CliCommand cli : deltaLines) {
                                // A null command counts as empty. A profile whose only delta lines
                                // are empty or begin with "nat " or "no nat " stays unaffected;
                                // the first other line marks it.
                                String line = (cli == null) ? null : cli.getCommand();
                                // ignore command in case command is empty or starts with NAT CLIs.
                                if ((line == null || line.length() <= 0) || line.startsWith("nat ")
                                        || line.startsWith("no nat ")) {
                                    continue;
                                }
                                isAffected = true;
                                break;
                            }
                        }
                    }

                    if (isAffected) {
                        isReDeploying = true;
                    }
                } else if (deployingOrDeployedProfile.getPredecessor() != null &&
                        deployingOrDeployedProfile.getPredecessor()
                                .getAction() != ActionType.DEL) {
                    // profile with a pending non-delete change
                    isReDeploying = true;
                }

                // Re-applied profiles join the affected set, which makes the crypto map step bind
                // every interface again.
                if (isReDeploying) {
                    s2sAffectedOrDeletedProfiles.add(deployingOrDeployedProfile.getUuid());
                }

                // Deploying side: the same classification as above, plus re-deploying subsets for
                // re-applied profiles.
                for (InterfaceBase intf : deployingOrDeployedProfile.getOutsideInterfaces()) {
                    InterfaceBase tunnelSource = null;
                    // Resolved with the flag true, as for other deploying-side lookups.
                    intf = resolveEntity(InterfaceBase.class, intf, true);

                    if (deployingOrDeployedProfile.getStaticVTIEnabled()) {
                        tunnelSource = ((VirtualTunnelInterface) intf).getTunnelSourceInterface();


                        // A tunnel source in neither DEPLOYING nor DEPLOYED state is placed in
                        // neither state set, but it is still listed as VTI-associated.
                        if (tunnelSource.getObjectState().equals(ObjectState.DEPLOYING)) {
                            vtiTunnelSourcesDeploying.add(tunnelSource.getUuid());
                            if (isReDeploying) {
                                vtiTunnelSourcesRedeploying.add(tunnelSource.getUuid());
                            }
                        } else if (tunnelSource.getObjectState().equals(ObjectState.DEPLOYED)) {
                            vtiTunnelSourcesDeployed.add(tunnelSource.getUuid());
                        }
                        // Membership here exempts the tunnel source from being disabled and
                        // re-enabled merely because its profile is re-applied.
                        interfacesAssociatedWithVTI.add(tunnelSource.getUuid());
                    } else {
                        // Only profiles without static VTI feed the crypto map maps.
                        s2sOutsideInterfacesDeploying.put(intf.getUuid(), intf);
                        if (isReDeploying) {
                            s2sOutsideInterfacesReDeploying.put(intf.getUuid(), intf);
                        }
                    }

                    // Unlike the deployed side, a tunnel source is added to the IKE maps here even
                    // when its name is null.
                    if (BooleanUtils.isTrue(deployingOrDeployedProfile.getIkev1Enabled())) {
                        if (null != tunnelSource) {
                            ikev1OutsideInterfacesDeploying.put(tunnelSource.getUuid(), tunnelSource);
                        } else {
                            ikev1OutsideInterfacesDeploying.put(intf.getUuid(), intf);
                        }
                        if (isReDeploying) {
                            if (null != tunnelSource) {
                                ikev1OutsideInterfacesReDeploying.put(tunnelSource.getUuid(), tunnelSource);
                            } else {
                                ikev1OutsideInterfacesReDeploying.put(intf.getUuid(), intf);
                            }
                        }
                    }

                    if (BooleanUtils.isTrue(deployingOrDeployedProfile.getIkev2Enabled())) {
                        if (null != tunnelSource) {
                            ikev2OutsideInterfacesDeploying.put(tunnelSource.getUuid(), tunnelSource);
                        } else {
                            ikev2OutsideInterfacesDeploying.put(intf.getUuid(), intf);
                        }
                        if (isReDeploying) {
                            if (null != tunnelSource) {
                                ikev2OutsideInterfacesReDeploying.put(tunnelSource.getUuid(), tunnelSource);
                            } else {
                                ikev2OutsideInterfacesReDeploying.put(intf.getUuid(), intf);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Gathers IKE proposals per version from the same union of profile uuids. Deployed copies
         * fill the deployed maps. Deploying-or-deployed copies of profiles not being deleted fill
         * the deploying maps.
         */
        private void collectProposals(Map<String, SToSConnectionProfile> deployingEntities,
                Map<String, SToSConnectionProfile> deployedEntities) {
            final Set<String> allEntities = Stream.of(deployedEntities.keySet(),
                    deployingEntities.keySet())
                    .flatMap(Set::stream).collect(Collectors.toSet());

            SToSConnectionProfile deployedProfile;
            SToSConnectionProfile deployingOrDeployedProfile;

            for (final String uuid : allEntities) {

                deployedProfile = deployedEntities.get(uuid);
                deployingOrDeployedProfile = deployingEntities
                        .getOrDefault(uuid, deployedProfile);

                // Only versions enabled on the deployed copy contribute proposals to the deployed
                // maps.
                if (deployedProfile != null) {
                    if (BooleanUtils.isTrue(deployedProfile.getIkev1Enabled())) {
                        for (IkevOneProposal p : deployedProfile.getIkev1Proposals()) {
                            p = resolveEntity(IkevOneProposal.class, p, false);
                            ikeOneProposalsDeployed.put(p.getUuid(), p);
                        }
                    }

                    if (BooleanUtils.isTrue(deployedProfile.getIkev2Enabled())) {
                        for (IkevTwoProposal p : deployedProfile.getIkev2Proposals()) {
                            p = resolveEntity(IkevTwoProposal.class, p, false);
                            ikeTwoProposalsDeployed.put(p.getUuid(), p);
                        }
                    }
                }

                // A deleted profile's proposals appear only on the deployed side, so they get
                // delete containers unless another profile still uses them.
                if (deployingOrDeployedProfile.getPredecessor() != null &&
                        deployingOrDeployedProfile.getPredecessor()
                                .getAction() == ActionType.DEL) {
                    // skip for deleted profile
                    continue;
                }

                // Proposals are resolved with the flag true, as for other deploying-side lookups,
                // and keyed by proposal uuid.
                if (BooleanUtils.isTrue(deployingOrDeployedProfile.getIkev1Enabled())) {
                    for (IkevOneProposal p : deployingOrDeployedProfile.getIkev1Proposals()) {
                        p = resolveEntity(IkevOneProposal.class, p, true);
                        ikeOneProposalsDeploying.put(p.getUuid(), p);
                    }
                }

                if (BooleanUtils.isTrue(deployingOrDeployedProfile.getIkev2Enabled())) {
                    for (IkevTwoProposal p : deployingOrDeployedProfile.getIkev2Proposals()) {
                        p = resolveEntity(IkevTwoProposal.class, p, true);
                        ikeTwoProposalsDeploying.put(p.getUuid(), p);
                    }
                }
            }
        }
    }

    /**
     * Example: a digest starting "0f3a9c27b1e4" gives "crypto ipsec profile
     * ipsec_profile|0f3a9c27b1", followed by the sub-commands as its children. sha384Hex always
     * returns 96 hex characters, so substring(0, 10) cannot fail.
     */
    private List<CliCommand> createNewSVTIProfile(SToSConnectionProfile committedObject, DeltaGenContext context,
            String deployingProfileDigest) {

        List<CliCommand> cliCommands = new ArrayList<>();

        // crypto ipsec profile ipsec_profile|<first 10 hash characters>
        String ipSecProfileCommand = "crypto ipsec profile " + IPSEC_PROFILE_NAME + "|"
                + deployingProfileDigest.substring(0, 10);

        // The sub-commands are created as children of this command, so they stay under the profile
        // block.
        CliCommand cryptoIpSecProfileCommand = CliCommand.newCommand(CRYPTO_UUID,
                CommandType.CREATE_IPSEC_PROFILE,
                ipSecProfileCommand);

        cliCommands.add(cryptoIpSecProfileCommand);

        List<CliCommand> ipSecProfileSubCmds = new ArrayList<>();
        // generate ipsec profile sub-commands

        ipSecProfileSubCmds.addAll(getipSecProfileSubCommands(cryptoIpSecProfileCommand, committedObject, context));

        cliCommands.addAll(ipSecProfileSubCmds);

        return cliCommands;

    }

    /**
     * Only the top-level "no" line is written. The tunnel protection lines that point at the
     * profile are removed by the callers.
     */
    private List<CliCommand> removeDeployedSVTIProfile(SToSConnectionProfile deployedObject, DeltaGenContext context,
            String deployedProfileDigest) {

        List<CliCommand> cliCommands = new ArrayList<>();

        // no crypto ipsec profile ipsec_profile|<first 10 hash characters>
        cliCommands.add(CliCommand.newCommand(CRYPTO_UUID,
                CommandType.REMOVE_IPSEC_PROFILE,
                ("no crypto ipsec profile " + IPSEC_PROFILE_NAME + "|" + deployedProfileDigest.substring(0, 10))));

        return cliCommands;
    }

    /**
     * Writes sub-commands under the given add-side "interface tunnel" parent; the flags pick the
     * destination line, the protection line, or both. Example: peer address P with both flags
     * gives "tunnel destination P" and then "tunnel protection ipsec profile ipsec_profile|" plus
     * the digest's first 10 characters.
     */
    private Collection<? extends CliCommand> generateVTIAssociationCommands(
            SToSConnectionProfile committedObject, DeltaGenContext context, String deployingProfileDigest,
            boolean addTunnelDest, boolean associateProfile, CliCommand interfaceCli) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // The destination line is written before the protection line when both are requested.
        if (addTunnelDest) {
            // add tunnel destination command
            cliCommands.add(interfaceCli.newSubCommand(
                    String.format("tunnel destination %s", committedObject.getRemotePeerIpAddress())));
        }

        if (associateProfile) {
            cliCommands.add(interfaceCli
                    .newSubCommand("tunnel protection ipsec profile " + IPSEC_PROFILE_NAME + "|"
                            + deployingProfileDigest.substring(0, 10)));
        }

        return cliCommands;
    }

    /**
     * Mirror of the association helper under a removal parent. It uses the deployed copy's peer
     * address and the deployed digest, so the lines name what the device has now.
     */
    private Collection<? extends CliCommand> generateVTIDissociationCommands(
            SToSConnectionProfile deployedObject, DeltaGenContext context, String deployedProfileDigest,
            boolean removeTunnelDest, boolean dissociateProfile, CliCommand interfaceCli) {

        List<CliCommand> cliCommands = new ArrayList<>();

        if (removeTunnelDest) {
            // remove tunnel destination command
            cliCommands.add(interfaceCli.newSubCommand(
                    String.format("no tunnel destination %s", deployedObject.getRemotePeerIpAddress())));
        }

        if (dissociateProfile) {
            cliCommands.add(interfaceCli.newSubCommand("no tunnel protection ipsec profile " +
                    IPSEC_PROFILE_NAME + "|" + deployedProfileDigest.substring(0, 10)));
        }

        return cliCommands;
    }

    /**
     * Builds the lines inside an IPsec profile block from the committed profile. At most one
     * trustpoint line is written, and IKEv1 certificate auth wins over IKEv2. Proposal lines use
     * deploying copies of the proposals. The kilobytes lifetime line is always written.
     */
    private Collection<? extends CliCommand> getipSecProfileSubCommands(final CliCommand mainCommand,
            final SToSConnectionProfile committedObject,
            final DeltaGenContext context) {
        List<CliCommand> subCommands = new ArrayList<>();

        // The IKEv2 certificate is checked only when the IKEv1 certificate branch does not apply.
        if (committedObject.getIkev1Enabled()
                && committedObject.getIkev1AuthMethod() == SToSConnectionProfile.AuthMethod.CERTIFICATE) {
            subCommands
                    .add(mainCommand.newSubCommand(SET_TRUSTPOINT + committedObject.getIkev1IDCertificate().getName()));
        } else if (committedObject.getIkev2Enabled()
                && committedObject.getIkev2AuthMethod() == SToSConnectionProfile.AuthMethod.CERTIFICATE) {
            subCommands.add(mainCommand.newSubCommand(SET_TRUSTPOINT + committedObject.getIkev2IDCertificate().getName()));
        }

        // One line per proposal, in the order the profile's collection yields them.
        if (committedObject.getIkev1Enabled() && (committedObject.getIkev1Proposals() != null)) {
            for (IkevOneProposal proposal : committedObject.getIkev1Proposals()) {
                proposal = resolveEntity(IkevOneProposal.class, proposal, true);
                subCommands.add(mainCommand.newSubCommand("set ikev1 transform-set " + proposal.getName()));
            }
        }

        if (committedObject.getIkev2Enabled() && (committedObject.getIkev2Proposals() != null)) {
            for (IkevTwoProposal proposal : committedObject.getIkev2Proposals()) {
                proposal = resolveEntity(IkevTwoProposal.class, proposal, true);
                subCommands.add(mainCommand.newSubCommand("set ikev2 ipsec-proposal " + proposal.getName()));
            }
        }

        // The PFS line uses the Diffie-Hellman group's own CLI token and is left out when no group
        // is set.
        if (committedObject.getDiffieHellmanGroup() != null) {
            subCommands.add(mainCommand.newSubCommand("set pfs " + committedObject.getDiffieHellmanGroup().getCliToken()));
        }

        if (committedObject.getIpsecLifetimeInSeconds() != null) {
            subCommands.add(mainCommand.newSubCommand(
                    "set security-association lifetime seconds " + committedObject.getIpsecLifetimeInSeconds().toString()));
        }

        // Written in every case: "unlimited" when that flag is set, otherwise the kilobyte value.
        subCommands.add(mainCommand.newSubCommand("set security-association lifetime kilobytes " +
                (committedObject.getIpsecLifetimeUnlimited() ? "unlimited"
                        : committedObject.getIpsecLifetimeInKiloBytes().toString())));

        // Only RESPOND_ONLY adds the responder-only line; a null connection type adds nothing.
        if (!(committedObject.getConnectionType() == null)
                && committedObject.getConnectionType().equals(SToSConnectionProfile.ConnectionType.RESPOND_ONLY)) {
            subCommands.add(mainCommand.newSubCommand("responder-only"));
        }

        return subCommands;
    }

}
