/*
 * Static file helpers: an MD5 digest of a file's bytes, recursive deletion of a path, and writing
 * a list of lines to a file. The methods are independent and share only the logger.
 */
package com.cisco.ngfw.utils;

import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class FileUtil {

    public static final Logger logger = LogUtil.getLogger(FileUtil.class.getName());

    public static String md5Sum(String fileLocation) throws FileNotFoundException, IOException {
    	// try-with-resources closes the stream whether hashing succeeds or throws; the result is
    	// the 32-character lowercase hex digest of the whole file.
    	try (FileInputStream in = new FileInputStream(new File(fileLocation))) {
    		return DigestUtils.md5Hex(in);
    	}
    }

    public static void deleteTree(File file) throws IOException {
        final Path directory = file.toPath();

        logger.debug("deleteTree: " + file);

        // walkFileTree calls visitFile for each entry before postVisitDirectory for its directory,
        // so every directory is already empty when it is removed, and the starting directory is
        // removed last. An IOException from any delete propagates and stops the walk.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            	logger.debug(" > del   " + file);
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            	logger.debug(" > rmdir " + dir);
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
    
    /**
     * Creates a file with input file name and content
     * @param fileName
     * @param contentOfFile
     */
    public static void createFileWithContent(String fileName, List<String> contentOfFile) {
    	if(null == fileName || fileName.isEmpty() || null == contentOfFile || contentOfFile.isEmpty()) {
    		logger.error("Could not create File. File name : " + fileName + ", content : " + contentOfFile);
    		return;
    	}

    	Path filePath = Paths.get(fileName);

    	try {
    		// With no open options, Files.write creates the file or truncates an existing one,
    		// writing each string followed by the line separator; failures are only logged, so the
    		// caller sees no exception.
    		Files.write(filePath, contentOfFile, Charset.forName("UTF-8"));
    	} catch (Exception e) {
    		logger.error("Unable to create File: " + fileName, e);
    	}
    }
}
