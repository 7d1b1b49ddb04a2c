/*
 * Gives StateStore its file persistence by reading and writing objects as JSON with a new Jackson
 * ObjectMapper on each call. Failures are logged and turned into a null or false result instead of
 * being thrown.
 */
package com.cisco.ngfw.configdispatcher.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public abstract class JsonStore implements StoreInterface {
	protected static Logger logger = Logger.getLogger(StateStore.class);

	@Override
	public <T> T load(String fileName, Class<T> clazz) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readValue(new File(fileName), clazz);
		} catch (Exception e) {
			logger.debug(e);
		}
		return null;
	}

	@Override
	public <T> boolean save(String fileName, T data) {
		try {

			Path tobeSavedPath = Paths.get(fileName);
			// Creates missing parent folders only when the target file does not exist yet, so the
			// first save into a new store directory works.
			if (!Files.exists(tobeSavedPath))
				Files.createDirectories(tobeSavedPath.getParent());

			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.writeValue(new File(fileName), data);
			return true;
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}

}
