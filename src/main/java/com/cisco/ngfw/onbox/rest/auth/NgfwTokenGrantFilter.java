/*
 * Servlet filter that intercepts the token endpoint and hands grant requests to TokenGranter
 * beans. Each request's path info is compared with the token path, either for equality or through
 * an optional TokenPathVoter. The token path is the servlet-context init parameter if set, and
 * otherwise /oauth2/token. Non-matching requests go straight down the chain. A matching request
 * must be POST; its parameters are read into a map, and the first granter whose supports() accepts
 * grant_type writes the response. Exceptions from granters are mapped to HTTP statuses here, and
 * the chain is never continued for a token-path request.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.exceptions.AAASettingNotFoundException;
import com.cisco.ngfw.onbox.exceptions.AuthorizationDeniedException;
import com.cisco.ngfw.onbox.exceptions.AuthorizationRequestRejectException;
import com.cisco.ngfw.onbox.exceptions.InsufficientAuthorizationException;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.security.access.AuthorizationServiceException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.filter.GenericFilterBean;

public class NgfwTokenGrantFilter extends GenericFilterBean {
    /**
     * Compared against request path info, so this value leaves out the context path and servlet
     * path.
     */
    public static final String DEFAULT_TOKEN_PATH_INFO      = "/oauth2/token";
    /**
     * Name of a servlet-context init parameter; when present, its value replaces the default token
     * path.
     */
    public static final String OVERRIDE_TOKEN_PATH_INFO_ATTR = "overrideDefaultTokenPath";

    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwTokenGrantFilter.class);
    private static final String OF_TYPE = ", of type: ";

    /**
     * Optional: when no voter bean exists, isTokenPath falls back to exact string equality.
     */
    @Autowired(required = false)
    private TokenPathVoter tokenPathVoter;

    /**
     * Starts as an empty list, so with no granter beans injected every grant request ends in the
     * 400 branch.
     */
    private List<TokenGranter> tokenGranters = Collections.emptyList();

    public List<TokenGranter> getTokenGranters() {
        return tokenGranters;
    }

    /**
     * The order of this list decides which granter handles a grant_type that several support,
     * since only the first match is used.
     */
    @Autowired(required = false)
    public void setTokenGranters(List<TokenGranter> tokenGranters) {
        this.tokenGranters = tokenGranters;
    }

    /**
     * @param currentPath - current path with pathInfo
     * 
     * @return TRUE if this current path is where the token grant should be handled, otherwise FALSE
     * 
     * If there is token-path-voter available, call the voting routine, otherwise, check if currentPath
     * equals to tokenPath
     */
    private boolean isTokenPath(String tokenPath, String currentPath) {
        // StringUtils.equals is null-safe, so a null path info never matches the non-null token
        // path.
        if (tokenPathVoter == null) {
            return StringUtils.equals(tokenPath, currentPath);
        }
        return tokenPathVoter.isTokenPath(tokenPath, currentPath);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest  httpRequest  = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        // Looked up on every request. Example: with the parameter set to /v2/token, a request to
        // /oauth2/token no longer matches under the equality check and passes down the chain.
        String tokenPathInfo  = Optional.ofNullable(request.getServletContext()
                                                           .getInitParameter(OVERRIDE_TOKEN_PATH_INFO_ATTR))
                                        .orElse(DEFAULT_TOKEN_PATH_INFO);
        String currentPathInfo = ((HttpServletRequest)request).getPathInfo();

        if (!isTokenPath(tokenPathInfo, currentPathInfo)) {
            // Returning right after the chain call keeps non-token requests from also being
            // handled as grants.
            chain.doFilter(request, response);
            return;
        }

        // Proceed to handle the token grant request
        if (!httpRequest.getMethod().equalsIgnoreCase("POST")) {
            // The method check is case-insensitive. Any non-POST request gets 405, and the chain
            // is not continued.
            String msg = "The method specified in the request is not allowed for the resource identified by the request URI";
            LOGGER.error(msg);
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_METHOD_NOT_ALLOWED, msg);
            return;
        }

        /* Get parameters map from request */
        Map<String,Object> requestParamMap = HttpJsonUtils.getParamMapFromRequest(httpRequest, "POST");

        // grant_type - required parameter, parse it and process it
        Object grantTypeObj = requestParamMap.get("grant_type");
        // requestParamMap is read before the try block, so a failure while reading it is not
        // turned into a status by the clauses below. A missing grant_type stays null and is still
        // offered to each granter's supports().
        String grantType = grantTypeObj == null ? null : grantTypeObj.toString();

        LOGGER.debug("Value of grant_type from request: {}",grantType);

        // The granter lookup sits inside the try, so exceptions from supports() are mapped as well
        // as those from process(). BadCredentialsException and AuthenticationServiceException are
        // Spring AuthenticationException subtypes, so their clause must stay above the
        // AuthenticationException clause to keep the expired-token handling.
        try {
            Optional<TokenGranter> tokenGranter = tokenGranters.stream()
                    .filter(granter -> granter.supports(grantType))
                    .findFirst();

            if (tokenGranter.isPresent()) {
                // The granter writes the whole response; this filter adds nothing on success.
                tokenGranter.get().process(requestParamMap, httpRequest, httpResponse);
            } else {
                // The message includes the received value, so a missing parameter shows as "null".
                String msg = "Token grant_type is either not-specified or not-supported - "+grantType;
                LOGGER.error(msg);
                HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_BAD_REQUEST, msg);
            }
        } catch (InvalidMediaTypeException | HttpMediaTypeNotSupportedException e) {
            LOGGER.error("Un-supported content-type in request: ",e);
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_BAD_REQUEST,e.getMessage());
        } catch (InsufficientAuthorizationException insuffAuthEx) {
            LOGGER.info("Got authorization denied error: " + insuffAuthEx.getMessage() + OF_TYPE + insuffAuthEx.getClass().getName());
            // This is the only clause that answers 403.
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_FORBIDDEN, insuffAuthEx.getMessage());
        } catch (BadCredentialsException | AuthorizationDeniedException | AuthorizationServiceException | AuthorizationRequestRejectException | AuthenticationServiceException bcex) {
            // An ExpiredJwtException cause maps to 408 with both messages joined, and this case is
            // not logged. Example: an expired token wrapped in BadCredentialsException gives 408
            // rather than 400.
            Throwable cause = bcex.getCause();
            if (cause instanceof ExpiredJwtException) {
                HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_REQUEST_TIMEOUT, bcex.getMessage() + " - " + cause.getMessage());
            } else {
                LOGGER.info("Got authentication/authorization error: " + bcex.getMessage() + OF_TYPE + bcex.getClass().getName());
                HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_BAD_REQUEST, bcex.getMessage());
            }
        } catch (AAASettingNotFoundException aexp) {
            LOGGER.info("Got authentication error: " + aexp.getMessage() + OF_TYPE + aexp.getClass().getName());
            // Missing AAA settings map to 503 rather than 400.
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_SERVICE_UNAVAILABLE, aexp.getMessage());
        } catch (AuthenticationException aexp) {
            LOGGER.info("Got authentication error: " + aexp.getMessage() + OF_TYPE + aexp.getClass().getName());
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_BAD_REQUEST, aexp.getMessage());
        } catch (IllegalStateException exp) {
            // An IllegalStateException from a granter is answered 400 and logged with its stack
            // trace.
            LOGGER.error("Got unacceptable/bad request: ", exp);
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_BAD_REQUEST, exp.getMessage());
        } catch (Exception e) {
            LOGGER.error("Unknown error: ",e);
            // Anything not caught above gives 500 with the exception message as the body text.
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
