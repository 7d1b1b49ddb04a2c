/*
 * Renders strings whose {{ }} blocks hold a %key% variable, dropping a block and everything inside
 * it when its key has no value. renderMethod picks a case from a fresh analysis. Text without
 * blocks comes back unchanged, and one flat block is handled by a single regex. Several top-level
 * blocks are split at the recorded boundaries and rendered piece by piece. For nested blocks the
 * inside is rendered recursively, so text around an unfilled inner block disappears with it.
 */
package com.cisco.ngfw.onbox.apiviewer.components.templates;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValueStringTemplate extends StringTemplate {
    public static final char OPEN_VARIABLE_SYMBOL = '%';
    public static final char CLOSE_VARIABLE_SYMBOL = '%';

    public ValueStringTemplate(final String string) {
        super(string, OPEN_VARIABLE_SYMBOL, CLOSE_VARIABLE_SYMBOL);
    }

    @Override
    public boolean isValid() {
        if (templateAnalysis == null) {
            templateAnalysis = analyze();
        }
        return templateAnalysis.isValid();
    }

    @Override
    boolean isTemplate() {
        if (templateAnalysis == null) {
            templateAnalysis = analyze();
        }
        // Plain text is valid but is not a template, because it has no block.
        return templateAnalysis.isValid() && templateAnalysis.getLevel() > 0 && templateAnalysis.getSize() > 0;
    }

    @Override
    public String render(final Map<String, String> valueMap) {
        return renderMethod(valueMap, false);
    }

    /**
     * nullIgnoreOuter asks for null instead of the leftover outer text when no value is found. An
     * invalid string has size and level -1, matches none of the cases, and yields null.
     */
    private String renderMethod(final Map<String, String> keyValueMap, final boolean nullIgnoreOuter) {
        // A fresh analysis is used because its group list is appended to below.
        TemplateAnalysis analysis = analyze();

        if (analysis.getSize() == 0) {
            return string;
        }

        if (analysis.getSize() == 1 && analysis.getLevel() == 1) {
            // The key group includes the % signs, so map keys are written as "%name%". The
            // lookaheads reject any later {{ and a }} directly after the closing one.
            String regex =
                    "^" +
                    String.format(REGEX_UNIT_PATTERN_FORMATTER, OUTER_PRE_NAME, ".*?") +
                    String.format(REGEX_UNIT_PATTERN_FORMATTER, OPEN_TEMPLATE_SYMBOL_NAME, Pattern.quote(OPEN_TEMPLATE_SYMBOL)) +
                    "(?!.*?" + Pattern.quote(OPEN_TEMPLATE_SYMBOL) + ")" +  // No more {{ in the inner side
                    String.format(REGEX_UNIT_PATTERN_FORMATTER, INNER_PRE_NAME, ".*?") +
                    String.format(REGEX_UNIT_PATTERN_FORMATTER, KEY_NAME_NAME, OPEN_VARIABLE_SYMBOL + "[a-zA-Z0-9_]*?" + CLOSE_VARIABLE_SYMBOL) +
                    String.format(REGEX_UNIT_PATTERN_FORMATTER, INNER_POST_NAME, ".*?") +
                    String.format(REGEX_UNIT_PATTERN_FORMATTER, CLOSE_TEMPLATE_SYMBOL_NAME, CLOSE_TEMPLATE_SYMBOL + "") +
                    "(?!" + CLOSE_TEMPLATE_SYMBOL + ")" +  // No more }} in the inner most side

                    String.format(REGEX_UNIT_PATTERN_FORMATTER, OUTER_POST_NAME, ".*?") +
                    "$";
            Pattern exactSinglePattern = Pattern.compile(regex);
            Matcher m = exactSinglePattern.matcher(string);
            if (m.find()) {
                final String theKey = m.group(KEY_NAME_NAME);
                // For "Hello {{dear %name%}}!" with %name% mapped to Bob this gives "Hello dear
                // Bob!", and with no value it gives "Hello !".
                if (keyValueMap.containsKey(theKey) && keyValueMap.get(theKey) != null) {
                    return m.group(OUTER_PRE_NAME) +
                            m.group(INNER_PRE_NAME) +
                            keyValueMap.get(theKey) +
                            m.group(INNER_POST_NAME) +
                            m.group(OUTER_POST_NAME);
                }
                final String outer = m.group(OUTER_PRE_NAME) + m.group(OUTER_POST_NAME);
                // An empty leftover, as for a string that is nothing but a block, counts as
                // nothing rendered.
                if (nullIgnoreOuter || outer.equals("")) {
                    return null;
                }
                return outer;
            }
        }

        if (analysis.getSize() > 1) {
            final StringBuilder sb = new StringBuilder();
            boolean allSubtemplatesNull = true;
            int currIndex = 0;

            List<Integer> analysisGroups = analysis.getGroups();
            // Adding the length as the last boundary includes the final piece: for
            // "a{{%x%}}b{{%y%}}c" the boundaries [1, 8, 9, 16, 17] cut "a", "{{%x%}}", "b",
            // "{{%y%}}" and "c".
            analysisGroups.add(string.length());

            for (Integer i: analysisGroups) {
                String subtemplateString = string.substring(currIndex, i);
                ValueStringTemplate subtemplate = new ValueStringTemplate(subtemplateString);
                // A block piece with no value renders null and is skipped, so only that block
                // vanishes.
                String renderResult = subtemplate.renderMethod(keyValueMap, false);
                if (renderResult != null) {
                    if (subtemplate.isTemplate()) allSubtemplatesNull = false; // if at least one of the subtemplates is not null, the outer won't be null
                    sb.append(renderResult);
                }

                currIndex = i;
            }
            if (nullIgnoreOuter && allSubtemplatesNull) {
                return null;
            }
            return sb.toString();
        }

        if (analysis.getLevel() > 1) {
            // Takes the first {{ and, greedily, the last }}, so the inner part is the full
            // contents of the outermost block. For "{{a {{%x%}} b}}" the result is "a 1 b" when
            // %x% is 1; with no value, the inner call returns null, the outer text is empty, and
            // the result is null.
            String nextLevelRegex =
                    "(.*?)(" +   Pattern.quote(OPEN_TEMPLATE_SYMBOL) +  ")(.*)(" + Pattern.quote(CLOSE_TEMPLATE_SYMBOL) + ")(.*)";
            Pattern multiLevelPattern = Pattern.compile(nextLevelRegex);
            Matcher m = multiLevelPattern.matcher(string);
            if (m.find()) {
                ValueStringTemplate innerTemplate = new ValueStringTemplate(m.group(3));

                String renderResult = innerTemplate.renderMethod(keyValueMap, true);
                if (renderResult != null) {
                    return m.group(1) + renderResult + m.group(5);
                }
                final String outer = m.group(1) + m.group(5);
                if (nullIgnoreOuter || outer.equals("")) {
                    return null;
                }
                return outer;
            }
        }

        // Also reached by a single flat block whose key has a character outside [a-zA-Z0-9_],
        // which the regex rejects.
        return null;
    }

    public static boolean isValid(final String templateString) {
        return new ValueStringTemplate(templateString).isValid();
    }

    public static boolean isTemplate(final String templateString) {
        return new ValueStringTemplate(templateString).isTemplate();
    }
}
