/*
 * Validates an AnyConnect VPN profile on create, on update, and when an entity it references
 * changes. Every check appends MessageData entries to one list that the calling hook creates and
 * returns, so a single call can report many problems and an empty list means no violation was
 * found. On create, a singleton check runs before the ordered field checks in checkFields. Because
 * checkNameField skips its duplicate-name lookup once the list is non-empty, earlier entries in
 * that shared list change what later checks do. On a dependent change, validateReferences uses the
 * relationship name to choose which reference checks run, and locationOrNull decides whether each
 * message points at a field.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.constraintvalidators.IPValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptionProtocol;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.VpnConnectionProfileBase;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Overrides three hooks of ConfigEntityValidator and reports problems as MessageData entries
 * instead of throwing. Referenced entities are loaded through the ValidationContext with
 * resolveReferencedEntity, getAll or getObjectByUuid.
 */
@Component
public class AnyConnectProfileValidator extends ConfigEntityValidator<AnyConnectProfile> {

    /**
     * Serves both as a message location and as a relationship name that validateReferences matches
     * against relName.
     */
    private static final String IPV_4_ADDRESS_POOL_LOCATION = "IPV4_LOCAL_ADDRESS_POOL";

    private static final String IPV_6_ADDRESS_POOL_LOCATION = "IPV6_LOCAL_ADDRESS_POOL";

    /**
     * Used only as the location of the DNS messages, whatever the relName.
     */
    private static final String DNS_LOCATION = "DNS_SERVERS";

    private static final String INSIDE_INTERFACES_LOCATION = "INSIDE_INTERFACES";

    /**
     * Also the relationship name that re-runs both pool checks and the nested-group check in
     * validateReferences.
     */
    private static final String INSIDE_NETWORKS_LOCATION = "INSIDE_NETWORKS";

    /**
     * Also the relationship name for outside-interface changes and the location of every
     * outside-interface message from checkFields.
     */
    private static final String OUTSIDE_INTERFACE = "OUTSIDE_INTERFACE";

    /**
     * Also the relationship name that re-runs validateInsideInterfaces, and the location of the
     * NAT-exemption inside-interface message.
     */
    private static final String INSIDE_INTERFACES = "INSIDE_INTERFACES";

    /**
     * Relationship name for changes to the authentication identity source. It is also the location
     * used by the realm and fallback-source messages during a full validation.
     */
    private static final String REALM_SERVER = "REALM_SERVER";

    private static final String LOCAL_REALM = "LOCAL_REALM";

    /**
     * Kept as a String and turned into a BigInteger in isAddressPoolTooBig, so the address count
     * is compared without overflow even for IPv6 ranges.
     */
    private static final String MAX_POOL_SIZE = "16384";

    /**
     * Relationship name that re-runs validateServerCertificate, and that method's location on a
     * full validation.
     */
    private static final String SERVER_CERTIFICATE = "SERVER_CERTIFICATE";

    /**
     * Set on its message through setLocation, so it is present whatever relName is.
     */
    private static final String AUTHENTICATION_IDENTITY_SOURCE = "AUTHENTICATION_IDENTITY_SOURCE";

    private static Logger logger = LoggerFactory.getLogger(AnyConnectProfileValidator.class);

    /**
     * Supplies the reserved-keyword and duplicate-name checks used by checkNameField.
     */
    private CommonRules commonRules;

    /**
     * The CommonRules dependency is supplied through the constructor when Spring builds this
     * component.
     */
    @Autowired
    public AnyConnectProfileValidator(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    /**
     * The list is built fresh on each call and returned as is. Callers read an empty list as a
     * valid create.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, AnyConnectProfile entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        // A create is rejected when any AnyConnect profile already exists, and this check runs
        // before the field checks.
        checkSingleton(entity, constraintViolations, context);
        // checkFields receives the list that may already hold the singleton violation, and that
        // entry makes checkNameField skip its duplicate-name lookup.
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }


    /**
     * Runs the same field checks as create without checkSingleton, so here the duplicate-name
     * lookup is skipped only when the reserved-keyword check has already added something.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, AnyConnectProfile entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        checkFields(action, entity, constraintViolations, context);
        return constraintViolations;
    }


    /**
     * Re-validates only the parts of the profile tied to the changed relationship; see
     * validateReferences.
     */
    @Override
    protected List<MessageData> validateDependentChange(AnyConnectProfile entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Only relName picks which checks run. target and traversalDepth are passed through
        // unchanged.
        validateReferences(entity, target, relName, traversalDepth, constraintViolations, context);
        return constraintViolations;
    }


    /**
     * Reads every AnyConnectProfile in the context. A single existing one is enough to add exactly
     * one violation, however many are found.
     */
    private void checkSingleton(AnyConnectProfile entity, List<MessageData> constraintViolations, ValidationContext context) {
        new RepositoryParam().userName("").numRefLevels(1);
        Collection<AnyConnectProfile> el = context.getAll(AnyConnectProfile.class, new ContextParam());
        // A null collection is treated the same as an empty one, so no violation is added.
        if (el != null && el.size() > 0) {
            // The violation is built with an empty location string and tied to the entity being
            // created.
            MessageData violationData = new MessageData("VAL.AnyConnExcessProfile", "", entity);
            constraintViolations.add(violationData);
        }
    }


    /**
     * Order matters. checkNameField runs first because it only checks for duplicate names while
     * the shared list is still empty. On create, a violation from checkSingleton already
     * suppresses that check.
     */
    private void checkFields(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        checkNameField(action, profile, constraintViolations, context);
        checkAddressPoolFields(action, profile, constraintViolations, context);
        checkBooleanFlags(action, profile, constraintViolations, context);
        // Each of the three outside-interface checks looks up interfaces by uuid, so a reference
        // and its resolved entity compare equal.
        checkOutsideInterfaceInBvi(action, profile, constraintViolations, context);
        checkOutsideInterfaceInInsideList(action, profile, constraintViolations, context);
        checkOutsideInterfaceInDIMA(action, profile, constraintViolations, context);
        checkDnsServers(action, profile, constraintViolations, context);
        checkServerCACertificate(action, profile, constraintViolations, context);
        checkPrefillUserNameField(action, profile, constraintViolations, context);
        checkRealmField(action, profile, constraintViolations, context);
        checkAuthenticationIdentitySource(action, profile, constraintViolations, context);
    }


    /**
     * A null source counts as supported here. Its absence is reported by checkRealmField instead,
     * so the getClass call in the caller only ever sees a non-null source.
     */
    private boolean isAuthenticationIdentitySourceSupported(IdentitySourceBase identitySource) {
        if (identitySource == null) {
            return true;
        }
        // instanceof also accepts subclasses of the three listed types. Any other
        // IdentitySourceBase subtype fails, and its simple class name becomes the message
        // argument.
        return (identitySource instanceof IdentityRealmBase)
                || (identitySource instanceof LocalIdentitySource)
                || (identitySource instanceof RadiusIdentitySourceGroup);
    }


    private void checkAuthenticationIdentitySource(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        if (!isAuthenticationIdentitySourceSupported(profile.getAuthenticationIdentitySource())) {
            MessageData violationData = new MessageData("VAL.AnyConnAuthenticationIdentitySourceNotSupported",
                    new String[]{profile.getAuthenticationIdentitySource().getClass().getSimpleName()});
            violationData.setLocation(AUTHENTICATION_IDENTITY_SOURCE);
            constraintViolations.add(violationData);
        }
    }


    /**
     * Only reports a missing source. The type of a present source is checked by
     * checkAuthenticationIdentitySource.
     */
    private void checkRealmField(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        // CLIENT_CERTIFICATE is the only auth method that may leave the authentication identity
        // source unset.
        if (profile.getAuthMethod() != AnyConnectProfile.ClientAuthMethod.CLIENT_CERTIFICATE &&
                profile.getAuthenticationIdentitySource() == null) {
            // No location is set, so the message is not tied to a field.
            MessageData violationData = new MessageData("VAL.AnyConnNoRealmServer", new String[0]);
            constraintViolations.add(violationData);
        }
    }


    private void checkPrefillUserNameField(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        // Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(profile.getPrefillUsernameFromCertificate()) && profile.getAuthMethod() !=  AnyConnectProfile.ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE){
            // The required method's enum name is passed as the message argument.
            MessageData violationData = new MessageData("VAL.AnyConnAuthMethodMustBeAAAAndClientCertificate", new String[]{AnyConnectProfile.ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE.name()});
            constraintViolations.add(violationData);
        }
        // The two rules are independent. For example, prefill true with method CLIENT_CERTIFICATE
        // and disable-edit true adds only the first violation, while prefill false with
        // disable-edit true adds only the second.
        if (isTrue(profile.getDisablePrefilledUsernameEdit()) && !isTrue(profile.getPrefillUsernameFromCertificate())){
            constraintViolations.add(new MessageData("VAL.AnyConnPrefillUsernameFromCertificateNotEnabled", new String[0]));
        }

    }


    /**
     * Runs only from validateReferences, on a full validation or when the SERVER_CERTIFICATE
     * relationship changes. checkFields never calls it.
     */
    private void validateServerCertificate(AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context, String relName) {
        InternalCertificate internalCertificate = profile.getServerCertificate();
        // The profile's reference is resolved first so that its uuid can be used for the reload
        // below.
        internalCertificate = resolveReferencedEntity(InternalCertificate.class, internalCertificate, context);

        // The certificate is reloaded by uuid with two reference levels before its common names
        // are read.
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(2);
        internalCertificate = context.getObjectByUuid(InternalCertificate.class, internalCertificate.getUuid(), contextParam);
        // On a named relationship change the location is null, so the message is not tied to the
        // field.
        String location = locationOrNull(relName, SERVER_CERTIFICATE);
        // isBlank fails null, empty and whitespace-only names. Issuer and subject are tested
        // separately, so one certificate can give two violations.
        if (StringUtils.isBlank(internalCertificate.getIssuerCommonName())) {
            MessageData violationData = new MessageData("VAL.AnyConnServerCertNeedsIssuerCommonName", location, profile, new String[]{internalCertificate.getName()});
            constraintViolations.add(violationData);
        }
        if (StringUtils.isBlank(internalCertificate.getSubjectCommonName())) {
            MessageData violationData = new MessageData("VAL.AnyConnServerCertNeedsSubjectCommonName", location, profile, new String[]{internalCertificate.getName()});
            constraintViolations.add(violationData);
        }

    }


    private void checkServerCACertificate(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {

        // Any auth method that uses client certificates needs at least one client CA certificate.
        // A null set and an empty set are treated alike.
        if (profile.getAuthMethod() == AnyConnectProfile.ClientAuthMethod.AAA_AND_CLIENT_CERTIFICATE ||
                profile.getAuthMethod() == AnyConnectProfile.ClientAuthMethod.CLIENT_CERTIFICATE) {
            // AAA-only profiles never reach this, so their CA list is not checked.
            SortedSet<ExternalCACertificate> externalCACertificates = profile.getClientCACertificates();

            if (externalCACertificates == null || externalCACertificates.size() == 0) {
                MessageData violationData = new MessageData("VAL.AnyConnNoCAServerCert", new String[0]);
                constraintViolations.add(violationData);
                return;
            }
        }
    }


    /**
     * A missing or empty list gives one violation and stops. Otherwise each entry is validated and
     * counted by family.
     */
    private void checkDnsServers(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        List<String> dnsServerList = profile.getDnsServers();
        if (dnsServerList == null || dnsServerList.isEmpty()) {
            MessageData violationData = new MessageData("VAL.AnyConnDnsMissing", DNS_LOCATION, profile);
            constraintViolations.add(violationData);
            return;
        }
        IPValidator ipValidator = new IPValidator();
        // At most two servers per IP family are allowed. Entries that fail address validation are
        // reported and not counted. For example, three IPv4 servers and one IPv6 server give a
        // single IPv4 excess violation.
        int ipv6DnsServers = 0, ipv4DnsServers = 0;
        for (String dnsServer : dnsServerList) {
            // A non-null return means the entry is invalid. Only the raw entry, not the returned
            // text, goes into the message.
            String errorMsg = ipValidator.validateIPAddressField(dnsServer, false, false, false);
            if (errorMsg != null) {
                MessageData violationData = new MessageData("VAL.AnyConnDnsInvalid", DNS_LOCATION, profile, new String[]{dnsServer});
                constraintViolations.add(violationData);
                continue;
            }
            // Parsed only after validation has passed, so unparsable strings never reach
            // IPAddress.
            IPAddress dnsServerIp = new IPAddress(dnsServer);
            // Every valid entry that is not IPv6 is counted as IPv4.
            if (dnsServerIp.isIPV6()) {
                ipv6DnsServers++;
            } else {
                ipv4DnsServers++;
            }
        }
        // The IPv6 excess message is added before the IPv4 one when both families are over the
        // limit.
        if (ipv6DnsServers > 2) {
            MessageData violationData = new MessageData("VAL.AnyConnDnsExcess", DNS_LOCATION, profile, new String[]{"IPv6"});
            constraintViolations.add(violationData);
        }
        if (ipv4DnsServers > 2) {
            MessageData violationData = new MessageData("VAL.AnyConnDnsExcess", DNS_LOCATION, profile, new String[]{"IPv4"});
            constraintViolations.add(violationData);
        }
    }


    private void checkNameField(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        // Writes into the shared list, so a reserved-keyword hit here also suppresses the
        // duplicate check below.
        this.commonRules.checkNameUseReservedKeyWord(profile, "name", profile.getName(), constraintViolations);

        // Runs only if no violation has been recorded yet in this list. That covers the
        // reserved-keyword check above and, on create, the singleton check. An update passes the
        // profile's own uuid so that the profile is not reported as a duplicate of itself.
        if (constraintViolations.isEmpty()) {
            // The duplicate lookup is made against VpnConnectionProfileBase. A create passes an
            // empty uuid, so no existing profile is excluded.
            constraintViolations.addAll(
                    this.commonRules.checkForDuplicateName(
                            VpnConnectionProfileBase.class,
                            profile.getName(),
                            action == ActionType.CREATE ? "" : profile.getUuid(),
                            context,
                            "name",
                            profile));
        }
    }


    private void checkAddressPoolFields(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        // At least one pool, IPv4 or IPv6, must be set. The message is tied to the IPv4 pool
        // field.
        if (profile.getIpv4LocalAddressPool() == null && profile.getIpv6LocalAddressPool() == null) {
            MessageData violationData = new MessageData("VAL.AnyConnNoAddrPools", IPV_4_ADDRESS_POOL_LOCATION, profile);
            constraintViolations.add(violationData);
        }
    }


    /**
     * Each flag is read with isTrue, which is passed the raw Boolean from the profile.
     */
    private void checkBooleanFlags(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        // NAT exemption needs both inside interfaces and inside networks. Each one that is missing
        // is reported separately.
        if (isTrue(profile.getExemptNatRule())) {
            if (profile.getInsideInterfaces() == null || profile.getInsideInterfaces().isEmpty()) {
                MessageData violationData = new MessageData("VAL.AnyConnNatNoInsideIntf", INSIDE_INTERFACES, profile);
                constraintViolations.add(violationData);
            }
            if (profile.getInsideNetworks() == null || profile.getInsideNetworks().isEmpty()) {
                MessageData violationData = new MessageData("VAL.AnyConnNatNoInsideNet", INSIDE_NETWORKS_LOCATION, profile);
                constraintViolations.add(violationData);
            }
        }

        // Split tunneling needs inside networks only. For example, with both flags on and neither
        // list set, the result is three violations: NAT without interfaces, NAT without networks,
        // and split tunnel without networks.
        if (isTrue(profile.getSplitTunnel())) {
            if (profile.getInsideNetworks() == null || profile.getInsideNetworks().isEmpty()) {
                MessageData violationData = new MessageData("VAL.AnyConnSplitTunnelNoInsideNet", INSIDE_NETWORKS_LOCATION, profile);
                constraintViolations.add(violationData);
            }
        }
    }


    /**
     * Stops at the first bridge group member matching the outside interface, so at most one
     * violation is added.
     */
    private void checkOutsideInterfaceInBvi(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        InterfaceBase outsideIntf = profile.getOutsideInterface();
        outsideIntf = resolveReferencedEntity(InterfaceBase.class, outsideIntf, context);

        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);

        // Every bridge group in the context is loaded with one reference level, so each group's
        // selected interfaces can be read.
        Collection<BridgeGroupInterface> bridgeGroupInterfaceList = context.getAll(BridgeGroupInterface.class, contextParam);

        if (bridgeGroupInterfaceList != null && bridgeGroupInterfaceList.size() > 0) {
            for (BridgeGroupInterface bgGroup : bridgeGroupInterfaceList) {
                Collection<InterfaceBase> selectedInterfaces = bgGroup.getSelectedInterfaces();
                if (selectedInterfaces != null && selectedInterfaces.size() > 0) {
                    for (InterfaceBase eachInterface : selectedInterfaces) {
                        // Members are matched by uuid, so an unresolved member reference still
                        // matches the resolved outside interface.
                        if (eachInterface.getUuid().equals(outsideIntf.getUuid())) {
                            // The hardware name of the resolved outside interface is the message
                            // argument.
                            MessageData violationData = new MessageData("VAL.AnyConnACPrfOutsideIntfInBvi", OUTSIDE_INTERFACE, profile, new String[]{outsideIntf.getHardwareName()});
                            constraintViolations.add(violationData);
                            return;
                        }
                    }
                }
            }
        }
    }


    private void checkOutsideInterfaceInInsideList(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        // Returns before the outside interface is resolved, so an empty inside list costs no
        // lookup.
        if (profile.getInsideInterfaces() == null || profile.getInsideInterfaces().isEmpty()) {
            return;
        }
        InterfaceBase outsideIntf = profile.getOutsideInterface();
        outsideIntf = resolveReferencedEntity(InterfaceBase.class, outsideIntf, context);

        // break keeps this to one violation even if the outside interface appears more than once.
        for (InterfaceBase insideIntf : profile.getInsideInterfaces()) {
            // Inside entries are compared by uuid without being resolved, since only their uuid is
            // read.
            if (insideIntf.getUuid().equals(outsideIntf.getUuid())) {
                MessageData violationData = new MessageData("VAL.IntfAddedIsOutside", OUTSIDE_INTERFACE, profile, new String[]{outsideIntf.getHardwareName()});
                constraintViolations.add(violationData);
                break;
            }
        }
    }


    private void checkOutsideInterfaceInDIMA(ActionType action, AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context) {
        // Holds only interfaces from entries that allow HTTPS; see getListOfDIMAInterfaces.
        Collection<AddressableNetworkInterface> interfacesInDIMA = getListOfDIMAInterfaces(context);

        // A violation is added for every matching entry, so an interface listed in several access
        // entries is reported several times.
        for (AddressableNetworkInterface interfaceInDIMA : interfacesInDIMA) {
            // The profile's outside reference is used directly, without resolving, because only
            // its uuid is compared.
            if (interfaceInDIMA.getUuid().equals(profile.getOutsideInterface().getUuid())) {
                MessageData violationData = new MessageData("VAL.AnyConnOutsideIntfInDIMA", OUTSIDE_INTERFACE, profile);
                constraintViolations.add(violationData);
            }
        }
    }


    private void validateReferences(AnyConnectProfile profile, ConfigEntity target, String relName, int traversalDepth, List<MessageData> constraintViolations, ValidationContext context) {

        // Each relationship name re-runs only the checks that depend on it. A blank or null
        // relName runs every check. The fallback local identity source is checked only in that
        // blank-relName branch.
        if (OUTSIDE_INTERFACE.equals(relName)) {
            validateOutsideInterface(profile, target, relName, traversalDepth, constraintViolations, context);
        } else if (IPV_4_ADDRESS_POOL_LOCATION.equals(relName)) {
            validateIpv4LocalAddressPool(profile, constraintViolations, context, relName);
            // A pool change also re-runs the interface-overlap check, which covers both pools and
            // every addressable interface.
            validateAllInterfaceIPAddrPool(profile, constraintViolations, context, relName);
        } else if (IPV_6_ADDRESS_POOL_LOCATION.equals(relName)) {
            validateIpv6LocalAddressPool(profile, constraintViolations, context, relName);
            validateAllInterfaceIPAddrPool(profile, constraintViolations, context, relName);
        } else if (INSIDE_INTERFACES.equals(relName)) {
            validateInsideInterfaces(profile, target, relName, traversalDepth, constraintViolations, context);
        } else if (REALM_SERVER.equals(relName)) {
            // Only the main source is re-checked here. The fallback-source rule is left to a full
            // validation.
            validateAuthenticationIdentitySource(profile, constraintViolations, context, relName);
        } else if (INSIDE_NETWORKS_LOCATION.equals(relName)) {
            // Both pool checks depend on which IP versions the inside networks contain, so a
            // change to the inside networks re-runs them.
            validateIpv4LocalAddressPool(profile, constraintViolations, context, relName);
            validateIpv6LocalAddressPool(profile, constraintViolations, context, relName);
            validateNestedNetworkGroups(profile, constraintViolations, context);
        } else if (SERVER_CERTIFICATE.equals(relName)) {
            validateServerCertificate(profile, constraintViolations, context, relName);
        } else if (relName == null || relName.trim().isEmpty()) {
            // No relationship given: validate all fields of the profile.
            validateOutsideInterface(profile, target, relName, traversalDepth, constraintViolations, context);
            validateIpv4LocalAddressPool(profile, constraintViolations, context, relName);
            validateIpv6LocalAddressPool(profile, constraintViolations, context, relName);
            validateAllInterfaceIPAddrPool(profile, constraintViolations, context, relName);
            validateInsideInterfaces(profile, target, relName, traversalDepth, constraintViolations, context);
            validateAuthenticationIdentitySource(profile, constraintViolations, context, relName);
            validateFallbackLocalIdentitySource(profile, constraintViolations, context, relName);
            validateServerCertificate(profile, constraintViolations, context, relName);
            validateNestedNetworkGroups(profile, constraintViolations, context);
        }
    }


    /**
     * Reached on a full validation or when OUTSIDE_INTERFACE changes. It checks the resolved
     * interface's name, management-only flag and mode.
     */
    private void validateOutsideInterface(AnyConnectProfile profile, ConfigEntity target, String relName, int traversalDepth, List<MessageData> constraintViolations, ValidationContext context) {
        InterfaceBase outsideIntf = profile.getOutsideInterface();
        String location = locationOrNull(relName, OUTSIDE_INTERFACE);
        outsideIntf = resolveReferencedEntity(InterfaceBase.class, outsideIntf, context);
        // isEmpty treats only null or "" as missing, so a whitespace-only interface name passes
        // here.
        if (StringUtils.isEmpty(outsideIntf.getName())) {
            MessageData violationData = new MessageData("VAL.AnyConnACPrfOutsideIntfHasNoName", location, profile, new String[]{outsideIntf.getHardwareName()});
            constraintViolations.add(violationData);
        }
        if (outsideIntf.isManagementOnly()) {
            MessageData violationData = new MessageData("VAL.AnyConnACPrfOutsideIntfCannotBeMgmt", location, profile, new String[]{outsideIntf.getHardwareName()});
            constraintViolations.add(violationData);
        }
        // Passes the outside-specific message key and hardware name to the shared passive-mode
        // check.
        isInterfacePassive(profile, constraintViolations, location, outsideIntf,"VAL.AnyConnOutsideCannotBePassive", outsideIntf.getHardwareName());
    }


    /**
     * An interface can give both a missing-name and a passive violation, and each inside interface
     * is checked in turn.
     */
    private void validateInsideInterfaces(AnyConnectProfile profile, ConfigEntity target, String relName, int traversalDepth, List<MessageData> constraintViolations, ValidationContext context) {
        String location = locationOrNull(relName, "insideInterfaces");
        if (profile.getInsideInterfaces() == null || profile.getInsideInterfaces().isEmpty()) {
            return;
        }
        for (InterfaceBase insideIntf : profile.getInsideInterfaces()) {
            // Each entry is resolved so that its name and mode come from the full entity rather
            // than the reference.
            insideIntf = resolveReferencedEntity(InterfaceBase.class, insideIntf, context);
            if (StringUtils.isEmpty(insideIntf.getName())) {
                MessageData violationData = new MessageData("VAL.AnyConnACPrfInsideIntfHasNoName", location, profile, new String[]{insideIntf.getHardwareName()});
                constraintViolations.add(violationData);
            }
            isInterfacePassive(profile, constraintViolations, location, insideIntf,"VAL.AnyConnInsideCannotBePassive", insideIntf.getHardwareName());
        }
    }


    /**
     * Only a PhysicalInterface in PASSIVE mode is rejected. The message key is passed in, so the
     * same check serves both the outside and the inside interfaces.
     */
    private void isInterfacePassive(AnyConnectProfile profile, List<MessageData> constraintViolations, String location,
            InterfaceBase insideIntf, String valAnyConnInsideIntfCannotBePassive, String hardwareName) {

        if (insideIntf instanceof PhysicalInterface
                && (InterfaceModeType.PASSIVE == ((PhysicalInterface)insideIntf).getMode())) {
            MessageData violationData = new MessageData(valAnyConnInsideIntfCannotBePassive,
                    location, profile, new String[]{hardwareName});
            constraintViolations.add(violationData);
        }
    }


    /**
     * Compares the pools with every addressable interface on the device, not only the interfaces
     * the profile uses.
     */
    private void validateAllInterfaceIPAddrPool(AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context, String relName) {
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);

        Collection<AddressableNetworkInterface> interfaces = context.getAll(AddressableNetworkInterface.class, contextParam);
        // With no interfaces there is nothing to compare, so the pools are not resolved.
        if (interfaces == null || interfaces.isEmpty()) {
            return;
        }

        NetworkObject ipv4Pool = profile.getIpv4LocalAddressPool();
        // Both pools are resolved once before the loop and then shared by every interface checked.
        ipv4Pool = resolveReferencedEntity(NetworkObject.class, ipv4Pool, context);

        NetworkObject ipv6Pool = profile.getIpv6LocalAddressPool();
        ipv6Pool = resolveReferencedEntity(NetworkObject.class, ipv6Pool, context);

        for (AddressableNetworkInterface intf : interfaces) {
            // Each interface is resolved before its addresses are read, since getAll loaded only
            // one reference level.
            intf = resolveReferencedEntity(AddressableNetworkInterface.class, intf, context);
            validateInterfaceIPAddrPool(profile, ipv4Pool, ipv6Pool, intf, constraintViolations, context, relName);
        }
    }


    /**
     * An IPv4 address is compared only when it is STATIC, present and non-empty, and only when an
     * IPv4 pool exists. IPv6 addresses are skipped when autoconfig is on or the list is empty. The
     * early return there comes after the IPv4 check, so an IPv4 overlap is still recorded.
     */
    protected void validateInterfaceIPAddrPool(AnyConnectProfile profile, NetworkObject ipv4Pool, NetworkObject ipv6Pool, AddressableNetworkInterface intf, List<MessageData> constraintViolations, ValidationContext context, String relName) {
        InterfaceIPv4 ipv4Addr = intf.getIpv4();
        InterfaceIPv6 ipv6Addr = intf.getIpv6();
        String[] addr = null;

        if (ipv4Addr != null && ipv4Addr.getIpType() == IPv4Type.STATIC && ipv4Addr.getIpAddress() != null && ipv4Pool != null) {
            String location = locationOrNull(relName, IPV_4_ADDRESS_POOL_LOCATION);
            // The stored address string is parsed as is. No prefix is split off here, unlike the
            // IPv6 branch.
            String ip = ipv4Addr.getIpAddress().getIpAddress();

            if (StringUtils.isNotEmpty(ip)) {
                IPAddress ipv4 = new IPAddress(ip);
                if (isInterfaceIpInAddrPool(ipv4Pool, ipv4)) {
                    // The message names the interface's hardware name and the pool's value.
                    MessageData violationData = new MessageData("VAL.AnyConnIntfAddrOverLap", location, profile, new String[]{intf.getHardwareName(), ipv4Pool.getValue()});
                    constraintViolations.add(violationData);
                }
            }
        }

        if (ipv6Addr != null && ipv6Pool != null) {
            if (ipv6Addr.isAutoConfig() || ipv6Addr.getIpAddresses() == null || ipv6Addr.getIpAddresses().size() == 0) {
                return;
            }

            // Only the list is walked. The autoconfig case has already returned.
            List<HAIPv6Address> ipv6Addrs = ipv6Addr.getIpAddresses();

            // addr ends up holding the first non-empty IPv6 entry that falls in the pool, or the
            // last non-empty entry when none does.
            for (IPv6Address entityIp : ipv6Addrs) {
                if (StringUtils.isNotEmpty(entityIp.getIpAddress())) {
                    addr = entityIp.getIpAddress().split("/");
                    if (isInterfaceIpInAddrPool(ipv6Pool, new IPAddress(addr[0]))) {
                        break;
                    }
                }
            }
        }

        if (addr != null) {
            // The prefix length is dropped before comparing, e.g. "2001:db8::1/64" becomes
            // "2001:db8::1".
            IPAddress ipv6 = new IPAddress(addr[0]);

            // The chosen entry is tested again, so an entry picked only because it was the last
            // non-empty one adds nothing. For example, with entries outside, inside and outside
            // the pool, the loop stops at the second entry and one violation is added. With every
            // entry outside, nothing is added. This gives at most one IPv6 violation per
            // interface.
            if (isInterfaceIpInAddrPool(ipv6Pool, ipv6)) {
                String location = locationOrNull(relName, IPV_6_ADDRESS_POOL_LOCATION);
                MessageData violationData = new MessageData("VAL.AnyConnIntfAddrOverLap", location, profile, new String[]{intf.getHardwareName(), ipv6Pool.getValue()});
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Realm sources need every directory configuration to name an encryption protocol, and
     * STARTTLS is rejected. A null protocol is reported and the STARTTLS test is skipped for that
     * entry.
     */
    private void validateAuthenticationIdentitySource(AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context, String relName) {
        IdentitySourceBase authenticationIdentitySource = profile.getAuthenticationIdentitySource();
        // Sources of any other type, and a null source, add nothing here.
        if (authenticationIdentitySource instanceof IdentityRealmBase) {
            String location = locationOrNull(relName, REALM_SERVER);
            // The source is resolved so that its directory configurations are loaded before they
            // are read.
            authenticationIdentitySource = resolveReferencedEntity(IdentitySourceBase.class, authenticationIdentitySource, context);
            List<DirectoryConfiguration> directoryConfigurations =
                    ((IdentityRealmBase) authenticationIdentitySource).getDirectoryConfigurations();
            for (DirectoryConfiguration directoryConfig : directoryConfigurations) {
                EncryptionProtocol protocol = directoryConfig.getEncryptionProtocol();
                if (protocol == null) {
                    MessageData violation = new MessageData("VAL.AnyConnNullRealmEncryptionType", location,
                            profile, new String[]{authenticationIdentitySource.getName()});
                    constraintViolations.add(violation);
                    continue;
                }
                if (EncryptionProtocol.STARTTLS.equals(protocol)) {
                    MessageData violation = new MessageData("VAL.AnyConnRealmEncryptionTypeNotSupported", location,
                            profile, new String[]{authenticationIdentitySource.getName()});
                    constraintViolations.add(violation);
                }
            }
        } else if (authenticationIdentitySource instanceof RadiusIdentitySourceGroup) {
            // Resolved so that the group's member sources are available.
            authenticationIdentitySource = resolveReferencedEntity(IdentitySourceBase.class, authenticationIdentitySource, context);
            List<RadiusIdentitySource> radiusIdentitySources =
                    ((RadiusIdentitySourceGroup) authenticationIdentitySource).getRadiusIdentitySources();
            // Each host that appears more than once is listed once, and all such hosts go into a
            // single message.
            Set<String> hostSet = new HashSet<>();
            Set<String> duplicateHostSet = new HashSet<>();
            for (RadiusIdentitySource radiusIdentitySource : radiusIdentitySources) {
                // Set.add returns false for a host seen before. For example, hosts a, b, a, a
                // leave duplicateHostSet as {a}, and a single message follows.
                if (!hostSet.add(radiusIdentitySource.getHost())) {
                    duplicateHostSet.add(radiusIdentitySource.getHost());
                }
            }
            if (duplicateHostSet.size() != 0) {
                // This constructor gets the group name and the set's toString, which lists hosts
                // in brackets in hash-set order. No location is set.
                MessageData violation = new MessageData("VAL.DuplicateAnyConnNoRealmServerHosts",
                        authenticationIdentitySource.getName(), duplicateHostSet.toString());
                constraintViolations.add(violation);
            }
        }
    }


    /**
     * A fallback local source is allowed only when the main source is a realm or a RADIUS group.
     * The message carries a null name when no main source is set.
     */
    private void validateFallbackLocalIdentitySource(AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context, String relName) {
        IdentitySourceBase authenticationIdentitySource = profile.getAuthenticationIdentitySource();
        LocalIdentitySource fallbackLocalIdentitySource = profile.getFallbackLocalIdentitySource();

        // Without a fallback source there is nothing to check, whatever the main source is.
        if (fallbackLocalIdentitySource == null) {
          return;
        } else if (fallbackLocalIdentitySource != null  &&
            !(authenticationIdentitySource instanceof IdentityRealmBase) &&
            !(authenticationIdentitySource instanceof RadiusIdentitySourceGroup)) {
          // For example, a fallback local source combined with a LocalIdentitySource main source
          // adds this violation, carrying the main source's name.
          MessageData violation = new MessageData("VAL.AnyConnInvalidAuthenticationIdentitySource",
              locationOrNull(relName, REALM_SERVER), profile,
              new String[]{authenticationIdentitySource == null ? null : authenticationIdentitySource.getName()});
          constraintViolations.add(violation);
          return;
        }
    }


    /**
     * A missing IPv4 pool is an error only when some inside network is IPv4. A wrong subtype or
     * wrong IP version returns early, so the size check and the inside-network check are skipped
     * for that pool.
     */
    private void validateIpv4LocalAddressPool(AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context, String relName) {
        NetworkObject ipv4Pool = profile.getIpv4LocalAddressPool();
        String location = locationOrNull(relName, IPV_4_ADDRESS_POOL_LOCATION);

        if (ipv4Pool == null) {
            // The inside networks are expanded through ValidationUtils before their IP versions
            // are read.
            List<NetworkObject> insideNetworks = getListOfNetworkObjects(profile.getInsideNetworks(), context);

            if (insideNetworks != null && !insideNetworks.isEmpty() && containsMatchingIpVersion(insideNetworks, true)) {
                MessageData violationData = new MessageData("VAL.AnyConnInsideNetNoPool", location, profile, new String[]{"IPv4"});
                constraintViolations.add(violationData);
            }
            // With no IPv4 pool, the size and inside-network checks below are skipped.
            return;
        } else {
            ipv4Pool = resolveReferencedEntity(NetworkObject.class, ipv4Pool, context);
            // Only the NETWORK subtype is accepted. This message carries the pool entity and no
            // arguments.
            if (NetworkObjectType.NETWORK != ipv4Pool.getSubType()) {
                MessageData violationData = new MessageData("VAL.AnyConnInvalidNetworkObjectType", location, ipv4Pool);
                constraintViolations.add(violationData);
                return;
            } else if (!NetworkObjectUtils.isIPV4(ipv4Pool)) {
                MessageData violationData = new MessageData("VAL.AnyConnPoolIpvMismatch", location, profile, new String[]{ipv4Pool.getName()});
                constraintViolations.add(violationData);
                return;
            }
            // Runs only after the pool has passed both the subtype check and the IPv4 check.
            if (isAddressPoolTooBig(ipv4Pool)) {
                MessageData violationData = new MessageData("VAL.AnyConnAddressPoolTooBig", location, profile, new String[]{"IPv4", ipv4Pool.getName()});
                constraintViolations.add(violationData);
            }
        }


        // Inside networks need a matching IPv4 entry only when NAT exemption or split tunneling is
        // on.
        if (!isTrue(profile.getExemptNatRule()) && !isTrue(profile.getSplitTunnel())) {
            return;
        }

        // The inside networks are expanded again here, since the earlier expansion happened only
        // in the null-pool branch.
        List<NetworkObject> insideNetworks = getListOfNetworkObjects(profile.getInsideNetworks(), context);

        if (insideNetworks == null || insideNetworks.isEmpty()) {
            return;
        } else {
            if (!containsMatchingIpVersion(insideNetworks, true)) {
                // The message names the IPv4 pool. Its location points at the inside networks on a
                // full validation.
                MessageData violationData = new MessageData("VAL.AnyConnNoIpv4InsideNetwork", locationOrNull(relName, INSIDE_NETWORKS_LOCATION), profile, new String[]{ipv4Pool.getName()});
                constraintViolations.add(violationData);
            }
        }

    }


    /**
     * Mirrors the IPv4 check. A missing IPv6 pool is an error only when some inside network is
     * IPv6, and a subtype or version failure ends the check early.
     */
    private void validateIpv6LocalAddressPool(AnyConnectProfile profile, List<MessageData> constraintViolations, ValidationContext context, String relName) {
        // Run from a full validation, for IPV6_LOCAL_ADDRESS_POOL changes and for INSIDE_NETWORKS
        // changes.
        NetworkObject ipv6Pool = profile.getIpv6LocalAddressPool();
        String location = locationOrNull(relName, IPV_6_ADDRESS_POOL_LOCATION);

        if (ipv6Pool == null) {
            List<NetworkObject> insideNetworks = getListOfNetworkObjects(profile.getInsideNetworks(), context);

            if (insideNetworks != null && !insideNetworks.isEmpty() && containsMatchingIpVersion(insideNetworks, false)) {
                MessageData violationData = new MessageData("VAL.AnyConnInsideNetNoPool", location, profile, new String[]{"IPv6"});
                constraintViolations.add(violationData);
            }
            return;
        } else {
            ipv6Pool = resolveReferencedEntity(NetworkObject.class, ipv6Pool, context);
            if (NetworkObjectType.NETWORK != ipv6Pool.getSubType()) {
                // Unlike the IPv4 version, this message is tied to the profile and names the pool.
                MessageData violationData = new MessageData("VAL.AnyConnInvalidNetworkObjectType", location, profile, new String[]{ipv6Pool.getName()});
                constraintViolations.add(violationData);
                return;
            } else if (!NetworkObjectUtils.isIPV6(ipv6Pool)) {
                MessageData violationData = new MessageData("VAL.AnyConnPoolIpvMismatch", location, profile, new String[]{ipv6Pool.getName()});
                constraintViolations.add(violationData);
                return;
            }
            if (isAddressPoolTooBig(ipv6Pool)) {
                MessageData violationData = new MessageData("VAL.AnyConnAddressPoolTooBig", location, profile, new String[]{"IPv6", ipv6Pool.getName()});
                constraintViolations.add(violationData);
            }
        }

        // Inside networks need a matching IPv6 entry only when NAT exemption or split tunneling is
        // on.
        if (!isTrue(profile.getExemptNatRule()) && !isTrue(profile.getSplitTunnel())) {
            return;
        }
        List<NetworkObject> insideNetworks = getListOfNetworkObjects(profile.getInsideNetworks(), context);

        if (insideNetworks == null || insideNetworks.isEmpty()) {
            return;
        } else {
            if (!containsMatchingIpVersion(insideNetworks, false)) {
                // The message names the IPv6 pool and points at the inside networks on a full
                // validation.
                MessageData violationData = new MessageData("VAL.AnyConnNoIpv6InsideNetwork", locationOrNull(relName, INSIDE_NETWORKS_LOCATION), profile, new String[]{ipv6Pool.getName()});
                constraintViolations.add(violationData);
            }
        }

    }

    /**
     * Null inside networks are treated as an empty set, which reports nothing. All offending group
     * names are joined into one message.
     */
    private void validateNestedNetworkGroups(AnyConnectProfile entity, List<MessageData> constraintViolations, ValidationContext context) {
        // ValidationUtils decides, for each inside network, whether it holds a nested network
        // group. This validator is passed in for its lookups.
        List<String> nestedNetworkGroups = Optional.ofNullable(entity.getInsideNetworks())
            .orElse(new TreeSet<NetworkObjectBase>()).stream()
            .filter(nw -> ValidationUtils.containsNestedNetworkGroup(nw, context, this))
            .map(NetworkObjectBase::getName)
            .collect(Collectors.toList());

        if (!nestedNetworkGroups.isEmpty()) {
            // For example, offending groups A and B give the argument "A, B", followed by the
            // profile's name. No location is given.
            MessageData violationData = new MessageData("VAL.AnyConnNotSupportedNestedNetworkGroup", entity,
                new String[] {String.join(", ", nestedNetworkGroups), entity.getName()});
            constraintViolations.add(violationData);
        }
    }


    /**
     * Returns false when the start address is null or the two ends differ in IP version, so such
     * pools are never flagged. A count equal to 16384 passes; only a count above it is too big.
     */
    private boolean isAddressPoolTooBig(NetworkObject ipPool) {
        IPAddress[] poolIpRange = NetworkObjectUtils.getStartEndIPAddressFromObject(ipPool);

        // When the start is null the end is never read. Otherwise a mixed-family range is not
        // measured.
        if (poolIpRange[0] == null || poolIpRange[0].isIPV6() != poolIpRange[1].isIPV6()) {
            return false;
        }

        // The count comes from getBigRangeCount between the two ends and is compared as a
        // BigInteger against the limit.
        if (poolIpRange[0].getBigRangeCount(poolIpRange[1]).compareTo(new BigInteger(MAX_POOL_SIZE)) > 0) {
            return true;
        }

        return false;
    }


    /**
     * Both range ends are inclusive, so an interface address equal to the first or last pool
     * address counts as inside the pool.
     */
    private boolean isInterfaceIpInAddrPool(NetworkObject ipPool, IPAddress ip) {
        // Index 0 is the range start and index 1 is the range end.
        IPAddress[] poolIpRange = NetworkObjectUtils.getStartEndIPAddressFromObject(ipPool);
        if (poolIpRange[0].lessThanOrEqual(ip) && poolIpRange[1].greaterThanOrEqual(ip)) {
            return true;
        }
        return false;
    }


    /**
     * Returns at the first network of the requested version. An empty list yields false.
     */
    protected static boolean containsMatchingIpVersion(List<NetworkObject> insideNetworks, boolean isForIpv4) {
        // Each network is tested only for the requested family. For example, [IPv6 net, IPv4 net]
        // with isForIpv4 true returns true on the second entry.
        for (NetworkObject network : insideNetworks) {
            if (isForIpv4 && NetworkObjectUtils.isIPV4(network)) {
                return true;
            }
            if (!isForIpv4 && NetworkObjectUtils.isIPV6(network)) {
                return true;
            }

        }
        return false;
    }


    /**
     * A null pool or a null or empty network collection returns true at once. Otherwise the result
     * is true only when some network of the pool's family intersects the pool range.
     */
    protected static boolean isOverlapBetweenNetworks(NetworkObject addrPool, Collection<NetworkObject> insideNetworks) {
        boolean isOverlap = false;

        if (addrPool == null || insideNetworks == null || insideNetworks.isEmpty()) {
            return true;
        }

        IPAddress[] poolIpRange = NetworkObjectUtils.getStartEndIPAddressFromObject(addrPool);

        for (NetworkObject checkNetwork : insideNetworks) {
            IPAddress[] checkIPRange = NetworkObjectUtils.getStartEndIPAddressFromObject(checkNetwork);
            // Networks with a null start, or of the other IP family, are skipped and leave the
            // result unchanged.
            if (checkIPRange[0] != null && checkIPRange[0].isIPV6() == poolIpRange[0].isIPV6()) {
                isOverlap = !poolIpRange[0].greaterThan(checkIPRange[1]) && !checkIPRange[0].greaterThan(poolIpRange[1]);
                if (isOverlap) {
                    break;
                }
            }
        }

        return isOverlap;
    }


    /**
     * Delegates to ValidationUtils, passing this validator. The pool checks use the result to read
     * the IP versions of the inside networks.
     */
    protected List<NetworkObject> getListOfNetworkObjects(Collection<NetworkObjectBase> networks, ValidationContext context) {
        return ValidationUtils.extractNetworkObjects(networks, context, this);
    }


    /**
     * Only entries whose protocols include HTTPS are collected.
     */
    private Collection<AddressableNetworkInterface> getListOfDIMAInterfaces(ValidationContext context) {
        Collection<AddressableNetworkInterface> outsideInterfaces = new ArrayList<>();
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);
        // Every data-interface management access entry in the context is loaded with one reference
        // level.
        Collection<DataInterfaceManagementAccess> accessLists = context.getAll(DataInterfaceManagementAccess.class, contextParam);

        for (DataInterfaceManagementAccess accessList : accessLists) {
            if (accessList.getProtocols().contains(DataInterfaceAccessProtocol.HTTPS)) {
                // Each matching entry's interface is resolved and appended. An interface named by
                // several HTTPS entries therefore appears several times.
                outsideInterfaces.add(resolveReferencedEntity(AddressableNetworkInterface.class, accessList.getNetworkInterface(), context));
            }
        }
        return outsideInterfaces;
    }


    /**
     * With a blank relName (a full validation) the field location is returned so the message
     * points at the field. For any named relationship the location is left null.
     */
    private String locationOrNull(String relName, String location) {
        // Blank covers null, empty and whitespace-only relName, the same test validateReferences
        // uses to choose a full validation.
        if (StringUtils.isBlank(relName)) {
            return location;
        } else {
            return null;
        }
    }


}
