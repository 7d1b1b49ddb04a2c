/*
 * Validates physical interface settings on create, update and import, and reports every problem as
 * a MessageData added to one list that starts from the base validator's results. Update and import
 * share validateInterface; update then also compares the Power over Ethernet settings with the
 * stored object. The hardware profile system property picks the platform, which decides which
 * speed and duplex checks run. Hardware capabilities and presence come from the interface status
 * repository, looked up by hardware name. The management IP from the management entity repository
 * is compared with the interface's own addresses.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.InetAddressBase;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.poe.PowerOverEthernet;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PhysicalInterfaceValidator contains validation rules per
 * {@link PhysicalInterface} object.
 */
@Component("PhysicalInterfaceValidator")
public class PhysicalInterfaceValidator extends InterfaceBaseValidator<PhysicalInterface> {

    private static final Logger logger = LoggerFactory.getLogger(PhysicalInterfaceValidator.class);

    /**
     * Field names passed to MessageData as the location of a speed or duplex error.
     */
    private static final String SPEED_TYPE_FIELD = "speedType";

    private static final String DUPLEX_TYPE_FIELD = "duplexType";

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    /**
     * Runtime interface status, giving presence and speed and duplex capability per hardware name.
     */
    @Autowired
    InterfaceInfoRepository intfStatusRepo;


    /**
     * Runs the extra checks for passive and switchport modes.
     */
    @Autowired
    InterfaceModeValidator interfaceModeValidator;

    @Autowired
    PlatformFeaturesUtils platformFeaturesUtils;

    /**
     * Update adds the Power over Ethernet comparison, which needs the stored object; import runs
     * the shared checks without it.
     */
    @Override
    protected List<MessageData> validateUpdate(final ActionType action, final PhysicalInterface entity,
            final ValidationContext context) {
        List<MessageData> violations = validateInterface(action, entity, context);
        validatePowerOverEthernet(violations, entity, context);
        return violations;
    }

    @Override
    protected List<MessageData> validateImport(final ActionType action, final PhysicalInterface entity,
            final ValidationContext context) {
        return validateInterface(action, entity, context);
    }

    /**
     * Shared update and import checks. Each step appends to the list and none stops the later
     * ones, so one request can collect several messages.
     */
    private List<MessageData> validateInterface(final ActionType action, final PhysicalInterface entity,
            final ValidationContext context) {

        // The base update checks seed the list that every later step appends to.
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);
        // Platform flags come from a substring match on the hardware profile property. Both are
        // false on other platforms.
        final boolean isSspPlatform = ((String)System.getProperties().get("application.hwprofile"))
                .contains("ssp-platform");
        final boolean isMioPlatform = ((String)System.getProperties().get("application.hwprofile"))
                .contains("mio-platform");
        // Looked up once here and used only by the presence check below. A null entry means the
        // hardware name has no status record.
        final InterfaceInfoEntry entry = getInterfaceInfoByHardwareName(entity.getHardwareName());
        // A management interface must stay management-only; turning the flag off is always
        // rejected.
        if (entity.isManagementInterface() && !entity.isManagementOnly()) {
            constraintViolations.add(new MessageData("VAL.managementOnlyCannotBeDisabled", entity));
        }

        // Only REST and import requests are held to these rules, so other request sources may
        // change the present flag.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            // The stored copy is loaded by uuid so the read-only present flag can be compared with
            // what the client sent.
            final PhysicalInterface previousInteface = configurationEntityRepository
                    .getObjectByUuid(PhysicalInterface.class, entity.getUuid(), context.getParam());
            if (previousInteface.getPresent() != entity.getPresent()) {
                constraintViolations.add(new MessageData("VAL.interfacePresentFieldReadOnly"));
            }

            // Enabling needs the hardware to be reported present. A missing status entry counts as
            // absent, so enabling an unknown port fails.
            if (entity.isEnabled() && (entry == null || !entry.getInterfacePresent())) {
                constraintViolations
                        .add(new MessageData("VAL.removedInterfaceCannotBeEnabled", entity, entity.getHardwareName()));
            }
        }
        validateInterfaceMode(constraintViolations, entity, context);
        // On the mio platform no speed or duplex rule in this method runs.
        if (!isMioPlatform) {
            validateSpeedDuplexCombination(constraintViolations, entity);
        }
        // validate speed and duplex type set by REST/import operations
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            // Example: on ssp-platform, a REST update of the management interface skips the
            // capability checks, but the auto-match check below still runs.
            boolean skipSpeedDuplexValidation = (isSspPlatform && entity.isManagementInterface());
            if (!isMioPlatform && !skipSpeedDuplexValidation) {
                validateSpeedType(constraintViolations, entity);
                validateDuplexType(constraintViolations, entity);
            }
        }

        validateIPWithManagementIP(constraintViolations, entity);
        // The ssp platform alone requires speed and duplex to be AUTO together.
        if (isSspPlatform)
            validateAutoSpeedAndDuplexMatch(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * Create runs the speed and duplex pair check on every platform and from every source, but no
     * capability, presence or mode checks.
     */
    @Override
    protected List<MessageData> validateCreate(final ActionType action, final PhysicalInterface entity,
            final ValidationContext context) {

        final List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        if (entity.isManagementInterface() && !entity.isManagementOnly()) {
            constraintViolations.add(new MessageData("VAL.managementOnlyCannotBeDisabled", entity));
        }
        validateSpeedDuplexCombination(constraintViolations, entity);
        validateIPWithManagementIP(constraintViolations, entity);
        return constraintViolations;
    }

    /**
     * Only the first ManagementIP returned is used. An interface IPv4 address equal to the
     * management IPv4 is rejected. Any interface IPv6 address equal to the management IPv6 is also
     * rejected. A blank management address never matches, so an unset management IP adds nothing.
     */
    private void validateIPWithManagementIP(final List<MessageData> constraintViolations,
            final PhysicalInterface physicalInterface) {
        Collection<ManagementIP> managementIPs = managementEntityRepository
                .getAll(ManagementIP.class, null , null, null, new RepositoryParam()).getEntities();
        if (null != managementIPs && managementIPs.size() > 0) {
            ManagementIP managementIP = managementIPs.iterator().next();
            if (null != managementIP) {
                String mgmtIpv4Addr = managementIP.getIpv4Address();
                String mgmtIpv6Addr = managementIP.getIpv6Address();

                Optional.ofNullable(physicalInterface.getIpv4()).map(InterfaceIPv4::getIpAddress)
                        .map(InetAddressBase::getIpAddress)
                        .filter(haIpv4Address -> StringUtils.equals(haIpv4Address, mgmtIpv4Addr)
                                && StringUtils.isNotBlank(mgmtIpv4Addr))
                        .ifPresent(ipv4 -> constraintViolations.add(new MessageData("VAL.diagIntfMgmtIntfIpv4")));

                // A missing IPv6 block is treated as an empty list, so anyMatch is false.
                List<? extends InetAddressBase> addresses = Optional.ofNullable(physicalInterface.getIpv6())
                        .map(InterfaceIPv6::getIpAddresses).orElse(Collections.emptyList());
                if (addresses.stream().map(InetAddressBase::getIpAddress)
                        .anyMatch(haIPv6Address -> StringUtils.equals(haIPv6Address, mgmtIpv6Addr)
                                && StringUtils.isNotBlank(mgmtIpv6Addr))) {
                    constraintViolations.add(new MessageData("VAL.diagIntfMgmtIntfIpv6"));
                }
            }

        }
    }

    /**
     * Half duplex is rejected at THOUSAND and TEN_THOUSAND speed; any other pair is only logged.
     * Example: THOUSAND with HALF fails, THOUSAND with FULL passes.
     */
    private void validateSpeedDuplexCombination(final List<MessageData> constraintViolations,
            final PhysicalInterface entity) {
        if ((InterfaceSpeedType.THOUSAND.equals(entity.getSpeedType())
                && InterfaceDuplexType.HALF.equals(entity.getDuplexType()))
                || (InterfaceSpeedType.TEN_THOUSAND.equals(entity.getSpeedType())
                        && InterfaceDuplexType.HALF.equals(entity.getDuplexType()))) {

            constraintViolations.add(new MessageData("VAL.invalidSpeedDuplexPair", entity));
        } else {
            logger.info(entity.getName() + " duplex is set to " + entity.getDuplexType().toString());

        }

    }

    /**
     * The duplex must be one the hardware reports it can do. A missing status entry also fails. On
     * a management interface only AUTO or IGNORE is accepted, even when the hardware lists more.
     */
    private void validateDuplexType(final List<MessageData> constraintViolations, final PhysicalInterface entity) {
        InterfaceInfoEntry entry = getInterfaceInfoByHardwareName(entity.getHardwareName());
        if (null != entry && entry.getDuplexCapability().contains(entity.getDuplexType())) {
            if (entity.isManagementInterface() && (entity.getDuplexType() != InterfaceDuplexType.AUTO)
                    && (entity.getDuplexType() != InterfaceDuplexType.IGNORE)) {
                logger.info("Duplex type cannot be changed to {} on management interface {}-{}",
                        entity.getDuplexType(), entity.getHardwareName(), entity.getName());
                constraintViolations.add(new MessageData("VAL.invalidDuplexType", DUPLEX_TYPE_FIELD, entity,
                        entity.getDuplexType() + ""));
            }
        } else {
            constraintViolations.add(new MessageData("VAL.invalidDuplexType", DUPLEX_TYPE_FIELD, entity,
                    entity.getDuplexType() + ""));
        }
    }

    /**
     * The speed must be in the hardware's speed capability list. A missing status entry is
     * reported the same way as an unsupported speed.
     */
    private void validateSpeedType(final List<MessageData> constraintViolations, final PhysicalInterface entity) {
        InterfaceInfoEntry entry = getInterfaceInfoByHardwareName(entity.getHardwareName());
        if (null != entry && entry.getSpeedCapability().contains(entity.getSpeedType())) {
            logger.info("Setting " + entity.getName() + " speed to " + entity.getSpeedType().getCliText());
        } else {
            logger.error("Invalid speed capability:" + entity.getSpeedType() + " for:" + entity.getHardwareName());
            constraintViolations.add(new MessageData("VAL.invalidSpeedCapability", entity));
        }
    }

    /**
     * Compares the incoming PoE block with the stored one, loaded one reference level deep under
     * the requesting user. The else-if chain adds at most one message. PoE cannot be added to a
     * port stored without it, and cannot be removed from a port stored with it. A disabled PoE
     * block must not carry a consumption wattage.
     */
    private void validatePowerOverEthernet(final List<MessageData> constraintViolations,
            final PhysicalInterface entity, final ValidationContext context) {
        final PhysicalInterface existing = context.getObjectByUuidFromDb(PhysicalInterface.class,
                entity.getUuid(),
                new ContextParam().userName(context.getParam().getUserName())
                        .numRefLevels(1));
        final PowerOverEthernet existingPoeObj = existing.getPowerOverEthernet();
        if (null == existingPoeObj && null != entity.getPowerOverEthernet()) {
            logger.error("Invalid power over ethernet setting: {} is not compatible", entity.getHardwareName());
            constraintViolations.add(new MessageData("VAL.inCompatiblePowerOverEthernet",
                    "powerOverEthernet", entity, entity.getHardwareName()));
        } else if (null != existingPoeObj && null == entity.getPowerOverEthernet()) {
            logger.error("Invalid power over ethernet setting: {} PoE port cannot be null", entity.getHardwareName());
            constraintViolations.add(new MessageData("VAL.powerOverEthernetCannotBeNull",
                    "powerOverEthernet", entity, entity.getHardwareName()));
        } else if (null != entity.getPowerOverEthernet() && !entity.getPowerOverEthernet().getState()
                && null != entity.getPowerOverEthernet().getConsumptionWattage()) {
            logger.error("Cannot configure consumption wattage on a disabled PoE interface");
            constraintViolations.add(new MessageData("VAL.powerOverEthernetConsumptionWattageShouldBeNull",
                    "powerOverEthernet.consumptionWattage",
                    entity, entity.getHardwareName()));
        }
    }

    /**
     * Reads the whole status object on every call, so one update may read it up to three times.
     * Callers treat a null entry as an unknown port.
     */
    private InterfaceInfoEntry getInterfaceInfoByHardwareName(String hardwareName) {
        InterfaceInfo info = intfStatusRepo.getEntity(null, new RepositoryParam());
        InterfaceInfoEntry entry = info.getEntryByHardwareName(hardwareName);
        return entry;
    }

    /**
     * Switchport config is allowed only in SWITCHPORT mode. Because that branch comes first, a
     * PASSIVE interface that carries switchport config gets only that message and skips the
     * passive checks. SWITCHPORT mode needs L2 switch support on the platform and a switchport
     * config. The mode validator still runs when the config is missing.
     */
    private void validateInterfaceMode(List<MessageData> constraintViolations, PhysicalInterface entity,
            ValidationContext context) {
        if (InterfaceModeType.SWITCHPORT != entity.getMode() && null != entity.getSwitchPortConfig()) {
            constraintViolations.add(new MessageData("VAL.switchPortConfigurationNotNull", entity.getHardwareName(),
                    entity.getMode().getMode()));
        } else if (InterfaceModeType.PASSIVE == entity.getMode()) {
            interfaceModeValidator.validateInterfaceMode(constraintViolations, entity, context);
        } else if (InterfaceModeType.SWITCHPORT == entity.getMode()) {
            if (!platformFeaturesUtils.isL2SwitchSupported()) {
                constraintViolations.add(new MessageData("VAL.switchModeNotSupported", "mode", entity));
            } else {
                if (null == entity.getSwitchPortConfig()) {
                    constraintViolations.add(
                            new MessageData("VAL.switchPortConfigurationNull", new String[] { entity.getHardwareName() }));
                }
                interfaceModeValidator.validateInterfaceMode(constraintViolations, entity, context);
            }
        }
    }
    /**
     * An error is raised when exactly one of speed and duplex is AUTO, at the field that is AUTO.
     * Example: speed AUTO with duplex FULL points at speedType. Both AUTO, or neither AUTO, adds
     * nothing.
     */
    private void validateAutoSpeedAndDuplexMatch(final PhysicalInterface entity,
            final List<MessageData> constraintViolations) {
        final boolean speedIsAuto = entity.getSpeedType().equals(InterfaceSpeedType.AUTO);
        final boolean duplexIsAuto = entity.getDuplexType().equals(InterfaceDuplexType.AUTO);
        String errLocation = ((speedIsAuto && !duplexIsAuto) ? SPEED_TYPE_FIELD
                : (duplexIsAuto && !speedIsAuto) ? DUPLEX_TYPE_FIELD : null);
        if (errLocation != null) {
            logger.error(String.format(
                    "Physical Interface %s speedType and duplexType must match if either is set to AUTO.",
                    entity.getHardwareName()));
            constraintViolations.add(new MessageData("VAL.autoSpeedMustHaveAutoDuplex", errLocation,
                    entity.getSpeedType()));
        }
    }

}
