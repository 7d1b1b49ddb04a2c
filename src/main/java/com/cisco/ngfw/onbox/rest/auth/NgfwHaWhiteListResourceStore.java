/*
 * Contract supplying the set of URL strings on the HA white list.
 */
package com.cisco.ngfw.onbox.rest.auth;

import java.util.Set;

public interface NgfwHaWhiteListResourceStore {

     public Set<String> getHaWhiteListedUrls();
}
