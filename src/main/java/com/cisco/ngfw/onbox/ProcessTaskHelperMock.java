/*
 * Replaces executeWithTimeout with a stub that runs nothing and reports exit code 0 with no output
 * lines; the stdin variant is still inherited and runs the real command.
 */
package com.cisco.ngfw.onbox;

import java.util.ArrayList;

public class ProcessTaskHelperMock extends ProcessTaskHelper{
	
	@Override
	public ProcessResponse executeWithTimeout(final String[] cmd, final long timeOut,
			final boolean includeErrorStream) {
		ProcessResponse response = new ProcessResponse();
		response.setExitCode(0);
		response.setResult(new ArrayList<>(0));
		return response;
	}

}
