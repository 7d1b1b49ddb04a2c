/*
 * Runs one command at a time for deployment and lets another thread cancel it. The abort flag and
 * the start of the child are guarded by this object's lock. deploymentSystemCmd checks the flag
 * and starts the child inside one synchronized block, and handleAbortPolicyApply sets the flag and
 * kills the current child under the same lock. If the abort comes first, the command never starts
 * and the call returns Integer.MIN_VALUE; if it comes after, the started child is destroyed.
 */
package com.cisco.ngfw.external.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.apache.log4j.Logger;

public class DeploymentLinuxSystemCommand extends LinuxSystemCommand {
    private static final Logger logger = Logger.getLogger(DeploymentLinuxSystemCommand.class);
    /**
     * Once true, every later deploymentSystemCmd call returns Integer.MIN_VALUE at once, until
     * setAbortStatus(false) is called.
     */
    private boolean abortStatus = false;

    public synchronized boolean getAbortStatus() {
        return this.abortStatus;
    }

    public synchronized void setAbortStatus(boolean abortStatus) {
        this.abortStatus = abortStatus;
    }

    public LinuxSystemCommand.CommandResult deploymentSystemCmd(String cmd) {
        int pid = 0;
        // The check and the exec share one lock so an abort cannot slip between them. The read and
        // wait below run outside the lock, so handleAbortPolicyApply can take it while this call
        // is blocked.
        synchronized (this) {
            if (this.abortStatus)
                return new LinuxSystemCommand.CommandResult(Integer.MIN_VALUE);
            else {
              try {
                 logger.debug("LinuxSystemCommand: " + cmd);
                 setProcess(Runtime.getRuntime().exec(cmd)); //TO-DO: Check for bash exception
              } catch (Exception e) {
                 logger.error("Error running system command: " + e.getMessage());
              }
            }
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader stdInput = null;
        try {
           //record process pid in store
           if (null != getProcess()) {
              // The PID is read from the Process object's private pid field; if that field is
              // missing, the exception skips the output read and is only logged.
              Field f = getProcess().getClass().getDeclaredField("pid");
              f.setAccessible(true);
              pid = f.getInt(getProcess());
              saveCurrentProcessPid(pid);
              StreamGobbler errorGobble = new StreamGobbler(getProcess().getErrorStream(), null);
              // start gobbling error streams
              errorGobble.start();
              stdInput = new BufferedReader(new InputStreamReader(getProcess().getInputStream()));
              String line;
              while ((line = stdInput.readLine()) != null) {
                 sb.append(line);
              }
           }
        } catch (Exception e) {
           logger.error("Error running system command: " + e.getMessage());
        } finally {

            if (stdInput != null) {
                try {
                stdInput.close();
                } catch (IOException e) {
                }
            }
            if (getProcess() != null) {
                try {
                getProcess().getOutputStream().close();
                } catch (IOException e) {
                }
                try {
                getProcess().getInputStream().close();
                } catch (IOException e) {
                }
                try {
                getProcess().getErrorStream().close();
                } catch (IOException e) {
                }
            }
        }

        if (getProcess() != null) {
           try {
               int exitCode = getProcess().waitFor();
               logger.debug("Completed System Command:" + cmd + " PID: " + pid + "\nReceived Exit Code:" + exitCode);
           } catch (InterruptedException e) {
               logger.error("Process is null",e);
           }
       }
       // When exec failed and no process was set, the result is Integer.MIN_VALUE; only the exit
       // code is carried, so outputStr is empty.
       LinuxSystemCommand.CommandResult result = new LinuxSystemCommand.CommandResult((getProcess() != null) ? getProcess().exitValue() : Integer.MIN_VALUE);
       setProcess(null);
       removeCurrentProcessPidStore();
       return result;
    }

    /**
     * The flag is set before the kill and the lock is held throughout, so no new child can start
     * between the two steps.
     */
    public synchronized void handleAbortPolicyApply(){
       setAbortStatus(true);
       super.abortPolicyApply();
    }
}
