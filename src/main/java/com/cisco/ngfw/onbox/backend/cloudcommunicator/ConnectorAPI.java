/*
 * Declares the connector's REST endpoints for Retrofit, which builds an implementation whose
 * methods each return an unexecuted Call that the caller must run. Relative paths such as
 * contexts/ resolve against the builder's base URL. The three methods taking a @Url argument send
 * their request to the address passed in instead. Bodies are converted by whatever converter that
 * builder registers.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator;

import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextactivation.ContextActivationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus.ContextStatusResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.GenerateToken;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.GenerateTokenResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.sendmessage.Message;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services.ServiceResponse;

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

public interface ConnectorAPI {

    /**
     * Retrofit requires the base URL to end in a slash, and this relative path, with its own
     * trailing slash, is appended after it.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("contexts/")
    Call<ContextCreationResponse> createContext(@Body ContextCreationRequest clientInfo);

    /**
     * contextId is substituted into the path segment, and the reply is parsed into the same model
     * that creation returns.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @PUT("contexts/{contextId}")
    Call<ContextCreationResponse> updateContext(@Path("contextId") String contextId,
								@Body ContextCreationRequest clientInfo);

    /**
     * The reply stays an unconverted ResponseBody, and no Accept header is sent.
     */
    @Headers({"Content-Type: application/json"})
    @POST("contexts/{contextId}/activations")
    Call<ResponseBody> activateContext(@Path("contextId") String contextId,
									   @Body ContextActivationRequest info);
    
    @Headers({"Accept: application/json"})
    @GET("contexts/{contextId}/status")
    Call<ContextStatusResponse> contextStatus(@Path("contextId") String contextId);
    
    @Headers({"Accept: application/json"})
    @GET("contexts/{contextId}")
    Call<ContextCreationResponse> getContext(@Path("contextId") String contextId);
    
    /**
     * There are no headers, because the request has no body and the reply is left as a raw
     * ResponseBody.
     */
    @DELETE("contexts/{contextId}")
    Call<ResponseBody> deleteContext(@Path("contextId") String contextId);
    
    /**
     * The reply is a JSON array mapped to a Java array of context models.
     */
    @Headers({"Accept: application/json"})
    @GET("contexts")
    Call<ContextCreationResponse[]> contextList();
    
    /**
     * The query string is part of the fixed relative path, so every call posts type=reset with no
     * request body.
     */
    @POST("action?type=reset")
    Call<ResponseBody> resetConnector();

    @POST
    @Headers({"Content-Type: application/json"})
    Call<ResponseBody> sendMessage(@Url String url, @Body Message sendMessageRequest);

    @POST
    @Headers({"Content-Type: application/json"})
    Call<GenerateTokenResponse> generateToken(@Url String url, @Body GenerateToken generateTokenRequest);
    
    /**
     * A Content-Type header is sent even though this GET carries no body.
     */
    @GET
    @Headers({"Content-Type: application/json"})
    Call<ServiceResponse> getServices(@Url String url);
    
    
}
