package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.models.utils.AuthenticationWrapper;
import com.cisco.ngfw.onbox.backend.models.utils.HttpServletRequestWrapper;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class RepositoryParam<T extends RepositoryParam> {
    /**
     * A list of tags which represent the source of the repository request.
     */
    public static enum RequestSourceType {
        REST_CLIENT, CONFIG_IMPORT_EXPORT, HA_IMPORT_EXPORT, UPGRADE_IMPORT_EXPORT, INTERNAL
    }

    /**
     * Requests count as REST client requests unless a caller sets otherwise.
     */
    private RequestSourceType requestSource = RequestSourceType.REST_CLIENT;
    String userName = "";
    String userNameId = "";
    String userRoleId = "";
    boolean asDraft = false;
    /**
     * Defaults to one level of referenced entities.
     */
    private int numRefLevels = 1;
    private boolean clearNeo4jSession = true;
    private HttpServletRequestWrapper httpServletRequest;
    private AuthenticationWrapper httpAuthenticationDetail;
    private boolean forceOperation = false;
    private String signalToken = null;
    private String deviceId = null;
    private List<FilterCriteria> filterCriterias;
    private Locale locale;
    private Map<String, Object> requestAttributes = new HashMap<>();
    private Map<String, Object> customParams = new HashMap<>();

    /**
     * Sets the user name used for this request.
     *
     * @param userName of the current logged in user.
     * @return Yourself so that fluent method chains can be done.
     */
    public T userName(String userName) {
        this.userName = userName;
        return (T) this;
    }

    public String getUserName() {
        // The authenticated name, when present and non-empty, wins over any name set through
        // userName().
        if (httpAuthenticationDetail != null) {
            final String authName = httpAuthenticationDetail.getName();
            if (!Strings.isNullOrEmpty(authName)) {
                return authName;
            }
        }


        // An empty stored name is reported as null, so callers see one "no user" value instead of
        // two.
        return Strings.isNullOrEmpty(userName)
                ? null
                : userName;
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

    /**
     * Marks whether the request should be saved as a draft.
     *
     * @param asDraft Whether to save this as a draft or not.
     * @return yourself.
     */
    public T asDraft(boolean asDraft) {
        this.asDraft = asDraft;
        return (T) this;
    }

    public boolean getAsDraft() {
        return this.asDraft;
    }

    public T numRefLevels(int numRefLevels) {
        this.numRefLevels = numRefLevels;
        return (T) this;
    }

    public int getNumRefLevels() {
        return numRefLevels;
    }

    public boolean getClearNeo4jSession() {
        return clearNeo4jSession;
    }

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

    /**
     * Checks whether the request is from any of the source types provided in the {@code requestSourceTypes} param.
     * If any one supplied matches the set {@code requestSource} this returns true, else false.
     * @param requestSourceTypes the list of request source types to compare with.
     * @return true if any of the request source types is same as current request source, false otherwise.
     */
    public boolean isFromEitherOf(RequestSourceType... requestSourceTypes) {
        // A null array or an empty argument list matches nothing and returns false.
        if (requestSourceTypes != null) {
            for (RequestSourceType rsType : requestSourceTypes) {
                if (this.requestSource == rsType) {
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated
    public boolean isFromClientRequest() {
        return isFromEitherOf(RequestSourceType.REST_CLIENT);
    }

    /**
     * Sets the request source for this request. Default is REST_CLIENT.
     *
     * @param requestSource non-{@code null} source of the request.
     * @return Self.
     * @throws IllegalArgumentException with {@code null} value provided.
     */
    public T requestSource(RequestSourceType requestSource) {
        // Null is rejected so requestSource is never null and isFromEitherOf comparisons stay well
        // defined.
        if (requestSource == null) {
            throw new IllegalArgumentException("requestSource cannot be null!");
        }

        this.requestSource = requestSource;
        return (T)this;
    }

    public RequestSourceType getRequestSource() {
        return this.requestSource;
    }

    @Deprecated
    public T fromClientRequest(boolean fromClientRequest) {
        // Only two sources map from the boolean; false becomes INTERNAL, not one of the
        // import/export sources.
        return requestSource(fromClientRequest ? RequestSourceType.REST_CLIENT : RequestSourceType.INTERNAL);
    }

    public T forceOperation(boolean forceOperationValue) {
        this.forceOperation = forceOperationValue;
        return (T)this;
    }

    public boolean isForceOperation() {
        return this.forceOperation;
    }

    public List<FilterCriteria> getFilterCriterias() {
        return filterCriterias;
    }

    public void setFilterCriterias(List<FilterCriteria> filterCriterias) {
        this.filterCriterias = filterCriterias;
    }

    public String getSignalToken() {
        return signalToken;
    }

    public T signalToken(String signalToken) {
        this.signalToken = signalToken;
        return (T) this;
    }

    public String getDeviceId() {
        return this.deviceId;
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

    public String getIpAddress() {
        if (httpServletRequest == null) {
            return null;
        }

        final String result = httpServletRequest.getIpAddress();
        // An empty address is folded into null, like getUserName does for names.
        if (result != null && result.isEmpty()) {
            return null;
        }

        return result;
    }

    public Map<String, Object> getRequestAttributes() {
        return requestAttributes;
    }

    public void addRequestAttributes(final Map<String, Object> givenAttributes) {
        // A null map is treated as empty; existing attributes with the same keys are overwritten.
        requestAttributes.putAll(
            Optional.ofNullable(givenAttributes).orElse(Collections.emptyMap())
        );
    }

    public <P> P getRequestAttribute(final Class<P> responseType, final String key) {
        Object obj = requestAttributes.get(key);
        // Returns null both when the key is missing and when the stored value is not of the
        // requested type.
        return Optional.ofNullable(obj)
            .filter(responseType::isInstance)
            .map(responseType::cast)
            .orElse(null);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNameId(String userNameId) {
        this.userNameId = userNameId;
    }

    public void setUserRoleId(String userRoleId) {
        this.userRoleId = userRoleId;
    }

    public T putCustomParam(String name, Object value) {
        this.customParams.put(name, value);
        return (T) this;
    }

    public Object getCustomParam(String name) {
        return this.customParams.get(name);
    }

    public Object removeCustomParam(String name) {
        return this.customParams.remove(name);
    }

    public void copyParamsFrom(RepositoryParam anotherParam) {
        // Copying from itself is skipped; putAll of its own maps would be pointless.
        if (anotherParam == null || anotherParam == this) {
            return;
        }

        this.asDraft = anotherParam.asDraft;
        this.clearNeo4jSession = anotherParam.clearNeo4jSession;
        // Custom params and request attributes are merged into this object's maps, so entries
        // absent from the source are kept.
        this.customParams.putAll(anotherParam.customParams);
        this.deviceId = anotherParam.deviceId;
        // The filter list is copied, so later changes to either list do not affect the other.
        this.filterCriterias = anotherParam.filterCriterias == null ? null : new ArrayList<>(anotherParam.filterCriterias);
        this.forceOperation = anotherParam.forceOperation;
        // Request and authentication objects are shared by reference, not copied.
        this.httpAuthenticationDetail = anotherParam.httpAuthenticationDetail;
        this.httpServletRequest = anotherParam.httpServletRequest;
        this.locale = anotherParam.locale;
        this.numRefLevels = anotherParam.numRefLevels;
        addRequestAttributes(anotherParam.getRequestAttributes());
        // Assigned directly, bypassing the null check in requestSource(); the source's value is
        // never null.
        this.requestSource = anotherParam.requestSource;
        this.userName = anotherParam.userName;
        this.userNameId = anotherParam.userNameId;
        this.userRoleId = anotherParam.userRoleId;
    }

    /**
     * Returns a new clone for passing to inner repositories.
     * @param param the parameter to be copied.
     * @return clone for the param.
     */
    public static RepositoryParam fromRepositoryParam(RepositoryParam param) {
        // Always builds a plain RepositoryParam, even when the argument is a subclass, so subclass
        // state is lost.
        RepositoryParam newParam = new RepositoryParam<>();
        newParam.userName = param.userName;
        newParam.userNameId = param.userNameId;
        newParam.userRoleId = param.userRoleId;
        newParam.asDraft = param.asDraft;
        newParam.numRefLevels = param.numRefLevels;
        newParam.clearNeo4jSession = param.clearNeo4jSession;
        newParam.httpServletRequest = param.httpServletRequest;
        newParam.httpAuthenticationDetail = param.httpAuthenticationDetail;
        newParam.forceOperation = param.forceOperation;
        newParam.deviceId = param.deviceId;
        // Unlike copyParamsFrom, the filter list is shared, so changes through one object show in
        // the other.
        newParam.filterCriterias = param.filterCriterias;
        newParam.locale = param.locale;
        newParam.requestSource = param.requestSource;

        // Copy all our custom params to the new object.
        newParam.customParams.putAll(param.customParams);
        // Maps are copied entry by entry into the new object's own maps, so later additions stay
        // separate.
        newParam.addRequestAttributes(param.getRequestAttributes());
        return newParam;
    }

    /**
     * A new {@code RepositoryParam} instance with a {@code request source} set to {@code INTERNAL} and non-{@code null}
     * user id.
     *
     * @return A parameter with parameters needed for internal operation.
     */
    public static RepositoryParam internal() {
        RepositoryParam internalParam = new RepositoryParam<>();
        // A fixed user id is set so internal callers never carry the empty default user id.
        return internalParam.userNameId("system-user").requestSource(RequestSourceType.INTERNAL);
    }

    public static final String DATA_USAGE = "DATA_USAGE";
    public static final String VALIDATION_USAGE = "VALIDATION";
}
