/*
 * Renders a JSON object from an object template by pairing registered entries with the template's
 * keys. Each entry, added with set(), names either a literal key or a variable such as @id@
 * together with a replacement. Render finds the first template key that matches an entry and
 * builds the output key, splicing the replacement into placeholder keys. It fills the value from
 * the entry's loader, rendering that loader against the matched template value when it is a
 * TemplateLoader. Template keys without a placeholder are copied as static values, and entries run
 * in insertion order, with the first to produce a key keeping it.
 */
package com.cisco.ngfw.onbox.apiviewer.jsonloaders;

import com.cisco.ngfw.onbox.apiviewer.ApiViewerUtils;
import com.cisco.ngfw.onbox.apiviewer.components.templates.JsonNodeTemplate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectLoader extends TemplateLoader {
    /**
     * Keyed by the raw set() key; insertion order decides which entry claims a result key first,
     * and setting an existing key replaces its entry in the same slot.
     */
    private Map<String, ObjectLoaderEntry> keyVariableObjectLoaderEntryMap = new LinkedHashMap<>();

    public ObjectLoader() {
        super();
    }

    public ObjectLoader(JsonNodeTemplate template) {
        super(template);
    }

    public void set(String key, String keyReplacement, JsonNodeLoader valueLoader) {
        set(key, keyReplacement, valueLoader, null);
    }

    public void set(String key, String keyReplacement, JsonNodeLoader valueLoader, JsonNodeTemplate overridingTemplate) {
        // The overriding template's value is cast to ObjectNode, so set fails if it is any other
        // node type.
        keyVariableObjectLoaderEntryMap.put(key, new ObjectLoaderEntry(key, keyReplacement, valueLoader,  overridingTemplate != null ? (ObjectNode) overridingTemplate.getValue() : null));
    }

    public void get(String key) {
        keyVariableObjectLoaderEntryMap.get(key);
    }

    public void remove(String key) {
        keyVariableObjectLoaderEntryMap.remove(key);
    }

    public void clear() {
        keyVariableObjectLoaderEntryMap.clear();
    }

    @Override
    public JsonNode render(JsonNode template) throws Exception {
        ObjectNode resultNode = new ObjectMapper().createObjectNode();
        for (ObjectLoaderEntry entry : keyVariableObjectLoaderEntryMap.values()) {
            JsonNode theTemplate;
            // An entry with its own template ignores the one passed in.
            if(entry.overridingTemplate == null) {
                theTemplate = template;
            } else {
                theTemplate = entry.overridingTemplate;
            }
            // With no object to search, including a null template, the entry is skipped entirely
            // and adds no static values either.
            if(!(theTemplate instanceof ObjectNode)) continue;
            // The explicit pattern is tried first, so a template key tagged with this entry's
            // replacement beats the bare placeholder; for a literal key both patterns are the same
            // regex.
            String selectedTemplateKey = findPatternInObjectNode(entry.keyExplicitPattern, (ObjectNode) theTemplate);
            Pattern keyPattern = entry.keyExplicitPattern;
            if(selectedTemplateKey == null) {
                selectedTemplateKey = findPatternInObjectNode(entry.keyRegularPattern, (ObjectNode) theTemplate);
                keyPattern = entry.keyRegularPattern;
            }
            if(selectedTemplateKey != null) {
                // For a variable key the braces, symbols and name are dropped and the replacement
                // is spliced between the surrounding text, so name_{{@id@}} becomes name_ followed
                // by the replacement; a literal key keeps the matched text.
                String resultKey = !entry.isKeyVariable() ? selectedTemplateKey : keyPattern.matcher(selectedTemplateKey).replaceAll(String.format("${%s}${%s}%s${%s}${%s}", ObjectLoaderEntry.OUTER_PRE_GROUP_NAME, ObjectLoaderEntry.INNER_PRE_GROUP_NAME, entry.keyReplacement, ObjectLoaderEntry.INNER_POST_GROUP_NAME, ObjectLoaderEntry.OUTER_POST_GROUP_NAME));
                JsonNode resultValue;
                // Only TemplateLoader values see the template value under the chosen key; other
                // loaders ignore the template.
                if (entry.valueLoader instanceof TemplateLoader) {
                    resultValue = ((TemplateLoader) entry.valueLoader).render(theTemplate.get(selectedTemplateKey));
                } else {
                    resultValue = entry.valueLoader.load();
                }
                // First writer wins: a later entry that produces the same result key is dropped
                // rather than overwriting.
                if (!resultNode.has(resultKey)) {
                    resultNode.set(resultKey, resultValue);
                }
            }
            // Static fields are merged after each entry, including those of an overriding
            // template.
            resultNode = (ObjectNode) ApiViewerUtils.mergeRecursiveJsonNodes(resultNode, generateStaticValues(theTemplate));
        }
        // The passed template's static fields are merged even when no entry used it, so with no
        // entries the result holds only those; a non-object template has no field names and adds
        // an empty object.
        if(template != null) {
            resultNode = (ObjectNode) ApiViewerUtils.mergeRecursiveJsonNodes(resultNode, generateStaticValues(template));
        }
        return resultNode;
    }

    /**
     * Returns the text matched in the first field name, in field order, where the pattern occurs
     * anywhere, or null. The variable patterns start and end with .*, so for them this is the
     * whole name; for a literal key it is only the matched substring.
     */
    private String findPatternInObjectNode(Pattern pattern, ObjectNode objectNode) {
        String foundKey = null;
        Iterator<String> it = objectNode.fieldNames();
        while (it.hasNext()) {
            String nodeKey = it.next();
            Matcher matcher = pattern.matcher(nodeKey);
            if (matcher.find()) {
                foundKey = matcher.group();
                break;
            }
        }
        return foundKey;
    }

    /**
     * Copies the fields whose keys hold no {{symbol..symbol}} placeholder (symbol being @, $ or
     * %), setting the value nodes by reference.
     */
    private JsonNode generateStaticValues(JsonNode template) {
        if(template == null) return null;
        ObjectNode resultNode = new ObjectMapper().createObjectNode();
        Iterator<String> it = template.fieldNames();
        while(it.hasNext()) {
            String templateKey = it.next();
            Matcher nonStaticMatcher = Pattern.compile("(.*)\\{\\{(.*)(@|\\$|\\%)(.*?)(@|\\$|\\%)(.*?)}}(.*)").matcher(templateKey);
            if(!nonStaticMatcher.find()) {
                resultNode.set(templateKey, template.get(templateKey));
            }
        }
        return resultNode;
    }

    /**
     * Template keys are matched as:
     * outerPre{{innerPre openSymbol keyName staticExpression staticValue closeSymbol innerPost}}outerPost
     */
    static class ObjectLoaderEntry {
        /**
         * Group names shared by the pattern builders and by render's replacement string, which
         * refers to four of them by name.
         */
        private static final String OUTER_PRE_GROUP_NAME = "outerPre";
        private static final String INNER_PRE_GROUP_NAME = "innerPre";
        private static final String OPEN_SYMBOL_GROUP_NAME = "openSymbol";
        private static final String KEY_NAME_GROUP_NAME = "keyName";
        private static final String STATIC_EXPRESSION_GROUP_NAME = "staticExpression";
        private static final String STATIC_VALUE_GROUP_NAME = "staticValue";
        private static final String CLOSE_SYMBOL_GROUP_NAME = "closeSymbol";
        private static final String INNER_POST_GROUP_NAME = "innerPost";
        private static final String OUTER_POST_GROUP_NAME = "outerPost";

        /**
         * Wraps a regex fragment in a named group; the first argument is the name and the second
         * the fragment.
         */
        protected static final String REGEX_UNIT_PATTERN_FORMATTER = "(?<%s>%s)";

        /**
         * The five inner groups are left as %s and filled in order (open symbol, key name, static
         * expression, static value, close symbol) by the pattern builders. The outer .* groups
         * make a match span the whole key, and the closing }} needs no escape because Java reads a
         * lone } as a literal.
         */
        private static final String REGEX_STRING_FORMAT = ""
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, OUTER_PRE_GROUP_NAME, ".*")
                + "\\{\\{"
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, INNER_PRE_GROUP_NAME, ".*")
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, OPEN_SYMBOL_GROUP_NAME, "%s")
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, KEY_NAME_GROUP_NAME, "%s")
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, STATIC_EXPRESSION_GROUP_NAME, "%s")
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, STATIC_VALUE_GROUP_NAME, "%s")
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, CLOSE_SYMBOL_GROUP_NAME, "%s")
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, INNER_POST_GROUP_NAME, ".*?")
                + "}}"
                + String.format(REGEX_UNIT_PATTERN_FORMATTER, OUTER_POST_GROUP_NAME, ".*");

        private static final List<String> KEY_VARIABLE_VALID_PATTERN_LIST = new ArrayList<>(Arrays.asList(
                String.format(REGEX_UNIT_PATTERN_FORMATTER, OPEN_SYMBOL_GROUP_NAME, "\\@")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, KEY_NAME_GROUP_NAME, "[a-zA-Z0-9_]+?")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, STATIC_EXPRESSION_GROUP_NAME, "")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, STATIC_VALUE_GROUP_NAME, "")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, CLOSE_SYMBOL_GROUP_NAME, "\\@"),
                String.format(REGEX_UNIT_PATTERN_FORMATTER, OPEN_SYMBOL_GROUP_NAME, "\\$")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, KEY_NAME_GROUP_NAME, "[a-zA-Z0-9_]+?")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, STATIC_EXPRESSION_GROUP_NAME, "")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, STATIC_VALUE_GROUP_NAME, "")
                        + String.format(REGEX_UNIT_PATTERN_FORMATTER, CLOSE_SYMBOL_GROUP_NAME, "\\$")));

        String key;
        Pattern keyRegularPattern;
        Pattern keyExplicitPattern;
        /**
         * Spliced into the result key; for a literal key it holds the key itself, which render
         * does not use.
         */
        String keyReplacement;
        JsonNodeLoader valueLoader;
        JsonNode overridingTemplate;

        /**
         * The replacement only matters for variable keys, where its safe form goes into both the
         * explicit pattern and the stored replacement; a literal key is compiled as a regex, so
         * its metacharacters keep their regex meaning.
         */
        ObjectLoaderEntry(String key, String keyReplacement, JsonNodeLoader valueLoader, ObjectNode overridingTemplate) {
            this.key = key;
            if(isKeyVariable()) {
                this.keyRegularPattern = getKeyRegularPattern(key);
                this.keyExplicitPattern = getKeyExplicitPattern(key, ApiViewerUtils.getSafeStringReplacement(keyReplacement));
                this.keyReplacement = ApiViewerUtils.getSafeStringReplacement(keyReplacement);
            } else {
                this.keyRegularPattern = Pattern.compile(key);
                this.keyExplicitPattern = Pattern.compile(key);
                this.keyReplacement = key;
            }
            this.valueLoader = valueLoader;
            this.overridingTemplate = overridingTemplate;
        }

        boolean isKeyVariable() {
            return isKeyVariable(this.key);
        }

        private static Pattern getKeyRegularPattern(String key) {
            Pattern result = null;
            if(isKeyVariable(key)) {
                for (String patternString : KEY_VARIABLE_VALID_PATTERN_LIST) {
                    Pattern pattern = Pattern.compile(patternString);
                    Matcher matcher = pattern.matcher(key);
                    if (matcher.find()) {
                        result = Pattern.compile(String.format(REGEX_STRING_FORMAT,
                                ApiViewerUtils.getSafeStringReplacement(matcher.group(OPEN_SYMBOL_GROUP_NAME)),
                                matcher.group(KEY_NAME_GROUP_NAME),
                                "", "", ApiViewerUtils.getSafeStringReplacement(matcher.group(CLOSE_SYMBOL_GROUP_NAME))));
                    }
                }
            }
            return result;
        }

        /**
         * Like the regular pattern but with :: and staticValue as the static parts, so it matches
         * only keys tagged for that one replacement.
         */
        private static Pattern getKeyExplicitPattern(String key, String staticValue) {
            Pattern result = null;
            if(isKeyVariable(key)) {
                for (String patternString : KEY_VARIABLE_VALID_PATTERN_LIST) {
                    Pattern pattern = Pattern.compile(patternString);
                    Matcher matcher = pattern.matcher(key);
                    if (matcher.find()) {
                        result = Pattern.compile(String.format(REGEX_STRING_FORMAT,
                                ApiViewerUtils.getSafeStringReplacement(matcher.group(OPEN_SYMBOL_GROUP_NAME)),
                                matcher.group(KEY_NAME_GROUP_NAME),
                                "::", staticValue, ApiViewerUtils.getSafeStringReplacement(matcher.group(CLOSE_SYMBOL_GROUP_NAME))));
                    }
                }
            }
            return result;
        }

        private static boolean isKeyVariable(String key) {
            boolean isMatched = false;
            for (String patternString : KEY_VARIABLE_VALID_PATTERN_LIST) {
                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(key);
                if (matcher.find()) {
                    isMatched = true;
                }
            }
            return isMatched;
        }
    }
}
