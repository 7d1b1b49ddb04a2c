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
 * JSON status of applying app configuration on one cluster node.
 */
public class ClusterAppConfApplyStatus implements Serializable
{
		
	private static final long serialVersionUID = -3219679330047986101L;
	
	private static final Logger logger = Logger.getLogger(ClusterAppConfApplyStatus.class);

	private String nodeName;
	private String appConfApplyStatus;
	private int nodeId;
	private String nodeSerial;
	/**
	 * Set only through the setter; no constructor fills it, so it stays 0 until set.
	 */
	private long transactionId; 

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Role names declared for cluster nodes; no field of this class uses them.
	 */
	public enum CurrentRoleValue {
		ACTIVE, STANDBY, MASTER, SLAVE;
	}
	
	/**
	 * Needed by Jackson, which builds the object this way before filling fields.
	 */
	public ClusterAppConfApplyStatus() {
		
	}
	
	public ClusterAppConfApplyStatus(String nodeName, String appConfApplyStatus) {
		this.nodeName = nodeName;
		this.appConfApplyStatus = appConfApplyStatus;
	}
	
	public ClusterAppConfApplyStatus(String nodeName, String appConfApplyStatus, int nodeId) {
		this.nodeName = nodeName;
		this.appConfApplyStatus = appConfApplyStatus;
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getAppConfApplyStatus() {
		return appConfApplyStatus;
	}

	public void setAppConfApplyStatus(String appConfApplyStatus) {
		this.appConfApplyStatus = appConfApplyStatus;
	}

	public String getNodeSerial() {
		return nodeSerial;
	}

	public void setNodeSerial(String nodeSerial) {
		this.nodeSerial = nodeSerial;
	}

	public String toString() {
		// transactionId is left out of the text form.
		return " Node Name : "+nodeName+" Node Id : "+ nodeId +" APP Config Apply Status : "
							+appConfApplyStatus +" NodeSerial : "+ nodeSerial;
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
			// nodeId and transactionId are primitives, so NON_NULL still writes them even when
			// they are 0.
			jsonInString = mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			logger.error("Error while generating json string", e);
		} catch (Exception ex) {
			logger.error("Error while generating json string", ex);
		}
		// Null when serialization failed, so callers must check before sending.
		return jsonInString;
	}
	
	/**
	 * Deserializes the string to ClusterAppConfApplyStatus object
	 * @return
	 */
	public static ClusterAppConfApplyStatus fromJson(String json) throws JsonParseException, IOException{
		
		// Unknown JSON fields are ignored; missing nodeId or transactionId stay 0.
		ObjectMapper mapper = new ObjectMapper();		
		
		//This will disable the failure of deserialization of Json property when a field that is not found in the pojo object 
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		//This will be a init level inclusion which leverage the serialization property at field level.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		
		ClusterAppConfApplyStatus clusterNodeInfo = mapper.readValue(json, ClusterAppConfApplyStatus.class);
		
		return clusterNodeInfo;
	}
}
