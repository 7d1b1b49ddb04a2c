/*
 * Validates remote-access VPN connection profiles on create and update, and re-checks a profile
 * when an entity it references changes. Create and update both run checkFields, which calls a
 * fixed sequence of checks; each check appends MessageData violations to one shared list instead
 * of throwing, and the caller receives that list, where an empty list means the profile passed.
 * The checks cover the name, the count and content of the IPv4 and IPv6 address pools, the
 * authentication method against the primary, secondary and accounting identity sources, and
 * certificate username settings. Pool content checks are delegated to the RaVpn validator obtained
 * from the injected factory. One check requires that, when the first stored RaVpn has its NAT
 * exemption rule enabled, some address pool exists across this profile, the stored profiles and
 * the stored group policies.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptionProtocol;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.SAMLServer;
import com.cisco.ngfw.onbox.models.vpn.VpnConnectionProfileBase;
import com.cisco.ngfw.onbox.models.vpn.ravpn.CertificateUserNameSettings;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.CertificateField;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.ClientAuthMethod;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile.PasswordType;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.SecondaryAuthenticationSettings;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the three autowired collaborators below are injected;
 * configurationEntityRepository and resolveReferencedEntity, used further down, are not declared
 * here and so come from the ConfigEntityValidator base class.
 */
@Component
public class RaVpnConnectionProfileValidator extends ConfigEntityValidator<RaVpnConnectionProfile> {

    private static final Logger logger =  LoggerFactory.getLogger(RaVpnConnectionProfileValidator.class);

    /**
     * Relationship names compared with relName in validateDependentChange;
     * AUTHENTICATION_IDENTITY_SOURCE is also the location attached to realm encryption violations.
     */
    private static final String AUTHENTICATION_IDENTITY_SOURCE = "AUTHENTICATION_IDENTITY_SOURCE";
    /**
     * Field name reported as the location when a RADIUS server group contains duplicate hosts.
     */
    private static final String RADIUS_IDENTITY_SOURCES_FIELD_NAME = "radiusIdentitySources";
    private static final String IPV_4_LOCAL_ADDRESS_POOL = "IPV_4_LOCAL_ADDRESS_POOL";

    /**
     * Used only in checkAddressPools, to fetch the RaVpn validator so its pool checks run on this
     * profile's pools.
     */
    @Autowired
    protected NGFWValidatorFactory ngfwValidatorFactory;

    @Autowired
    private CommonRules commonRules;

    /**
     * Used by checkVpnGatewaySettings to read the stored RaVpn entities and their gateway
     * settings.
     */
    @Autowired
    private ConfigurationEntityService configurationEntityService;

    /**
     * A fresh list on every call; all violations found by checkFields are collected, none stops
     * the others.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, RaVpnConnectionProfile entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Update runs exactly the same checks as create; the action only changes the uuid passed to
     * the duplicate-name check.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, RaVpnConnectionProfile entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Called when a related entity changes; relName picks the rule to re-run, and an unknown name
     * or a target of the wrong type returns an empty list.
     */
    @Override
    protected List<MessageData> validateDependentChange(RaVpnConnectionProfile entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        if (AUTHENTICATION_IDENTITY_SOURCE.equals(relName)) {
            // Only the target's type is tested here; the rule itself reads the authentication
            // source from the profile, not from target.
            if (target instanceof IdentitySourceBase) {
                IdentitySourceBase authenticationIdentitySource = (IdentitySourceBase) target;
                validateAuthenticationIdentitySource(entity, constraintViolations, context, relName);
            }
        } else if (IPV_4_LOCAL_ADDRESS_POOL.equals(relName)) {
            if (target instanceof NetworkObject) {
                NetworkObject netObj = (NetworkObject) target;
                // Only NETWORK and RANGE subtypes are accepted as an IPv4 pool; any other subtype
                // adds one violation that carries the profile name as its argument.
                if (NetworkObjectType.NETWORK != netObj.getSubType() && NetworkObjectType.RANGE != netObj.getSubType()) {
                    MessageData violation =new MessageData("VAL.UnsupportedNetworkObjectTypeForVpn",
                            relName, netObj, new String[]{ entity.getName() } );
                    constraintViolations.add(violation);
                }
            }
        } else if (relName == null || relName.trim().isEmpty()) {
            if (target instanceof IdentitySourceBase) {
                IdentitySourceBase authenticationIdentitySource = (IdentitySourceBase) target;
                validateAuthenticationIdentitySource(entity, constraintViolations, context, relName);
            }
        }

        return constraintViolations;
    }

    /**
     * checkNameField must stay first: it runs on the still-empty list, so its isEmpty test
     * reflects only the reserved-keyword result. Later checks never return early, so one call can
     * report several unrelated violations.
     */
    private void checkFields(ActionType action, RaVpnConnectionProfile entity, List<MessageData> constraintViolations,
                             ValidationContext context) {
        checkNameField(action, entity, constraintViolations, context);
        checkAddressPoolsMaxCount(action, entity, constraintViolations, context);
        checkAddressPools(action, entity, constraintViolations, context);
        checkAAAAuthMode(action, entity, constraintViolations, context);
        checkCertUserNameSettings(action, entity, constraintViolations, context);
        checkSecondaryAuthSettings(action, entity, constraintViolations, context);
        // An empty relName is passed because this run is not triggered by a related entity.
        validateAuthenticationIdentitySource(entity, constraintViolations, context, "");
        checkVpnGatewaySettings(action, entity, constraintViolations, context);
        validateSpecialIdentityRealm(entity, constraintViolations, context);
    }

    private void checkNameField(ActionType action, RaVpnConnectionProfile entity, List<MessageData> constraintViolations,
                                ValidationContext context) {
        // The duplicate-name lookup runs only if the reserved-keyword check added nothing, so a
        // reserved name is never also reported as a duplicate.
        commonRules.checkNameUseReservedKeyWord(entity, "name", entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            // Names are compared across VpnConnectionProfileBase; an empty uuid is passed on
            // create and the profile's own uuid on any other action.
            constraintViolations.addAll(
                    commonRules.checkForDuplicateName(VpnConnectionProfileBase.class, entity.getName(),
                            action == ActionType.CREATE ? "" : entity.getUuid(), context, "name", entity));
        }
    }

    /**
     * Reads all RaVpn entities and uses the first one; with none stored, the freshly constructed
     * RaVpn is used instead. An NGFWApplicationException from the lookup is only logged, so a
     * failed lookup adds no violation.
     */
    private void checkVpnGatewaySettings(ActionType action, RaVpnConnectionProfile entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        ServiceParam param = new ServiceParam();
        try {
            EntityList<RaVpn> raVpnEntities = configurationEntityService.getAll(RaVpn.class, param);
            RaVpn raVpn = new RaVpn();
            if (raVpnEntities != null && raVpnEntities.getCount() > 0) {
                List<RaVpn> RaVpnList = raVpnEntities.getEntities();
                raVpn = RaVpnList.get(0);
            }
            // vpnGateway settings shall be set
            VpnGatewaySettings gatewaySettings = raVpn.getVpnGatewaySettings();
            if (gatewaySettings != null) {
                // NAT exempt shall be enabled
                boolean isNatExemptEnable = gatewaySettings.getExemptNatRule();
                // The address-pool requirement applies only when the gateway settings enable the
                // exempt NAT rule.
                if (isNatExemptEnable) {
                    validateEmptyAddressPoolForNatExemptEnable(entity, constraintViolations, context);
                }
            }
        } catch (NGFWApplicationException e) {
            logger.error("Validation failed in checkVpnGatewaySettings : {}", e.getMessage());
        }
    }

    /**
     * Unions the IPv4 and IPv6 pools of this entity, of every stored profile and of every stored
     * group policy into two sorted sets, and adds one violation only when both sets end up empty.
     * Example: this entity has no pools but a stored profile has one IPv4 pool, so the IPv4 set
     * has one element and nothing is added.
     */
    public void validateEmptyAddressPoolForNatExemptEnable(RaVpnConnectionProfile entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        SortedSet<NetworkObject> ipv4LocalAddressPoolSet = new TreeSet<>();
        SortedSet<NetworkObject> ipv6LocalAddressPoolSet = new TreeSet<>();
        // Query parameter for both repository reads: an empty user name and one level of
        // referenced entities.
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);

        if (entity.getIpv4LocalAddressPool() != null && !entity.getIpv4LocalAddressPool().isEmpty()) {
            ipv4LocalAddressPoolSet.addAll(entity.getIpv4LocalAddressPool());
        }

        if (entity.getIpv6LocalAddressPool() != null && !entity.getIpv6LocalAddressPool().isEmpty()) {
            ipv6LocalAddressPoolSet.addAll(entity.getIpv6LocalAddressPool());
        }

        // Group policies are read only inside this block, so when no profile is stored their pools
        // are never collected. Example: no stored profiles, one group policy with a pool and no
        // pools on this entity still yields the violation.
        EntityList<RaVpnConnectionProfile> connectionProfileEntityList = configurationEntityRepository
                .getAll(RaVpnConnectionProfile.class, (RepositoryParam) contextParam);
        if (connectionProfileEntityList != null && connectionProfileEntityList.getCount() > 0) {
            Collection<RaVpnConnectionProfile> profiles = connectionProfileEntityList.getEntities();
            if (profiles != null && !profiles.isEmpty()) {
                for (RaVpnConnectionProfile profile : profiles) {
                    if (profile.getIpv4LocalAddressPool() != null && !profile.getIpv4LocalAddressPool().isEmpty()) {
                        ipv4LocalAddressPoolSet.addAll(profile.getIpv4LocalAddressPool());
                    }
                    if (profile.getIpv6LocalAddressPool() != null && !profile.getIpv6LocalAddressPool().isEmpty()) {
                        ipv6LocalAddressPoolSet.addAll(profile.getIpv6LocalAddressPool());
                    }
                }

                EntityList<RaVpnGroupPolicy> groupPolicyEntityList = configurationEntityRepository
                        .getAll(RaVpnGroupPolicy.class, (RepositoryParam) contextParam);
                if (groupPolicyEntityList != null && groupPolicyEntityList.getCount() > 0) {
                    Collection<RaVpnGroupPolicy> groupPolicies = groupPolicyEntityList.getEntities();
                    if (groupPolicies != null && !groupPolicies.isEmpty()) {
                        for (RaVpnGroupPolicy groupPolicy : groupPolicies) {
                            if (groupPolicy.getIpv4LocalAddressPool() != null
                                    && !groupPolicy.getIpv4LocalAddressPool().isEmpty()) {
                                ipv4LocalAddressPoolSet.addAll(groupPolicy.getIpv4LocalAddressPool());
                            }
                            if (groupPolicy.getIpv6LocalAddressPool() != null
                                    && !groupPolicy.getIpv6LocalAddressPool().isEmpty()) {
                                ipv6LocalAddressPoolSet.addAll(groupPolicy.getIpv6LocalAddressPool());
                            }
                        }
                    }
                }

            }
        }

        // Both families must be empty; a single IPv6 pool anywhere is enough to pass.
        if (ipv4LocalAddressPoolSet.isEmpty() && ipv6LocalAddressPoolSet.isEmpty()) {
            MessageData violationData = new MessageData("VAL.emptyAddressPoolForNatEnabled", entity,
                    new String[] {});
            constraintViolations.add(violationData);
        }
    }

    /**
     * Rejects a fixed identity source uuid as either the primary or the secondary authentication
     * source; when both match, two identical violations are added.
     */
    private void validateSpecialIdentityRealm(RaVpnConnectionProfile entity, List<MessageData> constraintViolations,
            ValidationContext context) {

        if (entity != null && entity.getAuthenticationIdentitySource() != null) {
            String authIdentyId = entity.getAuthenticationIdentitySource().getUuid();
            // Compared by uuid only, so the type of the source does not matter.
            if (authIdentyId != null && authIdentyId.equals("f0550b71-0175-40fb-a34f-cbc7655b6fb5")) {
                MessageData violationData = new MessageData("VAL.RaVpnSpecialIdentityNotAllowed", entity,
                        new String[] {});
                constraintViolations.add(violationData);
            }
        }

        if (entity != null && entity.getSecondaryAuthenticationSettings() != null) {
            if (entity.getSecondaryAuthenticationSettings().getAuthenticationIdentitySource() != null) {
                String authIdentyId = entity.getSecondaryAuthenticationSettings().getAuthenticationIdentitySource().getUuid();
                if (authIdentyId != null && authIdentyId.equals("f0550b71-0175-40fb-a34f-cbc7655b6fb5")) {
                    MessageData violationData = new MessageData("VAL.RaVpnSpecialIdentityNotAllowed", entity,
                            new String[] {});
                    constraintViolations.add(violationData);
                }
            }
        }
    }

    /**
     * Runs only when secondary settings exist; the rules below are independent, so one profile can
     * collect several of these violations at once.
     */
    private void checkSecondaryAuthSettings(ActionType action, RaVpnConnectionProfile entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        // If authentication method is CLIENT_CERTIFICATE then AAA server cannot be a secondary server.
        SecondaryAuthenticationSettings secondaryAuthenticationSettings = entity.getSecondaryAuthenticationSettings();
        if (secondaryAuthenticationSettings != null) {
            if (secondaryAuthenticationSettings.getAuthenticationIdentitySource() != null) {
                // A secondary source combined with certificate-only authentication is rejected.
                if (entity.getAuthMethod() == ClientAuthMethod.CLIENT_CERTIFICATE) {
                    MessageData violationData = new MessageData("VAL.RaVpnSecAuthNotValidOnCertOnly",
                            new String[] { "secondaryAuthenticationSettings" });
                    constraintViolations.add(violationData);
                }
            }
            // SAML auth method does not support fallback server or secondary server
            if (entity.getAuthMethod() == ClientAuthMethod.SAML
                    && secondaryAuthenticationSettings.getAuthenticationIdentitySource() != null) {
                MessageData violation = new MessageData("VAL.RaVpnConnectionProfileSAMLNoFallbackOrSecondary",
                        new String[] {});
                constraintViolations.add(violation);
            }
            // SAML server cannot be secondary source
            if (secondaryAuthenticationSettings.getAuthenticationIdentitySource() instanceof SAMLServer) {
                MessageData violation = new MessageData("VAL.RaVpnConnectionProfileSAMLSecondarySource",
                        new String[] {});
                constraintViolations.add(violation);
            }
            // Check validity of secondary authentication settings
            CertificateUserNameSettings certificateUsernameSettings = secondaryAuthenticationSettings
                    .getCertificateUsernameSettings();
            // Applies the same two certificate checks used for the primary settings, under the
            // secondaryAuthenticationSettings location; the prefill rule is judged against the
            // profile's own auth method.
            if (certificateUsernameSettings != null) {
                checkCertuserNameSettings(constraintViolations, "secondaryAuthenticationSettings",
                        certificateUsernameSettings);
                checkPrefill(entity.getAuthMethod(), certificateUsernameSettings, constraintViolations);
            }
            // Check if password type and common password is set correctly
            PasswordType passwordType = secondaryAuthenticationSettings.getPasswordType();
            // COMMON_PASSWORD requires a common password to be set; any other password type with a
            // common password present adds nothing.
            if (passwordType != null) {
                if (passwordType == PasswordType.COMMON_PASSWORD
                        && secondaryAuthenticationSettings.getCommonPassword() == null) {
                    MessageData violationData = new MessageData("VAL.RaVpnSecAuthCommPwdNotSpecified",
                            new String[] { "commonPassword" });
                    constraintViolations.add(violationData);
                } else if (passwordType != PasswordType.COMMON_PASSWORD
                        && secondaryAuthenticationSettings.getCommonPassword() != null) {
                    // Ignore the common password field.
                }
            } else if (certificateUsernameSettings == null
                    || !certificateUsernameSettings.getPrefillUsernameFromCertificate()) {
                MessageData violationData = new MessageData(
                        "VAL.RaVpnSecAuthPrefillPasswdBothNotSpecified", new String[] { "passwordType" });
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Primary certificate settings may be null; each helper checks for null itself.
     */
    private void checkCertUserNameSettings(ActionType action, RaVpnConnectionProfile entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        CertificateUserNameSettings certificateUsernameSettings = entity.getCertificateUsernameSettings();
        checkCertuserNameSettings(constraintViolations, "certificateUsernameSettings",
                certificateUsernameSettings);
        checkPrefill(entity.getAuthMethod(), certificateUsernameSettings, constraintViolations);
    }

    /**
     * Reports one violation when both username fields are set to the same CertificateField value;
     * if either is null, nothing is reported.
     */
    private void checkCertuserNameSettings(List<MessageData> constraintViolations, String location,
            CertificateUserNameSettings certificateUsernameSettings) {
        if (certificateUsernameSettings != null) {
            CertificateField usernamePrimaryField = certificateUsernameSettings.getUsernamePrimaryField();
            CertificateField usernameSecondaryField = certificateUsernameSettings.getUsernameSecondaryField();
            if (usernamePrimaryField != null && usernameSecondaryField != null
                    && usernamePrimaryField == usernameSecondaryField) {
                MessageData violationData = new MessageData("VAL.RaVpnPriSecUsernameSame", location,
                        certificateUsernameSettings);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Two rules: prefilling the username needs CLIENT_CERTIFICATE_AND_AAA, and disabling edit of
     * the prefilled username needs prefill to be on.
     */
    private void checkPrefill(ClientAuthMethod authMethod, CertificateUserNameSettings certificateUsernameSettings,
            List<MessageData> constraintViolations) {
        if (certificateUsernameSettings != null) {
            // Boolean.TRUE.equals lets a null prefill flag count as false here.
            if (Boolean.TRUE.equals(certificateUsernameSettings.getPrefillUsernameFromCertificate())
                    && authMethod != ClientAuthMethod.CLIENT_CERTIFICATE_AND_AAA) {
                MessageData violationData = new MessageData(
                        "VAL.AnyConnAuthMethodMustBeAAAAndClientCertificate",
                        new String[] { ClientAuthMethod.CLIENT_CERTIFICATE_AND_AAA.name() });
                constraintViolations.add(violationData);
            }

            // Example: disablePrefilledUsernameEdit true with prefill false reports the
            // disablePrefilledUsernameEdit field.
            if (certificateUsernameSettings.getDisablePrefilledUsernameEdit()
                    && !certificateUsernameSettings.getPrefillUsernameFromCertificate()) {
                constraintViolations
                        .add(new MessageData(
                                "VAL.AnyConnPrefillUsernameFromCertificateNotEnabled",
                                new String[] { "disablePrefilledUsernameEdit" }));
            }
        }
    }

    /**
     * Checks that AAA-based methods have a primary authentication source and that any accounting
     * source is a RADIUS server group.
     */
    private void checkAAAAuthMode(ActionType action, RaVpnConnectionProfile entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        ClientAuthMethod authMethod = entity.getAuthMethod();
        // For AAA and CLIENT_CERTIFICATE_AND_AAA Authentication method, user shall configure an Authentication server.
        if ((authMethod == ClientAuthMethod.AAA || authMethod == ClientAuthMethod.CLIENT_CERTIFICATE_AND_AAA)
                && entity.getAuthenticationIdentitySource() == null) {
            MessageData violationData = new MessageData("VAL.RaVpnConnProfAuthentictaionServerNotSpecified",
                    "authenticationIdentitySource", entity);
            constraintViolations.add(violationData);
        }

        IdentitySourceBase accountingIdentitySource = entity.getAccountingIdentitySource();
        // Any accounting source other than a RadiusIdentitySourceGroup is rejected; a null
        // accounting source is allowed.
        if (accountingIdentitySource != null && !(accountingIdentitySource instanceof RadiusIdentitySourceGroup)) {
            MessageData violationData = new MessageData("VAL.RaVpnConnProfOnlyRadiusSupported",
                    "accountingIdentitySource", entity);
            constraintViolations.add(violationData);
        }

    }

    /**
     * Limits each address family to six pools and checks the two families separately. Example:
     * seven IPv4 pools and seven IPv6 pools add two violations, while six of each add none.
     */
    private void checkAddressPoolsMaxCount(ActionType action, RaVpnConnectionProfile entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        final int MAX_ADDRESS_POOLS = 6;

        SortedSet<NetworkObject> ipv4LocalAddressPool = entity.getIpv4LocalAddressPool();
        if (ipv4LocalAddressPool != null && ipv4LocalAddressPool.size() > MAX_ADDRESS_POOLS) {
            MessageData violationData = new MessageData("VAL.RaVpnMaxNumberAddressPoolVal",
                    "ipv4LocalAddressPool", entity);
            constraintViolations.add(violationData);
        }

        SortedSet<NetworkObject> ipv6LocalAddressPool = entity.getIpv6LocalAddressPool();
        if (ipv6LocalAddressPool != null && ipv6LocalAddressPool.size() > MAX_ADDRESS_POOLS) {
            MessageData violationData = new MessageData("VAL.RaVpnMaxNumberAddressPoolVal",
                    "ipv6LocalAddressPool", entity);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Runs only when the factory returns a RaVpnValidator. A null pool is replaced by an empty
     * TreeSet; a non-null pool is passed as the entity's own set.
     */
    private void checkAddressPools(ActionType action, RaVpnConnectionProfile connProfile,
            List<MessageData> constraintViolations, ValidationContext context) {
        // reuse the IPv4, IPv6 and interface address pool checks from RaVpnValidator on this profile's pools
        ConfigEntityValidator<RaVpn> validator = (ConfigEntityValidator<RaVpn>) ngfwValidatorFactory
                .validatorFor(RaVpn.class);

        if (validator != null && validator instanceof RaVpnValidator && connProfile != null) {
            // get ipV4LocalAddressPoolSet from ravpnProfile object
            SortedSet<NetworkObject> ipv4LocalAddressPoolSet = new TreeSet<>();
            if (connProfile.getIpv4LocalAddressPool() != null) {
                ipv4LocalAddressPoolSet = connProfile.getIpv4LocalAddressPool();
            }
            // get ipv6LocalAddressPoolSet from ravpnProfile object
            SortedSet<NetworkObject> ipv6LocalAddressPoolSet = new TreeSet<>();
            if (connProfile.getIpv6LocalAddressPool() != null) {
                ipv6LocalAddressPoolSet = connProfile.getIpv6LocalAddressPool();
            }
            RaVpnValidator raVpnValidator = (RaVpnValidator) validator;
            raVpnValidator.validateIpv4Pools(ipv4LocalAddressPoolSet, constraintViolations, context,
                    "ipv4LocalAddressPool");
            raVpnValidator.validateIpv6Pools(ipv6LocalAddressPoolSet, constraintViolations, context,
                    "ipv6LocalAddressPool");
            // Applies the interface address checks of RaVpnValidator to both families together.
            raVpnValidator.validateAllInterfaceIPAddrPool(ipv4LocalAddressPoolSet, ipv6LocalAddressPoolSet,
                    constraintViolations, context);
            // validate overlap of this profile's pools
            raVpnValidator.validateIPAddressPoolOverlap(ipv4LocalAddressPoolSet, ipv6LocalAddressPoolSet,
                    connProfile, constraintViolations, context, false);
        }
    }

    /**
     * Returns true when another profile, told apart by uuid, also uses a SAMLServer with an equal
     * issuer URL. Example: profiles A and B both point to servers with the same issuer URL, so
     * validating A finds B. Any source that is not a SAMLServer returns false at once.
     */
    private boolean isSAMLServerDuplicate(RaVpnConnectionProfile entity, ValidationContext context) {
        IdentitySourceBase identitySourceBase = entity.getAuthenticationIdentitySource();
        if (!(identitySourceBase instanceof SAMLServer)) {
            return false;
        }
        SAMLServer samlServer = (SAMLServer) identitySourceBase;
        Collection<RaVpnConnectionProfile> profiles = context.getAll(RaVpnConnectionProfile.class, context.getParam());
        // Drops every profile with this entity's uuid, so the profile never counts as its own
        // duplicate.
        profiles.removeIf(profile -> profile.getUuid().equals(entity.getUuid()));
        Optional<RaVpnConnectionProfile> duplicate = profiles.stream()
                .filter(profile ->
                        profile.getAuthenticationIdentitySource() instanceof SAMLServer &&
                                samlServer.getSamlIssuerURL().equals(((SAMLServer)profile.getAuthenticationIdentitySource()).getSamlIssuerURL())
                )
                .findFirst();
        return duplicate.isPresent();
    }

    /**
     * Checks the primary authentication source against the method: SAML method and SAML source
     * must appear together, a SAML issuer may be used by only one profile, realm directories need
     * a supported encryption protocol, RADIUS groups must not repeat a host, and SAML allows no
     * fallback source.
     */
    private void validateAuthenticationIdentitySource(RaVpnConnectionProfile entity,
            List<MessageData> constraintViolations, ValidationContext context, String relName) {
        IdentitySourceBase authenticationIdentitySource = entity.getAuthenticationIdentitySource();
        // Example: SAML method with a null source or a RADIUS group adds this violation.
        if (entity.getAuthMethod() == ClientAuthMethod.SAML && !(authenticationIdentitySource instanceof SAMLServer)) {
            MessageData violation = new MessageData("VAL.RaVpnConnectionProfileSAMLTypeNeedsSAMLSource",
                    new String[] {});
            constraintViolations.add(violation);
        }
        if (authenticationIdentitySource instanceof SAMLServer) {
            if (entity.getAuthMethod() != ClientAuthMethod.SAML) {
                MessageData violation = new MessageData("VAL.RaVpnConnectionProfileSAMLSourceNeedsSAMLType",
                        new String[] {});
                constraintViolations.add(violation);
            }
            if (isSAMLServerDuplicate(entity, context)) {
                MessageData violation = new MessageData("VAL.RaVpnConnectionProfileSAMLDuplicate",
                        new String[] { entity.getName() });
                constraintViolations.add(violation);
            }
        }
        if (authenticationIdentitySource instanceof IdentityRealmBase) {
            String location = AUTHENTICATION_IDENTITY_SOURCE;
            // The realm is loaded through resolveReferencedEntity, and the directory
            // configurations and name are read from the result.
            authenticationIdentitySource = resolveReferencedEntity(IdentitySourceBase.class, authenticationIdentitySource, context);
            List<DirectoryConfiguration> directoryConfigurations = ((IdentityRealmBase) authenticationIdentitySource).getDirectoryConfigurations();
            // One violation per offending directory configuration: null protocol and STARTTLS each
            // have their own message. Example: two configurations without a protocol add two
            // violations.
            for (DirectoryConfiguration directoryConfig : directoryConfigurations) {
                EncryptionProtocol protocol = directoryConfig.getEncryptionProtocol();
                if (protocol == null) {
                    MessageData violation = new MessageData("VAL.AnyConnNullRealmEncryptionType", location,
                            authenticationIdentitySource, new String[] { authenticationIdentitySource.getName() });
                    constraintViolations.add(violation);
                } else if (EncryptionProtocol.STARTTLS.equals(protocol)) {
                    MessageData violation = new MessageData("VAL.AnyConnRealmEncryptionTypeNotSupported",
                            location, authenticationIdentitySource,
                            new String[] { authenticationIdentitySource.getName() });
                    constraintViolations.add(violation);
                }
            }
        } else if (authenticationIdentitySource instanceof RadiusIdentitySourceGroup) {
            // if the Authentication Source is RADIUS Server Group, check if there are duplicate RADIUS Server Hosts in it
            authenticationIdentitySource = resolveReferencedEntity(IdentitySourceBase.class, authenticationIdentitySource, context);
            // get all the RADIUS sources in a Group
            List<RadiusIdentitySource> radiusIdentitySources = ((RadiusIdentitySourceGroup) authenticationIdentitySource).getRadiusIdentitySources();
            // hostSet records hosts already seen; a failed add marks a repeat. Example: hosts a,
            // b, a, a give {a} as duplicates, so one violation is added, listing [a].
            Set<String> hostSet = new HashSet<>();
            Set<String> duplicateHostSet = new HashSet<>();
            // iterate over all radius auth server sources and look for duplicate server hosts
            for (RadiusIdentitySource radiusIdentitySource : radiusIdentitySources) {
                if(!hostSet.add(radiusIdentitySource.getHost())) {
                    duplicateHostSet.add(radiusIdentitySource.getHost());
                }
            }
            // A single violation names the group and lists all repeated hosts together.
            if(duplicateHostSet.size() != 0) {
                MessageData violation = new MessageData("VAL.DuplicateAnyConnNoRealmServerHosts", RADIUS_IDENTITY_SOURCES_FIELD_NAME,
                                authenticationIdentitySource, new String[] { authenticationIdentitySource.getName(), duplicateHostSet.toString() });
                constraintViolations.add(violation);
            }
        } else if (authenticationIdentitySource instanceof SAMLServer) {
            // A SAML primary source does not accept a fallback local source; this uses the same
            // message key as the secondary-source case in checkSecondaryAuthSettings.
            if (entity.getFallbackLocalIdentitySource() != null) {
                MessageData violation = new MessageData(
                        "VAL.RaVpnConnectionProfileSAMLNoFallbackOrSecondary", new String[] {});
                constraintViolations.add(violation);
            }
        }
    }
}
