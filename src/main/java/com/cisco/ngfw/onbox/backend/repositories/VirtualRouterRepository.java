package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.List;

/**
 * Lookup of a virtual router's static routes, kept as a List because route order matters.
 */
public interface VirtualRouterRepository {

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
	List<StaticRouteEntry> getAllStaticRoutes(VirtualRouter virtualRouter, RepositoryParam param);
}
