/*
 * Runs an external command as a child process and collects its standard output lines and exit code
 * into a ProcessResponse, within a timeout given in milliseconds. A shared executor is created
 * lazily by init and released by destroy. It runs a ProcessInputStream task that reads the output
 * and then waits for the process to exit. Stderr is either merged into stdout or drained and
 * discarded on its own daemon thread. Errors give exit code -1 and timeouts give -2, each with the
 * exception message as the only result line.
 */
package com.cisco.ngfw.onbox;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ProcessTaskHelper {
	private final Logger logger = LoggerFactory.getLogger(ProcessTaskHelper.class);
	private ExecutorService services;
	private static final String ErrorOnExecution = "Error executing task:";
	/**
	 * This is read only when init first builds the pool, so changing it later has no effect until
	 * destroy clears the pool.
	 */
	@Value("${processtaskhelper.threadcount:2}")
	public int processHandlerThreadCount = 2;

	public ProcessResponse executeWithTimeout(final String[] cmd, final long timeOut, final boolean includeErrorStream) {
		return executeWithTimeoutAndStdin(cmd, timeOut, includeErrorStream, null);
	}

	public ProcessResponse executeWithTimeoutAndStdin(final String[] cmd, final long timeOut,
			final boolean includeErrorStream, final String stdinString) {
		ProcessResponse processResponse = new ProcessResponse();
		ProcessBuilder processBuilder = new ProcessBuilder(cmd);
		processBuilder.redirectErrorStream(includeErrorStream);
		Process proc = null;
		Future<?> outputFuture = null;
		// A zero or negative timeout returns null instead of a response, so callers must handle
		// null.
		if (0 >= timeOut) {
			logger.error("Unable to spawn process, timeout is invalid");
			return null;
		}

		init();

		try {
			proc = processBuilder.start();
			if (!includeErrorStream) {
				// When stderr is not merged, nothing else reads it, and a full stderr pipe could
				// stall the child; draining it keeps the child running.
				drainInBackground(proc.getErrorStream());
			}

			outputFuture = services.submit(new ProcessInputStream(proc));

			// Closing the writer sends end of input to the child, which commands that read stdin
			// until EOF need before they can finish.
			if (null != stdinString) {
				OutputStream stdin = proc.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stdin));
				writer.write(stdinString);
				writer.flush();
				writer.close();
			}

			// The wait covers both reading the output and the process exit; with a timeout of 5000
			// it gives up after five seconds with TimeoutException.
			processResponse = (ProcessResponse) outputFuture.get(timeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | IOException ex) {
			processResponse.setExitCode(-1);
			logger.error(ErrorOnExecution + Arrays.toString(cmd) + " " + ex.getMessage(), ex);
			processResponse.setResult(Lists.newArrayList(new String[] { ex.getMessage() }));
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return processResponse;
		} catch (TimeoutException ex) {
			// Exit code -2 marks a timeout, set apart from the -1 used for execution failures.
			processResponse.setExitCode(-2);
			processResponse.setResult(Lists.newArrayList(new String[] { ex.getMessage() }));
			logger.error("Timeout occurred while executing task: " + Arrays.toString(cmd) + " " + ex.getMessage(), ex);
			return processResponse;
		} finally {
			// This runs on success as well as on error, so any started child is destroyed and the
			// reader task is interrupted once a result is reached.
			if (proc != null) {
				proc.destroy();
			}
			if (outputFuture != null) {
				outputFuture.cancel(true);
			}
		}
		return processResponse;
	}

	private static void drainInBackground(final InputStream errorStream) {
		Thread drainer = new Thread(() -> {
			byte[] buf = new byte[8192];
			try (InputStream in = errorStream) {
				while (in.read(buf) != -1) {
					// discard
				}
			} catch (IOException ignored) {
				// stream closed when the process is destroyed
			}
		}, "process-stderr-drain");
		drainer.setDaemon(true);
		drainer.start();
	}

	/**
	 * Synchronized so that concurrent first calls create only one pool.
	 */
	public synchronized void init() {
		if (null == services) {
			services = Executors.newWorkStealingPool(processHandlerThreadCount);
		}
	}

	@PreDestroy
	public synchronized void destroy() {
		// Setting the field to null lets a later init build a new pool.
		if (null != services) {
			services.shutdown();
			services = null;
		}
	}

	class ProcessInputStream implements Callable<ProcessResponse> {

		private InputStream is;
		private Process process = null;

		public ProcessInputStream(Process process) {
			this.process = process;
			is = process.getInputStream();
		}

		@Override
		public ProcessResponse call() throws Exception {
			ProcessResponse pr = new ProcessResponse();
			ArrayList<String> array = new ArrayList<>();
			BufferedReader br = null;
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			try {
				// Output is read to EOF before waitFor, so the child does not block on a full
				// stdout pipe while this thread waits for it.
				while ((line = br.readLine()) != null) {
					array.add(line);
				}
				pr.setResult(array);
				pr.setExitCode(process.waitFor());
				is.close();
				return pr;
			} catch (InterruptedException e) {
				logger.error("Spawned Process interrupted:" + e.getMessage());
				pr.setResult(Lists.newArrayList(new String[] { e.getMessage() }));
			}
			// Reached only after an interruption, when the result holds the interruption message.
			pr.setExitCode(-1);
			is.close();
			return pr;
		}
	}
}
