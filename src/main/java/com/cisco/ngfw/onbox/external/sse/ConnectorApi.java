/*
 * Declares the connector's HTTP endpoints as a Retrofit interface. Each method returns an
 * unexecuted Call that the caller must run. Paths resolve against the Retrofit instance's base
 * URL, and the context endpoints fill {contextId} from their String argument. The context calls
 * create, update, activate, query, list and delete; the remaining calls send messages, generate
 * tokens, fetch services and read tenancy.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.external.sse.ConnectorModels.Communications.Message;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Requests.ContextActivationRequest;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Requests.ContextCreationRequest;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Responses.ContextCreationResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.Responses.ContextStatusResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ServicesModels.ServiceResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TenantModels.TenancyResponse;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TenantModels.TenancyResponseDeprecated;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TokenModels.GenerateToken;
import com.cisco.ngfw.onbox.external.sse.ConnectorModels.TokenModels.GenerateTokenResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

interface ConnectorApi {

    String CONTENT_TYPE_JSON = "Content-Type: application/json";
    String ACCEPT_TYPE_JSON = "Accept: application/json";
    String CONTEXT_ID_PATH_VARIABLE = "contextId";
    String CONTEXT_ID_PATH_VARIABLE_KEY = "{" + CONTEXT_ID_PATH_VARIABLE + "}";
    /**
     * Resolves to "contexts/{contextId}".
     */
    String CONTEXT_PATH = "contexts/" + CONTEXT_ID_PATH_VARIABLE_KEY;

    // Context

    @Headers({
            CONTENT_TYPE_JSON,
            ACCEPT_TYPE_JSON
    })
    @POST("contexts/")
    Call<ContextCreationResponse> createContext(@Body ContextCreationRequest contextCreationRequest);

    /**
     * PUT to the same per-context path, reusing the creation request and response models.
     */
    @Headers({
            CONTENT_TYPE_JSON,
            ACCEPT_TYPE_JSON
    })
    @PUT(CONTEXT_PATH)
    Call<ContextCreationResponse> updateContext(
            @Path(CONTEXT_ID_PATH_VARIABLE) String contextId,
            @Body ContextCreationRequest contextCreationRequest);

    /**
     * Returns the raw body rather than a parsed model, and sends no Accept header.
     */
    @Headers({
            CONTENT_TYPE_JSON
    })
    @POST("contexts/" + CONTEXT_ID_PATH_VARIABLE_KEY + "/activations")
    Call<ResponseBody> activateContext(
            @Path(CONTEXT_ID_PATH_VARIABLE) String contextId,
            @Body ContextActivationRequest contextActivationRequest);

    /**
     * Reads the state of one context; for example, contextId "abc" gives GET contexts/abc/status.
     */
    @Headers({
            ACCEPT_TYPE_JSON
    })
    @GET("contexts/" + CONTEXT_ID_PATH_VARIABLE_KEY + "/status")
    Call<ContextStatusResponse> contextStatus(@Path(CONTEXT_ID_PATH_VARIABLE) String contextId);

    @Headers({
            ACCEPT_TYPE_JSON
    })
    @GET("contexts/" + CONTEXT_ID_PATH_VARIABLE_KEY)
    Call<ContextCreationResponse> getContext(@Path(CONTEXT_ID_PATH_VARIABLE) String contextId);

    @DELETE("contexts/" + CONTEXT_ID_PATH_VARIABLE_KEY)
    Call<ResponseBody> deleteContext(@Path(CONTEXT_ID_PATH_VARIABLE) String contextId);

    /**
     * Lists every context as an array of the same model used by create and get.
     */
    @Headers({
            ACCEPT_TYPE_JSON
    })
    @GET("contexts")
    Call<ContextCreationResponse[]> contextList();

    // Communications
    @POST
    @Headers({
            // @Url takes the full target on each call instead of a fixed relative path. Retrofit
            // resolves it against the base URL, and an absolute URL replaces that base.
            CONTENT_TYPE_JSON
    })
    Call<ResponseBody> sendMessage(@Url String url, @Body Message message);

    // Token generation
    @POST
    @Headers({
            // As with sendMessage, the caller passes the token endpoint URL.
            CONTENT_TYPE_JSON
    })
    Call<GenerateTokenResponse> generateToken(@Url String url, @Body GenerateToken request);

    //Services API
    @GET
    @Headers({
        // Also addressed by a URL given on each call.
        CONTENT_TYPE_JSON
    })
    Call<ServiceResponse> getServices(@Url String url);

    //Tenancy
    @GET(CONTEXT_PATH + "/tenant")
    @Headers({
            // Reads tenancy at contexts/{contextId}/tenant into the current model.
            ACCEPT_TYPE_JSON
    })
    Call<TenancyResponse> getTenantInfo(@Path(CONTEXT_ID_PATH_VARIABLE) String contextId);

    /**
     * Same endpoint as getTenantInfo, read into the deprecated tenancy response model
     * for backward compatibility.
     */
    @GET(CONTEXT_PATH + "/tenant")
    @Headers({
            ACCEPT_TYPE_JSON
    })
    Call<TenancyResponseDeprecated> getTenantInfoDeprecated(@Path(CONTEXT_ID_PATH_VARIABLE) String contextId);

}
