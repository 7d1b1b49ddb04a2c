package com.cisco.ngfw.onbox.exceptions;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.CollectionUtils;

public class MessageDataFormatter {
    private static Logger logger = Logger.getLogger(MessageDataFormatter.class);

    private static final String FORWARD_SLASH = "/";
    private static final PathMatchingResourcePatternResolver PATTERN_RESOLVER = new PathMatchingResourcePatternResolver();
    /**
     * Dotted base names of every bundle found so far, e.g. "messages.FooExceptionMessages", reused
     * to build bundles for new locales.
     */
    private static final Set<String> BUNDLE_NAMES = new HashSet<>();
    /**
     * Built once, lazily, with the JVM default locale of that moment; also the parent of any other
     * locale's bundle.
     */
    private static UnifiedResourceBundle defaultBundle;
    /**
     * Holds System.nanoTime of the latest successful load, comparable only within the same JVM
     * run.
     */
    private static AtomicLong lastBundleReloadTime = new AtomicLong();
    /**
     * Holds the default bundle first, then at most one bundle for another locale.
     */
    private static List<UnifiedResourceBundle> unifiedResourceBundles = new ArrayList<>();

    public static long getLastBundleReloadTime() {
        return lastBundleReloadTime.get();
    }

    public static Set<String> getBundleNames() {
        return new HashSet<>(BUNDLE_NAMES);
    }

    public static String getLocalizedMessage(MessageData data, Locale locale) {
        return getLocalizedMessage(data, locale, false);
    }

    public static String getLocalizedMessage(MessageData data, Locale locale, boolean failMissingResource) {
        try {
            // Single quotes are doubled because MessageFormat reads a lone quote as the start of
            // quoted text. For example, "Can't use {0}" with ["x"] gives "Can't use x" rather than
            // "Cant use {0}".
            String msgPattern = getBundle(locale).getString(data.getMessageTemplate()).replace("'", "''");
            return new MessageFormat(msgPattern, locale).format(data.getExpressionVariables());
        } catch (MissingResourceException e) {
            // Without the flag, the key itself serves as the pattern, so an unbundled key such as
            // "Port {0} is busy" still gets its variables filled in.
            if (failMissingResource) {
                throw e;
            } else {
                return new MessageFormat(data.getMessageTemplate().replace("'", "''"), locale).format(data.getExpressionVariables());
            }
        }
    }

    public static String getLocalizedMessage(MessageData data, boolean failMissingResource) {
        return getLocalizedMessage(data, Locale.getDefault(), failMissingResource);
    }

    public static String getLocalizedMessage(MessageData data) {
        return getLocalizedMessage(data, Locale.getDefault());
    }

    /**
     * The default bundle is ensured first so it is in the list, then each found bundle is merged
     * into every cached bundle. The names are recorded so later locale bundles include them.
     */
    public static synchronized void loadResourceBundles(String resourcePattern) {
        loadDefaultBundle();
        Set<String> foundResources = findResourceBundles(resourcePattern);
        BUNDLE_NAMES.addAll(foundResources);
        // later loaded entries overwrite earlier entries with the same key
        foundResources.forEach(foundResource -> unifiedResourceBundles
                .forEach(unifiedResourceBundle -> loadBundle(unifiedResourceBundle, foundResource)));
    }

    private static synchronized void loadDefaultBundle() {
        // Runs under the class lock, so the default bundle is built only once.
        if (defaultBundle == null) {
            Set<String> foundResources = findDefaultResourceBundles();
            BUNDLE_NAMES.addAll(foundResources);
            defaultBundle = new UnifiedResourceBundle(Locale.getDefault());
            foundResources.forEach(resourceName -> loadBundle(defaultBundle, resourceName));
            unifiedResourceBundles.add(defaultBundle);
        }
    }

    private static Set<String> findDefaultResourceBundles() {
        if (defaultBundle == null) {
            String pathPattern = "classpath*:messages/*ExceptionMessages.properties";
            return findResourceBundles(pathPattern);
        }
        return new HashSet<>(BUNDLE_NAMES);
    }

    private static Set<String> findResourceBundles(String pathPattern) {
        logger.info("finding resource bundles matching the pattern " + pathPattern);
        List<Resource> resources = findResources(pathPattern);
        // Strips a "classpath:" or "classpath*:" prefix and wraps the converted pattern in a named
        // group. The leading .* lets the match skip the directory or archive part of the resource
        // URI.
        String regex = String.format(".*(?<bundlePath>%s)", antPathToJavaRegex(pathPattern.replaceAll("classpath\\*?:", "")));
        logger.debug(String.format("Path pattern (%s) is changed to the regex %s", pathPattern, regex));
        Pattern regexPattern = Pattern.compile(regex);
        Set<String> bundles = new HashSet<>();
        for (Resource resource : resources) {
            try {
                String bundlePath = resource.getURI().getSchemeSpecificPart();
                Matcher matcher = regexPattern.matcher(bundlePath);
                if (matcher.find()) {
                    logger.debug(String.format("Resource %s has been matched for containing the pattern %s", resource.getDescription(), pathPattern));
                    String matchedText = matcher.group("bundlePath");
                    // Turns the matched path into a bundle base name, e.g.
                    // "messages/FooExceptionMessages.properties" becomes
                    // "messages.FooExceptionMessages". Blank parts from doubled slashes are
                    // dropped.
                    String bundleName = Stream.of(matchedText.split(FORWARD_SLASH)).filter(StringUtils::isNotBlank)
                            .collect(Collectors.joining("."));
                    bundleName = bundleName.replace(".properties", "");
                    logger.debug(String.format("Bundle %s will be referred by %s", resource.getDescription(), bundleName));
                    bundles.add(bundleName);
                } else {
                    logger.warn(String.format("failed to identify the bundle name for the resource %s, skipping it.", bundlePath));
                }
            } catch (IOException e) {
                logger.error(String.format("failed to extract bundle information for the resource %s", resource.getDescription()));
            }
        }
        logger.info(CollectionUtils.isEmpty(bundles)
                ? "No resource bundles found matching the given pattern " + pathPattern
                : "found resource bundles: " + String.join(", ", bundles));
        return bundles;
    }

    private static String antPathToJavaRegex(String antPath) {
        // the pattern order matters
        return antPath
                .replace("**", "#")
                .replace("*", String.format("[^%s]*", FORWARD_SLASH))
                .replace(".", "\\.")
                .replace("?", String.format("[^%s]", FORWARD_SLASH))
                .replace("#", ".*");
    }

    private static ResourceBundle getBundle(Locale locale) {
        loadDefaultBundle();
        return getUnifiedResourceBundle(locale);
    }

    private static synchronized UnifiedResourceBundle getUnifiedResourceBundle(Locale locale) {
        if (Locale.getDefault().equals(locale)) {
            return defaultBundle;
        }

        // On a miss, the cached non-default bundle is dropped and every recorded name is loaded
        // for the new locale. The default bundle is set as its parent, so keys missing for that
        // locale resolve from it. Switching between two non-default locales therefore rebuilds
        // each time.
        return unifiedResourceBundles.stream().filter(u -> u.hasLocale(locale)).findFirst().orElseGet(() -> {
            // discard all previously computed bundles except the default one
            unifiedResourceBundles.removeIf(bundle -> bundle != defaultBundle);
            UnifiedResourceBundle newLocaleBundle = new UnifiedResourceBundle(locale);
            BUNDLE_NAMES.forEach(name -> loadBundle(newLocaleBundle, name));
            newLocaleBundle.setParent(defaultBundle);
            unifiedResourceBundles.add(newLocaleBundle);
            return newLocaleBundle;
        });
    }

    private static void loadBundle(UnifiedResourceBundle bundle, String bundleName) {
        try {
            logger.debug(String.format("Loading the bundle %s for locale %s", bundleName, bundle.locale.getDisplayName()));
            bundle.load(bundleName);
            lastBundleReloadTime.set(System.nanoTime());
        } catch (Exception e) {
            logger.error("failed to load the bundle " + bundleName + " for locale " + bundle.givenLocale(), e);
        }
    }

    private static List<Resource> findResources(String pathPattern) {
        try {
            // An IOException yields an empty list, so that pattern finds no bundles.
            Resource[] resources = PATTERN_RESOLVER.getResources(pathPattern);
            return Arrays.asList(resources);
        } catch (IOException e) {
            logger.warn("Failed to find resources matching the pattern " + pathPattern + ", reason: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    public static List<String> getKeys() {
        loadDefaultBundle();
        // Lists only the default bundle's keys.
        return Optional.ofNullable(defaultBundle)
                .map(UnifiedResourceBundle::getKeys)
                .map(Collections::list)
                .orElse(new ArrayList<>());
    }

    /**
     * Merges any number of bundles for one locale into one map. On a duplicate key, the value
     * loaded last wins.
     */
    private static class UnifiedResourceBundle extends ResourceBundle {
        private Map<String, String> unifiedResources = new HashMap<>();
        private Locale locale;

        UnifiedResourceBundle(Locale locale) {
            this.locale = locale;
        }

        @Override
        protected void setParent(ResourceBundle parent) {
            super.setParent(parent);
        }

        public void load(String bundleName) {
            // ResourceBundle.getBundle applies Java's own locale fallback, so a missing
            // locale-specific file yields the base file's entries.
            load(ResourceBundle.getBundle(bundleName, locale));
        }

        public void load(ResourceBundle bundle) {
            Enumeration<String> keysEnumeration = bundle.getKeys();
            ArrayList<String> keysList = Collections.list(keysEnumeration);
            keysList.forEach(key -> {
                String s = unifiedResources.put(key, bundle.getString(key));
            });
        }

        @Override
        public Object handleGetObject(String key) {
            return unifiedResources.get(key);
        }

        public Locale givenLocale() {
            return this.locale;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.enumeration(this.unifiedResources.keySet());
        }

        boolean hasLocale(Locale locale) {
            // Compares against the locale given at construction, not the one getBundle actually
            // resolved.
            return this.locale.equals(locale);
        }
    }
}
