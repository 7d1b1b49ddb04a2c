/*
 * Base for exporters whose entities refer to networks; it turns a set of network references into a
 * sorted set for export. Groups are fetched again at their latest version through a resolver built
 * on the deploy context. A group with no nested groups is exported whole, and one that has them is
 * flattened through NetworkObjectUtils.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class NetworkBasedSnortExporter<T extends ConfigEntity> extends BaseSnortExporter<T> {

    protected SortedSet<Network> resolveNetworkReferences(
        Set<? extends Network> networks,
        DeltaGenContext context
    ) {
        // TreeSet uses natural ordering, so networks that compare equal merge into one entry and
        // output order does not depend on input order.
        SortedSet<Network> resolvedNetworks = new TreeSet<>();
        final ConfigEntityReferenceResolver referenceResolver = getReferenceResolver(context);
        for (Network network : networks) {
            if (network instanceof NetworkObject) {
                // Plain network objects are kept as given, without fetching them again.
                resolvedNetworks.add(network);
            } else if (network instanceof NetworkObjectGroup) {
                NetworkObjectGroup resolvedGroup = referenceResolver.resolveReferencedEntity((NetworkObjectGroup) network);
                // The nesting check reads the fetched group, but flattening starts from the
                // original reference. Example: group A holding X and group B is replaced by what
                // extractNetworkObjects yields for A, while group C holding only X and Y is added
                // as fetched.
                if (resolvedGroup.getNetworkObjects().stream().anyMatch(NetworkObjectGroup.class::isInstance)) {
                    // Resolve nested network groups
                    resolvedNetworks.addAll(NetworkObjectUtils.extractNetworkObjects(referenceResolver, (NetworkObjectGroup) network));
                } else {
                    // Export network group as is
                    resolvedNetworks.add(resolvedGroup);
                }
            } else {
                // Unknown network entity, export as is
                resolvedNetworks.add(network);
            }
        }
        return resolvedNetworks;
    }

    /**
     * Each call builds a new resolver. Only NetworkObject and NetworkObjectGroup references are
     * looked up by uuid in the context; other entities come back unchanged.
     */
    protected ConfigEntityReferenceResolver getReferenceResolver(DeltaGenContext context) {
        return new ConfigEntityReferenceResolver() {
            @SuppressWarnings("unchecked")
            @Override
            public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                if (entityReference instanceof NetworkObject) {
                    return (T) context.fetchLatestEntity(NetworkObject.class, entityReference.getUuid());
                } else if (entityReference instanceof NetworkObjectGroup) {
                    return (T) context.fetchLatestEntity(NetworkObjectGroup.class, entityReference.getUuid());
                } else {
                    return entityReference;
                }
            }
        };
    }
}
