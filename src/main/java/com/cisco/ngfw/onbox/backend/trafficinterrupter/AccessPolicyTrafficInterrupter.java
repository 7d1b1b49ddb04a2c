/*
 * Reports SSL_ENABLED or SSL_DISABLED when an SSL policy reference is added to or removed from an
 * access policy, but only while Snort 3 is off. It then merges in the causes from every registered
 * delegate. Delegates run even when no deployed policy exists.
 */
package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionCause;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessPolicyTrafficInterrupter implements TrafficInterrupter<AccessPolicy> {

    @Autowired
    private NgfwTemplate template;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    SystemInformationRepository sysInfoRepsitory;

    @Autowired
    SnortRepository snortRepository;

    /**
     * Delegates are applied in registration order. Because the result is a set, a cause returned
     * by several delegates appears once.
     */
    private List<BiFunction<AccessPolicy, AccessPolicy, Set<TrafficInterruptionCause>>> delegates = new ArrayList<>();

    @Override
    public void register(BiFunction<AccessPolicy, AccessPolicy, Set<TrafficInterruptionCause>> delegate) {
        this.delegates.add(delegate);
    }

    @Override
    public Set<TrafficInterruptionCause> findInterruptionCauses(AccessPolicy committedEntity,
            AccessPolicy deployedEntity) {
        Set<TrafficInterruptionCause> causes = new LinkedHashSet<>();

        // A null deployed policy skips the SSL comparison entirely, and the committed policy is
        // not reloaded.
        if (deployedEntity != null) {
            // Reload both policies with depth 1 so their SSL policy references are populated
            committedEntity = template.load(AccessPolicy.class, committedEntity.getNodeId(), 1, false);
            deployedEntity = template.load(AccessPolicy.class, deployedEntity.getNodeId(), 1, false);

            // For example, a committed policy with no SSL policy and a deployed policy that has
            // one yields SSL_DISABLED. If Snort 3 is enabled, neither SSL cause is added.
            if (committedEntity.getSslPolicy() == null && deployedEntity.getSslPolicy() != null
                    && !snortRepository.isSnort3Enabled()) {
                causes.add(TrafficInterruptionCause.SSL_DISABLED);
            }
            if (committedEntity.getSslPolicy() != null && deployedEntity.getSslPolicy() == null
                    && !snortRepository.isSnort3Enabled()) {
                causes.add(TrafficInterruptionCause.SSL_ENABLED);
            }
        }
        // When a deployed policy exists, delegates receive the reloaded depth-1 objects. Otherwise
        // they receive the original committed policy and a null deployed policy.
        for (BiFunction<AccessPolicy, AccessPolicy, Set<TrafficInterruptionCause>> delegate : delegates) {
            causes.addAll(delegate.apply(committedEntity, deployedEntity));
        }
        return causes;
    }
}
