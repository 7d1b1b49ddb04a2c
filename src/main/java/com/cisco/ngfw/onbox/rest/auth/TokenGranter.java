package com.cisco.ngfw.onbox.rest.auth;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface to implement the functionality of the token request processor, which processes the POST
 * request for JWT Bearer token.
 * <P>
 * Implementations of this interface are automatically picked up by the
 * program via Spring's component scanning.
 * 
 * @see com.cisco.ngfw.onbox.rest.auth.TokenGrantRefresh
 * @see com.cisco.ngfw.onbox.rest.auth.TokenGrantRevoke
 */
public interface TokenGranter {

    /**
     * Validates the request parameters carried in the request and if valid writes the response in the
     * {@link HttpServletResponse}.
     *      
     * @param requestBody
     *            the request body parameters
     * @param request
     *            the {@link HttpServletRequest}
     * @param response
     *            the {@link HttpServletResponse}
     * @throws BadCredentialsException
     *             when the field in JSON request is found to be invalid.
     */
    void process(Map<String, Object> requestBody, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
    
    /**
     * Return true if the specified grantType is supported by the implementing class.
     * 
     * @param grantType
     *              the grant-type, a token-grant string like "refresh_token" or "revoke_token"
     * @return true if this grant is handled by the implementing class; false otherwise
     */
    boolean supports(String grantType);
}
