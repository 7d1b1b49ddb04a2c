/*
 * Handles a string with at most one flat {{ }} block holding a $key$ variable, optionally written
 * as $key::value$ to carry an explicit value. The constructor extracts the key and the explicit
 * value with REGEX_PATTERN, but only after the inherited analysis confirms a single one-level
 * block. render replaces the block with its inner text and the mapped value, or drops it.
 * compareTo orders templates by key and explicit value. patch merges two templates on the same key
 * by wrapping one's surrounding text around the other's.
 */
package com.cisco.ngfw.onbox.apiviewer.components.templates;

import com.cisco.ngfw.onbox.apiviewer.exceptions.TemplateBuildFailureException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableKeyStringTemplate extends StringTemplate implements Comparable<VariableKeyStringTemplate>, Patchable<VariableKeyStringTemplate> {
    public static final char OPEN_VARIABLE_SYMBOL = '$';
    public static final char CLOSE_VARIABLE_SYMBOL = '$';
    public static final String EXPLICIT_VALUE_SYMBOL = "::";

    ////////// Groups //////////////////
    private static final String EXPLICIT_VALUE_SYMBOL_NAME = "explicitValueSymbol";
    private static final String EXPLICIT_VALUE_NAME = "explicitValue";

    /**
     * The ? makes only the :: group optional. The key stops at the first character outside
     * [a-zA-Z0-9_], and the text from there to the closing $ is the explicit value. So
     * "{{id=$name::abc$}}" gives key name, separator :: and value abc, while "$name$" gives a null
     * separator and an empty value. The pattern has no anchors, so find may match part of a
     * string; isTemplate uses matches to require the whole string.
     */
    private static final String REGEX_PATTERN =
            "" +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, OUTER_PRE_NAME, ".*?") +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, OPEN_TEMPLATE_SYMBOL_NAME, Pattern.quote(OPEN_TEMPLATE_SYMBOL)) +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, INNER_PRE_NAME, ".*?") +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, OPEN_VARIABLE_SYMBOL_NAME, "\\" + OPEN_VARIABLE_SYMBOL) +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, KEY_NAME_NAME, "[a-zA-Z0-9_]+") +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, EXPLICIT_VALUE_SYMBOL_NAME, Pattern.quote(EXPLICIT_VALUE_SYMBOL)) +
            "?" +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, EXPLICIT_VALUE_NAME, ".*?") +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, CLOSE_VARIABLE_SYMBOL_NAME, "\\" + CLOSE_VARIABLE_SYMBOL) +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, INNER_POST_NAME, ".*") +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, CLOSE_TEMPLATE_SYMBOL_NAME, Pattern.quote(CLOSE_TEMPLATE_SYMBOL)) +
            String.format(REGEX_UNIT_PATTERN_FORMATTER, OUTER_POST_NAME, ".*");

    private final String keyName;
    private final String explicitValue;


    /**
     * keyName stays null unless the string is a single flat block fitting REGEX_PATTERN, and
     * explicitValue also needs a non-empty value after ::. The analysis these checks read was
     * already set by the superclass constructor.
     */
    public VariableKeyStringTemplate(final String value) {
        super(value, OPEN_VARIABLE_SYMBOL, CLOSE_VARIABLE_SYMBOL);

        if (isValid() && isTemplate()) {
            final Pattern regexPattern = Pattern.compile(REGEX_PATTERN);
            final Matcher matcher = regexPattern.matcher(string);
            if (matcher.find()) {
                keyName = matcher.group(KEY_NAME_NAME);
            } else {
                keyName = null;
            }
        } else {
            keyName = null;
        }

        if (isExplicit()) {
            final Pattern regexPattern = Pattern.compile(REGEX_PATTERN);
            final Matcher matcher = regexPattern.matcher(string);
            if (matcher.find()) {
                explicitValue = matcher.group(EXPLICIT_VALUE_NAME);
            } else {
                explicitValue = null;
            }
        } else {
            explicitValue = null;
        }
    }

    /**
     * Plain text with no block is valid; two or more blocks, or any nesting, are not.
     */
    @Override
    boolean isValid() {
        if (templateAnalysis == null) {
            templateAnalysis = analyze();
        }
        return templateAnalysis.isValid() &&
                templateAnalysis.getSize() <= 1 &&
                templateAnalysis.getLevel() <= 1
                ;
    }

    /**
     * "{{$$}}" passes the analysis but fails here, because the pattern needs at least one key
     * character.
     */
    @Override
    boolean isTemplate() {
        if (templateAnalysis == null) {
            templateAnalysis = analyze();
        }
        return templateAnalysis.isValid() &&
                templateAnalysis.getSize() == 1 &&
                templateAnalysis.getLevel() == 1 &&
                string.matches(REGEX_PATTERN);
    }

    /**
     * Both the :: separator and a non-empty value are required, so "{{$id::$}}" is not explicit.
     */
    boolean isExplicit() {
        if (!isValid() || !isTemplate()) {
            return false;
        }

        final Pattern regexPattern = Pattern.compile(REGEX_PATTERN);
        final Matcher matcher = regexPattern.matcher(string);
        if (matcher.find()) {
            return matcher.group(EXPLICIT_VALUE_SYMBOL_NAME) != null &&
                    !matcher.group(EXPLICIT_VALUE_SYMBOL_NAME).equals("") &&
                    matcher.group(EXPLICIT_VALUE_NAME) != null &&
                    !matcher.group(EXPLICIT_VALUE_NAME).equals("");
        } else {
            return false;
        }
    }

    /**
     * True only when this is the explicit form and o the plain form of the same key, such as
     * "{{$id::5$}}" against "{{x=$id$}}"; the surrounding text is ignored.
     */
    boolean isExplicitOf(final VariableKeyStringTemplate o) {
        if (!isValid() || !o.isValid() || !isTemplate() || !o.isTemplate() || !isExplicit() || o.isExplicit()) {
            return false;
        }

        return keyName.equals(o.keyName);
    }

    /**
     * Rebuilds the string from every group except the separator and the explicit value, so
     * "a{{b$id::5$c}}d" becomes "a{{b$id$c}}d". Plain templates come back as they are, and a
     * string that is not a valid template gives null.
     */
    String getNonExplicitKey() {
        if (!isValid() || !isTemplate()) {
            return null;
        }

        if (isExplicit()) {
            final Pattern regexPattern = Pattern.compile(REGEX_PATTERN);
            final Matcher matcher = regexPattern.matcher(string);
            if (matcher.find()) {
                return matcher.group(OUTER_PRE_NAME) +
                        matcher.group(OPEN_TEMPLATE_SYMBOL_NAME) +
                        matcher.group(INNER_PRE_NAME) +
                        matcher.group(OPEN_VARIABLE_SYMBOL_NAME) +
                        matcher.group(KEY_NAME_NAME) +
                        matcher.group(CLOSE_VARIABLE_SYMBOL_NAME) +
                        matcher.group(INNER_POST_NAME) +
                        matcher.group(CLOSE_TEMPLATE_SYMBOL_NAME) +
                        matcher.group(OUTER_POST_NAME);
            } else {
                try {
                    throw new Exception("Potential bug!");
                } catch (Exception e ) {
                    e.printStackTrace();
                    throw new TemplateBuildFailureException(string);
                }
            }
        } else {
            return string;
        }
    }

    VariableKeyStringTemplate getNonExplicit() {
        return new VariableKeyStringTemplate(getNonExplicitKey());
    }

    /////////////////// Render methods ///////////////////
    @Override
    String render(final Map<String, String> valueMap) {
        // Anything but a single valid block is returned unchanged.
        if (!isValid() || !isTemplate()) {
            return string;
        }

        String result = string;
        final Pattern regexPattern = Pattern.compile(REGEX_PATTERN);
        final Matcher matcher = regexPattern.matcher(result);
        if (matcher.find()) {
            // The lookup key keeps the dollar signs and leaves out any explicit value, so
            // "{{$id::5$}}" reads the entry for "$id$".
            final String value = valueMap.get(OPEN_VARIABLE_SYMBOL + matcher.group(KEY_NAME_NAME) + CLOSE_VARIABLE_SYMBOL);
            if (value != null) {
                // The ${name} references keep the text around the variable, and quoteReplacement
                // makes $ and \ in the value literal. For "/api/{{items/$id$}}" with $id$ mapped
                // to 7 the result is "/api/items/7".
                result = matcher.replaceAll(
                        String.format("${%s}${%s}%s${%s}${%s}", OUTER_PRE_NAME, INNER_PRE_NAME,
                                Matcher.quoteReplacement(value),
                                INNER_POST_NAME, OUTER_POST_NAME));
            } else {
                // With no value the whole block is dropped, leaving "/api/" in that example.
                result = matcher.group(OUTER_PRE_NAME) + matcher.group(OUTER_POST_NAME);
            }
        }
        return result;
    }

    ///////////////// Comparison //////////////
    @Override
    public int compareTo(VariableKeyStringTemplate o) {
        // Templates that differ in validity or kind, and non-templates, are ordered by raw string. The others are
        // ordered by key, then explicit value, with "null" concatenated for absent values.
        if (isValid() == o.isValid() && isTemplate() == o.isTemplate() && isTemplate()) {
            // Only key and explicit value count, so "{{a=$id$}}" and "{{b=$id$}}" compare as 0. A
            // plain and an explicit template on the same key fall through to the final comparison,
            // for example "idnull" against "id5".
            if (!isExplicit() && !o.isExplicit()) {
                if (getKeyName().equals(o.getKeyName())) return 0;
            } else if (isExplicit() && o.isExplicit()) {
                if (getKeyName().equals(o.getKeyName()) && getExplicitValue().equals(o.getExplicitValue())) return 0;
            }


            return (getKeyName() + getExplicitValue()).compareTo(o.getKeyName() + o.getExplicitValue());
        } else {
            return this.string.compareTo(o.string);
        }
    }

    //////////// Patch ///////////
    @Override
    public VariableKeyStringTemplate patch(VariableKeyStringTemplate patched) {
        // A null patch leaves this template as it is.
        if (patched == null) {
            return this;
        }

        // Merges only on the same key and explicit value, or when patched adds an explicit value
        // to this plain key; in any other case patched replaces this.
        if (this.compareTo(patched) == 0 || patched.isExplicitOf(this)) {
            final Matcher patchingMatcher = Pattern.compile(REGEX_PATTERN).matcher(this.string);
            final Matcher patchedMatcher = Pattern.compile(REGEX_PATTERN).matcher(patched.string);
            // Two equal strings that are not templates also compare as 0, but they do not match
            // the pattern, so patched is returned.
            if (patchedMatcher.find() && patchingMatcher.find()) {
                // This template's prefixes come before patched's and its suffixes after them,
                // while the variable and any explicit value come from patched. For this
                // "a{{b$id$c}}d" and patched "e{{f$id::5$g}}h" the result is
                // "ae{{bf$id::5$gc}}hd".
                final String templateString = patchingMatcher.group(OUTER_PRE_NAME) +

                        patchedMatcher.group(OUTER_PRE_NAME) +
                        patchedMatcher.group(OPEN_TEMPLATE_SYMBOL_NAME) +

                        patchingMatcher.group(INNER_PRE_NAME) +
                        patchedMatcher.group(INNER_PRE_NAME) +
                        patchedMatcher.group(OPEN_VARIABLE_SYMBOL_NAME) +
                        patchedMatcher.group(KEY_NAME_NAME) +
                        (patchedMatcher.group(EXPLICIT_VALUE_SYMBOL_NAME) != null ? patchedMatcher.group(EXPLICIT_VALUE_SYMBOL_NAME) : "") +
                        (patchedMatcher.group(EXPLICIT_VALUE_NAME) != null ? patchedMatcher.group(EXPLICIT_VALUE_NAME) : "") +
                        patchedMatcher.group(CLOSE_VARIABLE_SYMBOL_NAME) +

                        patchedMatcher.group(INNER_POST_NAME) +
                        patchingMatcher.group(INNER_POST_NAME) +

                        patchedMatcher.group(CLOSE_TEMPLATE_SYMBOL_NAME) +

                        patchedMatcher.group(OUTER_POST_NAME) +
                        patchingMatcher.group(OUTER_POST_NAME);

                return new VariableKeyStringTemplate(templateString);
            }
        }

        return patched;
    }


    //////////// Getters ////////////////
    public String getKeyName() {
        return keyName;
    }

    public String getExplicitValue() {
        return explicitValue;
    }

    //////////// Utility methods ////////
    public static boolean isValid(final String templateString) {
        return new VariableKeyStringTemplate(templateString).isValid();
    }

    public static boolean isTemplate(final String templateString) {
        return new VariableKeyStringTemplate(templateString).isTemplate();
    }

    public static boolean isExplicit(final String templateString) {
        return new VariableKeyStringTemplate(templateString).isExplicit();
    }

    public static String getNonExplicitKey(final String templateString) {
        return new VariableKeyStringTemplate(templateString).getNonExplicitKey();
    }
}
