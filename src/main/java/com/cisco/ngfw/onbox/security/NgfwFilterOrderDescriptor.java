package com.cisco.ngfw.onbox.security;

import java.util.List;

/**
 * A common way to enforce custom filter order to a Spring Web application. Add an instance of {@link
 * NgfwFilterOrderDescriptor} as a Spring bean into your base custom Spring configuration file.
 */
public interface NgfwFilterOrderDescriptor {

    /**
     * This method is invoked when the filter chain is initialized. It determines the order in which the filters
     * will be applied.
     *
     * @return list containing the filter names in order
     */
    List<String> orderFiltersByNames();
}
