/*
 * Validates the data-plane DNS settings: the lookup interfaces it lists and the DNS server group
 * it references. Create and update check that each lookup interface has a name and is not a
 * physical interface in passive mode. They also check that the referenced group's search domain is
 * shorter than 63 characters. When a referenced object changes, validateDependentChange reruns the
 * interface checks on a changed interface, or rejects a rename of the referenced group and
 * rechecks its search domain.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataDNSSettingsValidator extends ConfigEntityValidator<DataDNSSettings> {

    /**
     * Location attached to the search-domain message so that it points at the group reference
     * field.
     */
    public final String DNS_LOCATION = "dnsServerGroup";

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Override
    protected List<MessageData> validateCreate(ActionType action, DataDNSSettings entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        // Create and update run the same two checks in the same order, so interface messages
        // always come before the search-domain message.
        validateInterface(entity, constraintViolations);
        validateSearchDomain(entity, context, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DataDNSSettings entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        validateInterface(entity, constraintViolations);
        validateSearchDomain(entity, context, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DataDNSSettings entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        // Here the changed interface itself is checked, not the settings' lookup list, since that
        // interface is what triggered the dependent validation.
        if (target instanceof AddressableNetworkInterface) {
            validateInterfacesName(target, constraintViolations);
            validateInterfacesType(target, constraintViolations);
        }
        if (target instanceof DNSServerGroup) {
            // Applies only when the changed group is the one the settings reference. In that case
            // the group's new name must equal the name held in the settings' reference, so any
            // rename is reported.
            validateRenameOfDNSServerGroup(entity, target, constraintViolations, context);
            validateSearchDomain(entity, context, constraintViolations);
        }
        return constraintViolations;
    }


    private void validateInterface(DataDNSSettings entity, List<MessageData> constraintViolations) {
        // A null entity, or a null or empty lookup list, produces no messages.
        if (entity != null
                && entity.getLookupInterface() != null
                && !entity.getLookupInterface().isEmpty()) {

            for (AddressableNetworkInterface lookupInterface : entity.getLookupInterface()) {
                validateInterfacesName(lookupInterface, constraintViolations);
                validateInterfacesType(lookupInterface, constraintViolations);
            }
        }
    }

    private void validateInterfacesName(ConfigEntity entity, List<MessageData> constraintViolations) {
        if (Strings.isNullOrEmpty(entity.getName())) {
            MessageData emptyInterfaceName = new MessageData("VAL.interfaceNameNull", entity);
            constraintViolations.add(emptyInterfaceName);
        }
    }

    private void validateInterfacesType(ConfigEntity entity, List<MessageData> constraintViolations) {
        if (entity instanceof PhysicalInterface) {
            // Only PhysicalInterface instances can fail this check; its hardware name is passed
            // into the message so the offending port can be shown.
            if (InterfaceModeType.PASSIVE == ((PhysicalInterface) entity).getMode()) {
                MessageData violationData = new MessageData("VAL.cannotUseIntfWithPassiveMode", entity, ((PhysicalInterface) entity).getHardwareName());
                constraintViolations.add(violationData);
            }
        }
    }

    private void validateRenameOfDNSServerGroup(DataDNSSettings entity, ConfigEntity target, List<MessageData> constraintViolations, ValidationContext context) {
        // Both the reference and the target UUID must be non-null before the UUIDs are compared;
        // otherwise nothing is reported.
        if (null != entity.getDnsServerGroup() && null != target.getUuid() && target.getUuid().equals(entity.getDnsServerGroup().getUuid())) {
            if (!target.getName().equals(entity.getDnsServerGroup().getName())) {
                MessageData cannotRenameDnsServerGroup = new MessageData("VAL.dnsServerGroupCannotBeRenamed", entity.getDnsServerGroup().getName());
                constraintViolations.add(cannotRenameDnsServerGroup);
            }
        }
    }

    private void validateSearchDomain(DataDNSSettings entity, ValidationContext context, List<MessageData> constraintVioldations) {
        DNSServerGroup dnsServerGroup = resolveReferencedEntity(DNSServerGroup.class, entity.getDnsServerGroup(), context);
        // The reference is resolved through the context before it is read. The limit is inclusive:
        // a 62-character domain passes and a 63-character one is rejected. A missing group or
        // search domain is skipped.
        if (null != dnsServerGroup && null != dnsServerGroup.getSearchDomain() && dnsServerGroup.getSearchDomain().length() >= 63) {
            MessageData searchDomainTooLong = new MessageData("VAL.searchDomainNameTooLong", dnsServerGroup.getSearchDomain());
            searchDomainTooLong.setLocation(DNS_LOCATION);
            constraintVioldations.add(searchDomainTooLong);
        }
    }
}
