/*
 * Adds VDB_UPDATE when either the AppID revision or the NAVL revision differs between the
 * committed and deployed VDB versions. No cause is reported when nothing has been deployed.
 */
package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionCause;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class VDBVersionTrafficInterrupter implements TrafficInterrupter<VDBVersion> {

    @Override
    public Set<TrafficInterruptionCause> findInterruptionCauses(VDBVersion committedEntity,
            VDBVersion deployedEntity) {
        Set<TrafficInterruptionCause> causes = new LinkedHashSet<>();

        if (deployedEntity != null) {
            // The committed revisions must be non-null, because equals is called on them. For
            // example, AppID revisions 100 and 101 add VDB_UPDATE even if the NAVL revisions
            // match.
            if (!committedEntity.getAppIDRevision().equals(deployedEntity.getAppIDRevision())
                    || !committedEntity.getNavlRevision().equals(deployedEntity.getNavlRevision())) {
                causes.add(TrafficInterruptionCause.VDB_UPDATE);
            }
        }

        return causes;
    }
}
