/*
 * Static helpers for the API viewer. One fills in missing JVM system properties and loads a Spring
 * bean factory from configuration locations. One merges two Jackson trees so that an update tree
 * wins and an original tree fills the gaps. The rest are small reflection, regex, string and
 * locale utilities. getBeanFactory relies on the nested context class, whose refresh stops after
 * bean factory post-processors run, so the returned factory carries processed bean definitions
 * rather than a fully started context. System properties it sets stay set for the rest of the
 * JVM's life.
 */
package com.cisco.ngfw.onbox.apiviewer;

import com.cisco.ngfw.onbox.apiviewer.components.ApiViewerInfo;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.Settings;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.xml.sax.SAXException;

public class ApiViewerUtils {

    private static final Logger LOGGER = Logger.getLogger(ApiViewerUtils.class);
    private static final String SPRING_PROFILES_DEFAULT_VALUE = "dev, db, server-mode, default-platform";
    private static final String SPRING_PROFILES_ACTIVE = "spring.profiles.active";
    private static final String CISCO_DATA_DIR_DEFAULT_VALUE = "/tmp";
    private static final String CISCO_DATA_DIR = "CISCO_DATA_DIR";
    private static final String APP_HW_PROFILE_DEFAULT_VALUE = "default-platform";
    private static final String APP_HW_PROFILE = "application.hwprofile";

    static ApiViewerInfo generateApiViewerInfo(Settings settings) throws IOException,
            InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException, ParserConfigurationException, SAXException {
        return new ApiViewerInfo(settings);
    }

    /**
     * Each default is written only when its property is absent, so values given on the command
     * line are kept. The properties must be in place before refresh, because the context's
     * environment resolves active profiles and placeholders from system properties during refresh.
     */
    public static ConfigurableListableBeanFactory getBeanFactory(
            String[] configurationLocations,
            String[] contextLoaderListenerLocations) {

        if (null == System.getProperty(CISCO_DATA_DIR)) {
            LOGGER.info(String.format("System property '%s' is not set. Set to default: %s",
                    CISCO_DATA_DIR, CISCO_DATA_DIR_DEFAULT_VALUE));
            System.setProperty(CISCO_DATA_DIR, CISCO_DATA_DIR_DEFAULT_VALUE);
        }
        if (null == System.getProperty(SPRING_PROFILES_ACTIVE)) {
            LOGGER.info(String.format("System property '%s' is not set. Set to default: %s",
                    SPRING_PROFILES_ACTIVE, SPRING_PROFILES_DEFAULT_VALUE));
            System.setProperty(SPRING_PROFILES_ACTIVE, SPRING_PROFILES_DEFAULT_VALUE);
        }
        if (null == System.getProperty(APP_HW_PROFILE)) {
            LOGGER.info(String.format("System property '%s' is not set. Set to default: %s",
                    APP_HW_PROFILE, APP_HW_PROFILE_DEFAULT_VALUE));
            System.setProperty(APP_HW_PROFILE, APP_HW_PROFILE_DEFAULT_VALUE);
        }

        // refresh application context
        ApiviewerApplicationContext appContext = new ApiviewerApplicationContext();
        // Locations are only recorded here; they are read when refresh loads the bean definitions.
        appContext.setConfigLocations(configurationLocations);
        appContext.refresh();

        return appContext.getBeanFactory();
    }

    /**
     * Returns false for abstract classes and interfaces and true for every other class, enums and
     * final classes included.
     */
    static boolean isConcreteClass(Class<?> clazz) {
        int mod = clazz.getModifiers();
        return !(Modifier.isAbstract(mod) || Modifier.isInterface(mod));
    }

    /**
     * Uses matches(), so the whole key must fit the pattern. Returns the first match in the node's
     * field order, and null when no key matches; a value or array node has no field names, so it
     * also gives null.
     */
    static String findKeyByKeyPattern(Pattern keyPattern, JsonNode node){
        for (Iterator<String> it = node.fieldNames(); it.hasNext();) {
            String key = it.next();
            Matcher matcher = keyPattern.matcher(key);
            if (matcher.matches()) {
                return key;
            }
        }
        return null;
    }

    /**
     * Getting simple name for given class
     * Simple names can contain invalid characters for use in Expression Language (#, $, etc..)
     * By spliting it we remove any dots (.), so that value can be put inside ${} in Expression Language
     *
     * @param clazz class that we want to get simple name from
     * @return simple name of given class
     */
    public static String getSafeSimpleClassName(Class<?> clazz) {
        // Example: "a.b.Outer$Inner" splits into three parts and returns "Outer$Inner", where
        // getSimpleName would give "Inner"; for a top-level class the two agree.
        final String[] splitClassNames = clazz.getName().split("\\.");
        return splitClassNames[splitClassNames.length - 1];
    }

    /**
     * Example: "${id}" becomes "\$\{id}". The two replacements do not interact, since neither
     * inserts the other's character.
     */
    public static String getSafeStringReplacement(String stringReplacement) {
        String result = stringReplacement;
        // Fix promblem with '$'
        result = result.replace("$", "\\$");
        // Fix problem with placholder prefix '{'
        result = result.replace("{", "\\{");
        return result;
    }

    /**
     * Objects merge key by key, arrays gain the original elements not already present, and for
     * scalars of the same kind the update wins. Example: update {"a":1,"l":[1]} with original
     * {"a":2,"b":3,"l":[1,2]} gives {"a":1,"l":[1,2],"b":3}. The update is deep-copied and left
     * unchanged, while subtrees taken from the original are inserted as the same node objects, so
     * editing the result can change the original.
     */
    public static JsonNode mergeRecursiveJsonNodes(JsonNode updateNode, JsonNode originalNode) {
        if (null == updateNode && null == originalNode) {
            return null;
        }

        JsonNode mergedNode;

        // A NullNode update counts as absent. The merge then starts from an empty container of the
        // original's kind, so its content is copied in below; for a scalar or missing original it
        // starts from Java null, which is returned as is if the original is also absent.
        if (null != updateNode && !(updateNode instanceof NullNode)) {
            mergedNode = updateNode.deepCopy();
        } else if (originalNode instanceof ArrayNode) {
            mergedNode = new ObjectMapper().createArrayNode();
        } else if (originalNode instanceof ObjectNode) {
            mergedNode = new ObjectMapper().createObjectNode();
        } else {
            mergedNode = null;
        }

        if (null != originalNode && !(originalNode instanceof NullNode)) {
            // A scalar original only replaces a missing or NullNode update.
            if (originalNode instanceof BooleanNode
                    && (null == mergedNode || mergedNode instanceof NullNode || mergedNode instanceof BooleanNode)) {
                if (null == mergedNode || mergedNode instanceof NullNode) {
                    mergedNode = originalNode;
                }
            } else if (originalNode instanceof NumericNode
                    && (null == mergedNode || mergedNode instanceof NullNode || mergedNode instanceof NumericNode)) {
                if (null == mergedNode || mergedNode instanceof NullNode) {
                    mergedNode = originalNode;
                }
            } else if (originalNode instanceof TextNode
                    && (null == mergedNode || mergedNode instanceof NullNode || mergedNode instanceof TextNode)) {
                if (null == mergedNode || mergedNode instanceof NullNode) {
                    mergedNode = originalNode;
                }
            } else if (originalNode instanceof ObjectNode && mergedNode instanceof ObjectNode) {
                for (Iterator<String> it = originalNode.fieldNames(); it.hasNext();) {
                    String key = it.next();
                    // Keys only in the original are added unchanged, and keys in both recurse, so
                    // nested objects merge at every depth; original-only keys end up after the
                    // update's keys.
                    JsonNode value = mergedNode.get(key);
                    if (!mergedNode.has(key)) {
                        ((ObjectNode) mergedNode).set(key, originalNode.get(key));
                    } else {
                        ((ObjectNode) mergedNode)
                                .set(key, mergeRecursiveJsonNodes(value, originalNode.get(key)));
                    }
                }
            } else if (originalNode instanceof ArrayNode && mergedNode instanceof ArrayNode) {
                // Arrays act as a union by deep equality, rescanning the merged array for each
                // element. Example: update [] with original [1,1] gives [1], since the second 1
                // finds the one just added.
                for (Iterator<JsonNode> it = originalNode.elements(); it.hasNext();) {
                    JsonNode e = it.next();
                    Iterator<JsonNode> mainNodeIt = mergedNode.elements();
                    boolean foundInMainNode = false;
                    while (mainNodeIt.hasNext()) {
                        JsonNode m = mainNodeIt.next();
                        if (m.equals(e)) {
                            foundInMainNode = true;
                        }
                    }
                    if (!foundInMainNode) {
                        ((ArrayNode) mergedNode).add(e);
                    }
                }
            } else {
                // Kinds differ here, for example a text update against an object original, so the
                // update is kept whole.
                if (null == mergedNode || mergedNode instanceof NullNode) {
                    mergedNode = originalNode;
                }

            }
        }

        return mergedNode;
    }

    /**
     * Example: "/items" is a list path and "/items/{objId}" is not; only the literal {objId}
     * placeholder counts.
     */
    static boolean isListPath(String path) {
        return !path.contains("{objId}");
    }

    /**
     * Example: language "en" with country "US" yields "en-us"; a null locale yields null.
     */
    static String getLocaleString(Locale locale) {
        if (null != locale) {
            return locale.getLanguage().toLowerCase() + "-"
                    + locale.getCountry().toLowerCase();
        }
        return null;
    }

    /**
     * Refresh loads bean definitions, prepares the factory and runs bean factory post-processors,
     * then stops. The later steps of the standard refresh, such as registering bean
     * post-processors and instantiating singletons, are skipped.
     */
    private static class ApiviewerApplicationContext
            extends AnnotationConfigWebApplicationContext {
        @Override
        public void refresh() {
            ConfigurableListableBeanFactory beanFactory = obtainFreshBeanFactory();
            prepareBeanFactory(beanFactory);
            try {
                postProcessBeanFactory(beanFactory);
                invokeBeanFactoryPostProcessors(beanFactory);
            } catch (BeansException ex) {
                // logger is the commons-logging field inherited from the Spring context class, not
                // the log4j LOGGER above.
                if (logger.isWarnEnabled()) {
                    logger.warn("Exception encountered during context initialization - " +
                            "cancelling refresh attempt: " + ex);
                }
                throw ex;
            }
        }
    }
}
