/*
 * Validates NAT rules by collecting every violation as a MessageData in a list the caller
 * supplies, rather than stopping at the first failure. Create and update first check for a
 * duplicate name through CommonRules and then run checkAllRuleFields. checkAllRuleFields reports
 * unsupported options and then hands off to a dynamic or static hook that subclasses extend. When
 * a related interface changes, its name and mode are checked again. For address checks, subclasses
 * fill shared UUID-keyed address and mask caches with populateAddressMaps before calling
 * validateIpAddresssMapping, which sorts the mapping into NAT46, NAT64, NAT66 or NAT44 and runs
 * the matching checks.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.RequestSourceType;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.NatRuleBase.NatType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for NAT rule validators, holding the checks shared by rule types; subclasses add
 * their own rule-specific checks through the protected hooks and helpers.
 */
public abstract class NatRuleBaseValidator<T extends NatRuleBase> extends ConfigEntityValidator<T> {
    
    /**
     * Relation names compared with the relName passed to validateDependentChange to decide which
     * interface checks to run.
     */
    static final String SOURCE_INTERFACE = "SOURCE_INTERFACE";
    static final String DESTINATION_INTERFACE = "DESTINATION_INTERFACE";
    
    static final String ORIGINAL_SOURCE  = "ORIGINAL_SOURCE";
    static final String ORIGINAL_SOURCE_PORT  = "ORIGINAL_SOURCE_PORT";
                   
    static final String ORIGINAL_DESTINATION  = "ORIGINAL_DESTINATION";
    static final String ORIGINAL_DESTINATION_PORT  = "ORIGINAL_DESTINATION_PORT";
                   
    static final String TRANSLATED_SOURCE  = "TRANSLATED_SOURCE";
    static final String TRANSLATED_SOURCE_PORT  = "TRANSLATED_SOURCE_PORT";
                   
    static final String TRANSLATED_DESTINATION  = "TRANSLATED_DESTINATION";
    static final String TRANSLATED_DESTINATION_PORT  = "TRANSLATED_DESTINATION_PORT";
    
    // Validation protocol implementation classes of all NAT rules, manual and object, use the same address field indices to enable them to 
    // be used together in the same arrays. Those field index are represented as an enum.
    protected enum AddressFieldType {
        /**
         * Each index selects a position in every IpErrorMessageType template array, so the numbers
         * must stay 0, 1 and 2 and match the order of those arrays.
         */
        AUTO_ADDRESS(0),
        MANUAL_SOURCE(1),
        MANUAL_DEST(2);
        
        private int index;
        private AddressFieldType(int index) {
            this.index = index;
        }
        
        /**
         * Used directly as an array index by getMessageTemplate, so a new constant needs a
         * matching template in every message type.
         */
        public int getIndex() {
            return index;
        }
    }
    
    // Error message sets are also represented by an enum, to be used in the sequence of arrays that correspond to the AddressFieldType
    // enum above. Alternatively, a 2-dimensional array could be used, but this approach makes code more readable with meaningful message type
    // names. 
    protected enum IpErrorMessageType {
        // In the list below, the three array elements correspond to text templates for Object NAT46 messages, 
        // followed by Manual NAT "source-46" messages and "destination-64" messages
        NAT46_DYNAMIC_NOT_ALLOWED(
                new String[] {
                    "VAL.objectNat46DynamicNotAllowed",
                    "VAL.manualNatSrc46DynamicNotAllowed",
                    "VAL.manualNatDest64DynamicNotAllowed"
        }),
        
        NAT46_IPV6_HOST_NOT_ALLOWED(
                new String[] {
                    "VAL.objectNat46Ipv6HostObjNotAllowedInTransAddr",
                    "VAL.manualNatSrc46Ipv6HostObjNotAllowedInTransSrc",
                    "VAL.manualNatDest64Ipv6HostObjNotAllowedInOrigDest"
        }),
        
        NAT46_IPV6_RANGE_NOT_ALLOWED(
                new String[] {
                    "VAL.objectNat46Ipv6HostObjNotAllowedInTransAddr",
                    "VAL.manualNatSrc46Ipv6RangeObjNotAllowedInTransSrc",
                    "VAL.manualNatDest64Ipv6RangeObjNotAllowedInOrigDest"
        }),
        
        NAT46_IPV6_PREFIX_TOO_LONG(
                new String[] {
                    "VAL.objectNat46Ipv6PrefixTooLong",    
                    "VAL.manualNatSrc46Ipv6PrefixTooLong",
                    "VAL.manualNatDest64Ipv6PrefixTooLong"
        }),
        
        NAT46_IPV4_ANY_NOT_ALLOWED_WITH_IPV6_WELLKNOWN_PREFIX(
                new String[] {
                    "VAL.objectNat46Ipv4AnyIsNotAllowedWithNat46WellKnownPrefix",
                    "VAL.manualNatSrc46Ipv4AnyIsNotAllowedWithNat46WellKnownPrefix",
                    "VAL.manualNatDest64Ipv4AnyIsNotAllowedWithNat46WellKnownPrefix"
        }),
        
        NAT46_IPV4_PRIVATE_NOT_ALLOWED_WITH_IPV6_WELLKNOWN_PREFIX(
                new String[] {
                    "VAL.objectNat46PrivateIpv4IsNotAllowedWithNat46WellKnownPrefix",
                    "VAL.manualNatSrc46PrivateIpv4IsNotAllowedWithNat46WellKnownPrefix",
                    "VAL.manualNatDest64PrivateIpv4IsNotAllowedWithNat46WellKnownPrefix"
        }),
        
        NAT64_IPV6_HOST_COUNT_TOO_HIGH(
                new String[] {
                    "VAL.objectNat64Ipv6HostCountTooHigh",
                    "VAL.manualNatSrc64Ipv6HostCountTooHigh",
                    "VAL.manualNatDest46Ipv6HostCountTooHigh"
        }),
        
        NAT64_IPV6_PREFIX_TOO_SHORT(
                new String[] {
                    "VAL.objectNat64Ipv6PrefixTooShort",
                    "VAL.manualNatSrc64Ipv6PrefixTooShort",
                    "VAL.manualNatDest46Ipv6PrefixTooShort"
        }),
        
        NAT66_REAL_PREFIX_TOO_SHORT(
                new String[] {
                    "VAL.objectNat66OrigAddrIpv6PrefixTooShort",
                    "VAL.manualNatSrc66OrigSrcIpv6PrefixTooShort",
                    "VAL.manualNatDest66TransDestIpv6PrefixTooShort"
        }),
        
        NAT66_MAPPED_HOST_NOT_ALLOWED_WITH_REAL_SUBNET(
                new String[] {
                    "VAL.objectNat66HostInTransAddrNotAllowedWithSubnetInOrigAddr",
                    "VAL.manualNatSrc66HostInTransSrcNotAllowedWithSubnetInOrigSrc",
                    "VAL.manualNatDest66HostInOrigDestNotAllowedWithSubnetInTransDest"
        }),
        
        NAT66_REAL_PREFIX_SHORTER_THAN_MAPPED_PREFIX(
                new String[] {
                    "VAL.objectNat66OrigAddrPrefixShorterThanTransAddrPrefix",
                    "VAL.manualNatSrc66OrigSrcPrefixShorterThanTransSrcPrefix",
                    "VAL.manualNatDest66TransDestPrefixShorterThanOrigDestPrefix"
        }),
        
        NAT46_IPV6_ANY_CANNOT_BE_USED(
                new String[] {
                    "VAL.objectNat46AnyIpv6NotValid",
                    "VAL.manualNatSrc46AnyIpv6NotValid",
                    "VAL.manualNatDest46AnyIpv6NotValid"
        }),
        
        NAT64_IPV6_ANY_CANNOT_BE_USED(
                new String[] {
                    "VAL.objectNat64AnyIpv6NotValid",
                    "VAL.manualNatSrc64AnyIpv6NotValid",
                    "VAL.manualNatDest64AnyIpv6NotValid"
        });
        
        
        /**
         * One template key per AddressFieldType; every constant below supplies exactly three
         * entries, so indices 0 to 2 always resolve.
         */
        private String[] messageTemplates;
        
        /**
         * Keeps a copy of the supplied array, so the enum's templates do not share the caller's
         * array.
         */
        private IpErrorMessageType(String[] messageTemplates) {
            this.messageTemplates = new String[messageTemplates.length];
            this.messageTemplates = Arrays.copyOf(messageTemplates, messageTemplates.length);
        }
        
        /**
         * For example, NAT46_IPV6_HOST_NOT_ALLOWED with MANUAL_DEST (index 2) yields
         * "VAL.manualNatDest64Ipv6HostObjNotAllowedInOrigDest".
         */
        public String getMessageTemplate(AddressFieldType addressFieldType) {
            return messageTemplates[addressFieldType.getIndex()];
        }
    }
    
    /**
     * Upper bound on the prefix length of a translated IPv6 network in a NAT46 mapping; the NAT46
     * check compares against this same value.
     */
    public static final int IPV6_MAX_PREFIX_LENGTH_FOR_IPV4_TO_IPV6_MAPPING = 96;
    /**
     * Lower bound on the prefix length of a real IPv6 network, enforced by both the NAT64 check
     * and the NAT66 check.
     */
    public static final int IPV6_MIN_PREFIX_LENGTH_FOR_REAL_ADDRESS = 64;
    // 2^64 for IPV6 to IPV4 mapping
    public static final BigInteger IPV6_MAX_HOST_COUNT_FOR_IPV6_IPV4_MAPPING = 
            new BigInteger(1, new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0});
    
    // Use composition for common rules
    private CommonRules commonRules;
        
    /**
     * The supplied CommonRules instance is kept for the duplicate-name checks in validateCreate
     * and validateUpdate.
     */
    public  NatRuleBaseValidator(CommonRules commonRules) {
        this.commonRules = commonRules;
    }
    
    /**
     * Picks the template from both the error kind and the address field being validated; params
     * fill the template's placeholders in the order given.
     */
    protected MessageData newMessageData(IpErrorMessageType errorMessageType, 
                                         AddressFieldType addressFieldType,
                                         ConfigEntity offendingBean, 
                                         String ... params) {
        String tmpl = errorMessageType.getMessageTemplate(addressFieldType);
        return new MessageData(tmpl, offendingBean, params);
    }
    
    /**
     * Delegates to ValidationUtils and passes this validator along with the context and the
     * network object base.
     */
    protected List<NetworkObject> extractNetworkObjects(NetworkObjectBase nwBase,
                                                        ValidationContext context) {
        return ValidationUtils.extractNetworkObjects(context, this, nwBase);
    }
    
    /**
     * Validate dependency changes for create/update operations
     * 
     * @param entity current entity being validated
     * @param target changed entity
     * @param relName type of dependency change 
     * @param traversalDepth current traversal depth
     * @param context current context
     * @return list of message data objects 
     */
    @Override
    protected List<MessageData> validateDependentChange(T entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) 
    {
        // A non-blank relName that matches neither interface relation produces no checks and
        // returns an empty list.
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>();
        if (SOURCE_INTERFACE.equals(relName)) {
            validateSourceInterfaceName(entity, context, constraintViolations);
            validateSourceInterfaceMode(entity, context, constraintViolations);
        } else if (DESTINATION_INTERFACE.equals(relName)) {
            validateDestinationInterfaceName(entity, context, constraintViolations);
            validateDestinationInterfaceMode(entity, context, constraintViolations);
        } else if (relName == null || relName.trim().isEmpty()){// all changes
            validateSourceInterfaceName(entity, context, constraintViolations);
            validateDestinationInterfaceName(entity, context, constraintViolations);
            
            validateSourceInterfaceMode(entity, context, constraintViolations);
            validateDestinationInterfaceMode(entity, context, constraintViolations);
        }
       
        return constraintViolations;
    }
    
    /**
     * Validate create operation for NatRuleBase
     * 
     * @param action 
     * @param entity current entity being validated
     * @param context current context
     * @return list of message data objects 
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               T entity,
                                               ValidationContext context) 
    {
        // For a create the UUID argument is an empty string; validateUpdate passes the entity's
        // own UUID in the same position.
        List<MessageData> constraintViolations =
                commonRules.checkForDuplicateName(NatRuleBase.class, 
                                                  entity.getName(),
                                                  "", 
                                                  context);
        
        // Field checks append to the list returned by the duplicate-name check, so name violations
        // come first.
        checkAllRuleFields(entity, context, constraintViolations);
        
        return constraintViolations;
    }
    
    /**
     * Validate update operation for NatRuleBase
     * 
     * @param action 
     * @param entity current entity being validated
     * @param context current context
     * @return list of message data objects 
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               T entity,
                                               ValidationContext context)
    {
        // Passes the rule's own UUID, unlike validateCreate, which passes an empty string.
        List<MessageData> constraintViolations =
                commonRules.checkForDuplicateName(NatRuleBase.class, 
                                                  entity.getName(),
                                                  entity.getUuid(), 
                                                  context);
        
        checkAllRuleFields(entity, context, constraintViolations);
        
        return constraintViolations;
    }
    
    /**
     * Unsupported options are always checked first. Only NatType.DYNAMIC takes the dynamic branch;
     * every other value, null included, goes to checkStaticRuleFields.
     */
    protected void checkAllRuleFields(T natRule, ValidationContext context, List<MessageData> constraintViolations) {
        checkUnsupportedOptions(natRule, context, constraintViolations);
        
        if (natRule.getNatType() == NatType.DYNAMIC) {
            checkDynamicRuleFields(natRule, context, constraintViolations);
        } else {
            checkStaticRuleFields(natRule, context, constraintViolations);
        }
    }
    
    /**
     * Overridable hook for dynamic rules; the base version only flags noProxyArp when it is set to
     * true.
     */
    protected void checkDynamicRuleFields(T natRule, ValidationContext context, List<MessageData> constraintViolations) {
        if(isTrue(natRule.getNoProxyArp())){
            MessageData violationData = new MessageData("VAL.natDynamicRuleNotSupportNoProxyArp", natRule, new String[0]);
            constraintViolations.add(violationData);
        }
    }
    
    /**
     * Overridable hook for static rules; the base version adds no messages.
     */
    protected void checkStaticRuleFields(T natRule, ValidationContext context, List<MessageData> constraintViolations) {
        // Nothing to do for base class
    }
    
    /**
     * patOptions and the other unsupported flags each produce their own message, so one rule can
     * yield two messages here.
     */
    private void checkUnsupportedOptions(NatRuleBase natRule, ValidationContext context, List<MessageData> constraintViolations) {
        // 1. patOptions
        if(natRule.getPatOptions() != null){
            MessageData violationData = new MessageData("VAL.natPatOptionsNotSupported", natRule, new String[0]);
            constraintViolations.add(violationData);
        }
        
        // 2. other options
        StringBuilder fields = new StringBuilder();
        // Each name is added with a leading ", ", so with both flags set the builder holds ",
        // netToNet, interfaceIpV6"; trimming and removing the first comma gives "netToNet,
        // interfaceIpV6".
        addUnSupportedFields(natRule, fields);
        if (fields.length() > 0) {
            String names = fields.toString().trim();
            if (names.startsWith(",")) { // trim the first comma
                names = names.substring(1);
            }
            names = names.trim();
            
            // If only separators and whitespace remain after trimming, no message is added.
            if (names.length() > 0) {
                MessageData violationData = new MessageData("VAL.natOtherOptionsNotSupported", natRule, new String[] {names});
                constraintViolations.add(violationData);
            }
        }
    }
    
    /**
     * Subclasses can override this to report more fields; they should append in the same ", name"
     * form so the leading-comma trimming in checkUnsupportedOptions still works.
     */
    protected void addUnSupportedFields(NatRuleBase natRule, StringBuilder fields){
        if(isTrue(natRule.getNetToNet())){
            fields.append(", ").append("netToNet");
        }
        
        if(isTrue(natRule.getInterfaceIPv6())){
            fields.append(", ").append("interfaceIpV6");// mind the lower case 'p'
        }
    }


    /**
     * Checks that the rule's source interface, once resolved, has a non-blank name.
     */
    private void validateSourceInterfaceName(NatRuleBase natRule,
                                             ValidationContext context,
                                             List<MessageData> constraintViolations) {
        InterfaceBase sourceIntf = natRule.getSourceInterface();
        String errorKey = "VAL.natSourceIntfNotNamed";
        validateReferencedInterfaceName(natRule, sourceIntf, context, constraintViolations, errorKey);
    }
    
    private void validateSourceInterfaceMode(NatRuleBase natRule,
                                             ValidationContext context,
                                             List<MessageData> constraintViolations) {
        InterfaceBase sourceIntf = natRule.getSourceInterface();
        String errorKey = "VAL.natSrcModePassive";
        // Only a PhysicalInterface has its mode checked; other interface types and a null
        // reference are skipped.
        if (sourceIntf instanceof PhysicalInterface) {
            validateReferencedInterfaceMode(natRule, (PhysicalInterface) sourceIntf, context, constraintViolations, errorKey);
        }
    }
    
    private void validateDestinationInterfaceName(NatRuleBase natRule,
                                                  ValidationContext context,
                                                  List<MessageData> constraintViolations) {
        // Reads the destination interface and reports with the destination-specific error key.
        InterfaceBase sourceIntf = natRule.getDestinationInterface();
        String errorKey = "VAL.natDestIntfNotNamed";
        validateReferencedInterfaceName(natRule, sourceIntf, context, constraintViolations, errorKey);
    }
    
    private void validateDestinationInterfaceMode(NatRuleBase natRule,
                                                  ValidationContext context,
                                                  List<MessageData> constraintViolations) {
        InterfaceBase destinationIntf = natRule.getDestinationInterface();
        String errorKey = "VAL.natDestinationModePassive";
        // As on the source side, only physical interfaces are checked for passive mode.
        if (destinationIntf instanceof PhysicalInterface) {
            validateReferencedInterfaceMode(natRule, (PhysicalInterface) destinationIntf, context, constraintViolations, errorKey);
        }
    }       

    /**
     * The reference is resolved through the context first; if it cannot be resolved, no message is
     * added here.
     */
    private void validateReferencedInterfaceName(NatRuleBase natRule, 
                                                 InterfaceBase referencedIntf,
                                                 ValidationContext context,
                                                 List<MessageData> constraintViolations, 
                                                 String errorKey) {
        InterfaceBase resolvedIntf = resolveReferencedEntity(InterfaceBase.class, referencedIntf, context);
        if (resolvedIntf == null) {
            return;
        } else {
            String name = resolvedIntf.getName();
            // A null, empty or whitespace-only name on the resolved interface gets a single
            // message under the caller's error key.
            if (name == null || name.trim().isEmpty()) {
                MessageData violationData = new MessageData(errorKey, natRule, new String[0]);
                constraintViolations.add(violationData);
            }
        }
    }
    
    /**
     * The mode is read from the resolved interface; the message parameters are the referenced
     * interface's name and the rule's name.
     */
    private void validateReferencedInterfaceMode(NatRuleBase natRule,
                                                 PhysicalInterface referencedIntf,
                                                 ValidationContext context,
                                                 List<MessageData> constraintViolations, 
                                                 String errorKey) {
        PhysicalInterface resolvedIntf = resolveReferencedEntity(PhysicalInterface.class, referencedIntf, context);
        if (resolvedIntf == null) {
            return;
        }
        if (InterfaceModeType.PASSIVE == resolvedIntf.getMode()) {
            MessageData violationData = new MessageData(errorKey, natRule, new String[] {referencedIntf.getName(), natRule.getName()});
            constraintViolations.add(violationData);
        }
    }  
    
    /**
     * Splits on "-": "1000-2000" gives two tokens and returns true, while "80" gives one and
     * returns false. "80-" also returns false because split drops trailing empty strings. portVal
     * must not be null.
     */
    protected boolean isPortRange(String portVal) {
        String[] toks = portVal.split("\\-");
        return toks.length > 1;
    }
    
    protected void validatePortReferences(NatRuleBase natRule,
                                          GenericPortObject origPort, 
                                          GenericPortObject transPort,
                                          ValidationContext context,
                                          List<MessageData> constraintViolations) {
        // When neither port is set, the rule has no port translation and there is nothing to
        // check.
        if ((origPort == null)  && (transPort == null)) {
            return;
        }
                
        // Arrays.asList accepts null elements; the stream checks below run only once both ports
        // are known to be non-null.
        List<GenericPortObject> ports = Arrays.asList(origPort, transPort);
        // If exactly one side is set, only this message is added and the protocol match check is
        // skipped.
        if (((origPort != null) && (transPort == null)) || ((origPort == null) && (transPort != null))) {
            MessageData violationData = new MessageData("VAL.natOrigMappedPortsAreNotBothSpecified", natRule, new String[0]);
            constraintViolations.add(violationData);   
        } else if (!(ports.stream().allMatch(TCPPortObject.class::isInstance)
                    || ports.stream().allMatch(UDPPortObject.class::isInstance)) ){
            // Both ports are set but are not both TCP or both UDP, for example a TCP original port
            // with a UDP translated port; any other port object type fails both tests.
            MessageData violationData = new MessageData("VAL.natOrigMappedPortsAreNotBothTcpOrBothUdp", natRule, new String[0]);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Both maps should already hold entries for these objects from populateAddressMaps. Objects
     * with no cached address are ignored when classifying. Returns the detected mapping type, and
     * adds messages for NAT46, NAT64 and NAT66 cases.
     */
    protected IpMappingType validateIpAddresssMapping(NatRuleBase natRule,
                                                      ValidationContext context,
                                                      List<MessageData> constraintViolations,
                                                      NatType natType,
                                                      List<NetworkObject> realNwObjs,
                                                      List<NetworkObject> mappedNwObjs,
                                                      Map<String, IPAddress> nwUuidtoIpAddrMap,
                                                      Map<String, IPMask> nwUuidToIpMaskMap,
                                                      AddressFieldType addressFieldType) {
        // Collect cached IP addresses of original addresses
        List<IPAddress> origIpAddrs = new ArrayList<>(realNwObjs.size());
        addToIpAddresses(origIpAddrs, realNwObjs, nwUuidtoIpAddrMap);
        
        // Collect cached IP addresses of mapped addresses
        List<IPAddress> mappedIpAddrs = new ArrayList<>(mappedNwObjs.size());
        addToIpAddresses(mappedIpAddrs, mappedNwObjs, nwUuidtoIpAddrMap);
        
        // Determine whether addresses in mapping are IPv4 or IPv6
        boolean origIsIpv6 = countIpv6Addresses(origIpAddrs) > 0;
        // A side counts as IPv6 if at least one cached address on it is IPv6, so a mixed side is
        // treated as IPv6. An empty side counts as IPv4.
        boolean mappedIsIpv6 = countIpv6Addresses(mappedIpAddrs) > 0;
        
        // 4 cases to consider: NAT46, NAT64, NAT66, and NAT44
        if (!origIsIpv6 && mappedIsIpv6) { // NAT46
            // Validate NAT46
            validateIpv4ToIpv6Mapping(natRule, context, constraintViolations, natType, 
                                      realNwObjs, mappedNwObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap, addressFieldType);
            return IpMappingType.IPV4_TO_IPV6;
        } else if (origIsIpv6 && !mappedIsIpv6) { // NAT64
            // Validate NAT64
            validateIpv6ToIpv4Mapping(natRule, context, constraintViolations, natType, 
                                      realNwObjs, mappedNwObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap, addressFieldType);
            return IpMappingType.IPV6_TO_IPV4;
        } else if (origIsIpv6 && mappedIsIpv6) { // NAT66
            // Validate NAT66
            validateIpv6ToIpv6Mapping(natRule, context, constraintViolations, natType, 
                                      realNwObjs, mappedNwObjs, nwUuidtoIpAddrMap, nwUuidToIpMaskMap, addressFieldType);
            return IpMappingType.IPV6_TO_IPV6;
        } else {
            // Both sides IPv4, or both with no cached addresses: this is NAT44, and no extra
            // address checks run.
            return IpMappingType.IPV4_TO_IPV4;
        }
    }
    
    /**
     * Objects whose UUID has no cached address are skipped without any message.
     */
    protected void addToIpAddresses(List<IPAddress> ipAddrs, 
                                    List<NetworkObject> nws, 
                                    Map<String, IPAddress> nwUuidtoIpAddrMap) {
        for (NetworkObject nw : nws) {
            IPAddress ip = nwUuidtoIpAddrMap.get(nw.getUuid());
            if (ip != null) {
                ipAddrs.add(ip);
            }
        }
    }
    
    /**
     * Create IP amd mask addresses maps for given set of NetworkObjetcs
     * @param nws Lise of Network object to be processed
     * @param nwUuidtoIpAddrMap Map with IPAddress objects keyed by network object inetrnal UUID
     * @param nwUuidToIpMaskMap Map with IPMask objects keyed by network object internal UUID
     */
    protected void populateAddressMaps(List<NetworkObject> nws,
                                       Map<String, IPAddress> nwUuidtoIpAddrMap,
                                       Map<String, IPMask> nwUuidToIpMaskMap) {
        // Holds the address and mask pair returned by NetworkObjectUtils; index 0 is the address
        // and index 1 is the mask.
        IPAddress[] addrMask;
        for (NetworkObject nw : nws) {
            // Each UUID is resolved at most once, so duplicates and objects already cached by an
            // earlier call are skipped, and the same maps can serve both the real and the mapped
            // lists.
            if (!nwUuidtoIpAddrMap.containsKey(nw.getUuid())) { // If current network is processed first time
                addrMask = NetworkObjectUtils.getIPAddressAndMask(nw);
                nwUuidtoIpAddrMap.put(nw.getUuid(), addrMask[0]);
                nwUuidToIpMaskMap.put(nw.getUuid(), (IPMask) addrMask[1]);
            }
        }
    }
    
    /**
     * Checks a NAT46 mapping. Mapped IPv6 objects must be networks. Their prefix length is
     * limited. If any of them starts with the well-known NAT46 prefix, the real IPv4 side is
     * restricted too.
     */
    private void validateIpv4ToIpv6Mapping(NatRuleBase natRule,
                                            ValidationContext context,
                                            List<MessageData> constraintViolations,
                                            NatType natType,
                                            List<NetworkObject> realNwObjs, 
                                            List<NetworkObject> mappedNwObjs, 
                                            Map<String, IPAddress> nwUuidtoIpAddrMap,
                                            Map<String, IPMask> nwUuidToIpMaskMap,
                                            AddressFieldType addressFieldType) {
        // Only static NAT46 is allowed; validation of the addresses continues anyway
        if (natType != NatType.STATIC) {
            // A dynamic NAT46 mapping is reported, but the address checks below still run.
            MessageData violationData = newMessageData(IpErrorMessageType.NAT46_DYNAMIC_NOT_ALLOWED, addressFieldType, natRule);
            constraintViolations.add(violationData);
        } 

        // Set when any mapped IPv6 network begins with the well-known NAT46 prefix; this flag
        // alone decides whether the real addresses are checked afterwards.
        boolean nat46WellKnownPrefixFound = false;               
        for (NetworkObject nw : mappedNwObjs) {
            IPAddress ipAddr = nwUuidtoIpAddrMap.get(nw.getUuid()); // Get cached IP address object
            if ((ipAddr == null) || (!ipAddr.isIPV6())) {
                continue; // Skip IPv4 addresses
            }
            
            // IPv6 host and range objects are rejected on the mapped side; only the NETWORK
            // subtype goes on to the prefix checks.
            if (nw.getSubType() == NetworkObjectType.HOST) {
                MessageData violationData = newMessageData(IpErrorMessageType.NAT46_IPV6_HOST_NOT_ALLOWED, addressFieldType, natRule, nw.getName());
                constraintViolations.add(violationData);
            } else if (nw.getSubType() == NetworkObjectType.RANGE) {
                MessageData violationData = newMessageData(IpErrorMessageType.NAT46_IPV6_RANGE_NOT_ALLOWED, addressFieldType, natRule, nw.getName()); 
                constraintViolations.add(violationData);
            } else if (nw.getSubType() == NetworkObjectType.NETWORK) {
                // The "any" address is rejected only for REST or configuration import/export
                // requests; for these objects, continue skips the prefix and well-known-prefix
                // checks.
                if (context.getParam().isFromEitherOf(new RequestSourceType[] {RequestSourceType.REST_CLIENT, RequestSourceType.CONFIG_IMPORT_EXPORT}) 
                        && NetworkObjectUtils.getIPAddress(nw).isWildAnyAddress()) {
                    // REST or config import operation on network object with "any" ip
                    MessageData violationData = newMessageData(IpErrorMessageType.NAT46_IPV6_ANY_CANNOT_BE_USED, addressFieldType, natRule, nw.getName()); 
                    constraintViolations.add(violationData); 
                    continue;
                }
                IPMask ipMask = nwUuidToIpMaskMap.get(nw.getUuid());
                // For example, a /96 network passes and a /112 network is flagged. Even when
                // flagged, the object is still tested for the well-known prefix below.
                if (ipMask.getMaskLength() > 96) {
                    MessageData violationData = newMessageData(IpErrorMessageType.NAT46_IPV6_PREFIX_TOO_LONG, addressFieldType, natRule, nw.getName(), nw.getValue());
                    constraintViolations.add(violationData);
                }
                // The network's starting address, derived from its address and mask, is what is
                // compared with the well-known NAT46 prefix.
                IPAddress firstAddr = ipAddr.getBeginningAddress(ipMask); // Calculate beginning address
                if ((firstAddr != null) && firstAddr.isNAT46WellKnownPrefix()) { // Check if network defined with a well-know NAT46 prefix
                    nat46WellKnownPrefixFound = true; 
                }
            }
        }
        
        // Without a well-known prefix on the mapped side, the real addresses are not restricted
        // further.
        if (!nat46WellKnownPrefixFound) {
            return;
        }
        // With a well-known NAT46 prefix, the real addresses must be neither "any" nor private
        if (realNwObjs.isEmpty()) {
            // An empty real list is treated as IPv4 "any" and reported as such.
            MessageData violationData = newMessageData(IpErrorMessageType.NAT46_IPV4_ANY_NOT_ALLOWED_WITH_IPV6_WELLKNOWN_PREFIX, addressFieldType, natRule);
            constraintViolations.add(violationData);
        } else {
            // Each private real address gets its own message, naming the object and giving its
            // value.
            for (NetworkObject nw : realNwObjs) {
                IPAddress ip = nwUuidtoIpAddrMap.get(nw.getUuid());
                if (!ip.isPrivate()) { // Check if IP address is defined to be in private range
                    continue;
                }
                MessageData violationData = newMessageData(IpErrorMessageType.NAT46_IPV4_PRIVATE_NOT_ALLOWED_WITH_IPV6_WELLKNOWN_PREFIX, addressFieldType, natRule, nw.getName(), nw.getValue());
                constraintViolations.add(violationData);
            } 
        }
    }
    
    /**
     * Checks a NAT64 mapping: the real IPv6 side must not cover too many hosts, and its networks
     * must meet the minimum prefix length.
     */
    private void validateIpv6ToIpv4Mapping(NatRuleBase natRule, 
                                           ValidationContext context,
                                           List<MessageData> constraintViolations,
                                           NatType natType,
                                           List<NetworkObject> realNwObjs, 
                                           List<NetworkObject> mappedNwObjs, 
                                           Map<String, IPAddress> nwUuidtoIpAddrMap,
                                           Map<String, IPMask> nwUuidToIpMaskMap,
                                           AddressFieldType addressFieldType) {
        
        // Unlike the NAT46 check, a non-static NAT64 mapping returns here without adding any
        // message.
        if (natType != NatType.STATIC) {
            return; // Only static mappings are validated here
        } 
            
        // Names of networks with too short a prefix are gathered into one comma-separated list, so
        // at most one prefix message is added however many networks fail.
        StringBuilder nwNamesWithTooShortPrefix = new StringBuilder("");
        // BigInteger is used because IPv6 address counts can run up to 2^128, far beyond long.
        BigInteger hostCount = BigInteger.ZERO; 
        for (NetworkObject origNw : realNwObjs) {
            IPAddress ipAddr = nwUuidtoIpAddrMap.get(origNw.getUuid()); // Get cached IP address object
            if ((ipAddr == null) || (!ipAddr.isIPV6())) {
                continue; // Skip IPv4 addresses 
            }  
            
            // A host adds one address. Range objects are neither counted nor prefix-checked.
            if  (origNw.getSubType() == NetworkObjectType.HOST) {
                hostCount = hostCount.add(BigInteger.ONE);
            } else if (origNw.getSubType() == NetworkObjectType.NETWORK) {
                if (context.getParam().isFromEitherOf(new RequestSourceType[] {RequestSourceType.REST_CLIENT, RequestSourceType.CONFIG_IMPORT_EXPORT}) 
                        && NetworkObjectUtils.getIPAddress(origNw).isWildAnyAddress()) {
                    // REST or config import operation on network object with "any" ip
                    MessageData violationData = newMessageData(IpErrorMessageType.NAT64_IPV6_ANY_CANNOT_BE_USED, addressFieldType, natRule, origNw.getName()); 
                    constraintViolations.add(violationData); 
                    continue;
                }
                IPMask ipMask = nwUuidToIpMaskMap.get(origNw.getUuid());
                // Adds the number of addresses between the network's address and the final address
                // under its mask, as computed by getBigRangeCount.
                BigInteger thisCount = ipAddr.getBigRangeCount(ipAddr.getFinalAddress(ipMask));
                hostCount = hostCount.add(thisCount);
                
                // For example, a /48 network is added to the list, while a /64 network is not.
                if (ipMask.getMaskLength() < IPV6_MIN_PREFIX_LENGTH_FOR_REAL_ADDRESS) {
                    // Add to GROUP of NetworkObjects, missing the prefix length requirement
                    if (nwNamesWithTooShortPrefix.length() > 0) {
                        nwNamesWithTooShortPrefix.append(", ");
                    }
                    nwNamesWithTooShortPrefix.append(origNw.getName());
                }
            }
        }
        // Validate host count
        if (hostCount.compareTo(IPV6_MAX_HOST_COUNT_FOR_IPV6_IPV4_MAPPING) > 0) {
            // Only a total strictly above the limit is reported; the message carries the actual
            // count and the limit as decimal strings.
            MessageData violationData = newMessageData(IpErrorMessageType.NAT64_IPV6_HOST_COUNT_TOO_HIGH, 
                                                        addressFieldType, natRule, hostCount.toString(),
                                                        IPV6_MAX_HOST_COUNT_FOR_IPV6_IPV4_MAPPING.toString());
            constraintViolations.add(violationData);
        }
        
        // Check if there is any network with too short prefix
        if (nwNamesWithTooShortPrefix.length() > 0) {
            // One message for all short-prefix networks, for example "netA, netB".
            MessageData violationData = newMessageData(IpErrorMessageType.NAT64_IPV6_PREFIX_TOO_SHORT, addressFieldType, natRule, nwNamesWithTooShortPrefix.toString());
            constraintViolations.add(violationData);
        }
    }
    
    /**
     * Checks a NAT66 mapping by pairing every real IPv6 object that has a mask with every mapped
     * IPv6 object, so n real and m mapped objects can yield up to n×m pair messages.
     */
    private void validateIpv6ToIpv6Mapping(NatRuleBase natRule,
                                            ValidationContext context,
                                            List<MessageData> constraintViolations,
                                            NatType natType,
                                            List<NetworkObject> realNwObjs, 
                                            List<NetworkObject> mappedNwObjs, 
                                            Map<String, IPAddress> nwUuidtoIpAddrMap,
                                            Map<String, IPMask> nwUuidToIpMaskMap,
                                            AddressFieldType addressFieldType) {
        
        // As with NAT64, a non-static mapping returns without any message.
        if (natType != NatType.STATIC) {
            return; // Only static mappings are validated here
        } 
                                                
        for (NetworkObject realObj : realNwObjs) {
            IPAddress realIp = nwUuidtoIpAddrMap.get(realObj.getUuid());
            if ((realIp == null) || (!realIp.isIPV6())) {
                continue; // Skip IPv4
            }
            IPMask realMask = nwUuidToIpMaskMap.get(realObj.getUuid());
            if (realMask == null) {
                continue; // no mask available
            }
            // The minimum prefix length check adds one message per real object, before and
            // separate from the pairwise checks.
            if (realMask.getMaskLength() < IPV6_MIN_PREFIX_LENGTH_FOR_REAL_ADDRESS) {
                MessageData violationData = newMessageData(IpErrorMessageType.NAT66_REAL_PREFIX_TOO_SHORT, addressFieldType, natRule, realObj.getName());
                constraintViolations.add(violationData);
            }
            for (NetworkObject mappedObj : mappedNwObjs) {
                IPAddress mappedIp = nwUuidtoIpAddrMap.get(mappedObj.getUuid());
                if ((mappedIp == null) || (!mappedIp.isIPV6())) {
                    continue; // Skip IPv4
                } 
                // A mapped IPv6 host is reported once for every real object it is paired with.
                if  (mappedObj.getSubType() == NetworkObjectType.HOST) {
                    MessageData violationData = newMessageData(IpErrorMessageType.NAT66_MAPPED_HOST_NOT_ALLOWED_WITH_REAL_SUBNET, 
                                                               addressFieldType, natRule, realObj.getName(), mappedObj.getName());
                    constraintViolations.add(violationData);
                } else {
                    IPMask mappedMask = nwUuidToIpMaskMap.get(mappedObj.getUuid());
                    if (mappedMask == null) {
                        continue; // no mask available
                    }
                    // For example, real /64 with mapped /80 is flagged because 64 < 80, while real
                    // /96 with mapped /80 passes.
                    if (realMask.getMaskLength() < mappedMask.getMaskLength()) {
                        MessageData violationData = newMessageData(IpErrorMessageType.NAT66_REAL_PREFIX_SHORTER_THAN_MAPPED_PREFIX, 
                                                                   addressFieldType, natRule, realObj.getName(), mappedObj.getName());
                        constraintViolations.add(violationData);
                    }
                }
            }
        }
    }
    
    /**
     * True only when the list holds both kinds: [IPv4, IPv6] gives true, while all IPv4, all IPv6,
     * null or empty give false.
     */
    protected boolean hasMixedIpv4AndIpv6(List<IPAddress> ipAddrs) {
        if ((ipAddrs == null) || (ipAddrs.isEmpty())) {
            return false;
        }
        int ipv6Count = countIpv6Addresses(ipAddrs);
        
        return (ipv6Count != 0) && (ipv6Count != ipAddrs.size());
    }

    /**
     * Returns 0 for null or empty lists; the callers above rely on this to treat an empty side as
     * IPv4.
     */
    protected int countIpv6Addresses(List<IPAddress> ipAddrs) {
        if ((ipAddrs == null) || (ipAddrs.isEmpty())) {
            return 0;
        }
        int ipv6Count = 0;
        for (IPAddress ipAddr : ipAddrs) {
            if (ipAddr.isIPV6()) {
                ipv6Count++;
            }
        }
        return ipv6Count;
    }
    
    /**
     * Returned by validateIpAddresssMapping so callers can tell which family translation the real
     * and mapped addresses form.
     */
    static public enum IpMappingType {
        IPV4_TO_IPV6,
        IPV6_TO_IPV4,
        IPV6_TO_IPV6,
        IPV4_TO_IPV4
    }
}
