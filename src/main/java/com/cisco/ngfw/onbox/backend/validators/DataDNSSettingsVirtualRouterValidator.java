package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps DNS lookup interfaces out of user-editable virtual routers on create and edit.
 */
@Component
public class DataDNSSettingsVirtualRouterValidator {
    private DataDNSSettingsValidator dataDNSSettingsValidator;

    @Autowired
    public DataDNSSettingsVirtualRouterValidator(DataDNSSettingsValidator dataDNSSettingsValidator) {
        this.dataDNSSettingsValidator = dataDNSSettingsValidator;
        dataDNSSettingsValidator.lazyRegister(ActionType.CREATE, this::validateLookupInterface);
        dataDNSSettingsValidator.lazyRegister(ActionType.EDIT, this::validateLookupInterface);
    }

    /**
     * Validates the Lookup Interface to ensure it belongs to the global virtual router.
     * If any interface is found in a user-editable VRF, a validation error is returned.
     *
     * @param entity  The DataDNSSettings entity to be validated.
     * @param context The validation context including relevant data.
     * @return A list of MessageData containing any validation errors.
     */
    protected List<MessageData> validateLookupInterface(DataDNSSettings entity, ValidationContext context) {
        List<MessageData> violations = new ArrayList<>();

        // getLookupInterface() is streamed without a null check, so the entity must carry a list,
        // even an empty one.
        List<String> lookupInterfaceUuids =
                entity.getLookupInterface().stream().map(IdEntity::getUuid).collect(Collectors.toList());

        Collection<VirtualRouter> allVRFs = context.getAll(VirtualRouter.class, context.getParam());

        // Only user-editable VRFs are searched, so an interface found in none of them adds no
        // violation; an empty result means the check passes.
        String commaSeparatedInterfaceNames = allVRFs.stream()
                .filter(VirtualRouter::userEditable)
                // Filter for user-editable VRFs
                .flatMap(vrf -> vrf.getInterfaces().stream())
                // Get interfaces within each VRF
                .filter(intf -> lookupInterfaceUuids.contains(intf.getUuid()))
                // Filter for interfaces in the lookup interfaces list
                .map(AddressableNetworkInterface::getName)
                // Get the name of the interface
                .collect(Collectors.joining(","));
        // Collect the names into a comma-separated list

        if (Strings.isNotEmpty(commaSeparatedInterfaceNames)) {
            // A single message lists every offending interface name, followed by the entity name.
            violations.add(MessageData.forKeyWithExpressionVariables("VAL.interfaceShouldBeInGlobalVRF",
                    new String[]{commaSeparatedInterfaceNames, entity.getName()}));
        }
        return violations;
    }
}
