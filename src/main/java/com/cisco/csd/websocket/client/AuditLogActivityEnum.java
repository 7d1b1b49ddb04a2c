/*
 * Activity kinds recorded in the audit log. Each constant carries a fixed integer code, 0 to 7,
 * which AuditLogHandler passes to its script as "--actCode".
 */
package com.cisco.csd.websocket.client;

public enum AuditLogActivityEnum {

	TROUBLESHOOT_FILE_GENERATION(0),
	FILE_GENERATION_STATUS_CHECK(1), 
	FILE_GENERATED(2),
	FILE_UPLOADED(3),
	TASK_INSERTED_IN_ACTION_QUEUE(4),
	FILE_UPLOAD_FAILED(5),
	FILE_GENERATION_FAILED(6),
	FILE_RESEND(7);
	
	private int activityCode;
	
	AuditLogActivityEnum(int code){
		  this.activityCode = code;
	 }	
	
	public int getActivityCode() {
		return activityCode;
	}
}
