package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.external.sse.ConnectorModels.Communications.Message;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.EndPointInfo;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Requests.ContextActivationRequest;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Requests.ContextCreationRequest;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Responses.ContextCreationResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Responses.ContextStatusResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.StatusInfo;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ServicesModels.Api;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ServicesModels.Service;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ServicesModels.ServiceResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TenantModels.Tenant;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TenantModels.TenancyResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TenantModels.TenancyResponseDeprecated;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TokenModels.GenerateToken;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TokenModels.GenerateTokenResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.mock.BehaviorDelegate;
import retrofit2.mock.Calls;

/**
 * Each stored context gets the id "default", so the map holds at most one context; a second create
 * replaces the first, and lookups by any other id report context-not-found.
 */
@VisibleForTesting
class FakeConnectorApi implements ConnectorApi {

    /**
     * Fixed 32-character token returned by every generateToken call, whatever URL or payload is
     * passed.
     */
    private static final String CDO_TOKEN = Strings.repeat("a", 32);

    /**
     * Answers calls while sseConnectorProcess reports it is running; the two delegates differ only
     * in the network behavior they were built with.
     */
    private final BehaviorDelegate<ConnectorApi> successBehaviorDelegate;
    /**
     * Answers all calls, including error responses, while the process is not running.
     */
    private final BehaviorDelegate<ConnectorApi> failureBehaviorDelegate;
    /**
     * Queried on every call through behaviorDelegate(), so starting or stopping the process
     * between calls changes which delegate answers.
     */
    private final SseConnectorProcess sseConnectorProcess;
    /**
     * Keyed by response id; the values are the same objects handed back to callers, so in-place
     * edits such as updateStatus are visible to later reads. Not synchronized.
     */
    private final Map<String, ContextCreationResponse> contexts;
    /**
     * Prefix for endpoint URLs; it is concatenated without a separator, so it must end with a
     * slash.
     */
    private final String connectorBaseUrl;
    /**
     * Supplies the HTTP codes for not-found, activation-conflict and send-message replies; the
     * error codes must be at least 400 and the success code must be 2xx for Retrofit to accept
     * them.
     */
    private final ResponseCodes responseCodes;

    /**
     * Starts with no contexts; collaborators are stored as given, without null checks.
     */
    FakeConnectorApi(BehaviorDelegate<ConnectorApi> successBehaviorDelegate,
            BehaviorDelegate<ConnectorApi> failureBehaviorDelegate,
            SseConnectorProcess sseConnectorProcess,
            String connectorBaseUrl,
            ResponseCodes responseCodes) {
        this.successBehaviorDelegate = successBehaviorDelegate;
        this.failureBehaviorDelegate = failureBehaviorDelegate;
        this.sseConnectorProcess = sseConnectorProcess;
        this.contexts = new HashMap<>();
        this.connectorBaseUrl = connectorBaseUrl;
        this.responseCodes = responseCodes;
    }

    /**
     * Empties the context store so the next test starts with no contexts; neither delegate is
     * touched.
     */
    public void reset() {
        contexts.clear();
    }

    @Override
    public Call<ContextCreationResponse> createContext(ContextCreationRequest request) {
        String description = "The context has been created";
        ContextCreationResponse response = toResponse(
                request, description, CloudEnrollmentStatus.INIT);
        contexts.put(response.getId(), response);
        return behaviorDelegate().returningResponse(response).createContext(request);
    }

    /**
     * Like createContext, but the stored status holds two exchange entries: INIT registration
     * first, then a SUCCESS re-registration entry. Readers of the status only look at the first
     * entry.
     */
    public Call<ContextCreationResponse> createContextWithReRegistration(ContextCreationRequest request) {
        CloudReRegistrationState cloudReRegistrationState = new CloudReRegistrationState(CloudReRegistrationStatus.SUCCESS, "Re-registration successful");
        ContextCreationResponse response = toResponse(
                request, "The context has been created", CloudEnrollmentStatus.INIT,cloudReRegistrationState);
        contexts.put(response.getId(), response);
        return behaviorDelegate().returningResponse(response).createContext(request);
    }

    @Override
    public Call<ContextCreationResponse> updateContext(String contextId, ContextCreationRequest request) {
        Optional<ContextCreationResponse> context = contextWithId(contextId);
        if (!context.isPresent()) {
            return errorResponse(responseCodes.contextNotFound()).updateContext(contextId, request);
        }
        ContextCreationResponse oldContext = context.get();
        ContextCreationResponse response = toResponse(request, oldContext);
        // The result is stored under its own id, which is always "default", not under contextId.
        contexts.put(response.getId(), response);
        return behaviorDelegate().returningResponse(response).updateContext(contextId, request);
    }

    @Override
    public Call<ResponseBody> activateContext(String contextId, ContextActivationRequest tokenInfo) {
        Optional<ContextCreationResponse> optionalContext = contextWithId(contextId);
        if (!optionalContext.isPresent()) {
            return errorResponse(responseCodes.contextNotFound()).activateContext(contextId, tokenInfo);
        }
        ContextCreationResponse context = optionalContext.get();

        // Only the first exchange entry is checked, so a context created with re-registration is
        // judged by its registration entry alone.
        if (enrollmentStatusOf(context) != CloudEnrollmentStatus.INIT) {
            return errorResponse(responseCodes.connectorActivationConflict()).activateContext(contextId, tokenInfo);
        }

        // Changes the stored object directly; no new entry is put into the map.
        updateStatus(context, CloudEnrollmentStatus.ENROLLED, "Device has been enrolled");
        // The context object is the reply body, though the declared type is ResponseBody.
        return behaviorDelegate().returningResponse(context).activateContext(contextId, tokenInfo);
    }

    @Override
    public Call<ContextStatusResponse> contextStatus(String contextId) {
        Optional<ContextCreationResponse> context = contextWithId(contextId);
        if (!context.isPresent()) {
            return errorResponse(responseCodes.contextNotFound()).contextStatus(contextId);
        }
        ContextStatusResponse response = context.get().getStatus();
        return behaviorDelegate().returningResponse(response).contextStatus(contextId);
    }

    /**
     * Needs only an existing context; its stored status is ignored. The reply always shows INIT
     * with an empty description plus a re-registration entry with the given status, whose
     * description is the same fixed text for every status.
     */
    public Call<ContextStatusResponse> contextStatus(String contextId, CloudReRegistrationStatus cloudReRegistrationStatus) {
        Optional<ContextCreationResponse> context = contextWithId(contextId);
        if (!context.isPresent()) {
            return errorResponse(responseCodes.contextNotFound()).contextStatus(contextId);
        }
        CloudReRegistrationState cloudReRegistrationState = new CloudReRegistrationState(cloudReRegistrationStatus, "Re-registration successful");
        ContextStatusResponse response = newContextStatusResponse("", CloudEnrollmentStatus.INIT.toString(), cloudReRegistrationState);
        return behaviorDelegate().returningResponse(response).contextStatus(contextId);
    }

    @Override
    public Call<ContextCreationResponse> getContext(String contextId) {
        Optional<ContextCreationResponse> response = contextWithId(contextId);
        if (!response.isPresent()) {
            return errorResponse(responseCodes.contextNotFound()).getContext(contextId);
        }
        return behaviorDelegate().returningResponse(response.get()).getContext(contextId);
    }

    @Override
    public Call<ResponseBody> deleteContext(String contextId) {
        Optional<ContextCreationResponse> context = contextWithId(contextId);
        if (!context.isPresent()) {
            return errorResponse(responseCodes.contextNotFound()).deleteContext(contextId);
        }
        contexts.remove(contextId);
        return behaviorDelegate().returningResponse(context.get()).deleteContext(contextId);
    }

    @Override
    public Call<ContextCreationResponse[]> contextList() {
        Collection<ContextCreationResponse> contexts = this.contexts.values();
        ContextCreationResponse[] contextsArray = Iterables.toArray(contexts, ContextCreationResponse.class);
        return behaviorDelegate().returningResponse(contextsArray).contextList();
    }

    @Override
    public Call<ResponseBody> sendMessage(String url, Message message) {
        Response<Object> response = success(newEmptyResponseBody(), responseCodes.sendMessageSuccess());
        return behaviorDelegate().returning(Calls.response(response)).sendMessage(url, message);
    }

    @Override
    public Call<GenerateTokenResponse> generateToken(String url, GenerateToken generateToken) {
        GenerateTokenResponse response = new GenerateTokenResponse();
        response.setToken(CDO_TOKEN);
        return behaviorDelegate().returningResponse(response).generateToken(url, generateToken);
    }

    @Override
    public Call<ServiceResponse> getServices(String url) {
        ServiceResponse response = new ServiceResponse();
        List<Service> services = Lists.newArrayList(newSsePortalService());
        response.setServices(services);
        return behaviorDelegate().returningResponse(response).getServices(url);
    }

    @Override
    public Call<TenancyResponse> getTenantInfo(String contextId) {
        Optional<ContextCreationResponse> context = contextWithId(contextId);
        TenancyResponse response = new TenancyResponse();
        TenancyResponse tenant;
        if(!context.isPresent()) {
            tenant = newTenancyInfoSse(TenantStatus.NOT_ENROLLED);
        } else {
            tenant = newTenancyInfoSse(TenantStatus.CDO);
        }
        response.setTenantInfo(tenant.getTenantInfo());
        response.setRegisteredTenantInfo(tenant.getRegisteredTenantInfo());
        return behaviorDelegate().returningResponse(tenant).getTenantInfo(contextId);
    }

    @Override
    public Call<TenancyResponseDeprecated> getTenantInfoDeprecated(String contextId) {
        Optional<ContextCreationResponse> context = contextWithId(contextId);
        TenancyResponseDeprecated response = new TenancyResponseDeprecated();
        TenancyResponseDeprecated tenant;
        if(!context.isPresent()) {
            tenant = newTenancyInfoSseDeprecated(TenantStatus.NOT_ENROLLED);
        } else {
            tenant = newTenancyInfoSseDeprecated(TenantStatus.CDO);
        }
        response.setTenantInfo(tenant.getTenantInfo());
        response.setRegisteredTenantInfo(tenant.getRegisteredTenantInfo());
        return behaviorDelegate().returningResponse(tenant).getTenantInfoDeprecated(contextId);
    }

    /**
     * Any status other than NOT_FOUND or NOT_ENROLLED yields the same fixed CDO device tenant and
     * VA registered tenant; the given status only shows up in the other branch, where both tenants
     * carry just its name.
     */
    private TenancyResponseDeprecated newTenancyInfoSseDeprecated(TenantStatus tenantStatus) {
        TenancyResponseDeprecated tenancyObj = new TenancyResponseDeprecated();
        Tenant deviceTenant, registeredTenant;
        if (!tenantStatus.equals(TenantStatus.NOT_FOUND) &&
                !tenantStatus.equals(TenantStatus.NOT_ENROLLED)) {
            deviceTenant = new Tenant(null, "device-CDO", null, TenantStatus.CDO.name());
            registeredTenant = new Tenant(null, "registered-VA", null, TenantStatus.VA.name());
        } else {
            deviceTenant = new Tenant(null, null, null, tenantStatus.name());
            registeredTenant = new Tenant(null, null, null, tenantStatus.name());
        }
        tenancyObj.setTenantInfo(deviceTenant);
        tenancyObj.setRegisteredTenantInfo(registeredTenant);
        return tenancyObj;
    }

    /**
     * Retrofit's Response.success accepts only a successful raw response, so code must be 2xx or
     * it throws IllegalArgumentException. The request to localhost is never sent; okhttp requires
     * the raw response to have a request, protocol and message.
     */
    public static <T> Response<T> success(T body, int code) {
        return Response.success(
                body,
                new okhttp3.Response.Builder()
                        .code(code)
                        .message("OK")
                        .protocol(Protocol.HTTP_1_1)
                        .request(new Request.Builder().url("http://localhost/").build())
                        .build()
        );
    }

    /**
     * Builds the single service returned by getServices.
     */
    private Service newSsePortalService() {
        Service service = new Service();
        Api uiApi = new Api();
        uiApi.setType("ui");
        uiApi.setUrl("www.portal.example");
        service.setType("sse-services-portal");
        service.setApis(Lists.newArrayList(uiApi));
        return service;
    }

    /**
     * For enrolled-like statuses the device list holds three tenants (CDO, TG, VA) and the
     * registered tenant is VA; for NOT_FOUND or NOT_ENROLLED it holds one tenant with null names,
     * and the registered tenant has the same status.
     */
    private TenancyResponse newTenancyInfoSse(TenantStatus tenantStatus) {
        TenancyResponse tenancyObj = new TenancyResponse();
        List<Tenant> deviceTenantList = new ArrayList<>();
        Tenant registeredTenant;
        if (!tenantStatus.equals(TenantStatus.NOT_FOUND) &&
                !tenantStatus.equals(TenantStatus.NOT_ENROLLED)) {
            Tenant deviceTenant = new Tenant(null, "device-CDO", null, TenantStatus.CDO.name());
            Tenant deviceTenant2 = new Tenant(null, "device-TG", null, TenantStatus.TG.name());
            Tenant deviceTenant3 = new Tenant(null, "registered-VA", null, TenantStatus.VA.name());
            registeredTenant = new Tenant(null, "registered-VA", null, TenantStatus.VA.name());
            deviceTenantList.add(deviceTenant);
            deviceTenantList.add(deviceTenant2);
            deviceTenantList.add(deviceTenant3);
        } else {
            Tenant deviceTenant = new Tenant(null, null, null, tenantStatus.name());
            registeredTenant = new Tenant(null, null, null, tenantStatus.name());
            deviceTenantList.add(deviceTenant);
        }
        tenancyObj.setTenantInfo(deviceTenantList);
        tenancyObj.setRegisteredTenantInfo(registeredTenant);
        return tenancyObj;
    }

    /**
     * Wraps the map lookup so callers branch on presence; a null id finds nothing unless a context
     * was stored under null.
     */
    private Optional<ContextCreationResponse> contextWithId(String contextId) {
        return Optional.ofNullable(contexts.get(contextId));
    }

    private CloudEnrollmentStatus enrollmentStatusOf(ContextCreationResponse context) {
        // Reads index 0 only; every context built by toResponse has at least one entry, but an
        // empty exchange list would throw here.
        String rawStatus = context.getStatus().getExchange().get(0).getStatus();
        return CloudEnrollmentStatus.fromString(rawStatus);
    }

    /**
     * Carries over the old status and description from the first exchange entry, which is why
     * updating an ENROLLED context keeps it ENROLLED.
     */
    private ContextCreationResponse toResponse(ContextCreationRequest request, ContextCreationResponse oldContext) {
        StatusInfo oldStatusInfo = oldContext.getStatus().getExchange().get(0);
        CloudEnrollmentStatus oldEnrollmentStatus = CloudEnrollmentStatus.fromString(oldStatusInfo.getStatus());
        return toResponse(request, oldStatusInfo.getDescription(), oldEnrollmentStatus);
    }

    private void updateStatus(ContextCreationResponse context, CloudEnrollmentStatus newStatus,
            String newDescription) {
        // Edits the first exchange entry in place; the status list itself is not replaced.
        StatusInfo statusInfo = context.getStatus().getExchange().get(0);
        statusInfo.setStatus(newStatus.toString());
        statusInfo.setDescription(newDescription);
    }

    private ContextCreationResponse toResponse(ContextCreationRequest request, String description,
            CloudEnrollmentStatus status) {
        ContextCreationResponse response = new ContextCreationResponse();
        // The id is fixed, not derived from the request, so every create or update lands on the
        // same map key.
        response.setId("default");
        response.setSettings(request.getSettings());
        response.setClientInfo(request.getClientInfo());
        response.setStatus(newContextStatusResponse(description, status.toString()));
        // Endpoints use the same fixed id, so they always point under contexts/default.
        response.setEndpoints(endpointsInfo("default"));
        return response;
    }

    private ContextCreationResponse toResponse(ContextCreationRequest request, String description,
                                               CloudEnrollmentStatus status, CloudReRegistrationState cloudReRegistrationState) {
        ContextCreationResponse response = new ContextCreationResponse();
        // Same fixed id and endpoints as the three-argument variant; only the status list differs.
        response.setId("default");
        response.setSettings(request.getSettings());
        response.setClientInfo(request.getClientInfo());
        response.setStatus(newContextStatusResponse(description, status.toString(),cloudReRegistrationState));
        response.setEndpoints(endpointsInfo("default"));
        return response;
    }

    /**
     * Always three endpoints in order messaging, token, services; the services endpoint ends in
     * "registry", not "services".
     */
    private List<EndPointInfo> endpointsInfo(String contextId) {
        EndPointInfo messaging = newEndpoint(contextId, SseServiceType.MESSAGING, "messaging");
        EndPointInfo token = newEndpoint(contextId, SseServiceType.TOKEN, "token");
        EndPointInfo services = newEndpoint(contextId, SseServiceType.SERVICES, "registry");
        return Lists.newArrayList(messaging, token, services);
    }

    private EndPointInfo newEndpoint(String contextId, SseServiceType type, String suffix) {
        return new EndPointInfo(type.toString(), endpointUrl(contextId, suffix));
    }

    private String endpointUrl(String contextId, String suffix) {
        // With base "B/" and id "default", the token endpoint becomes
        // "B/contexts/default/services/token"; a base without a trailing slash would produce
        // "Bcontexts/...".
        return String.format("%scontexts/%s/services/%s", connectorBaseUrl, contextId, suffix);
    }

    private static ContextStatusResponse newContextStatusResponse(String description, String status) {
        ContextStatusResponse response = new ContextStatusResponse();
        StatusInfo statusInfo = newStatusInfo(description, status);
        // Collections.singletonList cannot be resized, so adding entries to this status later
        // would throw; updateStatus only edits the existing entry.
        response.setExchange(Collections.singletonList(statusInfo));
        return response;
    }

    private static ContextStatusResponse newContextStatusResponse(String description, String status, CloudReRegistrationState cloudReRegistrationState) {
        ContextStatusResponse response = new ContextStatusResponse();
        // Unlike the two-argument version, this list is a mutable ArrayList.
        List<StatusInfo> statusInfos = newStatusInfo(description, status, cloudReRegistrationState);
        response.setExchange(statusInfos);
        return response;
    }

    private static StatusInfo newStatusInfo(String description, String status) {
        StatusInfo statusInfo = new StatusInfo();
        statusInfo.setDescription(description);
        statusInfo.setStatus(status);
        return statusInfo;
    }

    /**
     * Builds a two-entry exchange: index 0 is the registration state read by enrollmentStatusOf,
     * index 1 is the re-registration state.
     */
    private static List<StatusInfo> newStatusInfo(String description, String status, CloudReRegistrationState cloudReRegistrationState) {
        StatusInfo registration = new StatusInfo();
        registration.setDescription(description);
        registration.setStatus(status);
        StatusInfo reRegistration = new StatusInfo();
        reRegistration.setDescription(cloudReRegistrationState.description());
        reRegistration.setStatus(cloudReRegistrationState.status().toString());
        ArrayList<StatusInfo> statuses = new ArrayList<>();
        statuses.add(registration);
        statuses.add(reRegistration);
        return statuses;
    }

    /**
     * Returns a ConnectorApi proxy whose every method yields this error Call; callers then invoke
     * the same method they are serving so the Call gets the right generic type. Retrofit's
     * Response.error rejects codes below 400.
     */
    private ConnectorApi errorResponse(int code) {
        ResponseBody emptyBody = newEmptyResponseBody();
        Response<Object> response = Response.error(code, emptyBody);
        // Goes through behaviorDelegate(), so errors are also subject to the running-process
        // check.
        return behaviorDelegate().returning(Calls.response(response));
    }

    private ResponseBody newEmptyResponseBody() {
        // Each call creates a new body, since a ResponseBody can be read only once.
        return ResponseBody.create(MediaType.parse("application/json"), "{}");
    }

    private BehaviorDelegate<ConnectorApi> behaviorDelegate() {
        // Checked on every call rather than cached, so each reply reflects the process state at
        // the moment the call is made.
        return this.sseConnectorProcess.isRunning() ?
                this.successBehaviorDelegate :
                this.failureBehaviorDelegate;
    }
}
