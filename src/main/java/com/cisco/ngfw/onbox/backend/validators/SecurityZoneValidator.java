/*
 * Validates security zones, in three places. On create and update it checks the zone name is
 * unique among zones and rejects a switchport mode. When something the zone depends on changes, it
 * checks the zone's interfaces. Those interfaces are resolved first. They are then checked against
 * every other zone's interfaces, against the zone's mode, and against management flags. Each check
 * appends MessageData entries to one shared list, and that list is the result.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityZoneValidator extends ConfigEntityValidator<SecurityZone> {
    /**
     * Source of the full zone list, used to find interfaces that are already claimed by another
     * zone.
     */
    final ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Shared helper that performs the duplicate-name lookups for both create and update.
     */
    final CommonRules                  commonRules;

    @Autowired
    public SecurityZoneValidator(ConfigurationEntityRepository configurationEntityRepository, CommonRules commonRules) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.commonRules = commonRules;
    }

    /**
     * Collects violations without throwing. An empty list means the dependent change is
     * acceptable.
     */
    @Override
    public List<MessageData> validateDependentChange(SecurityZone entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        RepositoryParam param = new RepositoryParam().numRefLevels(-1);
        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        // A zone with no interfaces yields an empty list, so its interfaces and mode are never
        // compared.
        if (entity.getInterfaces().size() > 0) {
            // Only when interfaces are nested inside, we do validation.
            validateInterfaces(entity, constraintViolations, context);
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SecurityZone entity, ValidationContext context) {

        // Create passes an empty string where update passes the zone's own UUID, because a new
        // zone has no stored copy to match against.
        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(ZoneBase.class, entity.getName(), "",
                context);
        validateInterfaceMode(constraintViolations, entity);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SecurityZone entity, ValidationContext context) {

        List<MessageData> constraintViolations = commonRules.checkForDuplicateName(ZoneBase.class, entity.getName(),
                entity.getUuid(), context);
        validateInterfaceMode(constraintViolations, entity);
        return constraintViolations;
    }

    /**
     * Resolves the references before either check so that both read each interface's mode and
     * management flags. The interface check runs before the management check, and their boolean
     * results are not used here.
     */
    private void validateInterfaces(SecurityZone securityZone, List<MessageData> constraintViolations,
            ValidationContext context) {
        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(1);
        SortedSet<InterfaceBase> selectedIntfBases = securityZone.getInterfaces();
        // Resolve each referenced interface.
        SortedSet<InterfaceBase> resolvedIntfBases = new TreeSet<InterfaceBase>();
        for (InterfaceBase interfaceBase : selectedIntfBases) {
            interfaceBase = resolveReferencedEntity(InterfaceBase.class, interfaceBase, context);
            resolvedIntfBases.add(interfaceBase);
        }
        validateAssignedInterfaces(securityZone, constraintViolations, resolvedIntfBases, context);
        validateManagementInterfaces(resolvedIntfBases, constraintViolations, context);
    }

    // Reject interfaces already assigned to another zone or whose mode does not fit the zone
    private boolean validateAssignedInterfaces(SecurityZone securityZone, List<MessageData> constraintViolations,
            Iterable<InterfaceBase> selectedIntfBases, ValidationContext context) {

        // Loads every zone under the caller's user name so its interface sets can be compared by
        // UUID.
        RepositoryParam param = new RepositoryParam().userName(context.getParam().getUserName()).numRefLevels(1);
        Iterable<SecurityZone> allSecurityZones = configurationEntityRepository.getAll(SecurityZone.class, param)
                .getEntities();

        for (SecurityZone securityZoneItem : allSecurityZones) {
            // Skips the zone being validated, so that on update its own current interfaces do not
            // count as duplicates.
            if (!securityZoneItem.getUuid().equals((securityZone.getUuid()))) {
                Iterable<InterfaceBase> securityZoneIntfBases = securityZoneItem.getInterfaces();
                if (securityZoneIntfBases != null) {
                    for (InterfaceBase selectedIntfBase : selectedIntfBases) {
                        for (InterfaceBase securityZoneIntfBase : securityZoneIntfBases) {
                            // An interface without a UUID cannot match anything and is skipped.
                            // Example: if zone B already holds interface X and this zone adds X,
                            // the check reports VAL.duplicateZone naming B and returns before any
                            // mode check runs.
                            if ((null != selectedIntfBase.getUuid())
                                    && selectedIntfBase.getUuid().equals((securityZoneIntfBase.getUuid()))) {
                                MessageData violationData = new MessageData("VAL.duplicateZone", securityZoneItem,
                                        new String[] { securityZoneItem.getName() });
                                constraintViolations.add(violationData);
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // The first two checks stop at their first violation. The acceptSecurityZoneMode check
        // adds a violation and keeps going, so several interfaces can each report a mismatch.
        for (final InterfaceBase selectedIntfBase : selectedIntfBases) {
            // Passive zones do not accept subinterfaces
            if (InterfaceModeType.PASSIVE == securityZone.getMode()) {
                if (selectedIntfBase instanceof SubInterface) {
                    MessageData violationData = new MessageData("VAL.subInterfaceNotAllowedInSecurityZone",
                            selectedIntfBase, new String[] { selectedIntfBase.getName() });
                    constraintViolations.add(violationData);
                    return false;
                }
            }

            // Physical and EtherChannel interfaces must match the zone mode unless they are bridge group members
            if ((selectedIntfBase instanceof PhysicalInterface || selectedIntfBase instanceof EtherChannelInterface)
                    && (securityZone.getMode() != selectedIntfBase.getMode())
                    && selectedIntfBase.getMode() != InterfaceModeType.BRIDGEGROUPMEMBER) {

                MessageData violationData = new MessageData("VAL.modeMisMatch", selectedIntfBase,
                        new String[] { selectedIntfBase.getName(), securityZone.getName() });
                constraintViolations.add(violationData);
                return false;
            }

            try {
                // A per-type hook that runs for every interface kind, so subinterfaces and others
                // are also checked against the zone mode here.
                final boolean acceptMode = selectedIntfBase.acceptSecurityZoneMode(securityZone.getMode());
                if (!acceptMode) {
                    MessageData violationData = new MessageData("VAL.modeMisMatch", selectedIntfBase,
                            new String[] { selectedIntfBase.getName(), securityZone.getName() });
                    constraintViolations.add(violationData);
                }
            } catch (NotImplementedException e) {
                // Interfaces without a mode check are accepted
            }
        }
        return true;
    }

    private boolean validateManagementInterfaces(Iterable<InterfaceBase> selectedIntBases,
            List<MessageData> constraintViolations, ValidationContext context) {
        for (InterfaceBase interfaceBase : selectedIntBases) {
            // Rejects an interface that is either management-only or the management interface
            // itself, and reports only the first one found.
            if (interfaceBase.isManagementOnly() || interfaceBase.isManagementInterface()) {
                MessageData violationData = new MessageData("VAL.invalidInterface", interfaceBase, new String[] { interfaceBase.getName() });
                constraintViolations.add(violationData);
                return false;
            }
        }
        return true;
    }

    private void validateInterfaceMode(List<MessageData> constraintViolations, SecurityZone entity) {

        // Runs on both create and update. The message is built from the field name "mode" rather
        // than from an argument array.
        if (entity.getMode() == InterfaceModeType.SWITCHPORT) {
            constraintViolations
                    .add(new MessageData("VAL.switchModeNotAllowedInSecurityZone", "mode", entity));
        }
    }
}
