package com.cisco.ngfw.messages;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * JSON status message reporting a CD initialization state and, once done, its status.
 */
public class CDInitializationStatus implements Serializable {

	private static final long serialVersionUID = 735877169936163951L;
	/**
	 * Uses log4j directly here, not LogUtil as in the other message types.
	 */
	private static final Logger logger = Logger.getLogger(CDInitializationStatus.class);
	
	public enum CD_INITIALIZATION_STATE {
		INIT,
		ACTIVE_INIT_STATE,
		STANDBY_INIT_STATE,
		CLUSTER_MASTER_INIT_STATE,
		CLUSTER_SLAVE_INIT_STATE
	}

	public enum CD_INITIALIZATION_STATUS {
		COMPLETED
	}
	
	public static final String CD_INITIALIZATION_STATUS_MESSAGE = "CD_INITIALIZATION_STATUS_MESSAGE";

	private CD_INITIALIZATION_STATE cdState;
	private CD_INITIALIZATION_STATUS status;
	private long timestamp;

	public CDInitializationStatus(){
		// -1 marks a timestamp that was never set, separate from any real time.
		timestamp = -1;
	}
	
	public CDInitializationStatus(CD_INITIALIZATION_STATE cdState, CD_INITIALIZATION_STATUS status, long timestamp ){
	 this.cdState = cdState;
	 this.status = status;
	 this.timestamp = timestamp;
	}
	
	/**
	 * Get CD state.
	 * 
	 * @return CD state.
	 */
	public CD_INITIALIZATION_STATE getCdState() {
		return cdState;
	}

	/**
	 * Set CD state.
	 * 
	 * @param cdState state of the CD.
	 */
	public void setCdState(CD_INITIALIZATION_STATE cdState) {
		this.cdState = cdState;
	}

	/**
	 * Get CD status
	 * 
	 * @return status.
	 */
	public CD_INITIALIZATION_STATUS getStatus() {
		return status;
	}

	/**
	 * Set CD status 
	 * 
	 * @param status status of the CD state.
	 */
	public void setStatus(CD_INITIALIZATION_STATUS status) {
		this.status = status;
	}

	/**
	 * Get timestamp for current status
	 * 
	 * @return current timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set timestamp for current status
	 * 
	 * @param timestamp Current timestamp.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Prints the CD state and status.
	 * @return overridden toString
	 */
	public String toString(){
		// The timestamp is left out of the text form.
		return "CD state : "+ cdState +" Status : "+status;
	}
	
	

	/**
	 * Serializes the object to JSON string
	 * @return
	 */
	public String toJson() {
		
		ObjectMapper mapper = new ObjectMapper();		
		
		//This will disable the failure of deserialization of Json property when a field that is not found in the pojo object 
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		//This will be a init level inclusion which leverage the serialization property at field level.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// Convert object to JSON string
		String jsonInString = null;

		try {
			// With NON_NULL, an unset state or status is left out of the JSON rather than written
			// as null.
			jsonInString = mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			logger.error("Error while generating json string", e);
		} catch (Exception ex) {
			logger.error("Error while generating json string", ex);
		}
		// Null when serialization failed; the error is only logged.
		return jsonInString;
	}
	
	/**
	 * Deserializes the string to CDInitializationStatus object
	 * @return
	 */
	public static CDInitializationStatus fromJson(String json) throws JsonParseException, IOException{
		
		// Extra fields from newer senders are ignored, and missing fields keep the no-arg
		// constructor defaults, so timestamp stays -1.
		ObjectMapper mapper = new ObjectMapper();		
		
		//This will disable the failure of deserialization of Json property when a field that is not found in the pojo object 
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		//This will be a init level inclusion which leverage the serialization property at field level.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		
		CDInitializationStatus cdInitializationStatus = mapper.readValue(json, CDInitializationStatus.class);
		
		return cdInitializationStatus;
	}
	
}
