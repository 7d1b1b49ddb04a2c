/*
 * Rejects a syslog server whose device interface belongs to any user-editable virtual router. On
 * CREATE and EDIT, a lazy check loads every VirtualRouter through the context, matches interface
 * uuids, and reports one violation naming the interface's hardware name and the server's name.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyslogServerVirtualRouterValidator {
    private SyslogServerValidator syslogServerValidator;

    @Autowired
    public SyslogServerVirtualRouterValidator(SyslogServerValidator syslogServerValidator) {
        this.syslogServerValidator = syslogServerValidator;
        syslogServerValidator.lazyRegister(ActionType.CREATE, this::validateDeviceInterface);
        syslogServerValidator.lazyRegister(ActionType.EDIT, this::validateDeviceInterface);
    }

    protected List<MessageData> validateDeviceInterface(SyslogServer entity, ValidationContext context){
        List<MessageData> violations = new ArrayList<>();
        // A server with no device interface produces no violation.
        if(Objects.nonNull(entity.getDeviceInterface())) {
            Collection<VirtualRouter> allVRFs = context.getAll(VirtualRouter.class, context.getParam());
            // Only user-editable VRFs are searched, and interfaces are matched by uuid. An
            // interface listed only on non-editable VRFs therefore passes.
            boolean isUserVRFInterface = allVRFs.stream().filter(VirtualRouter::userEditable)
            .flatMap(vrf -> vrf.getInterfaces().stream())
            .anyMatch(intf -> Objects.equals(intf.getUuid(), entity.getDeviceInterface().getUuid()));
            if(isUserVRFInterface) {
                violations.add(MessageData.forKeyWithExpressionVariables("VAL.interfaceShouldBeInGlobalVRF",
                        new String[]{entity.getDeviceInterface().getHardwareName(), entity.getName()}));
            }
        }
        return violations;
    }
}
