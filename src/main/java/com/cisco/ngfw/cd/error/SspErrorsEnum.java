/*
 * Defines request error codes, pairing each constant's name with a fixed message.
 */
package com.cisco.ngfw.cd.error;

public enum SspErrorsEnum {


	FTD_SSP_001("Error while generating json"), 
	FTD_SSP_002("Read time out"),
	FTD_SSP_003("Null response received"),
	FTD_SSP_004("Invalid request"),
	FTD_SSP_005("URL not found"),
	FTD_SSP_006("Internal error");

	private String errorStr;

	SspErrorsEnum(String errStr) {
		this.errorStr = errStr;
	}

	public String getErrorString() {
		return this.errorStr; 
	}

	public String getErrorCode() {
		// Returns the constant's name, e.g. FTD_SSP_002, as the code.
		return this.name(); 
	}
}
