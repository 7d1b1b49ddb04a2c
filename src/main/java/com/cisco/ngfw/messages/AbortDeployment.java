package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * JSON message telling that a deployment transaction is being aborted, with flags for which side
 * timed out.
 */
public class AbortDeployment {

	private static final Logger logger = LogUtil.getLogger(AbortDeployment.class);
	private long transactionId;
	/**
	 * Key name matching the transactionId JSON property.
	 */
	public static final String TRANSACTION_ID = "transactionId";
	
	private boolean isSnortTimeOut=false;
	private boolean isLinaTimeOut=false;
	
	public boolean isSnortTimeOut() {
		return isSnortTimeOut;
	}

	public void setSnortTimeOut(boolean isSnortTimeOut) {
		this.isSnortTimeOut = isSnortTimeOut;
	}

	public boolean isLinaTimeOut() {
		return isLinaTimeOut;
	}

	public void setLinaTimeOut(boolean isLinaTimeOut) {
		this.isLinaTimeOut = isLinaTimeOut;
	}

	
	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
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
			// Any serialization failure is logged and swallowed, so callers get null instead of an
			// exception.
			jsonInString = mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			logger.error("Error while generating json string", e);
		} catch (Exception ex) {
			logger.error("Error while generating json string", ex);
		}
		return jsonInString;
	}
	
	/**
	 * Deserializes the string to AbortDeployment object
	 * @return
	 */
	public static AbortDeployment fromJson(String json) throws JsonParseException, IOException{
		
		// Unknown fields in the incoming JSON are ignored; malformed JSON still throws IOException
		// to the caller.
		ObjectMapper mapper = new ObjectMapper();		
		
		//This will disable the failure of deserialization of Json property when a field that is not found in the pojo object 
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		//This will be a init level inclusion which leverage the serialization property at field level.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		
		AbortDeployment abort = mapper.readValue(json, AbortDeployment.class);
		
		return abort;
	}
}
