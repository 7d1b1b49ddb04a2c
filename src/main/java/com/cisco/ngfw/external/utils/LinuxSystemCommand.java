/*
 * Runs external commands as child processes and reports their exit codes, in four forms:
 * Runtime.exec with an unbounded wait, Runtime.exec with a bounded wait, and bash -c runs that
 * also return trimmed output, with or without a bound. Three of them keep the child in the shared
 * process field and clear it when done, so abortPolicyApply can forcibly kill whichever child is
 * current. systemCmd also writes the child's PID as JSON to a store file and deletes the file
 * before returning. Output pipes are read on helper threads (StreamGobbler, drain) so a child
 * writing to both pipes does not stall.
 */
package com.cisco.ngfw.external.utils;

import com.cisco.ngfw.utils.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class LinuxSystemCommand {
    private static final Logger logger = Logger.getLogger(LinuxSystemCommand.class);
    public static final String BASE_STORE_PATH = "/var/cisco/ngfwManager/store";
    public static final String CURRENT_PROCESS_PID = "CURRENT_PROCESS_PID";
    /**
     * Path of the PID store file, named CURRENT_PROCESS_PID, inside the relocated store directory.
     */
    private String pidFileName = FileSystems.getDefault().getPath(Util.relocate(BASE_STORE_PATH), CURRENT_PROCESS_PID).toString();
    /**
     * Holds the child that is currently running for the methods that store it, and is null between
     * runs; abortPolicyApply kills whatever this holds.
     */
    private Process process = null;

    /**
     * An inner (non-static) class, so creating one needs an enclosing LinuxSystemCommand instance.
     */
    public class CommandResult {
        public final int exitValue;
        public final String outputStr;

        /**
         * Results that carry only an exit code get an empty outputStr rather than null.
         */
        public CommandResult(int exitValue) {
           this(exitValue, "");
        }

        public CommandResult(int exitValue, String outputStr) {
            super();
            this.exitValue = exitValue;
            this.outputStr = outputStr;
        }
    }

    /**
     * Reads a stream line by line to its end on its own thread, so the child does not block on a
     * full pipe; lines go to the redirect stream when one is given, otherwise to the trace log.
     */
    public static class StreamGobbler extends Thread {
        InputStream is;
        OutputStream os;

        public StreamGobbler(InputStream is) {
           this(is, null);
        }

        public StreamGobbler(InputStream is, OutputStream redirect) {
           this.is = is; os = redirect;
        }

        @Override
        public void run() {
           BufferedReader br = null;
           try {
              PrintWriter pw = null;
              // The redirect stream is wrapped but not closed here; only the source reader is
              // closed.
              if (os != null) {
                 pw = new PrintWriter(os);
              }
              br= new BufferedReader(new InputStreamReader(is));
              String line=null;
              while ((line = br.readLine()) != null) {
                 if (pw != null) {
                    pw.println(line);
                 } else {
                    logger.trace(line);
                 }
              }

              // PrintWriter buffers its output, so without this final flush the last lines could
              // stay unwritten.
              if (pw != null) {
                 pw.flush();
              }
           } catch (IOException ioe) {
               logger.error("IO Exception when accessing files:", ioe);
           } finally {
              if (br != null) {
                 try {
                    br.close();
                 } catch (IOException ioe) {
                    logger.error("IO Exception when closing buffer reader:", ioe);
                 }
              }
           }
         }
    }

    /**
     * Writes the PID as a JSON number, so 4711 becomes the text 4711, replacing any earlier
     * content; failures are logged and swallowed, and the command still runs.
     */
    protected void saveCurrentProcessPid(int pid) {
      try {
         Path tobeSavedPath = Paths.get(pidFileName);
         // Parent directories are created only when the file is absent; createDirectories also
         // succeeds when they already exist.
         if (!Files.exists(tobeSavedPath)) {
            Files.createDirectories(tobeSavedPath.getParent());
         }
         ObjectMapper objectMapper = new ObjectMapper();
         objectMapper.writeValue(new File(pidFileName), pid);

      } catch (Exception e) {
         logger.error("Failed to store current Process PID", e);
      }
    }

    /**
     * delete returns false when the file is absent, so a missing store file is only logged at
     * debug level.
     */
    protected void removeCurrentProcessPidStore() {
       File file = new File(pidFileName);
       if (file.delete()) {
          logger.debug("Removed CURRENT_PROCESS_PID from state store");
       } else {
          logger.debug("Failed to remove CURRENT_PROCESS_PID from state store");
       }
    }

    /**
     * Runtime.exec splits cmd on whitespace and uses no shell, so pipes and quotes are not
     * interpreted. Stdout is read to its end before waitFor while stderr drains on a gobbler
     * thread, and the PID file exists from just after the start until just before the return.
     */
    public CommandResult systemCmd(String cmd) {
        int pid = 0;
        StringBuilder sb = new StringBuilder();
        BufferedReader stdInput = null;

        try {
           logger.debug("LinuxSystemCommand: " + cmd);
           setProcess(Runtime.getRuntime().exec(cmd)); //TO-DO: Check for bash exception
           // Any failure from here on lands in the catch and skips the output read, but the
           // process is still waited for below.
           Field f = getProcess().getClass().getDeclaredField("pid");
           f.setAccessible(true);
           pid = f.getInt(getProcess());
           saveCurrentProcessPid(pid);
           StreamGobbler errorGobble = new StreamGobbler(getProcess().getErrorStream(), null);
           // start gobbling error streams
           errorGobble.start();
           stdInput = new BufferedReader(new InputStreamReader(getProcess().getInputStream()));
           String line;
           // Blocks until the child closes stdout, which normally happens when it exits.
           while ((line = stdInput.readLine()) != null) {
                sb.append(line);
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

            // All three pipes are closed whether or not the read succeeded, and close errors are
            // ignored.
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
        // If exec failed and the field stayed null, the result is Integer.MIN_VALUE; clearing the
        // field afterwards leaves abortPolicyApply nothing to kill.
        CommandResult result = new CommandResult((getProcess() != null) ? getProcess().exitValue() : Integer.MIN_VALUE);
        setProcess(null);
        removeCurrentProcessPidStore();
        return result;
    }


  /**
   * Runs like systemCmd, except that no PID file is written or removed and the wait is capped at
   * timeout milliseconds. The cap starts only after stdout reaches its end, because the read loop
   * comes first; while the child keeps stdout open, the call waits in that loop rather than in
   * waitFor.
   */
  public CommandResult systemCmdWithTimeout(String cmd, long timeout) {
      int pid = 0;
      StringBuilder sb = new StringBuilder();
      BufferedReader stdInput = null;

      try {
          logger.debug("LinuxSystemCommand: " + cmd);
          setProcess(Runtime.getRuntime().exec(cmd)); //TO-DO: Check for bash exception
          Field f = getProcess().getClass().getDeclaredField("pid");
          f.setAccessible(true);
          pid = f.getInt(getProcess());
          StreamGobbler errorGobble = new StreamGobbler(getProcess().getErrorStream(), null);
          // start gobbling error streams
          errorGobble.start();
          stdInput = new BufferedReader(new InputStreamReader(getProcess().getInputStream()));
          String line;
          while ((line = stdInput.readLine()) != null) {
              sb.append(line);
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
             // waitFor(timeout) returns true only if the child ended in time, and the debug line
             // logs that flag.
             boolean exitCode = getProcess().waitFor(timeout, TimeUnit.MILLISECONDS);
             logger.debug("Completed System Command:" + cmd + " PID: " + pid + "\nReceived Exit Code:" + exitCode);
             // On timeout the process is killed and waited for, so exitValue below can be read.
             if (!exitCode) {
                  getProcess().destroyForcibly().waitFor();
              }
          } catch (InterruptedException e) {
              getProcess().destroyForcibly();
              logger.error("Process is null",e);
          }
      }

      logger.debug("exit val is:" + ((getProcess() != null) ? getProcess().exitValue() : "P NULL"));

      CommandResult result = new CommandResult((getProcess() != null) ? getProcess().exitValue() : Integer.MIN_VALUE);
      setProcess(null);
      return result;
  }

/**
* Runs the command through bash, waiting at most timeout milliseconds.
*
* @return exit value and command response.
* @throws InterruptedException
*/
  public CommandResult systemCmdWithOutputAndTimeout(long timeout, String command) throws InterruptedException {
      String response = "";
      // Starts at 1, so any failure other than interruption, such as bash failing to start,
      // returns 1 with an empty response.
      int exitValue = 1;
      try {
          boolean shellExitStatus = false;
          // bash -c hands the whole string to a shell, so pipes, redirects and quoting work,
          // unlike in the exec-based methods.
          ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
          logger.debug("Linux command: " + command);
          setProcess(pb.start());
          InputStream shellIn = getProcess().getInputStream();
          InputStream shellErr = getProcess().getErrorStream();
          // Both pipes drain from the start, before the wait, so a child with a lot of output
          // cannot block on a full pipe and run past the timeout.
          FutureTask<String> out = drain(shellIn);
          FutureTask<String> err = drain(shellErr);

          // Both streams are drained while waiting; a child that does not exit in time is killed
          // at the timeout, returning 1 with an empty response.
          shellExitStatus = getProcess().waitFor(timeout, TimeUnit.MILLISECONDS);

          if(!shellExitStatus) {
              logger.error("command did not exit in before timeout");
              getProcess().destroyForcibly();
              exitValue = 1;
          }else {
              logger.debug("Exit status : " + getProcess().exitValue());
              exitValue = getProcess().exitValue();
              // On exit 0 only stdout is returned; otherwise stderr comes first, then stdout. For
              // example, exit 2 with stderr "no file\n" and stdout "done\n" gives "no file\ndone"
              // after the trim.
              if(exitValue==0) {
                  response = out.get();
              } else {
                  response = err.get();
                  response += out.get();
              }
          }

          logger.trace("Command response : " + response.trim());
      } catch(InterruptedException e) {
          logger.error("Error due to InterruptedException while executing command : " + command, e);
          throw e;
      } catch (Exception e) {
          logger.error("Error while executing command : " + command, e);
      } finally {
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
          // Cleared even after a timeout or an error, so a later abortPolicyApply does not target
          // this child.
          setProcess(null);
      }
      return new CommandResult(exitValue,response.trim());
  }

    /**
     * Return command response.
     *
     * @return command response.
     */
    public CommandResult systemCmdWithOutput(String command) {
        String response = "";
        // Stays Integer.MIN_VALUE if bash cannot be started. Here the wait has no bound and the
        // child is held only locally, so abortPolicyApply cannot reach it.
        int shellExitStatus = Integer.MIN_VALUE;
        try {
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
            logger.debug("Linux command: " + command);
            Process shell = pb.start();
            InputStream shellIn = shell.getInputStream();
            InputStream shellErr = shell.getErrorStream();
            FutureTask<String> out = drain(shellIn);
            FutureTask<String> err = drain(shellErr);
            shellExitStatus = shell.waitFor();
            logger.debug("Exit status : " + shellExitStatus);
            // Uses the same output rule as the timed variant: stdout alone on exit 0, otherwise
            // stderr followed by stdout.
            if(0 == shellExitStatus) {
                response = out.get();
            } else {
                response = err.get();
                response += out.get();
            }
            shellIn.close();
            logger.trace("Command response : " + response.trim());
        } catch (Exception e) {
            logger.error("Error while executing command : " + command, e);
        }
        return new CommandResult(shellExitStatus,response.trim());
    }

    /**
     * Function to convert input stream to string.
     *
     * @param is
     * @return String
     * @throws IOException
     */
    // Reads the stream to its end on a thread of its own, so a child that fills its pipe can go on.
    private static FutureTask<String> drain(InputStream is) {
        // Each call starts a new unpooled thread; get() on the returned task blocks until the
        // stream ends and rethrows read failures wrapped in ExecutionException.
        FutureTask<String> task = new FutureTask<String>(() -> convertStreamToStr(is));
        new Thread(task).start();
        return task;
    }

    private static String convertStreamToStr(InputStream is) throws IOException {
        // To convert the InputStream to String we use the Reader.read(char[]
        // buffer) method.
        // We iterate until the Reader return -1 which means there's no more
        // data to read. We use the StringWriter class to produce the string.
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closing here releases the pipe even when a read throws; the exception then
                // surfaces through the FutureTask.
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Kills whichever child the process field holds at this moment, and the run method waiting on
     * it then sees the end of its output and the killed child's exit value. With no child set, it
     * only logs.
     */
    public void abortPolicyApply() {
       if (null != getProcess()) {
            getProcess().destroyForcibly();
            logger.info("successfully aborted policy_apply.pl");
        } else{
        	logger.info("process object is null can't destroy");
        }
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }
}
