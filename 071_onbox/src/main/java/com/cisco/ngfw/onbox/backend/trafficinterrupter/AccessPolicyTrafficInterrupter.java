package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionCause;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessPolicyTrafficInterrupter implements TrafficInterrupter<AccessPolicy> {

    @Autowired
    private NgfwTemplate template;

    /**
     * Here we check if ssl policy has been enabled or disabled for an access policy
     * @param committedEntity
     * @param deployedEntity
     */
    @Override
    public Set<TrafficInterruptionCause> findInterruptionCauses(AccessPolicy committedEntity, AccessPolicy deployedEntity) {
        // Insertion-ordered set, so causes are reported in the order they are checked.
        Set<TrafficInterruptionCause> causes = new LinkedHashSet<>();
        // if deployedEntity is null, this is a fresh deployment. Traffic interruption cause is only valid in case when an existing access policy is edited
        if (deployedEntity != null) {
            // Both entities are reloaded by node id at depth 1 so the SSL policy relation is
            // populated; the passed-in objects may not carry it.
            committedEntity = template.load(AccessPolicy.class, committedEntity.getNodeId(), 1, false);
            deployedEntity = template.load(AccessPolicy.class, deployedEntity.getNodeId(), 1, false);
            // Only a switch between having and not having an SSL policy counts; swapping one SSL
            // policy for another adds no cause.
            if (committedEntity.getSslPolicy() == null && deployedEntity.getSslPolicy() != null) {
                causes.add(TrafficInterruptionCause.SSL_DISABLED);
            }
            if (committedEntity.getSslPolicy() != null && deployedEntity.getSslPolicy() == null) {
                causes.add(TrafficInterruptionCause.SSL_ENABLED);
            }
        }
        return causes;
    }
}
