/*
 * Answers a status-check request for a troubleshoot task. It writes an audit entry, looks up the
 * task's action queue status, maps that status to a response status and sends the result as JSON
 * through the response writer. When the queue status is 1, a second lookup in the csd_queue table
 * tells sending, sent and send-failed apart. A null task id, or a queue status of -1, ends in
 * GENERATION_FAILED. The response writer must be set before processRequest, because
 * handleStatusCheckRequest writes to it directly.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDDao;
import com.cisco.csd.websocket.common.utils.JsonConverter;
import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.csd.websocket.common.utils.ResponseWriter;
import com.cisco.csd.websocket.model.CSDQueueRecord;
import com.cisco.csd.websocket.model.RequestModel;
import com.cisco.csd.websocket.model.ResponseModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for processing the status for the TroubleShooting
 * file requests.
 * 
 * <p>User CDX will send the request to the NGFW to check the current status of the files</p>
 * 
 *
 */
public class StatusCheckRequestHandler implements RequerstHandlerType {

	private RequestModel requestModel;
	private ResponseWriter responseWriter;
	private JsonConverter jsonConverter;
	private AuditLogHandler auditLogHandler;
	/**
	 * Returns the numeric action queue status for a task id; its values drive the switch in
	 * getAQStatusOfTask.
	 */
	private ActionQueueItemStatusHandler actionQueueItemStatusHandler;

	public StatusCheckRequestHandler(RequestModel statusCheckRequestModal) {
		this.requestModel = statusCheckRequestModal;
		this.actionQueueItemStatusHandler = new ActionQueueItemStatusHandler();
		this.jsonConverter = JsonConverter.getInstance();
		this.auditLogHandler = new AuditLogHandler();
	}

	@Override
	public void setResponseWriter(ResponseWriter responseWriter) {
		this.responseWriter = responseWriter;
	}

	@Override
	public void setReqModel(RequestModel statusCheckRequestModal) {
		this.requestModel = statusCheckRequestModal;
	}
	

	/**
	 * This handler keeps no endpoint; it replies only through the response writer.
	 */
	@Override
	public void setClientEndPoint(WebsocketClientEndpoint clientEndPoint) {
		
	}
	@Override 
	public void processRequest() {
		LogUtil.info(StatusCheckRequestHandler.class,
				"Identified as status check request");
		// The audit entry is written before the status lookup, so it is recorded even when the
		// lookup finds nothing.
		auditLogHandler.notifyAuditLog(requestModel,
				AuditLogActivityEnum.FILE_GENERATION_STATUS_CHECK.getActivityCode(), requestModel.getTaskId());
		handleStatusCheckRequest(requestModel);
	}

	/**
	 * Processes the status check request
	 * User CDX can send this request to NGFW periodically to check for the
	 * status of file generation/sending file to CDX
	 * 
	 * @param requestModel
	 *            RequestModel object of the status check request
	 */
	public void handleStatusCheckRequest(RequestModel requestModel) {
		ResponseModel.Status currentStatus;
		LogUtil.info(StatusCheckRequestHandler.class, "Status Check Request is being processed");
		String taskId = requestModel.getTaskId();
		ResponseModel responseModel = new ResponseModel();
		responseModel.setRequestId(requestModel.getRequestId());
		responseModel.setTaskId(taskId);
		currentStatus = getAQStatusOfTask(requestModel);
		// Only a failed generation carries a failure message; every other status is sent without
		// one.
		if (ResponseModel.Status.GENERATION_FAILED.equals(currentStatus)) {
			responseModel.setStatus(ResponseModel.Status.GENERATION_FAILED);
			responseModel.setFailureMessage("Troubleshoot file Generation failed");
		} else {
			LogUtil.info(StatusCheckRequestHandler.class, "");
			responseModel.setStatus(currentStatus);
		}
		String jsonResponse = jsonConverter.getJsonResponse(responseModel);
		responseWriter.sendResponse(jsonResponse);
		LogUtil.info(StatusCheckRequestHandler.class, "Status Check Request is completed");
	}

	/**
	 * Gets the current status of task associated with requestModel
	 * 
	 * @param requestModel
	 *            request model
	 * 
	 * @return current status of task
	 */
	public ResponseModel.Status getAQStatusOfTask(RequestModel requestModel) {
		String taskId = requestModel.getTaskId();
		// Starts as GENERATION_FAILED, so a null task id, a -1 queue status, or a csd_queue code
		// that matches none of the branches below all yield that status.
		ResponseModel.Status currentStatus = ResponseModel.Status.GENERATION_FAILED;
		int taskStatus = -1;
		if (taskId != null) {
			taskStatus = actionQueueItemStatusHandler.fetchActionQueueItemStatus(taskId);
			LogUtil.info(StatusCheckRequestHandler.class,
					"Status check for request id=" + requestModel.getRequestId() + ",task id=" + requestModel.getTaskId()
							+ " with status =" + taskStatus + " is successful");
		} else {
			LogUtil.error(StatusCheckRequestHandler.class,
					"TaskId can not be null for status check request id =" + requestModel.getRequestId());
		}

		// -1 means no status was fetched, so the initial GENERATION_FAILED stands.
		if (taskStatus != -1) {
			switch (taskStatus) {
			case 0:
				currentStatus = ResponseModel.Status.WAITING;
				break;
			case 1:
				// Status 1 alone is refined from csd_queue. Codes 7 and 9 become SEND_FAILED, and
				// 8 becomes SUCCESS. A result of -1, meaning no matching row or a database error,
				// becomes SENDING.
				int statusCode = sendStatusFromCSDTable(requestModel);

				if (statusCode == 9) {
					currentStatus = ResponseModel.Status.SEND_FAILED;

				} else if (statusCode == 7) {
					currentStatus = ResponseModel.Status.SEND_FAILED;

				} else if (statusCode == 8) {
					currentStatus = ResponseModel.Status.SUCCESS;

				} else if (statusCode == -1) {
					currentStatus = ResponseModel.Status.SENDING;
				}

				break;
			case 2:
				currentStatus = ResponseModel.Status.RETRYING;
				break;
			case 3:
				currentStatus = ResponseModel.Status.RUNNING;
				break;
			case 4:
				currentStatus = ResponseModel.Status.GENERATION_FAILED;
				break;
			case 5:
				currentStatus = ResponseModel.Status.SUSPENDED;
				break;
			case 6:
				currentStatus = ResponseModel.Status.STOPPED;
				break;
			// Any status above 6, or below -1 such as -2, is reported as SUCCESS.
			default:
				currentStatus = ResponseModel.Status.SUCCESS;
				break;
			}
		}
		return currentStatus;
	}

	/**
	 * Reads the status code from csd_queue table for the task id of the request
	 * 
	 * @param requestModel
	 *            request model holding the task id
	 * @return status from csd_queue for the task id
	 */
	private int sendStatusFromCSDTable(RequestModel requestModel) {
		Connection dbConnection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			LogUtil.info(StatusCheckRequestHandler.class, "Checking status code from csd_queue ");
			// All rows are read, but a code is returned only when the table holds exactly one row,
			// of type old, whose aq id equals the task id ignoring case. For example, two rows, or
			// a single row of another type, give -1.
			List<CSDQueueRecord> csdQueueRecordList = new ArrayList<CSDQueueRecord>();
			dbConnection = CSDDao.getConnection();
			statement = dbConnection
					.prepareStatement("select * from csd_queue");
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
					LogUtil.info(StatusCheckRequestHandler.class,
							"Status code from csd_queue is " + csdQueueRecord.getStatusCode());
					return csdQueueRecord.getStatusCode();
				}
			}
			LogUtil.info(StatusCheckRequestHandler.class, "Status code from csd_queue is -1");
			return -1;
		} catch (SQLException e) {
			LogUtil.error(StatusCheckRequestHandler.class, "Cannot get data from DB", e);
			// A database error is folded into -1, which the caller reports as SENDING rather than
			// as a failure.
			return -1;
		} finally {
			// The result set and statement are closed, in reverse order of opening, before the
			// connection goes to CSDDao.disconnect.
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				CSDDao.disconnect(dbConnection);
			} catch (SQLException e) {
				LogUtil.error(StatusCheckRequestHandler.class,
						"error while closing result set and statemement : " + e.getMessage(), e);
			}
			LogUtil.info(StatusCheckRequestHandler.class, "closed the resultset,statement and connection from DB");

		}
	}
}
