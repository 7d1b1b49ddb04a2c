/*
 * Signals that a request was refused because a configuration import is running. It answers with
 * HTTP status 503, and takes both its voter code and its reason text from the
 * IMPORT_FROM_CONFIG_FILE_IN_PROGRESS internal error.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.constants.NGFWInternalError;
import com.cisco.ngfw.onbox.exceptions.MessageData;

public class ConfigImportAccessDeniedException extends NgfwAccessDeniedException {

	public ConfigImportAccessDeniedException() {
		this("Config import job is in progress");
	}

	public ConfigImportAccessDeniedException(String msg) {
		super(msg);
	}

	public ConfigImportAccessDeniedException(String msg, Throwable t) {
		super(msg, t);
	}

	@Override
	public int getHttpStatusCode() {
		// 503 reports the service as unavailable for now, rather than 403 forbidden.
		return 503;
	}

	@Override
	public int accessDecisionVoterCode() {
		return NGFWInternalError.Code.IMPORT_FROM_CONFIG_FILE_IN_PROGRESS.getCode();
	}

	@Override
	public String getReason() {
		return MessageData.forKey(NGFWInternalError.Code.IMPORT_FROM_CONFIG_FILE_IN_PROGRESS.getMessage()).getMessage();
	}
}
