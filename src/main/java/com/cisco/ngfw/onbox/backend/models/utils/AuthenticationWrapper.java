/*
 * Declares access to a name and a Spring Security Authentication object.
 */
package com.cisco.ngfw.onbox.backend.models.utils;

import org.springframework.security.core.Authentication;

public interface AuthenticationWrapper
{
    String getName();

    Authentication getAuthentication();
}
