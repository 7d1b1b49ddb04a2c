/*
 * Gathers counts of identity sources that deployed remote-access VPN connection profiles point to,
 * plus the number of deployed local users with the "RA_VPN" service type, and adds them to a
 * telemetry message as one section. populateObject calls buildVPNProfileUsage. That method runs
 * one relation query per identity type (Active Directory realm, RADIUS group, local identity
 * source) and then the local user count. All queries share one try block, so after a failure the
 * counts not yet fetched keep their defaults. The section map is built even when a query fails.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.services.telemetry.CypherClause;
import com.cisco.ngfw.onbox.backend.services.telemetry.IdentityTelemetryUtil;
import com.cisco.ngfw.onbox.backend.services.telemetry.TelemetryUtil;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VpnUsagePopulator implements TelemetryPopulator {

    private static Logger logger = LoggerFactory.getLogger(VpnUsagePopulator.class);
    /**
     * Key under which the VPN map is appended to the message.
     */
    private static final String VPN_SECTION_TITLE = "vpnProfileStats";
    private static final String VPN_REALMS_REFERENCED = "uniqueRealmsReferenced";
    private static final String VPN_LOCAL_REALM_REFERENCED = "localRealmReferenced";
    private static final String VPN_LOCAL_USER_FALLBACK = "fallBackWithLocalRealmConfigured";
    private static final String VPN_LOCAL_USER_COUNT = "numberOfLocalUsers";
    private static final String VPN_RADIUS_REFERENCED = "uniqueRadiusServerReferenced";

    @Autowired
    private TelemetryUtil telemetryUtil;

    @Autowired
    private IdentityTelemetryUtil identityTelemetryUtil;

    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        messageBuilder.append(VPN_SECTION_TITLE, buildVPNProfileUsage());
    }

    /**
     * Returns an insertion-ordered map with four entries: realm count, RADIUS count, local-source
     * flag and local user count.
     */
    private Map<String, Object> buildVPNProfileUsage() {
        Map<String, Object> vpnProfile = new LinkedHashMap<>();
        Long numberOfUniqueRealms = 0L;
        Long numberOfUniqueRadius = 0L;
        Long numberOfLocalRealms = 0L;
        // Defaults are false and zero, so values whose query is not reached before an exception
        // are reported as such.
        boolean isLocalIdentitySourceUsed = false;
        boolean isLocalUserFallbackUsed = false;
        Long countOfLocalUsers = 0L;

        try {
            // Each identity type is counted with the same DESTINATION clause, starting from
            // RaVpnConnectionProfile.
            numberOfUniqueRealms = telemetryUtil.getIncommingDestinationRelationToSource(RaVpnConnectionProfile.class, ActiveDirectoryRealm.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug("Retrieved : " + numberOfUniqueRealms + " referenced realms");

            numberOfUniqueRadius = telemetryUtil.getIncommingDestinationRelationToSource(RaVpnConnectionProfile.class, RadiusIdentitySourceGroup.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug("Retrieved : " + numberOfUniqueRadius + " referenced realms");

            numberOfLocalRealms = telemetryUtil.getIncommingDestinationRelationToSource(RaVpnConnectionProfile.class, LocalIdentitySource.class, ObjectState.DEPLOYED, CypherClause.DESTINATION);
            logger.debug("Retrieved : " + numberOfLocalRealms + " referenced realms");
            // The local source count is reduced to a flag: 2 referencing relations gives true, 0
            // gives false.
            isLocalIdentitySourceUsed = numberOfLocalRealms > 0;
            logger.debug("Is LocalIdentitySource referenced: " + isLocalIdentitySourceUsed);

            // Counts deployed User objects whose service type is "RA_VPN", independent of the
            // profile relations above.
            countOfLocalUsers = identityTelemetryUtil.getLocalUserCountByUserServiceType(User.class, "RA_VPN", ObjectState.DEPLOYED);

        } catch (Exception e) {
            // An exception skips the remaining queries. For example, if the RADIUS query fails,
            // the realm count is kept, the local flag stays false and the user count stays 0.
            logger.error("Error Building " + "VPN Profile Usage Data");
            e.printStackTrace();
        }

        // The local identity source appears only as the boolean flag, not as its raw count.
        vpnProfile.put(VPN_REALMS_REFERENCED, numberOfUniqueRealms);
        vpnProfile.put(VPN_RADIUS_REFERENCED, numberOfUniqueRadius);
        vpnProfile.put(VPN_LOCAL_REALM_REFERENCED, isLocalIdentitySourceUsed);
        vpnProfile.put(VPN_LOCAL_USER_COUNT, countOfLocalUsers);

        return vpnProfile;
    }
}
