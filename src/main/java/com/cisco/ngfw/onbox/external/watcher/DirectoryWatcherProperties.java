/*
 * Holds the settings for watching one directory: the file name, the directory, the handler to call
 * on a change, and whether creation is watched. The constructor rejects an empty name, an empty
 * directory or a null handler with an ApplicationException, and it compiles the file name into a
 * regex pattern.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DirectoryWatcherProperties {
	private HandleChangeEvent handleChangeEvent;
	private String fileName;
	private String dirToBeWatched;
	private boolean monitoringForCreation=true;
	private Pattern fileNamePattern;
	
	private static Logger logger=LoggerFactory.getLogger(DirectoryWatcherProperties.class);
	
	public DirectoryWatcherProperties(String fileName, String dirToBeWatched, HandleChangeEvent handleChangeEvent) {
		// Creation is monitored unless the caller says otherwise.
		this(fileName,dirToBeWatched,handleChangeEvent,true);
	}
	
	public DirectoryWatcherProperties(String fileName, String dirToBeWatched, HandleChangeEvent handleChangeEvent,boolean monitoringForCreation) {
		if(StringUtils.isEmpty(fileName)||StringUtils.isEmpty(dirToBeWatched)||handleChangeEvent==null) {
			logger.debug("Invalid arguments");
			throw new ApplicationException("GENERAL.unknownError");
		}
		this.fileName = fileName;
		this.dirToBeWatched = dirToBeWatched;
		this.handleChangeEvent = handleChangeEvent;
		this.monitoringForCreation=monitoringForCreation;
		// The name is read as a regular expression, so a character like '.' matches any character,
		// and a name that isn't valid regex makes Pattern.compile throw.
		this.fileNamePattern = Pattern.compile(fileName);
		
	}
	
	public HandleChangeEvent getHandleChangeEvent() {
		return handleChangeEvent;
	}

	public void setHandleChangeEvent(HandleChangeEvent handleChangeEvent) {
		this.handleChangeEvent = handleChangeEvent;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDirToBeWatched() {
		return dirToBeWatched;
	}

	public void setDirToBeWatched(String dirToBeWatched) {
		this.dirToBeWatched = dirToBeWatched;
	}

	public boolean isMonitoringForCreation() {
		return monitoringForCreation;
	}

	public void setMonitoringForCreation(boolean monitoringForCreation) {
		this.monitoringForCreation = monitoringForCreation;
	}
	
	/**
	 * Returns the pattern compiled in the constructor; setFileName does not recompile it.
	 */
	public Pattern getFileNamePattern() {
		return this.fileNamePattern;
	}
	
}
