/*
 * Stands in for command execution: executeWithTimeout starts no process, ignores all its
 * arguments, and returns exit code 0 with the configured file's text as its result. Other
 * inherited execute methods still run real processes.
 */
package com.cisco.ngfw.onbox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;

public class ProcessTaskHelperMock extends ProcessTaskHelper
{
    @Value("${perlResponseMock.location}")
    private String responseResultMockPath;

    @Override
    public ProcessResponse executeWithTimeout(String[] cmd, long timeOut, boolean includeErrorStream)
    {
        ProcessResponse response = new ProcessResponse();
        response.setExitCode(0);
        ArrayList<String> result = new ArrayList<String>();
        response.setResult(result);
        File responseResultMock = new File(responseResultMockPath);
        if (responseResultMock.exists()) {
            try {
                String responseResultMockString = FileUtils.readFileToString(responseResultMock);
                // The whole file becomes one element, line breaks included; a missing or
                // unreadable file leaves the list empty.
                result.add(responseResultMockString);
            } catch (IOException ex) {
              // fail silently
            }
        }
        return response;
    }

}
