/*
 * Validates SNMP host entities, collecting every problem as a MessageData in a list rather than
 * stopping at the first one. Create and update run the same sequence: global host and trap-host
 * limits from SNMPHostRepository, name uniqueness via CommonRules, the interface name, a
 * security-configuration validator chosen by the factory, the manager address, and the poll/trap
 * flag combination. A dependent change only rechecks the manager address. Manager-address rules
 * use the subtype on the host's reference to pick a check, then compare it against the subtype of
 * the resolved network object.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.SNMPHostRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.backend.validators.security.configuration.SNMPSecurityConfigurationValidator;
import com.cisco.ngfw.onbox.backend.validators.security.configuration.SNMPSecurityConfigurationValidatorFactory;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SNMPHostValidator extends ConfigEntityValidator<SNMPHost> {

    private static Logger logger = LoggerFactory.getLogger(SNMPHostValidator.class);
    //Default udp port
    private static final int DEFAULT_UDP_PORT = 162;
    /**
     * Location keys attached to messages to point at the offending field. The count, UDP-port and
     * poll/trap messages are created without one.
     */
    private static final String MANAGER_ADDRESS_LOCATION = "snmphost.managerAddress";
    private static final String TRAP_ENABLED_LOCATION = "snmphost.trapEnabled";
    private static final String INTERFACE_LOCATION = "snmphost.interface";

    private final CommonRules commonRules;
    private final SNMPHostRepository hostRepository;
    private final SNMPSecurityConfigurationValidatorFactory securityConfigurationValidatorFactory;
    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public SNMPHostValidator(final CommonRules commonRules,
                             final SNMPHostRepository hostRepository,
                             SNMPSecurityConfigurationValidatorFactory securityConfigurationValidatorFactory,
                             ConfigurationEntityRepository configurationEntityRepository) {
        this.commonRules = commonRules;
        this.hostRepository = hostRepository;
        this.securityConfigurationValidatorFactory = securityConfigurationValidatorFactory;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SNMPHost entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // Update runs the same checks as create, including the database count limits.
        validate(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SNMPHost entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validate(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(SNMPHost entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        // A null target yields an empty list. Otherwise only the manager address is revalidated.
        if (Objects.nonNull(target)) validateManagerAddress(entity, constraintViolations, context);
        return constraintViolations;
    }

    /**
     * Validate all the values of object.
     *
     * @param entity               Entity object for validation
     * @param constraintViolations List of constraint violations
     */
    private void validate(final SNMPHost entity, List<MessageData> constraintViolations, ValidationContext context) {
        // Every check runs even after earlier ones fail, and messages are appended in this order.
        validateSnmpHostsCount(entity, constraintViolations);
        validateName(entity, constraintViolations, context);
        validateInterface(entity, constraintViolations);

        // The factory picks a validator for the host's security configuration type. That validator
        // appends to the same list.
        SNMPSecurityConfigurationValidator securityValidator = securityConfigurationValidatorFactory.getValidator(entity.getSecurityConfiguration());
        securityValidator.validate(entity, constraintViolations, context);

        validateManagerAddress(entity, constraintViolations, context);
        validatePollAndTrap(entity, constraintViolations, context);
    }

    private void validateInterface(SNMPHost entity, List<MessageData> constraintViolations) {
        // Expects a non-null interface. StringUtils.isBlank is true for a null, empty or
        // whitespace-only name, and any of these adds the violation.
        if (StringUtils.isBlank(entity.getInterface().getName())) {
            constraintViolations.add(new MessageData("VAL.snmpHostInterfaceNameNull", INTERFACE_LOCATION, entity));
        }
    }

    /**
     * Validate snmp host count
     *
     * @param entity               entity to validate
     * @param constraintViolations constraint violations
     */
    private void validateSnmpHostsCount(SNMPHost entity, List<MessageData> constraintViolations) {
        // Counts hosts already stored in the database. For example, 3999 existing hosts passes and
        // 4000 adds VAL.snmpHostMaxCount.
        long snmpHostsCount = hostRepository.getDistinctCountByType(SNMPHost.class);
        if (snmpHostsCount >= 4000L) {
            constraintViolations.add(new MessageData("VAL.snmpHostMaxCount"));
        }
        // Only a host with trapping enabled is checked against the trap-host limit.
        if (entity.getTrapEnabled()) {
            validateSnmpHostWithEnabledTrapCount(entity, constraintViolations);
        }
    }

    /**
     * Returns snmp host count with enabled trap from DB and returns error if count is greater than equals to 128
     *
     * @param snmpHost - snmp Host with trap enabled
     * @param constraintViolations
     */
    private void validateSnmpHostWithEnabledTrapCount(SNMPHost snmpHost, List<MessageData> constraintViolations) {
        // Counts stored trap-enabled hosts that are not marked deleted. For example, 127 passes
        // and 128 adds VAL.snmpMaxHostTrapCount.
        long snmpHostCountWithEnabledTrap = hostRepository.getSnmpHostCountWithEnabledTrap();
        if (snmpHostCountWithEnabledTrap >= 128L) {
            constraintViolations.add(new MessageData("VAL.snmpMaxHostTrapCount", TRAP_ENABLED_LOCATION, snmpHost));
        }
    }

    private void validatePollAndTrap(final SNMPHost entity, List<MessageData> constraintViolations, ValidationContext context) {
        final Boolean enableTrap = entity.getTrapEnabled();
        final Boolean enablePoll = entity.getPollEnabled();
        final NetworkObject managerAddress = entity.getManagerAddress();
        NetworkObjectType subType = managerAddress.getSubType();
        // The outcomes are: poll only with a port other than 162 is rejected; neither flag set is
        // rejected; both flags set is rejected only for NETWORK or RANGE addresses. For example,
        // poll=true, trap=false, port 161 gives VAL.snmpUdpPortCannotBePassed.
        boolean bothTrapAndPollDisabled = !enablePoll && !enableTrap;
        boolean onlyPollEnabled = enablePoll && !enableTrap;
        if (onlyPollEnabled && entity.getUdpPort() != DEFAULT_UDP_PORT) {
            constraintViolations.add(new MessageData("VAL.snmpUdpPortCannotBePassed"));
        }
        if (bothTrapAndPollDisabled) {
            constraintViolations.add(new MessageData("VAL.snmpBothTrapAndPollCannotBeDisabled"));
        }
        boolean bothTrapAndPollEnabled = enablePoll && enableTrap;
        // Subtypes other than NETWORK and RANGE, such as HOST, may have both trap and poll
        // enabled.
        switch (subType) {
            case NETWORK:
            case RANGE:
                if (bothTrapAndPollEnabled) {
                    constraintViolations.add(new MessageData("VAL.snmpBothTrapAndPollCannotBeEnabled"));
                }
                break;
        }
    }

    /**
     * Validates Management Address based on subtype
     *
     * @param snmpv3Host
     * @param constraintViolations
     * @param context
     */
    private void validateManagerAddress(final SNMPHost snmpv3Host, List<MessageData> constraintViolations, ValidationContext context) {
        // The subtype stored on the host's own reference decides which check runs. Each check then
        // resolves the referenced object and tests that object's subtype.
        NetworkObject managerAddress = snmpv3Host.getManagerAddress();
        NetworkObjectType subType = managerAddress.getSubType();
        logger.info("SNMPHostValidator validateManagerAddress");
        // Subtypes other than HOST, NETWORK and RANGE add no violation here.
        switch (subType) {
            case HOST:
                validateAddressForHostType(snmpv3Host, constraintViolations, context);
                break;
            case NETWORK:
            case RANGE:
                validateAddressForHostGroupType(snmpv3Host, constraintViolations, context);
                break;
        }
    }

    /**
     * Only NetworkObject of Host Type can be chosen for Management Address
     *
     * @param snmpv3Host
     * @param constraintViolations
     * @param context
     */
    private void validateAddressForHostType(final SNMPHost snmpv3Host, List<MessageData> constraintViolations, ValidationContext context) {
        // The reference is resolved through the validation context, so the test uses the
        // referenced object's own subtype and not only the reference's.
        NetworkObject resolvedAddress = resolveReferencedEntity(NetworkObject.class, snmpv3Host.getManagerAddress(), context);
        logger.info("SNMPHostValidator validateAddressForHostType");
        // ObjectUtils.notEqual is null-safe, so a null resolved subtype also counts as not HOST.
        if (ObjectUtils.notEqual(resolvedAddress.getSubType(), NetworkObjectType.HOST)) {
            constraintViolations.add(new MessageData("VAL.snmpUnsupportedManagementAddressType", MANAGER_ADDRESS_LOCATION, snmpv3Host));
        }
    }

    /**
     * Only NetworkObject of Group Type can be chosen for Management Address
     *
     * @param snmpv3Host
     * @param constraintViolations
     * @param context
     */
    private void validateAddressForHostGroupType(final SNMPHost snmpv3Host, List<MessageData> constraintViolations, ValidationContext context) {
        NetworkObject resolvedAddress = resolveReferencedEntity(NetworkObject.class, snmpv3Host.getManagerAddress(), context);
        NetworkObjectType subType = resolvedAddress.getSubType();
        logger.info("SNMPHostValidator validateAddressForHostGroupType");

        // The type and IPv4 tests are independent. An IPv6 object of another subtype therefore
        // adds two messages.
        if (ObjectUtils.notEqual(subType, NetworkObjectType.RANGE) &&
                ObjectUtils.notEqual(subType, NetworkObjectType.NETWORK)) {
            constraintViolations.add(new MessageData("VAL.snmpUnsupportedManagementAddressType", MANAGER_ADDRESS_LOCATION, snmpv3Host));
        }
        // Group-style addresses must be IPv4, so an IPv6 NETWORK or RANGE adds
        // VAL.snmpIpv6ManagerAddressHostGroup. HOST addresses get no IPv4 check.
        if(!resolvedAddress.getIsIPV4()) {
            constraintViolations.add(new MessageData("VAL.snmpIpv6ManagerAddressHostGroup", MANAGER_ADDRESS_LOCATION, snmpv3Host));
        }
    }

    /**
     * Validates name. It should be unique amongst rest of the SnmpHost entities.
     *
     * @param entity               Entity object to be validated
     * @param constraintViolations List of constraint violations
     */
    private void validateName(final SNMPHost entity, List<MessageData> constraintViolations, ValidationContext context) {
        // All messages returned by CommonRules for the name, uuid and context are appended as they
        // are. This method adds none of its own.
        constraintViolations.addAll(commonRules.checkForDuplicateName(SNMPHost.class, entity.getName(), entity.getUuid(), context));
    }
}
