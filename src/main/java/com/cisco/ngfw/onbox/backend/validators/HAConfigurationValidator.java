/*
 * Validates an update to the high-availability configuration and returns a list of validation
 * messages rather than throwing. The update path runs every check in one pass, each adding its own
 * message, so a caller sees all problems at once. The checks cover: the kind and usage of the
 * failover and stateful links' interfaces, the eight optional IPv4/IPv6 link addresses, pairing
 * and subnet rules between those addresses, repository-wide interface state and the current HA
 * node state. The subnet comparisons run only when every mask parses. A final overlap check
 * against other interfaces runs only when nothing else failed.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.models.utils.IPAddressValidationUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.HyperliteUtils;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InetAddressBase;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPowerDown;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring-managed validator for HAConfiguration. Creation is rejected outright, and updates go
 * through checkvalidations.
 */
@Component
public class HAConfigurationValidator extends ConfigEntityValidator<HAConfiguration>
{
    public final static Logger logger = LoggerFactory.getLogger(HAConfigurationValidator.class);

    /**
     * Fixed message arguments that name the address family or the HA link field a violation refers
     * to.
     */
    private static final String IPV4 = "IPv4";
    private static final String IPV6 = "IPv6";
    private static final String IPV4ORIPV6 = "IPv4 or IPv6";
    private static final String FAILOVERINTERFACE = "failoverInterface";
    private static final String STATEFULINTERFACE = "statefulFailoverInterface";

    /**
     * Request parameters carrying the system user name, used for the HA status lookup in
     * validateHAConfigurationOnUpdate.
     */
    private final ServiceParam param = new ServiceParam().userName("system-user");

    /**
     * Repository for relationship and type queries in ifInterfaceIsUnused and
     * validateInterfacesUsingDHCPorPPPOEType. The other injected beans supply deployment state,
     * node state, the overlap check and the platform flag.
     */
    @Autowired ConfigurationEntityRepository configurationEntityRepository;
    @Autowired DeploymentUtils deploymentUtils;
    @Autowired HAStatusRepository haStatusRepository;
    @Autowired PhysicalInterfaceValidator physicalInterfaceValidator;
    @Autowired HyperliteUtils hyperliteUtils;

    /**
     * Every create request gets a VAL.invalidAction message naming CREATE, so creation never
     * passes this validator.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, HAConfiguration entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        constraintViolations.add(new MessageData("VAL.invalidAction", new String[] { ActionType.CREATE.toString() }));

        return constraintViolations;
    }

    /**
     * Updates carry no extra logic beyond the shared rule set in checkvalidations.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, HAConfiguration entity, ValidationContext context) {
        List<MessageData> constraintViolations = checkvalidations(entity, context);
        return constraintViolations;
    }

    /**
     * Runs every rule against the entity and accumulates messages, so one bad field does not hide
     * the others. Two gates exist: the subnet comparisons need all masks valid, and the
     * address-space overlap check needs an empty list.
     */
    private List<MessageData> checkvalidations(HAConfiguration entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>();
        // Set when both links use the same interface. It switches on the matching-address rule and
        // switches off the rule that the two links must use different subnets.
        Boolean sameInterface = false;

        // Both links must sit on a physical or EtherChannel interface. A null interface fails here
        // because isInstance is false for null.
        if (!checkIfPhysicalOrEtherchannelInterface(entity.getFailoverInterface())) {
            constraintViolations.add(
                    new MessageData("VAL.invalidHAInterface", null,
                    entity,
                    new String[] { FAILOVERINTERFACE }));
        }
        if (!checkIfPhysicalOrEtherchannelInterface(entity.getStatefulFailoverInterface())) {
            constraintViolations.add(
                    new MessageData("VAL.invalidHAInterface", null,
                    entity,
                    new String[] { STATEFULINTERFACE }));
        }
        // An EtherChannel used for HA must have at least one member interface; other interface
        // types pass this check.
        if (!checkIfMemberIntfExistsInEtherchannelIntf(entity.getFailoverInterface()))
        {
            constraintViolations.add(
                    new MessageData("VAL.invalidEtherChannelHAInterface", null,
                    entity,
                    new String[] { FAILOVERINTERFACE }));
        }
        if (!checkIfMemberIntfExistsInEtherchannelIntf(entity.getStatefulFailoverInterface()))
        {
            constraintViolations.add(
                    new MessageData("VAL.invalidEtherChannelHAInterface", null,
                    entity,
                    new String[] { STATEFULINTERFACE }));
        }

        // The interface must not be referenced by any configuration object other than this HA
        // configuration itself.
        if (!ifInterfaceIsUnused(entity,entity.getFailoverInterface()))
            constraintViolations.add(
                    new MessageData("VAL.usedHAInterface", null, entity,
                    new String[] { FAILOVERINTERFACE }));

        if (!ifInterfaceIsUnused(entity,entity.getStatefulFailoverInterface()))
            constraintViolations.add(
                    new MessageData("VAL.usedHAInterface", null, entity,
                    new String[] { STATEFULINTERFACE }));

        // An interface that already contains subinterfaces cannot carry an HA link.
        if (interfaceHasSubinterface(entity, entity.getFailoverInterface()))
            constraintViolations.add(new MessageData("VAL.interfaceHasSubInterfaces", null, entity,
                    new String[] { FAILOVERINTERFACE }));

        if (interfaceHasSubinterface(entity, entity.getStatefulFailoverInterface()))
            constraintViolations.add(new MessageData("VAL.interfaceHasSubInterfaces", null, entity,
                    new String[] { STATEFULINTERFACE }));

        // Each of the eight link addresses is checked on its own; absent (null) addresses add
        // nothing.
        constraintViolations.addAll(validateIPV4Address(entity.getPrimaryFailoverIPv4()));
        constraintViolations.addAll(validateIPV4Address(entity.getSecondaryFailoverIPv4()));
        constraintViolations.addAll(validateIPV4Address(entity.getPrimaryStatefulFailoverIPv4()));
        constraintViolations.addAll(validateIPV4Address(entity.getSecondaryStatefulFailoverIPv4()));
        constraintViolations.addAll(validateIPV6Address(entity.getPrimaryFailoverIPv6()));
        constraintViolations.addAll(validateIPV6Address(entity.getSecondaryFailoverIPv6()));
        constraintViolations.addAll(validateIPV6Address(entity.getPrimaryStatefulFailoverIPv6()));
        constraintViolations.addAll(validateIPV6Address(entity.getSecondaryStatefulFailoverIPv6()));

        // HA interfaces must have no logical name. A null or empty name passes, while any other
        // name, even whitespace, adds VAL.haInterfaceNameNotEmpty.
        InterfaceBase tempIntBase = entity.getFailoverInterface();
        if (!(StringUtils.isEmpty(tempIntBase.getName())))
        {
            constraintViolations.add(new MessageData("VAL.haInterfaceNameNotEmpty", null, entity,
                    new String[] { FAILOVERINTERFACE }));

        }

        tempIntBase = entity.getStatefulFailoverInterface();
        if (!(StringUtils.isEmpty(tempIntBase.getName())))
        {
            constraintViolations.add(new MessageData("VAL.haInterfaceNameNotEmpty", null, entity,
                    new String[] { STATEFULINTERFACE }));
        }

        // The interface must carry no IP address of its own. The message argument joins the field
        // name with the hardware name, for example "failoverInterface " followed by the hardware
        // name.
        if (!ifInterfaceHasIP(entity, entity.getFailoverInterface()))
        {
            constraintViolations.add(new MessageData("VAL.removeExistingIPFromHAInterface", null, entity,
                    new String[] { FAILOVERINTERFACE + " " + entity.getFailoverInterface().getHardwareName() }));
        }
        if (!ifInterfaceHasIP(entity, entity.getStatefulFailoverInterface()))
        {
            constraintViolations.add(new MessageData("VAL.removeExistingIPFromHAInterface", null, entity,
                    new String[] { STATEFULINTERFACE +" " + entity.getStatefulFailoverInterface().getHardwareName() }));
        }

        // Each link needs a primary and a secondary address in some family. Example: a primary
        // with only IPv4 and a secondary with only IPv6 passes here, but then trips the
        // type-mismatch rule and both per-family pairing rules below.
        if (((!usedIP(entity.getPrimaryFailoverIPv4()) && !usedIP(entity.getPrimaryFailoverIPv6())) ||
                (!usedIP(entity.getSecondaryFailoverIPv4()) && !usedIP(entity.getSecondaryFailoverIPv6()))))
        {
            constraintViolations.add(new MessageData("VAL.haPrimaryAndSecondaryAddressesRequired", null, entity,
                    new String[] { IPV4ORIPV6, entity.getFailoverName() }));
        }
        if (((!usedIP(entity.getPrimaryStatefulFailoverIPv4()) && !usedIP(entity.getPrimaryStatefulFailoverIPv6())) ||
                (!usedIP(entity.getSecondaryStatefulFailoverIPv4()) && !usedIP(entity.getSecondaryStatefulFailoverIPv6()))))
        {
            constraintViolations.add(new MessageData("VAL.haPrimaryAndSecondaryAddressesRequired", null, entity,
                    new String[] { IPV4ORIPV6, entity.getStatefulFailoverName() }));
        }
        // The && chain stops at the first invalid mask, so at most one mask or prefix message is
        // added and later masks are not examined. Order: primary failover v4, primary stateful v4,
        // secondary failover v4, secondary stateful v4, then the same four for v6.
        Boolean continueSubnetValidation =  isMaskValid(entity.getPrimaryFailoverIPv4(),constraintViolations) &&
                isMaskValid(entity.getPrimaryStatefulFailoverIPv4(),constraintViolations) &&
                isMaskValid(entity.getSecondaryFailoverIPv4(),constraintViolations) &&
                isMaskValid(entity.getSecondaryStatefulFailoverIPv4(),constraintViolations) &&
                isMaskValid(entity.getPrimaryFailoverIPv6(), constraintViolations) &&
                isMaskValid(entity.getPrimaryStatefulFailoverIPv6(),constraintViolations) &&
                isMaskValid(entity.getSecondaryFailoverIPv6(),constraintViolations) &&
                isMaskValid(entity.getSecondaryStatefulFailoverIPv6(),constraintViolations);

        // Interfaces are compared by UUID. When both links share one interface, each failover
        // address must equal its stateful counterpart, meaning both absent, or on the same subnet
        // with the same address text.
        if (entity.getFailoverInterface().getUuid().equals(entity.getStatefulFailoverInterface().getUuid()))
        {
            sameInterface = true;
            // continueSubnetValidation comes first so onSameSubNet never runs on a mask that
            // isMaskValid rejected.
            if (continueSubnetValidation && ((!equalAddressObjects(entity.getPrimaryFailoverIPv4(), entity.getPrimaryStatefulFailoverIPv4())) ||
                    !equalAddressObjects(entity.getPrimaryFailoverIPv6(), entity.getPrimaryStatefulFailoverIPv6()) ||
                    !equalAddressObjects(entity.getSecondaryFailoverIPv4(), entity.getSecondaryStatefulFailoverIPv4()) ||
                    !equalAddressObjects(entity.getSecondaryFailoverIPv6(), entity.getSecondaryStatefulFailoverIPv6())))
            {
                constraintViolations.add(
                        new MessageData("VAL.haNoneMatchingAddresses", null, entity));
            }
        }

        // A link may use IPv4 or IPv6 but not both. Any address of each family on the same link
        // triggers the mismatch.
        if ((usedIP(entity.getPrimaryFailoverIPv4()) || usedIP(entity.getSecondaryFailoverIPv4())) &&
                (usedIP(entity.getPrimaryFailoverIPv6()) || usedIP(entity.getSecondaryFailoverIPv6())))
        {
            constraintViolations.add(
                    new MessageData("VAL.ipAddressTypeMismatch", null, entity,
                            new String[] { entity.getFailoverName() }));
        }
        if ((usedIP(entity.getPrimaryStatefulFailoverIPv4()) || usedIP(entity.getSecondaryStatefulFailoverIPv4())) &&
                (usedIP(entity.getPrimaryStatefulFailoverIPv6()) || usedIP(entity.getSecondaryStatefulFailoverIPv6())))
        {
            constraintViolations.add(
                    new MessageData("VAL.ipAddressTypeMismatch", null, entity,
                            new String[] { entity.getStatefulFailoverName() }));
        }
        // Within one family a link needs both a primary and a secondary address, or neither. This
        // and the next three blocks apply the same rule to each link and family.
        if( (usedIP(entity.getPrimaryFailoverIPv4()) && !usedIP(entity.getSecondaryFailoverIPv4())) ||
                (!usedIP(entity.getPrimaryFailoverIPv4()) && usedIP(entity.getSecondaryFailoverIPv4())))
        {
            constraintViolations.add(
                    new MessageData("VAL.haPrimaryAndSecondaryAddressesRequired", null, entity,
                            new String[] { IPV4, entity.getFailoverName() }));
        }
        if( (usedIP(entity.getPrimaryFailoverIPv6()) && !usedIP(entity.getSecondaryFailoverIPv6())) ||
                (!usedIP(entity.getPrimaryFailoverIPv6()) && usedIP(entity.getSecondaryFailoverIPv6())))
        {
            constraintViolations.add(
                    new MessageData("VAL.haPrimaryAndSecondaryAddressesRequired", null, entity,
                            new String[] { IPV6, entity.getFailoverName() }));
        }
        if( (usedIP(entity.getPrimaryStatefulFailoverIPv4()) && !usedIP(entity.getSecondaryStatefulFailoverIPv4())) ||
                (!usedIP(entity.getPrimaryStatefulFailoverIPv4()) && usedIP(entity.getSecondaryStatefulFailoverIPv4())))
        {
            constraintViolations.add(
                    new MessageData("VAL.haPrimaryAndSecondaryAddressesRequired", null, entity,
                            new String[] { IPV4, entity.getStatefulFailoverName() }));
        }
        if( (usedIP(entity.getPrimaryStatefulFailoverIPv6()) && !usedIP(entity.getSecondaryStatefulFailoverIPv6())) ||
                (!usedIP(entity.getPrimaryStatefulFailoverIPv6()) && usedIP(entity.getSecondaryStatefulFailoverIPv6())))
        {
            constraintViolations.add(
                    new MessageData("VAL.haPrimaryAndSecondaryAddressesRequired", null, entity,
                            new String[] { IPV6, entity.getStatefulFailoverName() }));
        }
        // All subnet comparisons below parse masks and prefixes, so they run only after every mask
        // was accepted. This keeps onSameSubNet from parsing a rejected mask.
        if(continueSubnetValidation)
        {
            if (!onSameSubNet(entity.getPrimaryFailoverIPv4(), entity.getSecondaryFailoverIPv4()) ||
                    !onSameSubNet(entity.getPrimaryFailoverIPv6(), entity.getSecondaryFailoverIPv6()))
            {
                constraintViolations.add(
                        new MessageData("VAL.haLinkNotOnSameSubnet", null, entity,
                                new String[] { entity.getFailoverName()}));
            }
            if (!onSameSubNet(entity.getPrimaryStatefulFailoverIPv4(), entity.getSecondaryStatefulFailoverIPv4()) ||
                    !onSameSubNet(entity.getPrimaryStatefulFailoverIPv6(), entity.getSecondaryStatefulFailoverIPv6()))
            {
                constraintViolations.add(
                        new MessageData("VAL.haLinkNotOnSameSubnet", null, entity,
                                new String[] {  entity.getStatefulFailoverName()}));
            }
            if (!sameInterface)
            { //the failover and stateful links must not share a subnet.
                // The primary stands for the link's subnet when set, otherwise the secondary.
                // Disagreement between the two is reported by the check above.
                IPv4Address ipv4FailoverAddress = usedIP(entity.getPrimaryFailoverIPv4()) ? entity.getPrimaryFailoverIPv4() : entity.getSecondaryFailoverIPv4();
                IPv4Address ipv4StatefulAddress = usedIP(entity.getPrimaryStatefulFailoverIPv4()) ? entity.getPrimaryStatefulFailoverIPv4(): entity.getSecondaryStatefulFailoverIPv4();
                if(usedIP(ipv4FailoverAddress)  && usedIP(ipv4StatefulAddress) && onSameSubNet(ipv4FailoverAddress,ipv4StatefulAddress) )
                {
                    constraintViolations.add(new MessageData("VAL.haBothLinksAreOnSameSubnet", null, entity, new String[] {"IPv4"}));
                }
                IPv6Address ipv6FailoverAddress = usedIP(entity.getPrimaryFailoverIPv6()) ? entity.getPrimaryFailoverIPv6() : entity.getSecondaryFailoverIPv6();
                IPv6Address ipv6StatefulAddress = usedIP(entity.getPrimaryStatefulFailoverIPv6()) ? entity.getPrimaryStatefulFailoverIPv6(): entity.getSecondaryStatefulFailoverIPv6();
                if(usedIP(ipv6FailoverAddress)  && usedIP(ipv6StatefulAddress) && onSameSubNet(ipv6FailoverAddress,ipv6StatefulAddress) )
                {
                    constraintViolations.add(new MessageData("VAL.haBothLinksAreOnSameSubnet", null, entity, new String[] {"IPv6"}));
                }
            }
            // The primary and secondary of a link may not be the same address. Here identical
            // means same subnet and same trimmed address text, checked per link and family.
            if(areIdenticalAddresses(entity.getPrimaryFailoverIPv4(),entity.getSecondaryFailoverIPv4()))
            {
                constraintViolations.add(new MessageData("VAL.haIdenticalAddresses", null, entity, new String[] {entity.getFailoverName(), IPV4}));
            }
            if(areIdenticalAddresses(entity.getPrimaryFailoverIPv6(),entity.getSecondaryFailoverIPv6()))
            {
                constraintViolations.add(new MessageData("VAL.haIdenticalAddresses", null, entity, new String[] { entity.getFailoverName(), IPV6}));
            }
            if(areIdenticalAddresses(entity.getPrimaryStatefulFailoverIPv4(),entity.getSecondaryStatefulFailoverIPv4()))
            {
                constraintViolations.add(new MessageData("VAL.haIdenticalAddresses", null, entity, new String[] {entity.getStatefulFailoverName(), IPV4}));
            }
            if(areIdenticalAddresses(entity.getPrimaryStatefulFailoverIPv6(),entity.getSecondaryStatefulFailoverIPv6()))
            {

                constraintViolations.add(new MessageData("VAL.haIdenticalAddresses", null, entity, new String[] {entity.getStatefulFailoverName(), IPV6}));
            }
        }
        // These checks do not depend on the link addresses. The DHCP/PPPoE scan covers every
        // addressable interface in the repository, not only the two HA interfaces.
        validateIfEtherChannelInterfaceEnabled(constraintViolations, entity);
        validateInterfacesUsingDHCPorPPPOEType(constraintViolations);
        validateHAConfigurationOnUpdate(constraintViolations);

        verifyHAInterfacePassiveMode(entity, constraintViolations);

        // The overlap check against existing interfaces runs only on an otherwise valid
        // configuration, so its messages never mix with the ones above.
        if (constraintViolations.isEmpty()) {
            validateIPAddressesFallInInterfaceAddressSpace(entity, constraintViolations, context);
        }

        return constraintViolations;
    }

    /**
     * Returns a fresh list for one IPv6 address. Null yields an empty list.
     */
    private List<MessageData> validateIPV6Address(IPv6Address ipv6Address) {
        List<MessageData> constraintViolations = new ArrayList<>();

        if(null != ipv6Address) {
            IPAddressValidationUtils.validateInterfaceIPv6Address(ipv6Address, constraintViolations);
            // Blocked and reserved ranges are tested only when basic address validation passed. A
            // blocked address takes precedence, so at most one of the two messages is added.
            if(constraintViolations.isEmpty()) {
                if (IPAddressValidationUtils.fallsIntoBlockedIpv6Address(ipv6Address.getIpAddress()))
                    constraintViolations.add(new MessageData("VAL.ipAddressIsBlocked",
                            ipv6Address, new String[]{ipv6Address.getIpAddress()}));
                else if (IPAddressValidationUtils.fallsIntoReservedIpv6Subnet(ipv6Address.getIpAddress())) {
                    // The message lists all reserved ranges joined with commas, next to the
                    // offending address.
                    constraintViolations.add(new MessageData("VAL.ipv6SubnetOverlap",
                            ipv6Address, new String[]{ipv6Address.getIpAddress(), String.join(",", IPAddressValidationUtils.IPV6_NLP_RESERVED_RANGES)}));
                }
            }
        }
        return constraintViolations;
    }

    /**
     * IPv4 counterpart of validateIPV6Address. It has the blocked-address test but no
     * reserved-subnet test.
     */
    private List<MessageData> validateIPV4Address(IPv4Address ipv4Address) {
        List<MessageData> constraintViolations = new ArrayList<>();

        if(null != ipv4Address) {
            IPAddressValidationUtils.validateInterfaceIpv4Address(ipv4Address, constraintViolations);
            if (constraintViolations.isEmpty()) {
                if (IPAddressValidationUtils.fallsIntoBlockedIpv4Address(ipv4Address.getIpAddress()))
                    constraintViolations.add(new MessageData("VAL.ipAddressIsBlocked",
                            ipv4Address, new String[] { ipv4Address.getIpAddress() }));
            }
        }
        return constraintViolations;
    }
    /**
     * At most one message is added. A deployment in progress is reported first, and the node state
     * is queried only when no deployment is running.
     */
    public void validateHAConfigurationOnUpdate(List<MessageData> constraintViolations)
    {
        if(deploymentUtils.isHADeploymentInProgress())
        {
            constraintViolations.add(new MessageData("VAL.haActionDuringDeployment", new String[0]));
        }
        else if (haStatusRepository.getEntity(null, (RepositoryParam) param).getNodeState() != HANodeState.SINGLE_NODE)
        {
            constraintViolations.add(new MessageData("VAL.haConfigurationModificationNotAllowed", new String[0]));
        }
    }

    /**
     * Adds a message for each HA interface whose mode is PASSIVE. Interfaces that are neither
     * physical nor EtherChannel are skipped, since the type check already reports them.
     */
    public void verifyHAInterfacePassiveMode(HAConfiguration entity, List<MessageData> constraintViolations)
    {
        if (checkIfPhysicalOrEtherchannelInterface(entity.getFailoverInterface()))
        {
            // The EtherChannel cast cannot fail, because the guard above admitted only physical or
            // EtherChannel interfaces.
            if (((entity.getFailoverInterface()) instanceof PhysicalInterface) ? ((PhysicalInterface)entity.getFailoverInterface()).getMode().equals(InterfaceModeType.PASSIVE) :
                    ((EtherChannelInterface)entity.getFailoverInterface()).getMode().equals(InterfaceModeType.PASSIVE))
            {
                constraintViolations.add(new MessageData("VAL.interfaceWithPassiveMode",
                        FAILOVERINTERFACE, entity));
            }
        }
        if (checkIfPhysicalOrEtherchannelInterface(entity.getStatefulFailoverInterface()))
        {
            if (((entity.getStatefulFailoverInterface()) instanceof PhysicalInterface) ? ((PhysicalInterface)entity.getStatefulFailoverInterface()).getMode().equals(InterfaceModeType.PASSIVE) :
                    ((EtherChannelInterface)entity.getStatefulFailoverInterface()).getMode().equals(InterfaceModeType.PASSIVE))
            {
                constraintViolations.add(new MessageData("VAL.interfaceWithPassiveMode",
                        STATEFULINTERFACE, entity));
            }
        }
    }

    /**
     * Returns true when either address is missing, or when both are in the same family and share a
     * network. Mixed families, and IPv6 text without a valid "/prefix", return false.
     */
    private <T extends InetAddressBase> boolean onSameSubNet(T address1, T address2)
    {
        if(address1 == null || address2 == null)
        {
            return true;
        }
        // An IPv4 address paired with an IPv6 address never counts as the same subnet.
        if((address1 instanceof IPv4Address && address2 instanceof IPv4Address) || (address1 instanceof IPv6Address && address2 instanceof IPv6Address))
        {
            if(address1 instanceof IPv4Address)
            {
                IPAddressType ip1 = new IPAddressType(((IPv4Address)address1).getIpAddress());
                IPAddressType ip2 = new IPAddressType(((IPv4Address) address2).getIpAddress());
                // The network prefix is computed with the netmask string exactly as stored,
                // whether dotted or a prefix length.
                String ip1Subnet = ip1.getNetworkPrefix(((IPv4Address) address1).getNetmask());
                String ip2Subnet = ip2.getNetworkPrefix(((IPv4Address) address2).getNetmask());
                String tmpMask1 = ((IPv4Address) address1).getNetmask().trim();
                // A mask without a dot is treated as a prefix length and converted to dotted form,
                // so a length on one side and a dotted mask on the other compare by the same
                // representation. Callers reach this only after isMaskValid accepted the mask.
                if (tmpMask1.indexOf('.') < 0) // prefix.
                {
                    tmpMask1 = IPMask.getMaskString(Integer.parseInt(tmpMask1));
                }

                String tmpMask2 = ((IPv4Address) address2).getNetmask().trim();
                if (tmpMask2.indexOf('.') < 0) // prefix.
                {
                    tmpMask2 = IPMask.getMaskString(Integer.parseInt(tmpMask2));
                }

                // Both the network prefix and the mask must match. The same network with /24 on
                // one side and /25 on the other returns false.
                if((ip1Subnet != null) && (ip2Subnet != null) &&
                        tmpMask1.equals(tmpMask2) && ip1Subnet.equals(ip2Subnet))
                {
                    return true;
                }
            }
            else if(address1 instanceof IPv6Address)
            {
                // IPv6 addresses carry their prefix length after a slash. Each address is compared
                // with its own length through IPAddressType.comparePrefix.
                String[] splitAddress1 = splitIpV6Address((IPv6Address)address1);
                String[] splitAddress2 = splitIpV6Address((IPv6Address)address2);
                if(splitAddress1 != null && splitAddress2 != null)
                {
                    IPAddressType ip1 = new IPAddressType(splitAddress1[0]);
                    IPAddressType ip2 = new IPAddressType(splitAddress2[0]);
                    int address1Mask = Integer.parseInt(splitAddress1[1]);
                    int address2Mask = Integer.parseInt(splitAddress2[1]);
                    return IPAddressType.comparePrefix(ip1, address1Mask, ip2, address2Mask);
                }
            }
        }
        return false;
    }

    /**
     * True only when both addresses are present, on the same subnet, and equal as text after
     * trimming spaces.
     */
    private <T extends InetAddressBase> Boolean areIdenticalAddresses(T address1, T address2)
    {
        if(address1 != null && address2 != null)
        {
            if(onSameSubNet(address1, address2))
            {
                if(address1.getIpAddress().trim().equals(address2.getIpAddress().trim()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both absent counts as equal. One absent and one present is unequal, because
     * areIdenticalAddresses requires both.
     */
    private <T extends InetAddressBase> Boolean equalAddressObjects(T address1, T address2)
    {
        if(address1 == null && address2 == null)
        {
            return true;
        }

        if(areIdenticalAddresses(address1,address2))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true for a null address, which is an optional link. Otherwise it validates the IPv4
     * netmask or IPv6 prefix and adds VAL.invalidSubnetMask or VAL.invalidPrefix when it fails.
     */
    private <T extends InetAddressBase> boolean isMaskValid(T ipLink, List<MessageData> constraintViolations)
    {
        Boolean isValid = false;
        if(ipLink != null )
        {
            // The class is compared exactly. An address whose class is exactly neither IPv4Address
            // nor IPv6Address returns false without adding a message.
            if(ipLink.getClass() == IPv4Address.class)
            {
                // An empty or null netmask leaves isValid false, so it is reported as an invalid
                // mask.
                if(!StringUtils.isEmpty(((IPv4Address)ipLink).getNetmask()))
                {
                    isValid = IPMask.validateAnyMask(((IPv4Address)ipLink).getNetmask(),false);
                }
                if(!isValid)
                {
                    constraintViolations.add(new MessageData("VAL.invalidSubnetMask",ipLink, new String[]{}));
                }
            }
            else if(ipLink.getClass() == IPv6Address.class)
            {
                // The prefix is the text after the slash. An address with no usable "/prefix" part
                // gives null and is reported as an invalid prefix.
                String[] splitIpv6 = splitIpV6Address((IPv6Address)ipLink);
                if(splitIpv6 != null)
                {
                    isValid = IPMask.validateAnyMask(splitIpv6[1], true);
                }
                if(!isValid)
                {
                    constraintViolations.add(new MessageData("VAL.invalidPrefix",ipLink, new String[]{}));
                }
            }
        }
        else
        {// null addresses are valid addresses for optional link.
            isValid = true;
        }
        return isValid;
    }

    /**
     * Splits IPv6 text into address and prefix length. Example: "2001:db8::1/64" gives
     * ["2001:db8::1", "64"], while "2001:db8::1", "a/b/c" and "/64" give null.
     */
    private String[] splitIpV6Address(IPv6Address ipv6Address)
    {
        if(ipv6Address == null)
        {
            return null;
        }
        // String.split drops trailing empty parts, so "2001:db8::1/" yields a single element and
        // is rejected by the length test.
        String[] splitIpv6 = ipv6Address.getIpAddress().split("/");
        if(splitIpv6.length != 2 || StringUtils.isEmpty(splitIpv6[0]) || StringUtils.isEmpty(splitIpv6[1]))
        {
            return null;
        }
        return splitIpv6;
    }

    @Override
    protected List<MessageData> validateDependentChange(HAConfiguration entity,
                                                        ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }


    /**
     * True for PhysicalInterface or EtherChannelInterface instances. Null or any other interface
     * type gives false.
     */
    private Boolean checkIfPhysicalOrEtherchannelInterface(InterfaceBase entity)
    {
        if(!(PhysicalInterface.class.isInstance(entity)) && !(EtherChannelInterface.class.isInstance(entity)))
        {
            return false;
        }
        return true;
    }

    /**
     * Non-EtherChannel interfaces always pass. An EtherChannel passes only with one or more member
     * interfaces.
     */
    private Boolean checkIfMemberIntfExistsInEtherchannelIntf(InterfaceBase entityInterface)
    {
        if(entityInterface instanceof EtherChannelInterface)
        {
            return ((EtherChannelInterface)entityInterface).getMemberInterfaces().size() > 0;
        }
        return true;
    }

    /**
     * Decides whether anything other than this HA configuration refers to the interface. The
     * interface is unused when no relation is left after removing this entity and, on Hyperlite,
     * the bypass entries that do not count.
     */
    private Boolean ifInterfaceIsUnused(HAConfiguration entity, InterfaceBase entityInterface) {
        // Looks up all configuration objects with a relationship pointing at the interface's UUID.
        Collection<ConfigEntity> relations = configurationEntityRepository.getAllIncomingRelationships(InterfaceBase.class, entityInterface.getUuid(), new RepositoryParam());
        boolean isInterfaceUnused = true;
        List<String> relatedNodes = new ArrayList<String>();

        if(relations.size() == 0)
            return isInterfaceUnused;

        if (relations.size() != 0)
        {
            for(ConfigEntity configEntity : relations)
            {
                // Only UUIDs are kept, so the filters below compare identifiers rather than entity
                // objects.
                relatedNodes.add(configEntity.getUuid());
            }
            logger.info("Related Nodes: " + relatedNodes);
            Iterator<String> itr = relatedNodes.iterator();

            /*
             * Remove the current HA configuration object from the list of
             * incoming relations.
             */
            while (itr.hasNext())
            {
                String node = itr.next();
                // The iterator's remove drops every entry matching this HA configuration's UUID
                // without a concurrent-modification error.
                if (node.equals(entity.getUuid()))
                {
                    itr.remove();
                }
            }

            if(hyperliteUtils.isHyperlite())
            {
                /*
                 * A hardware bypass attached to the interface also shows up as a relation.
                 * Drop it from the list when its power-down bypass is disabled and it does not bypass immediately.
                 */
                logger.info("Hyperlite Platform");
                // All hardware bypass objects are loaded, and only those whose UUID is among the
                // remaining relations are considered.
                Collection<HardwareBypass> hardwareBypass = configurationEntityRepository.getAll(HardwareBypass.class,new RepositoryParam()).getEntities();

                if(null != hardwareBypass && hardwareBypass.size()>0 && relatedNodes.size()>0)
                {
                    for(HardwareBypass bypass : hardwareBypass)
                    {
                        if(relatedNodes.contains(bypass.getUuid()))
                        {
                            // A bypass with DISABLE_BYPASS_POWERDOWN and bypass-immediately false
                            // does not count as usage. Example: relations holding only this HA
                            // configuration and such a bypass leave an empty list, so the
                            // interface is unused.
                            if(bypass.getBypassPowerDown().equals(HardwareBypassPowerDown.DISABLE_BYPASS_POWERDOWN)
                                    && !bypass.getBypassImmediately())
                            {
                                relatedNodes.remove(bypass.getUuid());
                            }
                        }
                    }
                }

            }

            // Any relation left over, such as another configuration object referencing the
            // interface, makes it count as used.
            isInterfaceUnused = (relatedNodes.size() == 0);
            logger.info("Remaining Related Nodes: " + relatedNodes);
        }

        return isInterfaceUnused;
    }

    /**
     * Reads the contained-object count from physical and EtherChannel interfaces. Other types keep
     * a count of zero and report no subinterfaces.
     */
    private Boolean interfaceHasSubinterface(HAConfiguration entity, InterfaceBase entityInterface){
        Integer childrenCount = 0;
        if(entityInterface instanceof PhysicalInterface)
        {
            childrenCount = ((PhysicalInterface)entityInterface).getContainedCount();
        }
        else if (entityInterface instanceof EtherChannelInterface)
        {
            childrenCount = ((EtherChannelInterface)entityInterface).getContainedCount();
        }
        return childrenCount > 0;
    }

    /**
     * Returns true only when the interface has no IPv4 address and no IPv6 address. It returns
     * false as soon as one non-blank address is found.
     */
    private Boolean ifInterfaceHasIP(HAConfiguration entity, InterfaceBase entityInterface){
        InterfaceIPv4 ipv4 = entityInterface.getIpv4();
        InterfaceIPv6 ipv6 = entityInterface.getIpv6();

        // An IPv4 address consisting only of whitespace is treated as absent.
        if(null != ipv4 && null != ipv4.getIpAddress() &&
                null != ipv4.getIpAddress().getIpAddress() && 0 != ipv4.getIpAddress().getIpAddress().trim().length() )
        {
            return false;
        }

        // Any single non-blank entry in the IPv6 address list is enough to return false.
        if(null != ipv6  && null != ipv6.getIpAddresses() && 0 != ipv6.getIpAddresses().size())
        {
            List<HAIPv6Address> ipv6Addresses = ipv6.getIpAddresses();
            for(HAIPv6Address ipv6Address : ipv6Addresses)
            {
               if(null != ipv6Address.getIpAddress() && 0 != ipv6Address.getIpAddress().trim().length() )
               {
                   return false;
               }
            }
        }
        return true;
    }

    /**
     * Every addressable interface in the repository with a DHCP or PPPoE IPv4 type adds a message
     * naming its hardware name. HA configuration is refused while such interfaces exist.
     */
    private void validateInterfacesUsingDHCPorPPPOEType(List<MessageData> constraintViolations)
    {
        RepositoryParam repositoryParam = new RepositoryParam().userName("");
        Collection<AddressableNetworkInterface> addressableNetworkInterfaces  = configurationEntityRepository.getAllObjectsOfType(AddressableNetworkInterface.class,
                repositoryParam);

        for (AddressableNetworkInterface networkInterface : addressableNetworkInterfaces)
        {
            InterfaceIPv4 interfaceIPv4 = networkInterface.getIpv4();
            if( null != interfaceIPv4)
            {
                if(interfaceIPv4.getIpType() == IPv4Type.DHCP )
                {
                    constraintViolations.add(new MessageData("VAL.interfaceWithDHCPAddress",
                            new String[]{networkInterface.getHardwareName()}));
                }

                if(interfaceIPv4.getIpType() == IPv4Type.PPPOE )
                {
                    constraintViolations.add(new MessageData("VAL.interfaceWithPppoeType",
                            new String[]{networkInterface.getHardwareName()}));
                }
            }
        }
    }

    /**
     * Reuses the physical-interface overlap check by building a scratch PhysicalInterface that
     * carries the HA primary addresses. Only primary addresses are checked, and IPv4 is preferred
     * over IPv6.
     */
    private void validateIPAddressesFallInInterfaceAddressSpace(HAConfiguration entity, List<MessageData> constraintViolations, ValidationContext validationContext) {
        PhysicalInterface physicalInterface = new PhysicalInterface();
        InterfaceIPv4 interfaceIPv4 = new InterfaceIPv4();
        InterfaceIPv6 interfaceIPv6 = new InterfaceIPv6();
        physicalInterface.setIpv4(interfaceIPv4);
        physicalInterface.setIpv6(interfaceIPv6);
        HAIPv4Address haiPv4Address = new HAIPv4Address();
        HAIPv6Address haiPv6Address = new HAIPv6Address();
        HAIPv6Address haiPv6Address1 = new HAIPv6Address();

        // The IPv4 branch needs both primary IPv4 addresses. IPv6 is checked only when this branch
        // is not taken.
        if (null != entity.getPrimaryFailoverIPv4() && null != entity.getPrimaryStatefulFailoverIPv4()) {
            haiPv4Address.setIpAddress(entity.getPrimaryFailoverIPv4().getIpAddress());
            haiPv4Address.setNetmask(entity.getPrimaryFailoverIPv4().getNetmask());
            interfaceIPv4.setIpAddress(haiPv4Address);
            interfaceIPv6.setIpAddresses(null);
            // First call: the scratch interface holds the primary failover IPv4 address, with IPv6
            // cleared.
            physicalInterfaceValidator.validateOverlappingSubnet(constraintViolations, validationContext, physicalInterface);

            // The same address holder is overwritten for the stateful address. This works because
            // the previous validation call has already returned.
            haiPv4Address.setIpAddress(entity.getPrimaryStatefulFailoverIPv4().getIpAddress());
            haiPv4Address.setNetmask(entity.getPrimaryStatefulFailoverIPv4().getNetmask());
            interfaceIPv4.setIpAddress(haiPv4Address);
            interfaceIPv6.setIpAddresses(null);
            physicalInterfaceValidator.validateOverlappingSubnet(constraintViolations, validationContext, physicalInterface);
        } else if (null != entity.getPrimaryFailoverIPv6() && null != entity.getPrimaryStatefulFailoverIPv6()) {
            // Both IPv6 primaries go into one two-element list and are checked in a single call.
            // No netmask is set, because IPv6 text carries its own "/prefix".
            haiPv6Address1.setIpAddress(entity.getPrimaryStatefulFailoverIPv6().getIpAddress());
            haiPv6Address.setIpAddress(entity.getPrimaryFailoverIPv6().getIpAddress());
            interfaceIPv4.setIpAddress(null);
            interfaceIPv6.setIpAddresses(Arrays.asList(haiPv6Address, haiPv6Address1));
            physicalInterfaceValidator.validateOverlappingSubnet(constraintViolations, validationContext, physicalInterface);
        }
    }

    /**
     * An EtherChannel used as either HA link must be enabled. Other interface types are not
     * checked here.
     */
    private void validateIfEtherChannelInterfaceEnabled(List<MessageData> constraintViolations, HAConfiguration entity)
    {
        if(EtherChannelInterface.class.isInstance(entity.getFailoverInterface()))
        {
            if(!(entity.getFailoverInterface().getEnabled()))
            {
                constraintViolations.add(
                        new MessageData("VAL.disabledEtherChannelHAInterface", null,
                                entity,
                                new String[] { FAILOVERINTERFACE }));
            }
        }
        if(EtherChannelInterface.class.isInstance(entity.getStatefulFailoverInterface()))
        {
            if(!(entity.getStatefulFailoverInterface().getEnabled()))
            {
                constraintViolations.add(
                        new MessageData("VAL.disabledEtherChannelHAInterface", null,
                                entity,
                                new String[] { STATEFULINTERFACE }));
            }
        }
    }

    /**
     * True for a non-null address whose text is neither null nor empty. Whitespace-only text
     * counts as used, because StringUtils.isEmpty does not trim.
     */
    private <T extends InetAddressBase> Boolean usedIP(T ipAddress)
    {
        return (null != ipAddress && !StringUtils.isEmpty(ipAddress.getIpAddress()));
    }
}
