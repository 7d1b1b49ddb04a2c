/*
 * Parses a string holding a single {{...@key@...}} placeholder, keeps its key name, and renders it
 * by swapping the placeholder for a value looked up under "@key@". The validity and template
 * checks use the inherited templateAnalysis, which analyze() computes lazily, and narrow it to one
 * placeholder at nesting level one. The named regex groups locate each part of the string.
 * compareTo orders templates by key name so that patch can merge two templates that share a key,
 * nesting one template's surrounding text inside the other's.
 */
package com.cisco.ngfw.onbox.apiviewer.components.templates;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ConstantKeyStringTemplate represents a string template with a constant key e.g. {{@keyName@}}
 * where keyName cannot be modified as the VariableKeyStringTemplate is capable of.
 *
 */
public class ConstantKeyStringTemplate extends StringTemplate
        implements Comparable<ConstantKeyStringTemplate>, Patchable<ConstantKeyStringTemplate> {

    /**
     * The only symbol that opens and closes variables in a template is the '@' character.
     */
    public static final char OPEN_VARIABLE_SYMBOL = '@';
    public static final char CLOSE_VARIABLE_SYMBOL = '@';


    private static final String REGEX_PATTERN =
            ""
                    + String.format("(?<%s>%s)", "outerPre", ".*?")
                    + String.format("(?<%s>%s)", "openSymbol", Pattern.quote("{{"))
                    + String.format("(?<%s>%s)", "innerPre", ".*?")

                    + String.format("(?<%s>%s)", "openVariableSymbol", OPEN_VARIABLE_SYMBOL)
                    + String.format("(?<%s>%s)", "keyName", "[a-zA-Z0-9_]+?")
                    + String.format("(?<%s>%s)", "closeVariableTypeSymbol", CLOSE_VARIABLE_SYMBOL)

                    + String.format("(?<%s>%s)", "innerPost", ".*")

                    + String.format("(?<%s>%s)", "closeSymbol", Pattern.quote("}}"))
                    + String.format("(?<%s>%s)", "outerPost", ".*");


    /**
     * Null unless the string is a single-placeholder template whose regex search succeeds; set
     * once in the constructor.
     */
    private final String keyName;

    /**
     * Default constructor for a ConstantKeyStringTemplate.
     *
     * @param value The string passed in through the constructor.
     *              {{@stringKey@}} Text
     */
    public ConstantKeyStringTemplate(String value) {
        super(value, OPEN_VARIABLE_SYMBOL, CLOSE_VARIABLE_SYMBOL);
        // isValid alone allows zero placeholders, so isTemplate is also required before a key is
        // extracted.
        if (!isValid() || !isTemplate()) {

            keyName = null;

        } else {

            Pattern regexPattern = Pattern.compile(REGEX_PATTERN);
            Matcher matcher = regexPattern.matcher(string);
            if (matcher.find()) {
                keyName = matcher.group("keyName");
            } else {
                keyName = null;
            }
        }
    }


    @Override
    boolean isValid() {
        // The analysis is computed once and reused by isTemplate, render and compareTo. Valid
        // means well formed, with at most one placeholder and nesting depth at most one.
        if (templateAnalysis == null) {
            templateAnalysis = analyze();
        }
        return (templateAnalysis.isValid()
                && templateAnalysis.getSize() <= 1
                && templateAnalysis.getLevel() <= 1);
    }

    @Override
    boolean isTemplate() {
        if (templateAnalysis == null) {
            templateAnalysis = analyze();
        }
        // Unlike isValid, this demands exactly one placeholder at level one and a full-string
        // match, so a line break anywhere fails because '.' excludes line terminators.
        return (templateAnalysis.isValid()
                && templateAnalysis.getSize() == 1
                && templateAnalysis.getLevel() == 1
                && string.matches(REGEX_PATTERN));
    }

    @Override
    String render(Map<String, String> valueMap) {
        // Strings that are not a single-placeholder template are returned unchanged.
        if (!isValid() || !isTemplate()) {
            return string;
        } else {
            String result = string;
            Pattern regexPattern = Pattern.compile(REGEX_PATTERN);
            Matcher matcher = regexPattern.matcher(result);

            if (matcher.find()) {
                // The map is keyed with the delimiters, so key name "name" is looked up as
                // "@name@".
                String value = valueMap.get(
                        OPEN_VARIABLE_SYMBOL
                                + matcher.group("keyName")
                                + CLOSE_VARIABLE_SYMBOL);
                if (value != null) {
                    // Keeps the text around and inside the braces but drops "{{", "}}" and
                    // "@key@": "Hi {{ @name@ !}} end" with "@name@" mapped to "Bob" renders "Hi
                    // Bob ! end". quoteReplacement stops a '$' or '\' in the value from being read
                    // as a group reference.
                    result = matcher.replaceAll(String.format("${%s}${%s}%s${%s}${%s}",
                            "outerPre",
                            "innerPre",
                            Matcher.quoteReplacement(value),
                            "innerPost",
                            "outerPost"));
                } else {
                    // With no value, the whole braced section is removed, leaving "Hi  end" in the
                    // same example.
                    result =
                            matcher.group("outerPre")
                                    + matcher.group("outerPost");
                }
            }
            return result;
        }
    }

    @Override
    public int compareTo(ConstantKeyStringTemplate o) {
        // Templates of different kinds are ordered by their raw strings. Otherwise, two templates
        // with the same key name compare equal whatever text surrounds them.
        if (isValid() != o.isValid() || isTemplate() != o.isTemplate()) {
            return string.compareTo(o.string);
        } else {
            Matcher matcher = Pattern.compile(REGEX_PATTERN).matcher(string);
            Matcher oMatcher = Pattern.compile(REGEX_PATTERN).matcher(o.string);

            if (matcher.find() && oMatcher.find()) {
                String key = matcher.group("keyName");
                String oKey = oMatcher.group("keyName");

                if (key.equals(oKey)) {
                    return 0;
                } else {
                    return key.compareTo(oKey);
                }

            } else {

                // Reached when either regex search fails, for example for two non-template
                // strings.
                return string.compareTo(o.string);

            }
        }
    }


    @Override
    public ConstantKeyStringTemplate patch(ConstantKeyStringTemplate patched) {
        if (patched == null) {
            return this;
        }

        // Only same-key templates are merged. Any other patched template, or one whose search
        // fails, is returned as is.
        if (compareTo(patched) == 0) {
            Matcher patchingMatcher = Pattern.compile(REGEX_PATTERN).matcher(string);
            Matcher patchedMatcher = Pattern.compile(REGEX_PATTERN).matcher(patched.string);

            if (patchedMatcher.find() && patchingMatcher.find()) {
                // The receiver's text wraps the patched text: "A{{x@k@y}}B" patched with
                // "C{{p@k@q}}D" yields "AC{{xp@k@qy}}DB", with the braces and key taken from the
                // patched template.
                String templateString = "";

                // String outerPre
                templateString += patchingMatcher.group("outerPre");
                templateString += patchedMatcher.group("outerPre");

                // String openSymbol
                templateString += patchedMatcher.group("openSymbol");

                // String innerPre
                templateString += patchingMatcher.group("innerPre");
                templateString += patchedMatcher.group("innerPre");

                // String openVariableSymbol
                // String keyName
                // String closeVariableTypeSymbol
                templateString += patchedMatcher.group("openVariableSymbol");
                templateString += patchedMatcher.group("keyName");
                templateString += patchedMatcher.group("closeVariableTypeSymbol");

                // String innerPost
                templateString += patchedMatcher.group("innerPost");
                templateString += patchingMatcher.group("innerPost");

                // String closeSymbol
                templateString += patchedMatcher.group("closeSymbol");

                // String outerPost
                templateString += patchedMatcher.group("outerPost");
                templateString += patchingMatcher.group("outerPost");

                // The merged string is parsed again, so its key and analysis are rebuilt.
                return new ConstantKeyStringTemplate(templateString);
            } else {
                return patched;
            }
        } else {
            return patched;
        }
    }


    public String getKeyName() {
        return keyName;
    }

    /**
     * Builds a throwaway instance just to run the same analysis.
     */
    public static boolean isValid(String templateString) {
        return new ConstantKeyStringTemplate(templateString).isValid();
    }

    public static boolean isTemplate(String templateString) {
        return new ConstantKeyStringTemplate(templateString).isTemplate();
    }

}
