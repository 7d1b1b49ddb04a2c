/*
 * Validator for the data-interface HTTPS port entity. Only updates are checked, and each failed
 * check adds its own message, so one update can report several conflicts. The new port is compared
 * against the SSH port constant, against the RA-VPN gateway port when the RA-VPN outside interface
 * also allows HTTPS management access, and against the identity policy's active authentication
 * port. Lookup failures in the RA-VPN and identity-policy checks are logged and count as no
 * conflict.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static com.cisco.ngfw.onbox.constants.DataInterfaceHttpsPortConstants.DEFAULT_SSH_PORT;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.messages.DataInterfaceHttpsPortMessageTemplateNames;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DataInterfaceHttpsPort;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataInterfaceHttpsPortValidator extends ConfigEntityValidator<DataInterfaceHttpsPort> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataInterfaceHttpsPortValidator.class);
    private static final String HTTPS_PORT_FIELD = "httpsPort";
    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    protected List<MessageData> validateCreate(ActionType action, DataInterfaceHttpsPort entity,
                                               ValidationContext context) {
        // Create gets no checks here, and the model blocks user CREATE actions.
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DataInterfaceHttpsPort entity,
                                               ValidationContext context) {
        // Violations accumulate instead of returning early. For example, port 22 that also matches
        // the RA-VPN port yields two messages.
        List<MessageData> constraintViolations = new ArrayList<>();
        // With DEFAULT_SSH_PORT at 22, setting httpsPort to 22 adds this violation.
        if (entity.getHttpsPort() == DEFAULT_SSH_PORT) {
            LOGGER.error("Port value cannot be the same as the default SSH port {}", DEFAULT_SSH_PORT);
            constraintViolations.add(new MessageData(
                    DataInterfaceHttpsPortMessageTemplateNames.VAL_HTTPSPORT_CANNOT_CONFLICT_SSH,
                    HTTPS_PORT_FIELD, entity));
        }

        // The port value is passed as a message argument so the text can name the conflicting
        // port.
        if (conflictingPortWithRaVpn(context, entity)) {
            LOGGER.error("Port value cannot conflict with the existing RA-VPN's outside/data interface port");
            constraintViolations.add(
                    new MessageData(DataInterfaceHttpsPortMessageTemplateNames.VAL_PORT_CONFLICT_WITH_RAVPN,
                            HTTPS_PORT_FIELD, entity, new String[]{String.valueOf(entity.getHttpsPort())}));
        }

        // Returns null when the policy is missing or the lookup throws, and the null guard then
        // skips this check.
        IdentityPolicy identityPolicy = getIdentityPolicy();
        if (identityPolicy != null && identityPolicy.getActiveAuthPort() == entity.getHttpsPort()) {
            LOGGER.error("Port value cannot conflict with the existing Identity Policy's "
                    + "active authentication port");
            constraintViolations.add(new MessageData(
                    DataInterfaceHttpsPortMessageTemplateNames.VAL_PORT_CONFLICT_WITH_IDENTITY_POLICY_PORT,
                    HTTPS_PORT_FIELD, entity));
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(DataInterfaceHttpsPort entity, ConfigEntity target,
                                                        String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    /**
     * Returns true only when the RA-VPN gateway port equals the new HTTPS port and the gateway's
     * outside interface is one of the HTTPS-enabled management-access interfaces. Example: gateway
     * port 443 on an interface with HTTPS access, and httpsPort 443, returns true.
     */
    private boolean conflictingPortWithRaVpn(ValidationContext context, DataInterfaceHttpsPort entity) {
        // Collected from the validation context, so it reflects the configuration being validated
        // rather than only stored data.
        Collection<AddressableNetworkInterface> interfacesInDIMA = getListOfDIMAInterfaces(context);
        try {
            EntityList<RaVpn> raVpnEntity = configurationEntityService.getAll(RaVpn.class, new ServiceParam());
            if (raVpnEntity != null && raVpnEntity.getCount() > 0) {
                // Only the first RA-VPN entity in the list is compared.
                RaVpn raVpn = raVpnEntity.getEntities().get(0);
                VpnGatewaySettings gatewaySettings = raVpn.getVpnGatewaySettings();
                if (gatewaySettings != null && interfacesInDIMA != null) {
                    for (AddressableNetworkInterface interfaceInDIMA : interfacesInDIMA) {
                        // Interfaces are matched by UUID, not by object identity.
                        if (interfaceInDIMA.getUuid().equals(gatewaySettings.getOutsideInterface().getUuid())) {
                            if (gatewaySettings.getPort() == entity.getHttpsPort()) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, whether from the service or from navigating the gateway settings, is
            // swallowed and the method returns false, so the check does not block the update.
            LOGGER.error("Error retrieving RA-VPN settings for comparison");
        }
        return false;
    }

    /**
     * Builds the list of interfaces that have HTTPS enabled in data-interface management access.
     * An empty list, including when the context returns null, means no RA-VPN conflict can be
     * found.
     */
    private Collection<AddressableNetworkInterface> getListOfDIMAInterfaces(ValidationContext context) {
        Collection<AddressableNetworkInterface> outsideInterfaces = new ArrayList<>();
        // One reference level is requested so that each access entry carries its network interface
        // reference for resolution below.
        ContextParam contextParam = new ContextParam().userName("").numRefLevels(1);

        Collection<DataInterfaceManagementAccess> accessLists = context.getAll(DataInterfaceManagementAccess.class,
                contextParam);

        if (accessLists != null) {
            for (DataInterfaceManagementAccess accessList : accessLists) {
                // Entries that allow only other protocols are skipped, because only HTTPS shares
                // the port being validated.
                if (accessList.getProtocols().contains(DataInterfaceAccessProtocol.HTTPS)) {
                    outsideInterfaces.add(resolveReferencedEntity(AddressableNetworkInterface.class,
                            accessList.getNetworkInterface(), context));
                }
            }
        }
        return outsideInterfaces;
    }

    /**
     * Reads the identity policy by its fixed UUID and turns any exception into a null return.
     */
    private IdentityPolicy getIdentityPolicy() {
        try {
            return configurationEntityService.getObjectByUuid(IdentityPolicy.class,
                    "a47ce009-fe55-11e4-8e99-63572aa3b97d", new ServiceParam());
        } catch (Exception e) {
            LOGGER.error("Error retrieving RA-VPN settings");
        }
        return null;
    }
}
