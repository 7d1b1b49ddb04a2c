/*
 * Provides file-system helpers for moving, copying, deleting, searching, serializing and archiving
 * files. Each mutating operation checks AppLauncher.isOffBox: when it is set the work is done with
 * java.nio calls, otherwise a sudo shell command is run through LinuxSystemCommand and a non-zero
 * exit value is turned into an IOException carrying the command output. Most public methods catch
 * that exception, log it and return false, null or an empty string instead of throwing. The
 * archive helpers extract a tarball with TarUtil into a temporary tree, add or delete files there,
 * list the tree and repack it with commons-compress. The static pathsFound list is shared by every
 * findFile call.
 */
package com.cisco.ngfw.configdispatcher.utils;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.LinuxSystemCommand.CommandResult;
import com.cisco.ngfw.utils.FileWithTimeStamp;
import com.cisco.ngfw.utils.TarUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;

public class FileOperations {
    private static final Logger logger = Logger.getLogger(FileOperations.class);
    /**
     * Holds the result of the most recent findFile call; the same list object is cleared and
     * handed back on every call, so a later call empties the list a caller may still hold.
     */
    private static List<String> pathsFound = new ArrayList<>();

    /**
     * Options for copy; SYNC_FILE_TO_DISK forces the copied data onto disk before copy returns.
     */
    public enum COPY {
        SYNC_FILE_TO_DISK
    }

    /**
     * Deletes every entry directly inside path whose name begins with filePatternString, so this
     * is a prefix match, not a glob. It returns true even when some File.delete calls fail,
     * because their results are not checked. If path is not a readable directory, listFiles yields
     * null, the loop throws a NullPointerException, and the catch block turns it into false.
     */
    public static boolean cleanUpFiles(String path, String filePatternString)  {
        try {
            String filePattern = filePatternString;
            File dir = new File(path);
            File [] toBeDeleted = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith(filePattern);
                }
            });

            for(File f : toBeDeleted) {
                f.delete();
                logger.debug("Cleaned up file:" + f.getName());
            }
            return true;
        } catch (Exception e) {
            logger.error("Exception: File Path is wrong:"+ e);
        }
        return false;
    }

    /**
     * Renames src to dst, replacing any existing dst, and returns false instead of throwing on any
     * IOException, including a failed sudo mv.
     */
    public static boolean move(String src, String dst ) {
        LinuxSystemCommand commandLine = new LinuxSystemCommand();
        Path srcPath = Paths.get(src);
        Path dstPath = Paths.get(dst);
        try {
            // Off-box first asks for an atomic rename; a file system that cannot do that (for
            // example across mount points) raises AtomicMoveNotSupportedException and the move is
            // retried as a plain replace.
            if (AppLauncher.isOffBox) {
                try {
                    Files.move(srcPath, dstPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    logger.debug(e);
                    logger.debug("Encountered AtomicMoveNotSupportedException: Attempting Non atomic move");
                    Files.move(srcPath, dstPath, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // On-box the paths are joined into the command with single spaces, so each path
                // must be one shell word.
                String cli = "sudo /bin/mv " + src + " " + dst;
                CommandResult result = commandLine.systemCmdWithOutput(cli);
                if (result.exitValue != 0) {
                    logger.error("Move failed : " + cli + " [ " + result.outputStr + " ] ");
                    throw new IOException(result.outputStr);
                }
            }
            return true;
        } catch (IOException e) {
            logger.trace("Move Operation Failed: Src:" + src + "  Dst:" + dst + "Skipping Exception:" + e);
            logger.error(e);
        }
        return false;
    }

    /**
     * Copies one file with the backend chosen by isOffBox and returns false when the helper throws
     * an IOException. Example: copy("/a/x.cfg", "/b/", COPY.SYNC_FILE_TO_DISK) places /b/x.cfg if
     * /b is a directory and syncs it before returning true.
     */
    public static boolean copy(String src, String dst, COPY... copyFlags) {
        LinuxSystemCommand commandLine = new LinuxSystemCommand();
        Path srcPath = Paths.get(src);
        Path dstPath = Paths.get(dst);
        // Collects the varargs into a set so the helpers can test for a flag with contains;
        // passing no flags gives an empty set, meaning no sync.
        Set<COPY> copyFlagsSet  =
                new HashSet<>(Arrays.stream(copyFlags).collect(Collectors.toSet()));
        try {
            if (AppLauncher.isOffBox) {
               copyFilesInOffbox(srcPath, dstPath, copyFlagsSet);
            } else {
               copyFilesInOnbox(srcPath, dstPath, copyFlagsSet);
            }
            return true;
        } catch (IOException e) {
            logger.trace("Copy Operation Failed: Src:" + src + "  Dst:" + dst + "Skipping Exception:" + e);
            logger.error(e);
        }
        return false;
    }

    /**
     * Runs sudo cp, so the source and destination may be owned by root. A destination that is an
     * existing directory receives the source's file name. Otherwise the destination is taken as
     * the full target path and its parent is created with mkdir -p first.
     */
    private static void copyFilesInOnbox(Path srcPath, Path dstPath, Set<COPY> copyFlagsSet)  throws IOException {
        LinuxSystemCommand commandLine = new LinuxSystemCommand();
        String dstFileLocation = dstPath.toAbsolutePath().toString();
        if (Files.isDirectory(dstPath)) {
            // Example: src /a/x.cfg and dst /b (a directory) give /b/x.cfg.
            dstFileLocation += File.separator + srcPath.getFileName();
        } else {
            //Check if parentDirectory exists
            if (!Files.exists(dstPath.getParent())) {
                String cli = "sudo /bin/mkdir -p " + dstPath.getParent();
                CommandResult result = commandLine.systemCmdWithOutput(cli);
                if (result.exitValue != 0) {
                    logger.error("mkdir failed : " + cli + " [ " + result.outputStr + " ] ");
                    throw new IOException(result.outputStr);
                }
            }
        }

        String cli = "sudo /bin/cp " + srcPath + " " + dstFileLocation;
        CommandResult result = commandLine.systemCmdWithOutput(cli);

        if (result.exitValue != 0) {
            logger.error("copy failed : " + cli + " [ " + result.outputStr + " ] ");
            throw new IOException(result.outputStr);
        }

        // sync -f flushes the file system that holds the destination file, so the copy survives a
        // power loss once the method returns.
        if (copyFlagsSet.contains(COPY.SYNC_FILE_TO_DISK)) {
            String syncCli = String.join(" ", "sudo ", "/bin/sync -f", dstFileLocation);
            result = commandLine.systemCmdWithOutput(syncCli);
            if (result.exitValue != 0) {
                logger.error("sync failed : " + syncCli + " [ " + result.outputStr + " ] ");
                throw new IOException(result.outputStr);
            }
        }
        logger.debug("Copy file at destination:" + dstFileLocation + " result: "
                + Files.exists(Paths.get(dstFileLocation)));
    }

    /**
     * Java-only copy used off-box. It uses the same rule for resolving a directory destination as
     * the on-box path and creates missing parent directories with createDirectories.
     */
    private static void copyFilesInOffbox(Path srcPath, Path dstPath, Set<COPY> copyFlagsSet) throws IOException {
        LinuxSystemCommand commandLine = new LinuxSystemCommand();
        if (Files.isDirectory(dstPath)) {
           dstPath = dstPath.resolve(srcPath.getFileName());
        } else {
            if (!Files.exists(dstPath.getParent())) {
                Files.createDirectories(dstPath.getParent());
            }
        }

        File dstFile = dstPath.toFile();
        // Writes through a FileOutputStream rather than Files.copy(Path, Path) so that the open
        // descriptor can be synced below; an existing destination file is truncated and
        // overwritten.
        try(FileOutputStream outStream = new FileOutputStream(dstFile)) {
            Files.copy(srcPath, outStream);
            // Carries the source's modification time over to the copy, which findLatestFile and
            // the tar entry timestamps later depend on.
            dstFile.setLastModified(srcPath.toFile().lastModified());

            if (copyFlagsSet.contains(COPY.SYNC_FILE_TO_DISK)) {
                // FileDescriptor.sync blocks until the written bytes reach the storage device; it
                // must run before the try block closes the stream.
                outStream.getFD().sync();
            }
            logger.debug("Copy file at destination:" + dstPath
                    + " result: " + Files.exists(dstPath));
        }
    }

    /**
     * Deletes a single regular file and returns false for a directory without touching it. A
     * missing file also gives false, because off-box Files.delete throws NoSuchFileException and
     * on-box rm exits non-zero.
     */
    public static boolean removeFile(String tobeRemoved) {
        Path tobeRemovedPath = Paths.get(tobeRemoved);
        LinuxSystemCommand commandLine = new LinuxSystemCommand();
        try {
            if (Files.isDirectory(tobeRemovedPath)) {
                 return false;
            } else {
                if (AppLauncher.isOffBox) {
                    Files.delete(tobeRemovedPath);
                } else {
                    String cli = "sudo /bin/rm " + tobeRemovedPath;
                    CommandResult result = commandLine.systemCmdWithOutput(cli);
                    if (result.exitValue != 0) {
                        logger.error("remove failed : " + cli + " [ " + result.outputStr + " ] ");
                        throw new IOException(result.outputStr);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            logger.trace("Remove File Operation Failed:" + tobeRemoved + "Skipping Exception:" + e);
            logger.error(e);
        }
        return false;
    }

    
    /**
     * Deletes a directory tree depth first: files in each directory are removed, then the
     * directory itself. A failure in a subdirectory only shows up here as a failure to remove the
     * now non-empty parent, because the recursive call's boolean result is not checked. A path
     * that does not exist or is not a directory makes newDirectoryStream throw, which gives false.
     */
    public static boolean removeDirectory(String tobeRemoved) {
        LinuxSystemCommand commandLine = new LinuxSystemCommand();
        Path tobeRemovedPath = Paths.get(tobeRemoved);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(tobeRemovedPath)) {
            for (Path file : stream) {
                if (Files.isDirectory(file)) {
                    removeDirectory(file.toString());
                } else {
                    if (AppLauncher.isOffBox) {
                        Files.delete(file);
                    } else {
                        String cli = "sudo /bin/rm " + file.toString();
                        CommandResult result = commandLine.systemCmdWithOutput(cli);
                        if (result.exitValue != 0) {
                            logger.error("error while removing file " + cli + " [ " + result.outputStr + " ] ");
                            throw new IOException(result.outputStr);
                        }
                    }
                }
            }

            // The directory is removed only after the stream loop, because rmdir and Files.delete
            // both fail on a directory that still has entries.
            if (AppLauncher.isOffBox) {
                Files.delete(tobeRemovedPath);
            } else {
                String cli = "sudo /bin/rmdir " + tobeRemovedPath.toString();
                CommandResult result = commandLine.systemCmdWithOutput(cli);
                if (result.exitValue != 0) {
                    logger.error("error while removing dir " + cli + " [ " + result.outputStr + " ] ");
                    throw new IOException(result.outputStr);
                }
            }
            return true;
        } catch (IOException e) {
            logger.trace("Remove Directory Operation Failed:" + tobeRemoved + "Skipping Exception:" + e);
            logger.error(e);
        }
        return false;
    }

    /**
     * Copies a file line by line into the debug log. It decodes with the platform default charset,
     * and a read error is logged, not rethrown.
     */
    public static void printFileToLog(String file) {
        Path fileToPrint = Paths.get(file);
        String line = null;
        try (InputStream in = Files.newInputStream(fileToPrint);
             BufferedReader reader =
                     new BufferedReader(new InputStreamReader(in))) {
            while ((line = reader.readLine()) != null) {
                logger.debug(line);
            }
        } catch (IOException e) {
            logger.trace("Print File to Log Operation Failed:" + file + "Skipping Exception:" + e);
            logger.error(e);
        }
    }

    /**
     * Returns the whole file decoded as UTF-8. A missing file gives FileNotFoundException, and a
     * read failure is logged and rethrown, so the caller never sees null.
     */
    public static String readFromFile (String file) throws IOException {
        String fileContent = null;
        if(doesExist(file)) {
            try {
                Path fileToRead = Paths.get(file);
                fileContent = new String(Files.readAllBytes(fileToRead), StandardCharsets.UTF_8);
            } catch (IOException ipe) {
                logger.error("Failed in reading file "+file,ipe);
                fileContent = null;
                throw ipe;
            }
        } else {
            throw new FileNotFoundException(file);
        }

        return fileContent;
    }

    /**
     * Extracts a bundle archive under targetDir, then extracts each nested archive it contains
     * into a folder beside it. Null arguments or an outer file name that TarUtil.stripExtension
     * rejects return false before anything is written. Errors from TarUtil propagate to the
     * caller.
     */
    public static boolean unarchiveBundleTree(String archiveFilePath, String targetDir)
            throws FileNotFoundException, IOException {
        logger.debug("unarchiveBundleTree(" + archiveFilePath + ", " + targetDir + ")->" );
        if(archiveFilePath == null || targetDir == null ) {
            logger.error("Null filename strings input");
            return false;
        }

        String strippedName= TarUtil.stripExtension(new File(archiveFilePath));
        if(strippedName == null) {
            logger.error("Invalid archive file " + archiveFilePath);
            return false;
        }
        logger.debug("Extracting package bundle " + archiveFilePath + " under " + targetDir);
        TarUtil.extractTarFile(new File(archiveFilePath),new File(targetDir));
        logger.debug("Extracted package bundle " + archiveFilePath + " under " + targetDir);
        // Lists the outer archive again to find the nested archives. Entry paths are relative, so
        // each is resolved against targetDir, where the first extraction placed it.
        List<File> clusterPkgContents = TarUtil.listTarFile(new File(archiveFilePath));
        if(clusterPkgContents.size() > 0) {
            Iterator<File> clusterPkgContentsIterator = clusterPkgContents.iterator();
            while (clusterPkgContentsIterator.hasNext()) {
                File clusterPkgContent = clusterPkgContentsIterator.next();
                String clusterPkgContentFilename = clusterPkgContent.getPath();
                logger.trace("Processing TAR Entry - " + clusterPkgContentFilename);
                // Entries ending in .db are left as extracted. Any other entry whose extension
                // stripExtension recognizes is extracted a second time.
                if(clusterPkgContentFilename.endsWith(".db") == false ) {
                    strippedName= TarUtil.stripExtension(clusterPkgContent);
                    logger.trace("Package file name without extenstion " + strippedName);
                    if(strippedName!=null) {
                        String clusterPkgContentFolder = clusterPkgContent.getParent();
                        // Example: entry pkg/foo.tgz with a stripped name of foo under targetDir
                        // /t is extracted from /t/pkg/foo.tgz into /t/pkg/foo.
                        String sourcePkgName = targetDir +'/'+clusterPkgContentFilename;
                        String targetPkgExtractionDir = targetDir + '/' + clusterPkgContentFolder + '/' + strippedName;
                        TarUtil.extractTarFile(new File(sourcePkgName), new File(targetPkgExtractionDir));
                    }
                }
            }
        }

        logger.debug("unarchiveBundleTree(" + archiveFilePath + ", " + targetDir + ")<-" );
        return true;
    }

    /**
     * Walks targetDir recursively and collects every file or directory whose last path element
     * matches the glob fileName. Example: "*.db" matches /t/db/1/x.db but not /t/db/1/x.db.bak.
     * Null arguments return a fresh empty list; otherwise the shared pathsFound list is returned.
     */
    public static List<String> findFile(String fileName, String targetDir)
            throws FileNotFoundException, IOException {
        List<String>returnResult = new ArrayList<String>();
        pathsFound.clear();

        if(fileName == null || targetDir == null ) {
            logger.error("Null filename strings input");
            return returnResult;
        }

        final PathMatcher matcher =
                FileSystems.getDefault().getPathMatcher("glob:" + fileName);
        File file =  new File(targetDir);
        Path directory = file.toPath();
        logger.debug("unarchive Tree: " + file);
        // Errors from walkFileTree (such as a missing targetDir) propagate as IOException, and
        // pathsFound then keeps whatever was added before the failure.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path fileAsPath, BasicFileAttributes attrs) throws IOException {
                logger.trace("visiting " + fileAsPath);
                Path candidate = fileAsPath.getFileName();
                if (candidate!=null && matcher.matches(candidate)) {
                    logger.trace("Found file matching pattern " + fileAsPath.toString());
                    pathsFound.add(fileAsPath.toString());
                    logger.trace("File matching pattern " + pathsFound);
                }
                return FileVisitResult.CONTINUE;
            }
            // Directories are matched after their contents have been visited, so a matching
            // directory is listed after any matching files inside it. targetDir itself is also
            // tested here.
            @Override public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                logger.trace("inside directory " + dir);
                Path candidate = dir.getFileName();
                if (candidate!=null && matcher.matches(candidate)) {
                    logger.trace("Found file matching pattern " + dir.toString());
                    pathsFound.add(dir.toString());
                    logger.trace("File matching pattern " + pathsFound);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        logger.debug("File matching pattern " + pathsFound);
        return pathsFound;
    }

    /**
     * Returns the name whose last-modified time is strictly greatest, so on a tie the earlier list
     * entry wins. Null entries and files whose time cannot be read are skipped. An empty list, or
     * one where nothing is readable, returns the empty string. Example: times 5, 9, 9 select the
     * second name.
     */
    public static String findLatestFile(List<String> fileList)  {
        String latest ="";
        FileTime lastFileTime = null;
        for(int i= 0; i<fileList.size(); i++) {
          String fileName = fileList.get(i);
          if(fileName!= null) {
              Path filePath = Paths.get(fileName);
              if(filePath != null) {
                  try {
                      FileTime fileTime = Files.getLastModifiedTime(filePath);
                      logger.trace(fileName + fileTime);
                      if(lastFileTime == null) {
                          lastFileTime = fileTime;
                          latest = fileName;
                          logger.trace("Found file with later time stamp: " + latest);
                      } else if(fileTime.compareTo(lastFileTime)>0) {
                          lastFileTime = fileTime;
                          latest = fileName;
                          logger.trace("Found file with later time stamp: " + latest);
                      }
                  } catch(IOException e) {
                      logger.trace("Exception while finding latest time stamp file. Exception:" + e);
                      logger.error(e);
                  }
              }
          }
        }
        logger.debug("Latest time stamp file is: " + latest);
        return latest;
    }

    /**
     * Deletes the whole directory tree that contains the given file, along with everything else in
     * it, and returns removeDirectory's result. A path with no parent gives a null name, which
     * makes Paths.get throw; the catch turns that into false.
     */
    public static boolean removeParentDirectoryContainingThisFile(String fullRelocatedFilePath) {
        try {
            File file = new File(fullRelocatedFilePath);
            String parentDirName = file.getParent();
            logger.debug("Cleaning up Directory:" + parentDirName);
            return removeDirectory(parentDirName);
        } catch (Exception e) {
            logger.trace("Remove Parent Directory Failed." + " DirPath: " + fullRelocatedFilePath + " Skipping Exception:" + e);
            logger.error(e);
        }
        return false;
    }

    /**
     * Appends data plus a newline to the file, truncating it first once it has reached fileSizeMax
     * bytes. The size is checked before writing, so the file can exceed the limit by one record.
     * Example: with a limit of 1000 and a 1000-byte file, the file is emptied and then holds only
     * the new line.
     */
    public static void appendToFile(String filePath, String data, long fileSizeMax) {
        FileWriter file = null;
        try {
            // The writer is opened in append mode before the size check. After rotateFile
            // truncates the file, the next write therefore lands at the new end, which is the
            // start of the file.
            file = new FileWriter(filePath,true);
            long fileSize = new File(filePath).length();
            if(fileSize >= fileSizeMax) {
                rotateFile(filePath);
            }
            file.write(data);
            file.append("\n");
            file.flush();
            logger.trace("Writing to file" + filePath);
        } catch (IOException ex) {
            logger.error("Failed to write data:"+ data + " to file:" + filePath, ex);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {
                    logger.error("Failed to close the file: " + filePath, ex);
                }
            }
        }
    }

    /**
     * Empties the file in place by setting its length to zero. No older copy is kept, and the file
     * is created if it does not exist.
     */
    public static void rotateFile(String filePath) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filePath, "rw");
            file.seek(0);
            file.setLength(0);
            logger.trace("Rotating File: " + filePath);
        } catch (IOException e) {
            logger.error("Failed to Open File: " + filePath, e);
        } finally {
            if (file != null) {
                try{
                    file.close();
                } catch(IOException ex ) {
                    logger.error("Failed to close the file: " + filePath, ex);
                }
            }
        }
    }

    /**
     * Recursively adds every non-directory entry under parentDirectory to listOfFiles and returns
     * that same list. The directory must exist and be readable, or listFiles returns null and the
     * loop throws a NullPointerException.
     */
    public static List<File> getListOfFilesInDirectory (final File parentDirectory, List<File> listOfFiles) {
        final File[] files = parentDirectory.listFiles();

        for (final File file : files) {
            if (file.isDirectory()) {
                getListOfFilesInDirectory(file, listOfFiles);
            } else {
                listOfFiles.add(file);
            }
        }
        return listOfFiles;
    }

    /**
     * Prunes rootDir so that only the paths in filesToRetain survive. A missing rootDir is
     * ignored. A null or empty list deletes every file and directory, including rootDir itself.
     * The first failed deletion aborts the walk with an IOException.
     */
    public static void deleteFilesNotMatching(File rootDir, List<String> filesToRetain) throws IOException {
        LinuxSystemCommand commandLine = new LinuxSystemCommand();
        Path directory = rootDir.toPath();
        logger.debug ("deleteFilesNotMatching : RootDir is " + rootDir + " list of files is " + filesToRetain);
        if (directory.toFile().exists()) {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                                throws IOException {
                    String fileName = file.toString ();
                    if (filesToRetain != null && !filesToRetain.isEmpty()) {
                       // Retained files are compared by exact string equality with Path.toString,
                       // so the entries must be spelled the way the walk builds paths from rootDir
                       // (same absolute or relative form, no trailing separator).
                       if (!filesToRetain.contains (fileName)) {
                           logger.debug(" > del   " + file);
                           if (AppLauncher.isOffBox) {
                               Files.delete(file);
                           } else {
                               String cli = "sudo /bin/rm " + file;
                               CommandResult result = commandLine.systemCmdWithOutput(cli);
                               if (result.exitValue != 0) {
                                   logger.error("failed to delete file " + cli + " [ " + result.outputStr + " ] ");
                                   throw new IOException(result.outputStr);
                               }
                           }
                       }
                    } else {
                        logger.debug(" > del   " + file);
                        if (AppLauncher.isOffBox) {
                            Files.delete(file);
                        } else {
                            String cli = "sudo /bin/rm " + file;
                            CommandResult result = commandLine.systemCmdWithOutput(cli);
                            if (result.exitValue != 0) {
                                logger.error("failed to delete file " + cli + " [ " + result.outputStr + " ] ");
                                throw new IOException(result.outputStr);
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                                throws IOException {
                    String dirName = dir.toString ();
                    if (filesToRetain != null && !filesToRetain.isEmpty()) {
                        // A directory is kept while any retained path starts with its name as a
                        // plain string. Because postVisitDirectory runs after the contents are
                        // processed, a directory is deleted only after its unretained files are
                        // gone. Example: retaining /r/a/x.cfg keeps /r/a and /r but removes /r/b.
                        if (filesToRetain.stream().noneMatch(file -> file.startsWith (dirName))) {
                                logger.debug(" > rmdir " + dir);
                                if (AppLauncher.isOffBox) {
                                    Files.delete(dir);
                                } else {
                                    String cli = "sudo /bin/rmdir " + dir;
                                    CommandResult result = commandLine.systemCmdWithOutput(cli);
                                    if (result.exitValue != 0) {
                                        logger.error("failed to delete directory " + cli + " [ " + result.outputStr + " ] ");
                                        throw new IOException(result.outputStr);
                                    }
                                }
                        }
                    } else {
                        logger.debug(" > rmdir " + dir);
                        if (AppLauncher.isOffBox) {
                            Files.delete(dir);
                        } else {
                            String cli = "sudo /bin/rmdir " + dir;
                            CommandResult result = commandLine.systemCmdWithOutput(cli);
                            if (result.exitValue != 0) {
                                logger.error("failed to delete directory " + cli + " [ " + result.outputStr + " ] ");
                                throw new IOException(result.outputStr);
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Writes the given files into a tar archive whose compression follows the file name: .tgz or
     * .tar.gz use gzip, .tar.bz2 uses bzip2, and anything else is written uncompressed. Entry
     * names are relative to SSP_DEPLOY_PREFIX_TEMP. IOExceptions propagate to the caller.
     */
    public static void createTarFile(File tarFile, File... files) throws IOException
    {
        logger.info("Entered createTarFile");
        TarArchiveOutputStream tarOut = null;
        logger.debug(
                "CreateTarFile: "+tarFile.getAbsolutePath());

        if (tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz")) {
            tarOut = new TarArchiveOutputStream(new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))));
        } else if (tarFile.getName().endsWith(".tar.bz2")) {
            tarOut = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))));
        } else {
            tarOut = new TarArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile)));
        }

       logger.debug("Total number of files : " + files.length);

        for (File file : files) {

            addFileToTar(tarOut, file);
        }

        // finish writes the end-of-archive records, and close then flushes and closes the
        // compressor and the file.
        tarOut.finish();
        tarOut.close();
        logger.info("Exit createTarFile");
    }

    /**
     * Adds one file as an entry named by its path relative to SSP_DEPLOY_PREFIX_TEMP.
     * Path.relativize needs both paths to be absolute or both relative; a mixed pair throws
     * IllegalArgumentException.
     */
    private static void addFileToTar(TarArchiveOutputStream tarOut, File file) throws IOException
    {

        Path rootpath = Paths.get(Constants.SSP_DEPLOY_PREFIX_TEMP);
        logger.debug("Adding a file : " + rootpath.relativize(file.toPath()).toString());

        // The File-based constructor copies the file's size and modification time into the entry
        // header.
        TarArchiveEntry tarEntry = new TarArchiveEntry(file.getAbsoluteFile(), rootpath.relativize(file.toPath()).toString());

        // GNU long-name mode lets entry names longer than the 100-character tar header field be
        // stored instead of causing an error.
        tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

        FileInputStream is = new FileInputStream(file.getAbsolutePath());

        tarOut.putArchiveEntry(tarEntry);
        IOUtils.copy(is, tarOut);

        tarOut.closeArchiveEntry();
        is.close();
    }

    /**
     * Follows symbolic links, and returns false both for a missing path and for one whose
     * existence cannot be determined.
     */
    public static boolean doesExist(String fullRelocatedFilePath) {
        return (Files.exists(Paths.get(fullRelocatedFilePath)));
    }

    /**
     * Writes the whole list as one Java-serialized object and returns false on any IOException.
     * Every element must be Serializable, or writeObject throws NotSerializableException and the
     * method returns false.
     */
    public static <T> boolean serializeToFile(List<T> toSerialize, String fullRelocatedFilePath) {
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOuputStream = null;
        boolean rc = true;
        try {
            fileOuputStream = new FileOutputStream(new File(fullRelocatedFilePath));
            objectOutputStream
                    = new ObjectOutputStream(fileOuputStream);

                objectOutputStream.writeObject(toSerialize);
        } catch (IOException e) {
            rc = false;
            logger.error("Could not save to " + fullRelocatedFilePath, e);
        } finally {
            // Closing the object stream also closes the file stream beneath it, so the second
            // close only matters when creating the ObjectOutputStream itself failed.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch(IOException e) {
                    logger.error("Error saving to file", e);
                }
            }
            if (fileOuputStream != null) {
                try {
                    fileOuputStream.close();
                } catch(IOException e) {
                    logger.error("Error saving to file", e);
                }
            }
        }
        return rc;
    }

    /**
     * Reads back a list written by serializeToFile. Any read or class-loading failure is logged
     * and null is returned. The cast is unchecked, so a wrong element type only surfaces as a
     * ClassCastException where an element is used.
     */
    public static  <T> List<T> deserializeFromFile(String fullRelocatedFilePath) {
        List<T>deserialized = null;
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(fullRelocatedFilePath));
            objectInputStream = new ObjectInputStream(fileInputStream);
            deserialized = (List<T>) objectInputStream.readObject();
        } catch (ClassNotFoundException | IOException e) {
            logger.error("Failed to read", e);
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch(IOException e) {
                    logger.error("Error reading file", e);
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch(IOException e) {
                    logger.error("Error reading file", e);
                }
            }
        }

        return deserialized;
    }

    /**
     * For .tgz and .tar.gz archives, it extracts the archive into tempExtractDirectory, deletes
     * filesToBeRemoved, repacks the rest and returns the new archive's absolute path. Any other
     * suffix, or any failure, returns archiveFilePath unchanged. The temporary tree and the new
     * archive are left on disk for the caller.
     */
    public static String removeFilesAndRecreateArchive(String archiveFilePath,
                                                       String tempExtractDirectory, String archiveName, List<File > filesToBeRemoved) {
        logger.info("Entered removeFilesFromArchive");

        try {
            File tarFile = new File(archiveFilePath);
            if (tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz"))
            {
                logger.debug("Its either .tgz or .tar.gz file : " + tarFile.getAbsolutePath());

                logger.debug("Tarfile before extracting is : " + tarFile.getAbsolutePath() + " and its size is : " + tarFile.length());

                File destination = new File(tempExtractDirectory);
                TarUtil.extractTarFile(tarFile, destination);

                logger.debug("Able to extract file " + tarFile.getAbsolutePath() + " to "
                        + tempExtractDirectory + " successfully");

                 // The listed files must point into the extracted tree for the deletion to affect
                 // the new archive; files that are already missing are skipped.
                 deleteFiles (filesToBeRemoved);
                //Now archive the remaining files
                //create tar archive of the temp location.
                tarFile = new File(tempExtractDirectory + archiveName);

                // The tree is listed before createTarFile creates the new archive inside it, so
                // the archive does not contain itself. The path is built by string concatenation,
                // so tempExtractDirectory needs a trailing separator.
                List<File> listOfFiles = new ArrayList<>();

                getListOfFilesInDirectory(destination, listOfFiles);

                logger.debug("Number of files in the location : " + destination + " are : " + listOfFiles.size());

                // Uses the overload with a root path, so entry names are relative to
                // tempExtractDirectory and the repacked layout matches the original extraction.
                FileOperations.createTarFile(tarFile, tempExtractDirectory, listOfFiles.toArray(new File[0]));

                logger.debug("Tarfile after creating is : " + tarFile.getAbsolutePath() + " and its size is : " + tarFile.length());

                archiveFilePath = tarFile.getAbsolutePath();

            }
        } catch (Exception ex) {
            logger.error("Exception : " + ex);
            logger.debug("Unable to extarct or create tar file " + archiveFilePath + " to "
                    + tempExtractDirectory + " successfully");

        }

        logger.info("Exit removeFilesFromArchive");

        return archiveFilePath;
    }

    /**
     * Adds files to a .tgz or .tar.gz archive in place: it extracts the archive, copies each file
     * into the folder given by its deploy path, repacks the tree and moves the result over
     * archiveFilePath. A null or empty list returns at once and leaves the temporary directory
     * alone. Otherwise the temporary directory is always removed in finally, even for other
     * suffixes or after a failure.
     */
    public static void addFilesToArchive(String archiveFilePath,
                                        String tempExtractDirectory, String archiveName, List<LinaFileInfo> filesToBeAdded) {

        if (filesToBeAdded == null || filesToBeAdded.size() <= 0) {
            return;
        }

        logger.info("Adding files to archive = " + archiveFilePath);

        try {
            File tarFile = new File(archiveFilePath);
            if (tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz")) {
                logger.debug("Its either .tgz or .tar.gz file : " + tarFile.getAbsolutePath());

                logger.debug("Tarfile before extracting is : " + tarFile.getAbsolutePath() + " and its size is : " + tarFile.length());

                File destination = new File(tempExtractDirectory);
                TarUtil.extractTarFile(tarFile, destination);

                logger.debug("Able to extract file " + tarFile.getAbsolutePath() + " to "
                        + tempExtractDirectory + " successfully");

                //Copy each file into its deploy folder inside the extracted tree
                for(LinaFileInfo eachFileInfo : filesToBeAdded) {
                    File file = new File(eachFileInfo.getLinaPath());
                    // Files whose deploy path is null or empty get a null folder and are not
                    // added.
                    Path deployFolderPath = getTempFolderDeployPath(tempExtractDirectory, eachFileInfo.getDeployPath());
                    if (null != deployFolderPath) {
                        if (AppLauncher.isOffBox) {
                            Files.createDirectories(deployFolderPath);
                        } else {
                            LinuxSystemCommand commandLine = new LinuxSystemCommand();
                            String cli = "sudo /bin/mkdir -p " + deployFolderPath;
                            CommandResult result = commandLine.systemCmdWithOutput(cli);
                            if (result.exitValue != 0) {
                                logger.error("mkdir failed : " + cli + " [ " + result.outputStr + " ] ");
                                throw new IOException(result.outputStr);
                            }
                        }
                        logger.info("Copying " + file + " to " + deployFolderPath.toString());
                        // The copy result is not checked, so a file that fails to copy is simply
                        // missing from the repacked archive.
                        FileOperations.copy(file.getAbsolutePath(), deployFolderPath.toString());
                    }
                }

                //create tar archive of the temp location.
                tarFile = new File(tempExtractDirectory + archiveName);

                List<File> listOfFiles = new ArrayList<>();

                getListOfFilesInDirectory(destination, listOfFiles);

                logger.debug("Number of files in the location : " + destination + " are : " + listOfFiles.size());

                FileOperations.createTarFile(tarFile, tempExtractDirectory, listOfFiles.toArray(new File[0]));

                logger.debug("Tarfile after creating is : " + tarFile.getAbsolutePath() + " and its size is : " + tarFile.length());

                // The move replaces the original archive; if the move fails it only returns false,
                // and the original stays as it was.
                FileOperations.move(tarFile.getAbsolutePath(), archiveFilePath);
            }
        } catch (Exception ex) {
            logger.error("Exception : " + ex);
            logger.debug("Unable to extarct or create tar file " + archiveFilePath + " to "
                    + tempExtractDirectory + " successfully");

        } finally {
            boolean isTempDeleted = removeDirectory(tempExtractDirectory);
            if (!isTempDeleted) {
                logger.error(Constants.DEPLOY_PREFIX_TEMP + " could not be deleted.");
            }
        }
        logger.info("Finished adding files to archive");
    }

    /**
     * Maps a deploy path under DEPLOY_PREFIX + "pkg/" to the matching folder under tempDir +
     * "pkg/". Example: with tempDir "/tmp/x/" and a deploy path of that prefix followed by
     * "a/b/f.pkg", the result is /tmp/x/pkg/a/b. The deploy path must start with that prefix,
     * because only its length is used to cut it off; a shorter string makes substring throw. A
     * null or empty deploy path returns null.
     */
    public static Path getTempFolderDeployPath(String tempDir, String deployPath) {
        Path pkgPath = null;
        if ((null != deployPath) && !deployPath.isEmpty()) {
            String deployPkgFolder = Constants.DEPLOY_PREFIX + "pkg" + File.separator;
            String anyConnectFolder = deployPath.substring(deployPkgFolder.length());
            Path deployPkgPath = Paths.get(tempDir + "pkg" + File.separator + anyConnectFolder);
            pkgPath = deployPkgPath.getParent();
        }
        return pkgPath;
    }

    /**
     * Deletes each file if it exists and stops at the first IOException, such as a non-empty
     * directory, leaving the remaining files in place.
     */
    public static void deleteFiles(List<File> files) throws IOException{
        for (File file : files) {
                Files.deleteIfExists(file.toPath());
                logger.debug("Deleted " + file.toPath());                   
        }
    }

    /**
     * Same archive layout as the first createTarFile, but entry names are relative to rootPath and
     * IOExceptions are rethrown as UncheckedIOException. The stream is closed in finally, so the
     * file handle is released even after a failure.
     */
    public static void createTarFile(File tarFile, String rootPath, File... files) {
        TarArchiveOutputStream tarOut = null;
        try {
            
            logger.debug("CreateTarFile : " + tarFile.getAbsolutePath() + " in root path " + rootPath);

            if (tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz")) {
                tarOut = new TarArchiveOutputStream(new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))));
            } else if (tarFile.getName().endsWith(".tar.bz2")) {
                tarOut = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))));
            } else {
                tarOut = new TarArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile)));
            }

            logger.debug("Total number of files need to be archived : " + files.length);

            for (File file : files) {

                addFileToTar(tarOut, rootPath, file);
            }

            tarOut.finish();
        } catch (IOException ioEx) {
            logger.error("IOException : " + ioEx);
            throw new UncheckedIOException(ioEx);
        } finally {
            try {
                if (null != tarOut) {
                    tarOut.close();
                }
            } catch (IOException ex) {
                logger.error("IOException : " + ex);
            }
        }
    }

    /**
     * Adds one entry named relative to rootPath. The try-with-resources closes the input file even
     * when the copy fails.
     */
    private static void addFileToTar(TarArchiveOutputStream tarOut, String rootPath, File file) {
        try (FileInputStream is = new FileInputStream(file.getAbsolutePath())) {
            Path rootpath = Paths.get(rootPath);
            logger.debug("Adding a file : " + rootpath.relativize(file.toPath()).toString());
            TarArchiveEntry tarEntry = new TarArchiveEntry(file.getAbsoluteFile(), rootpath.relativize(file.toPath()).toString());
            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

            tarOut.putArchiveEntry(tarEntry);
            IOUtils.copy(is, tarOut);

            tarOut.closeArchiveEntry();
        } catch (IOException ioEx) {
            logger.error("IOException : " + ioEx);
            throw new UncheckedIOException(ioEx);
        }
    }

    /**
     * Runs sudo chmod with the given mode string; the exit value is ignored, so a rejected mode is
     * not reported.
     */
    public static void changeFilePermissions(String fileName, String permissions) {
        try {
            LinuxSystemCommand commandLine = new LinuxSystemCommand();
            String cli = "sudo /bin/chmod " + permissions + " " + fileName;
            commandLine.systemCmdWithOutput(cli);
        } catch (Exception exp) {
            logger.error("Error while changing permission for file : " + fileName + " : Permission:" + permissions, exp);
        }
    }

    /**
     * Runs sudo chown with the given owner specification. It returns true whenever the command
     * could be run, whatever its exit value, and false only if running it threw. The ls -ltr
     * listing that follows is only logged.
     */
    public static boolean changeFileOwnership(String fileName, String permissions) {
        try {

            LinuxSystemCommand commandLine = new LinuxSystemCommand();
            String cli = "sudo /bin/chown " + permissions + " " + fileName;
            CommandResult result = commandLine.systemCmdWithOutput(cli);

            logger.error ("chown Exit Status: " + result.exitValue);

            try {
                result = commandLine.systemCmdWithOutput("ls -ltr " + fileName);
                logger.error ("Permissions for " + fileName + " after permission change" + result.outputStr);
            } catch (Exception e) {
                logger.debug("failed to list " + fileName);
            }
            
            return true;
        } catch (Exception exp) {
            logger.error("Error while changing permission for file : " + fileName + " : Permission:" + permissions, exp);
            return false;
        }
    }

    /**
     * Returns the numeric directory name of the newest db/<digits>/policy_deployment*.db entry in
     * the archive, chosen by entry timestamp; on equal timestamps the first entry is kept. When no
     * entry matches, latestDbPath stays empty, lastIndexOf gives -1, substring throws, and the
     * catch returns the empty string.
     */
    public static String findTransactionIdFromPolicyBundleTar(String fileName) {
        String transactionId = "";
        try {
            logger.error("find db in file:" + fileName);
            long dbTimeStamp = -1;
            List<FileWithTimeStamp> fileWithTimeStamps = TarUtil.listTarFileWithTimeStamp(new File(fileName));
            String latestDbPath = "";
            for (FileWithTimeStamp eachFileEntry : fileWithTimeStamps) {
                String path = eachFileEntry.getPath();

                // String.matches must match the whole path, so entries nested deeper than
                // db/<digits>/ or with a leading ./ are ignored.
                if (path.matches("db/(\\d+)/policy_deployment.*.db")) {
                    logger.debug("path is :" + path + ", file timestamp:" + eachFileEntry.getLastModifiedTimeforFile());
                    // dbTimeStamp starts at -1, so the first matching entry with any non-negative
                    // timestamp is always taken.
                    if (eachFileEntry.getLastModifiedTimeforFile() > dbTimeStamp) {
                        latestDbPath = path;
                        dbTimeStamp = eachFileEntry.getLastModifiedTimeforFile();
                    }
                }
            }

            // look for the last occurrence of "/" symbol to get the substring
            // which contains the transactionId
            int index = latestDbPath.lastIndexOf ("/");

            // Returns underlying two dirs in the path to the db file. Ex: db/1242342343/policy_deployment...db
            transactionId = latestDbPath.substring (0, index);

            // now get the second occurrence of "/" from the end after db is matched
            // i.e. after removing the db dirname from the path
            index = transactionId.lastIndexOf ("/");

            // now get the transactionId substring
            transactionId = transactionId.substring (index + 1);
            logger.error ("transaction id:" + transactionId);
        } catch (Exception e) {
            logger.error ("Error fetching transaction id. Please check the db file in:" + fileName + "\n" + e.getMessage());
        }
        return transactionId;
    }

     /**
      * Deletes every entry directly inside the directory whose name contains the pattern as a
      * plain substring. The &= does not short-circuit, so every match is attempted and one failed
      * delete makes the result false. A path that is not a directory returns true without deleting
      * anything.
      */
     public static boolean deleteFilesMatchingPattern(String directory, String pattern) {
      boolean status = true;
      File src = new File (directory);
      if (src.isDirectory ()) {
        	for (File file : src.listFiles()) {
        		if (file.getName ().contains (pattern)) {
        			logger.debug ("deleting :" + file.getAbsolutePath ());
        			status &= file.delete ();
        		}
        }
      } 
      return status;
    }

    /**
     * Returns the first entry directly inside the directory whose name contains the pattern, or
     * null if none matches or the path is not a directory. listFiles gives no guaranteed order, so
     * with several matches any one of them may come back.
     */
    public static File searchFileUsingPattern(String directory, String pattern) {
        logger.debug("Searching for pattern=" + pattern + " in " + directory);
        File src = new File (directory);
            if (src.isDirectory ()) {
                for (File file : src.listFiles()) {
                    if (file.getName ().contains (pattern)) {
                        logger.debug ("Found :" + file.getAbsolutePath ());
                        return file;
                    }
                }
            }
            logger.debug("Pattern not found");
        return null;
    }
}
