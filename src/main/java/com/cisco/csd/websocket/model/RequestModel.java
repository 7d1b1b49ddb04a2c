/*
 * Plain bean for one request: every field starts null and changes only through its setter, so a
 * generation request leaves taskId and option null and a status or resend request leaves request
 * null.
 */
package com.cisco.csd.websocket.model;

/**
 * Request received from CDX as JSON. A troubleshoot generation request carries requestId and
 * request; a status check or resend request carries requestId, taskId and option.
 */
public class RequestModel {

	/**
	 * What to do with the task named by taskId.
	 */
	public enum Option {
		CHECK, SENDFILE
	}

	/**
	 * The troubleshoot request itself: its type and the options of the file to generate.
	 */
	public static class Request {

		public enum Type {
			TROUBLESHOOT
		}

		private Type type;
		private Options options;

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public Options getOptions() {
			return options;
		}

		public void setOptions(Options options) {
			this.options = options;
		}
	}

	private String requestId;
	private String taskId;
	/**
	 * Null unless the request names a task; CHECK and SENDFILE are the only values it can take.
	 */
	private Option option;
	private Request request;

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

	public Option getOption() {
		return option;
	}

	public void setOption(Option option) {
		this.option = option;
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}
}
