/*
 * Wraps the connector's REST API in synchronous Retrofit calls and turns HTTP status codes into
 * domain results: context statuses, booleans, optionals or ApplicationException. Each operation
 * goes through a private call helper that builds a Call from the injected ConnectorApi and runs it
 * through executeCall, which turns an IOException into ApplicationException. Message sending and
 * token generation first confirm the context exists with a status fetch, then read the context's
 * endpoint list for the URL of the wanted service type, so a successful run makes three HTTP
 * requests. The expected codes come from the injected ResponseCodes, and a cache flag decides
 * whether routine progress lines log at info or debug.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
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
import com.cisco.ngfw.onbox.models.sse.TenantState;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import retrofit2.Call;
import retrofit2.Response;

import static com.cisco.ngfw.onbox.external.sse.SseContextStatus.fromStatusInfo;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.slf4j.LoggerFactory.getLogger;

/**
 * Spring bean shared by its callers; only getDynamicUrls is synchronized, so concurrent URL
 * lookups on this instance run one at a time while every other request may overlap.
 */
@Component
class ConnectorApiCommunicator {

    /**
     * Uses a named logger rather than one per class, so these lines go wherever
     * "cloudServicesLogger" is routed.
     */
    private static final Logger LOGGER = getLogger("cloudServicesLogger");

    /**
     * Fixed context id used for the services portal and tenant lookups, which take no
     * caller-supplied id.
     */
    static final String DEFAULT_CONTEXT_ID = "default";
    static final String UI_TYPE = "ui";

    /**
     * Compared with equals, so the service type and the UI_TYPE api type must match exactly, case
     * included.
     */
    static final String SSE_SERVICES_PORTAL_TYPE = "sse-services-portal";

    private static final String SLA = "SLA";

    /**
     * Only a label placed in the token request; the connector key is sent as given and is not
     * encoded here.
     */
    private static final String BASE_64 = "base64";

    private final ConnectorApi connectorApi;
    private final ResponseCodes responseCodes;

    private final NGFWCache ngfwCache;

    @Autowired
    ConnectorApiCommunicator(ConnectorApi connectorApi, ResponseCodes responseCodes, NGFWCache ngfwCache) {
        this.connectorApi = connectorApi;
        this.responseCodes = responseCodes;
        this.ngfwCache = ngfwCache;
    }

    /**
     * Succeeds only on the contextCreationOk code and builds the status from the status block
     * embedded in the response body; any other code throws VAL.contextCreationFailed, and a
     * network failure throws VAL.connectorIOError from executeCall.
     */
    SseContextStatus createContext(ContextCreationRequest clientInfo) {
        LOGGER.info("Actual context creation has been initiated with retrofit");
        Response<ContextCreationResponse> createContextResponse = callCreateContext(clientInfo);
        if (createContextResponse.code() == responseCodes.contextCreationOk()) {
            ContextCreationResponse response = createContextResponse.body();
            LOGGER.info("Context has been created with id = {}.", response.getId());
            return contextStatusFrom(response);
        }
        throw new ApplicationException(new MessageData("VAL.contextCreationFailed"));
    }

    /**
     * Same flow as createContext, but an update counts as successful on contextResponseOk rather
     * than the creation code.
     */
    SseContextStatus updateContext(String contextId, ContextCreationRequest clientInfo) {
        Response<ContextCreationResponse> response = callUpdateContext(contextId, clientInfo);
        if (response.code() == responseCodes.contextResponseOk()) {
            ContextCreationResponse responseBody = response.body();
            LOGGER.info("Context with ID `{}` has been updated.", responseBody.getId());
            return contextStatusFrom(responseBody);
        }
        throw new ApplicationException(new MessageData("VAL.contextUpdateFailed"));
    }

    /**
     * A non-OK code is logged and yields empty instead of throwing, which lets getDynamicUrls
     * treat a missing context as "no URL"; network failures still throw.
     */
    Optional<ContextCreationResponse> getContext(String contextId) {
        Response<ContextCreationResponse> contextResponse = callGetContext(contextId);
        if (contextResponse.code() == responseCodes.contextResponseOk()) {
            return Optional.of(contextResponse.body());
        }
        LOGGER.error("Could not get device registration context. Response code is {}.", contextResponse.code());
        return Optional.empty();
    }

    /**
     * Returns false at the first failing step: context missing or status unreadable, no MESSAGING
     * endpoint, or a response code other than sendMessageSuccess. A network failure on the send
     * itself is not caught here and propagates as ApplicationException.
     */
    boolean sendMessage(String contextId, Message message) {
        if (!isContextExist(contextId)) {
            LOGGER.error("The connector context `{}` does not exist, cannot send message to the cloud", contextId);
            return false;
        }
        Optional<String> messagingURL = getDynamicUrls(contextId, SseServiceType.MESSAGING);
        if (!messagingURL.isPresent()) {
            LOGGER.error("Unable to retrieve the messaging URL");
            return false;
        }
        Response<ResponseBody> messageCallResponse = callSendMessage(message, messagingURL.get());
        if (messageCallResponse.code() == responseCodes.sendMessageSuccess()) {
            // The full payload is written to the log on success as well as on failure.
            LOGGER.info("The message that was sent was :\n" + message.getPayload());
            return true;
        }
        LOGGER.error("The message was not sent to the cloud. The message was :\n" + message.getPayload()
                + "\n and response codes was:\n " + messageCallResponse.code());
        return false;
    }

    /**
     * Builds the token request (type SLA, data carrying the connector key marked base64) and maps
     * any ApplicationException from the exchange to empty, so callers only ever see a present or
     * absent token.
     */
    @SuppressWarnings("squid:S1166") // Ignore the exception and return with empty value
    Optional<String> generateToken(String contextId, String connectorKey) {
        ConnectorModels.TokenModels.Data data = new ConnectorModels.TokenModels.Data();
        data.setEncoding(BASE_64);
        data.setPayload(connectorKey);

        ConnectorModels.TokenModels.GenerateToken generateToken = new ConnectorModels.TokenModels.GenerateToken();
        generateToken.setType(SLA);
        generateToken.setData(data);

        LOGGER.info("Going to generate a CDO token using a connector key.");

        // The existence check and URL lookup already swallow their own failures, so this catch
        // mainly covers a network failure on the token request itself.
        try {
            return generateToken(contextId, generateToken);
        } catch (ApplicationException aex) {
            LOGGER.error("Failed to generate a token due to exception.", aex);
            return Optional.empty();
        }
    }

    /**
     * Mirrors sendMessage: context must exist, the TOKEN endpoint URL is read from the context,
     * then the token is taken from the body only when the code is generateTokenSuccess.
     */
    private Optional<String> generateToken(String contextId, ConnectorModels.TokenModels.GenerateToken generateToken) {
        if (!isContextExist(contextId)) {
            LOGGER.error("The connector context `{}` does not exist, cannot generate token", contextId);
            return Optional.empty();
        }
        Optional<String> generateTokenURL = getDynamicUrls(contextId, SseServiceType.TOKEN);
        if (!generateTokenURL.isPresent()) {
            LOGGER.error("Unable to retrieve the generate token URL");
            return Optional.empty();
        }
        Response<GenerateTokenResponse> response = callGenerateToken(generateToken, generateTokenURL.get());
        if (response.code() == responseCodes.generateTokenSuccess()) {
            GenerateTokenResponse responseBody = response.body();
            return Optional.of(responseBody.getToken());
        } else {
            LOGGER.error("The token generation call failed with return code: {}.", response.code());
            return Optional.empty();
        }
    }

    /**
     * A conflict code means the context was already active and is treated as success, so calling
     * activation again for an active context returns true.
     */
    boolean activateContext(String contextId, ContextActivationRequest activateContextRequest) {
        LOGGER.info("Context activation has been initiated with retrofit");
        Response<ResponseBody> response = callActivateContext(contextId, activateContextRequest);
        int responseCode = response.code();
        if (responseCode == responseCodes.contextActivationOk()) {
            LOGGER.info("Context activation done for context `{}`.", contextId);
            return true;
        } else if (responseCode == responseCodes.connectorActivationConflict()) {
            LOGGER.info("Context `{}` has been activated already: {}", contextId, response.message());
            return true;
        } else {
            LOGGER.error("Context activation failed: {}, response code: {}", response.message(), responseCode);
            return false;
        }
    }

    /**
     * Three outcomes: the OK code yields a status built from the exchange list, contextNotFound
     * yields a not-found status instead of an error, and any other code throws
     * VAL.contextStatusFailed; isContextExist depends on this split.
     */
    SseContextStatus fetchStatus(String contextId) {
        logAtRightLevel("Context status fetching has been initiated with retrofit");
        Response<ContextStatusResponse> response = callGetContextStatus(contextId);
        if (response.code() == responseCodes.contextStatusOk()) {
            ContextStatusResponse responseBody = response.body();
            List<StatusInfo> statusInfo = responseBody.getExchange();
            SseContextStatus context = fromStatusInfo(contextId, statusInfo);
            logAtRightLevel(String.format("Status of context '%s' is '%s': '%s'.", context.getId(), context.getStatus(),
                    context.getDescription()));
            return context;
        } else if (response.code() == responseCodes.contextNotFound()) {
            LOGGER.info("Context with id '{}' was not found", contextId);
            return SseContextStatus.notFound(contextId);
        } else {
            LOGGER.error("Failed to fetch status of context {}. Response code is {}.", contextId, response.code());
            throw new ApplicationException(new MessageData("VAL.contextStatusFailed"));
        }
    }

    /**
     * A not-found code also returns true, since the goal of no context existing is already met;
     * only other codes return false.
     */
    boolean deleteContext(String contextId) {
        LOGGER.info("Context deletion has been initiated with retrofit");
        Response<ResponseBody> response = callDeleteContext(contextId);
        int responseCode = response.code();
        if (responseCode == responseCodes.contextDeletionOk()) {
            LOGGER.info("Deactivation done for context `{}`.", contextId);
            return true;
        } else if (responseCode == responseCodes.contextNotFound()) {
            LOGGER.info("Nothing to delete, there is no context with id `{}`.", contextId);
            return true;
        } else {
            LOGGER.error("Context deletion failed for context `{}`. Context deletion response code: {}", contextId,
                    responseCode);
            return false;
        }
    }

    /**
     * Returns the id of the first context the connector lists; for a body of contexts [A, B] the
     * result is A. A list code other than contextListOk throws, while a null or empty body gives
     * empty.
     */
    Optional<String> contextId() {
        Response<ContextCreationResponse[]> response = getAllContexts();
        ContextCreationResponse[] responseBody = response.body();
        return firstContextId(responseBody);
    }

    /**
     * Follows two hops: the SERVICES endpoint of the default context, then the service list at
     * that URL, from which the first ui api of the sse-services-portal service is returned. Any
     * exception, including a missing body, ends as empty.
     */
    Optional<String> getSSEServicesPortal() {
        logAtRightLevel("Trying to get the services portal UI");
        Optional<String> servicesURL = getDynamicUrls(DEFAULT_CONTEXT_ID, SseServiceType.SERVICES);

        if(!servicesURL.isPresent()) {
            LOGGER.info("servicesURL is null and servicesPortalURL cannot be populated");
            return Optional.empty();
        }

        try {
            Response<ServiceResponse> response = callGetServices(servicesURL.get());
            ServiceResponse responseBody = response.body();
            return getSSEPortalUrl(responseBody.getServices());
        } catch (Exception ex) {
            LOGGER.error("Exception was thrown while trying to get service portal: " + ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Tries the tenant API that returns device tenants as a list; any exception from it switches
     * to the deprecated single-tenant API. Both branches wrap a TenantState, so a returned
     * Optional is always present.
     */
    Optional<TenantState> getSseTenantInfo() {
        logAtRightLevel("Trying to get the tenant information");
        try {
            return Optional.of(getTenancyState());
        }
        catch(Exception ex)
        {
            return Optional.of(getTenancyStateDeprecatedApi());
        }
    }

    /**
     * On success the result holds the registered tenant's spId and company name plus the other
     * device tenants. Failures put a status name in the spId slot: NOT_ENROLLED for
     * contextNotFound, NOT_FOUND when another code comes with no body; otherwise every field is
     * null.
     */
    private TenantState getTenancyState() {
        Response<TenancyResponse> response = callGetTenantInfo();
        if (response.code() == responseCodes.generateTenantSuccess()) {
            List<TenantState> deviceTenantList = new ArrayList<>();
            TenancyResponse responseBody = response.body();
            Tenant registeredTenantInfo = responseBody.getRegisteredTenantInfo();
            List<Tenant> deviceTenantInfoResponseList = responseBody.getTenantInfo();
            // With no device tenant list the result keeps an empty list rather than null.
            if (deviceTenantInfoResponseList != null) {
                populateDeviceTenantList(registeredTenantInfo, deviceTenantInfoResponseList, deviceTenantList);
            }
            return new TenantState(registeredTenantInfo.getSpId(), registeredTenantInfo.getCompanyName(),
                    deviceTenantList);
        } else if (response.code() == responseCodes.contextNotFound()) {
            LOGGER.info("Context was not found when getting tenancy status.");
            return new TenantState(TenantStatus.NOT_ENROLLED.toString(), null, null);
        } else if (response.body() == null) {
            LOGGER.info("No tenancy information received from connector.");
            return new TenantState(TenantStatus.NOT_FOUND.toString(), null, null);
        } else {
            LOGGER.error("The tenant information call failed with return code: {}.", response.code());
            return new TenantState(null, null, null);
        }
    }
    /*
    In this deprecated approach we retrieve the device registered tenant and claimed tenant info using deprecated Tenant info API.
     */
    private TenantState getTenancyStateDeprecatedApi() {
        LOGGER.info("Exception while calling getTenantInfo that returns Device TenantInfo as List. Retry deprecated approach of calling tenantInfo API that returns tenantInfo as single entity !!!");
        try {
            // The deprecated response carries one device tenant, so it is wrapped in a one-element
            // list to reuse populateDeviceTenantList.
            Response<TenancyResponseDeprecated> responseDeprecated = callGetTenantInfoDeprecated();
            if (responseDeprecated.code() == responseCodes.generateTenantSuccess()) {
                List<Tenant> deviceTenantInfoResponseList = new ArrayList<>();
                List<TenantState> deviceTenantList = new ArrayList<>();
                TenancyResponseDeprecated responseBody = responseDeprecated.body();
                Tenant registeredTenantInfo = responseBody.getRegisteredTenantInfo();
                deviceTenantInfoResponseList.add(responseBody.getTenantInfo());
                // Device tenants are added only when the registered spId is a real id and not a
                // status word, so a registered spId of NOT_FOUND leaves the device list empty.
                if (deviceTenantInfoResponseList != null && isValidClaimedTenant(registeredTenantInfo.getSpId())) {
                    populateDeviceTenantList(registeredTenantInfo, deviceTenantInfoResponseList, deviceTenantList);
                }
                return new TenantState(registeredTenantInfo.getSpId(), registeredTenantInfo.getCompanyName(),
                        deviceTenantList);
            } else if (responseDeprecated.code() == responseCodes.contextNotFound()) {
                LOGGER.info("Context was not found when getting tenancy status via deprecated API.");
                return new TenantState(TenantStatus.NOT_ENROLLED.toString(), null, null);
            } else if (responseDeprecated.body() == null) {
                LOGGER.info("No tenancy information received from connector via deprecated API.");
                return new TenantState(TenantStatus.NOT_FOUND.toString(), null, null);
            } else {
                LOGGER.error("The tenant information via deprecated API call failed with return code: {}.", responseDeprecated.code());
                return new TenantState(null, null, null);
            }
        } catch (Exception ex) {
            LOGGER.error("Exception was thrown while trying to get tenant information via old Tenant Info API", ex);
            return new TenantState(null, null, null);
        }
    }

    /**
     * Appends each device tenant unless both spId and company name equal the registered tenant's;
     * with registered (S1, A) and devices [(S1, A), (S2, B)] only (S2, B) is added. Each device
     * entry needs a non-null spId, since equals is called on it.
     */
    private void populateDeviceTenantList(Tenant registeredTenantInfo,
                                          List<Tenant> deviceTenantInfoResponseList,
                                          List<TenantState> deviceTenantList) {
        Iterator<Tenant> deviceTenantInfoIterator = deviceTenantInfoResponseList.iterator();
        while (deviceTenantInfoIterator.hasNext()) {
            Tenant deviceTenant = deviceTenantInfoIterator.next();
            if (!(deviceTenant.getSpId().equals(registeredTenantInfo.getSpId()) &&
                    deviceTenant.getCompanyName().equals(registeredTenantInfo.getCompanyName()))) {
                deviceTenantList.add(new TenantState(deviceTenant.getSpId(), deviceTenant.getCompanyName()));
            }
        }
    }

    /**
     * True only for a non-null value that is none of the LTP, NOT_ENROLLED or NOT_FOUND enum
     * names.
     */
    private boolean isValidClaimedTenant (String tenantStatus) {
    return (null != tenantStatus &&
            !tenantStatus.equals(TenantStatus.LTP.name()) &&
            !tenantStatus.equals(TenantStatus.NOT_ENROLLED.name()) &&
            !tenantStatus.equals(TenantStatus.NOT_FOUND.name()));
    }

    /**
     * Reads the context's endpoints and returns the URI of the first one whose type matches; a
     * missing context, a null endpoint list or any other exception gives empty.
     */
    private synchronized Optional<String> getDynamicUrls(String contextId, SseServiceType type) {
        logAtRightLevel(String.format("Trying to get dynamic URLs for %s", type));
        try {
            Optional<ContextCreationResponse> context = getContext(contextId);
            if(!context.isPresent()) {
                return Optional.empty();
            }
            ContextCreationResponse response = context.get();
            List<EndPointInfo> endPoints = response.getEndpoints();
            return getEndpointOfType(type, endPoints);
        } catch (Exception ex) {
            LOGGER.error("getDynamicUrls is returning the below exception: " + ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Any fetched status other than not-found counts as existing; an unexpected code or network
     * failure counts as not existing, so callers return failure rather than throwing.
     */
    @VisibleForTesting
    boolean isContextExist(String contextId) {
        try {
            SseContextStatus status = fetchStatus(contextId);
            return !(status.isNotFound());
        } catch (ApplicationException appEx) {
            LOGGER.error("Unable to fetch status of SSE Context: {}", appEx.getMessage());
            return false;
        }
    }

    /**
     * Returns the raw response only on contextListOk so contextId can read its body; other codes
     * throw VAL.contextRetrieveFailed.
     */
    private Response<ContextCreationResponse[]> getAllContexts() {
        logAtRightLevel("Fetching context lists has been initiated with retrofit");
        Response<ContextCreationResponse[]> response = callContextList();
        if (response.code() == responseCodes.contextListOk()) {
            return response;
        } else {
            throw new ApplicationException(new MessageData("VAL.contextRetrieveFailed"));
        }
    }

    /**
     * Each call helper takes the client through getConnectorApiInstance and runs the Call through
     * executeCall, so a network failure surfaces as ApplicationException from any of them.
     */
    private Response<ContextCreationResponse> callCreateContext(ContextCreationRequest request) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ContextCreationResponse> createCall = connectorAPI.createContext(request);
        return executeCall(createCall);
    }

    private Response<ResponseBody> callActivateContext(String contextId, ContextActivationRequest request) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ResponseBody> activateCall = connectorAPI.activateContext(contextId, request);
        return executeCall(activateCall);
    }

    private Response<ContextCreationResponse> callUpdateContext(String contextId, ContextCreationRequest request) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ContextCreationResponse> updateCall = connectorAPI.updateContext(contextId, request);
        return executeCall(updateCall);
    }

    private Response<ContextCreationResponse> callGetContext(String contextId) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ContextCreationResponse> contextCall = connectorAPI.getContext(contextId);
        return executeCall(contextCall);
    }

    /**
     * The messaging and token calls are given the full URL found in the context's endpoints, not a
     * path relative to the client's base URL.
     */
    private Response<ResponseBody> callSendMessage(Message message, String messagingURL) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ResponseBody> messageCall = connectorAPI.sendMessage(messagingURL, message);
        return executeCall(messageCall);
    }

    private Response<ContextStatusResponse> callGetContextStatus(String contextId) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ConnectorModels.ContextModels.Responses.ContextStatusResponse> contextServiceStatusCall = connectorAPI.contextStatus(contextId);
        return executeCall(contextServiceStatusCall);
    }

    private Response<ResponseBody> callDeleteContext(String contextId) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ResponseBody> contextDeletionCall = connectorAPI.deleteContext(contextId);
        return executeCall(contextDeletionCall);
    }

    private Response<GenerateTokenResponse> callGenerateToken(GenerateToken generateToken, String generateTokenURL) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<GenerateTokenResponse> generateTokenCall = connectorAPI.generateToken(generateTokenURL, generateToken);
        return executeCall(generateTokenCall);
    }


    private Response<ContextCreationResponse[]> callContextList() {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ContextCreationResponse[]> contextListCall = connectorAPI.contextList();
        return executeCall(contextListCall);
    }

    private Response<ServiceResponse> callGetServices(String servicesURL) {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ServiceResponse> servicesCall = connectorAPI.getServices(servicesURL);
        return executeCall(servicesCall);
    }

    /**
     * Both tenant calls always query the default context.
     */
    private Response<ConnectorModels.TenantModels.TenancyResponse> callGetTenantInfo() {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ConnectorModels.TenantModels.TenancyResponse> tenancyCall =
                connectorAPI.getTenantInfo(ConnectorApiCommunicator.DEFAULT_CONTEXT_ID);
        return executeCall(tenancyCall);
    }

    private Response<ConnectorModels.TenantModels.TenancyResponseDeprecated> callGetTenantInfoDeprecated() {
        ConnectorApi connectorAPI = getConnectorApiInstance();
        Call<ConnectorModels.TenantModels.TenancyResponseDeprecated> tenancyCall =
                connectorAPI.getTenantInfoDeprecated(ConnectorApiCommunicator.DEFAULT_CONTEXT_ID);
        return executeCall(tenancyCall);
    }

    /**
     * Matches each endpoint's type string against the enum's toString; for type TOKEN and
     * endpoints [MESSAGING, TOKEN] the second URI is returned. An endpoint with a null type
     * throws, which getDynamicUrls turns into empty.
     */
    private Optional<String> getEndpointOfType(SseServiceType type, List<EndPointInfo> endPoints) {
        for(EndPointInfo endPoint : endPoints) {
            LOGGER.debug("End point type:\t" + endPoint.getType() + "\tEnd point url:\t" + endPoint.getUri() + "\n");
            if(endPoint.getType().equals(type.toString())) {
                LOGGER.debug("Received request for URL of type: " + type + " and returned :" + endPoint.getUri());
                return of(endPoint.getUri());
            }
        }
        return empty();
    }

    /**
     * Scans every service; services and apis with a null type are skipped, and the first ui api of
     * the first matching service wins.
     */
    private Optional<String> getSSEPortalUrl(List<Service> services) {
        for (Service service : services) {
            String type = service.getType();
            if (type != null && type.equals(SSE_SERVICES_PORTAL_TYPE)) {
                for (Api api : service.getApis()) {
                    String apiType = api.getType();
                    LOGGER.debug(
                            "The Api type:\t" + api.getType() + "\n url:\t" + api.getUrl() + "\n version: \t" + api.getVersion() + "\n subtype:\t" + api.getSubtype());
                    if (apiType != null && apiType.equals(UI_TYPE)) {
                        return Optional.of(api.getUrl());
                    }
                }
            }
        }
        return empty();
    }

    /**
     * A null body or an empty array both give empty; otherwise only element 0 is read.
     */
    private Optional<String> firstContextId(ContextCreationResponse[] contextListResponseObj) {
        if (contextListResponseObj == null || contextListResponseObj.length == 0) {
            return empty();
        }
        String contextId = contextListResponseObj[0].getId();
        logAtRightLevel(String.format("Existing context id: `%s`.", contextId));
        return of(contextId);
    }

    /**
     * Create and update responses carry their status exchange inside a status object, which is
     * unwrapped here before building the status.
     */
    private SseContextStatus contextStatusFrom(ContextCreationResponse response) {
        String id = response.getId();
        List<StatusInfo> statuses = response.getStatus().getExchange();
        return SseContextStatus.fromStatusInfo(id, statuses);
    }

    /**
     * Every call helper goes through this accessor rather than the field, so overriding it
     * replaces the client for all requests.
     */
    @VisibleForTesting
    ConnectorApi getConnectorApiInstance() {
        return this.connectorApi;
    }

    /**
     * Runs the request synchronously on the calling thread. Retrofit returns non-2xx responses
     * normally, so callers must check the code themselves; only an IOException becomes
     * ApplicationException, keeping it as the cause.
     */
    private <T> Response<T> executeCall(Call<T> call) {
        try {
            return call.execute();
        } catch (IOException appEx) {
            LOGGER.error("IOException while executing call");
            throw new ApplicationException(new MessageData("VAL.connectorIOError"), appEx);
        }
    }

    /**
     * A missing cache key or false logs at info and true logs at debug; any stored value must be a
     * Boolean for the cast to succeed.
     */
    private void logAtRightLevel(String message) {
        // Used for not duplicating empty log messages during LTP registration, which uses a lot of retries
        Object logAtDebugLevel = ngfwCache.getKey("isLtpRetriesHappening");
        if (null != logAtDebugLevel && (Boolean) logAtDebugLevel) {
            LOGGER.debug(message);
        } else {
            LOGGER.info(message);
        }
    }
}
