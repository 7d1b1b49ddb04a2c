/*
 * Defines deployment failure codes, each pairing the constant's name, used as the code, with a
 * fixed readable message.
 */
package com.cisco.ngfw.cd.error;

public enum FTDErrorsEnum {


	/**
	 * SN codes cover the export, validate and signal phases and LN codes the lina steps; CD codes
	 * hold the rest, with FTD_CD_003 as the catch-all.
	 */
	FTD_SN_001("Deployment failed in EXPORT phase"),
	FTD_SN_002("Deployment failed in VALIDATE phase"),
	FTD_SN_003("Deployment failed in SIGNAL phase"),  
	/*************Lina*****************/
	FTD_LN_001("Deployment failed during lina Apply"), 
	FTD_LN_002("DB Path/Connection Failure while validating lina checksum"), 
	FTD_LN_003("Error while sending config XML"),
	FTD_LN_004("Deployment failed during lina File Copy"),
	/************CD**************/
	FTD_CD_001("Deployment failed as there is a ongoing deploy"), 
	FTD_CD_002("DB Connection Failure - Check your DB path and make sure the DB exists"),
	FTD_CD_003("Unknown error");




	private String errorStr;

	FTDErrorsEnum(String errStr) {
		this.errorStr = errStr;
	}

	public String getErrorString() {

		return this.errorStr; 
	}

	public String getErrorCode() {

		// The code is the constant's own name, e.g. FTD_LN_003, so renaming a constant changes the
		// code that gets reported.
		return this.name(); 

	}

}
