/*
 * Spring Security Authentication for a bearer access token. The raw token serves as the
 * credentials, and the parsed token or a details map, once set, supplies the user name that also
 * serves as the principal.
 */
package com.cisco.ngfw.onbox.rest.auth;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class NgfwAccessTokenAuth implements Authentication {

    public static final String DETAIL_USER_NAME = "userName";

    private String accessToken = null;
    /**
     * Starts false and changes only through setAuthenticated, which accepts any value without
     * checks.
     */
    private boolean authenticated = false;
    private FDMJwsToken parsedToken = null;
    private Map<String, String> detailsMap = null;

    public NgfwAccessTokenAuth(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String getName() {
        // The parsed token takes precedence and the details map entry under "userName" is the
        // fallback; with neither set, the name and the principal are null.
        if (this.parsedToken != null) {
            return this.parsedToken.getUsername();
        }
        else if (this.detailsMap != null) {
            return detailsMap.get(DETAIL_USER_NAME);
        }
        return null;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return null;
    }

    @Override
    public Object getCredentials() {
        return this.accessToken;
    }

    @Override
    public Object getDetails() {
        // Details are the parsed token, so they stay null until setParsedToken is called.
        return this.getParsedToken();
    }

    @Override
    public Object getPrincipal() {
        return this.getName();
    }

    @Override
    public boolean isAuthenticated() {
        return this.authenticated;
    }

    @Override
    public void setAuthenticated(boolean authenticated) throws IllegalArgumentException {
        this.authenticated = authenticated;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public FDMJwsToken getParsedToken() {
        return parsedToken;
    }

    public void setParsedToken(FDMJwsToken parsedToken) {
        this.parsedToken = parsedToken;
    }

    public Map<String, String> getDetailsMap() {
        return detailsMap;
    }

    public void setDetailsMap(Map<String, String> detailsMap) {
        this.detailsMap = detailsMap;
    }

}
