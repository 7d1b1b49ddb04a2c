/*
 * Configures the servlet context at startup for the REST application. It writes Restlet and Spring
 * init parameters, then registers Spring's ContextLoaderListener or a configured subclass, a UTF-8
 * character encoding filter, one servlet per configured URL mapping, two Spring listeners and the
 * NgfwFilterChain filter. onStartup runs the private steps in a fixed order, and each step reads
 * or writes only the shared ServletContext. Context params named by the constants below let
 * web.xml override the listener type, the extra config locations, the servlet class and the
 * mappings.
 */
package com.cisco.ngfw.onbox.web;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.rest.NgfwSpringServerServlet;
import com.cisco.ngfw.onbox.rest.configurations.RESTFrameworkConfigurations;
import com.cisco.ngfw.onbox.security.NgfwFilterChain;

import java.util.EnumSet;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

/**
 * Configures the Servlet Context for the Ngfw REST application.
 * The extensions points in the Servlet Context Configuration are:
 *  <ul>
 *      <li> ngfwContextLoaderListener - custom {@link ContextLoaderListener} type</li>
 *      <li> ngfwRESTApplicationServletUrlMappings - the URL mappings for the NgfwSpringServerServlet</li>
 *      <li> ngfwContextConfigLocations - comma separated contextConfigLocation values appended to
 *      {@link RESTFrameworkConfigurations}</li>
 *      <li> ngfwServletClass - the servlet class to register. Any custom servlet passed here should extend from
 *      the {@link NgfwSpringServerServlet}</li>
 *  </ul>
 */
@Order(10)
public class DefaultWebApplicationInitializer implements NgfwWebApplicationInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultWebApplicationInitializer.class);

    private static final String NGFW_REST_APPLICATION_SERVLET_URL_MAPPINGS = "ngfwRESTApplicationServletUrlMappings";
    private static final String NGFW_REST_APPLICATION_DEFAULT_SERVLET_MAPPING = "/api/ngfw/*";
    private static final String NGFW_REST_APPLICATION_SERVLET_NAME_PREFIX = "NgfwRESTApplicationAt";
    private static final String NGFW_CONTEXT_LOADER_LISTENER = "ngfwContextLoaderListener";
    /**
     * This is also the name checked by addCharacterEncodingFilterIfNotAlreadyPresent: if a filter
     * is already registered under it, no second one is added.
     */
    public static final String NGFW_CHARACTER_ENCODING_FILTER_NAME = "characterEncodingFilter";
    private static final String NGFW_CONTEXT_CONFIG_LOCATIONS = "ngfwContextConfigLocations";
    private static final String SPRING_PROFILES_DEFAULT = "spring.profiles.default";
    /**
     * Used twice: as the spring.profiles.default context param, and as the spring.profiles.active
     * system property when the default listener is used and that property is unset.
     */
    private static final String SPRING_PROFILES_DEFAULT_VALUE="dev, db, server-mode";
    private static final String SPRING_PROFILES_ACTIVE = "spring.profiles.active";
    private static final String NGFW_SERVLET_CLASS_PARAM_NAME = "ngfwServletClass";
    /**
     * Used only when the ngfwServletClass param is null; a blank value is not replaced and goes
     * straight to Class.forName.
     */
    private static final String NGFW_SERVLET_CLASS_DEFAULT_VALUE = "com.cisco.ngfw.onbox.rest.NgfwSpringServerServlet";

    @Override
    public void onStartup(@NonNull ServletContext servletContext) throws ServletException {
        LOGGER.info("Configuring Servlet Context for Ngfw Restlet Application");

        // The parameter steps come first because ContextLoaderListener reads contextConfigLocation
        // and contextClass from the context when the container initializes listeners, which
        // happens after onStartup returns.
        initRestletApplication(servletContext);
        initSpringDefaultProfiles(servletContext);
        initSpringContextConfig(servletContext);
        initContextLoaderListener(servletContext);
        addCharacterEncodingFilterIfNotAlreadyPresent(servletContext);
        initNgfwApplicationServlets(servletContext);
        addHttpSessionEventPublisherListener(servletContext);
        addRequestContextListener(servletContext);
        addNgfwFilterChain(servletContext);
    }

    private void initRestletApplication(ServletContext servletContext) {
        // setInitParameter does not overwrite a value already present, for example one declared in
        // web.xml; it returns false and the existing value stays.
        servletContext.setInitParameter("org.restlet.application", "ngfwRESTApplication");
    }

    private void initSpringDefaultProfiles(ServletContext servletContext) {
        // As with the Restlet parameter, a spring.profiles.default already set elsewhere is kept.
        servletContext.setInitParameter(SPRING_PROFILES_DEFAULT, SPRING_PROFILES_DEFAULT_VALUE);
    }

    private void initSpringContextConfig(ServletContext servletContext) {
        String contextConfigLocation = RESTFrameworkConfigurations.class.getCanonicalName();

        // Example: with ngfwContextConfigLocations set to "a.B", the location becomes
        // "com.cisco.ngfw.onbox.rest.configurations.RESTFrameworkConfigurations,a.B"; a blank or
        // missing param leaves only the first class.
        if (StringUtils.isNotBlank(servletContext.getInitParameter(NGFW_CONTEXT_CONFIG_LOCATIONS))) {
            contextConfigLocation += ("," + servletContext.getInitParameter(NGFW_CONTEXT_CONFIG_LOCATIONS));
        }
        servletContext.setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, contextConfigLocation);
        // AnnotationConfigWebApplicationContext takes each comma-separated location as a
        // configuration class name or package, so these locations are class names rather than XML
        // paths.
        servletContext.setInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, AnnotationConfigWebApplicationContext.class.getCanonicalName());
    }

    private void initContextLoaderListener(ServletContext servletContext) throws ServletException {
        String configuredContextLoaderListener = servletContext.getInitParameter(NGFW_CONTEXT_LOADER_LISTENER);

        // A blank param falls back to the default listener. A set value must name a subclass of
        // ContextLoaderListener, or asSubclass throws ClassCastException and startup fails with a
        // ServletException.
        if (StringUtils.isNotBlank(configuredContextLoaderListener)) {
            try {
                Class<?> configuredContextLoaderListenerType = Class.forName(configuredContextLoaderListener);

                servletContext.addListener(configuredContextLoaderListenerType.asSubclass(ContextLoaderListener.class));
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new ServletException("Failed to load the context loader listener type", e);
            }
        } else {
            LOGGER.info("No listener of type " + ContextLoaderListener.class.getCanonicalName() + " configured, using the default. " +
                    "You can configure such a listener using the context param " + NGFW_CONTEXT_LOADER_LISTENER);

            // Only this branch sets the profile. The system property is JVM-wide and is left alone
            // if already defined, so a value passed on the command line wins.
            if (System.getProperty(SPRING_PROFILES_ACTIVE) == null) {
                LOGGER.info("No active profile found, setting the active profile as default: " + SPRING_PROFILES_DEFAULT_VALUE);
                System.setProperty(SPRING_PROFILES_ACTIVE, SPRING_PROFILES_DEFAULT_VALUE);
            }

            servletContext.addListener(ContextLoaderListener.class);
        }
    }

    private void addCharacterEncodingFilterIfNotAlreadyPresent(ServletContext servletContext) {
        FilterRegistration existingCharEncodingFilter = servletContext.getFilterRegistration(NGFW_CHARACTER_ENCODING_FILTER_NAME);

        // The check keeps a filter of this name registered elsewhere (web.xml or an earlier
        // initializer) from being replaced; addFilter returns null for a name that is already
        // taken.
        if (existingCharEncodingFilter == null) {
            FilterRegistration.Dynamic characterEncodingFilter = servletContext.addFilter(NGFW_CHARACTER_ENCODING_FILTER_NAME,
                    CharacterEncodingFilter.class);
            characterEncodingFilter.setInitParameter("encoding", "UTF-8");
            // forceEncoding makes UTF-8 apply even when the request already declares an encoding,
            // and applies it to the response as well.
            characterEncodingFilter.setInitParameter("forceEncoding", "true");
            // isMatchAfter false places this mapping before filter mappings declared in the
            // deployment descriptor, so the encoding is set before other filters read request
            // parameters.
            characterEncodingFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");
        }
    }

    private void initNgfwApplicationServlets(ServletContext servletContext) {
        // Only a null param triggers the default. An empty string registers no servlet, because
        // its single blank entry is filtered out below.
        String definedMappings = Optional.ofNullable(servletContext.getInitParameter(NGFW_REST_APPLICATION_SERVLET_URL_MAPPINGS))
                .orElseGet(() -> {
                    LOGGER.info("No servlet mapping defined to access the NGFWRESTApplication servlet, using the default: "
                            + NGFW_REST_APPLICATION_DEFAULT_SERVLET_MAPPING);
                    LOGGER.info("You can customize the mapping by setting the context param(" + NGFW_REST_APPLICATION_SERVLET_URL_MAPPINGS +
                            ") in your web.xml. Multiple values can be separated by comma");
                    return NGFW_REST_APPLICATION_DEFAULT_SERVLET_MAPPING;
                });

        // The class is resolved once, outside the loop, so every mapping uses the same class but
        // gets its own instance.
        Class<NgfwSpringServerServlet> servletClass = getServletClass(servletContext);

        Stream.of(definedMappings.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .forEach(mapping -> {
                    String servletName = NGFW_REST_APPLICATION_SERVLET_NAME_PREFIX.concat(Stream.of(mapping.split("/"))
                            .map(m -> m.replaceAll("[^a-zA-Z0-9]", ""))
                            .map(StringUtils::capitalize)
                            .collect(Collectors.joining()));

                    ServletRegistration.Dynamic ngfwRestApplicationServlet = servletContext.addServlet(servletName,
                            createServletInstance(servletClass));

                    // Load-on-startup 1 makes the container initialize each servlet during
                    // deployment rather than on its first request.
                    ngfwRestApplicationServlet.setLoadOnStartup(1);
                    ngfwRestApplicationServlet.addMapping(mapping);
                });
    }

    @SuppressWarnings("unchecked")
    private Class<NgfwSpringServerServlet> getServletClass(ServletContext servletContext) {
        String servletClassName = Optional.ofNullable(servletContext.getInitParameter(NGFW_SERVLET_CLASS_PARAM_NAME))
                .orElseGet(() -> {
                    LOGGER.info("No custom servlet class defined, using the default: " + NGFW_SERVLET_CLASS_DEFAULT_VALUE);
                    LOGGER.info("You can customize the servlet class by setting the context param(" + NGFW_SERVLET_CLASS_PARAM_NAME +
                            ") in your web.xml.");
                    return NGFW_SERVLET_CLASS_DEFAULT_VALUE;
                });

        try {
            // The cast is unchecked: Class.forName resolves the name but does not check the type
            // here.
            return (Class<NgfwSpringServerServlet>) Class.forName(servletClassName);
        } catch (ClassNotFoundException e) {
            // getServletClass declares no checked exception, so ApplicationException is unchecked
            // and aborts onStartup with the message key and the class name as its argument.
            throw new ApplicationException("GENERAL.classNotFound", e, new String[]{servletClassName});
        }
    }

    private NgfwSpringServerServlet createServletInstance(Class<NgfwSpringServerServlet> servletClass) {
        try {
            // Class.newInstance needs an accessible no-argument constructor. It is called once per
            // mapping, so servlets never share an instance.
            return servletClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ApplicationException("GENERAL.createInstanceError", e, new String[]{servletClass.getSimpleName()});
        }
    }

    private void addHttpSessionEventPublisherListener(ServletContext servletContext) {
        // Publishes HTTP session creation and destruction as Spring application events, which
        // Spring Security's session tracking listens for.
        servletContext.addListener(HttpSessionEventPublisher.class);
    }

    private void addRequestContextListener(ServletContext servletContext) {
        // Binds each request to the thread that handles it, so request- and session-scoped beans
        // resolve during that request.
        servletContext.addListener(RequestContextListener.class);
    }

    private void addNgfwFilterChain(ServletContext servletContext) {
        FilterRegistration.Dynamic ngfwFilterChain = servletContext.addFilter("ngfwDelegatingFilterChain", NgfwFilterChain.class);
        // isMatchAfter true places this mapping after filters declared in the deployment
        // descriptor, and so after the encoding filter registered above.
        ngfwFilterChain.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");
    }

}
