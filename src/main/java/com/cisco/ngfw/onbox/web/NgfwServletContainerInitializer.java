/*
 * Serves as the container's entry point for programmatic setup. It collects
 * NgfwWebApplicationInitializer implementations, instantiates them, sorts them by order and runs
 * each onStartup against the same ServletContext. Candidate classes come from the container, or
 * from a Reflections scan of com.cisco.ngfw.onbox.web when the container passes none. After all
 * initializers have run, it raises the log4j2 root logger to INFO if no log4j2 configuration was
 * loaded.
 */
package com.cisco.ngfw.onbox.web;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.util.ReflectionUtils;

public class NgfwServletContainerInitializer implements ServletContainerInitializer {

    private static final Logger LOGGER = Logger.getLogger(NgfwServletContainerInitializer.class);

    @Override
    public void onStartup(Set<Class<?>> webApplicationInitializerClasses, ServletContext ctx) throws ServletException {

        List<NgfwWebApplicationInitializer> initializers = new LinkedList<>();

        Set<Class<?>> initializerTypes;

        // The container may pass null or an empty set; isNotEmpty treats both as having no
        // classes, and control falls through to the package scan.
        if (CollectionUtils.isNotEmpty(webApplicationInitializerClasses)) {
            LOGGER.info("Container detected web application initializers " + webApplicationInitializerClasses);
            initializerTypes = new HashSet<>(webApplicationInitializerClasses);
        } else {
            Reflections reflections = new Reflections("com.cisco.ngfw.onbox.web", new Scanner[0]);
            LOGGER.info("Container did not detect the web application initializers, using reflections to find in the package com.cisco.ngfw.onbox.web");

            initializerTypes = new HashSet<>(reflections.getSubTypesOf(NgfwWebApplicationInitializer.class));
            LOGGER.info("Reflection based search found " + initializerTypes.size() + " initializers: " + initializerTypes);
        }

        for (Class<?> waiClass : initializerTypes) {
            // The set can hold any type, so interfaces, abstract classes and classes that do not
            // implement NgfwWebApplicationInitializer are skipped rather than instantiated.
            if (!waiClass.isInterface() && !Modifier.isAbstract(waiClass.getModifiers()) &&
                    NgfwWebApplicationInitializer.class.isAssignableFrom(waiClass)) {
                try {
                    // accessibleConstructor finds the no-argument constructor and makes it
                    // accessible even if it is not public; any failure, including a missing
                    // constructor, aborts startup as a ServletException.
                    initializers.add((NgfwWebApplicationInitializer) ReflectionUtils.accessibleConstructor(waiClass).newInstance());
                } catch (Throwable ex) {
                    throw new ServletException("Failed to instantiate WebApplicationInitializer class", ex);
                }
            }
        }

        if (!initializers.isEmpty()) {
            // Sorts by @Order or Ordered with the lowest value first; initializers with neither
            // sort last, and DefaultWebApplicationInitializer runs at order 10.
            AnnotationAwareOrderComparator.sort(initializers);
            for (NgfwWebApplicationInitializer initializer : initializers) {
                initializer.onStartup(ctx);
            }
        }

        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Configuration config = loggerContext.getConfiguration();

        // DefaultConfiguration means log4j2 found no configuration file and logs only errors. The
        // root logger, named by the empty string, is raised to INFO, and updateLoggers applies the
        // change.
        if (config instanceof DefaultConfiguration) {
            LoggerConfig loggerConfig = config.getLoggerConfig("");
            loggerConfig.setLevel(Level.INFO);
            loggerContext.updateLoggers();
            LOGGER.info("Configuring the default LoggingLevel as INFO as no explicit log4j2 configuration found");
        }
    }
}
