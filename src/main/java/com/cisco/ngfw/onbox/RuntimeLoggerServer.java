/*
 * JMX-exposed MBean that changes a log4j2 logger's level at runtime and can also route that logger
 * to a new file of its own. The constructor sets the shared static ObjectName, which getObjectName
 * returns. Both setters resolve the logger from a class name loaded with Class.forName, so an
 * unknown class raises ClassNotFoundException.
 */
package com.cisco.ngfw.onbox;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class RuntimeLoggerServer implements RuntimeLoggerServerMBean {

    private static final String objNameAsString = "com.cisco.ngfw.onbox:type=RuntimeLoggerServer";

    private static ObjectName objName;

    public RuntimeLoggerServer() {
        try {
            objName = new ObjectName(objNameAsString);
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ObjectName getObjectName() {
        return objName;
    }

    @Override
    public void setLoggerLevel(String name, String level) throws ClassNotFoundException {
        // The cast to the core Logger is what makes setLevel available; it holds only when log4j2
        // core backs LogManager.
        Logger logger = (Logger) LogManager.getLogger(Class.forName(name));
        logger.setLevel(Level.toLevel(level));
    }

    @Override
    public void setLoggerLevel(String name, String level, String dir) throws ClassNotFoundException, IOException {
        Logger logger = (Logger) LogManager.getLogger(Class.forName(name));
        // Example: name a.b.Foo with dir /var/log/ gives /var/log/Foo.log; dir is joined as is, so
        // the caller supplies the trailing separator.
        String shortName = name.substring(name.lastIndexOf('.') + 1);
        String fileName = dir + shortName + ".log";
        File logFile = new File(fileName);
        // createNewFile creates the file atomically and only when it is absent, so a second
        // request for the same class fails with FileAlreadyExistsException instead of adding a
        // duplicate appender.
        boolean fresh = logFile.createNewFile();
        if (fresh) {
            // FileAppender settings
            String append = "true";
            String locking = "false";
            // Example: a.b.Foo gives the appender name A.B.FOO.APPENDER.
            String appenderName = name.toUpperCase() + ".APPENDER";
            String immediateFlush = "true";
            String ignoreExceptions = "false";
            String bufferedIo = "false";
            String bufferSizeStr = "8192";

            String pattern = "%d{yyyy-MM-dd HH:mm:ss} %t: %-5p %c{1}:%L - %m%n";
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();
            Layout layout = PatternLayout.createLayout(pattern, null, config, null,
                    null, true, false, null, null);

            // Null because we don't apply filters
            Filter filter = null;

            // Advertise is disabled
            String advertise = "false";
            String advertiseUri = null;

            Appender appender = FileAppender.createAppender(fileName, append, locking, appenderName,
                    immediateFlush, ignoreExceptions, bufferedIo, bufferSizeStr,
                    layout, filter, advertise, advertiseUri, config);
            // The appender is started before it receives events, and it is attached to this logger
            // alone; the configuration is not given it.
            appender.start();

            logger.addAppender(appender);
            logger.setLevel(Level.toLevel(level));
        } else {
            throw new FileAlreadyExistsException("File " + fileName + " already exists.");
        }
    }
}
