/*
 * Command-line JMX client that changes log4j2 logger levels in a running JVM, either by logger
 * name or by appender. main connects, scans the registered MBeans for LoggerConfigAdmin instances
 * and the RuntimeLoggerServer proxy, then parses the arguments. It then fills two static maps in
 * order: loggerConfigs (logger name to its config MBeans) and appenders (appender name to the
 * loggers that use it). The first argument picks the mode; levels are applied through the config
 * MBeans, or through RuntimeLoggerServer for loggers with no config. Connection and setter errors
 * print a message and exit with status 2, while bad arguments throw IllegalArgumentException.
 */
package com.cisco.ngfw.onbox;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.core.jmx.LoggerConfigAdminMBean;

/**
 * This class uses LoggerConfigAdmin MBeans and a
 * @com.cisco.ngfw.onbox.RuntimeLoggerServerMBean over JMX to set the levels of various classes and other loggers at runtime.
 * Written with log4j2 in mind, may not work if you are using logback or other logging facilities
 */
public class RuntimeLoggerUtil {

    private static final String loggerConfigClassName = "org.apache.logging.log4j.core.jmx.LoggerConfigAdmin";
    private static final String runtimeLoggerClassName = "com.cisco.ngfw.onbox.RuntimeLoggerServer";
    /**
     * These are the accepted level names; input is upper-cased before matching, so info and INFO
     * both pass.
     */
    private static final String[] validLevels = {"ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF"};
    /** A logger's configurations in every log4j2 context of the JVM (the web application has its own). */
    private static Map<String, List<LoggerConfigAdminMBean>> loggerConfigs = new HashMap<>();
    /**
     * Maps an appender name to the logger names writing to it, including loggers that inherit the
     * root's appender.
     */
    private static Map<String, List<String>> appenders = new HashMap<>();
    /**
     * Set by the --new-files flag; it routes unregistered loggers to the three-argument server
     * call, which creates a log file.
     */
    private static boolean makeFiles = false;
    private static String rootAppender;
    /**
     * Proxy to RuntimeLoggerServer, assigned during the MBean scan; it stays null if no such MBean
     * is registered.
     */
    private static RuntimeLoggerServerMBean runtimeLogger;

    public static void main(String[] args) {
        MBeanServerConnection mbsc = null;
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9010/jmxrmi");
            JMXConnector jmxc = JMXConnectorFactory.connect(url, null);
            jmxc.connect();
            mbsc = jmxc.getMBeanServerConnection();
        } catch (MalformedURLException e) {
            exceptionHandling("JMXServiceURL unable to be created", e);
        } catch (IOException e) {
            exceptionHandling("Unable to make JMXConnector, connect to JMX, and get MBeanServerConnection from JMX", e);
        }

        System.out.println("Successful JMX connection established");

        // The scan must run before setLoggerLevels, since the scan is what assigns runtimeLogger.
        Set<ObjectInstance> loggerConfigs = filterLoggerMBeans(mbsc);
        Map<String, String> levels = new HashMap<>();
        Map<String, String> logDirectories = new HashMap<>();
        String option = processArguments(args, levels, logDirectories);
        // Logger info must be collected before appender info, because getAllAppenderInfo reads
        // loggerConfigs and the root appender entry.
        getAllLoggerMBeanInfo(mbsc, loggerConfigs);
        getAllAppenderInfo();

        switch (option) {
            case "loggers":
                setLoggerLevels(levels, logDirectories);
                break;
            case "appenders":
                setAppenderLevels(levels);
                break;
            default:
                throw new IllegalArgumentException("Option " + option + " does not exist\nOnly options are: loggers, appenders");
        }
    }

    /**
     * Terminates the JVM with status 2, so the caller never continues past it.
     */
    private static void exceptionHandling(String msg, Exception e) {
        System.out.println(msg);
        System.out.println(e.getMessage());
        System.exit(2);
    }

    /**
     * Returns true or throws and never returns false, so the callers' if-checks only guard the
     * put.
     */
    private static boolean validateLevel(String level) {
        for (String lvl : validLevels) {
            if (lvl.equals(level)) {
                return true;
            }
        }
        throw new IllegalArgumentException("Level " + level + " does not exist");
    }

    /**
     * Fills the given maps from args and returns the lower-cased mode from args[0]. Example:
     * appenders console debug yields the mode appenders, with CONSOLE mapped to DEBUG.
     */
    private static String processArguments(String[] args, Map<String, String> logLevels,
                                           Map<String, String> logDirectories) {
        if (args.length < 2) {
            throw new IllegalArgumentException("Incorrect amount of arguments passed");
        }
        if (args[1].equals("--new-files") || args[1].equals("-nf")) {
            // With the option to make new files, arguments after the flag come in triples:
            // logger name, log directory, log level
            makeFiles = true;
            // Example: [loggers, -nf, a.b.Foo, /tmp, info] leaves 3 arguments after the flag,
            // giving one triple that maps a.b.Foo to INFO with the directory /tmp/.
            if ((args.length - 2) % 3 != 0) {
                throw new IllegalArgumentException("Incorrect amount of arguments passed");
            }
            for (int index = 2; index < args.length; index += 3) {
                String requested = args[index];
                String dir = args[index + 1];
                // Appends a trailing slash unless the directory already ends with one, since the
                // server joins dir and file name directly.
                if (dir.lastIndexOf('/') != dir.length() - 1) {
                    dir += '/';
                }
                String level = args[index + 2].toUpperCase();
                if (validateLevel(level)) {
                    logLevels.put(requested, level);
                    logDirectories.put(requested, dir);
                }
            }

        } else {
            // Without the option to make new files, arguments come in pairs of name and log level
            if (args.length % 2 == 0 || args.length == 1) {
                throw new IllegalArgumentException("Incorrect amount of arguments passed");
            }
            // An odd length means the mode plus whole pairs: [loggers, a.b.Foo, debug] has length
            // 3 and yields one pair, while any even length is rejected above.
            for (int index = 1; index < args.length; index += 2) {
                String requested = args[index];
                if (args[0].toLowerCase().equals("appenders")) {
                    // Appender names are matched in upper case
                    requested = requested.toUpperCase();
                }
                String level = args[index + 1].toUpperCase();
                if (validateLevel(level)) {
                    logLevels.put(requested, level);
                }
            }
        }
        return args[0].toLowerCase();
    }

    private static Set<ObjectInstance> filterLoggerMBeans(MBeanServerConnection mbsc) {
        Set<ObjectInstance> loggerConfigInstances = new HashSet<>();
        Set<ObjectInstance> instances = null;
        try {
            // Querying with a null name and a null query returns every registered MBean, which is
            // then filtered by implementation class name.
            instances = mbsc.queryMBeans(null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (ObjectInstance instance : instances) {
            String className = instance.getClassName();
            if (className.equals(loggerConfigClassName)) {
                loggerConfigInstances.add(instance);
            } else if (className.equals(runtimeLoggerClassName)) {
                runtimeLogger = JMX.newMBeanProxy(mbsc, instance.getObjectName(), RuntimeLoggerServerMBean.class);
            }
        }
        return loggerConfigInstances;
    }

    /**
     * Example: an ObjectName ending in name=a.b.Foo yields a.b.Foo, while one ending in name=
     * yields root.
     */
    private static String getLoggerName(ObjectName loggerObjName) {
        // Extract logger names from ObjectNames: the part after the last '='
        // Root appears in form: type=LoggerConfig,name=
        String loggerName = loggerObjName.toString();
        if (loggerName.lastIndexOf('=') == loggerName.length() - 1) {
            loggerName = "root";
        } else {
            loggerName = loggerName.substring(loggerName.lastIndexOf('=') + 1);
        }
        return loggerName;
    }

    private static void getAllLoggerMBeanInfo(MBeanServerConnection mbsc, Set<ObjectInstance> loggerConfigInstances) {
        for (ObjectInstance loggerConfigInstance : loggerConfigInstances) {
            ObjectName objName = loggerConfigInstance.getObjectName();
            String name = getLoggerName(objName);
            LoggerConfigAdminMBean mbean = JMX.newMBeanProxy(mbsc, objName, LoggerConfigAdminMBean.class);
            // A logger name can appear in more than one log4j2 context, so each name collects a
            // list of config MBeans, and setting a level updates every one of them.
            loggerConfigs.computeIfAbsent(name, key -> new ArrayList<>()).add(mbean);
            if (name.equals("root")) {
                // Only the root's first appender ref is recorded; it becomes the group for loggers
                // that declare no appenders of their own.
                rootAppender = mbean.getAppenderRefs()[0];
                appenders.put(rootAppender, new ArrayList<>());
            }
        }
    }

    private static void getAllAppenderInfo() {

        for (String logger : loggerConfigs.keySet()) {
            // Appender refs are read from the first config of each name only.
            LoggerConfigAdminMBean mbean = loggerConfigs.get(logger).get(0);
            List<String> appendersForLogger = Arrays.asList(mbean.getAppenderRefs());

            if (appendersForLogger.isEmpty()) {
                // A logger without appender refs is filed under the root's appender, so changing
                // that appender's level also reaches it.
                appenders.get(rootAppender).add(logger);
            } else {
                // A logger with several appenders is listed under each one, so a single appenders
                // run can set it more than once, and the last write wins.
                for (String appender : appendersForLogger) {
                    if (appenders.containsKey(appender)) {
                        appenders.get(appender).add(logger);
                    } else {
                        List<String> loggers = new ArrayList<>();
                        loggers.add(logger);
                        appenders.put(appender, loggers);
                    }
                }
            }
        }
    }

    /**
     * Registered names update every config MBean of that name directly; other names go to
     * RuntimeLoggerServer, which treats them as class names.
     */
    private static void setLoggerLevels(Map<String, String> logLevels, Map<String, String> logDirectories) {
        for (String logger : logLevels.keySet()) {
            if (!loggerConfigs.containsKey(logger)) {
                // Loggers that aren't currently registered are handled through the RuntimeLoggerServer
                try {
                    if (makeFiles) {
                        runtimeLogger.setLoggerLevel(logger, logLevels.get(logger), logDirectories.get(logger));
                    } else {
                        runtimeLogger.setLoggerLevel(logger, logLevels.get(logger));
                    }
                    System.out.printf("Set %s level to %s\n", logger, logLevels.get(logger));
                } catch (ClassNotFoundException e) {
                    String msg = "Cannot change log levels for non-existent class: " + logger +
                            "\n\t[Note: This error message could also be the result of a typo of a registered logger name]";
                    exceptionHandling(msg, e);
                } catch (FileAlreadyExistsException e) {
                    String msg = "Error in creating new log file";
                    exceptionHandling(msg, e);
                } catch (IOException e) {
                    String msg = "Error in checking if new log file exists or not";
                    exceptionHandling(msg, e);
                }

            } else {
                loggerConfigs.get(logger).forEach(loggerConfig -> loggerConfig.setLevel(logLevels.get(logger)));
                System.out.printf("Set %s level to %s\n", logger, logLevels.get(logger));
            }
        }
    }

    /**
     * Sets each listed appender's level on every logger grouped under it; the appender itself gets
     * no level here, only its loggers change. An unknown appender name throws and stops the loop,
     * but appenders handled before it keep their new levels.
     */
    private static void setAppenderLevels(Map<String, String> appenderLevels) {
        for (String appender : appenderLevels.keySet()) {
            if (!appenders.containsKey(appender)) {
                throw new IllegalArgumentException("Appender " + appender + " does not exist.");
            } else {
                // Get all loggers on that appender
                List<String> loggers = appenders.get(appender);
                System.out.printf("Setting loggers in %s to %s\n", appender, appenderLevels.get(appender));
                for (String logger : loggers) {
                    loggerConfigs.get(logger).forEach(loggerConfig -> loggerConfig.setLevel(appenderLevels.get(appender)));
                    System.out.printf("Set %s level to %s\n", logger, appenderLevels.get(appender));
                }
            }
        }
    }
}
