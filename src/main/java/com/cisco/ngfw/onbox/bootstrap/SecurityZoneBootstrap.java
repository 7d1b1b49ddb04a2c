/*
 * Ensures that the default inside and outside security zones exist, each identified by its own
 * fixed UUID. For each zone, a lookup by UUID chooses the path. If the zone is found, only its
 * name is logged, even when it was renamed. If it is absent, a free name is found by probing
 * inside_zone, inside_zone_1, inside_zone_2 and so on (or the outside equivalents) until no zone
 * has that name, and the zone is created with that name and the UUID. Both zones are handled in
 * the same order each run, inside first, and independently of each other.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SecurityZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Responsible for creating Default Security Zones inside_zone and outside_zone <br>
 */
@BootstrapComponent(name = "SecurityZoneBootstrap", timeUnit = 7, description = "Installing default Security Zones")
public class SecurityZoneBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityZoneBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        LOGGER.info("Starting createSecurityZones");

        // initializing service params
        final ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        SecurityZone insideSecurityZone =
                configurationEntityService.getObjectByUuid(SecurityZone.class, "90c377e0-b3e5-11e5-8db8-651556da7898", serviceParam);

        // Zones are matched by UUID, not by name, so a user zone that merely carries the default
        // name is not adopted; it only pushes the new zone to a suffixed name.
        if (null == insideSecurityZone) {
            String zoneName = "inside_zone";
            int id = 0;
            // Check there is no zone with an inside_zone zone name already existing, if so try something else.
            while (true) {
                // The loop stops at the first name with no matching zone; for example, if
                // inside_zone and inside_zone_1 are taken, the probe of inside_zone_2 returns null
                // and that name is used. The loop has no upper bound.
                insideSecurityZone = configurationEntityService.getObjectByName(SecurityZone.class, zoneName, serviceParam);
                if (null == insideSecurityZone) {
                    break;
                }
                LOGGER.info("There is already a zone with the default name: " + insideSecurityZone.getName());
                zoneName = "inside_zone_" + (++id);
            }
            // The variable is null when the loop exits, so a fresh zone is built rather than
            // reusing any object the lookups returned.
            insideSecurityZone = new SecurityZone();
            insideSecurityZone.setUuid("90c377e0-b3e5-11e5-8db8-651556da7898");
            insideSecurityZone.setName(zoneName);
            configurationEntityService.create(SecurityZone.class, insideSecurityZone, serviceParam);
            LOGGER.info("Created default inside security zone:" + insideSecurityZone.getName());
        } else {
            // A renamed default zone is kept as it is; only the log message differs, and it is not
            // renamed back.
            if (!"inside_zone".equals(insideSecurityZone.getName())) {
                LOGGER.info("There is already a default inside zone with a non-default name: " + insideSecurityZone.getName());
            } else {
                LOGGER.info("There is already a default inside zone: " + insideSecurityZone.getName());
            }

        }

        SecurityZone outsideSecurityZone =
                configurationEntityService.getObjectByUuid(SecurityZone.class, "b1af33e1-b3e5-11e5-8db8-afdc0be5453e", serviceParam);

        // Mirrors the inside-zone branch with the outside name and UUID; the suffix counter starts
        // again at 0, so outside numbering does not depend on the inside zone.
        if (null == outsideSecurityZone) {
            String zoneName = "outside_zone";
            int id = 0;
            // Check there is no zone with an outside_zone zone name already existing, if so try something else.
            while (true) {
                outsideSecurityZone = configurationEntityService.getObjectByName(SecurityZone.class, zoneName, serviceParam);
                if (null == outsideSecurityZone) {
                    break;
                }
                LOGGER.info("There is already a zone with the default name: " + outsideSecurityZone.getName());
                // The pre-increment makes the first suffixed attempt outside_zone_1, never
                // outside_zone_0.
                zoneName = "outside_zone_" + (++id);
            }
            outsideSecurityZone = new SecurityZone();
            outsideSecurityZone.setUuid("b1af33e1-b3e5-11e5-8db8-afdc0be5453e");
            outsideSecurityZone.setName(zoneName);
            configurationEntityService.create(SecurityZone.class, outsideSecurityZone, serviceParam);
            LOGGER.info("Created default outside security zone:" + outsideSecurityZone.getName());
        } else {
            if (!"outside_zone".equals(outsideSecurityZone.getName())) {
                LOGGER.info("There is already a default outside zone with a non-default name: " + outsideSecurityZone.getName());
            } else {
                LOGGER.info("There is already a default outside zone: " + outsideSecurityZone.getName());
            }
        }
    }
}
