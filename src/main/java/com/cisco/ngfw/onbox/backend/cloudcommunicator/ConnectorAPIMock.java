/*
 * Mock of ConnectorAPI that builds canned response objects and passes them to Retrofit's
 * BehaviorDelegate, which turns each one into a Call that follows the delegate's simulated network
 * behavior. Two static fields, contextStatus and counter, are shared by every instance and carry
 * state between calls. createContext, getContext and updateContext reset that state to Init.
 * activateContext and deleteContext move the counter to a chosen point. Each contextStatus poll
 * then reads the counter and advances it, so the order of calls decides which status a test sees.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator;

import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextactivation.ContextActivationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus.ContextStatusResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus.StatusInfo;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.GenerateToken;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.GenerateTokenResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.sendmessage.Message;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services.ServiceResponse;

import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.mock.BehaviorDelegate;

/** Connector API Service mock class*/
public class ConnectorAPIMock implements ConnectorAPI {
    /**
     * Last status reported by contextStatus. It is static, so every instance shares it, and it
     * keeps its value until some method overwrites it.
     */
    private static String contextStatus;
    private final BehaviorDelegate<ConnectorAPI> behaviorDelegate;
    /**
     * Poll count that drives the status sequence. It is reset to 0 by create, get and update, set
     * to 8 by deleteContext, and set to 999 by a wrong activation token.
     */
    private static int counter = 0;
    /**
     * Id returned by createContext, and the only id for which contextStatus advances through its
     * sequence.
     */
    public static final String CONTEXT_ID = "1111-2222-3333-4444";
    /**
     * Token that activateContext compares against, ignoring case.
     */
    public static final String AUTH_TOKEN = "ABC1234EF089233";

    public ConnectorAPIMock(final BehaviorDelegate<ConnectorAPI> behaviorDelegate) {
        this.behaviorDelegate = behaviorDelegate;
    }

    @Override
    public Call<ContextCreationResponse> createContext(final ContextCreationRequest clientInfo) {
        ContextCreationResponse contextCreationResponse = new ContextCreationResponse();
        contextCreationResponse.setId(CONTEXT_ID);
        StatusInfo statusInfo = new StatusInfo();
        statusInfo.setType("registration");
        statusInfo.setDescription("Init");
        List<StatusInfo> statusInfoList = new LinkedList<>();
        statusInfoList.add(statusInfo);
        ContextStatusResponse contextStatusResponse = new ContextStatusResponse();
        contextStatusResponse.setExchange(statusInfoList);
        contextCreationResponse.setStatus(contextStatusResponse);
        contextStatus = "Init";
        counter = 0;
        // The delegate wraps the canned response in a Call that applies its configured delay and
        // failure behavior. The argument passed here only selects the interface method.
        return behaviorDelegate.<ContextCreationResponse>returningResponse(contextCreationResponse)
                .createContext(clientInfo);
    }

    @Override
    public Call<ContextCreationResponse> getContext(final String contextId) {
        ContextCreationResponse contextCreationResponse = new ContextCreationResponse();
        // Echoes the requested id but otherwise returns the same Init response as createContext.
        // It also resets the sequence, so polling restarts from Init.
        contextCreationResponse.setId(contextId);
        StatusInfo statusInfo = new StatusInfo();
        statusInfo.setType("registration");
        statusInfo.setDescription("Init");
        List<StatusInfo> statusInfoList = new LinkedList<>();
        statusInfoList.add(statusInfo);
        ContextStatusResponse contextStatusResponse = new ContextStatusResponse();
        contextStatusResponse.setExchange(statusInfoList);
        contextCreationResponse.setStatus(contextStatusResponse);
        contextStatus = "Init";
        counter = 0;
        return behaviorDelegate.<ContextCreationResponse>returningResponse(contextCreationResponse)
                .getContext(contextId);
    }

    @Override
    public Call<ContextCreationResponse> updateContext(final String contextId, final ContextCreationRequest clientInfo) {
        ContextCreationResponse contextCreationResponse = new ContextCreationResponse();
        // Same canned Init response and sequence reset as getContext. The request body has no
        // effect on the result.
        contextCreationResponse.setId(contextId);
        StatusInfo statusInfo = new StatusInfo();
        statusInfo.setType("registration");
        statusInfo.setDescription("Init");
        List<StatusInfo> statusInfoList = new LinkedList<>();
        statusInfoList.add(statusInfo);
        ContextStatusResponse contextStatusResponse = new ContextStatusResponse();
        contextStatusResponse.setExchange(statusInfoList);
        contextCreationResponse.setStatus(contextStatusResponse);
        contextStatus = "Init";
        counter = 0;
        return behaviorDelegate.<ContextCreationResponse>returningResponse(contextCreationResponse)
                .updateContext(contextId, clientInfo);
    }

    @Override
    public Call<ResponseBody> activateContext(final String contextId, final ContextActivationRequest tokenInfo) {
        // Empty JSON body with length 0 and a null source, so callers get only success and the
        // content type.
        ResponseBody activateContextResponseBody = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json");
            }

            @Override
            public long contentLength() {
                return 0;
            }

            @Override
            public BufferedSource source() {
                return null;
            }
        };
        // Any activation, valid or not, makes later polls at unmapped counters report Registering
        // until a mapped value is reached.
        contextStatus = "Registering";
        // Example: a mismatched token sets the counter to 999. The next poll reports UNREGISTERING
        // and moves the counter to 1000, which no branch matches, so every later poll repeats
        // UNREGISTERING.
        if (!tokenInfo.getToken().equalsIgnoreCase(AUTH_TOKEN)) {
            counter = 999;// Hack to control the status return
        }
        return behaviorDelegate.<ResponseBody>returningResponse(activateContextResponseBody)
                .activateContext(contextId, tokenInfo);
    }

    @Override
    public Call<ContextStatusResponse> contextStatus(final String contextId) {
        // Example after createContext: poll 1 (counter 0) gives Init. Counters 1 to 4 match no
        // branch and repeat the last status, for instance Registering after activation. Counter 5
        // gives REGISTERED, 7 ENROLLED, 11 UNREGISTERED and 13 NOT FOUND, which then repeats.
        if (contextId.equalsIgnoreCase(CONTEXT_ID)) {
            if (counter == 0) {
                contextStatus = "Init";
            } else if (counter == 5) {
                contextStatus = "REGISTERED";
            } else if (counter == 7) {
                contextStatus = "ENROLLED";
            } else if (counter == 11) {
                contextStatus = "UNREGISTERED";
            } else if (counter == 13) {
                contextStatus = "NOT FOUND";
            } else if (counter == 999) {
                contextStatus = "UNREGISTERING";
            }
            counter++;
        } else {
            // An unknown id reports FAILED without moving the counter. Because the status is
            // shared, later polls of CONTEXT_ID at unmapped counters also repeat FAILED.
            contextStatus = "FAILED";
        }

        StatusInfo statusInfo = new StatusInfo();
        // Status and description carry the same text, and the type field is left unset, unlike in
        // the creation responses.
        statusInfo.setStatus(contextStatus);
        statusInfo.setDescription(contextStatus);
        List<StatusInfo> exchangeList = new LinkedList<>();
        exchangeList.add(statusInfo);
        ContextStatusResponse contextStatusResponse = new ContextStatusResponse();
        contextStatusResponse.setExchange(exchangeList);

        return behaviorDelegate.<ContextStatusResponse>returningResponse(contextStatusResponse)
                .contextStatus(contextId);
    }

    @Override
    public Call<ResponseBody> deleteContext(final String contextId) {
        ResponseBody deleteContextResponseBody = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json");
            }

            @Override
            public long contentLength() {
                return 0;
            }

            @Override
            public BufferedSource source() {
                return null;
            }
        };

        contextStatus = "Unregistering";
        // Example: after a delete the counter is 8, so polls at 8 to 10 report Unregistering, the
        // poll at 11 gives UNREGISTERED and the one at 13 gives NOT FOUND.
        counter = 8;
        return behaviorDelegate.<ResponseBody>returningResponse(deleteContextResponseBody)
                .deleteContext(contextId);
    }

    @Override
    public Call<ContextCreationResponse[]> contextList() {
        // The list call succeeds with a null body rather than an empty array.
        ContextCreationResponse[] contextListResponse  = null;
        return behaviorDelegate.<ContextCreationResponse[]>returningResponse(contextListResponse)
                .contextList();
    }

    @Override
    public Call<ResponseBody> resetConnector() {
        // Succeeds through the delegate with a null body.
        return behaviorDelegate.<ResponseBody>returningResponse(null).resetConnector();
    }

    @Override
    public Call<ResponseBody> sendMessage(final String url, final Message message) {
        // Returns no Call and bypasses the delegate, so callers receive null. generateToken and
        // getServices below behave the same way.
        return null;
    }

    @Override
    public Call<GenerateTokenResponse> generateToken(final String url, final GenerateToken generateToken) {
        return null;
    }

    @Override
    public Call<ServiceResponse> getServices(final String url) {
        return null;
    }
}
