package com.cisco.ngfw.onbox.bootstrap;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class BootstrapStatus {

    private static Logger logger = LoggerFactory.getLogger(BootstrapStatus.class);

    /**
     * Create a file to indicate that bootstrap has started
     */
    public static void beginTracking(AnnotationConfigApplicationContext context) {
        try {
            // The default name is used when bootstrap.statusFile is not set. A failure to create
            // the file is only logged.
            FileUtils.touch(new File(context.getEnvironment().getProperty("bootstrap.statusFile", ".bootstrap-failed")));
        } catch (IOException e) {
            logger.error("FAILED to create bootstrap status file ", e);
        }
    }

    /**
     * Whether the status file of a bootstrap that has not completed is present
     */
    public static boolean doesStatusFileExist(AnnotationConfigApplicationContext context) {
        return new File(context.getEnvironment().getProperty("bootstrap.statusFile", ".bootstrap-failed")).exists();
    }

    /**
     * Delete status file to indicate that bootstrap is complete
     */
    public static void markComplete(AnnotationConfigApplicationContext context) {
        try {
            // forceDelete throws when the file is missing; that case is logged and not rethrown.
            FileUtils.forceDelete(new File(context.getEnvironment().getProperty("bootstrap.statusFile", ".bootstrap-failed")));
        } catch (IOException e) {
            logger.error("FAILED to delete bootstrap status file", e);
        }
    }

}
