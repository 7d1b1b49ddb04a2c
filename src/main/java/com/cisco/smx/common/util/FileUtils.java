package com.cisco.smx.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private final static String clazz = FileUtils.class.getName();

    private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

    public static String SMX_HOME_PROP_NAME = "smx.home.path";

    public static final String SMX_HOME = System.getProperty(SMX_HOME_PROP_NAME, ".");
    public static final String CFG_DIRECTORY = "resources";

    /**
     * Utility function that given a file Name, it loads its bytes.
     * 
     * @param fileName
     * @return
     * @throws IOException
     */
    public static byte[] loadFullFileAsBytes(String fileName) throws IOException {

        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            File file = new File(fileName);
            // The buffer is sized from the file length on disk, truncated to int, and a single
            // read call fills it. A file over 2 GB or a short read gives a wrong or partly filled
            // array.
            byte[] data = new byte[(int) file.length()];
            is.read(data);
            return data;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Utility function that given a file Name, it returns the input stream instance to the caller.
     * 
     * @param fileName
     * @return
     * @throws IOException
     * @deprecated
     */
    @Deprecated
    public static InputStream loadFullFileAsStream(String fileName) throws IOException {

        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            File file = new File(fileName);
            byte[] data = new byte[(int) file.length()];
            is.read(data);
            // The whole file is copied into memory first, so the returned stream stays readable
            // after the file stream is closed below.
            return new ByteArrayInputStream(data);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Reads the given input stream to a string. The character encoding of this input stream should match the char
     * encoding param.
     * 
     * @param inStream
     *            given data stream
     * @param charset
     * @return
     * @throws IOException
     */
    public static String readInputStreamToString(InputStream inStream, Charset charset) throws IOException {
        final int bufferSize = 1024;
        StringBuilder sb = new StringBuilder();

        // The reader is never closed here, so the caller still owns inStream and must close it.
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, charset), bufferSize);
        char[] cbuf = new char[bufferSize];
        int charsRead = 0;

        while ((charsRead = in.read(cbuf, 0, bufferSize)) != -1) {
            sb.append(cbuf, 0, charsRead);
        }
        return sb.toString();
    }

    /**
     * this method loads the full file and returns it as a string
     * 
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String loadFullFileAsString(String fileName) throws IOException {
        // The platform default charset decides decoding, so the same file can read differently on
        // different hosts.
        Charset charset = Charset.defaultCharset();
        return loadFullFileAsString(fileName, charset);
    }

    /**
     * This method loads the full file and returns it as a string. Using an encoding scheme
     * 
     * @param fileName
     * @param charset
     * @return
     * @throws IOException
     */
    public static String loadFullFileAsString(String fileName, Charset charset) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            return readInputStreamToString(is, charset);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Returns an InputStream instance of the file if file exists, else null.
     * 
     * @param fileName
     * @return
     */
    public static InputStream loadFile(String fileName) {
        InputStream is = null;
        StringBuilder failure = new StringBuilder();
        String path = "/";
        is = loadFileAsResource(fileName);
        if (is == null) {
            failure.append("FileUtils.loadFile:" + fileName + " as resource failed");

            path = CFG_DIRECTORY + File.separator + fileName;
            is = loadFileFromPath(path, failure);
            if (is == null) {
                failure.append("\nFileUtils.loadFile:" + path + " failed");

                path = SMX_HOME + File.separator + CFG_DIRECTORY + File.separator + fileName;
                is = loadFileFromPath(path, failure);
                if (is == null) {
                    failure.append("FileUtils.loadFile:" + SMX_HOME + File.separator + CFG_DIRECTORY + File.separator
                            + fileName + " as relative path failed");
                    // The collected failure text is printed only when all three lookups fail, and
                    // null is returned.
                    System.out.println("" + failure);
                }
            }
        }
        return is;
    }

    /**
     * Returns an InputStream instance of the file if file exists, else null.
     * 
     * @param fileName
     * @return
     */
    public static InputStream loadFileAsResource(String fileName) {
        InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            in = new FileUtils().getClass().getResourceAsStream(fileName.startsWith("/") ? fileName : "/" + fileName);
        }
        return in;
    }

    /**
     * Returns an InputStream instance of the file if file exists, else null.
     * 
     * @param filePath
     * @return
     */
    public static InputStream loadFileFromPath(String filePath, StringBuilder errorMessage) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
        } catch (FileNotFoundException fnfe) {
            // errorMessage must not be null when the file is missing, or this append throws
            // NullPointerException.
            errorMessage.append("Loading " + filePath + " failed due to " + fnfe);
        }
        return is;
    }

    /**
     * Delete a directory is a form of depth first tree traversal.
     * 
     * @param dir
     * @return return true on success false on failure
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            // list() returns null if the directory cannot be read, which counts as a failure.
            String[] files = dir.list();
            if (files == null) {
                return false;
            }

            for (int i = 0; i < files.length; i++) {
                boolean success = deleteDir(new File(dir, files[i]));
                if (!success) {
                    // The walk stops at the first child that cannot be deleted, so some entries
                    // may already be gone when false is returned.
                    return false;
                }
            }
        }
        // A directory can only be deleted once it is empty, so children are removed first.
        return dir.delete();
    }

    /**
     * Deletes a file and returns true based on the success of the deletion.
     * 
     * @param fileName
     * @return
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isDirectory()) {
            return false;
        }
        return file.delete();
    }

    private static final Class<?>[] parameters = new Class[] { URL.class };

    /**
     * Adds a file to class path
     * 
     * @param s
     *            file to add
     * @throws IOException
     * @deprecated
     */
    @Deprecated
    public static void injectFileToClassPath(String s) throws IOException {
        File f = new File(s);
        injectFileToClassPath(f);
    }

    /**
     * Add a file to class path
     * 
     * @param f
     *            file to add
     * @throws IOException
     * @deprecated
     */
    @Deprecated
    public static void injectFileToClassPath(File f) throws IOException {
        injectURLToClassPath(f.toURL());
    }

    /**
     * Injects a URL to class loader
     * 
     * @param u
     *            URL to inject
     * @throws IOException
     * @deprecated
     */
    @Deprecated
    public static void injectURLToClassPath(URL u) throws IOException {

        Class<URLClassLoader> sysclass = URLClassLoader.class;

        try {
            URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            // This only works when the system class loader is a URLClassLoader with an accessible
            // addURL. Otherwise the cast or the reflection fails, and any such failure is reported
            // as IOException.
            Method method = sysclass.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader, u);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
    }

    /**
     * Returns the memory footprint of a given directory. Uses the depth first tree directory traversal.
     * 
     * @param dir
     * @return footprint in bytes of the directory and its contents.
     */
    public static long dirSizeInBytes(File dir) {
        if (dir.isFile()) {
            // A plain file counts as its own length. A directory itself adds nothing beyond its
            // contents.
            return dir.length();
        }

        File[] files = dir.listFiles();

        long size = 0;

        // listFiles() returns null for unreadable directories, which then count as zero.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                size += dirSizeInBytes(files[i]);
            }
        }
        return size;
    }

    /**
     * Moves a file from src to dest. If file already exist then it is deleted prior to move. Retries and timeout option
     * has been provided.
     * 
     * @param src
     * @param dst
     * @param retries
     *            number of retries before failing. (0==infinite retries)
     * @param retryWait
     *            interval between retries
     * @return true if moved else false.
     */
    public static boolean move(File src, File dst, int retries, long retryWait) throws IOException {
        boolean successful = false;

        if (src == null || dst == null) {
            logger.error(FileUtils.class.toString() + " Failed to move, got Null for src or dst");
        } else { // now make sure we are not moving directory to a file.
            if (src.isFile() && dst.isDirectory()) {
                // A file moved into a directory keeps its own name inside that directory.
                dst = new File(dst, src.getName());
            } else if (src.isDirectory() && dst.isFile()) {
                throw new IOException("Cannot move: source is a directory while destination is a file.");
            }

            logger.trace("Trying File.renameTo " + src.getName() + " to " + dst.getName());
            int retry = 0;

            // if dst exists, needs to delete it
            if (dst.exists()) {
                // The target is removed before any rename attempt. The delete result is ignored,
                // so a failed delete surfaces only as failed renames.
                dst.delete();
            }

            // With retries 0 the loop ends only on success or a SecurityException, so it can spin
            // forever.
            while (retries == 0 || retry++ < retries) {
                logger.trace(src.getName() + " -> " + dst.getName() + " Retry " + retry);

                try {
                    successful = src.renameTo(dst);
                } catch (SecurityException e1) {
                    logger.error(clazz, " Failed to move file using File.renameTo.", e1);
                    break;
                }

                if (successful) {
                    break;
                }

                if (retryWait > 0) {
                    try {
                        Thread.sleep(retryWait);
                    } catch (InterruptedException e) { // ignore, we will
                                                       // move on with
                                                       // retry logic.
                    }
                }
            }

            if (!successful) {
                // When renaming still fails, a Windows shell move is the fallback. On other
                // platforms exec throws IOException, which is logged, and false is returned.
                String[] mvCmd = { "cmd", "/c", "move", "/Y", src.getAbsolutePath(), dst.getAbsolutePath() };
                // /y no prompt
                Process process;
                try {
                    logger.trace("Runtime.getRuntime().exec: cmd /c move /Y " + src.getName() + " " + dst.getName());
                    process = Runtime.getRuntime().exec(mvCmd);
                    // If we do not process both of the output buffers for an
                    // external process, it may
                    // fill and stall the process before it completes.
                    StreamGobbler inputSg = new StreamGobbler(process.getInputStream());
                    StreamGobbler errorSg = new StreamGobbler(process.getErrorStream());
                    inputSg.start();
                    errorSg.start();

                    // Now wait for the process to complete in timeout of
                    // retries
                    retry = 0;

                    // The wait for the shell move is bounded at maxTries times retryWait. With
                    // retries 0 it checks only once, so the final check usually finds the process
                    // still running.
                    int maxTries = (retries <= 0 ? 1 : retries);
                    while (retry++ < maxTries) {
                        try {
                            int exitStat = process.exitValue();
                            successful = exitStat == 0;
                            break; // got exit status, process completed, break
                                   // and set successful based on exit value.
                        } catch (IllegalThreadStateException e) {
                            // not exited yet.
                        }

                        try {
                            // With retryWait 0 this loop polls exitValue without pausing.
                            Thread.sleep(retryWait);
                        } catch (InterruptedException e) {
                        }
                    }

                    try {
                        int exitStat = process.exitValue();
                        successful = exitStat == 0;

                    } catch (IllegalThreadStateException e) {
                        logger.error("process.destroy(): cmd /c move /Y " + src.getName() + " " + dst.getName());
                        // If the process is still running after the wait, it is killed and the
                        // move counts as failed.
                        process.destroy();
                    }

                } catch (IOException e) {
                    logger.error(clazz, "Failed while moving file/dir using move command.", e);
                }
            }
        }

        return successful;
    }

    /**
     * Utility class to prevent run away move process. It consumes all output streams and does not let the exec process
     * block.
     */

    public static class StreamGobbler extends Thread {
        InputStream is;
        OutputStream os;

        public StreamGobbler(InputStream is) {
            this(is, null);
        }

        public StreamGobbler(InputStream is, OutputStream redirect) {
            this.is = is;
            this.os = redirect;
        }

        @Override
        public void run() {
            BufferedReader br = null;
            try {
                PrintWriter pw = null;
                if (os != null) {
                    pw = new PrintWriter(os);
                }
                br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (pw != null) {
                        pw.println(line);
                    }
                }
                if (pw != null) {
                    // The redirect stream is flushed but never closed, so whoever supplied it
                    // still owns it.
                    pw.flush();
                } // flush it if we were redirecting , we do not need if it is a
                  // black hole
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        System.out.println("Size=" + dirSizeInBytes(new File("c:\\tmp")) / 1024);

        File srcDir = new File("./target/testSrcDir");

        srcDir.mkdirs();

        File destDir = new File("./target/testDstDir");

        try {
            boolean moved = move(srcDir, destDir, 0, 100);
            if (moved) {
                System.out.println("moved " + srcDir + " to " + destDir);
                moved = move(destDir, srcDir, 0, 100);
                if (moved) {
                    System.out.println("moved " + destDir + " to " + srcDir);
                }
            } else {
                System.out.println("Failed to move " + srcDir + " to " + destDir);
            }
            srcDir.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the resource resourcePath/filename found through the class loader of {clazz} to the provided dir
     * 
     * @param clazz
     * @param resourcePath
     * @param filename
     * @param dir
     *            where the file at resource, resource/filename will be copied to
     */
    public static boolean copyResourceToDir(Class<?> clazz, String resourcePath, String filename, String dir) {
        boolean rc = true;
        // Resource names always use "/" as the separator, whatever the platform.
        String s = resourcePath + "/" + filename;
        InputStream inputStream = clazz.getClassLoader().getResourceAsStream(s);
        if (inputStream != null) {
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];
                int readBytes;

                outputStream = new FileOutputStream(new File(dir + File.separator + filename));

                // The loop stops on a return of 0 as well as -1. For InputStream, 0 only occurs
                // with an empty buffer, so this matches end of stream here.
                while ((readBytes = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, readBytes);
                }
            } catch (IOException e) {
                logger.error("Error when copying resource to dir.", e);
                rc = false;
            } finally {
                try {
                    inputStream.close();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    logger.error("Failed to close streams when copying resource to dir.", e.getMessage());
                    rc = false;
                }
            }
        } else {
            logger.error("Failed to find resource when copying resource to dir.");
            rc = false;
        }
        return rc;
    }

}
