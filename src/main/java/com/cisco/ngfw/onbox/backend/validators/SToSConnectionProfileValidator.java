/*
 * Validates site-to-site VPN connection profiles on create, on update and when an entity they
 * reference changes, adding MessageData violations to a list instead of throwing. Create and
 * update both run checkFields, which checks the name, the remote peer address, dynamic-peer
 * uniqueness, the outside interface, bridge-group membership, identity certificates, IKEv1/IKEv2
 * settings, pre-shared keys and the forward secrecy group, in that order. Dependent changes go
 * through validateReferences, which picks relation-specific checks by relation name, or runs all
 * of them when no name is given. Other profiles come from ValidationContext.getAll, stored keys
 * come from the repository, and enabled IKE policies come from the injected policy validators.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.VpnConnectionProfileBase;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for SToSConnectionProfile ConfigurationEntity model.
 */
@Component
public class SToSConnectionProfileValidator
        extends ConfigEntityValidator<SToSConnectionProfile> {
    /**
     * Relation names matched case-insensitively in validateReferences; several of them also serve
     * as the field location passed to MessageData.
     */
    private static final String OUTSIDE_INTERFACES = "OUTSIDE_INTERFACES";
    private static final String LOCAL_NETWORKS = "LOCAL_NETWORKS";
    private static final String REMOTE_NETWORKS = "REMOTE_NETWORKS";
    private static final String IKEV_2_PROPOSALS = "IKEV_2_PROPOSALS";
    private static final String INTERFACE_FOR_NAT_EXEMPT = "INTERFACE_FOR_NAT_EXEMPT";
    /**
     * Logs, at debug level, the ignored address-parse failure in checkNameField.
     */
    protected static Logger logger = LoggerFactory.getLogger(SToSConnectionProfileValidator.class);
    private static final String IKEV_1_PROPOSALS = "IKEV_1_PROPOSALS";
    private static final String IKEV_1_PRE_SHARED_KEY = "IKEV_1_PRE_SHARED_KEY";
    private static final String IKEV_2_LOCAL_PRE_SHARED_KEY = "IKEV_2_LOCAL_PRE_SHARED_KEY";
    private static final String IKEV_2_REMOTE_PEER_PRE_SHARED_KEY = "IKEV_2_REMOTE_PEER_PRE_SHARED_KEY";
    private static final String IPV4 = "IPV_4";
    private static final String IPV6 = "IPV_6";
    /**
     * Upper limit on IKEv1 or IKEv2 proposals per profile; it is also passed as the message
     * argument, so an error reads with the number 9.
     */
    private static final int MAX_PROPOSAL_COUNT = 9;

    /**
     * Read in checkSharedKeyFields to load the stored profile, so a masked key on edit can be
     * replaced by the stored one.
     */
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Consulted by the proposal checks; when it reports crypto compliance, crypto-restricted
     * proposals are not flagged.
     */
    private SmartAgentStatusRepository smartAgentStatusRepository;
    private CommonRules commonRules;
    private IkevOnePolicyValidator ikevOnePolicyValidator;
    private IkevTwoPolicyValidator ikevTwoPolicyValidator;
    private BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator;

    /**
     * Spring injects every collaborator here; none of the fields is reassigned after construction.
     */
    @Autowired
    public SToSConnectionProfileValidator(ConfigurationEntityRepository configurationEntityRepository,
                                  SmartAgentStatusRepository smartAgentStatusRepository,
                                  IkevOnePolicyValidator ikevOnePolicyValidator,
                                  IkevTwoPolicyValidator ikevTwoPolicyValidator,
                                  BridgeGroupInterfaceValidator bridgeGroupInterfaceValidator,
                                  CommonRules commonRules) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.smartAgentStatusRepository = smartAgentStatusRepository;
        this.ikevOnePolicyValidator = ikevOnePolicyValidator;
        this.ikevTwoPolicyValidator = ikevTwoPolicyValidator;
        this.bridgeGroupInterfaceValidator = bridgeGroupInterfaceValidator;
        this.commonRules = commonRules;
    }

    /**
     * A pre-shared key must be 1 to 128 characters, each printable and none of them whitespace, a
     * double quote, a single quote or a question mark; the [a&&b] syntax is Java's character-class
     * intersection. For example "abc def" fails on the space, "ab?c" fails on the question mark,
     * and a 129-character key fails on length.
     */
    private static final Pattern PRESHARED_KEY_PATTERN = Pattern.compile("^[[^\\s\"'?]&&\\p{Print}]{1,128}$");
    /**
     * Matches a key that is exactly one digit, such as "7". Such keys pass PRESHARED_KEY_PATTERN,
     * so the key checks reject them in a second step.
     */
    private static final Pattern SINGLE_DIGIT_PATTERN = Pattern.compile("^[0-9]$");

    /**
     * Create and update run the same field checks; the action passed through changes only the
     * duplicate-name lookup and whether a stored profile is loaded for masked keys.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, SToSConnectionProfile entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SToSConnectionProfile entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Runs when an entity reached from this profile changes. target is that entity and relName the
     * relation it was reached through. Only the reference checks run here, not the field checks.
     */
    @Override
    protected List<MessageData> validateDependentChange(SToSConnectionProfile entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validateReferences(entity, target, relName, traversalDepth, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Checks to see if any of the outside interfaces is a member of another bridge group
     * interface or not.
     * For this check, we are processing only 2 fields - outsideInterfaces & interfaceForNatExempt
     *
     * @param profile             SToSConnectionProfile object
     * @param constraintViolations list of existing errors
     * @param context             - validation context
     */
    private void checkInterfaceReferencesAsBviMember(SToSConnectionProfile profile,
                                                     List<MessageData> constraintViolations,
                                                     ValidationContext context) {
        // need to check the following two fields --
        // 1. Outside Interfaces (can hold more than one entry, i.e. is vector)
        // 2. Interface for NAT Exemption
        Map<String, List<InterfaceBase>> fieldNameToIntfNodesMap = new HashMap<>(2);
        // Pairs each field key with its own message key, so doCheckInterfacesInBvi can report an
        // outside interface and a NAT-exempt interface with different messages.
        Map<String, String> fieldNameToErrorKeyMap = new HashMap<>(2);
        fieldNameToErrorKeyMap.put(OUTSIDE_INTERFACES, "VAL.s2sOutsideIntfCannotBeBviMember");
        fieldNameToErrorKeyMap.put(INTERFACE_FOR_NAT_EXEMPT,
                "VAL.s2sNatExemptIntfCannotBeBviMember");

        // A key is put in the map only when its field has a value, and null list entries are
        // skipped, so doCheckInterfacesInBvi sees only real interfaces.
        if (profile.getOutsideInterfaces() != null && profile.getOutsideInterfaces().size() > 0) {
            fieldNameToIntfNodesMap.put(OUTSIDE_INTERFACES, new ArrayList<>(1));
            for (InterfaceBase intf : profile.getOutsideInterfaces()) {
                if (intf != null) fieldNameToIntfNodesMap.get(OUTSIDE_INTERFACES).add(intf);
            }
        }

        // The single NAT-exempt interface is wrapped in a one-element list so both fields share
        // the map's list shape.
        if (profile.getInterfaceForNatExempt() != null) {
            fieldNameToIntfNodesMap.put(INTERFACE_FOR_NAT_EXEMPT, new ArrayList<>(1));
            fieldNameToIntfNodesMap.get(INTERFACE_FOR_NAT_EXEMPT).add(profile.getInterfaceForNatExempt());
        }

        bridgeGroupInterfaceValidator.doCheckInterfacesInBvi(profile, fieldNameToIntfNodesMap,
                fieldNameToErrorKeyMap, constraintViolations, context);
    }

    /**
     * The order matters: checkNameField must run first, because its duplicate-name lookup is gated
     * on the list still being empty. The IKE checks run only for the enabled versions. Shared-key
     * and optional-field checks run whatever the enabled flags are.
     */
    private void checkFields(ActionType action,
                             SToSConnectionProfile profile,
                             List<MessageData> constraintViolations,
                             ValidationContext context) {
        checkNameField(action, profile, constraintViolations, context);
        checkRemotePeerIpAddr(action, profile, constraintViolations, context);
        checkForDynamicPeer(profile,constraintViolations,context);
        checkOutsideInterfaces(action, profile, constraintViolations, context);
        checkInterfaceReferencesAsBviMember(profile,constraintViolations,context);
        validateCertificate(profile, constraintViolations);
        // Set when at least one IKE version passes isTrue. If neither does, exactly one
        // VAL.s2sIkev1Ikev2BothDisabled message is added, in addition to the per-field checks
        // already run.
        boolean ikeEnabled = false;
        if (isTrue(profile.getIkev1Enabled())) {
            ikeEnabled = true;
            checkIkev1EnabledFields(action, profile, constraintViolations, context);
            checkNumberOfEnabledIkev1Policies(action, profile, constraintViolations, context);
        }
        if (isTrue(profile.getIkev2Enabled())) {
            ikeEnabled = true;
            checkIkev2EnabledFields(action, profile, constraintViolations, context);
            checkNumberOfEnabledIkev2Policies(action, profile, constraintViolations, context);
        }
        if (!ikeEnabled) {
            MessageData violationData = new MessageData("VAL.s2sIkev1Ikev2BothDisabled",
                    profile, new String[]{});
            constraintViolations.add(violationData);
        }

        // Branches on the auth method, not the enabled flag. A disabled IKE version with a
        // pre-shared-key method still has its key checked, and only the empty-key error depends on
        // the version being enabled.
        checkSharedKeyFields(action, profile, constraintViolations, context);

        // Now check the following optional fields, since they are null acceptables,
        // we need to do null check before accessing them.
        checkOtherOptionalFields(action, profile, constraintViolations, context);
    }

    private void checkNameField(ActionType action, SToSConnectionProfile profile,
                                List<MessageData> constraintViolations,
                                ValidationContext context) {
        // Because checkNameField runs first on a fresh list, an empty list here means the
        // reserved-keyword check added nothing. The repository-backed duplicate lookup is
        // therefore skipped when the name is already a reserved word. An empty string is passed as
        // the uuid on CREATE, and the profile's own uuid on every other action.
        commonRules.checkNameUseReservedKeyWord(profile, "name", profile.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(VpnConnectionProfileBase.class,
                    profile.getName(), action == ActionType.CREATE ? "" : profile.getUuid(),
                    context, "name", profile));
        }

        // Also, name cannot be in form of ip address
        IPAddress ipAddr = null;
        try {
            ipAddr = new IPAddress(profile.getName());
        } catch (NumberFormatException e) {
            logger.debug("An exception occurred while validating: {}", e.getMessage());
        }

        if (ipAddr != null) {
            MessageData violationData = new MessageData(
                    "VAL.vpnConnProfileNameIsIpAddress", "name", profile);
            constraintViolations.add(violationData);
        }

    }

    private void checkRemotePeerIpAddr(ActionType action, SToSConnectionProfile profile,
                                       List<MessageData> constraintViolations,
                                       ValidationContext context) {
        // A missing or empty address is an error only for a static peer. A dynamic peer may leave
        // it blank.
        String remotePeerIp = profile.getRemotePeerIpAddress();
        // Must have an IP address
        if ((null == remotePeerIp || remotePeerIp.isEmpty()) && !profile.getIsRemotePeerIpDynamic()) {
            MessageData violationData = new MessageData("VAL.s2sNoRemotePeerIpAddr",
                    "remotePeerIpAddress", profile);
            constraintViolations.add(violationData);
        }
        if (null != remotePeerIp && !profile.getIsRemotePeerIpDynamic()) {
            // Loads the other profiles visible to the same user (numRefLevels 0, includeCurrent
            // false). The loop also skips the entry whose uuid equals this profile's, so a profile
            // is not compared with its own stored copy.
            ContextParam contextParam = new ContextParam()
                    .userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
            Collection<SToSConnectionProfile> profiles = context.getAll(SToSConnectionProfile.class,
                    contextParam);
            // Each other profile with the same address adds its own message, so an address shared
            // with two profiles yields two messages. The comparison is exact String.equals, so the
            // address must be written identically to count as a duplicate.
            for (SToSConnectionProfile p : profiles) {
                // Remote peer IP must be unique across S2S profiles
                if (p != null && !p.getUuid().equals(profile.getUuid())) {
                    if (remotePeerIp.equals(p.getRemotePeerIpAddress())) {
                        MessageData violationData = new MessageData("VAL.s2sDupRemotePeerIpAddr",
                                "remotePeerIpAddress", profile);
                        constraintViolations.add(violationData);
                    }
                }
            }
            // reserved remote peer IP
            if ("255.255.255.255".equals(remotePeerIp)) {
                MessageData violationData = new MessageData("VAL.invalidIpAddress",
                        "remotePeerIpAddress", profile);
                constraintViolations.add(violationData);
            }
        }

    }

    /**
     * Exactly one outside interface is required. Zero (null or empty) and more than one are
     * separate errors, and null entries in the list still count toward the size.
     */
    private void checkOutsideInterfaces(ActionType action, SToSConnectionProfile profile,
                                        List<MessageData> constraintViolations,
                                        ValidationContext context) {
        // must have an outside interface
        if (profile.getOutsideInterfaces() == null || profile.getOutsideInterfaces().isEmpty()) {
            MessageData violationData = new MessageData("VAL.s2sOutsideIntfIsNullOrEmpty",
                    OUTSIDE_INTERFACES, profile);
            constraintViolations.add(violationData);
        } else {
            // Cannot pick multiple outside interfaces
            if (profile.getOutsideInterfaces().size() > 1) {
                MessageData violationData = new MessageData("VAL.s2sMultipleOutsideIntf",
                        OUTSIDE_INTERFACES, profile);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * At least one IKEv1 proposal is required when IKEv1 is enabled. More than 9 is reported only
     * when the request comes from a client, so for example 10 proposals from a non-client request
     * pass.
     */
    private void checkIkev1EnabledFields(ActionType action, SToSConnectionProfile profile,
                                         List<MessageData> constraintViolations,
                                         ValidationContext context) {
        // Cannot have empty proposals if IKEv1 enabled
        if (profile.getIkev1Proposals() == null || profile.getIkev1Proposals().isEmpty()) {
            MessageData violationData = new MessageData("VAL.s2sIkev1ProposalsEmpty",
                    IKEV_1_PROPOSALS, profile);
            constraintViolations.add(violationData);
        } else {
            // Cannot pick more than maxProposalCount proposals, reporting error from client
            // side only
            if (profile.getIkev1Proposals().size() > MAX_PROPOSAL_COUNT && context.getParam().isFromClientRequest()) {
                MessageData violationData = new MessageData("VAL.s2sIkev1ProposalsTooMany",
                        IKEV_1_PROPOSALS, profile, new String[]{String.valueOf(MAX_PROPOSAL_COUNT)});
                constraintViolations.add(violationData);
            }
        }

    }

    /**
     * Fetches every enabled IKEv1 policy of either auth type, then sorts their names by type. If
     * none are enabled, the message carries the xml value of PRE_SHARED_KEY when the profile uses
     * a pre-shared key, and of CERTIFICATE otherwise, including when the method is null. With no
     * enabled policies, the per-type checks below also fire for a profile whose method is set, so
     * two messages are added.
     */
    private void checkNumberOfEnabledIkev1Policies(ActionType action, SToSConnectionProfile profile,
                                                   List<MessageData> constraintViolations,
                                                   ValidationContext context) {
        // IKEV1 is enabled, make sure there is an enabled ike policy configured
        SToSConnectionProfile.AuthMethod ikeV1AuthMethod = profile.getIkev1AuthMethod();

        Set<IkevOnePolicy.AuthenticationType> includeAuthTypes = new HashSet<>(2);
        includeAuthTypes.add(IkevOnePolicy.AuthenticationType.PRE_SHARED_KEY);
        includeAuthTypes.add(IkevOnePolicy.AuthenticationType.CERTIFICATE);
        Collection<IkevOnePolicy> enabledPolicies = ikevOnePolicyValidator.getEnabledIkevOnePolicies(context, null, includeAuthTypes);
        if (enabledPolicies.isEmpty()) {
            MessageData violationData = new MessageData(
                    "VAL.s2sIkev1NoEnabledPolicyWithAuth", "", profile,
                    new String[]{ikeV1AuthMethod == SToSConnectionProfile.AuthMethod.PRE_SHARED_KEY ?
                            SToSConnectionProfile.AuthMethod.PRE_SHARED_KEY.xmlValue() :
                            SToSConnectionProfile.AuthMethod.CERTIFICATE.xmlValue()});
            constraintViolations.add(violationData);
        }

        // Any policy whose type is not PRE_SHARED_KEY lands in the certificate list, since only
        // those two types were requested.
        List<String> certTypeList = new ArrayList<>();
        List<String> preShareTypeList = new ArrayList<>();

        for (IkevOnePolicy ikePolicy : enabledPolicies) {
            if (ikePolicy.getAuthenticationType() == IkevOnePolicy.AuthenticationType.PRE_SHARED_KEY) {
                preShareTypeList.add(ikePolicy.getName());
            } else {
                certTypeList.add(ikePolicy.getName());
            }
        }

        // The profile's chosen method needs at least one enabled policy of the matching type. For
        // example, a certificate profile with only pre-shared-key policies enabled gets
        // VAL.s2sIkev1PolicyNotEnabledForAuthType with "Certificate".
        if (ikeV1AuthMethod == SToSConnectionProfile.AuthMethod.CERTIFICATE &&
                certTypeList.size() == 0) {
            // current ike profile selected certificate as auth type,
            // but there is no certificate based ike policy enabled
            MessageData violationData = new MessageData(
                    "VAL.s2sIkev1PolicyNotEnabledForAuthType", "", profile,
                    new String[]{"Certificate"});
            constraintViolations.add(violationData);
        }

        if (ikeV1AuthMethod == SToSConnectionProfile.AuthMethod.PRE_SHARED_KEY &&
                preShareTypeList.size() == 0) {
            // current ike profile selected preShareKey as auth type,
            // but there is no pre-shared key based ike policy enabled
            MessageData violationData = new MessageData(
                    "VAL.s2sIkev1PolicyNotEnabledForAuthType", "", profile,
                    new String[]{"Pre-shared Key"});
            constraintViolations.add(violationData);
        }

    }

    /**
     * Same rules as the IKEv1 proposal check: at least one proposal, and more than 9 is reported
     * only for client requests.
     */
    private void checkIkev2EnabledFields(ActionType action, SToSConnectionProfile profile,
                                         List<MessageData> constraintViolations,
                                         ValidationContext context) {
        // Cannot have empty proposals if IKEv2 enabled
        if (profile.getIkev2Proposals() == null || profile.getIkev2Proposals().isEmpty()) {
            MessageData violationData = new MessageData("VAL.s2sIkev2ProposalsEmpty",
                    IKEV_2_PROPOSALS, profile);
            constraintViolations.add(violationData);
        } else {
            // Cannot pick more than maxProposalCount proposals, reporting error from client
            // side only
            if (profile.getIkev2Proposals().size() > MAX_PROPOSAL_COUNT && context.getParam().isFromClientRequest()) {
                MessageData violationData = new MessageData("VAL.s2sIkev2ProposalsTooMany",
                        IKEV_2_PROPOSALS, profile,
                        new String[]{String.valueOf(MAX_PROPOSAL_COUNT)});
                constraintViolations.add(violationData);
            }
        }

    }

    /**
     * On EDIT with a uuid, the stored profile is loaded (asDraft false, no user name, no reference
     * levels), so a masked key can be swapped for the stored encrypted one. On CREATE dbProfile
     * stays null, so a masked key there becomes an error. IKEv2 checks both the local and the
     * remote key.
     */
    private void checkSharedKeyFields(ActionType action, SToSConnectionProfile profile,
                                      List<MessageData> constraintViolations,
                                      ValidationContext context) {

        SToSConnectionProfile dbProfile = null;

        if (action == ActionType.EDIT && profile.getUuid() != null) {
            RepositoryParam param = new RepositoryParam().
                    asDraft(false).userName("").numRefLevels(0);
            dbProfile = configurationEntityRepository.getObjectByUuid(
                    SToSConnectionProfile.class, profile.getUuid(), param);
        }

        if (profile.getIkev1AuthMethod() == SToSConnectionProfile.AuthMethod.PRE_SHARED_KEY) {
            // validate ikev1 key
            checkIkev1SharedKey(dbProfile, profile, constraintViolations);
        }

        if (profile.getIkev2AuthMethod() == SToSConnectionProfile.AuthMethod.PRE_SHARED_KEY) {
            // validate ikev2 local key
            checkIkev2SharedLocalKey(dbProfile, profile, constraintViolations);
            // validate ikev2 remote key
            checkIkev2SharedRemoteKey(dbProfile, profile, constraintViolations);
        }
    }

    /**
     * The nine-asterisk mask means "keep the existing key". On edit it is replaced by the
     * decrypted stored key, which then faces the same rules as a typed key. On create the mask
     * adds VAL.s2sIkev1MaskedKeyNotAllowed and skips the pattern tests. An empty or null key is an
     * error only while IKEv1 is enabled, and the method returns there either way. For example "5"
     * passes PRESHARED_KEY_PATTERN but matches SINGLE_DIGIT_PATTERN and is rejected, while "55"
     * passes both steps.
     */
    private void checkIkev1SharedKey(SToSConnectionProfile dbProfile,
                                     SToSConnectionProfile profile,
                                     List<MessageData> constraintViolations) {

        String ikev1Key = profile.getIkev1PreSharedKey();
        boolean checkRegEx = true;

        // masked value
        if ("*********".equals(ikev1Key)) {
            if (dbProfile != null) {
                ikev1Key = EncryptionUtil.decrypt(dbProfile.getIkev1PreSharedKey());
            } else {
                // add error, masked value is only allowed to edit, not for new create
                MessageData violationData = new MessageData("VAL.s2sIkev1MaskedKeyNotAllowed",
                        IKEV_1_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
                // no need to test regular expression
                checkRegEx = false;
            }
        }

        if (ikev1Key == null || ikev1Key.isEmpty()) {
            if (isTrue(profile.getIkev1Enabled())) {
                MessageData violationData = new MessageData("VAL.s2sIkev1InvalidKey",
                        IKEV_1_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            }
            return;
        }

        if (checkRegEx) {
            Matcher m = PRESHARED_KEY_PATTERN.matcher(ikev1Key == null ? "" : ikev1Key);
            if (!m.matches()) {
                MessageData violationData = new MessageData("VAL.s2sIkev1InvalidKey",
                        IKEV_1_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            } else {
                m = SINGLE_DIGIT_PATTERN.matcher(ikev1Key == null ? "" : ikev1Key);
                if (m.matches()) {
                    MessageData violationData = new MessageData("VAL.s2sIkev1InvalidKey",
                            IKEV_1_PRE_SHARED_KEY, profile);
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Same mask, empty-key and two-pattern rules as checkIkev1SharedKey, applied to the IKEv2
     * local key. The empty-key error depends on IKEv2 being enabled, and the messages use the
     * local-key keys.
     */
    private void checkIkev2SharedLocalKey(SToSConnectionProfile dbProfile,
                                          SToSConnectionProfile profile,
                                          List<MessageData> constraintViolations) {
        String ikev2LocalKey = profile.getIkev2LocalPreSharedKey();
        boolean checkRegEx = true;

        // masked value
        if ("*********".equals(ikev2LocalKey)) {
            if (dbProfile != null) {
                ikev2LocalKey = EncryptionUtil.decrypt(dbProfile.getIkev2LocalPreSharedKey());
            } else {
                // add error, masked value is only allowed to edit, not for new create
                MessageData violationData = new MessageData("VAL.s2sIkev2MaskedLocalKeyNotAllowed",
                        IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
                // no need to test regular expression
                checkRegEx = false;
            }
        }

        if (ikev2LocalKey == null || ikev2LocalKey.isEmpty()) {
            if (isTrue(profile.getIkev2Enabled())) {
                MessageData violationData = new MessageData("VAL.s2sIkev2InvalidLocalKey",
                        IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            }
            return;
        }

        if (checkRegEx) {
            Matcher m = PRESHARED_KEY_PATTERN.matcher(ikev2LocalKey == null ? "" : ikev2LocalKey);
            if (!m.matches()) {
                MessageData violationData = new MessageData("VAL.s2sIkev2InvalidLocalKey",
                        IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            } else {
                m = SINGLE_DIGIT_PATTERN.matcher(ikev2LocalKey == null ? "" : ikev2LocalKey);
                if (m.matches()) {
                    MessageData violationData = new MessageData("VAL.s2sIkev2InvalidLocalKey",
                            IKEV_2_LOCAL_PRE_SHARED_KEY, profile);
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Same rules again for the IKEv2 remote peer key, with the remote-key message keys. Checked
     * separately from the local key, so both keys can be reported in one validation.
     */
    private void checkIkev2SharedRemoteKey(SToSConnectionProfile dbProfile,
                                           SToSConnectionProfile profile,
                                           List<MessageData> constraintViolations) {
        String ikev2RemoteKey = profile.getIkev2RemotePeerPreSharedKey();
        boolean checkRegEx = true;

        // masked value
        if ("*********".equals(ikev2RemoteKey)) {
            if (dbProfile != null) {
                ikev2RemoteKey = EncryptionUtil.decrypt(dbProfile.getIkev2RemotePeerPreSharedKey());
            } else {
                // add error, masked value is only allowed to edit, not for new create
                MessageData violationData = new MessageData(
                        "VAL.s2sIkev2MaskedRemoteKeyNotAllowed",
                        IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
                // no need to test regular expression
                checkRegEx = false;
            }
        }

        if (ikev2RemoteKey == null || ikev2RemoteKey.isEmpty()) {
            if (isTrue(profile.getIkev2Enabled())) {
                MessageData violationData = new MessageData("VAL.s2sIkev2InvalidRemoteKey",
                        IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            }
            return;
        }

        if (checkRegEx) {
            Matcher m = PRESHARED_KEY_PATTERN.matcher(ikev2RemoteKey == null ? "" : ikev2RemoteKey);
            if (!m.matches()) {
                MessageData violationData = new MessageData("VAL.s2sIkev2InvalidRemoteKey",
                        IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                constraintViolations.add(violationData);
            } else {
                m = SINGLE_DIGIT_PATTERN.matcher(ikev2RemoteKey == null ? "" : ikev2RemoteKey);
                if (m.matches()) {
                    MessageData violationData = new MessageData("VAL.s2sIkev2InvalidRemoteKey",
                            IKEV_2_REMOTE_PEER_PRE_SHARED_KEY, profile);
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Only asks whether any IKEv2 policy is enabled. Unlike IKEv1, policies are not split by auth
     * type here.
     */
    private void checkNumberOfEnabledIkev2Policies(ActionType action, SToSConnectionProfile profile,
                                                   List<MessageData> constraintViolations,
                                                   ValidationContext context) {
        // IKEV2 is enabled, make sure there is an enabled ike policy configured
        Collection<IkevTwoPolicy> enabledPolicies = ikevTwoPolicyValidator.getEnabledIkevTwoPolicies(context, null);
        if (enabledPolicies.isEmpty()) {
            MessageData violationData = new MessageData(
                    "VAL.s2sIkev2NoEnabledPolicy", "", profile);
            constraintViolations.add(violationData);
        }
    }

    /**
     * The Diffie-Hellman group is optional, so nothing is checked when it is null. GROUP1 is
     * rejected outright. Any other group flagged isIkev2Only is rejected only while IKEv1 is
     * enabled.
     */
    private void checkOtherOptionalFields(ActionType action, SToSConnectionProfile profile,
                                          List<MessageData> constraintViolations,
                                          ValidationContext context) {

        if (profile.getDiffieHellmanGroup() != null) {
            if (SToSConnectionProfile.PerfectForwardSecrecyGroupType.GROUP1.
                    equals(profile.getDiffieHellmanGroup())) {
                MessageData violationData = new MessageData("VAL.s2sPfsNoGroup1",
                        "diffieHellmanGroup", profile);
                constraintViolations.add(violationData);
            } else {
                // If IKEv1 is enabled, IKEv2-only groups are not valid
                if (profile.getIkev1Enabled() && profile.getDiffieHellmanGroup().isIkev2Only()) {
                    MessageData violationData = new MessageData("VAL.s2sPfsGroupNotValidIkev1",
                            "diffieHellmanGroup", profile);
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * A non-blank relName runs only the check for that relation, and a name not listed runs
     * nothing. A null or blank relName runs all five checks in the order shown, each appending to
     * the same list.
     */
    private void validateReferences(SToSConnectionProfile profile, ConfigEntity target, String relName,
                                    int traversalDepth, List<MessageData> constraintViolations,
                                    ValidationContext context) {
        if(relName != null && !relName.trim().isEmpty()) {
            if(OUTSIDE_INTERFACES.equalsIgnoreCase(relName)) {
                validateOutsideInterfaces(profile, target, relName, traversalDepth, constraintViolations, context);
            } else if(LOCAL_NETWORKS.equalsIgnoreCase(relName) || REMOTE_NETWORKS.equalsIgnoreCase(relName)) {
                validateLocalAndRemoteNetworks(profile, target, relName, traversalDepth, constraintViolations, context);
            } else if(INTERFACE_FOR_NAT_EXEMPT.equalsIgnoreCase(relName)) {
                validateInterfaceForNatExempt(profile, target, relName, traversalDepth, constraintViolations, context);
            } else if(IKEV_1_PROPOSALS.equalsIgnoreCase(relName)) {
                validateIkev1Proposals(profile, target, relName, traversalDepth,
                        constraintViolations, context);
            } else if(IKEV_2_PROPOSALS.equalsIgnoreCase(relName)) {
                validateIkev2Proposals(profile, target, relName, traversalDepth,
                        constraintViolations, context);
            }

        } else {
            validateOutsideInterfaces(profile, target, relName, traversalDepth, constraintViolations, context);
            validateLocalAndRemoteNetworks(profile, target, relName, traversalDepth, constraintViolations, context);
            validateInterfaceForNatExempt(profile, target, relName, traversalDepth, constraintViolations, context);
            validateIkev1Proposals(profile, target, relName, traversalDepth,
                    constraintViolations, context);
            validateIkev2Proposals(profile, target, relName, traversalDepth,
                    constraintViolations, context);
        }

        return;
    }

    /*
     * Flags crypto-restricted proposals when the smart agent is not crypto compliant
     */
    private void validateIkev1Proposals(SToSConnectionProfile profile,
                                        ConfigEntity target,
                                        String relName,
                                        int traversalDepth,
                                        List<MessageData> constraintViolations,
                                        ValidationContext context) {
        // Skipped when IKEv1 is disabled or the smart agent reports crypto compliance. Each
        // proposal is resolved before its flag is read. One message covers all restricted
        // proposals, so three restricted proposals still produce a single
        // VAL.s2sCryptoRestrictedIkev1Proposals.
        if (!isTrue(profile.getIkev1Enabled())) return;
        if (smartAgentStatusRepository.isCryptoCompliant()) return;

        if (profile.getIkev1Proposals() == null || profile.getIkev1Proposals().isEmpty()) {
            return;
        }
        int restrictedCount = 0;
        for (IkevOneProposal proposal : profile.getIkev1Proposals()) {
            proposal = resolveReferencedEntity(IkevOneProposal.class, proposal, context);
            if (isTrue(proposal.getCryptoRestricted())) restrictedCount += 1;
        }
        if (restrictedCount > 0) {
            MessageData violationData = new MessageData("VAL.s2sCryptoRestrictedIkev1Proposals",
                    IKEV_1_PROPOSALS, profile);
            constraintViolations.add(violationData);
        }
    }

    /*
     * Flags crypto-restricted proposals when the smart agent is not crypto compliant
     */
    private void validateIkev2Proposals(SToSConnectionProfile profile,
                                        ConfigEntity target,
                                        String relName,
                                        int traversalDepth,
                                        List<MessageData> constraintViolations,
                                        ValidationContext context) {
        // Mirror of the IKEv1 check: it gates on IKEv2 being enabled and on compliance, and adds
        // one message however many IKEv2 proposals are restricted.
        if (!isTrue(profile.getIkev2Enabled())) return;
        if (smartAgentStatusRepository.isCryptoCompliant()) return;

        if (profile.getIkev2Proposals() == null || profile.getIkev2Proposals().isEmpty()) {
            return;
        }
        int restrictedCount = 0;
        for (IkevTwoProposal proposal : profile.getIkev2Proposals()) {
            proposal = resolveReferencedEntity(IkevTwoProposal.class, proposal, context);
            if (isTrue(proposal.getCryptoRestricted())) restrictedCount += 1;
        }
        if (restrictedCount > 0) {
            MessageData violationData = new MessageData("VAL.s2sCryptoRestrictedIkev2Proposals",
                    IKEV_2_PROPOSALS, profile);
            constraintViolations.add(violationData);
        }
    }


    /**
     * Each outside interface is resolved first. The hardware names of unnamed ones are joined with
     * ", " into one message; for example, unnamed interfaces with hardware names A and B give the
     * argument "A, B". Each passive physical interface adds its own message.
     */
    private void validateOutsideInterfaces(SToSConnectionProfile profile, ConfigEntity target, String relName,
                                           int traversalDepth, List<MessageData> constraintViolations,
                                           ValidationContext context) {
        if (profile.getOutsideInterfaces() == null || profile.getOutsideInterfaces().isEmpty()) {
            return;
        }
        
        MessageData violationData = null;
        StringBuilder unnamedIntf = new StringBuilder("");
        InterfaceBase intfFound = null;
        for (InterfaceBase intf: profile.getOutsideInterfaces()) {
            intf = resolveReferencedEntity(InterfaceBase.class, intf, context);
            if (intf.getName() == null || intf.getName().trim().isEmpty()) {
                if (unnamedIntf.length() > 0) unnamedIntf.append(", ");
                unnamedIntf.append(intf.getHardwareName());
                intfFound = intf;
            }
            if (intf instanceof PhysicalInterface) {
                if (InterfaceModeType.PASSIVE == ((PhysicalInterface)intf).getMode()) {
                    violationData = new MessageData("VAL.s2sOutsideIntfIsPassive",
                            OUTSIDE_INTERFACES, profile, new String[] {intf.getHardwareName()});
                    constraintViolations.add(violationData);
                }
            }
        }
        // When reached through a relation, the message has no location and is attached to the last
        // unnamed interface found, so the error shows on the interface being changed. Otherwise it
        // is attached to the profile's OUTSIDE_INTERFACES field.
        if (unnamedIntf.length() > 0) {
            if (relName != null && !relName.trim().isEmpty()) {
                violationData = new MessageData("VAL.s2sOutsideIntfNotNamed", null,
                        intfFound, new String[] {unnamedIntf.toString()});
            } else {
                violationData = new MessageData("VAL.s2sOutsideIntfNotNamed",
                        OUTSIDE_INTERFACES, profile,
                        new String[] {unnamedIntf.toString()});
            }
            constraintViolations.add(violationData);
        }

        return;
    }

    /**
     * Resolves the NAT-exempt interface. It can be reported both as unnamed and as passive in one
     * pass. As with outside interfaces, a non-blank relName attaches the unnamed error to the
     * interface instead of the profile field.
     */
    private void validateInterfaceForNatExempt(SToSConnectionProfile profile, ConfigEntity target, String relName,
                                               int traversalDepth, List<MessageData> constraintViolations,
                                               ValidationContext context) {
        if (profile.getInterfaceForNatExempt() == null) {
            return;
        }
        
        MessageData violationData = null;
        InterfaceBase intf = resolveReferencedEntity(InterfaceBase.class, profile.getInterfaceForNatExempt(), context);
        if (intf.getName() == null || intf.getName().trim().isEmpty()) {
            if (relName != null && !relName.trim().isEmpty()) {
                violationData = new MessageData("VAL.s2sInsideIntfNotNamed", null, intf);
            } else {
                violationData = new MessageData("VAL.s2sInsideIntfNotNamed",
                        INTERFACE_FOR_NAT_EXEMPT, profile);
            }
            constraintViolations.add(violationData);
        }
        if (intf instanceof PhysicalInterface) {
            if (InterfaceModeType.PASSIVE == ((PhysicalInterface)intf).getMode()) {
                violationData = new MessageData("VAL.s2sIntfForNatIsPassive",
                        INTERFACE_FOR_NAT_EXEMPT, profile, new String[] {intf.getHardwareName()});
                constraintViolations.add(violationData);
            }
        }

        return;
    }

    /**
     * Runs the network checks in order. First the IP versions must agree, and a conflict stops
     * here. A dynamic peer stops after that check. Then come the IKEv1 any-network rule, overlaps
     * within the local list and within the remote list, the rule that at most one profile may
     * leave both lists empty, and finally overlap with each other static profile.
     */
    private void validateLocalAndRemoteNetworks(SToSConnectionProfile profile, ConfigEntity target, String relName,
                                                int traversalDepth, List<MessageData> constraintViolations,
                                                ValidationContext context) {
        // check if local and remote network are of same type
        List<NetworkObject> localNetworksFromProfile = getListOfNetworkObjects(profile.getLocalNetworks(), context);
        List<NetworkObject> remoteNetworksFromProfile = getListOfNetworkObjects(profile.getRemoteNetworks(), context);
        // A status of 0 means either list is empty or the versions are compatible. Any other value
        // means a version message was already added.
        int status = checkNetworksIpVersion(localNetworksFromProfile, remoteNetworksFromProfile, constraintViolations);
        if (status != 0) {
            return;
        }

        // Dynamic-peer profiles skip every remaining check, including the overlap checks within
        // their own lists.
        if (profile.getIsRemotePeerIpDynamic()) {
            return;
        }
        if(profile.getIkev1Enabled()) {
            validateIkev1WithAnyNetwork(localNetworksFromProfile, remoteNetworksFromProfile, constraintViolations, profile);
        }

        // Check if overlap exists for local networks
        findOverlappingNetworks(localNetworksFromProfile, true, constraintViolations, profile, target, relName);

        // Check if overlap exists for remote networks
        findOverlappingNetworks(remoteNetworksFromProfile, false, constraintViolations, profile, target, relName);

        // Check each pair of profiles
        ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName()).numRefLevels(1).includeCurrent(false);
        // Other profiles are loaded with one reference level, since their network lists are
        // resolved below.
        Collection<SToSConnectionProfile> profiles = context.getAll(SToSConnectionProfile.class,
                contextParam);

        if (profiles == null || profiles.size() < 1) {
            return;
        }

        boolean isCreating = false;
        // if user is creating a new profile
        if (profile.getUuid() == null || profile.getUuid().isEmpty()) { 
            isCreating = true;
            // only send 1 error message if more than one profile has any networks
            if ((profile.getLocalNetworks() == null || profile.getLocalNetworks().isEmpty()) &&
                (profile.getRemoteNetworks() == null || profile.getRemoteNetworks().isEmpty()) &&
                profiles.size() > 0) {
                MessageData violationData = new MessageData("VAL.s2sAnyNetworkOneProfile", new String[]{});
                constraintViolations.add(violationData);
                return;
            }
        }

        // more than one profile has any networks, including isCreating 
        for(SToSConnectionProfile comparisonProfile : profiles) {
            // An entry matching this profile's uuid, or any dynamic-peer entry, is replaced by the
            // profile under validation, so the check below looks at its pending network lists. The
            // first examined profile with both lists empty adds VAL.s2sAnyNetworkOneProfile and
            // ends the method when there is more than one profile or this is a create.
            if (comparisonProfile.getUuid().equals(profile.getUuid()) || comparisonProfile.getIsRemotePeerIpDynamic()) {
                comparisonProfile = profile;
            }
            if ((comparisonProfile.getLocalNetworks() != null) && !comparisonProfile.getLocalNetworks().isEmpty()) {
                continue;
            }
            else if ((comparisonProfile.getRemoteNetworks() != null) && !comparisonProfile.getRemoteNetworks().isEmpty()) {
                continue;
            }
            else if (profiles.size() > 1 || isCreating) {
                MessageData violationData = new MessageData("VAL.s2sAnyNetworkOneProfile", new String[]{});
                constraintViolations.add(violationData);
                return;
            }
        }
        
        for(SToSConnectionProfile comparisonProfile : profiles) {
            if (!comparisonProfile.getUuid().equals(profile.getUuid()) && !comparisonProfile.getIsRemotePeerIpDynamic()) {
                // Compare local networks
                List<NetworkObject> networksToCheck = getListOfNetworkObjects(comparisonProfile.getLocalNetworks(), context);
                if(isThereOverlapBetweenNetworks(localNetworksFromProfile, networksToCheck)) {
                    // Compare remote networks
                    networksToCheck = getListOfNetworkObjects(comparisonProfile.getRemoteNetworks(), context);
                    if(isThereOverlapBetweenNetworks(remoteNetworksFromProfile, networksToCheck)) {
                        MessageData violationData = new MessageData("VAL.s2sOverlapNetworks",
                                new String[] {profile.getName(), comparisonProfile.getName()});
                        constraintViolations.add(violationData);
                    }
                }
            }
        }
    }

    private void validateIkev1WithAnyNetwork(List<NetworkObject> localNetworkList, List<NetworkObject> remoteNetworkList, List<MessageData> constraintViolations, SToSConnectionProfile profile) {
        boolean localAny = containsAnyNetwork(localNetworkList);
        boolean remoteAny = containsAnyNetwork(remoteNetworkList);
        if(localAny ^ remoteAny) {
            if(localAny) {
                MessageData violationData = new MessageData("VAL.s2sNoIkev1LocalAnyNetwork",
                    "localNetworks", profile);
                constraintViolations.add(violationData);
            }
            if(remoteAny) {
                MessageData violationData = new MessageData("VAL.s2sNoIkev1RemoteAnyNetwork",
                    "remoteNetworks", profile);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * An empty list counts as "any". Only NETWORK and RANGE objects are inspected, and one counts
     * when its start address has integer value 0 and its end satisfies isBroadcastAddress("0").
     * Host and FQDN objects do not count.
     */
    private boolean containsAnyNetwork(List<NetworkObject> networkList) {
        if(networkList.isEmpty()) {
            return true;
        }
        for (NetworkObject network : networkList) {         
            if(NetworkObjectType.NETWORK.equals(network.getSubType()) || NetworkObjectType.RANGE.equals(network.getSubType())) {
                IPAddress[] startAndEnd = NetworkObjectUtils.getStartEndIPAddressFromObject(network);
                if (startAndEnd[0].getIntValue() == 0 && startAndEnd[1].isBroadcastAddress("0")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 when either side is empty. Otherwise it compares the bit sets from
     * getTypeOfNetworks (1 IPv4, 2 IPv6, 3 both). 1 against 2 gives VAL.s2sInvalidNetworks with
     * (IPV_4, IPV_6), and 2 against 1 reverses them. Mixed local against a pure remote gives
     * MixedToStrict with the remote's version. A pure local against a mixed remote gives
     * StrictToMixed with the local's version. Equal sets, 3 against 3, or a set of 0 (FQDN only)
     * return 0.
     */
    private int checkNetworksIpVersion(Collection<NetworkObject> localNetworks, Collection<NetworkObject> remoteNetworks,
                                       List<MessageData> constraintViolations) {
        if (localNetworks == null || localNetworks.isEmpty() || remoteNetworks == null || remoteNetworks.isEmpty()) {
            return 0;
        }

        int localTypes = getTypeOfNetworks(localNetworks, constraintViolations);
        int remoteTypes = getTypeOfNetworks(remoteNetworks, constraintViolations);
        
        if (localTypes == 1 && remoteTypes == 2) {
            MessageData violationData = new MessageData("VAL.s2sInvalidNetworks",
                    new String[] {IPV4, IPV6});
            constraintViolations.add(violationData);
            return 1;
        } else if (localTypes == 2 && remoteTypes == 1) {
            MessageData violationData = new MessageData("VAL.s2sInvalidNetworks",
                    new String[] {IPV6, IPV4});
            constraintViolations.add(violationData);
            return 1; 
        } else if (localTypes == 3) {
            if (remoteTypes == 1) {
                MessageData violationData = new MessageData("VAL.s2sNetworksMixedToStrict",
                        new String[] {IPV4});
                constraintViolations.add(violationData);
                return 1;
            } else if (remoteTypes == 2) {
                MessageData violationData = new MessageData("VAL.s2sNetworksMixedToStrict",
                        new String[] {IPV6});
                constraintViolations.add(violationData);
                return 1;
            }
        } else if (remoteTypes == 3) {
            if (localTypes == 1) {
                MessageData violationData = new MessageData("VAL.s2sNetworksStrictToMixed",
                        new String[] {IPV4});
                constraintViolations.add(violationData);
                return 1;
            } else if (localTypes == 2) {
                MessageData violationData = new MessageData("VAL.s2sNetworksStrictToMixed",
                        new String[] {IPV6});
                constraintViolations.add(violationData);
                return 1;
            }
        }
        return 0;
    }

    // Sets bits: 0 -- IPV4, 1 -- IPV6
    private int getTypeOfNetworks(Collection<NetworkObject> networks, List<MessageData> constraintViolations) {
        int type = 0;
        for (NetworkObject network : networks) {         
            if(NetworkObjectType.FQDN.equals(network.getSubType())) {
                MessageData violationData = new MessageData("VAL.s2sFQDNNetwork", new String[]{});
                constraintViolations.add(violationData);
            } else {
                if(NetworkObjectUtils.isIPV6(network)) {
                    type = type >= 2 ? type : type + 2; // Set bit by adding 2^1 for ipv6
                } else {
                    type = (type % 2 > 0) ? type : type + 1; // set bit by adding 2^0 for ipv4
                }
                if(type == 3) {
                    break;
                }
            }  
        }
        return type;
    }

    private boolean isThereOverlapBetweenNetworks(List<NetworkObject> networksFromProfile, List<NetworkObject> networksToCheck) {
        boolean isThereOverlap = false;

        if (networksFromProfile == null || networksFromProfile.isEmpty() || 
            networksToCheck == null || networksToCheck.isEmpty()) {
            return true;
        }
        for(NetworkObject profileNetwork : networksFromProfile) {
            IPAddress[] profileIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(profileNetwork);
            if(profileIPRange[0] == null) {
                continue;
            }
            for(NetworkObject checkNetwork : networksToCheck) {
                IPAddress[] checkIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(checkNetwork);
                if(checkIPRange[0] == null || checkIPRange[0].isIPV6() != profileIPRange[0].isIPV6()) {
                    continue;
                }
                isThereOverlap = !(profileIPRange[0].greaterThan(checkIPRange[1]) || checkIPRange[0].greaterThan(profileIPRange[1]));
                if(isThereOverlap) {
                    return isThereOverlap;
                }
            }
        }
        return false;
    }

    /**
     * Compares each unordered pair i<j once, skipping the same object listed twice (equal uuids),
     * pairs missing an endpoint, and pairs of different IP versions. Every overlapping pair adds
     * its own message, labelled "local" or "remote" with both object names. With a non-blank
     * relName the message has no location and is attached to target; otherwise it is attached to
     * the profile's network field.
     */
    private void findOverlappingNetworks(List<NetworkObject> networkObjectList, boolean isLocal, 
                                List<MessageData> constraintViolations, SToSConnectionProfile profile, 
                                ConfigEntity target, String relName) {
        if(networkObjectList == null || networkObjectList.size() < 2) {
            return;
        }
        
        String localOrRemote = isLocal ? "local" : "remote";
        boolean isThereOverlap = false;

        for(int i = 0; i < networkObjectList.size() - 1; i++) {
            NetworkObject left = networkObjectList.get(i);
            IPAddress[] profileIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(left);
            if(profileIPRange[0] == null || profileIPRange[1] == null) {
                continue;
            }
            for(int  j = i + 1; j < networkObjectList.size(); j++) {
                NetworkObject right = networkObjectList.get(j);
                if(right.getUuid().equals(left.getUuid())) {
                    continue;
                }
                IPAddress[] checkIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(right);
                if(checkIPRange[0] == null || checkIPRange[1] == null || checkIPRange[0].isIPV6() != profileIPRange[0].isIPV6()) {
                    continue;
                }

                isThereOverlap = !(profileIPRange[0].greaterThan(checkIPRange[1]) || checkIPRange[0].greaterThan(profileIPRange[1]));
                if(isThereOverlap) {
                    String location = null;
                    if(relName != null && !relName.trim().isEmpty()) {
                        location = null;
                    } else {
                        location = isLocal ? LOCAL_NETWORKS : REMOTE_NETWORKS;
                    }
                    Object offendingBean = location == null ? target : profile;
                    MessageData violationData = new MessageData("VAL.s2sOverlapChosenNetworks", location,
                            offendingBean, new String[] {localOrRemote, left.getName(), right.getName()});
                    constraintViolations.add(violationData);
                }
            }
        }
    }
    /**
     * Only one profile may use a dynamic peer. Other profiles are fetched with only the user name
     * set, and the first other dynamic profile adds one VAL.s2sMoreThanOneDynamicPeer. The loop
     * stops there, so three dynamic profiles still give one message.
     */
    private List<MessageData> checkForDynamicPeer (SToSConnectionProfile profile,
                                          List<MessageData> constraintViolations,
                                          ValidationContext context) {
        if(profile.getIsRemotePeerIpDynamic()) {
            ContextParam contextParam = new ContextParam()
                    .userName(context.getParam().getUserName());
            Collection<SToSConnectionProfile> allconnectionProfiles = context.getAll( SToSConnectionProfile.class, contextParam );
            for(SToSConnectionProfile connectionProfile :allconnectionProfiles){
                if (connectionProfile != null && !connectionProfile.getUuid().equals(profile.getUuid()) && connectionProfile.getIsRemotePeerIpDynamic()) {
                    MessageData violationData = new MessageData("VAL.s2sMoreThanOneDynamicPeer",
                            "dynamicPeer", profile.getIsRemotePeerIpDynamic());
                    constraintViolations.add(violationData);
                    // no need to repeat this for each profiles with the same error message
                    break;
                }
            }
        }
    return constraintViolations;

    }
    /**
     * Resolves the mixed NetworkObjectBase references into NetworkObject instances through
     * ValidationUtils, passing this validator along.
     */
    private List<NetworkObject> getListOfNetworkObjects(Collection<NetworkObjectBase> networks,
                                                        ValidationContext context) {
        return ValidationUtils.extractNetworkObjects(networks, context, this);
    }

    // self-signed or CA certificates cannot be used as the IKE identity certificate
    private void validateCertificate(SToSConnectionProfile profile, List<MessageData> constraintViolations) {
        // Checked only for an enabled IKE version that authenticates by certificate. The message
        // is attached to the certificate itself under the field name, not to the profile, and each
        // version is checked separately, so both certificates can be reported.
        if (isTrue(profile.getIkev1Enabled())
            && SToSConnectionProfile.AuthMethod.CERTIFICATE.equals(profile.getIkev1AuthMethod())) {
            InternalCertificate ikeV1Cert = profile.getIkev1IDCertificate();
            if (ValidationUtils.isSelfSigned(ikeV1Cert) ||  ValidationUtils.isCaCert(ikeV1Cert)) {
                constraintViolations.add(new MessageData("VAL.s2scaCertUsedAsInternalCertificate",
                    "ikev1IDCertificate", ikeV1Cert));
            }
        }

        if (isTrue(profile.getIkev2Enabled())
            && SToSConnectionProfile.AuthMethod.CERTIFICATE.equals(profile.getIkev2AuthMethod())) {
            InternalCertificate ikeV2Cert = profile.getIkev2IDCertificate();
            if (ValidationUtils.isSelfSigned(ikeV2Cert) ||  ValidationUtils.isCaCert(ikeV2Cert)) {
                constraintViolations.add(new MessageData("VAL.s2scaCertUsedAsInternalCertificate",
                    "ikev2IDCertificate", ikeV2Cert));
            }
        }
    }
}
