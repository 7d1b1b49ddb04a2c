package com.cisco.ngfw.onbox.backend.cloudcommunicator;

import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextactivation.ContextActivationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationRequest;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.ContextCreationResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation.EndPointInfo;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus.ContextStatusResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus.StatusInfo;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.GenerateToken;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken.GenerateTokenResponse;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.sendmessage.Message;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services.Api;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services.Service;
import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services.ServiceResponse;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Class that interacts with the connector to call the API's
 */
@Component
public class ConnectorAPICommunicator {

	private static final String STATUS = "status";
	private static final String NOT_FOUND = "NOT FOUND";
	private static final String MESSAGING_TYPE = "urn:services:messaging";
	private static final String GENERATE_TOKEN_TYPE = "urn:services:token";
	private static final String SERVICES_TYPE = "services";
	private static final String UI_TYPE = "ui";
	private static final String SSE_SERVICES_PORTAL_TYPE = "sse-services-portal";
	/**
	 * ObjectMapper to synchronize and bridge between JSON objects and their POJO representation
	 */
	private static ObjectMapper objectMapper;

	/**
	 * This value represent the URL under which the connector is running.
	 */
    private static String connectorBaseUrl;

	@Value("${connector.responseCode.contextCreation}")
	private int contextCreationResponseCode;

    @Value("${connector.responseCode.statusOk}")
	private int contextResponseOk;

    @Value("${connector.responseCode.contextActivation}")
	private int contextActivationResponseCode;

    @Value("${connector.responseCode.contextStatus}")
	private int contextStatusResponseCode;

    @Value("${connector.responseCode.contextDeletion}")
	private int contextDeletionResponseCode;

    @Value("${connector.responseCode.contextList}")
	private int contextListResponseCode;
    
    @Value("${connector.reset.responseCode.internalServerError}")
	private int connectorResetServerErrorCode;
    
    @Value("${connector.reset.responseCode.BadRequest}")
	private int connectorResetBadRequestCode;
    
    @Value("${connector.responseCode.contextNotFound}")
	private int contextNotFoundResponseCode;
	    
    @Value("${connector.responseCode.messageSent}")
	private int sendMessageSuccessResponseCode;

	@Value("${connector.responseCode.generateToken}")
	private int generateTokenSuccessResponseCode;

	@Value("${connector.responseCode.contextConflict}")
	private int connectorActivationConflictResponseCode;


    private Logger logger = LoggerFactory.getLogger(ConnectorAPICommunicator.class);

    /**
     *  Setting the values for ObjectMapper instance
     */
    public ConnectorAPICommunicator() {
		logger.info("Creating the ConnectorAPIImpl construstor");
		// The mapper is static but is rebuilt on every construction, so the last instance built
		// sets it for all instances. Unknown JSON fields are ignored so that newer connector
		// payloads still deserialize.
		objectMapper = new ObjectMapper();
		objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
		objectMapper.configure(DeserializationFeature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
	}

    /**
     * Writes a static field, so the base URL is shared by every instance. It must be set before
     * any API call, because Retrofit's baseUrl rejects null.
     */
    public void setConnectorBaseUrl(final String connectorBaseUrl) {
        ConnectorAPICommunicator.connectorBaseUrl = connectorBaseUrl;
    }

    /**
     * This method creates the instance of ConnectorAPI
     *
     * @return the retrofit created instance of ConnectorAPI
     */
    public ConnectorAPI getConnectorApiInstance() {
        // A new Retrofit client is built on each call, so a changed base URL takes effect
        // immediately.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(connectorBaseUrl)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper)) // convertes JSON response to POJO's (Plain Old Java Objects)
				.build();

		ConnectorAPI connectorAPI = retrofit.create(ConnectorAPI.class);
		return connectorAPI;
	}

	/**
	 * This method passes the inputs in ContextCreationRequest POJO to connector and pass the output(ContextId)
	 * in a hashtable
	 *
	 * @param clientInfo ClientRegistrationInformation
	 * @return Hashtable having the output of create api in name/value pairs
	 */
	public Hashtable<String, String> createContext(final ContextCreationRequest clientInfo) {
		logger.info("Actual context creation has been initiated with retrofit");
		ConnectorAPI connectorAPI = getConnectorApiInstance();
		Hashtable<String, String> createContextResponseInfo = new Hashtable<String, String>();
		Call<ContextCreationResponse> createCall = connectorAPI.createContext(clientInfo);
		Response<ContextCreationResponse> createContextResponse = executeCall(createCall);

        // Success is checked against the configured status code only. Any other code, including
        // another 2xx, is reported as a failure.
        if (createContextResponse.code() == contextCreationResponseCode) {
            ContextCreationResponse createContextResponseObj = createContextResponse.body();
            // Only the first exchange entry's description is read. An empty exchange list throws
            // IndexOutOfBoundsException here.
            createContextResponseInfo.put("contextId", createContextResponseObj.getId());
            createContextResponseInfo.put("statusDescription",
                    createContextResponseObj.getStatus().getExchange().get(0).getDescription());
            logger.info("Context has been created with id = " + createContextResponseInfo.get("contextId"));
        } else {
            throw new ApplicationException(new MessageData("VAL.contextCreationFailed"));
        }
		return createContextResponseInfo;
	}

	/**
	 * This method is used get the ContextCreationResponse of a given contextId
	 * 
	 * @param contextId
	 * @return ContextCreationResponse of the passed Context Id
	 */
	public ContextCreationResponse getContext(final String contextId) {
		ConnectorAPI connectorAPI = getConnectorApiInstance();
		Call<ContextCreationResponse> contextCall = connectorAPI.getContext(contextId);
		Response<ContextCreationResponse> contextResponse = executeCall(contextCall);
		// A non-matching code returns null rather than throwing, so callers must check for null.
		if (contextResponse.code() == contextResponseOk){
	        return contextResponse.body();
	    }
        else {
    		logger.error("Could not get device registration context");	
        	return null;
        }
	}
	
	/**
	 * This method is used for updating the context with id passed
	 *
	 * @param contextId   ID of kind of uuid
	 * @param clientInfo  ClientRegistrationInformation
	 * @return Hashtable having the output of update api in name/value pairs
	 */
	public Hashtable<String, String> updateContext(final String contextId, final ContextCreationRequest clientInfo) {
		ConnectorAPI connectorAPI = getConnectorApiInstance();
		
		Hashtable<String, String> createContextResponseInfo = new Hashtable<String, String>();
		Call<ContextCreationResponse> updateCall = connectorAPI.updateContext(contextId, clientInfo);
		Response<ContextCreationResponse> updateContextResponse = executeCall(updateCall);

        if (updateContextResponse.code() == contextResponseOk) {
            ContextCreationResponse createContextResponseObj = updateContextResponse.body();
            createContextResponseInfo.put("contextId", createContextResponseObj.getId());
            createContextResponseInfo.put("statusDescription",
                    createContextResponseObj.getStatus().getExchange().get(0).getDescription());
            logger.info("Context has been updated with id = " + createContextResponseInfo.get("contextId"));
        }
        else {
            throw new ApplicationException(new MessageData("VAL.contextUpdateFailed"));
        }

		return createContextResponseInfo;
	}
	
	/**
	 * This method is used send a message to the cloud
	 * 
	 * @param contextId
	 * @param message
	 * @return whether the message was sent
	 */
	public Boolean sendMessage(final String contextId, final Message message) {
	    // The steps run in order: check that the context exists, look up the messaging URL, then
	    // post. Any failed step returns false instead of throwing. I/O errors on the final post
	    // still escape as ApplicationException through executeCall.
	    Boolean messageSent = false;
        Hashtable<String, String> contextStatus;
        try {
            contextStatus = contextServiceStatus(contextId);
        } catch(ApplicationException appEx) {
            logger.error("Unable to check enrollment status before trying to send a message to cisco cloud:" + appEx.getMessage());
            return false;
        }
	    
	    // The NOT FOUND marker is the value set by contextServiceStatus when the status call
	    // returns the not-found code.
	    if (contextStatus.get(STATUS).equals(NOT_FOUND)) {
	        logger.error("The connector context does not exist, cannot send message to the cloud");
	        return false;
	    }
	    
	    String messagingURL = getDynamicUrls(MESSAGING_TYPE);
	    if (null == messagingURL) {
	        logger.error("Unable to retrieve the messaging URL");
	        return false;
	    }
	    ConnectorAPI connectorAPI = getConnectorApiInstance();

        Call<ResponseBody> messageCall = connectorAPI.sendMessage(messagingURL, message);

        Response<ResponseBody> messageCallResponse = executeCall(messageCall);
		if (messageCallResponse.code() == sendMessageSuccessResponseCode) {
	        messageSent = true;
	        logger.info("The message that was sent was :\n" + message.getPayload());
	    } else {
	    	logger.error("The message was not sent to the cloud. The message was :\n" + 
	    			message.getPayload() + "\n and response codes was:\n " + messageCallResponse.code());
	    }
	    return messageSent;
	    
	}

	/**
	 * This method is used to send a token regeneration request to the cloud and return the new token if it's generated successfully.
	 * 
	 * @param contextId
	 * @param generateToken
	 * @return the generated token, or null if none was generated
	 */
	public String generateToken(final String contextId, final GenerateToken generateToken) throws NGFWApplicationException {
		Hashtable<String, String> contextStatus = null;
		Response<GenerateTokenResponse> generateTokenCallResponse = null;
		String token = null;
		try {
			contextStatus = contextServiceStatus(contextId);
		} catch(ApplicationException appEx) {
			logger.error("Unable to check enrollment status before requesting to generate tokens:" + appEx.getMessage());
			return null;
		}
	    
	    if (contextStatus.get(STATUS).equals(NOT_FOUND)) {
	        logger.error("The connector context does not exist, cannot generate token");
	        return null;
	    }
	    
	    String generateTokenURL = getDynamicUrls(GENERATE_TOKEN_TYPE);
	    if (null == generateTokenURL) {
	        logger.error("Unable to retrieve the generate token URL");
	        return null;
	    }
	    ConnectorAPI connectorAPI = getConnectorApiInstance();

	    Call<GenerateTokenResponse> generateTokenCall = connectorAPI.generateToken(generateTokenURL, generateToken);
		generateTokenCallResponse = executeCall(generateTokenCall);
		// Returns null on any code other than the configured success code, and also when the
		// context is missing or the URL is not found.
		if (generateTokenCallResponse.code() == generateTokenSuccessResponseCode) {
	        token = (generateTokenCallResponse.body()).getToken();
	    } else {
	    	logger.error("The token generation call failed with return code: " + generateTokenCallResponse.code());
	    }
	    return token;
	    
	}
	/**
	 * This method is used for activation of context for the input context id
	 *
	 * @param contextId                ID of context of uuid kind
	 * @param activateContextRequest   ActivationRequest Pojo used as input to activation api
	 * @return Activation done or not
	 */
	public Boolean activateContext(final String contextId, final ContextActivationRequest activateContextRequest) {
		logger.info("Context activation has been initiated with retrofit");
		ConnectorAPI connectorAPI = getConnectorApiInstance();

		Boolean activationRequestAccepted = false;
        Call<ResponseBody> activateCall = connectorAPI.activateContext(contextId, activateContextRequest);
		Response<ResponseBody> activateContextResponse = executeCall(activateCall);
		if(activateContextResponse.code() == contextActivationResponseCode) {
		    // Success activation
			activationRequestAccepted = true;
			logger.info("Context activation done for context id = " + contextId);
		}
		else if (activateContextResponse.code() == connectorActivationConflictResponseCode){
            // Conflict: activation already done for this device registration context
            activationRequestAccepted = true;
            logger.info("Context has been activated already." + activateContextResponse.message());
        }
        else {
            activationRequestAccepted = false;
            logger.error("Context activation failed message : " + activateContextResponse.message() + 
            		     " response code : " + activateContextResponse.code());
        }

		return activationRequestAccepted;
	}

	/**
	 * This method is for fetching the service status of the context for the input context id
	 * It gives whole JSON response but it is flatten to Hash table
	 *
	 * @param contextId  ID of context of uuid kind
	 * @return Hashtable having Context services status of the context_id passed
	 */
	public Hashtable<String, String> contextServiceStatus(final String contextId) {
		logger.info("Context status fetching has been initiated with retrofit");
		ConnectorAPI connectorAPI = getConnectorApiInstance();
		Hashtable<String, String> contextStatusResponseInfo = new Hashtable<String, String>();
		Call<ContextStatusResponse> contextServiceStatusCall = connectorAPI.contextStatus(contextId);
		Response<ContextStatusResponse> contextServiceStatusResponse = executeCall(contextServiceStatusCall);

		// Statuses are upper-cased, so callers compare against upper-case values such as NOT
		// FOUND. Codes other than OK and not-found throw.
		if (contextServiceStatusResponse.code() == contextStatusResponseCode) {
			ContextStatusResponse contextServiceStatusResponseObj = contextServiceStatusResponse.body();
			contextStatusResponseInfo.put("status", contextServiceStatusResponseObj.getExchange().get(0).getStatus().toUpperCase());
			contextStatusResponseInfo.put("statusDescription",
					contextServiceStatusResponseObj.getExchange().get(0).getDescription());
			logger.info("Status of context id (" + contextId + ") is "
					+ contextStatusResponseInfo.get("status"));
        } else if (contextServiceStatusResponse.code() == contextNotFoundResponseCode) {
			contextStatusResponseInfo.put("status", "NOT FOUND");
			contextStatusResponseInfo.put("statusDescription", "Context not found");

		} else {
			throw new ApplicationException(new MessageData("VAL.contextStatusFailed"));
		}

		return contextStatusResponseInfo;
	}

    /**
     * This method is for deleting context for the input context id
     *
     * @param contextId  ID of context with uuid kind
     * @return ContextID deleted or not
     */
    public Boolean deleteContext(final String contextId) {
        logger.info("Context deletion has been initiated with retrofit");
        ConnectorAPI connectorAPI = getConnectorApiInstance();
        Boolean contextDeletionAccepted = false;
        Call<ResponseBody> contextDeletionCall = connectorAPI.deleteContext(contextId);
        Response<ResponseBody> contextDeletionResponse = executeCall(contextDeletionCall);
        if (contextDeletionResponse.code() == contextDeletionResponseCode){
        	contextDeletionAccepted = true;
			logger.info("Deactivation done for context id " + contextId);
		} else if(contextDeletionResponse.code() == contextNotFoundResponseCode){
			contextDeletionAccepted = true;
			logger.info("Nothing to delete, there is no context with id " + contextId);
		} else {
			logger.error("Context deletion failed for context id " + contextId + 
					     " . Context deletion response code " + contextDeletionResponse.code());
       }
        return contextDeletionAccepted;
    }

    /**
     * This method is used for fetching the context list from the connector
     *
     * @return Id of the first context in the list, or null if there is none
     */
    public String contextList(){
        logger.info("Fetching context lists has been initiated with retrofit");
        ConnectorAPI connectorAPI = getConnectorApiInstance();
        String existingContextId = null;

        Call<ContextCreationResponse[]> contextListCall = connectorAPI.contextList();
        Response<ContextCreationResponse[]> contextListResponse = executeCall(contextListCall);
        if (contextListResponse.code() == contextListResponseCode) {
            ContextCreationResponse[] contextListResponseObj = contextListResponse.body();
            // If several contexts exist, only the first is used. An empty or null list returns
            // null without an error.
            if(contextListResponseObj != null && contextListResponseObj.length != 0){
                // Take the first context
                existingContextId = contextListResponseObj[0].getId();
                logger.info("Existing context id " + existingContextId);
            }
        }
        else {
            throw new ApplicationException(new MessageData("VAL.contextRetrieveFailed"));
        }
        return existingContextId;
    }    
    
    /**
     * Method to get the Security Services Exchange (SSE) Services portal URL.
     * 
     * Looks up the service of type "sse-services-portal" in the services response
     * and takes the URL of its api of type "ui".
     * 
     * @return String value of the SSE Services portal
     */
    public String getSSEServicesPortal() {
		logger.info("Trying to get the services portal UI");
		String servicesURL = getDynamicUrls(SERVICES_TYPE);
		if (null == servicesURL) {
			logger.info("servicesURL is null and servicesPortalURL cannot be populated");
			return null;
		}
		
		ConnectorAPI connectorAPI = getConnectorApiInstance();
		Call<ServiceResponse> servicesCall = connectorAPI.getServices(servicesURL);
		Response<ServiceResponse> servicesResponse = null;
		String servicesPortalURL = null;
		// This uses a direct execute rather than executeCall, so I/O failures and a null body are
		// logged and return null instead of throwing.
		try {
			servicesResponse = servicesCall.execute();
			ServiceResponse serviceResponse = servicesResponse.body();
			for (Service service : serviceResponse.getServices()) {
				String type = service.getType();
				if ((type != null) && (type.equals(SSE_SERVICES_PORTAL_TYPE))) {
					for (Api api : service.getApis()) {
						String apiType = api.getType();
						logger.debug("The Api type:\t" + api.getType() + "\n url:\t" + api.getUrl() + "\n version: \t" + api.getVersion() + "\n subtype:\t" + api.getSubtype());
						if ((apiType != null) && (apiType.equals(UI_TYPE))) {
							// There is no break, so if several ui entries exist, the last matching
							// one wins.
							servicesPortalURL = api.getUrl();
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception was thrown while trying to get service portal: " + e.getMessage());
		}
		
		return servicesPortalURL;
    }
    
    
    /**
     * Method to get the endpoint URL of the given type from the first context
     * returned by the connector's context list.
     * 
     * @param type the endpoint type to look up
     * @return the endpoint URL, or null if none was found
     */
    public synchronized String getDynamicUrls(final String type) {
        logger.info("Trying to update dynamic URLs");
        try {
            ContextCreationResponse contextCreationResponse = null;
    
            ConnectorAPI connectorAPI = getConnectorApiInstance();
            Call<ContextCreationResponse[]> contextListCall = connectorAPI.contextList();
            Response<ContextCreationResponse[]> contextListResponse;
            try {
            	contextListResponse = contextListCall.execute();
            } catch (IOException e) {
            	return null;
            }
            if (contextListResponse.code() == contextListResponseCode) {
                ContextCreationResponse[] contextListResponseObj = contextListResponse.body();
                if(contextListResponseObj != null && contextListResponseObj.length != 0){
                    contextCreationResponse = contextListResponseObj[0];
                }
            } else {
            	return null;
            }
    
            // When the list is empty, contextCreationResponse is still null here. The
            // NullPointerException that follows is caught below and produces a null result.
            List<EndPointInfo> endPoints = contextCreationResponse.getEndpoints();
            for (EndPointInfo endPoint:endPoints) {
                logger.debug("End point type:\t" + endPoint.getType() + "\tEnd point url:\t" + endPoint.getUri() + "\n");
                // Only the first endpoint whose type matches exactly is returned. An endpoint with
                // a null type throws, and that exception is caught below.
                if (endPoint.getType().equals(type)) {
                    logger.debug("Received request for URL of type: " + type + " and returned :" + endPoint.getUri());
                    return endPoint.getUri();
                }
            }
        } catch (Exception ex) {
            logger.error("getDynamicUrls is returning the below exception: " + ex.getMessage());
        }
        logger.debug("Received request for URL of type: " + type + " and connector did not return the url");
        return null;
    }
    
    /**
	 * This method sends a POST request to the reset action exposed by the Connector.
	 */
	public Boolean resetConnector() {
		logger.info("Retrofit has initiated connector reset process");
        
		ConnectorAPI connectorAPI = getConnectorApiInstance();
		Boolean connectorResetDone = false;
		Call<ResponseBody> connectorResetCall = connectorAPI.resetConnector();
		Response<ResponseBody> connectorResetResponse = null;
		try {
			// Synchronous call to initiate connector reset
			connectorResetResponse = connectorResetCall.execute();
			connectorResetDone = connectorResetResponse.isSuccessful();
		} catch (IOException appEx) {
			// An exception whose message starts with "unexpected end of stream"
			// is treated as a successful reset.
			if(appEx.getMessage().startsWith("unexpected end of stream")) {
				connectorResetDone = true;
			}
			else {
				throw new ApplicationException(new MessageData("VAL.connectorIOError"), appEx);
			}
		} finally {
            // The finally block runs after a normal return from execute. A 500 or 400 reply is
            // turned into an exception, and any other non-2xx code returns false.
            if (connectorResetResponse != null && ((connectorResetResponse.code() == connectorResetServerErrorCode) ||
            		(connectorResetResponse.code() == connectorResetBadRequestCode))) {
                throw new ApplicationException(new MessageData("VAL.connectorResetError"));
            }
		}
		return connectorResetDone;
	}

    /**
     * Execute the call and handle any IO exceptions
     * @param call the call to execute
     * @return the response of the call
     */
	private <T> Response<T> executeCall(Call<T> call) {
	    Response<T> response = null;

        // Converts IOException into an ApplicationException. HTTP error codes still come back as a
        // normal Response for the caller to check.
        try {
            response = call.execute();
        } catch (IOException appEx) {
	        logger.error("IOException while executing call");
            throw new ApplicationException(new MessageData("VAL.connectorIOError"), appEx);
        }

        return response;
    }
}
