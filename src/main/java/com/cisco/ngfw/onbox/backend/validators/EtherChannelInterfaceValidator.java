/*
 * Validates EtherChannel interfaces on create, update, delete and dependent change, adding
 * MessageData entries to a violation list instead of throwing. Create and update start from the
 * base-class result, then run validateFieldRestrictions: a fixed sequence covering the ID range,
 * name, ID uniqueness or immutability, hardware name, mode, speed and duplex, and member
 * interfaces. SSP-only checks follow, selected by the "application.hwprofile" system property.
 * Member checks look up speed and duplex capability by hardware name in InterfaceInfo and compare
 * member UUIDs against those already in other EtherChannels of the validation context. Delete
 * checks only HA monitoring, and only on the SSP profile.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.ValidationUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.LACPModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Includes all entity level validations for Interface EtherChannel objects
 *
 * @see EtherChannelInterface for attribute details
 * @see InterfaceBaseValidator for other common validations
 */
@Component
public class EtherChannelInterfaceValidator extends InterfaceBaseValidator<EtherChannelInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EtherChannelInterfaceValidator.class);

    /**
     * Source of per-hardware-name speed and duplex capability lists, read by
     * getInterfaceSpeedCapability and getInterfaceDuplexCapability on every call.
     */
    @Autowired
    InterfaceInfoRepository interfaceInfoRepository;

    /**
     * Receives the PASSIVE-mode checks from validateEtherChannelModeField; the EDIT path and the
     * create path call different methods on it.
     */
    @Autowired
    InterfaceModeValidator interfaceModeValidator;

    /**
     * Field names attached to MessageData so each violation points at the attribute that caused
     * it.
     */
    private static final String MEMBER_INTERFACES_FIELD = "memberInterfaces";
    private static final String ETHERCHANNEL_FIELD = "etherChannelInterface";
    private static final String SPEED_TYPE_FIELD = "speedType";
    private static final String DUPLEX_TYPE_FIELD = "duplexType";

    /**
     * Reassigned from the system property in validateDelete and validateSSPFieldRestrictions just
     * before it is tested, so each call sees the current hardware profile.
     */
    private boolean isSSPPlatform;
    /**
     * Static and shared by all instances; validateFieldRestrictions fills it with IGNORE and
     * NO_NEGOTIATE the first time it finds the list empty.
     */
    private static List<InterfaceSpeedType> unsupportedSpeeds = new ArrayList<>();
    /**
     * Filled with IGNORE in the same lazy way, only while the list is empty, so repeated
     * validations do not add duplicates.
     */
    private static List<InterfaceDuplexType> unsupportedDuplexes = new ArrayList<>();

    /**
     * Checks the context for duplicate name, or exceeding EtherChannel count.
     * @see EtherChannelInterface for fields
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, EtherChannelInterface entity, ValidationContext context) {
        // Base-class violations come first; every EtherChannel-specific check below appends to
        // this same list.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        // context.getAll may return null; the Optional turns that into an empty collection, so
        // getECIMemIntfIds then yields no UUIDs and no member is reported as already used.
        Collection<EtherChannelInterface> etherChannelInterfaces = Optional.ofNullable(context.getAll(EtherChannelInterface.class, new ContextParam())).orElse(Collections.emptyList());
        validateFieldRestrictions(entity, constraintViolations, context, action, etherChannelInterfaces);

        // SSP checks run after the general ones, so their messages come after the general messages
        // in the list.
        validateSSPFieldRestrictions(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(EtherChannelInterface entity,
                                                        ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // Starts from an empty list without calling the base class, so only the member-interface
        // rule below can fail here.
        List<MessageData> constraintViolations = new ArrayList<>();

        // cannot modify a member interface of an etherchannel
        if (target instanceof PhysicalInterface && context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
            LOGGER.error("Cannot modify an interface that is part of an EtherChannel " +
                    "member interface.");
            constraintViolations.add(new MessageData("VAL.cannotModifyMemberInterfacesInEtherChannel",
                    MEMBER_INTERFACES_FIELD, entity));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, EtherChannelInterface entity, ValidationContext context) {
        List<MessageData> constraintViolations = super.validateUpdate(action, entity, context);

        // other etherchannels, without the one being updated
        Collection<EtherChannelInterface> ecis = Optional.ofNullable(context.getAll(EtherChannelInterface.class,
                new ContextParam())).orElse(Collections.emptyList());
        // Removes the edited EtherChannel by UUID so that its own members are not counted as used
        // elsewhere. For example, editing a channel that keeps member A would otherwise put A's
        // UUID in memIntfUuidsInECs and raise VAL.intfUsedInEtherChannel against itself.
        ecis.removeIf(x -> x.getUuid().equals(entity.getUuid()));
        validateFieldRestrictions(entity, constraintViolations, context, action, ecis);

        validateSSPFieldRestrictions(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, EtherChannelInterface entity, ValidationContext context) {
        // Capacity 1 because the HA check below adds at most one message.
        List<MessageData> constraintViolations = new ArrayList<>(1);
        // Delete has no other checks, so on any profile without "ssp-platform" in the property an
        // EtherChannel can be deleted without violations.
        isSSPPlatform = System.getProperties().get("application.hwprofile").toString().contains("ssp-platform");
        if (isSSPPlatform){
            validateHAMonitoredInterfacesOnDelete(constraintViolations, entity, context);
        }
        return constraintViolations;
    }

    /**
     * Validates the etherChannel is not a monitored interface in an HA configuration.
     */
    public void validateHAMonitoredInterfacesOnDelete(List<MessageData> constraintViolations,
                                                      EtherChannelInterface entity, ValidationContext context) {
        // Uses the deployed copy, not the pending entity, so the rule depends on what is currently
        // deployed; an EtherChannel never deployed gives null and passes.
        EtherChannelInterface
                deployedIntf = configurationEntityRepository.getDeployedObjectByUuid(entity.getClass(), entity.getUuid(), context.getParam());
        HAConfiguration haConfig = haUtils.getHAConfiguration();
        // All five conditions must hold: HA configured, a deployed copy exists, it is enabled, it
        // has a non-blank name and it is flagged as monitored; failing any one allows the delete.
        if (haUtils.isHAConfigured(haConfig) && null != deployedIntf
                && deployedIntf.isEnabled() && !StringUtils.isBlank(deployedIntf.getName())
                && deployedIntf.getMonitorInterface()) {
            LOGGER.error(String.format("Cannot delete a HA monitored interface %s.",
                    entity.getHardwareName()));
            constraintViolations.add(new MessageData("VAL.monitoredInterfaceCannotBeDeleted"));
        }
    }

    private void validateFieldRestrictions(EtherChannelInterface entity, List<MessageData> constraintViolations,
                                           ValidationContext context, ActionType action, Collection<EtherChannelInterface> ecis) {

        // Substring test on the hardware profile; only this profile gets the 1 to 8 ID range
        // check.
        boolean isWMDesktopPlatform = System.getProperties().get("application.hwprofile").toString().contains("westminster-desktop-platform");
        if (isWMDesktopPlatform) {
            validateEtherChannelIdOnWMDesktop(entity, constraintViolations);
        }

        // check duplicate name for etherchannels
        checkForDuplicateName(entity, constraintViolations, context);

        // get ec member interface uuids
        List<String> memIntfUuidsInECs = getECIMemIntfIds(ecis);

        // Limit, uniqueness and hardware-name checks apply only to CREATE, and the ID-immutability
        // check only to EDIT; any other action runs neither branch but still runs everything after
        // it.
        if (action == ActionType.CREATE) {
            validateExceedingEtherChannelLimit(entity, constraintViolations, context);
            validateUniqueEtherChannelID(entity, constraintViolations, context);
            validateEtherChannelHWName(entity, constraintViolations);
        } else if (action == ActionType.EDIT) {
            validateEtherChannelIdNotChanged(entity, constraintViolations, context);
        }
        // Mode is checked for every action; within it, the EDIT branch reads the action from the
        // context rather than from the action parameter.
        validateEtherChannelModeField(entity, constraintViolations, context);

        // Lazy one-time fill of the shared static lists; the empty test keeps later calls from
        // appending the same values again.
        if (unsupportedSpeeds.isEmpty()) {
            unsupportedSpeeds.add(InterfaceSpeedType.IGNORE);
            unsupportedSpeeds.add(InterfaceSpeedType.NO_NEGOTIATE);
        }
        if (unsupportedDuplexes.isEmpty()) {
            unsupportedDuplexes.add(InterfaceDuplexType.IGNORE);
        }

        // Besides the platform list, both the speed and the duplex checks compare the entity's
        // value against the capability of the first member interface.
        validateSpeedTypeField(entity, constraintViolations, unsupportedSpeeds);
        validateDuplexTypeField(entity, constraintViolations, unsupportedDuplexes);
        // Runs after the per-field checks, so one entity can collect both an unsupported-type
        // message and an AUTO-mismatch message.
        validateAutoSpeedAndDuplexMatch(entity, constraintViolations);

        // Verify that not (half duplex) AND (1000 speed) at the same time
        validateSpeedDuplexCombo(entity, constraintViolations,
                InterfaceSpeedType.THOUSAND, InterfaceDuplexType.HALF, "VAL.invalidDuplexSpeedComboNotSupported");

        // Verify that not (half duplex) AND (10000 speed) at the same time
        validateSpeedDuplexCombo(entity, constraintViolations,
                InterfaceSpeedType.TEN_THOUSAND, InterfaceDuplexType.HALF, "VAL.invalidDuplexSpeedComboNotSupported");

        // Member interfaces are checked last and also report an empty member set, which the speed
        // and duplex checks above simply skip.
        validateMemberInterfaceField(entity, constraintViolations, context, memIntfUuidsInECs);
    }

    private void validateSSPFieldRestrictions(EtherChannelInterface entity, List<MessageData> constraintViolations) {
        // Recomputed on every call from the system property; PASSIVE LACP mode and more than eight
        // members are rejected only on this profile.
        isSSPPlatform = System.getProperties().get("application.hwprofile").toString().contains("ssp-platform");
        if (isSSPPlatform) {
            validateLACPModeField(entity, constraintViolations, LACPModeType.PASSIVE);
            validateMemberInterfacesSizeSSP(entity, constraintViolations);
        }
    }

    private void validateMemberInterfacesSizeSSP(EtherChannelInterface entity, List<MessageData> constraintViolations) {
        // Strictly greater than 8: eight members pass and nine add
        // VAL.exceedsMemberInterfacesLimitKPWM.
        if (entity.getMemberInterfaces().size() > 8){
            constraintViolations.add(new MessageData("VAL.exceedsMemberInterfacesLimitKPWM"));
        }
    }

    // helper to extract all the ECI member interfaces after getting them for all ECis
    private List<String> getECIMemIntfIds (Collection<EtherChannelInterface> etherChannelInterfaces){
        // Flattens every member of every given EtherChannel into one UUID list; duplicates are
        // kept, which does no harm because callers only use contains on it.
        return etherChannelInterfaces.stream()
                .flatMap(etherChannels -> etherChannels.getMemberInterfaces().stream())
                .map(i -> i.getUuid())
                .collect(Collectors.toList());
    }

    private void checkForDuplicateName(EtherChannelInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        // Blank names skip both checks, so unnamed EtherChannels are never compared for
        // duplicates.
        if (!StringUtils.isBlank(entity.getName())) {
            commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
            // isEmpty tests the whole list, so any violation already in it (from the base class,
            // the ID range check or the reserved-keyword check) also skips the duplicate-name
            // lookup.
            if (constraintViolations.isEmpty()) {
                // The lookup covers all AddressableNetworkInterface types, so the name must be
                // unique against other interface kinds too, with the entity's own UUID passed so
                // it does not match itself.
                constraintViolations.addAll(commonRules.checkForDuplicateName(AddressableNetworkInterface.class, entity.getName(), entity.getUuid(), context));
            }
        }
    }

    private void validateExceedingEtherChannelLimit(EtherChannelInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        // Counts stored EtherChannels through the repository, not the context collection used for
        // member checks.
        long totalEtherChannels = configurationEntityRepository.getAll(EtherChannelInterface.class, context.getParam()).getCount();

        // Tests for exactly 48 stored objects: with 47 stored the create passes and the 48th
        // exists afterward; with 48 stored the next create is rejected.
        if (totalEtherChannels == 48L) {
            LOGGER.error(String.format("%s exceeded the limit of %d EtherChannel objects allowed.", entity.getHardwareName(), 48));
            constraintViolations.add(new MessageData("VAL.exceededEtherChannelObjectLimit", ETHERCHANNEL_FIELD, entity));
        }
    }

    private void validateUniqueEtherChannelID(EtherChannelInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        Integer currEtherChannelID = entity.getEtherChannelID();
        // The name is misleading: this holds EtherChannel entities, and each stored ID is compared
        // with the new one.
        Collection<EtherChannelInterface> allEtherChannelIDs = configurationEntityRepository.getAll(EtherChannelInterface.class, context.getParam()).getEntities();

        // The UUID comparison excludes the entity itself; Integer.equals is used, so IDs are
        // compared by value rather than by reference.
        if (allEtherChannelIDs.stream().anyMatch(id -> !Objects.equals(entity.getUuid(), id.getUuid())
                && id.getEtherChannelID().equals(currEtherChannelID))) {
            LOGGER.error(String.format("EtherChannel ID %d is already in use. You must specify a unique ID for %s.", currEtherChannelID, entity.getName()));
            constraintViolations.add(new MessageData("VAL.uniqueEtherChannelIDNeeded", "etherChannelID", entity));
        }
    }

    private void validateEtherChannelIdNotChanged(EtherChannelInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        // find the stored etherchannel being modified and compare its id with the new value
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
        EtherChannelInterface etherChannelInt = configurationEntityRepository.getObjectByUuid(entity.getClass(), entity.getUuid(), contextParam);
        // Compares the stored ID with the submitted one; any difference, such as 3 changed to 4,
        // adds VAL.attemptToChangeNonEditEtherChannelId.
        if (!etherChannelInt.getEtherChannelID().equals(entity.getEtherChannelID())) {
            LOGGER.error("EtherChannel ID is not allowed to be changed.");
            constraintViolations.add(new MessageData("VAL.attemptToChangeNonEditEtherChannelId", "etherChannelID", entity));
        }
    }

    /**
     * Overridden to a no-op so the base-class hardware-name rules never run for EtherChannels;
     * validateEtherChannelHWName checks the name on create only.
     */
    @Override
    protected void validateHardwareName(EtherChannelInterface entity, List<MessageData> constraintViolations) {
        // skips the base class hardware name validation;
        // EtherChannel hardware names are checked in validateEtherChannelHWName
        return;
    }

    private void validateEtherChannelHWName(EtherChannelInterface entity, List<MessageData> constraintViolations) {
        // The required name is the prefix plus the ID with no separator; for ID 5 that is
        // "Port-channel5".
        String requiredHWName = "Port-channel" + entity.getEtherChannelID();
        // A null or blank hardware name is accepted. A non-blank one must equal the required name
        // exactly: with ID 5, "Port-channel6", "port-channel5" or " Port-channel5" all fail,
        // because trim is applied only to the blank test and not to the comparison.
        if (entity.getHardwareName() != null && !entity.getHardwareName().trim().isEmpty()) {
            if (!entity.getHardwareName().equals(requiredHWName)) {
                LOGGER.error(String.format("EtherChannel Hardware Name must be null, empty, or in the correct format. " +
                        "Required HW name format is: %s appended with the EtherChannel ID.", "Port-channel"));
                constraintViolations.add(new MessageData("VAL.invalidEtherChannelHardwareName", "hardwareName", entity));
            }
        }
    }

    private void validateLACPModeField(EtherChannelInterface entity, List<MessageData> constraintViolations,
                                       LACPModeType unsupportedLACPMode) {
        // Reference comparison on the enum value; the only caller passes PASSIVE, and only on the
        // SSP profile.
        if (entity.getLacpMode() == unsupportedLACPMode) {
            LOGGER.error(String.format("EtherChannel LACP Mode type %s is not supported on this platform.", unsupportedLACPMode));
            constraintViolations.add(new MessageData("VAL.unsupportedLACPModeForPlatform", "lacpMode",
                    entity.getLacpMode()));
        }
    }

    private void validateSpeedTypeField(EtherChannelInterface entity, List<MessageData> constraintViolations,
                                        List<InterfaceSpeedType> unsupportedSpeedTypes) {
        // break stops at the first match, so at most one unsupported-speed message is added per
        // validation.
        for (InterfaceSpeedType speedType : unsupportedSpeedTypes) {
            if (entity.getSpeedType() == speedType) {
                LOGGER.error(String.format("EtherChannel Speed type %s is not supported on this platform.", speedType));
                constraintViolations.add(new MessageData("VAL.unsupportedSpeedType", SPEED_TYPE_FIELD,
                        entity.getSpeedType()));
                break;
            }
        }

        // Only the first member's capability is consulted here, and only when it is a
        // PhysicalInterface; mixed or empty member sets are reported by
        // validateMemberInterfaceField instead.
        if (entity.getMemberInterfaces().size() > 0 && entity.getMemberInterfaces().first() instanceof PhysicalInterface) {
            validateEtherChannelSpeedWithinMemIntfSpeedCapability(entity, (PhysicalInterface) entity.getMemberInterfaces().first(),
                    constraintViolations, getInterfaceSpeedCapability((PhysicalInterface) entity.getMemberInterfaces().first()));
        }
    }

    private void validateDuplexTypeField(EtherChannelInterface entity, List<MessageData> constraintViolations,
                                         List<InterfaceDuplexType> unsupportedDuplexTypes) {
        // Same single-message pattern as the speed loop, using the shared unsupported duplex list.
        for (InterfaceDuplexType duplexType : unsupportedDuplexTypes) {
            if (entity.getDuplexType() == duplexType) {
                LOGGER.error(String.format("EtherChannel Duplex type %s is not supported on this platform.", duplexType));
                constraintViolations.add(new MessageData("VAL.unsupportedDuplexType", DUPLEX_TYPE_FIELD,
                        entity.getDuplexType()));
                break;
            }
        }

        // Mirrors the speed branch: the first physical member's duplex capability is the reference
        // for the whole EtherChannel.
        if (entity.getMemberInterfaces().size() > 0 && entity.getMemberInterfaces().first() instanceof PhysicalInterface) {
            validateEtherChannelDuplexWithinMemIntfDuplexCapability(entity, (PhysicalInterface) entity.getMemberInterfaces().first(),
                    constraintViolations, getInterfaceDuplexCapability((PhysicalInterface) entity.getMemberInterfaces().first()));
        }
    }

    private void validateEtherChannelSpeedWithinMemIntfSpeedCapability(EtherChannelInterface entity, PhysicalInterface memberInterface,
                                                                       List<MessageData> constraintViolations, List<InterfaceSpeedType> memIntfSpeedCapability) {
        // AUTO gets its own message when the member lacks AUTO; any other speed is tested for
        // plain membership. With capability [HUNDRED, THOUSAND], AUTO gives the auto message,
        // TEN_THOUSAND gives the generic one and THOUSAND passes.
        if (!memIntfSpeedCapability.contains(InterfaceSpeedType.AUTO) && entity.getSpeedType().equals(InterfaceSpeedType.AUTO)) {
            LOGGER.error("The selected member interface(s) do not support AUTO speed capability.");
            constraintViolations.add(new MessageData("VAL.etherChannelAutoSpeedNotInMemberInterfaceSpeedCapability", SPEED_TYPE_FIELD,
                    entity.getSpeedType()));
        } else if (!memIntfSpeedCapability.contains(entity.getSpeedType())) {
            LOGGER.error(String.format("EtherChannel speed is not within the speed capability of member interface %s having speeds %s.",
                    memberInterface.getHardwareName(), memIntfSpeedCapability.toString()));
            constraintViolations.add(new MessageData("VAL.etherChannelSpeedMatchMemberInterfaceSpeedCapability", SPEED_TYPE_FIELD,
                    entity.getSpeedType()));
        }
    }

    private void validateEtherChannelDuplexWithinMemIntfDuplexCapability(EtherChannelInterface entity, PhysicalInterface memberInterface,
                                                                         List<MessageData> constraintViolations, List<InterfaceDuplexType> memIntfDuplexCapability) {
        // A plain membership test of the entity's duplex in the member's capability list, with no
        // special case for AUTO.
        if (!memIntfDuplexCapability.contains(entity.getDuplexType())) {
            LOGGER.error(String.format("EtherChannel duplex is not within the duplex capability of member interface %s having duplexes %s.",
                    memberInterface.getHardwareName(), memIntfDuplexCapability.toString()));
            constraintViolations.add(new MessageData("VAL.etherChannelDuplexMatchMemberInterfaceDuplexCapability", DUPLEX_TYPE_FIELD,
                    entity.getDuplexType()));
        }
    }

    private void validateEtherChannelModeField(EtherChannelInterface entity, List<MessageData> constraintViolations, ValidationContext context) {
        // SWITCHPORT is always rejected. PASSIVE is handed to the mode validator, and every other
        // mode passes without a check.
        if (InterfaceModeType.SWITCHPORT == entity.getMode()) {
            LOGGER.error(String.format("Mode type %s is not supported on EtherChannels.", entity.getMode()));
            constraintViolations.add(new MessageData("VAL.modeNotSupportedForEtherChannels", "mode",
                    entity.getMode()));
        } else if (context.getAction().equals(ActionType.EDIT) && InterfaceModeType.PASSIVE == entity.getMode()) {
            interfaceModeValidator.validateInterfaceMode(constraintViolations, entity, context);
        } else if (InterfaceModeType.PASSIVE == entity.getMode()) {
            interfaceModeValidator.validateNewEtherChannelInterfaceMode(constraintViolations, entity);
        }
    }

    private void validateAutoSpeedAndDuplexMatch(EtherChannelInterface entity, List<MessageData> constraintViolations) {
        boolean speedIsAuto = entity.getSpeedType().equals(InterfaceSpeedType.AUTO);
        boolean duplexIsAuto = entity.getDuplexType().equals(InterfaceDuplexType.AUTO);

        // Picks where to report a one-sided AUTO: speed AUTO with duplex FULL gives "speedType",
        // speed THOUSAND with duplex AUTO gives "duplexType", and both AUTO or neither AUTO gives
        // null and no message.
        String errLocation = speedIsAuto && !duplexIsAuto ? "speedType" :
                duplexIsAuto && !speedIsAuto ? "duplexType" : null;

        if (errLocation != null) {
            LOGGER.error(String.format("EtherChannel %s speedType and duplexType must match if either is set to AUTO.",
                    entity.getHardwareName()));
            // The message value is always the speed type, even when the location is "duplexType".
            constraintViolations.add(new MessageData("VAL.autoSpeedMustHaveAutoDuplex", errLocation,
                    entity.getSpeedType()));
        }
    }

    private void validateSpeedDuplexCombo(EtherChannelInterface entity, List<MessageData> constraintViolations,
                                          InterfaceSpeedType speedType, InterfaceDuplexType duplexType, String errorMsg) {
        // Both values must match the given pair; the caller uses this to reject HALF duplex with
        // THOUSAND and with TEN_THOUSAND speed.
        if (entity.getSpeedType().equals(speedType) && entity.getDuplexType().equals(duplexType)) {
            LOGGER.error(String.format("EtherChannel with Speed Type %s and Duplex Type %s is not supported.",
                    speedType, duplexType));
            constraintViolations.add(new MessageData(errorMsg, "speedType",
                    entity.getSpeedType()));
        }
    }

    private void validateMemberInterfaceField(EtherChannelInterface entity, List<MessageData> constraintViolations,
                                              ValidationContext context, List<String> memIntfUuidsInECs) {
        PhysicalInterface memberInterfacePhys;
        // A SortedSet, so first() is fixed by the set's ordering; that first member is the
        // reference for the type and capability comparisons.
        SortedSet<InterfaceBase> memberInterfaces = entity.getMemberInterfaces();

        // A null or empty set adds one message and skips every other member check.
        if (memberInterfaces == null || memberInterfaces.isEmpty()) {
            constraintViolations.add(new MessageData("VAL.memberInterfaceCannotBeEmpty"));
        } else if (memberInterfaces.first() instanceof PhysicalInterface) {
            // The first member's speed capability is the reference that every later member's list
            // must equal.
            PhysicalInterface firstMemberInterfacePhys = (PhysicalInterface) memberInterfaces.first();
            List<InterfaceSpeedType> speedCapabilityFirstMemIntf = getInterfaceSpeedCapability(firstMemberInterfacePhys);
            // The resolved copy is used only for the sub-interface count of the first member; its
            // other checks read the submitted object.
            PhysicalInterface memberInterfacePhysResolved = resolveReferencedEntity(PhysicalInterface.class, firstMemberInterfacePhys, context);
            validateMemIntfBasicRequirements(firstMemberInterfacePhys, memberInterfacePhysResolved, constraintViolations, context, memIntfUuidsInECs);

            if (memberInterfaces.size() > 1) {
                // Skips the first member, which was already checked above, and walks the rest in
                // set order.
                for (InterfaceBase memberInterface : Iterables.skip(memberInterfaces, 1)) {
                    if (memberInterface instanceof PhysicalInterface) {
                        memberInterfacePhys = resolveReferencedEntity(PhysicalInterface.class,
                                (PhysicalInterface) memberInterface, context);
                    } else {
                        // A non-physical later member adds one type message and returns at once,
                        // so members after it are not checked.
                        interfaceIncorrectType((AddressableNetworkInterface) memberInterfaces.first(), constraintViolations);
                        return;
                    }

                    // For later members the resolved object fills both roles, so name, mode,
                    // duplex and sub-interface checks all read the stored state.
                    validateMemIntfBasicRequirements(memberInterfacePhys, memberInterfacePhys, constraintViolations, context, memIntfUuidsInECs);

                    // validate member interface speed capabilities match
                    validateMemIntfSpeedCapabilitiesMatch(memberInterfacePhys, constraintViolations, speedCapabilityFirstMemIntf);
                }
            }
        } else {
            // When the first member is not physical, only this type message is added and no other
            // member is examined.
            interfaceIncorrectType((AddressableNetworkInterface) memberInterfaces.first(), constraintViolations);
        }
    }

    /**
     * Validates when etherchannel is created with monitored interfaces, monitored interfaces cannot be already
     * named & deployed in HA.
     */
    private void validateDeployedMemIntfWhenDeviceIsInHA(InterfaceBase memberInterface, List<MessageData> constraintViolations, ValidationContext context) {
        // Same five-part condition as the delete check, applied to each member: a deployed,
        // enabled, named, HA-monitored interface cannot be added while HA is configured.
        InterfaceBase
                deployedIntf = configurationEntityRepository.getDeployedObjectByUuid(memberInterface.getClass(), memberInterface.getUuid(), context.getParam());
        HAConfiguration haConfig = haUtils.getHAConfiguration();
        if (haUtils.isHAConfigured(haConfig) && null != deployedIntf
                && deployedIntf.isEnabled() && !StringUtils.isBlank(deployedIntf.getName())
                && deployedIntf.getMonitorInterface()) {
            LOGGER.error(String.format("Cannot add a deployed named HA monitored interface %s to the Etherchannel." +
                            "Deploy the unnamed member interface changes first, then add the member interface to Etherchannel.",
                    memberInterface.getHardwareName()));
            constraintViolations.add(new MessageData("VAL.haMonitoredNamedInterfaceCannotBeAdded", MEMBER_INTERFACES_FIELD,
                    memberInterface, memberInterface.getHardwareName()));
        }

    }

    /**
     * Runs every check in sequence without stopping, so one member can add several messages; only
     * the sub-interface check uses resolvedMemIntf.
     */
    private void validateMemIntfBasicRequirements(PhysicalInterface memberInterfacePhys, PhysicalInterface resolvedMemIntf,
                                                  List<MessageData> constraintViolations, ValidationContext context, List<String> memIntfUuidsInECs) {
        // member interface cannot be used in another EtherChannel
        validateMemIntfUsedInEtherChannel(memberInterfacePhys, constraintViolations, memIntfUuidsInECs);

        // member interface cannot be used in a Bridge Group Interface (BVI)
        validateMemIntfUsedInBvi(memberInterfacePhys, constraintViolations, context);

        // member interface cannot have sub-interfaces
        validateMemIntfHasNoSubInterfaces(resolvedMemIntf, constraintViolations);

        // member interface cannot have logical names
        validateMemIntForLogicalName(memberInterfacePhys, constraintViolations);

        // member interface cannot be in switchport mode
        validateMemIntfModeType(memberInterfacePhys, constraintViolations);

        // member interface cannot combine half duplex with 1000 or 10000 speed
        validateMemIntfNotHalfDuplexCombos(memberInterfacePhys, constraintViolations);
        // The HA check runs last for each member, so its message follows the other member
        // messages.
        validateDeployedMemIntfWhenDeviceIsInHA(memberInterfacePhys, constraintViolations, context);
    }

    private List<InterfaceSpeedType> getInterfaceSpeedCapability(PhysicalInterface memIntf) {
        // Reloads the whole InterfaceInfo on every call, using a null id and a fresh
        // RepositoryParam. The capability list comes from the entry whose hardware name matches
        // the member's.
        InterfaceInfo interfaceInfo = interfaceInfoRepository.getEntity(null, new RepositoryParam());
        InterfaceInfoEntry memIntfInfo = interfaceInfo.getEntryByHardwareName(memIntf.getHardwareName());
        return memIntfInfo.getSpeedCapability();
    }

    private List<InterfaceDuplexType> getInterfaceDuplexCapability(PhysicalInterface memIntf) {
        // Same lookup as the speed version, returning the duplex capability list of the matching
        // hardware-name entry.
        InterfaceInfo interfaceInfo = interfaceInfoRepository.getEntity(null, new RepositoryParam());
        InterfaceInfoEntry memIntfInfo = interfaceInfo.getEntryByHardwareName(memIntf.getHardwareName());
        return memIntfInfo.getDuplexCapability();
    }

    private void interfaceIncorrectType(AddressableNetworkInterface entity, List<MessageData> constraintViolations) {
        // Adds one message with the given entity; callers always pass the first member of the set.
        LOGGER.error("Member interface can only be a physical interface when part of an EtherChannel.");
        constraintViolations.add(new MessageData("VAL.unsupportedMemberInterfaceType",
                MEMBER_INTERFACES_FIELD, entity));
    }

    private void validateMemIntForLogicalName(PhysicalInterface memberInterface, List<MessageData> constraintViolations) {
        // isBlank treats null, empty and whitespace-only names as unnamed; any other logical name
        // blocks membership.
        if (!StringUtils.isBlank(memberInterface.getName())) {
            LOGGER.error("Member interface with a logical name cannot be part of an EtherChannel.");
            constraintViolations.add(new MessageData("VAL.memberInterfaceCannotBeNamed", MEMBER_INTERFACES_FIELD, memberInterface));
        }
    }

    private void validateMemIntfModeType(PhysicalInterface memberInterface, List<MessageData> constraintViolations) {
        // Unlike the EtherChannel-level mode check, this calls equals on the member's mode, so the
        // member must have a mode set.
        if (memberInterface.getMode().equals(InterfaceModeType.SWITCHPORT)) {
            LOGGER.error(String.format("Member interface %s in %s mode cannot be added to an EtherChannel.",
                    memberInterface.getHardwareName(), memberInterface.getMode()));
            constraintViolations.add(new MessageData("VAL.memberInterfaceModeNotSupportedForEtherChannels",
                    MEMBER_INTERFACES_FIELD, memberInterface));
        }
    }

    private void validateMemIntfSpeedCapabilitiesMatch(PhysicalInterface memberInterface, List<MessageData> constraintViolations,
                                                       List<InterfaceSpeedType> compareMemIntfSpeedCapability) {
        List<InterfaceSpeedType> currMemIntfSpeedCapabilities = getInterfaceSpeedCapability(memberInterface);
        // List.equals needs the same elements in the same order, so [AUTO, THOUSAND] against
        // [THOUSAND, AUTO] counts as a mismatch.
        if (!currMemIntfSpeedCapabilities.equals(compareMemIntfSpeedCapability)) {
            LOGGER.error("The member interfaces have mismatched speed capabilities.");
            constraintViolations.add(new MessageData("VAL.memberInterfacesNotSameSpeedCapabilities",
                    MEMBER_INTERFACES_FIELD, memberInterface));
        }
    }

    private void validateMemIntfNotHalfDuplexCombos(PhysicalInterface memberInterface, List<MessageData> constraintViolations) {
        InterfaceDuplexType memIntfDuplex = memberInterface.getDuplexType();
        InterfaceSpeedType memIntfSpeed = memberInterface.getSpeedType();

        // The same two HALF-duplex combinations rejected at the EtherChannel level are rejected
        // here for each member's own settings.
        if ((memIntfDuplex.equals(InterfaceDuplexType.HALF) && memIntfSpeed.equals(InterfaceSpeedType.THOUSAND)) ||
                (memIntfDuplex.equals(InterfaceDuplexType.HALF) && memIntfSpeed.equals(InterfaceSpeedType.TEN_THOUSAND))) {
            LOGGER.error(String.format("Member interface %s with Half Duplex and %s Speed cannot be part of an EtherChannel.",
                    memberInterface.getHardwareName(), memIntfSpeed));
            constraintViolations.add(new MessageData("VAL.invalidDuplexSpeedComboNotSupported",
                    MEMBER_INTERFACES_FIELD, memberInterface));
        }
    }

    private void validateMemIntfHasNoSubInterfaces(PhysicalInterface memberInterface, List<MessageData> constraintViolations) {
        // Any contained object (a count above zero) blocks membership; the caller passes the
        // resolved entity so the stored count is used.
        if (memberInterface.getContainedCount() > 0) {
            LOGGER.error(String.format("Member interface %s with subinterfaces cannot be part of an EtherChannel.",
                    memberInterface.getHardwareName()));
            constraintViolations.add(new MessageData("VAL.eciMemberInterfacesCannotHaveSubInterfaces",
                    MEMBER_INTERFACES_FIELD, memberInterface));
        }
    }

    private void validateMemIntfUsedInBvi(InterfaceBase memberInterface, List<MessageData> constraintViolations,
                                          ValidationContext context) {
        // Bridge-group membership is decided by ValidationUtils using the context.
        boolean bgiMember = ValidationUtils.isInterfaceBviMember(memberInterface, context);
        if (bgiMember) {
            LOGGER.error(String.format("Member interface %s is part of a Bridge Group Interface and cannot be used.",
                    memberInterface.getHardwareName()));
            constraintViolations.add(new MessageData("VAL.IntfIsUsedInBvi", MEMBER_INTERFACES_FIELD, memberInterface,
                    memberInterface.getHardwareName()));
        }
    }

    private void validateMemIntfUsedInEtherChannel(InterfaceBase memberInterface, List<MessageData> constraintViolations,
                                                   List<String> memIntfsInECs) {
        // Matches by UUID against the members of the other EtherChannels collected by
        // getECIMemIntfIds; on update the entity's own members were already removed from that
        // list.
        if (memIntfsInECs.contains(memberInterface.getUuid())) {
            LOGGER.error(String.format("Member interface %s is part of an EtherChannel Interface and cannot be used.",
                    memberInterface.getHardwareName()));
            constraintViolations.add(new MessageData("VAL.intfUsedInEtherChannel", MEMBER_INTERFACES_FIELD, memberInterface,
                    memberInterface.getHardwareName()));
        }
    }

    private void validateEtherChannelIdOnWMDesktop(EtherChannelInterface entity, List<MessageData> constraintViolations) {
        // Unboxes the ID into an int. The range is inclusive: 1 and 8 pass, while 0 and 9 add
        // VAL.invalidEtherChannelIdWMDesktop.
        int etherChannelId = entity.getEtherChannelID();
        if (etherChannelId < 1 || etherChannelId > 8) {
            LOGGER.error(String.format("EtherChannel ID %d for WM 1010 Platform should be within %d to %d.", entity.getEtherChannelID(),
                    1, 8));
            constraintViolations.add(new MessageData("VAL.invalidEtherChannelIdWMDesktop",
                    ETHERCHANNEL_FIELD, entity));
        }
    }
}
