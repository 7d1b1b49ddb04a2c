/*
 * Validates OSPF interface settings entities on create, update, delete and when a dependent entity
 * changes, and gathers violations into a new list for each call. Create and update first check
 * that no other OSPF interface settings object uses the same device interface. They then hand the
 * protocol checks (authentication, hello/dead intervals, network type) to the injected
 * OSPFProtocolConfigurationValidator. Update and dependent change also compare the stored entity
 * with the incoming one, so that settings cannot move off an interface that OSPF neighbors name.
 * Delete only re-checks the network type and refuses while a neighbor references the interface.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The bean has an explicit name; the scope annotation gives no scope value, only a class-based
 * proxy mode.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("OSPFInterfaceSettingsValidator")
public class OSPFInterfaceSettingsValidator extends SmartCLIEntityValidator<OSPFInterfaceSettings> {

    private static final Logger LOGGER = Logger.getLogger(OSPFInterfaceSettingsValidator.class);

    /**
     * Shared protocol validator: the delete and dependent-change paths call its
     * validateOspfNetwork directly, while its full validate runs only through validateEntity.
     */
    private OSPFProtocolConfigurationValidator ospfProtocolConfigurationValidator;

    @Autowired
    public OSPFInterfaceSettingsValidator(OSPFProtocolConfigurationValidator ospfProtocolConfigurationValidator) {
        this.ospfProtocolConfigurationValidator = ospfProtocolConfigurationValidator;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType actionType,
            Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // Create skips validateNeighbors, which reads the previously saved copy of this entity by
        // UUID.
        validateEntity(violations, ospfInterfaceSettingsTracer, context);

        return violations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
            Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        validateEntity(violations, ospfInterfaceSettingsTracer, context);
        // The neighbor check runs after validateEntity, so both sets of violations end up in one
        // list.
        validateNeighbors(violations, ospfInterfaceSettingsTracer, context);

        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action,
            Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // Delete runs neither the duplicate check nor the authentication check; it checks the
        // network type and then blocks removal while any OSPF neighbor names the interface.
        ospfProtocolConfigurationValidator.validateOspfNetwork(violations, ospfInterfaceSettingsTracer, context);
        validateNeighborsDelete(violations, ospfInterfaceSettingsTracer, context);

        return violations;
    }

    @Override
    protected List<MessageData> validateDependentChange(Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer, ConfigEntity target,
            String relName, int traversalDepth, ValidationContext context) {

        List<MessageData> violations = new ArrayList<>();
        // This path uses none of target, relName or traversalDepth; it re-runs the network-type
        // and neighbor checks against the current state.
        ospfProtocolConfigurationValidator.validateOspfNetwork(violations, ospfInterfaceSettingsTracer, context);
        validateNeighbors(violations, ospfInterfaceSettingsTracer, context);

        return violations;
    }

    /**
     * Returns the same list it was given, so callers such as validateCreate and validateUpdate can
     * ignore the return value.
     */
    private List<MessageData> validateEntity(List<MessageData> violations,
            Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer, ValidationContext context) {
        // Check if the interface is not already been used by another object
        EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = ospfInterfaceSettingsTracer.getEntity(OSPFInterfaceSettings::getDeviceInterface);
        // Looks up every OSPF interface settings object that depends on this interface's node id;
        // the entity being validated can appear in the result itself, so the filter below drops it
        // by UUID.
        Collection<OSPFInterfaceSettings> referencingEntities =
                context.getAllDependentObjectsOfType(OSPFInterfaceSettings.class,
                        Collections.singletonList(interfaceBaseTracer.value().getNodeId()), context.getParam());

        // Each other settings object on the same interface adds its own violation, so two such
        // objects produce two violations.
        optional(referencingEntities).stream()
                .filter(re -> !re.getUuid().equals(ospfInterfaceSettingsTracer.getString(IdEntity::getUuid).value()))
                .forEach(re -> {
                    LOGGER.error("Interface " + interfaceBaseTracer.value().getName() +
                            " has already been configured for the protocol OSPF in the object " + re.getName());
                    addViolation(violations, "VAL.invalidOspfInterfaceDuplicateConfiguration", interfaceBaseTracer,
                            interfaceBaseTracer.value().getName(), "ospf", re.getName());
                });

        // Protocol-level checks run after the duplicate check and append to the same list.
        ospfProtocolConfigurationValidator.validate(violations, ospfInterfaceSettingsTracer, context);

        return violations;
    }

    private List<MessageData> validateNeighbors(List<MessageData> violations,
                                                Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer,
                                                ValidationContext context) {
        EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = ospfInterfaceSettingsTracer.getEntity(
                OSPFInterfaceSettings::getDeviceInterface);
        Collection<OSPF> ospfs = context.getAll(OSPF.class, context.getParam());
        String uuid = ospfInterfaceSettingsTracer.getString(IdEntity::getUuid).value();
        // Loads the persisted version of this entity so that the interface saved earlier can be
        // compared with the one now submitted.
        OSPFInterfaceSettings entityFromDB = context.getObjectByUuidFromDb(OSPFInterfaceSettings.class, uuid, context.getParam());

        Optional.ofNullable(ospfs)
                .orElse(Collections.emptyList())
                .forEach(o -> {
                    // True when any neighbor in this OSPF object points at the interface the
                    // stored settings use, not the incoming one.
                    boolean referencingEntities = Optional.ofNullable(o.getNeighbors())
                            .orElse(Collections.emptyList()).stream()
                            .anyMatch(n -> StringUtils.equals(n.getNeighborInterface().getUuid(), entityFromDB.getDeviceInterface().getUuid()));

                    // The violation needs both a neighbor and a changed interface: stored
                    // interface A with a neighbor on A and incoming B fails, while incoming A
                    // passes.
                    if (referencingEntities &&
                            !StringUtils.equals(entityFromDB.getDeviceInterface().getUuid(),
                            interfaceBaseTracer.value().getUuid())) {
                        LOGGER.error("Attempt to change the interface in OSPF interface settings when " +
                                "there is a neighbor defined");
                        // One violation per OSPF object whose neighbors reference the old
                        // interface; it names the old interface and that OSPF object.
                        addViolation(violations, "VAL.invalidOspfInterfaceNeighborsDefined",
                                interfaceBaseTracer, entityFromDB.getDeviceInterface().getName(), o.getName());
                    }

                });

        return violations;
    }

    private List<MessageData> validateNeighborsDelete(List<MessageData> violations,
                                                      Tracer<OSPFInterfaceSettings> ospfInterfaceSettingsTracer,
                                                      ValidationContext context) {
        EntityTracer<AddressableNetworkInterface> interfaceBaseTracer = ospfInterfaceSettingsTracer.getEntity(
                OSPFInterfaceSettings::getDeviceInterface);
        // Unlike validateNeighbors, this uses the interface of the entity being deleted directly,
        // with no database lookup.
        Collection<OSPF> ospfs = context.getAll(OSPF.class, context.getParam());

        Optional.ofNullable(ospfs)
                .orElse(Collections.emptyList())
                .forEach(o -> {
                    // Matches neighbors by interface UUID; an OSPF object with a null neighbor
                    // list counts as having none.
                    boolean neighbors = Optional.ofNullable(o.getNeighbors())
                            .orElse(Collections.emptyList()).stream()
                            .anyMatch(n -> StringUtils.equals(n.getNeighborInterface().getUuid(),
                                    interfaceBaseTracer.value().getUuid()));

                    // Each OSPF object with a neighbor on this interface adds its own violation,
                    // and any one of them blocks the delete.
                    if (neighbors) {
                        LOGGER.error("Cannot Delete Interface. An OSPF neighbor is defined for this interface");
                        addViolation(violations, "VAL.invalidOspfInterfaceNeighborsDefined",
                                interfaceBaseTracer,
                                interfaceBaseTracer.getString(AddressableNetworkInterface::getName).value(),
                                o.getName());
                    }

                });

        return violations;
    }

}
