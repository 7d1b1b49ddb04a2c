package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities methods for:
 * 
 *  - Converting between text-file and sqlite row actions
 *  - Turning JSON objects/values to a String
 *  - Getting a field value as String from JsonNode
 *
 */
public class ConfigFileDataUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileDataUtils.class);
	
	public static enum TextRowActionType {
		CREATE,
		EDIT,
		DELETE;
	}

	
	public static final String UUID_FIELD_NAME = "id";
	public static final String NAME_FIELD_NAME = "name";
	
	/**
	 * Below this length of the field value, we directly reproduce as log
	 * message. Otherwise, we take a leading substring, and append "..." to
	 * indicate ellipsis (i.e. value truncated) 
	 */
	public static final int MAX_STR_VAL_LOG_LEN = 200;
	
	/**
	 * Convert action string parsed from sqlite DB to TextRowActionType constant
	 */
	public static TextRowActionType fromSqliteRowActionToTxtAction(String sqliteRowAction) {
		
		// A null or empty action defaults to CREATE.
		if (StringUtils.isEmpty(sqliteRowAction)) {
			return TextRowActionType.CREATE;
		}

		TextRowActionType txtAction = null;

		// First try converting to an enum directly from sqliteRowAction string
		// in case we already have it stored as a TextRowActionType constant						
		try {
			// Text-file names CREATE, EDIT and DELETE are tried first; "DEL" fails here and falls
			// through to the ActionType mapping.
			txtAction = TextRowActionType.valueOf(sqliteRowAction);
		} catch (IllegalArgumentException e) {
			txtAction = null;
		}

		// Return if direct conversion was successful
		if (txtAction != null) {
			return txtAction;
		}
		
		// Convert sqlite stored action string to TextRowActionType
		ActionType actionType = ActionType.valueOf(sqliteRowAction);
		switch (actionType) {
			case CREATE: 		txtAction = TextRowActionType.CREATE; break;
			case CREATE_CONTAINED: txtAction = TextRowActionType.CREATE; break;
			case DEL:			txtAction = TextRowActionType.DELETE; break;
			case DEL_CONTAINED:	txtAction = TextRowActionType.DELETE; break;
			case EDIT:			txtAction = TextRowActionType.EDIT; break;
			case EDIT_CONTAINED:	txtAction = TextRowActionType.EDIT; break;
			default:
				// Don't need to do anything
				break;
		}
		
		// Reached for ActionType constants with no text equivalent.
		if (txtAction == null) {
			throw new IllegalArgumentException("Invalid Sqlite row-action: " + sqliteRowAction);
		}	
		
		return txtAction;
	}
	
	/**
	 * Convert action string from text-file to ActionType constant
	 */
	public static ActionType fromTxtActionToSqliteRowAction(String actionInTextFile, Class entityModelClass) {
		
		// Unlike the sqlite direction, an empty text action has no default.
		if (StringUtils.isEmpty(actionInTextFile)) {
			throw new IllegalArgumentException("Argument actionInTextFile cannot be null or empty: " 
												+ actionInTextFile);
		}
		
		TextRowActionType txtAction = TextRowActionType.valueOf(actionInTextFile);
		
		switch (txtAction) {
			case CREATE:
				// ContainedObject subclasses get the *_CONTAINED variants; entityModelClass must
				// not be null.
				return ContainedObject.class.isAssignableFrom(entityModelClass) ? 
							ActionType.CREATE_CONTAINED : ActionType.CREATE;

			case EDIT:
				return ContainedObject.class.isAssignableFrom(entityModelClass) ? 
						ActionType.EDIT_CONTAINED : ActionType.EDIT;

			case DELETE:
				return ContainedObject.class.isAssignableFrom(entityModelClass) ? 
						ActionType.DEL_CONTAINED : ActionType.DEL;
						
			default:
				throw new IllegalArgumentException("Invalid actionInTextFile: " + actionInTextFile);
		}
	}
	
		
	/**
	 * Gets equivalent ModelAction constant for TextRowActionType constant.
	 * 
	 * @param textRowAction TextRowActionType constant
	 * @return ModelAction constant if supported, null otherwise
	 */
	public static ActionInfo.ModelAction fromTextRowActionTypeToModelAction(TextRowActionType textRowAction) {
		switch (textRowAction) {
			case CREATE: return ActionInfo.ModelAction.CREATE;
			case EDIT:	return ActionInfo.ModelAction.EDIT;
			case DELETE: return ActionInfo.ModelAction.DELETE;
			default:
				// No corresponding ModelAction value
				return null;
		}
	}
	
	/**
	 * Get JSON string for object, reporting any exception/error via log
	 * 
	 * @return JSON string for object, or empty string on error
	 */
	public static String toJsonString(Object dataObj, ObjectMapper objectMapper) {
		String jsonStr = null;
		try {
			jsonStr = objectMapper.writeValueAsString(dataObj);
		}
		catch (JsonProcessingException e) {
			LOGGER.error("Error serializing JSON map object to string", e);
			jsonStr = "";
		}
		
		return jsonStr;
	}
	
	/**
	 * Truncates a long field value for appropriate display in log-message
	 */
	public static String toLogMessageString(String origStr) {
		if (origStr != null && origStr.length() > MAX_STR_VAL_LOG_LEN) {
			// Output is at most 203 characters: the first 200 plus "...". Null passes through
			// unchanged.
			return origStr.substring(0, MAX_STR_VAL_LOG_LEN) + "...";
		}
		return origStr;
	}
	
	/**
	 * Gets the given field from JsonNode as String, or null if missing or null
	 */
	public static String getFieldAsString(JsonNode jsonNode, String fieldName) {
		JsonNode fieldNode = jsonNode.get(fieldName);
		
		// A missing field and an explicit JSON null both return null; other non-text values come
		// back as their text form, such as "5" or "true".
		if (fieldNode == null || fieldNode instanceof NullNode) {
			return null;
		}

		return fieldNode.asText(); // Get value. For String, this should be same
									// as textValue() but NO double-quotes
	}

	
    /**
     * Builds a display string from the json node; used for displaying to user.
     * 
     * @return String showing Id,Name and className information
     */
	public static String getJsonNodeDisplay(Class<?> modelClass, JsonNode jsonNode) {
	    String id = getFieldAsString(jsonNode, UUID_FIELD_NAME);
	    String name = getFieldAsString(jsonNode, NAME_FIELD_NAME);
	    // Missing fields print as "null", for example "Network(name=null, id=abc)".
	    return String.format("%s(name=%s, id=%s)", modelClass.getSimpleName(), name, id);
	}
	
}
