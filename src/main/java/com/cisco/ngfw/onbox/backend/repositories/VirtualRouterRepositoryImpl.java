package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualRouterRepositoryImpl implements VirtualRouterRepository
{
	/**
	 * Walks the chain of NEXT relationships tagged with the container uuid, starting at the
	 * container's head route, and returns each route once in chain order; the head uuid and the
	 * container uuid are inserted with String.format, so they must already be plain uuid strings.
	 */
	private static final String LIST_ALL_STATIC_ROUTES_QUERY = "MATCH p = (h:ConfigEntity:StaticRouteEntry {uuid: '%s'}) "
			+ "-[:NEXT*0..]->(st:ConfigEntity:StaticRouteEntry) "
			+ "where ALL(r IN relationships(p) WHERE r.containerUuid = '%s') "
			+ "return st ORDER BY length(p)";
	
	/**
	 * Removes every NEXT relationship tagged with the given container uuid, leaving the route
	 * nodes themselves in place.
	 */
	private static final String DELETE_ALL_NEXT_RELATIONSHIPS = "MATCH (st:ConfigEntity:StaticRouteEntry) -[r:NEXT] -(b:ConfigEntity) "
			+ "where r.containerUuid = '%s' DELETE r";
	
	@Autowired
    private NgfwTemplate ngfwTemplate;
	
	@Autowired
	ConfigurationEntityRepository entityRepository;
	
	
	/*
     * Retrieves the list of static routes associated with the given virtual
     * router. Since routes are ordered items whose order is of significance,
     * the list is returned as an ordered List.
     * 
     * @param virtualRouter the virtual router
     * 
     * @param param the repository parameters
     * 
     * @return a List of retrieved static routes
     * 
     */
    @Override
    public List<StaticRouteEntry> getAllStaticRoutes(VirtualRouter virtualRouter, RepositoryParam param)
    {
        // Let's first retrieve the container UUID
        String staticRouteContainerUUID = virtualRouter.getStaticRouteContainerUuid();

        // let's retrieve the static route container
        StaticRouteEntryContainer staticRouteContainer = entityRepository.getObjectByUuid(StaticRouteEntryContainer.class, staticRouteContainerUUID, param);
        
        // A null contained count is treated as an empty container, so no query is run and an empty
        // list is returned.
        Integer count = staticRouteContainer.getContainedCount();
        count = count == null ? 0 : count;
        List<StaticRouteEntry> staticRoutes = new ArrayList<>(count);
        // Two or more routes are linked by NEXT relationships, so the graph query can find them
        // all in one call.
        if (count > 1) {
        	// There are more than 1 static routes, we'll fetch them all.
        	String staticRoutesListQuery = String.format(LIST_ALL_STATIC_ROUTES_QUERY, staticRouteContainer.getContainedHeadUuid(),
        			staticRouteContainerUUID);
        	// The list comes back in chain order, starting at the container's head route.
        	staticRoutes = Lists.newArrayList(ngfwTemplate.query(StaticRouteEntry.class, staticRoutesListQuery, Collections.EMPTY_MAP));
        } else if (count == 1) {
        	// There is one single route; it is not surfaced by the NEXT query above,
        	// its uuid is the contained head of the container
        	StaticRouteEntry route = entityRepository.getObjectByUuid(StaticRouteEntry.class, staticRouteContainer.getContainedHeadUuid(),
        			param);
        	// A lone route has no NEXT relationship, so it is loaded directly by the container's
        	// head uuid.
        	staticRoutes.add(route);
        }
        
        return staticRoutes;
    }

}
