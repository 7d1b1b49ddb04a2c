package com.cisco.ngfw.onbox;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessResponse
{
    /**
     * Exit code 1 means success here, unlike the usual process convention; a raw child exit status
     * of 0 reads as EXIT_CODE_FAIL.
     */
    public static final int EXIT_CODE_SUCCESS = 1;
    public static final int EXIT_CODE_FAIL = 0;
    /**
     * Negative codes are set by the helper itself, never by a child it started, so they mark that
     * no real exit status exists.
     */
    public static final int EXIT_CODE_ERROR = -1;
    public static final int EXIT_CODE_TIMEOUT = -2;

    /**
     * Not referenced by any method in this class.
     */
    Logger logger = LoggerFactory.getLogger(ProcessResponse.class);
    private int exitCode;
    private List<String> result;

    public int getExitCode() {
        return exitCode;
    }
    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
    public List<String> getResult() {
        return result;
    }
    public void setResult(List<String> result) {
        this.result = result;
    }

    /**
     * success in this context means executed and not throwing any Exception.
     */
    public boolean isSuccessful()
    {
        return getExitCode() == EXIT_CODE_SUCCESS;
    }

    /**
     * fail in this context means executed and failed.
     */
    public boolean isFail()
    {
        return getExitCode() == EXIT_CODE_FAIL;
    }

    /**
     * error  in this context means not executed.
     */
    public boolean isError()
    {
        return getExitCode() == EXIT_CODE_ERROR;
    }

    public boolean isTimeout()
    {
        return getExitCode() == EXIT_CODE_TIMEOUT;
    }
}
