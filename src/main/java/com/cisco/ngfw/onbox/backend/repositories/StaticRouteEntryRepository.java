/*
 * Reads static route entries and finds the virtual router that owns a static route container.
 * Entry lookup is handed to the generic configuration repository by uuid. The router search
 * formats a Cypher query with an escaped container uuid, runs it through the template and returns
 * at most the first match.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticRouteEntryRepository
{
    /**
     * Matches routers whose staticRouteContainerUuid equals the value, keeping only nodes with no
     * incoming PREDECESSOR edge and no outgoing PREDECESSOR edge whose action is DEL.
     */
    private static final String FIND_BY_STATIC_ROUTE_CONTAINER_UUID_QUERY = "MATCH (v:VirtualRouter {staticRouteContainerUuid: '%s'}) "
            + "WHERE ((NOT (v)<-[:PREDECESSOR]-()) AND (NOT (v)-[:PREDECESSOR {action:'DEL'}]->())) return v;";

    private final ConfigurationEntityRepository configurationEntityRepository;

    private final NgfwTemplate ngfwTemplate;

    @Autowired
    public StaticRouteEntryRepository(ConfigurationEntityRepository configurationEntityRepository, NgfwTemplate ngfwTemplate)
    {
        this.configurationEntityRepository = configurationEntityRepository;
        this.ngfwTemplate = ngfwTemplate;
    }

    public StaticRouteEntry getStaticRouteEntryByUuid(String uuid, RepositoryParam repositoryParam)
    {
        return configurationEntityRepository.getObjectByUuid(StaticRouteEntry.class, uuid, repositoryParam);
    }

    /**
     * Returns the {@link VirtualRouter} that manages the static route container with the given uuid.
     */
    public Optional<VirtualRouter> findParentVirtualRouter(String staticRouteContainerUuid)
    {
        String query = String.format(FIND_BY_STATIC_ROUTE_CONTAINER_UUID_QUERY, escapeCypherString(staticRouteContainerUuid));
        // The value is formatted into the query text, so no parameters are passed.
        Iterable<VirtualRouter> result = ngfwTemplate.query(VirtualRouter.class, query, Collections.EMPTY_MAP);

        if (result == null)
            return Optional.empty();

        // Only the first row counts, and a null row still yields an empty Optional.
        for (VirtualRouter entity : result) return Optional.ofNullable(entity);

        return Optional.empty();
    }

    // Escapes a value placed inside a single-quoted Cypher string literal.
    private static String escapeCypherString(String value)
    {
        // Backslashes are doubled before quotes are escaped: a'b becomes a\'b, while the reverse
        // order would double the added backslash and end the literal early.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
