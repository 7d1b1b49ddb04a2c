package com.cisco.smx.ui.eventing.view;

//response format for /analyze/events/Filtering/isvalid/EventViewer.json
public class FilterValueValidationResponse {
	//true: filter value is valid, false: filter value is not valid
	public boolean isValid = false;
	
	public String errorMessage = "";
	
	public String filterName = "";

	
	/**
	 * Carries the result of checking one filter value; errorMessage and filterName are stored as
	 * given.
	 */
	public FilterValueValidationResponse(boolean isValid,
			String errorMessage, String filterName) {
		super();
		this.isValid = isValid;
		this.errorMessage = errorMessage;
		this.filterName = filterName;
	}	
}
