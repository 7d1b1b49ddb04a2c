/*
 * Static helpers that read classpath resources or filesystem paths into strings, in-memory streams
 * or CSV readers, and write strings to filesystem paths, decoding and encoding text as UTF-8. Each
 * method stands alone and shares only the logger, so no call order is needed. An IOException or
 * encoding exception is logged and rethrown as ApplicationException, which carries only the
 * original message. The CSV method returns null instead of failing when the path is null or the
 * file is missing.
 */
package com.cisco.ngfw.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class IOUtils {

	private static Logger logger = LoggerFactory.getLogger(IOUtils.class);

	/**
	 * The resource URL's path is turned back into a File, so this works only for resources that
	 * are plain files on disk. A resource inside a jar, or a path whose URL encodes characters
	 * such as spaces, fails with an IOException.
	 */
	public static String readFileAsString(String filePath) {
		String fileContents = null;
		try {
			fileContents = Files.toString(new File(Resources.getResource(filePath).getPath()), Charsets.UTF_8);
		} catch (IOException e) {
			logger.error("IO Exception occurred while reading file contents");
			throw new ApplicationException(e.getMessage());
		}
		return fileContents;
	}

	/**
	 * Reads through the resource's own stream, so jar entries work too. Lines are split and
	 * rejoined with "\n", so "a\r\nb\n" becomes "a\nb": line endings become LF and the final
	 * newline is lost.
	 */
	public static String readFileAsStringFromClasspath(String filePath) {
		try {
            return String.join("\n", org.apache.commons.io.IOUtils.readLines(new ClassPathResource(filePath).getInputStream(), Charsets.UTF_8));
		} catch (IOException e) {
			logger.error("IO Exception occurred while reading file contents");
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * Loads the whole file into memory and hands back a byte-array stream. It has the same
	 * disk-file limit as readFileAsString.
	 */
	public static InputStream readFileAsInputStream(String filePath) {
		InputStream inputStream = null;
		try {
			byte[] fileBytes = Files.toByteArray(new File(Resources.getResource(filePath).getPath()));
			inputStream = new ByteArrayInputStream(fileBytes);
		} catch (IOException e) {
			logger.error("IO Exception occurred while reading file contents");
			throw new ApplicationException(e.getMessage());
		}
		return inputStream;
	}

	public static void writeStringtoSystemFile(String filePath, String content) {
		try {
			// Replaces any existing file content rather than appending.
			Files.write(content, new File(filePath), Charsets.UTF_8);
		} catch (IOException e) {
			logger.error("IOException occurred while writing" + content + "to the file" + filePath);
			throw new ApplicationException(e.getMessage());
		}
	}
	
	public static String readSystemFileAsString(String filePath) {
		String fileContents = null;
		try {
			fileContents = Files.toString(new File(filePath), Charsets.UTF_8);
		} catch (IOException e) {
			logger.error("IO Exception occurred while reading file contents of" + filePath);
			throw new ApplicationException(e.getMessage());
		}
		return fileContents;
	}
	
	/**
	 * Returns null for a null path or a file that does not exist, so callers must check for null.
	 * The caller owns the returned reader and must close it to release the file stream.
	 */
	public static CSVReader readFileAsCVSReader(String fileLocation) {
		CSVReader fileContents = null;
		if (fileLocation == null) {
			return null;
		}
		File filePath = new File(fileLocation);
		try {
			if (filePath.exists()) {
				fileContents = new CSVReader(new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8")));
			}
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			logger.error("Exception occurred while reading contents of" + filePath);
			throw new ApplicationException(e.getMessage());
		}
		return fileContents;
	}

}
