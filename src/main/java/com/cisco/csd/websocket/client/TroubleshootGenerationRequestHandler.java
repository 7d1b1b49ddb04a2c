/*
 * Runs one troubleshoot file generation at a time and uploads the result, coordinating through the
 * csd_queue table and an action queue. processRequest either resends an earlier file, when
 * setResendRequest(true) was called, or, under a JVM-wide lock, checks csd_queue, inserts a
 * placeholder 'new' row and hands off to handleTroubleshootGenerationRequest. That method creates
 * the action queue item, binds the placeholder row to the task id, polls the task until it ends,
 * and on success promotes the row to 'old', checks the file size and uploads the file. Each
 * database helper opens and closes its own connection through CSDDao. setResponseWriter must be
 * called before processRequest, since every reply and upload goes through that writer.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDDao;
import com.cisco.csd.websocket.common.utils.JsonConverter;
import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.csd.websocket.common.utils.ResponseWriter;
import com.cisco.csd.websocket.model.CSDQueueRecord;
import com.cisco.csd.websocket.model.RequestModel;
import com.cisco.csd.websocket.model.ResponseModel;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TroubleshootGenerationRequestHandler implements RequerstHandlerType {
	private RequestModel troubleshootRequestModal;
	private ActionQueueItemInsertHandler actionQueueItemInsertHandler;
	private TSFileNameRequestHandler tsFileNameRequestHandler;
	private WebsocketClientEndpoint clientEndPoint;
	private JsonConverter jsonConverter;
	private ResponseWriter responseWriter;
	private AuditLogHandler auditLogHandler;
	private ActionQueueItemStatusHandler actionQueueItemStatusHandler;
	/**
	 * Selects the resend path in processRequest; it stays false unless setResendRequest(true) is
	 * called before processRequest.
	 */
	private boolean isResendRequest = false;

	/**
	 * Builds new collaborators for each handler; the response writer and end point are supplied
	 * later through the setters.
	 */
	public TroubleshootGenerationRequestHandler(RequestModel troubleshootRequestModal) {
		this.troubleshootRequestModal = troubleshootRequestModal;
		actionQueueItemInsertHandler = new ActionQueueItemInsertHandler();
		tsFileNameRequestHandler = new TSFileNameRequestHandler();
		jsonConverter = JsonConverter.getInstance();
		auditLogHandler = new AuditLogHandler();
		actionQueueItemStatusHandler = new ActionQueueItemStatusHandler();
	}

	@Override
	public void setClientEndPoint(WebsocketClientEndpoint clientEndPoint) {
		this.clientEndPoint = clientEndPoint;
	}

	@Override
	public void setResponseWriter(ResponseWriter responseWriter) {
		this.responseWriter = responseWriter;
	}

	@Override
	public void setReqModel(RequestModel troubleshootRequestModal) {
		this.troubleshootRequestModal = troubleshootRequestModal;
	}

	/**
	 * Static, so it serializes the check-and-insert across every handler instance in the JVM; only
	 * that step is guarded, and the long generation and upload run outside it.
	 */
	static final Object lockObj = new Object();

	@Override
	public void processRequest() {
		
		// The resend path skips both the lock and the busy check; its own validity test in
		// checkIfRequestIsValid compares the request's task id with the 'old' row.
		if(isResendRequest){
			handleResendFileRequest();
			return;
		}
		
		synchronized (lockObj) {
			List<CSDQueueRecord> csdQueueRecordsList = fetchRecordFromCSDQueueTable();
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "Count of entry in csd_queue table = " + csdQueueRecordsList.size());
			if (!isValidRequest(csdQueueRecordsList)) {
				LogUtil.error(TroubleshootGenerationRequestHandler.class, "Identified as TS generation request");
				String message = "Cannot process TS Generation request as another request is running";
				LogUtil.error(TroubleshootGenerationRequestHandler.class, message);
				sendFailureMessage(message, troubleshootRequestModal.getRequestId(), null);
				return;
			}

			try {
				// Claims the slot with a placeholder row ('new', aq_id "dummy", state -2) that
				// handleTroubleshootGenerationRequest later binds to the real task id. Any
				// exception here, including the RuntimeException that updateCSDTable wraps around
				// an SQLException, is reported to the client as a busy system.
				updateCSDTable("INSERT", "new", -2, "dummy");
			} catch (Exception e) {
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "DB Insertion failed,already one TS process is running");
				String message = "Error. Cannot process TS Generation request as another request is running";
				LogUtil.info(TroubleshootGenerationRequestHandler.class, message, e);
				sendFailureMessage(message, troubleshootRequestModal.getRequestId(), null);
				return;
			}
		}
		// Runs after the lock is released, so later requests are not held on the lock while this
		// one polls; they contend only on the csd_queue row inserted above.
		auditLogHandler.notifyAuditLog(troubleshootRequestModal, AuditLogActivityEnum.TROUBLESHOOT_FILE_GENERATION.getActivityCode(), "");
		handleTroubleshootGenerationRequest(troubleshootRequestModal);

	}

	/**
	 * Assumes the placeholder row from processRequest exists, because the task id binding and the
	 * later swap, updates and removals all match rows by type and aq_id.
	 */
	public void handleTroubleshootGenerationRequest(RequestModel requestModel) {
		LogUtil.info(TroubleshootGenerationRequestHandler.class, "In handleTroubleshootGenerationRequest method");
		LogUtil.info(TroubleshootGenerationRequestHandler.class, "Received TS generation request.Request id=" + requestModel.getRequestId());
		// A null task id means no action queue item was created, and the final else branch removes
		// the placeholder row.
		String taskId = actionQueueItemInsertHandler.insertIntoActionQueue(requestModel);
		String jsonResponse;
		if (taskId != null) {
			ResponseModel responseModel = new ResponseModel();
			responseModel.setRequestId(requestModel.getRequestId());
			responseModel.setTaskId(taskId);
			jsonResponse = jsonConverter.getJsonResponse(responseModel);
			LogUtil.info(TroubleshootGenerationRequestHandler.class, jsonResponse);
			// The client receives the task id as soon as the item exists, before generation
			// finishes; the placeholder is then bound to that id with state -1 so that later steps
			// can address the row by aq_id.
			responseWriter.sendResponse(jsonResponse);
			updateCSDTable("UPDATE_DUMMY", "new", -1, taskId);
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "now start creating the file");
			int taskStatus = -1;
			// Polls every 30 seconds with no timeout until status 1, 4, 6 or -2 (service going
			// down); an interrupt is logged and the loop keeps going.
			while (true) {
				taskStatus = actionQueueItemStatusHandler.fetchActionQueueItemStatus(taskId);
				// Status 6 also ends the loop and falls into the else branch below, where the row
				// is removed without an extra audit entry.
				if (taskStatus == 1 || taskStatus == 4 || taskStatus == 6 || taskStatus == -2) {
					break;
				}
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "TaskId:" + taskId + " is still in progress in the action queue");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					LogUtil.error(TroubleshootGenerationRequestHandler.class, e.getMessage(), e);
				}
			}

			if (taskStatus == 1) {
				List<CSDQueueRecord> recordsFromCSDQueueTable = fetchRecordFromCSDQueueTable();
				// fetchRecordFromCSDQueueTable reads only the first row, so the size here is 0 or
				// 1. An empty result, such as one returned after a read failure, skips the
				// promotion to 'old'.
				if (recordsFromCSDQueueTable != null && recordsFromCSDQueueTable.size() == 1) {
					updateCSDTable("SWAP", "new", 0, taskId);
				}
				String fileName = tsFileNameRequestHandler.getTSFileName(requestModel);
				// Files larger than 4 GiB are not uploaded; see isTarSizeAllowedForTransfer for
				// the boundary.
				boolean isSizeAllowedToTransfer = isTarSizeAllowedForTransfer(fileName);
				if (!isSizeAllowedToTransfer) {
					String message = "The generated TS File size is more than 4 GB. This file will not be sent on the Websocket";
					LogUtil.error(TroubleshootGenerationRequestHandler.class, message);
					// Targets the 'old' row for this task, so state -3 lands on the row the swap
					// promoted. The row is kept, and the failure reply carries the task id.
					updateCSDTable("UPDATE", "old", -3, taskId);
					ResponseModel respmodel = new ResponseModel();
					respmodel.setRequestId(requestModel.getRequestId());
					respmodel.setFailureMessage(message);
					respmodel.setTaskId(taskId);
					jsonResponse = jsonConverter.getJsonResponse(respmodel);
					responseWriter.sendResponse(jsonResponse);
					return;
				}
				
				auditLogHandler.notifyAuditLog(requestModel, AuditLogActivityEnum.FILE_GENERATED.getActivityCode(), taskId);
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Now file upload for request id:" + requestModel.getRequestId() + " with file name:"  + fileName+ " started");
				try {
					// Writes state 7 before the upload and state 8 after the upload and its audit
					// entry; each UPDATE changes only a row whose type and aq_id both match.
					updateCSDTable("UPDATE", "new", 7, taskId);
					responseWriter.uploadFile(fileName);
					LogUtil.info(TroubleshootGenerationRequestHandler.class, "File upload for request id:" + requestModel.getRequestId() + " completed successfully");
				auditLogHandler.notifyAuditLog(requestModel, AuditLogActivityEnum.FILE_UPLOADED.getActivityCode(), taskId);
					updateCSDTable("UPDATE", "old", 8, taskId);
				} catch (Exception e) {
					LogUtil.info(TroubleshootGenerationRequestHandler.class, "File upload for request id:" + requestModel.getRequestId() + " failed", e);
					auditLogHandler.notifyAuditLog(requestModel, AuditLogActivityEnum.FILE_UPLOAD_FAILED.getActivityCode(), taskId);
					// Deletes the 'new' row for this task (REMOVE ignores the state argument) and
					// rethrows, so the failure leaves processRequest as an unchecked exception and
					// the completion log line below is skipped.
					updateCSDTable("REMOVE", "new", 9, taskId);
					throw new RuntimeException(e);
				}
			} else {
				if (taskStatus == 4) {
					LogUtil.error(TroubleshootGenerationRequestHandler.class, "File generation failed clearing the csd_queue table with status code:" + taskStatus);
					auditLogHandler.notifyAuditLog(requestModel, AuditLogActivityEnum.FILE_GENERATION_FAILED.getActivityCode(), taskId);
				} else if (taskStatus == -2) {
					LogUtil.error(TroubleshootGenerationRequestHandler.class,"CSD Service is going down..File generation skipped.. clearing the csd_queue table with status code:" + taskStatus);
				}
				// Reached for status 4, 6 or -2. Each of these deletes the 'new' row for this task
				// so that a later request can start; REMOVE ignores the 9.
				updateCSDTable("REMOVE", "new", 9, taskId);
			}
		} else {
			// Deletes the placeholder by its "dummy" aq_id; REMOVE ignores the -2.
			updateCSDTable("REMOVE", "new", -2, "dummy");
			sendFailureMessage("Cannot process TS Generation request as the action queue item was not created", requestModel.getRequestId(), null);
		}
		LogUtil.info(TroubleshootGenerationRequestHandler.class, "Completed TS generation request from the queue. Request id=" + requestModel.getRequestId());

	}

	/**
	 * Sends a failure reply without a task id. Callers pass a null status, except the resend
	 * upload failure, which passes SEND_FAILED.
	 */
	public void sendFailureMessage(String message, String requestId, ResponseModel.Status status) {
		ResponseModel respmodel = new ResponseModel();
		respmodel.setRequestId(requestId);
		respmodel.setFailureMessage(message);
		respmodel.setStatus(status);
		String jsonResponse = jsonConverter.getJsonResponse(respmodel);
		responseWriter.sendResponse(jsonResponse);
	}

	private boolean isTarSizeAllowedForTransfer(String fileName) {
		File file = new File(fileName);
		long length = file.length();
		// Converts bytes to GiB. A file of 4294967296 bytes gives exactly 4.0 and is allowed,
		// while one byte more exceeds 4 and is refused. File.length() returns 0 for a missing
		// file, so a missing file passes this check.
		double precisionLength = length / (1024.0 * 1024 * 1024);
		LogUtil.info(TroubleshootGenerationRequestHandler.class, "TS tar file size =" + length);
		if (precisionLength > 4) {
			return false;
		}
		return true;
	}

	/**
	 * Runs one csd_queue statement chosen by opType on its own connection; an opType that matches
	 * no case opens and closes a connection and changes nothing. INSERT binds all three values,
	 * UPDATE binds state, type and aq_id, REMOVE binds type and aq_id, SWAP binds only aq_id, and
	 * UPDATE_DUMMY binds only the new aq_id. SQL errors are rethrown as RuntimeException; errors
	 * while closing are only logged.
	 */
	private void updateCSDTable(String opType, String rowType, int state, String taskId) {
		PreparedStatement csdPrepareStatement = null;
		Connection dbConnection = null;
		try {
			dbConnection = CSDDao.getConnection();
			switch (opType) {

			case "INSERT":
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Inserting data into CSD table with ADD case");
				String addQuery = "insert into csd_queue (type, aq_id, state) values (?, ?, ?)";
				csdPrepareStatement = dbConnection.prepareStatement(addQuery);
				csdPrepareStatement.setString(1, rowType);
				csdPrepareStatement.setString(2, taskId);
				csdPrepareStatement.setInt(3, state);
				csdPrepareStatement.execute();
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Data inserted into CSD table with ADD case ...... " + taskId);
				break;

			case "REMOVE":
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Removing data into CSD table with REMOVE case with type:" + rowType);
				String removeQuery = "delete from csd_queue where type = ? and aq_id = ?";
				csdPrepareStatement = dbConnection.prepareStatement(removeQuery);
				csdPrepareStatement.setString(1, rowType);
				csdPrepareStatement.setString(2, taskId);
				csdPrepareStatement.execute();
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Data removed from CSD table with REMOVE case");
				break;

			case "SWAP":
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Swapping data into CSD table with SWAP case");
				// Drops every 'old' row, that is, the row left by the previous finished task,
				// before this task's row is promoted.
				String swapQuery = "delete from csd_queue where type='old'";
				// first delete old aq_id
				csdPrepareStatement = dbConnection.prepareStatement(swapQuery);
				csdPrepareStatement.execute();
				swapQuery = "update csd_queue set type='old' where type='new' and aq_id=?";
				// Closed here because the variable is reassigned; the finally block closes only
				// the second statement.
				csdPrepareStatement.close();
				// promote new record to old
				csdPrepareStatement = dbConnection.prepareStatement(swapQuery);
				csdPrepareStatement.setString(1, taskId);
				csdPrepareStatement.execute();
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Swapped data into CSD table with SWAP case");
				break;

			case "UPDATE":
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Updating the data into CSD table with UPDATE case");
				String updateQuery = "update csd_queue set state = ? where type= ? and aq_id = ?";
				csdPrepareStatement = dbConnection.prepareStatement(updateQuery);
				csdPrepareStatement.setInt(1, state);
				csdPrepareStatement.setString(2, rowType);
				csdPrepareStatement.setString(3, taskId);
				csdPrepareStatement.execute();
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Updated the data into CSD table with UPDATE case");
				break;
				
			case "UPDATE_DUMMY":
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Updating the data into CSD table with UPDATE case");
				// Finds the placeholder by aq_id "dummy" and state -2; the SQL sets state to -1
				// itself and does not use the state argument.
				String dummyUpdateQuery = "update csd_queue set aq_id = ?, state=-1 where aq_id = 'dummy' and state=-2";
				csdPrepareStatement = dbConnection.prepareStatement(dummyUpdateQuery);
				csdPrepareStatement.setString(1, taskId);
				csdPrepareStatement.execute();
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Updated the data into CSD table with UPDATE case");
				break;

			}

		} catch (SQLException e) {
			LogUtil.error(TroubleshootGenerationRequestHandler.class, e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "Closing csdPrepareStatement");
			try {
				if (csdPrepareStatement != null) {
					csdPrepareStatement.close();
				}
				CSDDao.disconnect(dbConnection);
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "closed the statement and connection from DB");
			} catch (Exception e) {
				LogUtil.error(TroubleshootGenerationRequestHandler.class, "Error while closing csdPrepareStatement " + e.getMessage(), e);
			}

		}

	}

	/**
	 * Reads columns by position (1 type, 2 aq_id, 3 state) but takes only the first row, so the
	 * list holds zero or one entry. A failed query returns an empty list after the finally block
	 * closes the resources, and isValidRequest accepts an empty list.
	 */
	public  List<CSDQueueRecord> fetchRecordFromCSDQueueTable() {
		List<CSDQueueRecord> csdQueueRecordList = new ArrayList<CSDQueueRecord>();
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		Connection dbConnection = null;
		try {
			resultSet = null;
			statement = null;
			
			dbConnection = CSDDao.getConnection();
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "Connecting to sfsnort DB and fetching csd_queue records");
			statement = dbConnection.prepareStatement("select * from csd_queue");
			resultSet = statement.executeQuery();
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "Fetched record type is:");
			if (resultSet.next()) {
				CSDQueueRecord csdQueueRecord = new CSDQueueRecord();
				csdQueueRecord.setType(resultSet.getString(1));
				csdQueueRecord.setAqId(resultSet.getString(2));
				csdQueueRecord.setStatusCode(resultSet.getInt(3));
				csdQueueRecordList.add(csdQueueRecord);
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Fetched record type is:" + csdQueueRecord.getType());
			}
		} catch (SQLException e) {
			LogUtil.error(TroubleshootGenerationRequestHandler.class, "Cannot get data from sfsnort DB", e);
			return csdQueueRecordList;
		} finally {
			try {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				CSDDao.disconnect(dbConnection);
			} catch (SQLException e) {
				LogUtil.error(TroubleshootGenerationRequestHandler.class, "error while closing result set and statemement : " + e.getMessage(), e);
			}
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "closed the resultset,statement and connection from DB");

		}
		return csdQueueRecordList;

	}

	/**
	 * Rejects two records, or a single 'new' record whose state runs from -1 to 7, for example -1
	 * once the task id is bound or 7 during upload. A null or empty list, an 'old' row, or a 'new'
	 * row at state -2 or 8 and above is accepted.
	 */
	private boolean isValidRequest(List<CSDQueueRecord> csdRecordsList) {
		if (csdRecordsList != null && !csdRecordsList.isEmpty()) {
			if (csdRecordsList.size() == 2) {
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Already a request running, cannot process the request further");
				return false;
			} else if (csdRecordsList.size() == 1 && "new".equalsIgnoreCase(csdRecordsList.get(0).getType())
					&& csdRecordsList.get(0).getStatusCode() > -2 && csdRecordsList.get(0).getStatusCode() < 8) {
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "First time the request came to system but immediately 2nd request also came");
				return false;
			}
		}
		return true;
	}
	
	public void setResendRequest(boolean isResendRequest) {
		this.isResendRequest = isResendRequest;
	}

	/**
	 * Writes the resend audit entry before validation, so rejected resends are also audited. No
	 * csd_queue row changes on this path; a failed upload only sends a SEND_FAILED reply.
	 */
	private void handleResendFileRequest(){
		auditLogHandler.notifyAuditLog(troubleshootRequestModal, AuditLogActivityEnum.FILE_RESEND.getActivityCode(), troubleshootRequestModal.getTaskId());
		
		if (!checkIfRequestIsValid(troubleshootRequestModal)) {
			String failureMessage = "Cannot resend file as request is not valid";
			LogUtil.error(TroubleshootGenerationRequestHandler.class, failureMessage);
			sendFailureMessage(failureMessage, troubleshootRequestModal.getRequestId(), null);
		} else {
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "Resending file");
			String fileName = tsFileNameRequestHandler.getTSFileName(troubleshootRequestModal);
			try{
				responseWriter.uploadFile(fileName);
				LogUtil.info(TroubleshootGenerationRequestHandler.class, "Resending file successful");
					// This lookup only decides whether the extra log line below is written.
					WebsocketClientEndpoint clientEndPointTemp = responseWriter.getClientEndPoint();
					if (clientEndPointTemp == null)
						LogUtil.info(TroubleshootGenerationRequestHandler.class, "The outcome of response is :Resending file successful");
			}catch(Exception e){
				String failureMessage = "File transmission failed";
				LogUtil.error(TroubleshootGenerationRequestHandler.class, failureMessage, e);
				sendFailureMessage(failureMessage, troubleshootRequestModal.getRequestId(), ResponseModel.Status.SEND_FAILED);
			}
		}
	}
	
	
	/**
	 * Valid only when csd_queue holds exactly one row, typed 'old' ignoring case, whose aq_id
	 * equals the request's task id ignoring case. Unlike fetchRecordFromCSDQueueTable, it reads
	 * all rows, so two rows fail the check; an SQL error also yields false.
	 */
	private boolean checkIfRequestIsValid(RequestModel requestModel) {
		Connection dbConnection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try {
			List<CSDQueueRecord> csdQueueRecordList = new ArrayList<CSDQueueRecord>();
			dbConnection = CSDDao.getConnection();
			statement = dbConnection.prepareStatement("select * from csd_queue");
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				CSDQueueRecord csdQueueRecord = new CSDQueueRecord();
				csdQueueRecord.setType(resultSet.getString(1));
				csdQueueRecord.setAqId(resultSet.getString(2));
				csdQueueRecord.setStatusCode(resultSet.getInt(3));
				csdQueueRecordList.add(csdQueueRecord);
			}
			
			if (csdQueueRecordList.size() == 1) {
				CSDQueueRecord csdQueueRecord = csdQueueRecordList.get(0);
				if ("old".equalsIgnoreCase(csdQueueRecord.getType())
						&& requestModel.getTaskId().equalsIgnoreCase(csdQueueRecord.getAqId())) {
					return true;
				}
			}
			
		} catch (SQLException e) {
			LogUtil.error(TroubleshootGenerationRequestHandler.class, "Cannot get data from DB", e);
			return false;
		} finally {
			try {
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
				CSDDao.disconnect(dbConnection);
			} catch (SQLException e) {
				LogUtil.error(TroubleshootGenerationRequestHandler.class, "error while closing result set and statemement : " + e.getMessage(), e);
			}
			LogUtil.info(TroubleshootGenerationRequestHandler.class, "closed the resultset,statement and connection from DB");

		}
		return false;
	}
	
}
