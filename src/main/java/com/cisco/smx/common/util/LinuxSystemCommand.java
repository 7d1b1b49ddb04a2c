package com.cisco.smx.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Little wrappers around system commands.
 *
 */
public class LinuxSystemCommand implements SystemCommand
{
    /**
     * logger implementation
     */
    private static Logger logger = LoggerFactory.getLogger(LinuxSystemCommand.class);


    public class CommandResult {
        public final int exitValue;
        public final String stdout;

        CommandResult(int exitValue, String stdout) {
            this.exitValue = exitValue;
            this.stdout = stdout;
        }
    }

    /**
     * Splits the command on whitespace into separate arguments, so a path containing a space
     * becomes two arguments. A null command is passed on unchanged to runCommand.
     */
    public CommandResult systemCmd(String cmd) {
        if (cmd == null) {
            return runCommand(null);
        }
        // Split on whitespace the same way Runtime.exec(String) does
        StringTokenizer st = new StringTokenizer(cmd);
        String[] cmdArray = new String[st.countTokens()];
        for (int i = 0; i < cmdArray.length; i++) {
            cmdArray[i] = st.nextToken();
        }
        return runCommand(cmdArray);
    }

    /**
     * Builds a tar command as separate arguments; only the compression option is split on whitespace.
     */
    private static String[] tarCommand(String mode, String option, String... args) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("tar");
        cmd.add(mode);
        StringTokenizer st = new StringTokenizer(option);
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken());
        }
        Collections.addAll(cmd, args);
        return cmd.toArray(new String[cmd.size()]);
    }

    /**
     * Runs a command given as separate arguments, so no argument is split on whitespace.
     */
    private CommandResult runCommand(String[] cmdArray) {
        // Returns exit value Integer.MIN_VALUE when the process could not be started or the wait
        // was interrupted. Stdout lines are joined with no separator between them.
        Process p = null;
        StringBuilder sb = new StringBuilder();
    
        BufferedReader stdInput = null;
        try {
            p = Runtime.getRuntime().exec(cmdArray);
            // Stderr is drained on its own thread while stdout is read here, so a command writing
            // a lot to stderr cannot fill its pipe and block.
            FileUtils.StreamGobbler errorGobble = new FileUtils.StreamGobbler(p.getErrorStream(), null);
            errorGobble.start();
    
            //
            // Read stdout of command
            //
            stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
    
            // read the output from the command
            String line;
            while ((line = stdInput.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            // Failures are only logged, never thrown; callers see them through the exit value and
            // an empty or partial stdout.
            logger.error("Error running system command: " + e.getMessage());
        } finally {
    
            //
            // Clean up all streams
            //
            
            if (stdInput != null) {
                try {
                    stdInput.close();
                } catch (IOException e) { 
                }
            }
            
            if (p != null) {
                try {
                    p.getOutputStream().close();
                } catch (IOException e) {
                }
            }
            
            if (p != null) {
                try {
                    p.getInputStream().close();
                } catch (IOException e) {
                }
            }
        }
    
        // Waiting happens after stdout reaches end of stream, so the exit value is read only once
        // the process has finished.
        if (p != null) {
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                // Clearing p makes the result report Integer.MIN_VALUE instead of calling
                // exitValue() on a process that may still be running.
                p = null;
            }
        }
        
        CommandResult result = new CommandResult(p != null ? p.exitValue() : Integer.MIN_VALUE, sb.toString());
    
        return result;
    }


    /**
     * Get the du of a directory.
     * 
     * @param dir The directory.
     * @return the used space in megabytes.
     */
    @Override
    public long getSpace(String dir) {
        File tmpDir = new File(dir);
        // For a directory, a trailing separator is appended, so "/data" is passed to du as
        // "/data/".
        if (tmpDir.isDirectory()) {
            dir = tmpDir.getPath();
            if (!dir.endsWith(File.separator))
                dir = dir + File.separator;
        }
        long val = 0;
        // The "--" keeps a path beginning with "-" from being read as an option. With -s -m, du
        // prints one line such as "42\t/data/", and the first token, 42, is the size in megabytes.
        String response = runCommand(new String[] {"du", "-s", "-m", "--", dir}).stdout;
        StringTokenizer st = new StringTokenizer(response, " \t");
        if (st.hasMoreTokens()) {
            String space = st.nextToken();
            // Throws NumberFormatException if du printed something other than a number first.
            // Empty output, for example when du fails to run, returns 0.
            val = Long.parseLong(space);
        }
        return val;
    }

    /**
     * Delete a directory.
     * 
     * @param dir The path of the directory to delete.
     */
    @Override
    public void rmDir(String dir) {
        // Any failure is ignored; this method never reports whether the delete happened.
        String[] cmd = {"rm", "-rf", "--", dir};
        runCommand(cmd);
    }


    /**
     * Move a file in a new location.
     *
     * @param src filename
     * @param dst filename
     * @throws IOException
     * @see SystemCommand#moveFile(String, String)
     */
    @Override
    public void moveFile(String src, String dst) throws IOException {
        if ((src == null) || (src.isEmpty())) {
            throw new IllegalArgumentException();
        }

        if ((dst == null) || (dst.isEmpty())) {
            throw new IllegalArgumentException();
        }

        File f = new File(src);

        if (f.exists() == false) {
            throw new FileNotFoundException("File not found. Name = \"" + src + "\"");
        }

        // Arguments go to mv as separate array elements, so src and dst may contain spaces.
        String[] cmd = {"mv", "--", src, dst};
        CommandResult result = runCommand(cmd);
        if (result.exitValue != 0) {
            throw new IOException("mv command failed with exit code " + Integer.toString(result.exitValue));
        }
    }


    /**
     * Create a compressed archive from the contents of a directory
     *
     * @param sourceDirectory directory containing files to be archived.
     * @param archiveFilename output file name
     * @param compression compression descriptor.
     * @throws IOException
     * @see SystemCommand#createTarArchive(String, String, CompressionType)
     */
    @Deprecated
    @Override
    public void createTarArchive(String sourceDirectory, String archiveFilename, CompressionType compression)
        throws IOException {
        if ((sourceDirectory == null) || (sourceDirectory.isEmpty())) {
            throw new IllegalArgumentException();
        }

        if ((archiveFilename == null) || (archiveFilename.isEmpty())) {
            throw new IllegalArgumentException();
        }

        File f = new File(sourceDirectory);

        if (f.exists() == false) {
            throw new FileNotFoundException("File name = \"" + sourceDirectory + "\"");
        }
        
        if(f.isDirectory() == false) {
            throw new IOException('"' + sourceDirectory + "\" is not a directory");
        }

        // The directory and archive names are passed as separate arguments, so they may contain spaces.
        String[] cmd = tarCommand("-c", compression.getLinuxTarCommandLineOption(), "-f", archiveFilename,
                "-C", sourceDirectory, ".");
        
        CommandResult result = runCommand(cmd);
        if (result.exitValue != 0) {
            throw new IOException("tar command failed with exit code " + Integer.toString(result.exitValue));
        }
    }


    /**
     * Expand a compressed archive.
     *
     * @param archiveFilename
     * @param compression
     * @param destination
     * @throws IOException
     * @see SystemCommand#expandTarArchive(String, CompressionType, String)
     */
    @Deprecated
    @Override
    public void expandTarArchive(String archiveFilename, CompressionType compression, String destination)
        throws IOException {

        if ((destination == null) || (destination.isEmpty())) {
            throw new IllegalArgumentException();
        }

        if ((archiveFilename == null) || (archiveFilename.isEmpty())) {
            throw new IllegalArgumentException();
        }

        File f = new File(archiveFilename);

        if (f.exists() == false) {
            throw new FileNotFoundException("File name = \"" + archiveFilename + "\"");
        }

        f = new File(destination);
        if(f.exists() == false) {
            // The result of mkdirs is not checked; if creation fails, the tar step reports it
            // through a nonzero exit code.
            f.mkdirs();
        } else if(f.isDirectory() == false) {
            throw new IllegalArgumentException("Destination is not a directory: " + destination);
        }

        String[] cmd = tarCommand("-x", compression.getLinuxTarCommandLineOption(), "-f", archiveFilename, "-C", destination);
        CommandResult result = runCommand(cmd);
        if (result.exitValue != 0) {
            throw new IOException("tar command failed with exit code " + Integer.toString(result.exitValue));
        }
    }

         
}
