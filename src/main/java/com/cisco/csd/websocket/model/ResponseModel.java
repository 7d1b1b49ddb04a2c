/*
 * Plain bean of four fields with getters and setters and no logic, so any mix of status and
 * failureMessage can be set and none is checked against the others.
 */
package com.cisco.csd.websocket.model;

/**
 * Reply sent to CDX as JSON; fields left null are not written.
 */
public class ResponseModel {

	/**
	 * State of a task as reported to CDX.
	 */
	public enum Status {
		/**
		 * Nothing here moves a task from one of these states to another; callers set status
		 * directly.
		 */
		WAITING, RUNNING, RETRYING, SUSPENDED, STOPPED, GENERATION_FAILED, SENDING, SEND_FAILED, SUCCESS
	}

	private String requestId;
	private String taskId;
	private Status status;
	private String failureMessage;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}
}
