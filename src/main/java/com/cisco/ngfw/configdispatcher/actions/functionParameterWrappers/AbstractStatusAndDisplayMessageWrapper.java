package com.cisco.ngfw.configdispatcher.actions.functionParameterWrappers;

/**
 * The public abstract class AbstractStatusAndDisplayMessageWrapper is the base class for the status/display message wrappers.
 * This wrapper class has two private variables which can be used to store status and display message.
 */

public abstract class AbstractStatusAndDisplayMessageWrapper 
{
	/**
	 * Both fields are final and set only by the constructor, so a wrapper's status and message
	 * never change after creation; null is accepted for the message.
	 */
	private final boolean    status;
	private final String     displayMessage;
	
	public boolean isStatus() 
	{
		return status;
	}

	public String getDisplayMessage() 
	{
		return displayMessage;
	}
	
	public AbstractStatusAndDisplayMessageWrapper(boolean status, String displayMessage) 
	{
		this.status = status;
		this.displayMessage = displayMessage;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		// A null displayMessage is printed as the text "null" by string concatenation, so toString
		// never throws on it.
		sb.append("Status:" + status + "\t DisplayMessage:" + displayMessage);
		return sb.toString();
	}	
}
