/*
 * Passes the finder list to the given router when constructed and keeps that same list for
 * getResourceMappings.
 */
package com.cisco.ngfw.onbox.rest;

import java.util.List;

/**
 * Registers the given NgfwResourceFinder's with the router.
 */
public class NgfwExtendedResourceRouter {

    private List<NgfwResourceFinder> resourceMappings;

    public NgfwExtendedResourceRouter(NgfwResourceRouter router, List<NgfwResourceFinder> resourceMappings) {
        this.resourceMappings = resourceMappings;
        router.setResourceMappings(resourceMappings);
    }

    public List<NgfwResourceFinder> getResourceMappings() {
        return resourceMappings;
    }
}
