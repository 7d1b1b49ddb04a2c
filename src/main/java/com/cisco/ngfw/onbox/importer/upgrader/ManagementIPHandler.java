/*
 * Rewrites an imported management IP entity in place. For configurations from 6.1.0, each address
 * family is handled separately. A case-insensitive DHCP value clears the address and selects DHCP
 * mode; any other value selects static mode and takes the part after a "--" separator as the
 * address. The DHCP server and internal routing are then switched off. For every version, a
 * hardware profile containing mio-platform also disables the DHCP server, and the same object is
 * returned.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ManagementIP;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("ManagementIPHandler")
public class ManagementIPHandler extends ManagementEntityHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(ManagementIPHandler.class);
    private static final String DHCP = "DHCP";

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {

        // Precondition: the handler is only invoked for ManagementIP entities. Any other type
        // fails here with a ClassCastException.
        ManagementIP managementIP = (ManagementIP) entity;

        if (originalSwVersion.startsWith("6.1.0")) {
            String[] tokens = null;
            if (DHCP.equalsIgnoreCase(managementIP.getIpv4Address())) {
                LOGGER.info("setting management entity ipv4 mode as dhcp");
                managementIP.setIpv4Address(null);
                managementIP.setIpv4Mode(ManagementIP.ipMode.DHCP);
            } else {
                LOGGER.info("setting management entity ipv4 mode as static");
                managementIP.setIpv4Mode(ManagementIP.ipMode.STATIC);
                tokens = parseTokens(managementIP.getIpv4Address());
                // tokens is null for a null or empty address, and has one element when there is no
                // "--". In both cases the address keeps its current value and only the error is
                // logged.
                if (tokens != null && tokens.length == 2) {
                    managementIP.setIpv4Address(tokens[1]);
                } else {
                    LOGGER.error("parsed tokens length is not 2: {}, setting ipv4 address to null", Arrays.toString(tokens));
                }
            }
            // IPv6 follows the same rules independently of the IPv4 outcome; tokens is simply
            // reassigned.
            if (DHCP.equalsIgnoreCase(managementIP.getIpv6Address())) {
                LOGGER.info("setting management entity ipv6 mode as dhcp");
                managementIP.setIpv6Address(null);
                managementIP.setIpv6Mode(ManagementIP.ipMode.DHCP);
            } else {
                LOGGER.info("setting management entity ipv6 mode as static");
                managementIP.setIpv6Mode(ManagementIP.ipMode.STATIC);
                tokens = parseTokens(managementIP.getIpv6Address());
                if (tokens != null && tokens.length == 2) {
                    managementIP.setIpv6Address(tokens[1]);
                } else {
                    LOGGER.error("parsed tokens length is not 2: {}, setting ipv6 address to null", Arrays.toString(tokens));
                }
            }
            
            //DHCP server and internal routing are reset for 6.1.0 configurations
            managementIP.setdhcpServerEnabled(Boolean.FALSE);
            managementIP.setdhcpServerAddressPool(null);
            managementIP.setRouteInternally(Boolean.FALSE);
        }

        // on mio platforms the DHCP server is always disabled
        String applicationHwProfile = (String) System.getProperties().get("application.hwprofile");
        
        // The null check covers an unset property. This block runs after the version block, so on
        // these platforms the DHCP server is disabled whatever the source release.
        if(applicationHwProfile != null && applicationHwProfile.contains("mio-platform")){
        	LOGGER.info("mio platform detected: setting DHCP server enabled to false and setting dhcp server address pool to null");
        	managementIP.setdhcpServerEnabled(Boolean.FALSE);
        	managementIP.setdhcpServerAddressPool(null);
        }

        return (T) managementIP;
    }

    /**
     * Returns null for null or empty input, otherwise the parts split on "--". split drops
     * trailing empty parts, so a--b gives [a, b] and a-- gives [a].
     */
    private String[] parseTokens(String data) {
        String[] tokens = null;
        if (!StringUtils.isEmpty(data)) {
            tokens = data.split("--");
        }
        return tokens;
    }
}
