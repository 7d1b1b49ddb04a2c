package com.cisco.ngfw.configdispatcher.actions.functionParameterWrappers;

/**
 * The class ConnectToExternalModulesOutput is a wrapper class for the parameters to be passed while invoking functions.
 * For Connect to External Modules Action. This is returned as output of the function call.
 * 
 */
public class ConnectToExternalModulesOutput extends AbstractStatusAndDisplayMessageWrapper 
{
	//There is no extra parameter, so the super class just holds a status and a display message.
	public ConnectToExternalModulesOutput(boolean status, String displayMessage)
	{
		// The output carries only the inherited status and display message; no field is added
		// here.
		super(status, displayMessage);
	}
}
