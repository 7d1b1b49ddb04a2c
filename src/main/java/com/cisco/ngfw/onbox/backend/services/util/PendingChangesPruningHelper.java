/*
 * Mutates selected configuration entities in place before pending-change comparison. Each mutation
 * replaces a referenced sub-object with the result of its clone(). Actions are keyed by the entity
 * class's simple name. decorateEntityToPruneToHaveValidFieldsReferences looks up the action for
 * the entity's runtime class, runs it, and returns the same instance. Entities whose class has no
 * entry pass through untouched.
 */
package com.cisco.ngfw.onbox.backend.services.util;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * In order to reduce number of changes in pending changes,
 * some entities with references that are not needed are reset to new instance.
 */
@Component
public class PendingChangesPruningHelper {

    /**
     * The immutable map has three entries, each a raw Consumer keyed by getSimpleName(). Each
     * lambda casts its argument to the class named by its key, so the key and the cast must stay
     * in step.
     */
    private Map<String, Consumer> actionsToDecorateEntityForPruning = ImmutableMap.of(
            SecurityIntelligencePolicy.class.getSimpleName(), (Consumer<Object>) (securityIntelligencePolicyConfigEntity) -> {
                final SecurityIntelligencePolicy securityIntelligencePolicy = (SecurityIntelligencePolicy) securityIntelligencePolicyConfigEntity;
                // Skipping a null network policy avoids calling clone() on null.
                if (Objects.isNull(securityIntelligencePolicy.getSecurityIntelligenceNetworkPolicy())) {
                    return;
                }
                // If clone() returns null, Optional skips the setter and the original reference is
                // kept.
                Optional.ofNullable(securityIntelligencePolicy
                        .getSecurityIntelligenceNetworkPolicy()
                        .clone())
                        .ifPresent(securityIntelligencePolicy::setSecurityIntelligenceNetworkPolicy);

            },
            RaVpnConnectionProfile.class.getSimpleName(), (Consumer<Object>) (raVpnConnectionProfileConfigEntity) -> {
                final RaVpnConnectionProfile raVpnConnectionProfile = (RaVpnConnectionProfile) raVpnConnectionProfileConfigEntity;
                // The same null guard and clone-then-set pattern as above, applied to the default
                // group policy.
                if (Objects.isNull(raVpnConnectionProfile.getDefaultGroupPolicy())) {
                    return;
                }
                Optional.ofNullable(raVpnConnectionProfile
                        .getDefaultGroupPolicy()
                        .clone())
                        .ifPresent(raVpnConnectionProfile::setDefaultGroupPolicy);
            },
            RaVpn.class.getSimpleName(), (Consumer<Object>) (raVpnEntry) -> {
                final RaVpn raVpn = (RaVpn) raVpnEntry;
                // With a null group-policy set, the entity is left as is.
                if (Objects.isNull(raVpn.getGroupPolicies())) {
                    return;
                }

                // Each policy is cloned into a new TreeSet without a comparator, so ordering and
                // duplicate detection rely on RaVpnGroupPolicy's natural ordering. Clones that
                // compare equal are kept only once.
                final SortedSet<RaVpnGroupPolicy> raVpnGroupPoliciesCopy = raVpn.getGroupPolicies()
                        .stream()
                        .map(RaVpnGroupPolicy::clone)
                        .collect(Collectors.toCollection(TreeSet::new));
                raVpn.setGroupPolicies(raVpnGroupPoliciesCopy);
            }
    );

    /**
     * In order to reduce number of changes in pending changes,
     * some entities with references that are not needed are reset to new instance.
     *
     * @param configEntity Entity to decorate.
     * @return Entity with some of references reset to new instances.
     */
    public ConfigEntity decorateEntityToPruneToHaveValidFieldsReferences(ConfigEntity configEntity) {
        // A null configEntity throws at getClass(). Matching is by simple name only, so a subclass
        // with a different simple name gets no action.
        if (actionsToDecorateEntityForPruning.containsKey(configEntity.getClass().getSimpleName())) {
            actionsToDecorateEntityForPruning.get(configEntity.getClass().getSimpleName()).accept(configEntity);
        }

        return configEntity;
    }

}
