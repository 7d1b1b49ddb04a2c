/*
 * Validates the hardware bypass configuration, which is kept as a single stored object. Creation
 * is refused when one already exists. An update loads the stored copy by UUID into the
 * hardwareBypass field and checks that the submitted physical interfaces match the stored ones.
 * When the update turns bypass on, it also requires the pair's interfaces to sit in one bridge
 * group. Dependent changes repeat only the interface match.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.RequestSourceType;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPowerDown;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * BypassInterface configuration validator
 */
@Component
public class HardwareBypassValidator extends ConfigEntityValidator<HardwareBypass> {

    /**
     * Holds the stored copy most recently loaded by validateUpdate or validateDependentChange;
     * each of those calls overwrites it before use.
     */
    protected HardwareBypass hardwareBypass;

    /**
     * Validate creation HardwareBypass config entity.
     *
     * Only one bypass pair row may exist, so creation is rejected when any HardwareBypass object is already stored.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, HardwareBypass entity, ValidationContext context) {
        // Stays null when no bypass object exists, so a successful create returns null rather than
        // an empty list.
        List<MessageData> constraintViolations = null;
        // Lookups go straight to the repository, scoped by the requesting user's name.
        RepositoryParam repositoryParam = new RepositoryParam().userName(context.getParam().getUserName());

        Collection<HardwareBypass> hardwareBypassList = configurationEntityRepository
                .getAll(HardwareBypass.class, repositoryParam).getEntities();
        if (hardwareBypassList != null && hardwareBypassList.size() > 0) {
            constraintViolations = new ArrayList<>();
            constraintViolations.add(new MessageData("VAL.cannotCreateHardwareBypassPairs",
                    new String[] { ActionType.CREATE.toString() }));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, HardwareBypass entity, ValidationContext context) {

        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        RepositoryParam repositoryParam = new RepositoryParam().userName(context.getParam().getUserName());
        Collection<BridgeGroupInterface> bridgeGroupInterfaceList = configurationEntityRepository
                .getAll(BridgeGroupInterface.class, repositoryParam).getEntities();

        hardwareBypass = configurationEntityRepository.getObjectByUuid(HardwareBypass.class, entity.getUuid(),
                repositoryParam);
        // An unknown UUID yields only the not-found message, because the interface and bridge
        // group checks need the stored copy.
        if (null == hardwareBypass) {
            MessageData objectNotFound = new MessageData("VAL.bypassObjectNotFound", entity, new String[] {});
            constraintViolations.add(objectNotFound);
        } else {
            // For upgrade/import/export or internal requests this is a new empty list, so the
            // bridge group check below still runs for them.
            constraintViolations = validateInterfaces(hardwareBypass, entity, constraintViolations, context);
            // The bridge group rule applies only when there are no earlier errors and the update
            // turns bypass on. That means either bypassImmediately differs from the stored value
            // and is now true, or bypassPowerDown changes to BYPASS_POWERDOWN or
            // BYPASS_POWERDOWN_PERSIST. For example, stored false and new true, with no bridge
            // group holding both pair interfaces, adds one message.
            if ((constraintViolations.isEmpty()) && ((hardwareBypass.getBypassImmediately() != entity
                    .getBypassImmediately() && entity.getBypassImmediately())
                    || (!(hardwareBypass.getBypassPowerDown().equals(entity.getBypassPowerDown()))
                            && (entity.getBypassPowerDown().equals(HardwareBypassPowerDown.BYPASS_POWERDOWN)
                                    || entity.getBypassPowerDown()
                                            .equals(HardwareBypassPowerDown.BYPASS_POWERDOWN_PERSIST))))
                    && !isUnderSameBridgeGroup(entity, bridgeGroupInterfaceList)) {
                constraintViolations.add(
                        new MessageData("VAL.interfacePairShouldBeInSameBridgeGroup", new String[] {}));
            }
        }
        return constraintViolations;
    }

    protected List<MessageData> validateInterfaces(HardwareBypass hardwareBypass, HardwareBypass entity,
            List<MessageData> constraintViolations, ValidationContext context) {
        // The skip path leaves the passed list unchanged.
        if (context.getParam().isFromEitherOf(RequestSourceType.UPGRADE_IMPORT_EXPORT, RequestSourceType.INTERNAL)) {
            // requests from upgrade/import/export or internal sources skip interface validation
            return new ArrayList<>();
        } else {
            // Interfaces are compared as sets of UUIDs, so order does not matter but any added,
            // removed or replaced interface fails. For example, stored {u1, u2} with submitted
            // {u2, u1} passes, while {u1, u3} fails. The stored copy's set must be non-null. A
            // null or empty submitted set gets its own message instead.
            if ((null != entity.getInterfaces()) && (!entity.getInterfaces().isEmpty())) {
                Set<PhysicalInterface> entityInterfaces = entity.getInterfaces();
                Set<PhysicalInterface> bypassInterfaces = hardwareBypass.getInterfaces();
                Set<String> entityInterfaceUUIDS = new HashSet<>();
                for (PhysicalInterface physicalInterface : entityInterfaces) {
                    entityInterfaceUUIDS.add(physicalInterface.getUuid());
                }
                Set<String> bypassInterfaceUUIDS = new HashSet<>();
                for (PhysicalInterface physicalInterface : bypassInterfaces) {
                    bypassInterfaceUUIDS.add(physicalInterface.getUuid());
                }
                if (!entityInterfaceUUIDS.equals(bypassInterfaceUUIDS)) {
                    MessageData invalidInterfaces = new MessageData("VAL.invalidInterfacesForBypassPair", entity,
                            new String[] {});
                    constraintViolations.add(invalidInterfaces);
                }
            } else {
                MessageData emptyInterface = new MessageData("VAL.bypassInterfacePairEmpty", entity, new String[] {});
                constraintViolations.add(emptyInterface);
            }
            return constraintViolations;
        }
    }

    /**
     * Checks whether both interfaces of the bypass pair belong to the same bridge group.
     *
     * @param entity the hardware bypass entity
     * @param bridgeGroupInterfaceList the bridge group interfaces to search
     * @return boolean
     */
    protected boolean isUnderSameBridgeGroup(HardwareBypass entity,
            Collection<BridgeGroupInterface> bridgeGroupInterfaceList) {
        // Matches by hardware name, not UUID, and returns true at the first bridge group whose
        // selected interfaces include every name in the pair. For example, a group with a, b and c
        // contains pair [a, b]. An empty list, or a pair split across groups, gives false.
        if (!bridgeGroupInterfaceList.isEmpty()) {
            for (BridgeGroupInterface bi : bridgeGroupInterfaceList) {
                List<String> interfaceList = new ArrayList<>();
                for (InterfaceBase interfaceBase : bi.getSelectedInterfaces()) {
                    interfaceList.add(interfaceBase.getHardwareName());
                }
                if (interfaceList.containsAll(entity.getBypassPair().getInterfacePair())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected List<MessageData> validateDependentChange(HardwareBypass entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {

        RepositoryParam repositoryParam = new RepositoryParam().userName(context.getParam().getUserName());
        hardwareBypass = configurationEntityRepository.getObjectByUuid(HardwareBypass.class, entity.getUuid(),
                repositoryParam);
        List<MessageData> constraintViolations = new ArrayList<MessageData>();

        if (null != hardwareBypass) {
            // Messages are added to constraintViolations in place. On upgrade/import/export or
            // internal requests nothing is added, and a missing stored object also yields an empty
            // result.
            validateInterfaces(hardwareBypass, entity, constraintViolations, context);
        }

        return constraintViolations;
    }
}
