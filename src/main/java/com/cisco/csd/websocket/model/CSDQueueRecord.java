package com.cisco.csd.websocket.model;

/**
 * Mutable bean holding a type, an aqId and an integer status code; statusCode is 0 until it is
 * set.
 */
public class CSDQueueRecord{
	String type;
	String aqId;
	int statusCode;
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getAqId() {
		return aqId;
	}
	
	public void setAqId(String aqId) {
		this.aqId = aqId;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
