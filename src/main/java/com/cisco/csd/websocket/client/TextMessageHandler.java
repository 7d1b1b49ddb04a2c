/*
 * Receives text messages from a websocket endpoint, parses each into a RequestModel with Jackson,
 * checks its mandatory fields and hands valid requests to a small thread pool as RequestHandler
 * tasks. Parse and validation failures, and requests the pool refuses, are answered at once
 * through a ResponseWriter bound to the same endpoint. Workers answer through that writer too, so
 * replies may arrive in a different order from the requests. After cleanUp has shut the pool,
 * later submissions are rejected and answered as suspended.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDConstants;
import com.cisco.csd.websocket.common.utils.CSDDao;
import com.cisco.csd.websocket.common.utils.JsonConverter;
import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.csd.websocket.common.utils.ResponseWriter;
import com.cisco.csd.websocket.model.CSDQueueRecord;
import com.cisco.csd.websocket.model.RequestModel;
import com.cisco.csd.websocket.model.ResponseModel;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TextMessageHandler {

	private TSFileNameRequestHandler tsFileNameRequestHandler;

	private JsonConverter jsonConverter;

	/**
	 * Static, so every instance shares one writer; each constructor call replaces it and rebinds
	 * it to its own endpoint, while tasks already submitted keep the writer they were given.
	 */
	private static ResponseWriter responseWriter;
	
	private RequestHandlerFactory reqHandlerFactory;

	private ObjectMapper objectMapper = new ObjectMapper();
	
	ThreadPoolExecutor threadPool;
	WebsocketClientEndpoint clientEndPoint;
	
	private static JvmShutDownHook jvmShutDownHook;

	public TextMessageHandler(WebsocketClientEndpoint clientEndPoint) {
		responseWriter = new ResponseWriter();
		tsFileNameRequestHandler = new TSFileNameRequestHandler();
		jsonConverter = JsonConverter.getInstance();
		reqHandlerFactory = new RequestHandlerFactory();
		this.clientEndPoint = clientEndPoint;
		responseWriter.setClientEndPoint(this.clientEndPoint);
		
		// The constant is the receiver of equals, so a null environment simply skips hook
		// registration.
		if (CSDConstants.NGFWEnvironment.FMC.equals(CSDExecutor.ngfwEnvironment)){
			LogUtil.info(TextMessageHandler.class,"Environment is FMC, registering the JVM Shutdown Hook");
			jvmShutDownHook = JvmShutDownHook.getJvmShutDownHook();
			Runtime.getRuntime().addShutdownHook(jvmShutDownHook);
		}		
		// Two worker threads plus a queue bounded at two means at most four requests are held at
		// once (two running, two waiting). A fifth submission is rejected rather than queued, and
		// handleRequest answers it as suspended. Idle workers end after a second, so a program that
		// has handed on its last request (TestExecutor) exits once that request is done.
		threadPool = new ThreadPoolExecutor(2,2,1,TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(2));
		threadPool.allowCoreThreadTimeOut(true);
	}

	public void handleMessage(String message) {
		LogUtil.info(TextMessageHandler.class,
				"A new text message received.Converting the text message into Java Object : " + message);

		RequestModel requestModel = null;

		try {
			// Parsing and validation run on the caller's thread; only the accepted request's work
			// moves to the pool.
			requestModel = objectMapper.readValue(message, RequestModel.class);

			// validate mandatory parameters
			String validationError = validateRequestModel(requestModel);
			if (validationError != null) {
				// The request id is echoed so the client can match the failure to its request;
				// status is left null.
				sendFailureMessage(validationError, requestModel.getRequestId(), null);
			}
			// Further processing of request
			else {
				handleRequest(requestModel);
			}

		} catch (JsonParseException e) {
			LogUtil.error(TextMessageHandler.class, e.getMessage(), e);
			// Only the first line of the Jackson message is sent, with the package prefix masked:
			// "Unrecognized field (class com.cisco.csd.websocket.model.RequestModel)" becomes
			// "Unrecognized field (class $.model.RequestModel)". No request id is known because
			// parsing failed.
			sendFailureMessage(e.getMessage().split("\\n")[0].replace("com.cisco.csd.websocket", "$"),
					null, null);
		} catch (JsonMappingException e) {
			// JsonParseException and JsonMappingException both extend IOException, so they must be
			// caught before the general IOException clause or the code would not compile.
			LogUtil.error(TextMessageHandler.class, e.getMessage(), e);
			sendFailureMessage(e.getMessage().split("\\n")[0].replace("com.cisco.csd.websocket", "$"),
					null, null);
		} catch (IOException e) {
			// Any other read failure is only logged; the client gets no reply.
			LogUtil.error(TextMessageHandler.class, e.getMessage(), e);
		}
	}

	/**
	 * A null requestId or status is passed through unchanged into the JSON response.
	 */
	public void sendFailureMessage(String message, String requestId, ResponseModel.Status status) {
		ResponseModel respmodel = new ResponseModel();
		respmodel.setRequestId(requestId);
		respmodel.setFailureMessage(message);
		respmodel.setStatus(status);
		String jsonResponse = jsonConverter.getJsonResponse(respmodel);
		responseWriter.sendResponse(jsonResponse);
	}

	/**
	 * Validate mandatory parameters
	 * 
	 * @param requestModel
	 * 
	 * @return the error message, or null if the request is valid
	 */
	public String validateRequestModel(RequestModel requestModel) {
		LogUtil.info(TextMessageHandler.class, "In validateRequestModel method");
		// Only the first failing check adds text, so at most one message is returned. A request
		// carrying a taskId is checked for a non-empty taskId and an option; otherwise request,
		// type, options and manifest must all be present. Example: requestId "r1" with taskId ""
		// yields "TaskId is mandatory". An empty requestId passes, since only null is rejected.
		StringBuilder errorMessages = new StringBuilder();

		if (requestModel.getRequestId() == null) {
			errorMessages.append("Request Id is mandatory");
		} else if (requestModel.getTaskId() != null) {
			if (requestModel.getTaskId().isEmpty()) {
				errorMessages.append("TaskId is mandatory");
			} else if(requestModel.getOption() == null){
				errorMessages.append("Option is mandatory");
			}
		} else if (requestModel.getRequest() == null) {
			errorMessages.append("Request is mandatory");
		} else if (requestModel.getRequest().getType() == null) {
			errorMessages.append("type is mandatory");
		} else if (requestModel.getRequest().getOptions() == null) {
			errorMessages.append("Options is mandatory");
		} else if(requestModel.getRequest().getOptions().getManifest() == null){
			errorMessages.append("Manifest is mandatory");
		}

		// The builder is never null here; an empty builder means every check passed.
		if (errorMessages == null || errorMessages.toString().equals("")) {
			return null;
		}
		return errorMessages.toString();
	}
	
	private void handleRequest(RequestModel requestModel) {
		// A fresh handler per request, so no request state is shared between pool tasks beyond the
		// writer and endpoint.
		RequestHandler reqHandler = new RequestHandler();
		reqHandler.setRequestModel(requestModel);
		reqHandler.setResponseWriter(responseWriter);
		reqHandler.setClientEndPoint(clientEndPoint);
		try {
			// Exceptions thrown inside the task are captured in the returned Future, which is not
			// kept, so they never reach this method.
			threadPool.submit(reqHandler);
			LogUtil.info(TextMessageHandler.class, "Added a new request to the thread pool successfully");
		} catch (RejectedExecutionException re) {			
			// Rejection happens when both workers are busy and the two queue slots are full, or
			// after cleanUp has shut the pool down.
			handleRejectedExecutionOfTask(re,requestModel);
		}
	}

	/**
	 * The suspended reply carries the request id and taskId (null for a request sent without one)
	 * and no failure message.
	 */
	public void handleRejectedExecutionOfTask(RejectedExecutionException re,RequestModel requestModel) {
		ResponseModel responseModel = new ResponseModel();
		responseModel.setRequestId(requestModel.getRequestId());
		String taskId = requestModel.getTaskId();
		responseModel.setTaskId(taskId);
		responseModel.setStatus(ResponseModel.Status.SUSPENDED);
		String jsonResponse = jsonConverter.getJsonResponse(responseModel);
		LogUtil.info(TextMessageHandler.class,"Task is rejected as the executor cannot accept new task. Sending response, as taskId:"+taskId+"is suspended.",re);
		responseWriter.sendResponse(jsonResponse);
	}
	
	private boolean isValidRequest(List<CSDQueueRecord> csdRecordsList){
		if(csdRecordsList != null && !csdRecordsList.isEmpty()){
			if(csdRecordsList.size() == 2){
				LogUtil.info(TextMessageHandler.class, "Already a request running, cannot process the request further");
				return false;
			}
			else if(csdRecordsList.size() == 1 && "new".equalsIgnoreCase(csdRecordsList.get(0).getType()) && csdRecordsList.get(0).getStatusCode() > -2 && csdRecordsList.get(0).getStatusCode() < 8){
				LogUtil.info(TextMessageHandler.class, "First time the request came to system but immediately 2nd request also came");
				return false;
			}
		}
		return true;
	}
	
	private boolean checkIfRequestIsValid(RequestModel requestModel){
		Connection dbConnection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try{
			List<CSDQueueRecord> csdQueueRecordList = new ArrayList<CSDQueueRecord>();
			CSDQueueRecord csdQueueRecord = null;
			dbConnection = CSDDao.getConnection();
			statement = dbConnection.prepareStatement(
					"select * from csd_queue");
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				csdQueueRecord = new CSDQueueRecord();
				csdQueueRecord.setType(resultSet.getString(1));
				csdQueueRecord.setAqId(resultSet.getString(2));
				csdQueueRecord.setStatusCode(resultSet.getInt(3));
				csdQueueRecordList.add(csdQueueRecord);
			}
			if(csdQueueRecordList.size()==1){
				csdQueueRecord = csdQueueRecordList.get(0);
				if("old".equalsIgnoreCase(csdQueueRecord.getType()) && requestModel.getTaskId().equalsIgnoreCase(csdQueueRecord.getAqId())){
					return true;
				}
				else{
					return false;
				}
				
			}
			return false;
		}catch(SQLException e){
			LogUtil.error(TextMessageHandler.class, "Cannot get data from DB", e);
			return false;
		}finally{
			try{
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}		
				CSDDao.disconnect(dbConnection);
			}catch(SQLException e){
				LogUtil.error(TextMessageHandler.class, "error while closing result set and statemement : " + e.getMessage(), e);
			}
			LogUtil.info(TextMessageHandler.class, "closed the resultset,statement and connection from DB");
		}
	}
	
	public void cleanUp(){
		LogUtil.info(TextMessageHandler.class, "Clean-up of executor and DB.");
		// Running tasks are interrupted and queued ones are dropped without any reply being sent
		// for them; the executor cannot be restarted afterwards.
		threadPool.shutdownNow();
		CleanUpUtility.cleanUnstableData();
	}
}
