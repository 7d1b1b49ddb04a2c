package com.cisco.ngfw.onbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.backend.repositories.configurations.FrameworkConfiguration;
import com.cisco.ngfw.onbox.external.watcher.ReloadLoggingConfEvent;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * The tool, started in its own JVM, sets the level of a class's logger and of the shipped appender's
 * loggers in this JVM, which plays the web application: log4j2 started as the servlet initializer starts it, the runtime logger MBean
 * registered by the application's configuration, and JMX served on localhost:9010 as the web
 * start's JVM options would serve it.
 */
public class RuntimeLoggerUtilTest {

    @Test
    public void setsAClassLoggerInTheApplicationJvm() throws Exception {
        // Starts log4j2 in this JVM before the MBean is registered, the same order the servlet
        // initializer uses.
        LogManager.getContext(false);
        new FrameworkConfiguration().registerDynamicLoggerMBean();
        // The port is fixed at 9010, the address the class comment gives. If anything else holds
        // it, createRegistry fails.
        Registry registry = LocateRegistry.createRegistry(9010);
        JMXConnectorServer jmx = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9010/jmxrmi"), null, ManagementFactory.getPlatformMBeanServer());
        jmx.start();
        Path logs = Files.createTempDirectory("runtime-logger");
        try {
            // The tool gets the same JDK and class path as this JVM. Its only way to change this
            // JVM's loggers is the JMX connection.
            Process util = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), RuntimeLoggerUtil.class.getName(),
                    "loggers", "-nf", ReloadLoggingConfEvent.class.getName(), logs.toString(), "debug")
                    .redirectErrorStream(true).redirectOutput(logs.resolve("out.txt").toFile()).start();
            assertTrue(util.waitFor(60, TimeUnit.SECONDS));
            String out = new String(Files.readAllBytes(logs.resolve("out.txt")), StandardCharsets.UTF_8);
            assertEquals(0, util.exitValue(), out);

            Logger logger = LogManager.getLogger(ReloadLoggingConfEvent.class);
            // The level must be DEBUG on this JVM's logger, which proves the change crossed JMX.
            assertEquals(Level.DEBUG, logger.getLevel(), out);
            logger.debug("reload watcher at debug");
            // The tool wrote a file named after the class's simple name inside the folder it was
            // given.
            String file = new String(Files.readAllBytes(logs.resolve("ReloadLoggingConfEvent.log")), StandardCharsets.UTF_8);
            assertTrue(file.contains("DEBUG ReloadLoggingConfEvent") && file.contains("reload watcher at debug"), file);

            // the shipped configuration's appender: every logger configured with it takes the level
            Process appenders = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), RuntimeLoggerUtil.class.getName(), "appenders", "console", "warn")
                    .redirectErrorStream(true).redirectOutput(logs.resolve("appenders.txt").toFile()).start();
            assertTrue(appenders.waitFor(60, TimeUnit.SECONDS));
            out = new String(Files.readAllBytes(logs.resolve("appenders.txt")), StandardCharsets.UTF_8);
            assertEquals(0, appenders.exitValue(), out);
            // WARN on the root logger shows the root is one of the loggers configured with the
            // console appender.
            assertEquals(Level.WARN, LogManager.getRootLogger().getLevel(), out);
        } finally {
            // Stopping the connector and unexporting the registry frees port 9010 for later tests
            // in this JVM.
            jmx.stop();
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
