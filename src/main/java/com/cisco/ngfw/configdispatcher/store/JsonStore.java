/*
 * Gives subclasses generic JSON file persistence with Jackson: load reads a file into the
 * requested class and save writes an object, creating parent directories first. Neither method
 * throws; load reports failure as null and save as false, logging the cause. Subclasses such as
 * StateStore supply the paths and any locking around these calls.
 */
package com.cisco.ngfw.configdispatcher.store;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

abstract public class JsonStore implements StoreInterface{
	/**
	 * Logs under the StateStore category; the protected field is shared by every subclass.
	 */
	protected static Logger logger = Logger.getLogger(StateStore.class);

    public <T> T load(String fileName, Class<T> clazz)
    {
        try
        {
            ObjectMapper objectMapper = new ObjectMapper();
            // A missing file, malformed JSON or a type mismatch all end in null, logged only at
            // debug level.
            return objectMapper.readValue(new File(fileName), clazz);
     }
       catch (Exception e)
       {
           logger.debug(e);
           return null;
       }
    }

    public <T> boolean save(String fileName, T data)
    {
        try
        {
            Path tobeSavedPath = Paths.get(fileName);
            // Directories are created only when the file is absent; createDirectories does nothing
            // for parents that already exist.
            if (!Files.exists(tobeSavedPath)) {
                Files.createDirectories(tobeSavedPath.getParent());
            }
            try {
                // Only on-box and only for paths containing HA_STATE, an existing unwritable file
                // has its ownership changed before writing. Any failure here is logged and the
                // write below is still attempted.
                if (!AppLauncher.isOffBox && fileName.contains(StateStore.HA_STATE)) {
                    if (Files.exists(tobeSavedPath) && !Files.isWritable(tobeSavedPath)) {
                        logger.error(fileName + " does not have write permission, hence changing the permission");
                        boolean hasChanged = FileOperations.changeFileOwnership(fileName, "www:www");
                        if (!hasChanged)
                            logger.error("Could not update the permission for ");
                    }
                }
            }catch (Exception e){
                logger.error("error while changing permission", e);
            }
        	ObjectMapper objectMapper = new ObjectMapper();
            // Replaces the whole file's contents; an exception from here or from directory
            // creation returns false.
            objectMapper.writeValue(new File(fileName), data);
        }
        catch (Exception e)
        {
            logger.error(e);
            return false;
        }
        return true;
    }

}
