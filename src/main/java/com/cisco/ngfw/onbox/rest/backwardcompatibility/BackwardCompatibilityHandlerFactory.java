/*
 * Finds the concrete handler subclasses in the handlers package once, when the class loads, and
 * indexes them by model type name and by URL path pattern. Each lookup then hands out a fresh
 * handler instance. The static maps are shared by every factory instance and are filled before any
 * lookup can run. Lookups return null when nothing matches, and throw ApplicationException when a
 * found handler cannot be instantiated.
 */
package com.cisco.ngfw.onbox.rest.backwardcompatibility;

import static com.cisco.ngfw.onbox.exceptions.messages.BackwardCompatibilityMessageTemplateNames.GENERAL_ERROR_HANDLING_REQUEST;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.rest.backwardcompatibility.annotations.PathHandler;
import com.cisco.ngfw.onbox.rest.backwardcompatibility.handlers.BackwardCompatibilityHandlerBase;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackwardCompatibilityHandlerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackwardCompatibilityHandlerFactory.class);
    private static final String HANDLER_PKG = "com.cisco.ngfw.onbox.rest.backwardcompatibility.handlers";

    /**
     * Keys are lowercased class-name prefixes; for example, FooBackwardCompatibilityHandler is
     * stored under foo.
     */
    private static Map<String, Class<? extends BackwardCompatibilityHandlerBase>> modelHandlersMap;
    /**
     * Keys are regexes built from PathHandler paths, and each value is the handler class that
     * declared the path.
     */
    private static Map<String, Class<? extends BackwardCompatibilityHandlerBase>> pathHandlersMap;

    static {
        Reflections reflections =
                ReflectionsProvider.getReflectionsForPackageWithName(HANDLER_PKG, false);
        Set<Class<? extends BackwardCompatibilityHandlerBase>> handlers =
                reflections.getSubTypesOf(BackwardCompatibilityHandlerBase.class);
        // This runs once per class loading, so the maps change afterwards only if cacheHandlers is
        // called again.
        cacheHandlers(handlers);
    }

    protected static void cacheHandlers(Set<Class<? extends BackwardCompatibilityHandlerBase>> handlers) {
        if (handlers == null || handlers.isEmpty()) {
            LOGGER.info("no " + BackwardCompatibilityHandlerBase.class.getSimpleName() + " implementations were found "
                    + "in the package " + HANDLER_PKG);
            // With no handlers, both maps become empty immutable maps, so every lookup returns
            // null.
            modelHandlersMap = Collections.emptyMap();
            pathHandlersMap = Collections.emptyMap();
            return;
        }

        modelHandlersMap = new HashMap<>();
        pathHandlersMap = new HashMap<>();
        Pattern modelHandlerPattern = Pattern.compile("^(.+)BackwardCompatibilityHandler$");
        int mod;
        String handlerClassName;
        for (Class<? extends BackwardCompatibilityHandlerBase> handler : handlers) {
            mod = handler.getModifiers();
            // Abstract classes and interfaces are skipped because they could not be instantiated
            // later.
            if (Modifier.isAbstract(mod) || Modifier.isInterface(mod)) {
                continue;
            }

            handlerClassName = handler.getSimpleName();
            Matcher matcher = modelHandlerPattern.matcher(handlerClassName);
            // A class whose simple name lacks the suffix gets no model entry but may still
            // register paths.
            if (matcher.matches()) {
                String modelClassName = matcher.group(1);
                // A duplicate key overwrites the earlier entry, and the set's iteration order
                // decides which handler is kept.
                modelHandlersMap.put(modelClassName.toLowerCase(), handler);
            }

            // PathHandler is inherited, so a subclass of an annotated handler also registers the
            // parent's paths and may replace the parent's entries.
            PathHandler pathHandler = handler.getAnnotation(PathHandler.class);
            if (pathHandler != null) {
                String[] paths = pathHandler.paths();
                for (String path : paths) {
                    String pathRegex = convertPathToRegex(path);
                    pathHandlersMap.put(pathRegex, handler);
                }
            }
        }

        LOGGER.info("found " + modelHandlersMap.size() + " model backward compatibility handler");
        LOGGER.info("found " + pathHandlersMap.size() + " path backward compatibility handler");
    }

    private static String convertPathToRegex(String path) {
        // path-variables like {id} are replaced with a regex matching any single path segment
        String replacement = "[^/]+";
        // For example, /objects/{objId}/items becomes /objects/[^/]+/items. Other characters stay
        // regex syntax, so a dot in a path matches any character.
        return path.replaceAll("\\{[^/]+\\}", replacement);
    }

    public BackwardCompatibilityHandlerBase getHandlerByType(String type) {
        // The type is lowercased to match the keys built in cacheHandlers; a null type throws
        // NullPointerException.
        Class<? extends BackwardCompatibilityHandlerBase> handlerClass = modelHandlersMap.get(type.toLowerCase());
        if (handlerClass == null) {
            // there are normally many types that we don't have a handler for, so returning null is OK
            return null;
        }

        return createHandlerInstance(handlerClass);
    }

    public BackwardCompatibilityHandlerBase getHandlerByPath(String path) {
        Class<? extends BackwardCompatibilityHandlerBase> handlerClass = null;
        // The regex must match the whole path, and when patterns overlap, HashMap iteration order
        // decides which one wins.
        for (String pathRegex : pathHandlersMap.keySet()) {
            if (path.matches(pathRegex)) {
                handlerClass = pathHandlersMap.get(pathRegex);
                break;
            }
        }

        if (handlerClass == null) {
            // there are normally many paths that we don't have a handler for, so returning null is OK
            return null;
        }

        return createHandlerInstance(handlerClass);
    }

    private BackwardCompatibilityHandlerBase
            createHandlerInstance(Class<? extends BackwardCompatibilityHandlerBase> handlerClass) {
        try {
            // Each call builds a new instance, which needs an accessible no-argument constructor.
            return handlerClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            LOGGER.error("exception caught when trying to instantiate an instance of "
                    + handlerClass.getSimpleName(), e);
            // Reflection failures are logged and rethrown under the general request-handling
            // message key.
            throw new ApplicationException(GENERAL_ERROR_HANDLING_REQUEST, e);
        }
    }
}
