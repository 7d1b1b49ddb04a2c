/*
 * Loads Smart CLI template JSON resources found by a classpath scan, indexes them by a lower-cased
 * "category:name" identifier and serves freshly parsed copies on request. Loading is lazy. The
 * first call through getTemplateMap or getCategories scans the resources, parses each one to check
 * that its identifier is unique, and keeps the raw JSON in an unmodifiable map plus a static
 * category set. Each lookup parses the stored JSON again and marks it system defined. It then
 * fills entity-typed variables with current repository entity names and resolves localized
 * placeholder keys, adding range and default hints. Listing methods build every template in
 * identifier order, then filter by name and/or category ignoring case.
 */
package com.cisco.ngfw.onbox.backend.cli.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The main class that parses, loads and serves the predefined templates on disk.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CLITemplateManager {
    // This is used to replace white space in entity names
    public static final String SPACE_REPLACEMENT_CHARACTER = "\uFF3F"; // this is Fullwidth low line
    private static Logger logger = LoggerFactory.getLogger(CLITemplateManager.class);
    /**
     * getLocale compares requested locales against this list with equals, and any other locale is
     * served as Locale.US.
     */
    private static final List<Locale> SUPPORTED_LOCALES = Arrays.asList(
            Locale.US, Locale.SIMPLIFIED_CHINESE, Locale.KOREA, Locale.JAPAN
    );
    private static final String TEMPLATE_PACKAGE_NAME = "com.cisco.ngfw.onbox.cli.templates";
    /**
     * Resource bundle base name: "placeholders" in this class's own package, read for hint and
     * placeholder text.
     */
    private static final String PLACEHOLDER_PROPERTIES = String.format("%s.%s", CLITemplateManager.class.getPackage().getName(), "placeholders");
    private static final String DEFAULT_HINT_KEY = "hintText.defaultValue";
    /**
     * Matches a ${...} token such as "${hint.port}"; stripping the first two and the last
     * character gives the bundle key "hint.port".
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\\$\\{[\\w-.]+}");

    private ConfigurationEntityRepository entityRepository;
    private static final String TEMPLATE_ID_SEPARATOR = ":";

    /**
     * Static scanner over the templates package, shared by all instances and queried for .json
     * resources.
     */
    private static Reflections reflections = ReflectionsProvider.getReflectionsForPackageWithName(TEMPLATE_PACKAGE_NAME);
    /**
     * Null until the first successful load, then an unmodifiable map from identifier to the
     * template's raw JSON text.
     */
    private Map<String, String> templateMap;
    /**
     * Static and shared across instances; filled only by loadTemplates and never cleared.
     */
    private static final Set<String> TEMPLATE_CATEGORIES = new HashSet<String>();

    @Autowired
    public CLITemplateManager(ConfigurationEntityRepository repository) {
        this.entityRepository = repository;
    }

    /**
     * Builds the identifier-to-JSON map from every .json resource. A resource that fails to read
     * or parse is logged and skipped, so the map can hold fewer entries than there are resources.
     */
    private Map<String, String> loadTemplates() {
        Map<String, String> templateMap = new HashMap<>();

        Set<String> resources =
                reflections.getResources(name -> StringUtils.endsWith(name, ".json"));

        Set<String> templateIdentifiers = new HashSet<>();

        for (String resource : resources) {
            try {
                // The raw text is kept rather than the parsed object so that each request parses
                // its own copy and can mutate it freely.
                String resourceJson = Resources.asCharSource(Resources.getResource(resource), StandardCharsets.UTF_8).read();
                SmartCLI smartCLI = ObjectMapperFactory.getInstance().readValue(resourceJson, SmartCLI.class);
                String templateId = getTemplateIdentifier(smartCLI);

                // Set.add returns false for an identifier already seen. For example, two files
                // with category "Interface" and name "Setup" both give "interface:setup", and the
                // second throws, ending the load before templateMap is assigned.
                if (!templateIdentifiers.add(templateId)) {
                    throw new ApplicationException("VAL.dupliacteTemplateIdentifier", new String[]{templateId});
                }

                templateMap.put(templateId, resourceJson);
                // Categories are stored as written, not lower-cased, so two spellings differing
                // only in case are both kept here even though identifiers are case-insensitive.
                TEMPLATE_CATEGORIES.add(smartCLI.getTemplateCategory());
            } catch (IOException ioe) {
                logger.error("Exception happened while trying to load resource " + resource, ioe);
            }
        }

        this.templateMap = Collections.unmodifiableMap(templateMap);

        return this.templateMap;
    }

    private Map<String, String> getTemplateMap() {
        // If a previous load threw, templateMap is still null and this call scans again.
        return templateMap == null ? loadTemplates() : templateMap;
    }

    private Set<String> getCategories() {
        // An empty set triggers a load, so when no template declares a category every call rescans
        // the resources.
        if (TEMPLATE_CATEGORIES.isEmpty()) {
            loadTemplates();
        }

        return TEMPLATE_CATEGORIES;
    }

    private Locale getLocale(Locale locale) {
        logger.debug("Requested locale for Smart CLI Template: " + locale);
        // A null locale also falls back to US, so callers may pass null.
        if (locale == null || !SUPPORTED_LOCALES.contains(locale)) {
            logger.warn("Unsupported locale request for SmartCLI Templates, serving default locale");
            locale = Locale.US;
        } 
        
        return locale;
    }

    /**
     * Get a list of the names of all instances of the specified entity.
     */
    private <T extends ConfigEntity> List<String> getAll(Class<T> entityClass) {
        List<String> entities = new ArrayList<>();
        EntityList<T> entityList = entityRepository.getAll(entityClass, new RepositoryParam());
        // A null repository result, null entity list or empty list all give an empty list rather
        // than null.
        if (entityList != null && entityList.getEntities() != null && !entityList.getEntities().isEmpty()) {
            // Blank names are dropped and spaces are replaced in the rest, e.g. "inside net"
            // becomes "inside＿net".
            entities.addAll(
                    entityList.getEntities().stream()
                            .filter(e -> StringUtils.isNotBlank(e.getName()))
                            .map(CLITemplateManager::getProxiedEntityName)
                            .collect(Collectors.toList())
            );
        }
        return entities;
    }

    /**
     * @param entity the entity
     * @return the proxied name of the specified entity.
     */
    public static String getProxiedEntityName(ConfigEntity entity) {
        // A null name stays null; otherwise every space is swapped for the fullwidth low line.
        return Optional.ofNullable(entity.getName())
                .map(n -> n.replace(" ", SPACE_REPLACEMENT_CHARACTER))
                .orElse(null);
    }

    /**
     * @return the original displayed name of the specified entity.
     */
    public static String getOriginalEntityName(String proxiedName) {
        // Reverses getProxiedEntityName. A name that already contained the fullwidth low line also
        // comes back with a space there.
        return Optional.ofNullable(proxiedName)
                .map(n -> n.replace(SPACE_REPLACEMENT_CHARACTER, " "))
                .orElse(null);
    }

    /**
     * Sets the allowed values of each variable whose metatype is ENTITIES to the proxied names of
     * all current entities of that variable's class, so the values reflect repository contents at
     * request time.
     */
    private void resolveDynamicVariableTypes(SmartCLI smartCLI) {
        smartCLI.getLines().stream()
                .flatMap(l -> l.getSmartCLIVariableSets().stream())
                .flatMap(v -> v.getSmartCLIVariables().stream())
                .filter(v -> v.getVariableType().getMetaType() == VariableType.Metatype.ENTITIES)
                .forEach(v -> v.setAllowedEnumValues(getAll(v.getVariableType().getVariableClass())));
    }

    /**
     * Rewrites hint text and placeholders in place, replacing ${key} tokens with bundle text and
     * adding range and default hints to placeholders that contained a token.
     */
    private void resolvePlaceholders(SmartCLI smartCLI, Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle(PLACEHOLDER_PROPERTIES, locale);

        // Finishes a hint that the caller opened with " (". It adds the localized default label
        // and value when a default exists, then closes the parenthesis.
        BiConsumer<SmartCLIVariable, StringBuffer> rangeConsumer = (variable, buffer) -> {
            if (variable.getDefaultValue() != null) {
                buffer.append(", ")
                        .append(bundle.getString(DEFAULT_HINT_KEY))
                        .append(' ')
                        .append(variable.getDefaultValue());
            }

            buffer.append(')');
        };

        smartCLI.getLines().stream()
                .flatMap(l -> l.getSmartCLIVariableSets().stream())
                .flatMap(v -> v.getSmartCLIVariables().stream())
                .forEach(v -> {
                    if (v.getHintText() != null) {
                        Matcher matcher = KEY_PATTERN.matcher(v.getHintText());

                        // Only the first token in hint text is looked up, although replace swaps
                        // every occurrence of that same token.
                        if (matcher.find()) {
                            String key = matcher.group();
                            v.setHintText(v.getHintText().replace(key, bundle.getString(key.substring(2, key.length() - 1))));
                        }
                    }

                    StringBuffer sb = new StringBuffer();

                    if (v.getPlaceholder() != null) {
                        Matcher matcher = KEY_PATTERN.matcher(v.getPlaceholder());
                        boolean patternFound = false;

                        // The matcher scans the original placeholder while each replacement
                        // updates the variable's current text, so a repeated key is already gone
                        // when it is found again and replacing it is harmless.
                        while (matcher.find()) {
                            patternFound = true;
                            String key = matcher.group();
                            v.setPlaceholder(v.getPlaceholder().replace(key, bundle.getString(key.substring(2, key.length() - 1))));
                        }

                        sb.append(v.getPlaceholder());

                        // Returning from the lambda moves on to the next variable. A placeholder
                        // with no token, or no placeholder at all, gets no range or default hint.
                        if (!patternFound) {
                            return;
                        }
                    } else {
                        return;
                    }

                    // Example: min 1, max 65535, default 443 gives "<text> (1-65535, <default
                    // label> 443)"; min 1 alone gives "<text> (minimum 1)".
                    if (v.getMinValue() != null && v.getMaxValue() != null) {
                        sb.append(" (").append(v.getMinValue()).append('-').append(v.getMaxValue());
                        rangeConsumer.accept(v, sb);
                    } else if (v.getMinValue() != null && v.getMaxValue() == null) {
                        sb.append(" (minimum ").append(v.getMinValue());
                        rangeConsumer.accept(v, sb);
                    } else if (v.getMinValue() == null && v.getMaxValue() != null) {
                        sb.append(" (maximum ").append(v.getMaxValue());
                        rangeConsumer.accept(v, sb);
                    } else if (v.getDefaultValue() != null) {
                        sb.append(" (")
                                .append(bundle.getString(DEFAULT_HINT_KEY))
                                .append(' ')
                                .append(v.getDefaultValue())
                                .append(')');
                    }

                    v.setPlaceholder(sb.toString());
                });
    }

    private String getTemplateIdentifier(String templateName, String templateCategory) {
        // Both parts must be non-blank; the error message shows them joined anyway so the bad
        // value is visible.
        if (StringUtils.isBlank(templateCategory) || StringUtils.isBlank(templateName)) {
            logger.error("Either templateName or templateCategory is invalid");
            throw new ApplicationException("VAL.invalidTemplateIdentifier", new String[]{templateCategory + TEMPLATE_ID_SEPARATOR + templateName});
        }

        String format = "%s" + TEMPLATE_ID_SEPARATOR + "%s";
        // Lower-casing makes lookups case-insensitive, e.g. name "Setup" in category "Interface"
        // gives "interface:setup".
        return String.format(format, templateCategory, templateName).toLowerCase();
    }

    private List<SmartCLI> getTemplateObjects(Locale locale) {
        List<SmartCLI> templates = new ArrayList<>();
        // TreeSet orders the identifiers alphabetically. Each template is fully resolved,
        // including repository queries for entity variables, so cost grows with the template
        // count.
        for (String templateId : new TreeSet<>(getTemplateMap().keySet())) {
            templates.add(getSmartCLITemplate(templateId, locale));
        }
        return templates;
    }

    public List<String> getTemplateCategories() {
        // Returns a new sorted list each time; the shared set itself is not exposed.
        return getCategories().stream().sorted().collect(Collectors.toList());
    }

    public String getTemplateIdentifier(SmartCLI smartCLI) {
        return getTemplateIdentifier(smartCLI.getTemplateName(), smartCLI.getTemplateCategory());
    }

    public SmartCLI getSmartCLITemplate(String templateName, String templateCategory) {
        return getSmartCLITemplate(templateName, templateCategory, Locale.US);
    }

    public SmartCLI getSmartCLITemplate(String templateName, String templateCategory, Locale locale) {
        return getSmartCLITemplate(getTemplateIdentifier(templateName, templateCategory), locale);
    }

    public SmartCLI getSmartCLITemplate(String templateId) {
        return getSmartCLITemplate(templateId, Locale.US);
    }

    public SmartCLI getSmartCLITemplate(String templateId, Locale locale) {
        try {
            // The identifier is lower-cased to match the stored keys. A null identifier finds
            // nothing and fails with the same error as an unknown one.
            String resourceJson = getTemplateMap().get(StringUtils.lowerCase(templateId));

            if (resourceJson == null) {
                logger.error("no such resource found " + templateId);
                throw new ApplicationException("VAL.invalidTemplateIdentifier", new String[]{templateId});
            }

            SmartCLI smartCLI = ObjectMapperFactory.getInstance().readValue(resourceJson, SmartCLI.class);
            // Every template served from this map is flagged system defined.
            smartCLI.setSystemDefined(true);
            resolveDynamicVariableTypes(smartCLI);
            // getLocale replaces null or unsupported locales with US before the bundle is chosen.
            resolvePlaceholders(smartCLI, getLocale(locale));
            return smartCLI;
        } catch (IOException ioe) {
            // Parse failures are rethrown under the same message key as an unknown identifier,
            // with the cause attached.
            logger.error("Exception happened while trying to load resource " + templateId + ioe.getMessage(), ioe);
            throw new ApplicationException("VAL.invalidTemplateIdentifier", ioe, new String[]{templateId});
        }
    }

    public List<SmartCLI> getSmartCLITemplates() {
        // Both filters null, so every template is returned in identifier order.
        return getSmartCLITemplates(null, null);
    }

    public List<SmartCLI> getSmartCLITemplates(String templateName, String templateCategory) {
        return getSmartCLITemplates(templateName, templateCategory, Locale.US);
    }

    public List<SmartCLI> getSmartCLITemplates(String templateName, String templateCategory, Locale locale) {
        // All templates are built and resolved before filtering, even when only one matches.
        List<SmartCLI> templateList = getTemplateObjects(locale);

        // Both name and category must be non-blank for this branch; otherwise whichever one is
        // non-blank is used alone.
        if (StringUtils.isNoneBlank(templateName, templateCategory)) {
            return templateList.stream()
                    .filter(template -> StringUtils.equalsIgnoreCase(template.getTemplateName(), templateName)
                            && StringUtils.equalsIgnoreCase(template.getTemplateCategory(), templateCategory))
                    .collect(Collectors.toList());
        } else if (StringUtils.isNotBlank(templateName)) {
            return templateList.stream()
                    .filter(template -> StringUtils.equalsIgnoreCase(template.getTemplateName(), templateName))
                    .collect(Collectors.toList());
        } else if (StringUtils.isNotBlank(templateCategory)) {
            return templateList.stream()
                    .filter(template -> StringUtils.equalsIgnoreCase(template.getTemplateCategory(), templateCategory))
                    .collect(Collectors.toList());
        }

        // With both filters blank the full list is returned unfiltered.
        return templateList;
    }
}
