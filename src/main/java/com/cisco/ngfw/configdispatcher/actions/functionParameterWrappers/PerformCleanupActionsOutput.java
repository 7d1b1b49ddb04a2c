package com.cisco.ngfw.configdispatcher.actions.functionParameterWrappers;

/**
 * The public class PerformCleanupActionsOutput is a wrapper class for the result of performing cleanup actions.
 * It holds the status and display message of the cleanup.
 */
public class PerformCleanupActionsOutput extends AbstractStatusAndDisplayMessageWrapper 
{
	public PerformCleanupActionsOutput(boolean status, String displayMessage)
	{
		// Same shape as other outputs: a status flag and a display message, both fixed at
		// construction.
		super(status, displayMessage);
	}
}
