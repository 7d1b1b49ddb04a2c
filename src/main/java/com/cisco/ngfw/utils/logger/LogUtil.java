/*
 * Configures log4j once, on first use, then hands out loggers by name or class. Both getLogger
 * overloads run the setup first; the properties file comes from NMSROOT when set and non-blank,
 * otherwise from a fixed path when AppLauncher.isOffBox is true, else nothing is loaded here.
 */
package com.cisco.ngfw.utils.logger;

import com.cisco.ngfw.AppLauncher;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogUtil {

    private static boolean isInit = false;

    /**
     * Synchronized so that threads requesting loggers concurrently trigger setup only once.
     */
    private static synchronized void init() {
        if (!isInit) {
            // Set before any file is chosen, so every later call skips setup, even when neither
            // branch loads a file.
            isInit = true;

            String nmsroot = System.getProperty("NMSROOT"); //$NON-NLS-1$
            String log4jpath = null;
            if (nmsroot != null && !nmsroot.trim().isEmpty()) {
                log4jpath = nmsroot + File.separator + "MDC" + File.separator + "athena" + File.separator + "config" + File.separator + "log4j-ims.properties"; //$NON-NLS-1$ //$NON-NLS-2$
                PropertyConfigurator.configure(log4jpath);
            }
            else {
                if (AppLauncher.isOffBox) {
                    log4jpath = File.separator + "ngfw" + File.separator + "var" + File.separator + "cisco" + File.separator + "ngfwManager" + File.separator + "log4j.properties"; //$NON-NLS-1$ //$NON-NLS-2$ 
                    PropertyConfigurator.configure(log4jpath);
                }
            }
        }
    }

    public static Logger getLogger(String name) {
        init();
        return LogManager.getLogger(name);
    }

    public static Logger getLogger(Class name) {
        init();
        return LogManager.getLogger(name);
    }

}
