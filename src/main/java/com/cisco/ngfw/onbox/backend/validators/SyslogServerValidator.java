/*
 * Validates syslog server settings, with create and update both going through performValidation.
 * Its checks cover: duplicate address plus port, port range by protocol, and the choice between
 * the management interface and a device interface. They also cover agreement of that choice with
 * every other syslog server, and bridge group membership for a non-bridge-group device interface.
 * All checks add MessageData entries to one returned list instead of stopping at the first error.
 * validateDependentChange separately rechecks the referenced interface's name and passive mode.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SyslogServerProtocolType;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SyslogServerValidator extends ConfigEntityValidator<SyslogServer> {

    /**
     * Relationship name that, along with a blank name, lets validateDependentChange run the
     * interface-name check.
     */
    private static final String DEVICE_INTERFACE_REL = "DEVICE_INTERFACE";
    private static Logger logger = LoggerFactory.getLogger(SyslogServerValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, SyslogServer entity,
                                               ValidationContext context) {
        return performValidation(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SyslogServer entity,
                                               ValidationContext context) {
        return performValidation(action, entity, context);
    }

    /**
     * The four list-returning checks run in fixed order, and their results are appended to the
     * first list, which is a mutable ArrayList.
     */
    List<MessageData> performValidation(ActionType action, SyslogServer entity,
                                        ValidationContext context) {
        List<MessageData> constraintViolations = checkForDuplicateIPAddressAndPort(entity, context);
        constraintViolations.addAll(validatePortNumber(entity));
        constraintViolations.addAll(validateUseOfManagementInterface(entity));
        constraintViolations.addAll(checkForConflictingInterface(entity, context));

        // The bridge-group check runs only when a device interface is set and its runtime class is
        // neither BridgeGroupInterface nor a supertype of it. Those are the cases where
        // getClass().isAssignableFrom(BridgeGroupInterface.class) is false.
        if (entity.getDeviceInterface() != null &&
                !(entity.getDeviceInterface().getClass().isAssignableFrom(BridgeGroupInterface.class))) {
            isInterfacePartOfBGI(((InterfaceBase) entity.getDeviceInterface()), constraintViolations, context);
        }
        return constraintViolations;
    }

    /**
     * Below 1025, TCP is always rejected and UDP is accepted only on 514. Above 65535 any protocol
     * is rejected, and 1025 to 65535 passes. Examples: UDP 514 passes, UDP 1000 fails, TCP 514
     * fails, 70000 fails. Below 1025, a protocol other than TCP or UDP adds nothing.
     */
    private List<MessageData> validatePortNumber(SyslogServer entity) {

        List<MessageData> constraintViolations = new ArrayList<>();

        // Any exception, including Integer.parseInt failing on a non-numeric or null port string,
        // is logged and reported as an invalid port instead of propagating.
        try {
            Integer portNumber = Integer.parseInt(entity.getPortNumber());
            SyslogServerProtocolType protocol = entity.getProtocol();
            if (portNumber < 1025) {
                if (protocol == SyslogServerProtocolType.TCP) {
                    constraintViolations.add(new MessageData("VAL.invalidSyslogPort", "port", StringUtils.EMPTY));
                } else if (protocol == SyslogServerProtocolType.UDP) {
                    if (portNumber != 514) {
                        constraintViolations.add(new MessageData("VAL.invalidSyslogPort", "port", StringUtils.EMPTY));
                    }
                }
            } else if (portNumber > 65535) {
                constraintViolations.add(new MessageData("VAL.invalidSyslogPort", "port", StringUtils.EMPTY));
            }
        } catch (Exception nfe) {
            logger.error("Failed to parse syslog port number. Reason: " + nfe.getMessage());
            constraintViolations.add(new MessageData("VAL.invalidSyslogPort", "port", StringUtils.EMPTY));
        }
        return constraintViolations;
    }

    /**
     * Compares against every syslog server of this user except the entity itself, by UUID. Each
     * other server with the same IP address string and port string adds one message, so several
     * duplicates give several messages. Matching is plain string equality, so "0514" and "514"
     * differ.
     */
    private List<MessageData> checkForDuplicateIPAddressAndPort(SyslogServer entity,
                                                                ValidationContext context) {

        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName());
        Collection<SyslogServer> allSyslogServers =
                context.getAll(SyslogServer.class, contextParam);

        if (null != allSyslogServers) {
            for (SyslogServer syslogServer : allSyslogServers) {
                if (!syslogServer.getUuid().equals(entity.getUuid())) {
                    if (syslogServer.getSyslogServerIpAddress().equals(entity.getSyslogServerIpAddress()) && syslogServer.getPortNumber().equals(entity.getPortNumber())) {
                        MessageData violationData =
                                new MessageData("VAL.duplicateSyslogServerIPAddressAndPortNumber", entity,
                                        entity.getSyslogServerIpAddress(), entity.getPortNumber());
                        constraintViolations.add(violationData);
                    }
                }
            }
        }
        return constraintViolations;
    }

    /**
     * A VirtualRouter target returns no violations. Otherwise, with a device interface set, the
     * name check runs when relName is blank or DEVICE_INTERFACE, and the passive-mode check runs
     * for any relName.
     */
    @Override
    protected List<MessageData> validateDependentChange(SyslogServer entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        if (target instanceof VirtualRouter) {
            return constraintViolations;
        }

        if (entity.getDeviceInterface() != null) {
            if (StringUtils.isBlank(relName) || DEVICE_INTERFACE_REL.equals(relName)) {
                validateReferencedInterfaceName(entity, entity.getDeviceInterface(), context, constraintViolations);
            }

            // Mode is read from the interface resolved through the context, and only a
            // PhysicalInterface in PASSIVE mode adds a violation.
            AddressableNetworkInterface resolvedDefaultInterface =
                    resolveReferencedEntity(AddressableNetworkInterface.class, entity.getDeviceInterface(), context);

            if (resolvedDefaultInterface instanceof PhysicalInterface &&
                    InterfaceModeType.PASSIVE == ((PhysicalInterface) resolvedDefaultInterface).getMode()) {
                MessageData violationData = new MessageData("VAL.interfaceisPassive", entity,
                        entity.getDeviceInterface().getName());
                constraintViolations.add(violationData);
            }
        }
        return constraintViolations;
    }

    /**
     * Resolves the reference as BridgeGroupInterface or InterfaceBase, using the same class test
     * as performValidation. An unresolved reference adds nothing. A resolved one with a null or
     * whitespace-only name adds VAL.interfaceNameRequired.
     */
    private void validateReferencedInterfaceName(SyslogServer syslogServer,
                                                 AddressableNetworkInterface referencedIntf,
                                                 ValidationContext context, List<MessageData> constraintViolations) {

        AddressableNetworkInterface resolvedIntf;
        if (!(referencedIntf.getClass().isAssignableFrom(BridgeGroupInterface.class))) {
            resolvedIntf =
                    resolveReferencedEntity(InterfaceBase.class, (InterfaceBase) referencedIntf, context);
        } else {
            resolvedIntf = resolveReferencedEntity(BridgeGroupInterface.class, (BridgeGroupInterface) referencedIntf, context);
        }

        if (resolvedIntf == null) {
            return;
        }
        String name = resolvedIntf.getName();
        if ((name == null) || (name.trim().isEmpty())) {
            MessageData violationData = new MessageData("VAL.interfaceNameRequired", syslogServer);
            constraintViolations.add(violationData);
        }
    }

    /**
     * Loads all bridge group interfaces with numRefLevels(-1). It adds one message per bridge
     * group whose selected interfaces include the given interface's UUID, naming both the
     * interface and the bridge group.
     */
    private void isInterfacePartOfBGI(InterfaceBase interfaceBase,
                                      List<MessageData> constraintViolations, ValidationContext context) {
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(-1);
        Collection<BridgeGroupInterface> bridgeGroupInterfaces =
                context.getAll(BridgeGroupInterface.class, contextParam);
        if (null != bridgeGroupInterfaces) {
            for (BridgeGroupInterface bridgeGroupInterface : bridgeGroupInterfaces) {
                Iterable<InterfaceBase> selectedInterfaces =
                        bridgeGroupInterface.getSelectedInterfaces();
                for (InterfaceBase selectedInterface : selectedInterfaces) {
                    if (selectedInterface.getUuid().equals(interfaceBase.getUuid())) {
                        MessageData violationData = new MessageData(
                                "VAL.SyslogServerInterfaceInBridgeGroup", interfaceBase,
                                interfaceBase.getName(), bridgeGroupInterface.getName());
                        constraintViolations.add(violationData);
                    }
                }
            }
        }

    }

    /**
     * Exactly one of the management-interface flag and the device interface must be set. Each
     * broken case adds one message on the useManagementInterface field, with the server name as
     * argument.
     */
    private List<MessageData> validateUseOfManagementInterface(SyslogServer entity) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // If "useManagementInterface" field value is true, "deviceInterface" field value has to be empty
        if (entity.isUseManagementInterface() && entity.getDeviceInterface() != null) {
            constraintViolations.add(new MessageData("VAL.maxOneInterface", "useManagementInterface", entity,
                    new String[] {entity.getName()}));
        }
        // If "useManagementInterface" field value is false, "deviceInterface" field value has to be not empty
        else if (!entity.isUseManagementInterface() && entity.getDeviceInterface() == null) {
            constraintViolations.add(new MessageData("VAL.interfaceIsRequired", "useManagementInterface", entity,
                    new String[] {entity.getName()}));
        }
        return constraintViolations;
    }

    /**
     * Every syslog server must agree on useManagementInterface. The loop stops at the first other
     * server that disagrees, so at most one VAL.conflictingInterface message is added. Example: an
     * existing server with true and a new one with false give one conflict.
     */
    private List<MessageData> checkForConflictingInterface(SyslogServer entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        ContextParam contextParam = new ContextParam().userName(context.getParam().getUserName());
        Collection<SyslogServer> allSyslogServers = context.getAll(SyslogServer.class, contextParam);

        if (null != allSyslogServers) {
            for (SyslogServer syslogServer : allSyslogServers) {
                if (!syslogServer.getUuid().equals(entity.getUuid())) {
                    // If "useManagementInterface" field values are not same as other configured value,
                    // return error.
                    if (syslogServer.isUseManagementInterface() != entity.isUseManagementInterface()) {
                        MessageData violationData = new MessageData("VAL.conflictingInterface",
                                "useManagementInterface", entity.isUseManagementInterface());
                        constraintViolations.add(violationData);
                        break;
                    }
                }
            }
        }
        return constraintViolations;
    }
}
