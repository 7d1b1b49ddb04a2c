package com.cisco.ngfw.onbox;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Helper class to manage executing external processes. The execute API will spawn a process each time
 * it is called.The command spawning will be done sequentially. But the handling of command results will occur
 * in parallel executor services.
 */
public class ProcessTaskHelper
{
    private final Logger logger = LoggerFactory.getLogger(ProcessTaskHelper.class);

    private ExecutorService services;

    @Value("${processtaskhelper.threadcount:2}")
    public int processHandlerThreadCount = 2;

    /**
     * The execution will be done sequentially. The result handling will be done in asynchronously in the executor
     * services. As long as all requests are coming from the same thread, the caller will be able to map each
     * result to respective request.
     * @param cmd
     * @param timeOut
     * @param includeErrorStream
     * @return Return result from task executed
     */
    public ProcessResponse executeWithTimeout(String[] cmd, long timeOut, boolean includeErrorStream)
    {
        return executeWithTimeoutAndStdin(cmd, timeOut, includeErrorStream, null);
    }

    public ProcessResponse executeWithTimeoutIntoFiles(String[] cmd, long timeOut, @NotNull File outputFile,
            @NotNull File errFile)
    {
        return execute(cmd, timeOut, false, null, outputFile, errFile);
    }

    /**
     * Output and error go to files only when both files are given; with just one of them the
     * streams stay as pipes and stdout is collected as lines.
     */
    private ProcessResponse execute(String[] cmd, long timeOut, boolean includeErrorStream, String stdinString,
            File outputFile, File errFile)
    {
        ProcessResponse processResponse = new ProcessResponse();
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        processBuilder.redirectErrorStream(includeErrorStream);
        // Unread stderr would fill its pipe and block the child, so it is discarded.
        if (!includeErrorStream) {
            processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }

        if ((outputFile != null) && (errFile != null))
        {
            processBuilder.redirectOutput(outputFile);
            processBuilder.redirectError(errFile);
        }

        Process proc = null;
        Future<?> outputFuture = null;
        // A zero or negative timeout returns null before any process starts, so callers must check
        // for null as well as exit codes.
        if (0L >= timeOut) {
            logger.error("Unable to spawn process, timeout is invalid");
            return null;
        }

        // The pool is created lazily on each call and recreated if destroy() ran earlier.
        init();
        try {
            proc = processBuilder.start();
            // Output is read while stdin is written, so a child answering as it reads cannot block.
            outputFuture = services.submit(new ProcessInputStream(proc));

            // The writer is closed so the child sees end of input; without it a child reading
            // stdin would block until the timeout.
            if (null != stdinString) {
                OutputStream stdin = proc.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stdin));
                writer.write(stdinString);
                writer.flush();
                writer.close();
            }

            // The exit code stored here is the child's raw status from waitFor(), so success as 1
            // depends on what the command returns.
            processResponse = (ProcessResponse)
                    outputFuture.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | IOException ex) {
            processResponse.setExitCode(ProcessResponse.EXIT_CODE_ERROR);
            logger.error("Error executing task:" + Arrays.toString(cmd) + " " + ex.getMessage(), ex);
            processResponse.setResult(Lists.newArrayList(ex.getMessage()));
            if (ex instanceof InterruptedException)
                // Restore the interrupted status
                Thread.currentThread().interrupt();
        } catch (TimeoutException ex) {
            // On timeout the partial output is dropped and only the exception message is kept as
            // the result.
            processResponse.setExitCode(ProcessResponse.EXIT_CODE_TIMEOUT);
            processResponse.setResult(Lists.newArrayList(ex.getMessage()));
            logger.error(
                    "Timeout occurred while executing task: " + Arrays.toString(cmd) + " " + ex.getMessage(), ex);
            // The finally block still runs after this return, destroying the child and cancelling
            // the reader task.
            return processResponse;
        } finally {
            // At this point the spawned process might have exited normally.
            // But if the startup or stdin handler paths failed, then the spawned
            // process is in unknown state. The destroy method ensures that.
            if (proc != null) {
                // Destroying an already exited process does nothing, so this runs on every path.
                proc.destroy();
            }
            if (outputFuture != null) {
                outputFuture.cancel(true);
            }
        }
        return processResponse;
    }

    /**
     * Similar to the above executeWithTimeout but also allows writing to the child process
     * standard input using the given stdinString
     */
    public ProcessResponse executeWithTimeoutAndStdin(String[] cmd, long timeOut,
                                                      boolean includeErrorStream, String stdinString)
    {
        return execute(cmd, timeOut, includeErrorStream, stdinString, null, null);
    }

    public synchronized void init() {
        if (null == services) {
            // Thread count comes from configuration, default 2; it caps how many outputs are read
            // at once.
            services = Executors.newWorkStealingPool(processHandlerThreadCount);
        }
    }

    @PreDestroy
    public synchronized void destroy() {
        if (null != services) {
            // Running reader tasks are not interrupted here; they end when their process is
            // destroyed or exits.
            services.shutdown();
            services = null;
        }
    }

    /**
     *
     * Thread to handle the Process response.
     *
     */
    class ProcessInputStream implements Callable<ProcessResponse> {

        private InputStream is;
        private Process process;

        ProcessInputStream(Process process) {
            this.process = process;
            this.is = process.getInputStream();
        }

        @Override
        public ProcessResponse call() throws Exception {

            ProcessResponse pr = new ProcessResponse();
            ArrayList<String> array = new ArrayList<String>();
            BufferedReader br = new BufferedReader((new InputStreamReader(is)));
            String line;

            try {
                // Output is read fully before waitFor(), so the child never stalls on a full pipe.
                while ((line = br.readLine()) != null) {
                    array.add(line);
                }
                pr.setResult(array);
                pr.setExitCode(process.waitFor());
                is.close();

            } catch (InterruptedException e) {
                logger.error("Spawned Process interrupted:" + e.getMessage());
                pr.setResult(Lists.newArrayList(e.getMessage()));
                // Same value as ProcessResponse.EXIT_CODE_ERROR.
                pr.setExitCode(-1);
                is.close();
            }

            return pr;
        }
    }
}
