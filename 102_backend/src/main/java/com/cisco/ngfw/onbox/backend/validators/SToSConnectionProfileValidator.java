/*
 * Validates site-to-site VPN connection profiles and reports each broken rule as a MessageData
 * added to a list, instead of throwing. Create and update both run checkFields, a fixed sequence
 * of checks over names, peer addresses, pre-shared keys, certificates, IKE settings, backup peers
 * and static-VTI rules. Several of these checks read other profiles through the ValidationContext
 * or the repository. validateDependentChange instead runs validateReferences, which picks
 * reference checks by relation name and target type. Referenced entities are resolved through the
 * context, and the static-VTI IPsec profile limit compares digests of command strings built by
 * SToSConnectionProfileUtil through a resolver whose context is set before each use.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.RequestSourceType;
import com.cisco.ngfw.onbox.backend.utils.SToSConnectionProfileUtil;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.VirtualTunnelInterface;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.models.vpn.BackupPeer;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy.AuthenticationType;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile.AuthMethod;
import com.cisco.ngfw.onbox.models.vpn.VpnConnectionProfileBase;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as a component, so the one resolver and the one utility object held in
 * instance fields are shared by every validation this bean runs. The resolver's context is
 * overwritten each time the IPsec hash check runs.
 */
@Component
public class SToSConnectionProfileValidator extends ConfigEntityValidator<SToSConnectionProfile> {
    protected static final Logger LOGGER = LoggerFactory.getLogger(SToSConnectionProfileValidator.class);
    /**
     * Relation names of the profile. validateReferences compares incoming relation names against
     * these case-insensitively, and they are also used as the location of violations on those
     * fields.
     */
    private static final String OUTSIDE_INTERFACES = "OUTSIDE_INTERFACES";
    private static final String LOCAL_NETWORKS = "LOCAL_NETWORKS";
    private static final String REMOTE_NETWORKS = "REMOTE_NETWORKS";
    private static final String IKEV_2_PROPOSALS = "IKEV_2_PROPOSALS";
    private static final String INTERFACE_FOR_NAT_EXEMPT = "INTERFACE_FOR_NAT_EXEMPT";
    private static final String IKEV_1_PROPOSALS = "IKEV_1_PROPOSALS";
    /**
     * Locations attached to pre-shared key violations for the profile's own keys. Backup-peer key
     * violations use the lower-camel field names instead.
     */
    private static final String IKEV_1_PRE_SHARED_KEY = "IKEV_1_PRE_SHARED_KEY";
    private static final String IKEV_2_LOCAL_PRE_SHARED_KEY = "IKEV_2_LOCAL_PRE_SHARED_KEY";
    private static final String IKEV_2_REMOTE_PEER_PRE_SHARED_KEY = "IKEV_2_REMOTE_PEER_PRE_SHARED_KEY";
    /**
     * Message arguments that name an address family in the network-version messages built by
     * checkNetworksIpVersion.
     */
    private static final String IPV4 = "IPV_4";
    private static final String IPV6 = "IPV_6";
    /**
     * Location for backup peer address violations. checkBackupPeerIpAddr uses this constant for
     * two of its messages and a literal with the same text for the others.
     */
    private static final String PEER_IP_ADDRESS = "peerIpAddress";
    /**
     * One bound used for two things: IKEv1 and IKEv2 proposal counts on REST client or config
     * import requests, and the number of remote backup peers. Nine of either passes and ten is
     * rejected.
     */
    private static final int MAX_PROPOSAL_COUNT = 9;
    private static final String SET_TRUSTPOINT = "set trustpoint ";
    /**
     * Cap on distinct IPsec profile command digests across all static-VTI profiles together with
     * the one being validated. It is enforced in checkIPSecProfileHashes.
     */
    private static final int MAX_UNIQUE_IPSEC_PROFILES = 20;
    /**
     * Locations used for missing or CA/self-signed identity certificate violations on the profile
     * itself.
     */
    private static final String IKEV_1_CERTIFICATE_LOCATION = "ikev1IDCertificate";
    private static final String IKEV_2_CERTIFICATE_LOCATION = "ikev2IDCertificate";
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final CryptoComplianceChecker cryptoComplianceChecker;
    private final CommonRules commonRules;
    private final IkevOnePolicyValidator ikevOnePolicyValidator;
    private final IkevTwoPolicyValidator ikevTwoPolicyValidator;
    private final BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator;

    /**
     * Built once in the constructor and reused by every call. checkIPSecProfileHashes sets its
     * context before each use.
     */
    private ValidatorReferenceResolver refResolver;
    private SToSConnectionProfileUtil s2sUtil;

    /**
     * Resolves referenced entities through the current validation context.
     */
    private class ValidatorReferenceResolver implements SToSConnectionProfileUtil.ConfigEntityRefResolver {
        private ConfigurationEntityRepository configurationEntityRepository;
        /**
         * Context used by resolveRef. The field starts null and holds whatever context was set
         * last, so setValidationContext must be called before any resolution.
         */
        private ValidationContext validationContext;

        public ValidatorReferenceResolver(ConfigurationEntityRepository configurationEntityRepository) {
            this.configurationEntityRepository = configurationEntityRepository;
        }

        public void setValidationContext(ValidationContext validationContext) {
            this.validationContext = validationContext;
        }

        @Override
        public <T extends ConfigEntity> T resolveRef(Class<T> entityClass, T origRef) {
	    // Delegates to the enclosing validator's resolveReferencedEntity with the stored context,
	    // so the result depends on the context set most recently.
	    return resolveReferencedEntity(entityClass, origRef, validationContext);
        }
    }

    @Autowired
    public SToSConnectionProfileValidator(ConfigurationEntityRepository configurationEntityRepository,
                                          CryptoComplianceChecker cryptoComplianceChecker,
                                          IkevOnePolicyValidator ikevOnePolicyValidator,
                                          IkevTwoPolicyValidator ikevTwoPolicyValidator,
                                          BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
                                          CommonRules commonRules) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
        this.ikevOnePolicyValidator = ikevOnePolicyValidator;
        this.ikevTwoPolicyValidator = ikevTwoPolicyValidator;
        this.bridgeGroupInterfaceValidator = bridgeGroupInterfaceValidator;
        this.commonRules = commonRules;

        // One resolver and one util object per validator instance. Both are reused across all
        // validations this bean performs.
        refResolver = new ValidatorReferenceResolver(configurationEntityRepository);
        s2sUtil = new SToSConnectionProfileUtil();
    }

    /**
     * Accepts 1 to 128 characters, each printable ASCII, excluding whitespace, a double quote, a
     * single quote and a question mark. For example abc-123 matches, while ab cd, a?b and a
     * 129-character key do not.
     */
    private static final Pattern PRESHARED_KEY_PATTERN = Pattern.compile("^[[^\\s\"'?]&&\\p{Print}]{1,128}$");

    /**
     * Matches a key made of exactly one decimal digit. The key checks reject such a key even
     * though it passes PRESHARED_KEY_PATTERN, so 7 fails while 77 passes.
     */
    private static final Pattern SINGLE_DIGIT_PATTERN = Pattern.compile("^[0-9]$");

    /**
     * Create and update run the same field checks. Differences between them come only from the
     * action value passed down, which the name and key checks read.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SToSConnectionProfile entity,
                                               ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<MessageData>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SToSConnectionProfile entity,
                                               ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<MessageData>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Runs only the reference checks. The target and relName decide in validateReferences which
     * checks run. The field checks from checkFields are not repeated here.
     */
    @Override
    protected List<MessageData> validateDependentChange(SToSConnectionProfile entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<MessageData>();
        validateReferences(entity, target, relName, traversalDepth, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Check to see if a site to site connection is attempting to use a BVI member interface as an outside
     * or nat-exempt interface.
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkInterfaceReferencesAsBviMember(SToSConnectionProfile profile,
                                                     final List<MessageData> constraintViolations,
                                                     final ValidationContext context) {

        // Maps a field name to the interfaces that must not be bridge-group members. A second map,
        // keyed the same way, gives the message key for each field.
        final Map<String, List<InterfaceBase>> fieldNameToIntfNodesMap = new HashMap<String, List<InterfaceBase>>(2);
        Map<String, String> fieldNameToErrorKeyMap = new HashMap<String, String>(2);

        fieldNameToErrorKeyMap.put(OUTSIDE_INTERFACES, "VAL.s2sOutsideIntfCannotBeBviMember");
        fieldNameToErrorKeyMap.put(INTERFACE_FOR_NAT_EXEMPT, "VAL.s2sNatExemptIntfCannotBeBviMember");

        // The OUTSIDE_INTERFACES key is added whenever the set is non-empty, but null elements are
        // left out of its list.
        if (profile.getOutsideInterfaces() != null && profile.getOutsideInterfaces().size() > 0) {
            fieldNameToIntfNodesMap.put(OUTSIDE_INTERFACES, new ArrayList<InterfaceBase>(1));
            for (InterfaceBase intf : profile.getOutsideInterfaces()) {
                if (intf != null) {
                    fieldNameToIntfNodesMap.get(OUTSIDE_INTERFACES).add(intf);
                }
            }
        }

        if (profile.getInterfaceForNatExempt() != null) {

            // With static VTI the NAT-exempt interface is rejected outright and is kept out of the
            // bridge-group check. validateInterfaceForNatExempt raises the same message on the
            // reference path.
            if (profile.getStaticVTIEnabled()) {
                constraintViolations.add(new MessageData("VAL.s2sVTINoNATExempt", INTERFACE_FOR_NAT_EXEMPT, profile));
                LOGGER.error("A NAT Exempt interface cannot be specified when static VTI is enabled.");
            } else {
                fieldNameToIntfNodesMap.put(INTERFACE_FOR_NAT_EXEMPT, new ArrayList<InterfaceBase>(1));
                fieldNameToIntfNodesMap.get(INTERFACE_FOR_NAT_EXEMPT).add(profile.getInterfaceForNatExempt());
            }
        }

        // The bridge-group check receives both maps and adds its own violations to the shared
        // list.
        bridgeGroupInterfaceValidator.doCheckInterfacesInBvi(profile, fieldNameToIntfNodesMap,
                fieldNameToErrorKeyMap, constraintViolations, context);
    }

    /**
     * Review the fields of the profile to see if they adhere to the validation rules.
     * @param action
     * @param profile
     * @param constraintViolations
     */
    private void checkFields(ActionType action, final SToSConnectionProfile profile,
                             List<MessageData> constraintViolations, final ValidationContext context) {
        // Runs first on the fresh list from validateCreate or validateUpdate. That matters because
        // checkNameField runs its duplicate-name lookup only while the list is still empty.
        checkNameField(action, profile, constraintViolations, context);
        checkRemotePeerIpAddr(action, profile, constraintViolations, context);
        // The returned list is the same list that was passed in, so the return value can be
        // ignored here.
        checkForDynamicPeer(profile, constraintViolations, context);
        checkOutsideInterfaces(action, profile, constraintViolations, context);
        // Passing null as target makes the static-VTI rules check the profile's own first outside
        // interface rather than a changed referenced entity.
        validateOutsideInterfacesSVTIEnabled(profile, null, constraintViolations, context);
        checkInterfaceReferencesAsBviMember(profile, constraintViolations, context);
        checkInterfaceReferencesAsGlobalVrf(profile, constraintViolations, context);
        // All checks from here on add to the same list and none of them stops the sequence. A
        // single request can therefore collect violations from many fields.
        checkConnectionType(profile, constraintViolations, context);
        validateCertificate(profile, constraintViolations);
        // Records whether either IKE version was accepted as enabled. If neither was, the
        // both-disabled violation is added below.
        boolean ikeEnabled = false;
        if (isTrue(profile.getIkev1Enabled())) {
            ikeEnabled = true;
            checkIkev1EnabledFields(action, profile, constraintViolations, context);
            checkNumberOfEnabledIkev1Policies(action, profile, constraintViolations, context);
        }
        if (isTrue(profile.getIkev2Enabled())) {
            // With static VTI, enabling IKEv1 and IKEv2 together is rejected. In that case the
            // IKEv2 field and policy checks are skipped. ikeEnabled is already true from IKEv1, so
            // the both-disabled message is not added on top.
            if (ikeEnabled && profile.getStaticVTIEnabled()) {
                MessageData violationData = new MessageData("VAL.s2sVTIIkeV1V2BothEnabled", profile);
                constraintViolations.add(violationData);
                LOGGER.error("Both IKEv1 and IKEv2 cannot be enabled for a route based profile.");
            } else {
                ikeEnabled = true;
                checkIkev2EnabledFields(action, profile, constraintViolations, context);
                checkNumberOfEnabledIkev2Policies(profile, constraintViolations, context);
            }
        }
        // Reached only when neither version passed the checks above. With IKEv2 alone and static
        // VTI, ikeEnabled becomes true in the else branch, so this does not fire.
        if (!ikeEnabled) {
            MessageData violationData = new MessageData("VAL.s2sIkev1Ikev2BothDisabled", profile);
            constraintViolations.add(violationData);
        }
        // Key checks are chosen by each version's auth method, not by whether that version is
        // enabled. checkSharedKeyFields explains what that means for a disabled version.
        checkSharedKeyFields(action, profile, constraintViolations, context);
        checkOtherOptionalFields(profile, constraintViolations, context);
        checkForReverseRoute(profile, constraintViolations, context);
        validateDynamicRRI(profile, constraintViolations, context);
        validateBackupPeers(action, profile, constraintViolations, context);
        // The IPsec digest limit is checked last and only for static VTI. It runs even when
        // earlier checks already failed.
        if (isTrue(profile.getStaticVTIEnabled())) {
            checkIPSecProfileHashes(profile, constraintViolations, context);
        }
    }

    /**
     * Searches all static VTI enabled profiles and makes sure that, together with the given profile,
     * there are not more than 20 unique IPSec profiles. Uniqueness is based on a hash of the
     * generated IPSec profile sub-commands.
     * @param profile The profile to add -- make sure if not more than 20 unique profiles
     * @param constraintViolations
     * @param context
     */
    private void checkIPSecProfileHashes(SToSConnectionProfile profile,
            List<MessageData> constraintViolations, final ValidationContext context) {

        // Other static-VTI profiles are read from the context with the context's own parameters.
        // Profiles without static VTI are dropped before any hashing.
        List<SToSConnectionProfile> allSVTIProfiles =
                context.getAll(SToSConnectionProfile.class, context.getParam()).stream()
                .filter(SToSConnectionProfile::getStaticVTIEnabled).collect(Collectors.toList());
        // The shared resolver must point at this context before generateIPSecProfileSubCmdStr
        // resolves references through it.
        refResolver.setValidationContext(context);
        // Profiles are compared by the SHA-384 hex digest of their generated IPsec sub-command
        // string, so profiles that render identical commands count as one.
        String creatingProfileHash = DigestUtils.sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(profile, refResolver));
        Set<String> uniqueHashes = new HashSet<>();
        // Seeding the set with the new profile's digest means it counts toward the limit even if
        // no existing profile shares it.
        uniqueHashes.add(creatingProfileHash);

        for (SToSConnectionProfile existingProfile : allSVTIProfiles) {
            String hash = DigestUtils.sha384Hex(s2sUtil.generateIPSecProfileSubCmdStr(existingProfile, refResolver));
            uniqueHashes.add(hash);
            // Example: with 20 existing profiles of distinct digests and a new profile differing
            // from all of them, the set reaches 21 during the loop and one violation is added
            // before returning. If the new digest equals an existing one, the set stops at 20 and
            // nothing is reported.
            if (uniqueHashes.size() > MAX_UNIQUE_IPSEC_PROFILES) {
                constraintViolations.add(new MessageData("VAL.s2sVTIMaxUniqueIpsecProfiles", profile,
                        String.valueOf(MAX_UNIQUE_IPSEC_PROFILES)));
                LOGGER.error("Maximum number of unique IPSec profiles is created. Cannot create more.");
                return;
            }
        }
    }

    /**
     * If static VTI is not enabled, the connection type cannot be set.
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkConnectionType(final SToSConnectionProfile profile, List<MessageData> constraintViolations,
            ValidationContext context) {
        // A connection type is accepted only with static VTI. For a policy-based profile, any
        // non-null value is a violation.
        if (!profile.getStaticVTIEnabled() && profile.getConnectionType() != null) {
            constraintViolations.add(new MessageData("VAL.s2sConnTypeNotNull", "connectionType", profile));
            LOGGER.error("Connection type must be null for a policy-based site-to-site connection profile.");
        }
    }
	
    /**
     * When using a virtual tunnel interface, you can only associate one site-to-site connection with a virtual tunnel interface.
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void validateVTINotAssociatedWithOtherProfile(final SToSConnectionProfile profile,
            List<MessageData> constraintViolations, ValidationContext context) {
        // Reads every profile from the repository with the context's parameters, rather than
        // through context.getAll as the other cross-profile checks do.
        final Collection<SToSConnectionProfile> allProfiles =
                configurationEntityRepository.getAllObjectsOfType(SToSConnectionProfile.class, context.getParam());
        // The only caller gets here after finding the outside-interface set non-empty and all of
        // VirtualTunnelInterface type, so the cast of the first element holds.
        final VirtualTunnelInterface incomingVTI = (VirtualTunnelInterface) profile.getOutsideInterfaces().first();
        for (SToSConnectionProfile prof : allProfiles) {
            // A stored profile conflicts when it has static VTI, a different UUID, and a first
            // outside interface with the same UUID. On create the incoming UUID is null, so the
            // UUID test excludes no stored profile.
            if (prof.getStaticVTIEnabled() && !prof.getUuid().equals(profile.getUuid())
                    && incomingVTI.getUuid().equals(prof.getOutsideInterfaces().first().getUuid())) {
                constraintViolations.add(new MessageData("VAL.s2sVTIOnly1ProfilePerVTI", OUTSIDE_INTERFACES, profile,
                        incomingVTI.getName()));
                LOGGER.error("The Virtual Tunnel Interface provided, {}, is already associated with a "
                        + "SToSConnectionProfile.", incomingVTI.getName());
                // Stops at the first conflict, so at most one violation is added however many
                // profiles share the interface.
                return;
            }
        }
    }

    /**
     * Enforces the outside-interface rules that depend on static VTI. It runs with a null target
     * from checkFields and with the changed entity from validateOutsideInterfaces. A static-VTI
     * profile whose target is non-null and not a VTI gets no checks here.
     */
    private void validateOutsideInterfacesSVTIEnabled(SToSConnectionProfile profile,
            final ConfigEntity target, List<MessageData> constraintViolations, ValidationContext context) {
        // A null or empty set adds nothing here. checkOutsideInterfaces reports that case on
        // create and update.
        if (CollectionUtils.isEmpty(profile.getOutsideInterfaces())) {
            return;
        } else {
            boolean isTypeVTI = true;
            MessageData violationData;
            if (profile.getStaticVTIEnabled()
                    && ((target == null) || (target instanceof VirtualTunnelInterface))) {

                // More than one interface is reported, but the type loop below still runs. Two
                // VTIs therefore also go on to the naming, tunnel-source and sharing checks.
                if (profile.getOutsideInterfaces().size() != 1) {
                    violationData = new MessageData("VAL.s2sVTIOnly1Allowed", OUTSIDE_INTERFACES, profile);
                    constraintViolations.add(violationData);
                    LOGGER.error("Only a single interface can be associated with a SToSConnectionProfile at a time when static VTI is enabled.");
                }
                // The first non-VTI interface adds one violation and ends the loop. The later
                // checks are then skipped because they cast to VirtualTunnelInterface.
                for (InterfaceBase intf : profile.getOutsideInterfaces()) {
                    if (!(intf instanceof VirtualTunnelInterface)) {
                        isTypeVTI = false;
                        violationData = new MessageData("VAL.s2sVTIOnlyVTITypeAllowed", OUTSIDE_INTERFACES, profile);
                        constraintViolations.add(violationData);
                        LOGGER.error("Only an interface of type 'VirtualTunnelInterface' is"
                                + " allowed for outsideinterfaces when Static VTI is enabled for a SToSConnectionProfile.");
                        break;
                    }
                }
                if (isTypeVTI) {
                    VirtualTunnelInterface tunnelInterface;
                    // When called for a changed VTI, that entity's name and tunnel source are
                    // checked instead of the profile's copy of the interface.
                    if (target != null) {
                        tunnelInterface = (VirtualTunnelInterface) target;
                    } else {
                        tunnelInterface = (VirtualTunnelInterface) profile.getOutsideInterfaces().first();
                    }
                    // Naming is checked before the tunnel source, and only one of the two is
                    // reported for a given interface.
                    if (tunnelInterface.getName() == null || tunnelInterface.getName().isEmpty()) {
                        violationData = new MessageData("VAL.s2sVTICannotBeUnnamed", OUTSIDE_INTERFACES, profile);
                        constraintViolations.add(violationData);
                        LOGGER.error("Virtual tunnel interface for SToSConnectionProfile must be named.");
                    } else if (tunnelInterface.getTunnelSourceInterface() == null) {
                        violationData = new MessageData("VAL.s2sVTINoTunnelSource", profile);
                        constraintViolations.add(violationData);
                        LOGGER.error("You must assign the tunnel source for the virtual tunnel interface if "
                                + "you want to associate it with a site-to-site VPN profile", OUTSIDE_INTERFACES,
                                profile);
                    }

                    // Runs whether or not naming or the tunnel source failed. An unnamed VTI can
                    // still be reported as belonging to another profile.
                    validateVTINotAssociatedWithOtherProfile(profile, constraintViolations, context);
                }
            } else if (!profile.getStaticVTIEnabled()) {
                // Without static VTI, the first VTI found among the outside interfaces adds one
                // violation located at staticVTIEnabled.
                for (InterfaceBase intf : profile.getOutsideInterfaces()) {
                    if (intf instanceof VirtualTunnelInterface) {
                        violationData = new MessageData("VAL.s2sVTISVTINotEnabled", "staticVTIEnabled", profile);
                        constraintViolations.add(violationData);
                        LOGGER.error("Static VTI must be enabled to use a virtual tunnel interface "
                                + "for a site-to-site VPN connection.");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Review the fields of the BackupPeer to see if they adhere to the validation rules.
     * @param action
     * @param profile
     * @param constraintViolations
     */
    private void validateBackupPeers(ActionType action, final SToSConnectionProfile profile,
                                     List<MessageData> constraintViolations, ValidationContext context) {
        // Null or empty backup peers need no checks. The first branch returns before the
        // static-VTI test can run.
        if (profile.getRemoteBackupPeers() == null || profile.getRemoteBackupPeers().isEmpty()) {
            return;
        } else if (profile.getStaticVTIEnabled()) {
            constraintViolations.add(new MessageData("VAL.s2sVTIRemoteBackupPeersNotAllowed", "remoteBackupPeers",
                    profile));
            LOGGER.error("Remote Backup Peers cannot be configured when Static VTI is "
                    + "enabled for a SToSConnectionProfile.");
            return;
        } else {
            // Per-peer checks run first. Duplicate addresses and the count limit are then checked
            // once across the whole list.
            for (BackupPeer backuppeer : profile.getRemoteBackupPeers()) {
                checkBackupPeerIpAddr(backuppeer, profile, constraintViolations);
                checkBackupPeerSharedKeyFields(backuppeer, action, profile, constraintViolations);
                validateBackupPeerCertificate(backuppeer, profile, constraintViolations);
            }
            checkDuplicateBackupPeerIp(profile, constraintViolations);
            validateMaxBackupPeer(profile, constraintViolations);
        }
    }

    private void validateMaxBackupPeer(SToSConnectionProfile profile, List<MessageData> constraintViolations) {
        List<BackupPeer> backupPeers = profile.getRemoteBackupPeers();
        // Reuses MAX_PROPOSAL_COUNT as the backup-peer cap: nine peers pass, and ten add a single
        // violation.
        if (backupPeers != null && backupPeers.size() > MAX_PROPOSAL_COUNT) {
            MessageData violationData = new MessageData("VAL.s2sMaxBackupPeer",
                    "remoteBackupPeers", profile);
            constraintViolations.add(violationData);
        }
    }

    private void validateBackupPeerCertificate(BackupPeer backuppeer, SToSConnectionProfile profile,
            List<MessageData> constraintViolations) {
        // Only the kind of certificate is checked here, not whether it is present. A missing
        // backup-peer certificate is accepted, while a self-signed or CA certificate is reported
        // with the certificate itself as the offending bean.
        if (isTrue(profile.getIkev1Enabled()) && SToSConnectionProfile.AuthMethod.CERTIFICATE.equals(
                profile.getIkev1AuthMethod())) {
            InternalCertificate ikeV1Cert = backuppeer.getIkev1IDCertificate();
            if (ikeV1Cert != null && isSelfSignedOrCaCertificate(ikeV1Cert)) {
                constraintViolations.add(new MessageData("VAL.s2scaCertUsedAsInternalCertificate",
                        "ikev1IDCertificate", ikeV1Cert));
            }
        }
        if (isTrue(profile.getIkev2Enabled()) && SToSConnectionProfile.AuthMethod.CERTIFICATE.equals(
                profile.getIkev2AuthMethod())) {
            InternalCertificate ikeV2Cert = backuppeer.getIkev2IDCertificate();
            if (ikeV2Cert != null && isSelfSignedOrCaCertificate(ikeV2Cert)) {
                constraintViolations.add(new MessageData("VAL.s2scaCertUsedAsInternalCertificate",
                        "ikev2IDCertificate", ikeV2Cert));
            }
        }
    }
    
    private void checkBackupPeerSharedKeyFields(BackupPeer backuppeer, ActionType action,
                                            SToSConnectionProfile profile, List<MessageData> constraintViolations) {
        // Stays null unless an edit loads the stored profile. It is then passed on to
        // checkBackupPeerSharedKey.
        SToSConnectionProfile dbProfile = null;
        Boolean foundExistingPeerinDb = false;
        // These start as the incoming keys. The stored-peer loop may replace a masked one with its
        // decrypted stored value before the format check.
        String ikev1Key = backuppeer.getIkev1PreSharedKey();
        String ikev2LocalKey = backuppeer.getIkev2LocalPreSharedKey();
        String ikev2RemoteKey = backuppeer.getIkev2RemotePeerPreSharedKey();
        String backupPeerIpAddr = backuppeer.getPeerIpAddress();
 
	    // On edit, the stored profile is read from the non-draft store. For each stored backup
	    // peer with the same peer IP, a non-null stored key replaces a masked incoming key before
	    // the format check. A backup peer whose IP is new, null or changed finds no match.
	    if (action == ActionType.EDIT && profile.getUuid() != null) {
            // Reads the committed (non-draft) copy with one reference level and an empty user
            // name, so the stored backup peers and their encrypted keys can be compared.
            RepositoryParam param = new RepositoryParam().asDraft(false).userName("").numRefLevels(1);
            dbProfile = (SToSConnectionProfile) configurationEntityRepository.getObjectByUuid(
                    SToSConnectionProfile.class, profile.getUuid(), param);
            for (BackupPeer backuppeerFromDB : dbProfile.getRemoteBackupPeers()) {
                if ((backupPeerIpAddr != null) && (backupPeerIpAddr.equals(backuppeerFromDB.getPeerIpAddress()))) {
                    foundExistingPeerinDb = true;
                    if (backuppeerFromDB.getIkev1PreSharedKey() != null
                            && "*********".equals(backuppeer.getIkev1PreSharedKey())) {
                        ikev1Key = EncryptionUtil.decrypt(backuppeerFromDB.getIkev1PreSharedKey());
                    }
                    if (backuppeerFromDB.getIkev2LocalPreSharedKey() != null
                            && "*********".equals(backuppeer.getIkev2LocalPreSharedKey())) {
                        ikev2LocalKey = EncryptionUtil.decrypt(backuppeerFromDB.getIkev2LocalPreSharedKey());
                    }
                    if (backuppeerFromDB.getIkev2RemotePeerPreSharedKey() != null
                            && "*********".equals(backuppeer.getIkev2RemotePeerPreSharedKey())) {
                        ikev2RemoteKey = EncryptionUtil.decrypt(backuppeerFromDB.getIkev2RemotePeerPreSharedKey());
                    }
                }
            }
        }

        // Masked keys on a peer with no stored match cannot be restored, so each one is reported.
        // The mask itself then passes the format check, because nine asterisks match
        // PRESHARED_KEY_PATTERN and are not a single digit, so no second error is added.
        if (!foundExistingPeerinDb) {
            if ("*********".equals(backuppeer.getIkev1PreSharedKey())) {
                MessageData violationData = new MessageData("VAL.s2sBackupPeerIkev1MaskedKeyNotAllowed",
                        "ikev1PreSharedKey", profile);
                constraintViolations.add(violationData);
            }
            if ("*********".equals(backuppeer.getIkev2LocalPreSharedKey())) {
                MessageData violationData = new MessageData("VAL.s2sBackupPeerIkev2LocalMaskedKeyNotAllowed",
                "ikev2LocalPreSharedKey", profile);
                constraintViolations.add(violationData);
            }
            if ("*********".equals(backuppeer.getIkev2RemotePeerPreSharedKey())) {
                MessageData violationData = new MessageData("VAL.s2sBackupPeerIkev2RemoteMaskedKeyNotAllowed",
                "ikev2RemotePeerPreSharedKey", profile);
                constraintViolations.add(violationData);
            }
        }

        // The format checks depend only on the profile's auth methods. Because
        // checkBackupPeerSharedKey ignores null or empty keys, a backup peer may leave any key
        // blank.
        if (profile.getIkev1AuthMethod() == AuthMethod.PRE_SHARED_KEY) {
            checkBackupPeerSharedKey(dbProfile, profile, constraintViolations, ikev1Key,
                    "VAL.s2sBackupPeerIkev1InvalidKey", "ikev1PreSharedKey");
        }
        if (profile.getIkev2AuthMethod() == AuthMethod.PRE_SHARED_KEY) {
            checkBackupPeerSharedKey(dbProfile, profile, constraintViolations, ikev2LocalKey,
                    "VAL.s2sBackupPeerIkev2InvalidLocalKey", "ikev2LocalPreSharedKey");
            checkBackupPeerSharedKey(dbProfile, profile, constraintViolations, ikev2RemoteKey,
                    "VAL.s2sBackupPeerIkev2InvalidRemoteKey", "ikev2RemotePeerPreSharedKey");
        }
    }

    private void checkBackupPeerSharedKey(SToSConnectionProfile dbProfile, SToSConnectionProfile profile,
                                    List<MessageData> constraintViolations, String key,
                                    String messageTemplateName, String location) {
        // An absent key is not an error for a backup peer. The profile's own keys behave
        // differently: they are required when their IKE version is enabled.
        if (key == null || key.isEmpty()) {
            return;
        }
        Matcher m = PRESHARED_KEY_PATTERN.matcher(key);
        // A pattern failure and a single-digit key use the same message template. For example, a
        // key of 5 and a key containing a space are reported the same way.
        if (!m.matches()) {
            MessageData violationData = new MessageData(messageTemplateName, location, profile);
            constraintViolations.add(violationData);
        } else {
            m = SINGLE_DIGIT_PATTERN.matcher(key);
            if (m.matches()) {
                MessageData violationData = new MessageData(messageTemplateName, location,
                        profile);
                constraintViolations.add(violationData);
            }
        }
    }

    private void checkDuplicateBackupPeerIp(SToSConnectionProfile profile, List<MessageData> constraintViolations) {
        Set<String> backupPeerIps = new HashSet<String>();
        for (BackupPeer backuppeer : profile.getRemoteBackupPeers()) {
            // HashSet.add returns false on a repeat, so three peers sharing one address add two
            // violations. Two peers with a null address also count as duplicates.
            if (!backupPeerIps.add(backuppeer.getPeerIpAddress())) {
                final MessageData violationData = new MessageData("VAL.s2sDupBackupPeerIpAddr",
                        PEER_IP_ADDRESS, profile);
                constraintViolations.add(violationData);
            }
        }
    }

    private void checkBackupPeerIpAddr(BackupPeer backuppeer,
            final SToSConnectionProfile profile, List<MessageData> constraintViolations) {
        String backupPeerIp = backuppeer.getPeerIpAddress();
        // The three checks are independent, so one backup peer can collect more than one of these
        // violations.
        if (null == backupPeerIp || backupPeerIp.isEmpty()) {
            MessageData violationData = new MessageData("VAL.s2sNoBackupPeerIpAddr",
                    PEER_IP_ADDRESS, profile);
            constraintViolations.add(violationData);
        }
        // A backup peer must not repeat the primary remote peer's address. The comparison is an
        // exact string match.
        if (null != backupPeerIp && null != profile.getRemotePeerIpAddress()
                && backupPeerIp.equals(profile.getRemotePeerIpAddress())) {
            final MessageData violationData = new MessageData("VAL.s2sBackupPeerSameAsPrimaryPeer",
                    "peerIpAddress", profile);
            constraintViolations.add(violationData);
        }
        // Only this exact string is rejected here, with the generic invalid-address message.
        if (null != backupPeerIp && "255.255.255.255".equals(backupPeerIp)) {
            final MessageData violationData = new MessageData("VAL.invalidIpAddress",
                    "peerIpAddress", profile);
            constraintViolations.add(violationData);
        }
    }


    /**
     * The interface used in the Site-to-Site VPN must not be used in a user-defined VRF
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkInterfaceReferencesAsGlobalVrf(final SToSConnectionProfile profile,
                                                     final List<MessageData> constraintViolations,
                                                     final ValidationContext context) {
        // Upgrade import requests skip the virtual-router membership check entirely.
        if (context.getParam().isFromEitherOf(RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
            return;
        }
        if (profile.getOutsideInterfaces() != null && profile.getOutsideInterfaces().size() > 0) {
            for (InterfaceBase intf : profile.getOutsideInterfaces()) {
                if (intf != null) {
                    VirtualRouter vrouter = ValidationUtils
                            .getVirtualRouterByMemberInterface(intf.getUuid(), context);
                    // getVirtualRouterByMemberInterface returns null when no router lists the
                    // interface. A router whose UUID differs from the fixed one adds one violation
                    // naming the interface, so two such interfaces add two.
                    if (vrouter != null && !StringUtils.equals(vrouter.getUuid(),
                            "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {
                        constraintViolations.add(new MessageData("VAL.vpnIntfCannotBeMemberOfUserDefinedVrf",
                                                                 OUTSIDE_INTERFACES, profile, intf.getName()));
                    }
                }
            }
        }
    }

    /**
     * Validate the name field. It must not use a reserved keyword, must be unique and must not be an IP address.
     * @param action
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkNameField(ActionType action, SToSConnectionProfile profile,
	                            List<MessageData> constraintViolations, final ValidationContext context) {
        // Adds to the list when the name is a reserved keyword. The next step depends on whether
        // this check added anything.
        this.commonRules.checkNameUseReservedKeyWord(profile, "name", profile.getName(), constraintViolations);

        // Runs only when nothing has been added yet. Since this is the first check on a fresh
        // list, a reserved-keyword failure suppresses the duplicate lookup.
        if (constraintViolations.isEmpty()) {
            // Uniqueness is looked up by VpnConnectionProfileBase rather than this class. On
            // create the UUID passed is "", and on edit it is the profile's own UUID.
            constraintViolations.addAll(this.commonRules.checkForDuplicateName(
                VpnConnectionProfileBase.class, profile.getName(),
                action == ActionType.CREATE ? "" : profile.getUuid(), context, "name", profile));
        }
        IPAddress ipAddr = null;
        // Any name that the IPAddress constructor parses is rejected. A NumberFormatException
        // means the name is not an address; it is only logged at debug level.
        try {
            ipAddr = new IPAddress(profile.getName());
        } catch (java.lang.NumberFormatException e) {
            LOGGER.debug("An exception occurred while validating: ", e.getMessage());
        }
        if (ipAddr != null) {
            final MessageData violationData = new MessageData("VAL.vpnConnProfileNameIsIpAddress", "name", profile);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Validate the Remote Peer IP Address. It is required unless the remote peer is dynamic, it must be
     * unique and must not be the broadcast address.
     * @param action
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkRemotePeerIpAddr(ActionType action, SToSConnectionProfile profile,
		                               List<MessageData> constraintViolations, final ValidationContext context) {
        String remotePeerIp = profile.getRemotePeerIpAddress();
        // A missing address is allowed only when the remote peer is dynamic. Otherwise one
        // violation is added.
        if (null == remotePeerIp || remotePeerIp.isEmpty()) {
            if (!profile.getIsRemotePeerIpDynamic()) {
                MessageData violationData = new MessageData(
                                                "VAL.s2sNoRemotePeerIpAddr", "remotePeerIpAddress", profile);
                constraintViolations.add(violationData);
            }
        }
        // Dynamic peers skip both checks below. An empty string is non-null, so it still goes
        // through the duplicate scan.
        if (null != remotePeerIp && !profile.getIsRemotePeerIpDynamic()) {
            ContextParam contextParam = new ContextParam();
            // Excludes the current entity and loads no references. Each other profile with the
            // same address adds its own violation, so two matches give two.
            contextParam.userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
            Collection<SToSConnectionProfile> profiles = context.getAll(SToSConnectionProfile.class, contextParam);
            for (SToSConnectionProfile p : profiles) {
                if (p != null && !p.getUuid().equals(profile.getUuid())
                        && remotePeerIp.equals(p.getRemotePeerIpAddress())) {
                    final MessageData violationData = new MessageData("VAL.s2sDupRemotePeerIpAddr",
                                                                      "remotePeerIpAddress", profile);
                    constraintViolations.add(violationData);
                }
            }
            if ("255.255.255.255".equals(remotePeerIp)) {
                MessageData violationData = new MessageData("VAL.invalidIpAddress", "remotePeerIpAddress", profile);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Validate that at least one outside interface is specified.
     * @param action
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkOutsideInterfaces(ActionType action, final SToSConnectionProfile profile,
                         List<MessageData> constraintViolations, final ValidationContext context) {
        // Only emptiness is checked here. Interface type, naming and mode are checked by the
        // static-VTI and reference validations.
        if (profile.getOutsideInterfaces() == null || profile.getOutsideInterfaces().isEmpty()) {
            MessageData violationData = new MessageData("VAL.s2sOutsideIntfIsNullOrEmpty", OUTSIDE_INTERFACES, profile);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Validate the proposals.
     * <p> Making sure at least one proposal is specified and, for REST client or config import requests,
     * no more than the maximum allowed.
     * @param action
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkIkev1EnabledFields(ActionType action, SToSConnectionProfile profile,
                                         List<MessageData> constraintViolations, final ValidationContext context) {
        if (profile.getIkev1Proposals() == null || profile.getIkev1Proposals().isEmpty()) {
            MessageData violationData = new MessageData(
                                            "VAL.s2sIkev1ProposalsEmpty", IKEV_1_PROPOSALS, profile);
            constraintViolations.add(violationData);
        } else {
            // The count limit applies only to REST client and config import requests, so other
            // sources may send ten or more proposals. Example: ten proposals over REST add one
            // violation carrying the number nine.
            if (profile.getIkev1Proposals().size() > MAX_PROPOSAL_COUNT
                    && context.getParam().isFromEitherOf(RequestSourceType.REST_CLIENT,
                                                                        RequestSourceType.CONFIG_IMPORT_EXPORT)) {
                    MessageData violationData = new MessageData("VAL.s2sIkev1ProposalsTooMany",
                                                        IKEV_1_PROPOSALS, profile, String.valueOf(MAX_PROPOSAL_COUNT));
                constraintViolations.add(violationData);
            }
        }
    }

   /**
    * Make sure that at least one of the enabled IKEv1 policies has the same authentication mechanism
    * as the profile has configured.
    * Only enabled IKEv1 policies with CERTIFICATE or PRE_SHARED_KEY as the authentication type are considered.
    * @param action
    * @param profile
    * @param constraintViolations
    * @param context
    */
    private void checkNumberOfEnabledIkev1Policies(ActionType action, final SToSConnectionProfile profile,
            List<MessageData> constraintViolations, final ValidationContext context) {

        // Policies are requested for both authentication types, so the split below can tell which
        // types are available.
        AuthMethod ikeV1AuthMethod = profile.getIkev1AuthMethod();
        Set<AuthenticationType> includeAuthTypes = new HashSet<AuthenticationType>(2);
        includeAuthTypes.add(AuthenticationType.PRE_SHARED_KEY);
        includeAuthTypes.add(AuthenticationType.CERTIFICATE);

        // Asks the IKEv1 policy validator for enabled policies whose authentication type is in the
        // given set. null is passed as its second argument.
        Collection<IkevOnePolicy> enabledPolicies = ikevOnePolicyValidator.
                                                    getEnabledIkevOnePolicies(context, null, includeAuthTypes);

        // When no policy is enabled, the message names the profile's method and reports anything
        // other than pre-shared key as certificate. The per-type checks below then also fire for a
        // pre-shared-key or certificate profile, since both lists stay empty.
        if (enabledPolicies.isEmpty()) {
            MessageData violationData = new MessageData("VAL.s2sIkev1NoEnabledPolicyWithAuth", "", profile,
                          ikeV1AuthMethod == AuthMethod.PRE_SHARED_KEY ? AuthMethod.PRE_SHARED_KEY.xmlValue() :  AuthMethod.CERTIFICATE.xmlValue());
            constraintViolations.add(violationData);
        }

        List<String> certTypeList = new ArrayList<String>();
        List<String> preShareTypeList = new ArrayList<String>();

        // Any policy whose type is not pre-shared key is counted as certificate.
        for (IkevOnePolicy ikePolicy : enabledPolicies) {
            if (ikePolicy.getAuthenticationType() == AuthenticationType.PRE_SHARED_KEY) {
                preShareTypeList.add(ikePolicy.getName());
            } else {
                certTypeList.add(ikePolicy.getName());
            }
        }

        // Each check needs a policy matching the profile's method. A null auth method triggers
        // neither check.
        if (ikeV1AuthMethod == AuthMethod.CERTIFICATE && certTypeList.size() == 0) {
            MessageData violationData = new MessageData("VAL.s2sIkev1PolicyNotEnabledForAuthType", "", profile,
                                                            "Certificate");
            constraintViolations.add(violationData);
        }

        if (ikeV1AuthMethod == AuthMethod.PRE_SHARED_KEY && preShareTypeList.size() == 0) {
            MessageData violationData = new MessageData("VAL.s2sIkev1PolicyNotEnabledForAuthType", "", profile,
                     "Pre-shared Key");
            constraintViolations.add(violationData);
        }
    }

    /**
     * Validate the proposals.
     * <p> Making sure at least one proposal is specified and, for REST client or config import requests,
     * no more than the maximum allowed.
     * @param action
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkIkev2EnabledFields(ActionType action, SToSConnectionProfile profile,
                                         List<MessageData> constraintViolations, final ValidationContext context) {
        if (profile.getIkev2Proposals() == null || profile.getIkev2Proposals().isEmpty()) {
            MessageData violationData = new MessageData(
                                            "VAL.s2sIkev2ProposalsEmpty", IKEV_2_PROPOSALS, profile);
            constraintViolations.add(violationData);
            //Don't do further checks if proposals are empty
        } else {
            // Same rule as for IKEv1: the limit of nine applies only to REST client and config
            // import requests. Ten proposals over REST add one violation.
            if (profile.getIkev2Proposals().size() > MAX_PROPOSAL_COUNT
                        && context.getParam().isFromEitherOf(RequestSourceType.REST_CLIENT,
                                                                                      RequestSourceType.CONFIG_IMPORT_EXPORT)) {
                    MessageData violationData = new MessageData("VAL.s2sIkev2ProposalsTooMany",
                                                    IKEV_2_PROPOSALS, profile, String.valueOf(MAX_PROPOSAL_COUNT));
                    constraintViolations.add(violationData);
            }
        }
    }
    /**
     * Validate the preshared key fields.
     * <p> if the authentication method is PRE_SHARED, the key fields are required and must
     * match the regex specified.
     * @param action
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkSharedKeyFields(ActionType action, final SToSConnectionProfile profile,
                                     List<MessageData> constraintViolations, final ValidationContext context) {
        SToSConnectionProfile dbProfile = null;
        // On edit, the committed (non-draft) copy supplies the stored encrypted keys used to
        // replace masked input. On create, dbProfile stays null.
        if (action == ActionType.EDIT && profile.getUuid() != null) {
            RepositoryParam param = new RepositoryParam().asDraft(false).userName("").numRefLevels(0);
            dbProfile = (SToSConnectionProfile) configurationEntityRepository.getObjectByUuid(
                                                    SToSConnectionProfile.class, profile.getUuid(), param);
        }
        // Key checks follow the auth method even when that IKE version is disabled. A missing key
        // is then tolerated, but a malformed one is still reported.
        if (profile.getIkev1AuthMethod() == AuthMethod.PRE_SHARED_KEY) {
            checkIkev1SharedKey(dbProfile, profile, constraintViolations);
        }
        if (profile.getIkev2AuthMethod() == AuthMethod.PRE_SHARED_KEY) {
            checkIkev2SharedLocalKey(dbProfile, profile, constraintViolations);
            checkIkev2SharedRemoteKey(dbProfile, profile, constraintViolations);
        }
    }

    /**
     * Validate the preshared key field.
     * If an ikev1 key exists in the db and the EditBo coming in has a key of the default *****,
     * then there is no need to validate. We want the saved key in that case because it hasn't been modified
     * in the GUI (i.e. in the policy set page). If the GUI has set the masked key, but the profile does not
     * exists in the db, then we create an error and do not regex check it.
     *
     * In all other cases, the key coming in from GUI is validate for regex match.
     * @param dbProfile
     * @param profile
     * @param constraintViolations
     */
    private void checkIkev1SharedKey(SToSConnectionProfile dbProfile, SToSConnectionProfile profile,
                                    List<MessageData> constraintViolations) {
        String ikev1Key = profile.getIkev1PreSharedKey();
        boolean checkRegEx = true;
        // Example: on edit, the mask is replaced by the decrypted stored key, which then goes
        // through the same format checks. On create, the mask gets its own violation, and
        // checkRegEx is turned off so it is not reported as invalid as well.
        if ("*********".equals(ikev1Key)) {
            if (dbProfile != null) {
                ikev1Key = EncryptionUtil.decrypt(dbProfile.getIkev1PreSharedKey());
            } else {
                MessageData violationData = new MessageData(
                                                        "VAL.s2sIkev1MaskedKeyNotAllowed", IKEV_1_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
                checkRegEx = false;
            }
        }
        // A missing key is an error only when IKEv1 is enabled. This covers a null incoming key
        // and an empty decrypted stored key.
        if (ikev1Key == null  || ikev1Key.isEmpty()) {
            if (isTrue(profile.getIkev1Enabled())) {
                MessageData violationData = new MessageData(
                                                "VAL.s2sIkev1InvalidKey", IKEV_1_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            }
        } else if (checkRegEx) {
            // Keys such as ab cd (a space), a"b (a quote) or any key longer than 128 characters
            // fail here.
            Matcher m = PRESHARED_KEY_PATTERN.matcher((ikev1Key == null) ? "" : ikev1Key);
            if (!m.matches()) {
                MessageData violationData = new MessageData(
                        "VAL.s2sIkev1InvalidKey", IKEV_1_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            } else {
                // A key that passes the pattern but is a single digit, such as 5, is still
                // rejected with the same message.
                m = SINGLE_DIGIT_PATTERN.matcher((ikev1Key == null) ? "" : ikev1Key);
                if (m.matches()) {
                    MessageData violationData = new MessageData(
                            "VAL.s2sIkev1InvalidKey", IKEV_1_PRE_SHARED_KEY, profile);
                    constraintViolations.add(violationData);
                }
            }
        }
    }
    
    /**
     * Validate the preshared key field. If IKEv2 is enabled, the key is required otherwise
     * it doesn't matter. If it exists, it must match the regex. The key is encrypted when it
     * is stored in the db.
     * If an ikev2 key exists in the db and the EditBo coming in has a key of the default *****,
     * then there is no need to validate. We want the saved key in that case because it hasn't been modified
     * in the GUI (i.e. in the policy set page). If the GUI has set the masked key, but the profile does not
     * exists in the db, then we create an error and do not regex check it.
     *
     * In all other cases, the key coming in from GUI is validate for regex match.
     * @param dbProfile
     * @param profile
     * @param constraintViolations
     */
    private void checkIkev2SharedLocalKey(SToSConnectionProfile dbProfile, SToSConnectionProfile profile,
                                          List<MessageData> constraintViolations) {
        String ikev2LocalKey = profile.getIkev2LocalPreSharedKey();
        boolean checkRegEx = true;
        // A masked local key on edit is swapped for the decrypted stored key. Without a stored
        // profile it is reported as not allowed and kept out of the format checks.
        if ("*********".equals(ikev2LocalKey)) {
            if (dbProfile != null) {
                ikev2LocalKey = EncryptionUtil.decrypt(dbProfile.getIkev2LocalPreSharedKey());
            } else {
                MessageData violationData = new MessageData(
                                                "VAL.s2sIkev2MaskedLocalKeyNotAllowed", IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
                checkRegEx = false;
            }
        }
        // A missing local key is an error only when IKEv2 is enabled, whatever the auth method of
        // IKEv1.
        if (ikev2LocalKey == null || ikev2LocalKey.isEmpty()) {
            if (isTrue(profile.getIkev2Enabled())) {
                MessageData violationData = new MessageData(
                                    "VAL.s2sIkev2InvalidLocalKey", IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            }
        } else if (checkRegEx) {
            // Same pattern as the IKEv1 key: 1 to 128 printable ASCII characters, with no
            // whitespace, quotes or question mark.
            Matcher m = PRESHARED_KEY_PATTERN.matcher((ikev2LocalKey == null) ? "" : ikev2LocalKey);
            if (!m.matches()) {
                MessageData violationData = new MessageData(
                        "VAL.s2sIkev2InvalidLocalKey", IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            } else {
                // A single-digit local key, such as 3, passes the pattern but is rejected here
                // with the same message.
                m = SINGLE_DIGIT_PATTERN.matcher((ikev2LocalKey == null) ? "" : ikev2LocalKey);
                if (m.matches()) {
                    MessageData violationData = new MessageData(
                            "VAL.s2sIkev2InvalidLocalKey", IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Applies the same rules as checkIkev2SharedLocalKey to the remote peer key, with its own
     * message keys and location. It runs right after the local check, so both IKEv2 keys can be
     * reported in one request.
     */
    private void checkIkev2SharedRemoteKey(SToSConnectionProfile dbProfile, SToSConnectionProfile profile,
                                           List<MessageData> constraintViolations) {
        String ikev2RemoteKey = profile.getIkev2RemotePeerPreSharedKey();
        boolean checkRegEx = true;
        // On create, a masked remote key adds the not-allowed violation. checkRegEx is turned off,
        // so the mask is not also reported as invalid.
        if ("*********".equals(ikev2RemoteKey)) {
            if (dbProfile != null) {
                ikev2RemoteKey = EncryptionUtil.decrypt(dbProfile.getIkev2RemotePeerPreSharedKey());
            } else {
                MessageData violationData = new MessageData(
                                                "VAL.s2sIkev2MaskedRemoteKeyNotAllowed", IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
                checkRegEx = false;
            }
        }
        // A missing remote key is reported only when IKEv2 is enabled.
        if (ikev2RemoteKey == null || ikev2RemoteKey.isEmpty()) {
            if (isTrue(profile.getIkev2Enabled())) {
                MessageData violationData = new MessageData(
                                    "VAL.s2sIkev2InvalidRemoteKey", IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            }
        } else if (checkRegEx) {
            // The full pattern is checked first. The single-digit test runs only on keys that
            // already match it.
            Matcher m = PRESHARED_KEY_PATTERN.matcher((ikev2RemoteKey == null) ? "" : ikev2RemoteKey);
            if (!m.matches()) {
                MessageData violationData = new MessageData(
                        "VAL.s2sIkev2InvalidRemoteKey", IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            } else {
                m = SINGLE_DIGIT_PATTERN.matcher((ikev2RemoteKey == null) ? "" : ikev2RemoteKey);
                if (m.matches()) {
                    MessageData violationData = new MessageData(
                            "VAL.s2sIkev2InvalidRemoteKey", IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Make sure that at least one IKEv2 policy is enabled.
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void checkNumberOfEnabledIkev2Policies(SToSConnectionProfile profile,
                                                   Collection<MessageData> constraintViolations,
                                                   ValidationContext context) {
        // Unlike the IKEv1 check, any enabled IKEv2 policy satisfies this, whatever the profile's
        // auth method.
        Collection<IkevTwoPolicy> enabledPolicies = ikevTwoPolicyValidator.
                                                    getEnabledIkevTwoPolicies(context, null);
        if (enabledPolicies.isEmpty()) {
            MessageData violationData = new MessageData("VAL.s2sIkev2NoEnabledPolicy", "", profile);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Currently covers only the Diffie-Hellman group. Upgrade imports and profiles without a group
     * skip it.
     */
    private void checkOtherOptionalFields(SToSConnectionProfile profile, Collection<MessageData> violations,
            ValidationContext ctx) {
        //Do not do this when coming from upgradeimporter
        if (!ctx.getParam().isFromEitherOf(RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
            if (Objects.nonNull(profile.getDiffieHellmanGroup())) {
                checkProfileDhGroup(profile, violations);
            }
        }
    }

    private static void checkProfileDhGroup(SToSConnectionProfile profile, Collection<MessageData> violations) {
        // An unsupported group is reported with the profile name and the group's string form as
        // message variables. The IKEv2-only rule is checked only for supported groups, so at most
        // one violation is added.
        if (profile.getDiffieHellmanGroup().isUnsupported()) {
            final MessageData violationData = MessageData.forKeyWithExpressionVariables(
                    "VAL.s2sPfsNoGroup", new String[] { profile.getName(), profile.getDiffieHellmanGroup().toString() });
            violations.add(violationData);
        } else if (profile.getIkev1Enabled() && profile.getDiffieHellmanGroup().isIkev2Only()) {
            final MessageData violationData = MessageData.forKeyWithLocationAndOffendingBean(
                    "VAL.s2sPfsGroupNotValidIkev1", "diffieHellmanGroup", profile);
            violations.add(violationData);
        }
    }

    /**
     * Chooses reference checks from the target type and relation name. The network checks can
     * return early because of violations that earlier checks in this same call already added.
     */
    private void validateReferences(final SToSConnectionProfile profile, final ConfigEntity target, String relName,
                                    int traversalDepth, List<MessageData> constraintViolations,
                                    ValidationContext context) {
        // A VirtualRouter target with no relation name, or with the outside-interface relation,
        // triggers only the router membership check.
        if (target instanceof VirtualRouter && (StringUtils.isEmpty(relName)
                || OUTSIDE_INTERFACES.equalsIgnoreCase(relName))) {
            validateInterfaceInVirtualRouter(profile, (VirtualRouter) target, constraintViolations, context, relName);
        } else if (relName == null || relName.trim().isEmpty()) {
            validateOutsideInterfaces(profile, target, relName, traversalDepth, constraintViolations, context);
            validateLocalAndRemoteNetworks(profile, target, relName, traversalDepth, constraintViolations, context);
            validateInterfaceForNatExempt(profile, target, relName, traversalDepth, constraintViolations, context);
            validateIkev1Proposals(profile, constraintViolations, context);
            validateIkev2Proposals(profile, constraintViolations, context);
        } else {
            // Otherwise the relation name, compared case-insensitively with the field-name
            // constants, selects exactly one check. Unknown names add nothing.
            if (OUTSIDE_INTERFACES.equalsIgnoreCase(relName)) {
                validateOutsideInterfaces(profile, target, relName, traversalDepth, constraintViolations, context);
            } else if (LOCAL_NETWORKS.equalsIgnoreCase(relName) || REMOTE_NETWORKS.equalsIgnoreCase(relName)) {
                validateLocalAndRemoteNetworks(profile, target, relName, traversalDepth, constraintViolations, context);
            } else if (INTERFACE_FOR_NAT_EXEMPT.equalsIgnoreCase(relName)) {
                validateInterfaceForNatExempt(profile, target, relName, traversalDepth, constraintViolations, context);
            } else if (IKEV_1_PROPOSALS.equalsIgnoreCase(relName)) {
                validateIkev1Proposals(profile, constraintViolations, context);
            } else if (IKEV_2_PROPOSALS.equalsIgnoreCase(relName)) {
                validateIkev2Proposals(profile, constraintViolations, context);
            }
        }
    }

    /**
     * Dynamic RRI cannot be enabled when static VTI is enabled or when RRI is not enabled.
     * If both RRI and Dynamic RRI are enabled, the remote peer must not be dynamic and IKEv1 must not be enabled.
     * @param profile
     * @param constraintViolations
     * @param context
     */
    private void validateDynamicRRI(SToSConnectionProfile profile, List<MessageData> constraintViolations,
                                    ValidationContext context) {

        // With static VTI, dynamic RRI gets its own message and the method returns, so the
        // RRI-dependent messages below are not added.
        if (profile.getStaticVTIEnabled() && profile.getDynamicRRIEnabled()) {
            MessageData violationData = new MessageData("VAL.s2sVTIDynRRINotAllowed", "dynamicRRI", profile);
            constraintViolations.add(violationData);
            LOGGER.error("Dynamic RRI cannot be enabled when Static VTI is enabled for a SToSConnectionProfile.");
            return;
        }

        // The two remaining messages are exclusive. Without RRI the dynamic flag alone is
        // reported; with RRI, a dynamic remote peer or IKEv1 is reported.
        if (profile.getDynamicRRIEnabled() && !profile.getRriEnabled()) {
            MessageData violationData = new MessageData("VAL.s2sNoRRIAndDynamicRRI", "dynamicRRI", profile);
            constraintViolations.add(violationData);
        } else if (profile.getRriEnabled() && profile.getDynamicRRIEnabled() && (profile.getIsRemotePeerIpDynamic()
                   || profile.getIkev1Enabled())) {
            MessageData violationData = new MessageData("VAL.s2sNoDynamicRRI", "dynamicRRI", profile);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Validate ike proposals: do not allow restricted ike proposals if crypto compliance is enabled
     * @param profile
     * @param violations
     * @param ctx
     */
    private void validateIkev1Proposals(SToSConnectionProfile profile, Collection<MessageData> violations,
            ValidationContext ctx) {
        // Runs only outside upgrade import and when the compliance checker reports not crypto
        // compliant. Each proposal is resolved through the context, and findAny stops at the first
        // restricted one, so at most one violation is added.
        if (isNotUpgradeAndCryptoCompliant(ctx) && areIkev1EnabledAndProposalsExist(profile)) {
            profile.getIkev1Proposals().stream()
                    .filter(proposal -> isTrue(
                            resolveReferencedEntity(IkevOneProposal.class, proposal, ctx).getCryptoRestricted()))
                    .findAny()
                    .ifPresent(p -> violations.add(new MessageData("VAL.s2sCryptoRestrictedIkev1Proposals",
                            IKEV_1_PROPOSALS, profile)));
        }
    }

    /**
     * Validate ike proposals: do not allow restricted ike proposals if crypto compliance is enabled
     * @param profile
     * @param violations
     * @param ctx
     */
    private void validateIkev2Proposals(SToSConnectionProfile profile, Collection<MessageData> violations,
            ValidationContext ctx) {
        // Same rule for IKEv2: each proposal is resolved, and the first crypto-restricted one adds
        // the single violation.
        if (isNotUpgradeAndCryptoCompliant(ctx) && areIkev2EnabledAndProposalsExist(profile)) {
            profile.getIkev2Proposals().stream()
                    .filter(proposal -> isTrue(
                            resolveReferencedEntity(IkevTwoProposal.class, proposal, ctx).getCryptoRestricted()))
                    .findAny()
                    .ifPresent(p -> violations.add(new MessageData("VAL.s2sCryptoRestrictedIkev2Proposals",
                            IKEV_2_PROPOSALS, profile)));
        }
    }

    private boolean isNotUpgradeAndCryptoCompliant(ValidationContext ctx) {
        // True only when the request is not an upgrade import and
        // cryptoComplianceChecker.isCryptoCompliant() returns false.
        return !ctx.getParam().isFromEitherOf(RequestSourceType.UPGRADE_IMPORT_EXPORT)
                && !cryptoComplianceChecker.isCryptoCompliant();
    }

    private boolean areIkev2EnabledAndProposalsExist(SToSConnectionProfile profile) {
        // Both conditions must hold: IKEv2 enabled, and a non-null, non-empty proposal collection.
        return profile.getIkev2Enabled() && CollectionUtils.isNotEmpty(profile.getIkev2Proposals());
    }

    private boolean areIkev1EnabledAndProposalsExist(SToSConnectionProfile profile) {
        // Both conditions must hold: IKEv1 enabled, and a non-null, non-empty proposal collection.
        return profile.getIkev1Enabled() && CollectionUtils.isNotEmpty(profile.getIkev1Proposals());
    }

    private void validateOutsideInterfaces(final SToSConnectionProfile profile, final ConfigEntity target,
                    String relName, int traversalDepth, List<MessageData> constraintViolations,
                    ValidationContext context) {
        // Static-VTI profiles get only the VTI rules, with the target passed along so a changed
        // VTI is checked directly.
        if (profile.getStaticVTIEnabled()) {
            validateOutsideInterfacesSVTIEnabled(profile, target, constraintViolations, context);
        } else if (profile.getOutsideInterfaces() == null || profile.getOutsideInterfaces().isEmpty()) {
            return;
        } else {
            MessageData violationData = null;
            StringBuilder unnamedIntf = new StringBuilder("");
            InterfaceBase intfFound = null;
            for (InterfaceBase intf : profile.getOutsideInterfaces()) {

                // Each interface is replaced by the entity the context resolves, so name, mode and
                // hardware name come from that resolved entity.
                intf = resolveReferencedEntity(InterfaceBase.class, intf, context);
                if (intf.getName() == null || intf.getName().trim().isEmpty()) {
                    // Unnamed interfaces are joined by hardware name. For example, two unnamed
                    // interfaces A and B produce the argument A, B in one combined violation.
                    if (unnamedIntf.length() > 0) {
                        unnamedIntf.append(", ");
                    }
                    unnamedIntf.append(intf.getHardwareName());
                    intfFound = intf;
                }
                // Each passive physical interface adds its own violation carrying its hardware
                // name, whether or not it is named.
                if (intf instanceof PhysicalInterface &&
                        InterfaceModeType.PASSIVE == ((PhysicalInterface) intf).getMode()) {
                    violationData = new MessageData("VAL.s2sOutsideIntfIsPassive", OUTSIDE_INTERFACES, profile,
                            intf.getHardwareName());
                    constraintViolations.add(violationData);
                }
            }
            if (unnamedIntf.length() > 0) {
                // With a relation name, the violation has no location and is attached to the last
                // unnamed interface. Otherwise it is attached to the profile's OUTSIDE_INTERFACES
                // field.
                if (relName != null && !relName.trim().isEmpty()) {
                    violationData = new MessageData("VAL.s2sOutsideIntfNotNamed", null, intfFound, 
                            unnamedIntf.toString());
                } else {
                    violationData = new MessageData("VAL.s2sOutsideIntfNotNamed", OUTSIDE_INTERFACES, profile,
                            unnamedIntf.toString());
                }
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Reports outside interfaces that a changed virtual router lists as members. Only routers that
     * are neither system-defined nor the one with the fixed UUID are considered.
     */
    private void validateInterfaceInVirtualRouter(final SToSConnectionProfile profile, VirtualRouter router,
            List<MessageData> constraintViolations, ValidationContext context, String rel) {
        if (profile.getOutsideInterfaces() == null || profile.getOutsideInterfaces().isEmpty()) {
            return;
        }
        for (InterfaceBase intf : profile.getOutsideInterfaces()) {
            intf = resolveReferencedEntity(InterfaceBase.class, intf, context);
            // The router test does not depend on the interface. A system-defined router, or the
            // one with the fixed UUID, therefore yields nothing for any interface.
            if (!router.getIsSystemDefined() &&
                    !StringUtils.equals(router.getUuid(), "42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6")) {
                SortedSet<AddressableNetworkInterface> interfaces = router.getInterfaces();
                if (interfaces != null && interfaces.size() > 0) {
                    for (AddressableNetworkInterface intrface :  interfaces) {

                        intf = resolveReferencedEntity(InterfaceBase.class, intf, context);
                        // Matches by UUID. Each outside interface the router lists adds one
                        // violation carrying its hardware name and the profile name, located at
                        // the incoming relation name.
                        if (intf.getUuid().equals(intrface.getUuid())) {
                            MessageData violationData = new MessageData("VAL.interfaceShouldBeInGlobalVRF", 
                                    rel, profile, intf.getHardwareName(), profile.getName());
                            constraintViolations.add(violationData);
                        }
                    }
                }
            }
        }
    }

    private void validateInterfaceForNatExempt(final SToSConnectionProfile profile, final ConfigEntity target,
                                               String relName, int traversalDepth,
                                               List<MessageData> constraintViolations, ValidationContext context) {
        // No NAT-exempt interface means nothing to check.
        if (profile.getInterfaceForNatExempt() == null) {

            return;
        }

        // Static VTI rejects a NAT-exempt interface outright. The naming and mode checks are then
        // skipped.
        if (profile.getStaticVTIEnabled()) {
            constraintViolations.add(new MessageData("VAL.s2sVTINoNATExempt", INTERFACE_FOR_NAT_EXEMPT, profile));
            return;
        }
        
        MessageData violationData = null;

        // The interface is resolved through the context before its name and mode are read.
        InterfaceBase intf = resolveReferencedEntity(InterfaceBase.class, profile.getInterfaceForNatExempt(), context);
        if (intf.getName() == null || intf.getName().trim().isEmpty()) {
            // With a relation name, the unnamed-interface violation has no location and is
            // attached to the interface itself. Otherwise it is located at the profile's
            // NAT-exempt field.
            if (relName != null && !relName.trim().isEmpty()) {
                violationData = new MessageData("VAL.s2sInsideIntfNotNamed", null, intf);
            } else {
                violationData = new MessageData("VAL.s2sInsideIntfNotNamed", INTERFACE_FOR_NAT_EXEMPT, profile);
            }
            constraintViolations.add(violationData);
        }
        // A passive physical interface is reported even when it is also unnamed, so both messages
        // can appear.
        if (intf instanceof PhysicalInterface &&
                InterfaceModeType.PASSIVE == ((PhysicalInterface) intf).getMode()) {
            violationData = new MessageData("VAL.s2sIntfForNatIsPassive", INTERFACE_FOR_NAT_EXEMPT, profile, intf.getHardwareName());
            constraintViolations.add(violationData);
        }
    }

    /**
     * Checks local and remote networks. It covers the static-VTI ban, IP-version agreement, the
     * IKEv1 any-network rule, overlaps within each side, and whether another profile already
     * covers any network. Overlaps with other profiles are only logged.
     */
    private void validateLocalAndRemoteNetworks(final SToSConnectionProfile profile, final ConfigEntity target,
                    String relName, int traversalDepth, List<MessageData> constraintViolations,
                    ValidationContext context) {

        // With static VTI, non-empty local and remote network lists are each rejected, and each is
        // logged.
        if (profile.getLocalNetworks() != null && !profile.getLocalNetworks().isEmpty()
                && profile.getStaticVTIEnabled()) {
            constraintViolations.add(new MessageData("VAL.s2sVTILocalNetworksNotAllowed",
                    LOCAL_NETWORKS, profile));
            LOGGER.error("Local Networks cannot be configured when Static VTI is "
                    + "enabled for a SToSConnectionProfile.");
        }

        if (profile.getRemoteNetworks() != null && !profile.getRemoteNetworks().isEmpty()
                && profile.getStaticVTIEnabled()) {
            constraintViolations.add(new MessageData("VAL.s2sVTIRemoteNetworksNotAllowed",
                    REMOTE_NETWORKS, profile));
            LOGGER.error("Remote Networks cannot be configured when Static VTI is "
                    + "enabled for a SToSConnectionProfile.");
        }

        // Stops if the list already has any violation, including ones added by reference checks
        // that ran before this one. It always stops for static VTI.
        if (constraintViolations.size() > 0 || profile.getStaticVTIEnabled()) {
            return;
        }
        // Converts the profile's network references into NetworkObject entities through
        // ValidationUtils and the context.
        List<NetworkObject> localNetworksFromProfile = getListOfNetworkObjects(profile.getLocalNetworks(), context);
        List<NetworkObject> remoteNetworksFromProfile = getListOfNetworkObjects(profile.getRemoteNetworks(), context);

        // A non-zero status means an IP-version mismatch was reported. FQDN violations alone leave
        // the status at 0, and processing continues.
        int status = checkNetworksIpVersion(localNetworksFromProfile, remoteNetworksFromProfile, constraintViolations);
        if (status != 0) {
            return;
        }
        // A dynamic remote peer skips the IKEv1 any-network rule, the overlap checks and the
        // cross-profile rules.
        if (profile.getIsRemotePeerIpDynamic()) {
            return;
        }
        if (profile.getIkev1Enabled()) {
            validateIkev1WithAnyNetwork(localNetworksFromProfile, remoteNetworksFromProfile, constraintViolations, profile);
        }

        // Overlaps are checked separately within the local list and within the remote list, never
        // across the two.
        findOverlappingNetworks(localNetworksFromProfile, true, constraintViolations, profile, target, relName);
        findOverlappingNetworks(remoteNetworksFromProfile, false, constraintViolations, profile, target, relName);

        // Loads other profiles with one reference level, excluding the current entity. Static-VTI
        // profiles are then dropped, because they may not carry networks.
        ContextParam contextParam = new ContextParam();
        contextParam.userName(context.getParam().getUserName()).numRefLevels(1).includeCurrent(false);
        Collection<SToSConnectionProfile> profiles = context.getAll(SToSConnectionProfile.class, contextParam).
                stream().filter(prof -> !prof.getStaticVTIEnabled()).collect(Collectors.toList());

        // Returns when no other policy-based profile exists, so a lone profile may leave both
        // lists empty.
        if (profiles == null || profiles.size() < 1) {
            return;
        }

        boolean isCreating = false;
        // A profile with no UUID is being created. If both its lists are empty while another
        // policy-based profile exists, it is rejected at once.
        if (profile.getUuid() == null || profile.getUuid().isEmpty()) {
            isCreating = true;
            if (((profile.getLocalNetworks() == null || profile.getLocalNetworks().isEmpty())
                    && (profile.getRemoteNetworks() == null || profile.getRemoteNetworks().isEmpty())) && profiles.size() > 0) {
                MessageData violationData = new MessageData("VAL.s2sAnyNetworkOneProfile");
                constraintViolations.add(violationData);
                return;
            }
        }

        for (SToSConnectionProfile comparisonProfile : profiles) {
            // A comparison profile that shares this profile's UUID or has a dynamic peer is
            // replaced by the incoming profile. Only the incoming profile and other static-peer
            // profiles are then tested for empty lists.
            if (comparisonProfile.getUuid().equals(profile.getUuid()) || comparisonProfile.getIsRemotePeerIpDynamic()) {
                comparisonProfile = profile;
            }
            if ((comparisonProfile.getLocalNetworks() == null || comparisonProfile.getLocalNetworks().isEmpty())
                    && ((comparisonProfile.getRemoteNetworks() == null || comparisonProfile.getRemoteNetworks().isEmpty()))) {
                // A profile with both lists empty counts as covering any network. On edit with
                // exactly one other profile, empty lists pass; with two or more, or on create, one
                // violation is added and the method returns.
                if (profiles.size() > 1 || isCreating) {
                    MessageData violationData = new MessageData("VAL.s2sAnyNetworkOneProfile");
                    constraintViolations.add(violationData);
                    return;
                }
            }
        }

        for (SToSConnectionProfile comparisonProfile : profiles) {
            // The overlap comparison skips this profile's own UUID and dynamic-peer profiles.
            if (comparisonProfile.getUuid().equals(profile.getUuid()) || comparisonProfile.getIsRemotePeerIpDynamic()) {
                continue;
            }
            List<NetworkObject> networksToCheck = getListOfNetworkObjects(comparisonProfile.getLocalNetworks(), context);

            // Overlap on both the local and the remote side with another profile is only logged as
            // a warning. An empty list on either side counts as overlapping.
            if (isThereOverlapBetweenNetworks(localNetworksFromProfile, networksToCheck)) {
                networksToCheck = getListOfNetworkObjects(comparisonProfile.getRemoteNetworks(), context);

                if (isThereOverlapBetweenNetworks(remoteNetworksFromProfile, networksToCheck)) {
                    LOGGER.warn("S2S-profile {} and {} have overlapping IP-addresses in both local and remote networks", profile.getName(),
                                comparisonProfile.getName());
                }
            }
        }
    }

    private void validateIkev1WithAnyNetwork(List<NetworkObject> localNetworkList, List<NetworkObject> remoteNetworkList,
                                             List<MessageData> constraintViolations, SToSConnectionProfile profile) {
        boolean localAny = containsAnyNetwork(localNetworkList);
        boolean remoteAny = containsAnyNetwork(remoteNetworkList);

        // Only a mismatch is rejected; both sides any, or neither, passes. Because an empty list
        // counts as any, empty local networks with a specific remote network add the local
        // message.
        if (localAny ^ remoteAny) {
            if (localAny) {
                MessageData violationData = new MessageData("VAL.s2sNoIkev1LocalAnyNetwork", "localNetworks", profile);
                constraintViolations.add(violationData);
            }
            if (remoteAny) {
                MessageData violationData = new MessageData("VAL.s2sNoIkev1RemoteAnyNetwork", "remoteNetworks", profile);
                constraintViolations.add(violationData);
            }
        }
    }

    private boolean containsAnyNetwork(List<NetworkObject> networkList) {
        // An empty list is treated as any network.
        if (networkList.isEmpty()) {
            return true;
        }
        for (NetworkObject network : networkList) {
            // Only network and range objects can count as any. Hosts, FQDNs and other subtypes are
            // skipped.
            if (!(NetworkObjectType.NETWORK.equals(network.getSubType()) || NetworkObjectType.RANGE.equals(network.getSubType()))) {
                continue;
            }
            IPAddress[] startAndEnd = NetworkObjectUtils.getStartEndIPAddressFromObject(network);
            // An object counts as any when its start address has integer value 0 and its end
            // address passes isBroadcastAddress("0").
            if (startAndEnd[0].getIntValue() == 0 && startAndEnd[1].isBroadcastAddress("0")) {
                return true;
            }
        }
        return false;
    }

    private int checkNetworksIpVersion(Collection<NetworkObject> localNetworks, Collection<NetworkObject> remoteNetworks,
                                       List<MessageData> constraintViolations) {
        // Returns 1 after reporting a mismatch and 0 otherwise. If either side is null or empty,
        // there is nothing to compare.
        if (localNetworks == null || localNetworks.isEmpty() || remoteNetworks == null
                || remoteNetworks.isEmpty()) {
            return 0;
        }

        // Each side's code is 1 for IPv4 only, 2 for IPv6 only, 3 for both, and 0 for only FQDN
        // objects. FQDN violations are added while the codes are computed.
        int localTypes = getTypeOfNetworks(localNetworks, constraintViolations);
        int remoteTypes = getTypeOfNetworks(remoteNetworks, constraintViolations);

        // Pure IPv4 against pure IPv6, in either direction, lists the families in
        // local-then-remote order. For example, local 1 and remote 2 give IPV_4 then IPV_6.
        if (localTypes == 1 && remoteTypes == 2) {
            MessageData violationData = new MessageData(
                            "VAL.s2sInvalidNetworks", new String[] {IPV4, IPV6});
            constraintViolations.add(violationData);
            return 1;
        } else if (localTypes == 2 && remoteTypes == 1) {
            MessageData violationData = new MessageData(
                            "VAL.s2sInvalidNetworks", new String[] {IPV6, IPV4});
            constraintViolations.add(violationData);
            return 1;
        } else if (localTypes == 3) {
            if (remoteTypes == 1) {
                MessageData violationData = new MessageData(
                                "VAL.s2sNetworksMixedToStrict", new String[] {IPV4});
                constraintViolations.add(violationData);
                return 1;
            } else if (remoteTypes == 2) {
                MessageData violationData = new MessageData(
                                "VAL.s2sNetworksMixedToStrict", new String[] {IPV6});
                constraintViolations.add(violationData);
                return 1;
            }
        } else if (remoteTypes == 3) {
            if (localTypes == 1) {
                MessageData violationData = new MessageData(
                                "VAL.s2sNetworksStrictToMixed", new String[] {IPV4});
                constraintViolations.add(violationData);
                return 1;
            } else if (localTypes == 2) {
                MessageData violationData = new MessageData(
                                "VAL.s2sNetworksStrictToMixed", new String[] {IPV6});
                constraintViolations.add(violationData);
                return 1;
            }
        }
        return 0;
    }

    private int getTypeOfNetworks(Collection<NetworkObject> networks, List<MessageData> constraintViolations) {
        // Builds a two-bit code in which 1 means IPv4 was seen and 2 means IPv6 was seen. It stays
        // 0 if the list holds only FQDN objects.
        int type = 0;
        for (NetworkObject network : networks) {
            // Each FQDN object adds a violation and contributes no family.
            if (NetworkObjectType.FQDN.equals(network.getSubType())) {
                MessageData violationData = new MessageData("VAL.s2sFQDNNetwork");
                constraintViolations.add(violationData);
                continue;
            } else if (NetworkObjectUtils.isIPV6(network)) {
                // Adds 2 only if the IPv6 bit is not yet set, and the IPv4 branch adds 1 only
                // while the code is even. Example: [IPv4, IPv6] goes 0, 1, 3, and [IPv6, IPv4,
                // IPv4] goes 0, 2, 3 and stops.
                type = type >= 2 ? type : type + 2;
            } else {
                type = type % 2 > 0 ? type : type + 1;
            }
            // Once both families are seen the loop ends, so FQDN objects later in the list are not
            // reported.
            if (type == 3) {
                break;
            }
        }
        return type;
    }

    /*
     * Check if the local or remote network-objects of two different
     * profiles are overlapping each other.
     */
    private boolean isThereOverlapBetweenNetworks(List<NetworkObject> networksFromProfile,
                                                  List<NetworkObject> networksToCheck) {
        boolean isThereOverlap = false;

        // An empty side is treated as any network, which overlaps everything.
        if (networksFromProfile == null || networksFromProfile.isEmpty()) {
            return true;
        } else if (networksToCheck == null || networksToCheck.isEmpty()) {
            return true;
        }

        for (NetworkObject profileNetwork : networksFromProfile) {
            IPAddress[] profileIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(profileNetwork);
            // Objects with no start address are skipped.
            if (profileIPRange[0] == null) {
                continue;
            }
            for (NetworkObject checkNetwork : networksToCheck) {
                IPAddress[] checkIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(checkNetwork);
                // Objects of the other address family, or with no start address, are skipped.
                if (checkIPRange[0] == null || checkIPRange[0].isIPV6() != profileIPRange[0].isIPV6()) {
                    continue;
                }
                isThereOverlap = !(profileIPRange[0].greaterThan(checkIPRange[1])
                                    || checkIPRange[0].greaterThan(profileIPRange[1]));

                if (isThereOverlap) {
                    return isThereOverlap;
                }
            }
        }
        return false;
    }

    /*
     * Method to find overlapping IP-addresses in network-objects
     * within the same profile.
     */
    private void findOverlappingNetworks(List<NetworkObject> networkObjectList, boolean isLocal,
                                         List<MessageData> constraintViolations,
                                         SToSConnectionProfile profile, ConfigEntity target, String relName) {
        // Fewer than two objects cannot overlap with each other.
        if (networkObjectList == null || networkObjectList.size() < 2) {
            return;
        }
        MessageData violationData;
        String localOrRemote = isLocal ? "local" : "remote";
        boolean isThereOverlap = false;
        // Each unordered pair i < j is compared once. The outer loop stops one short because the
        // last object has no later partner.
        for (int i = 0; i < (networkObjectList.size() - 1); i++) {
            NetworkObject left = networkObjectList.get(i);
            IPAddress[] profileIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(left);
            if (profileIPRange[0] == null || profileIPRange[1] == null) {
                continue;
            }
            for (int j = i + 1; j < networkObjectList.size(); j++) {
                NetworkObject right = networkObjectList.get(j);
                // The same object listed twice is not reported as overlapping itself.
                if (right.getUuid().equals(left.getUuid())) {
                    continue;
                }
                IPAddress[] checkIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(right);
                if (checkIPRange[0] == null || checkIPRange[1] == null) {
                    continue;
                }
                // IPv4 and IPv6 ranges are never compared with each other.
                if (checkIPRange[0].isIPV6() != profileIPRange[0].isIPV6()) {
                    continue;
                }
                isThereOverlap = !(profileIPRange[0].greaterThan(checkIPRange[1])
                                    || checkIPRange[0].greaterThan(profileIPRange[1]));
                if (isThereOverlap) {
                    // With a relation name, the location is null and the target is the offending
                    // bean. Otherwise the profile's LOCAL_NETWORKS or REMOTE_NETWORKS field is
                    // used. Every overlapping pair adds a violation, so three mutually overlapping
                    // objects add three.
                    String location = relName != null && !relName.trim().isEmpty() ? null : isLocal ? LOCAL_NETWORKS : REMOTE_NETWORKS;
                    final Object offendingBean = location == null ? target : profile;
                    violationData = new MessageData("VAL.s2sOverlapChosenNetworks",
                                            location, offendingBean, localOrRemote, left.getName(), right.getName());
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Check if more than one site to site connection profile has dynamic peer IP set to true.
     * @param profile
     * @param constraintViolations
     * @param context
     * @return
     */
    private List<MessageData> checkForDynamicPeer(SToSConnectionProfile profile,
                      List<MessageData> constraintViolations, ValidationContext context) {
        // Only a profile with a dynamic peer is checked. Static VTI rejects the dynamic peer and
        // skips the uniqueness scan.
        if (profile.getIsRemotePeerIpDynamic()) {
            if (profile.getStaticVTIEnabled()) {
                MessageData violationData = new MessageData("VAL.s2sVTIDynPeerNotAllowed", "dynamicPeer", profile);
                constraintViolations.add(violationData);
                LOGGER.error("Remote peer cannot be dynamic when Static VTI is enabled for a SToSConnectionProfile.");
                return constraintViolations;
            }
            // Only the user name is set, and the current profile's own UUID is skipped. The first
            // other profile with a dynamic peer adds one violation and returns, so at most one
            // dynamic-peer profile is accepted.
            ContextParam contextParam = new ContextParam();
            contextParam.userName(context.getParam().getUserName());
            Collection<SToSConnectionProfile> allconnectionProfiles
                = context.getAll(SToSConnectionProfile.class, contextParam);
            for (SToSConnectionProfile connectionProfile : allconnectionProfiles) {
                if (connectionProfile != null && !connectionProfile.getUuid().equals(profile.getUuid())
                        && connectionProfile.getIsRemotePeerIpDynamic()) {
                    final MessageData violationData = new MessageData("VAL.s2sMoreThanOneDynamicPeer",
                            "dynamicPeer", profile.getIsRemotePeerIpDynamic());
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }
            }
        }
        return constraintViolations;
    }

    /**
     * Validate the associated interfaces while creating the ReverseRoute.
     * <p> If rriEnabled is true, another policy-based site-to-site connection must use the same
     * outside interfaces; otherwise a violation is added.
     * @param profile
     * @param constraintViolations
     * @param context
     */

    private List<MessageData> checkForReverseRoute(SToSConnectionProfile profile,
                      List<MessageData> constraintViolations, final ValidationContext context) {
        // Only RRI-enabled profiles are checked. Static VTI rejects RRI and skips the interface
        // comparison.
        if (profile.getRriEnabled()) {
            if (profile.getStaticVTIEnabled()) {
                constraintViolations.add(new MessageData("VAL.s2sVTIRRINotAllowed", "rriEnabled", profile));
                LOGGER.error("RRI cannot be enabled when Static VTI is enabled for a SToSConnectionProfile.");
                return constraintViolations;
            }

            // Other profiles are read with only the user name set. The current profile is skipped
            // by UUID below.
            ContextParam contextParam = new ContextParam();
            contextParam.userName(context.getParam().getUserName());
            Collection<SToSConnectionProfile> allconnectionProfiles
                = context.getAll(SToSConnectionProfile.class, contextParam);
            for (SToSConnectionProfile connectionProfile : allconnectionProfiles) {
                if (connectionProfile != null && !connectionProfile.getUuid().equals(profile.getUuid())) {
                    // Outside interface sets are compared with equals. Any other policy-based
                    // profile with a different set adds one violation and returns, whether or not
                    // that profile uses RRI. For example, an existing {A} and an incoming {A, B}
                    // conflict.
                    if (!connectionProfile.getStaticVTIEnabled()
                        && !connectionProfile.getOutsideInterfaces().equals(profile.getOutsideInterfaces())) {
                        MessageData violationData = new MessageData("VAL.s2sRRIMulitpleInterface",
                            "ReverseRoute", profile.getOutsideInterfaces());
                        constraintViolations.add(violationData);
                        return constraintViolations;
                    }
                }
            }
        }
        return constraintViolations;
    }

    private List<NetworkObject> getListOfNetworkObjects(Collection<NetworkObjectBase> networks,
                                                        ValidationContext context) {
        // Passes this validator to ValidationUtils along with the context, which resolves the
        // references into NetworkObject entities.
        return ValidationUtils.extractNetworkObjects(networks, context, this);
    }

    /**
     * If IKEv1 is enabled and the auth method is certificate, it makes sure that an
     * IkeV1 certificate is specified. If IKEv2 is enabled and the auth method is certificate,
     * it makes sure that an IkeV2 certificate is specified.
     * @param profile the site to site connection profile
     * @param violations container for the validations errors
     */
    private static void validateCertificate(SToSConnectionProfile profile, List<MessageData> violations) {

        // Checks run only for a version that is enabled with the certificate auth method. IKEv1
        // and IKEv2 are checked independently, so both can report.
        if (profile.getIkev1Enabled() && AuthMethod.CERTIFICATE == profile.getIkev1AuthMethod()) {
            validateIkev1Certificate(profile, violations);
        }

        if (profile.getIkev2Enabled() && AuthMethod.CERTIFICATE == profile.getIkev2AuthMethod()) {
            validateIkev2Certificate(profile, violations);
        }
    }

    private static void validateIkev2Certificate(SToSConnectionProfile profile, List<MessageData> violations) {
        InternalCertificate certificate = profile.getIkev2IDCertificate();

        // A missing certificate gets a message with only a location. A present one that is
        // self-signed or a CA certificate is reported with the certificate as the offending bean.
        if (certificate == null) {
            MessageData messageData =
                    MessageData.forKeyWithLocation(
                            "VAL.s2sIkev2CertificateNotSpecifiedWhenAuthMethodCert", IKEV_2_CERTIFICATE_LOCATION);
            violations.add(messageData);
        } else if (isSelfSignedOrCaCertificate(certificate)) {
            violations.add(new MessageData("VAL.s2scaCertUsedAsInternalCertificate",
                    IKEV_2_CERTIFICATE_LOCATION, certificate));
        }
    }

    private static void validateIkev1Certificate(SToSConnectionProfile profile, List<MessageData> violations) {
        InternalCertificate certificate = profile.getIkev1IDCertificate();

        // Same rule for IKEv1: a missing certificate is reported at its location, and a
        // self-signed or CA certificate is reported with the certificate itself.
        if (certificate == null) {
            MessageData messageData =
                    MessageData.forKeyWithLocation(
                            "VAL.s2sIkev1CertificateNotSpecifiedWhenAuthMethodCert", IKEV_1_CERTIFICATE_LOCATION);
            violations.add(messageData);
        } else if (isSelfSignedOrCaCertificate(certificate)) {
            violations.add(new MessageData("VAL.s2scaCertUsedAsInternalCertificate",
                    IKEV_1_CERTIFICATE_LOCATION, certificate));
        }
    }

    private static boolean isSelfSignedOrCaCertificate(InternalCertificate certificate) {
        // True if either ValidationUtils test holds. Such certificates are rejected as the
        // identity certificate of a profile or backup peer.
        return ValidationUtils.isSelfSigned(certificate) || ValidationUtils.isCaCert(certificate);
    }
}
