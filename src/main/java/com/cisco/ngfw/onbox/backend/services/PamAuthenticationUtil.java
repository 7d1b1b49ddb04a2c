/*
 * Runs an external user-management script through sudo to check or change local user passwords,
 * passing credentials on standard input and returning the script's exit code. authenticateLocally
 * first confirms that the user exists in the local database and then calls
 * executeAuthenticateCmdLine, which calls execute. execute starts the process, hands its output to
 * a ProcessOutput thread for debug logging, and schedules a ProcessTimeoutTask to destroy the
 * process after the timeout. An exit code of 0 means success; -1 is returned when the process
 * cannot be started, written to or waited on.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PamAuthenticationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(PamAuthenticationUtil.class);

    private static final String SUDO_STR = "sudo";
    private static final String USER_MGMT_CMD = "/var/cisco/ngfwWebUi/bin/pam-user-mgmt.pl";

    /**
     * Public so that callers outside this class that call execute themselves, such as the password
     * change, use the same limit.
     */
    public static final long CMD_EXEC_TIMEOUT_MSECS = 180000;  // allow up to 3 minutes

    public boolean authenticateLocally(String username, String password) {
        // Users absent from the local database are rejected here without starting any process.
        if (!UserUtils.isLocalUserObjectInDatabase(username)) {
            LOGGER.info("User is not a local user. Cannot authenticate locally.");
            return false;
        }

        return executeAuthenticateCmdLine(username, password);
    }

    public boolean executeAuthenticateCmdLine(String username, String password) {
        String[] cmdLineInput = new String[]{username, password};

        int exitCode = this.execute(NGFWAuthenticationProviderAction.AUTHENTICATE, cmdLineInput, CMD_EXEC_TIMEOUT_MSECS);
        // Only exit code 0 counts as authenticated, so the -1 left by start, write or interrupt
        // failures also reads as a failed login.
        return (0 == exitCode);
    }

    public int execute(final NGFWAuthenticationProviderAction action, String[] cmdLineInput, long timeout) {
        // The command is sudo, the relocated script path and the action value, such as
        // "authenticate". Credentials are written to standard input below, so they are not among
        // the process arguments.
        ProcessBuilder processBuilder = new ProcessBuilder(SUDO_STR,
                                                           Utils.relocateFile(USER_MGMT_CMD),
                                                           action.getValue());
        processBuilder.redirectErrorStream();
        Process process = null;
        Timer timer = new Timer();
        // Stays -1 unless waitFor returns, which marks start, write and interrupt failures.
        int exitCode = -1;

        try {
            LOGGER.debug("Executing external process w/ action: {}", action.getValue());

            process = processBuilder.start();
            ProcessOutput po = new ProcessOutput(process.getInputStream());

            // start new thread to asynchronously collect standard output
            Thread t = new Thread(po);
            // Reading output on its own thread keeps the child from blocking on a full output pipe
            // while this thread writes input and waits.
            t.start();

            // schedule timer...terminate process if not done after timeout
            TimerTask t1 = new ProcessTimeoutTask(process);
            // If the script is still running after timeout milliseconds, the task destroys it,
            // which lets waitFor below return.
            timer.schedule(t1, timeout);

            OutputStreamWriter osw = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);

            // pass input line by line
            for (String input: cmdLineInput) {
                bw.write(input+"\n");
                bw.flush();
            }
            // Closing the writer closes the child's standard input, signalling that no more lines
            // follow.
            bw.close();

            try {
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted waiting for process to finish");
            }
            // Cancelling stops the scheduled destroy once the process has ended before the
            // timeout.
            timer.cancel();
            LOGGER.debug("Exit code: {}", exitCode);
        } catch (IOException e) {
            LOGGER.error("Unable to perform user management operation:" + e.getMessage());
        }
        return exitCode;
    }

    /**
     * Timer Task for the case when process takes longer than expected, interrupt the process
     */
    private static class ProcessTimeoutTask extends TimerTask {
        private Process process;
        Logger logger = LoggerFactory.getLogger(ProcessTimeoutTask.class);
        
        /**
         * Constructor 
         * @param process the process to be destroyed 
         */
        public ProcessTimeoutTask(Process process) {
            this.process = process;
        }
        
        /**
         * Timeout task which will forcefully destroys the process
         */
        public void run() {
            logger.debug("Timesup");
            this.process.destroy();
        }
    }
    
    /**
     * Reads the output of the external process and logs it line by line
     */
    private static class ProcessOutput implements Runnable {
        private InputStream is;
        
        /**
         * constructor 
         * @param is the process output stream to read
         */
        ProcessOutput(InputStream is) {
            this.is = is;
        }
        
        /**
         * main logic of a thread, run() function will be called when this thread is being created/run
         */
        public void run() {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String[] tokens = USER_MGMT_CMD.split("/");
            // For the script path this yields "pam-user-mgmt.pl", which prefixes every logged
            // output line.
            String fileName = tokens[tokens.length - 1];
            String line;

            LOGGER.debug("start capturing logs");
            try {
                // Reads until end of stream, which comes when the child closes its output.
                while (null != (line = br.readLine())) {
                    LOGGER.debug("[{}]: {}", fileName, line);
                }
                br.close();
            } catch (IOException e) {

            }
            LOGGER.debug("end capturing logs");
        }
    }

    /**
     * Each value is passed to the script as its only argument after the path and selects the
     * operation.
     */
    public enum NGFWAuthenticationProviderAction {
        AUTHENTICATE("authenticate"),
        CHANGE_PASSWORD("change-password")
        ;

        private final String value;

        private NGFWAuthenticationProviderAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
