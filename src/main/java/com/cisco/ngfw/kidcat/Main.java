/*
 * Launches a web application in an embedded Tomcat server configured from command-line options.
 * main logs the JVM's system properties and environment variables, parses the arguments into the
 * static fields, and then builds the server: a new temporary base directory, the port, the
 * application at the root context and, unless turned off, an AJP connector. parseArgs must run
 * before createTempDir and createConnector, because both read the fields it fills.
 */
package com.cisco.ngfw.kidcat;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {    
    private static final int         DEFAULT_PORT            = 9005;
    private static final int         DEFAULT_CONNECTOR_PORT  = 8009;
    private static final int         DEFAULT_REDIRECT_PORT   = 8443;
    private static final boolean     DEFAULT_NO_CONNECTOR    = false;
    private static final boolean     DEFAULT_SECURE          = false;

    private static final String       ARG_PORT           = "port";
    private static final String       ARG_NO_CONNECTOR   = "noconnector";
    private static final String       ARG_CONN_PORT      = "connector";
    private static final String       ARG_REDIRECT_PORT  = "redirect";
    private static final String       APP_ARG            = "webapp";
    private static final String       ARG_SECURE         = "secure";
    
    private static final String     NAME                    = "kidcat";

    /**
     * Given to Tomcat as its port, and also used as the suffix of the temporary directory's name.
     */
    private static int        port;
    private static String     appPath;

    /**
     * The negation of the --noconnector flag, so the AJP connector is created unless -n is given.
     */
    private static boolean connectorNeeded;
    private static int connectorPort;
    private static int redirectPort;
    private static boolean secure;

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    public static void main(final String[] args) throws Exception {
        LOGGER.info("Enter");
        logSystemProperties();
        logEnvironmentVariables();
        parseArgs(args);

        final Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(createTempDir());
        tomcat.setPort(port);
        tomcat.getHost().setAppBase(".");
        // The empty context path mounts the application at the root, so its pages are served from
        // "/".
        tomcat.addWebapp("", appPath);
        if (connectorNeeded) {
            tomcat.setConnector(createConnector());
        }

        tomcat.start();
        // Blocks the main thread until the server is told to shut down, so "Bye main" is logged
        // only after that.
        tomcat.getServer().await();
        LOGGER.info("Bye main");
    }

    private static Connector createConnector() {
        // An AJP/1.3 connector; without -c and -r it listens on 8009 and redirects to 8443.
        final Connector connector = new Connector("AJP/1.3");
        connector.setPort(connectorPort);
        connector.setRedirectPort(redirectPort);
        connector.setSecure(secure);
        return connector;
    }

    private static void parseArgs(final String[] args) throws IOException {
        final ArgumentParser parser = createArgsParser();
        Namespace ns = null;
        try {
             ns = parser.parseArgs(args);
        } catch (ArgumentParserException e) {
            // handleError prints the parser's error message, and the exit that follows means ns is
            // never null below.
            parser.handleError(e);
            System.exit(1);
        }
        appPath    = ns.getString(APP_ARG);
        port       = ns.getInt(ARG_PORT);
        connectorNeeded = !ns.getBoolean(ARG_NO_CONNECTOR);
        connectorPort = ns.getInt(ARG_CONN_PORT);
        redirectPort = ns.getInt(ARG_REDIRECT_PORT);
        secure = ns.getBoolean(ARG_SECURE);
        // The canonical path resolves a relative argument against the working directory, so
        // "app.war" run from /opt becomes /opt/app.war.
        final File file = new File(appPath);
        appPath = file.getCanonicalPath();
        LOGGER.info("Absolute path of the war file: {}.", appPath);
    }

    private static ArgumentParser createArgsParser() {
        final ArgumentParser parser = ArgumentParsers.newFor(NAME).build()
                .defaultHelp(true).description("Launch a Web application using embbeded Tomcat");
        parser.addArgument(APP_ARG).type(String.class).help("The war file or the directory of the web application");
        parser.addArgument("-p", "--port").type(Integer.class).setDefault(DEFAULT_PORT).help("Specify the port number");
        // storeTrue gives true when the flag is present and the false default otherwise.
        parser.addArgument("-n", "--noconnector").action(Arguments.storeTrue()).setDefault(DEFAULT_NO_CONNECTOR).help("Do not run the connector");
        parser.addArgument("-c", "--connector").type(Integer.class).setDefault(DEFAULT_CONNECTOR_PORT).help("Specify the connector port number");
        parser.addArgument("-r", "--redirect").type(Integer.class).setDefault(DEFAULT_REDIRECT_PORT).help("Specify the redirect port number of the connector");
        parser.addArgument("-s", "--secure").action(Arguments.storeTrue()).setDefault(DEFAULT_SECURE).help("Make the connector secure");
        return parser;
    }

    private static String createTempDir() {
        try {
            // Reserve a unique name as a file, then replace it with a directory
            final File tempDir = File.createTempFile(NAME + ".", "." + port);
            tempDir.delete();
            tempDir.mkdir();
            tempDir.deleteOnExit();
            return tempDir.getAbsolutePath();
        } catch (final IOException ex) {
            // Rethrown as unchecked; the message includes the configured temp directory to help
            // find the cause.
            throw new RuntimeException("Unable to create tempDir. java.io.tmpdir is set to "
                    + System.getProperty("java.io.tmpdir"), ex);
        }
    }

    private static void logSystemProperties() {
        final Properties properties = System.getProperties();
        // Logs every property at info level, one line per entry.
        properties.forEach((k, v) -> LOGGER.info("System Property: {}={}", k, v));
    }

    private static void logEnvironmentVariables() {
        final Map<String, String> environmentVars = System.getenv();
        // Logs every environment variable, one line each, at info level.
        environmentVars.forEach((k, v) -> LOGGER.info("Environment Variable: {}={}", k, v));
    }
}
