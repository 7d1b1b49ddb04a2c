/*
 * Describes an out-of-band change: an id, a clear-config flag, the action to take and an optional
 * error text, alongside the message names and a fixed file location. An instance can be built
 * directly or from a small JSON document parsed into OOBFileModel, whose integer clearConfig
 * becomes a boolean. Whole instances are turned to and from JSON with a Jackson ObjectMapper that
 * leaves out null values and ignores unknown keys when reading.
 */
package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class OutOfBandChangeInfo implements Serializable {

	private static final long serialVersionUID = 5497802230276985370L;
	private static final transient String OOB_FILE_LOC = "/ngfw/var/cisco/deploy/oob";
	public static final String OOB_INFO_REQUEST = "OOB_INFO_REQUEST";
	public static final String OOB_INFO_RESPONSE = "OOB_INFO_RESPONSE";
	
	private static final transient Logger logger = LogUtil.getLogger(OutOfBandChangeInfo.class);
	
	private final String oobId;
	private final boolean clearConfig;
	
	private final OOB_ACTION oobAction;
	private String oobError;
	
	public static enum OOB_ACTION {
		READ, CLEAR, READ_CLEAR
	}
	
	/**
	 * Intermediate shape of the JSON read by toOOBFileModel; Jackson fills its private fields
	 * through these setters. A clearConfig of 1 means true, and any other integer means false.
	 */
	static class OOBFileModel {
		private String oobId;
		private boolean clearConfig;
		void setOobId(String oobId) {
			this.oobId = oobId;
		}
		void setClearConfig(int clearConfig) {
			this.clearConfig = (clearConfig == 1);
		}
		@Override
		public String toString() {
			return "{ oobId: " + oobId + ", clearConfig: " + clearConfig + "}";
		}
	}
	
	public OutOfBandChangeInfo() {
		this(OOB_ACTION.READ);
	}
	
	public OutOfBandChangeInfo(final OOB_ACTION oobAction) {
		this(null, false, oobAction);
	}
	
	/**
	 * Example: {"oobId":"a1","clearConfig":1} with READ_CLEAR yields oobId a1 and clearConfig
	 * true, while blank or unparsable input yields oobId null and clearConfig false.
	 */
	public OutOfBandChangeInfo(final String oobIdJsonContents, final OOB_ACTION oobAction) {
		this(toOOBFileModel(oobIdJsonContents), oobAction);
	}
	
	/**
	 * Accepts a null model, which toOOBFileModel returns on blank or failed input.
	 */
	private OutOfBandChangeInfo(final OOBFileModel oobModel, final OOB_ACTION oobAction) {
		this.oobId = (oobModel == null) ? null : oobModel.oobId;
		this.clearConfig = oobModel != null && oobModel.clearConfig;
		this.oobAction = oobAction;
	}
	
	public OutOfBandChangeInfo(final String oobId, final boolean clearConfig, final OOB_ACTION oobAction) {
		this.oobId = oobId;
		this.clearConfig = clearConfig;
		this.oobAction = oobAction;
	}

	public String getOobId() {
		return oobId;
	}

	public boolean isClearConfig() {
		return clearConfig;
	}

	public OOB_ACTION getOobAction() {
		return oobAction;
	}
	
	public static String getOobFileLoc() {
		return OOB_FILE_LOC;
	}
	
	public String getOobError() {
		return oobError;
	}

	public void setOobError(String oobError) {
		this.oobError = oobError;
	}

	@Override
	public String toString() {
		return "OOBChangeInfo [ oobId: " + oobId 
				+ ", clearConfig: " + clearConfig 
				+ ", action: " + oobAction
				+ ", error: " + oobError
				+ "]" ;
	}
	
	/**
	 * Returns null instead of throwing when serialization fails. The output holds the getter
	 * properties oobId, clearConfig, oobAction and oobError, with null ones omitted, so new
	 * OutOfBandChangeInfo(OOB_ACTION.READ) gives only clearConfig false and oobAction "READ".
	 */
	public String toJson() {
		try {
			String json = toJson((Object)this);
			logger.error("OutOfBandChangeInfo:JSON: " + json);
			return json;
		} catch (Throwable t) {
			logger.error("Error while generating json string for " + this.toString(), t );
		}
		return null;
	}
	
	private static String toJson(Object object) {
		if (null == object) {
			return null;	
		}
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException jpe) {
			logger.error("Error while generating json string for " + object.toString(), jpe);
		}
		return null;
	}
	
	/**
	 * Reads a document shaped like the toJson output; unknown keys are skipped, but malformed JSON
	 * raises JsonProcessingException to the caller.
	 */
	public static OutOfBandChangeInfo fromJson(final String jsonString) throws JsonProcessingException {
        return fromJson(jsonString, OutOfBandChangeInfo.class);
	}
	private static <C> C fromJson(final String jsonString, final Class<C> type) throws JsonProcessingException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		final Object object = objectMapper.readValue(jsonString, type);
        return type.cast(object);
	}
	/**
	 * Never throws: null, empty or whitespace-only input and any parse failure all give null.
	 */
	private static OOBFileModel toOOBFileModel(final String jsonString) {
		if (null == jsonString || jsonString.trim().length() == 0) {
			return null;
		}
		try {
			return fromJson(jsonString, OOBFileModel.class);
		} catch (Throwable t) {
		}
		return null;
	}
}
