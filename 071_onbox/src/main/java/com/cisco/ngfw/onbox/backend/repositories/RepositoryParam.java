/*
 * Bundles the per-call settings handed to repository methods: who is calling, draft and
 * reference-depth options, session clearing, request and authentication wrappers, tenant and
 * device ids, filter criteria and locale. Most setters return the self-type T, so a subclass can
 * chain its own setters after these without casting. Only two getters do any work. getUserName
 * prefers the name from the authentication wrapper, then falls back to the name set internally.
 * getIpAddress reads through the request wrapper. Empty strings come back from both as null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.models.utils.AuthenticationWrapper;
import com.cisco.ngfw.onbox.backend.models.utils.HttpServletRequestWrapper;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;

/**
 * T is the concrete subclass type, so chained calls keep it. Each setter does an unchecked cast of
 * this to T, which only holds if the instance really is a T. A raw new RepositoryParam() erases T
 * and chains as a plain RepositoryParam.
 */
public class RepositoryParam<T extends RepositoryParam> {

    /**
     * These three default to empty strings, not null. getUserName turns an empty userName into
     * null, but getUserNameId and getUserRoleId return the empty string as is.
     */
    String userName = "";
    String userNameId = "";
    String userRoleId = "";
    boolean asDraft = false;
    /**
     * Defaults to one level. The setter accepts any int, including zero or negative values,
     * without checking.
     */
    private int numRefLevels = 1;
    private boolean clearNeo4jSession = true;
    private HttpServletRequestWrapper httpServletRequest;
    private AuthenticationWrapper httpAuthenticationDetail;
    /**
     * Both default to true, so a caller must opt out explicitly when the call is internal or the
     * session should stay open.
     */
    private boolean fromClientRequest = true;
    private boolean forceOperation = false;
    private String signalToken = null;
    private String tenantId = null;
    private String deviceId = null;
    /**
     * Null until setFilterCriterias is called. The list reference is stored as given.
     */
    private List<FilterCriteria> filterCriterias;

    //To set the username from our internal Application
    public T userName(String userName) {
        this.userName = userName;
        return (T) this;
    }

    /**
     * To get the username from 'any' type of authentication.
     */
    public String getUserName() {
        // Example: if the authentication name is "admin" and userName is "svc", the result is
        // "admin". If the authentication name is empty or null, the result falls back to "svc". If
        // both are empty, the result is null.
        if (httpAuthenticationDetail != null) {
            String name = httpAuthenticationDetail.getName();
            if (!Strings.isNullOrEmpty(name)) {
                return name;
            }
        }
        return Strings.isNullOrEmpty(userName) ? null : userName;
    }


    public T userRoleId(String userRoleId) {
        this.userRoleId = userRoleId;
        return (T) this;
    }

    public String getUserRoleId() {
        return userRoleId;
    }

    public String getUserNameId() {
        return userNameId;
    }

    public T userNameId(String userNameId) {
        this.userNameId = userNameId;
        return (T) this;
    }
    
    public T asDraft(boolean asDraft) {
        this.asDraft = asDraft;
        return (T) this;
    }

    public boolean getAsDraft() {
        return asDraft;
    }

    public T numRefLevels(int numRefLevels) {
        this.numRefLevels = numRefLevels;
        return (T) this;
    }

    public int getNumRefLevels() {
        return numRefLevels;
    }

    /**
     * Unlike setFilterCriterias and setLocale, which return void and end a chain, this setter
     * returns T and can be chained.
     */
    public boolean getClearNeo4jSession() { return clearNeo4jSession; };

    public T setClearNeo4jSession(boolean clearNeo4jSession) {
        this.clearNeo4jSession = clearNeo4jSession;
        return (T) this;
    }

    public T httpServletRequest(HttpServletRequestWrapper httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
        return (T) this;
    }

    public HttpServletRequestWrapper getHttpServletRequest() {
        return httpServletRequest;
    }

    public T httpAuthenticationDetail(AuthenticationWrapper httpAuthenticationDetail) {
        this.httpAuthenticationDetail = httpAuthenticationDetail;
        return (T) this;
    }

    public AuthenticationWrapper getHttpAuthenticationDetail() {
        return httpAuthenticationDetail;
    }

    public boolean isFromClientRequest() {
        return fromClientRequest;
    }

    public String getSignalToken() {
        return signalToken;
    }

    public T signalToken(String signalToken) {
        this.signalToken = signalToken;
        return (T) this;
    }

    public T fromClientRequest(boolean fromClientRequest) {
        this.fromClientRequest = fromClientRequest;
        return (T) this;
    }

    public T forceOperation(boolean forceOperation) {
        this.forceOperation = forceOperation;
        return (T) this;
    }

    public boolean isForceOperation() {
        return forceOperation;
    }

    public List<FilterCriteria> getFilterCriterias() {
        return filterCriterias;
    }

    public void setFilterCriterias(List<FilterCriteria> filterCriterias) {
        this.filterCriterias = filterCriterias;
    }

    public String getTenantId() {
        return tenantId;
    }

    public T tenantId(String tenantId) {
        this.tenantId = tenantId;
        return (T) this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public T deviceId(String deviceId) {
        this.deviceId = deviceId;
        return (T) this;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Null until setLocale is called. No default locale is applied here.
     */
    private Locale locale;

    public String getIpAddress() {
        if (httpServletRequest == null) {
            return null;
        }
        String ipAddress = httpServletRequest.getIpAddress();
        // Null and empty addresses both come back as null, so callers need only a null check. A
        // missing request wrapper also yields null.
        return (ipAddress != null && ipAddress.isEmpty()) ? null : ipAddress;
    }
}
