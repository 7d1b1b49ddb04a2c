/*
 * Scans a template string once, during construction, to check how its {{ }} blocks and variable
 * symbols nest. It records how many top-level blocks there are, the deepest nesting, and where
 * each top-level block starts and ends. Subclasses choose the variable symbol, which must be one
 * character used for both opening and closing. They build their validity checks and rendering on
 * the cached TemplateAnalysis. analyze walks the characters through the TemplateAnalysisState
 * machine, using one stack for open {{ pairs and another for the state to resume after a nested
 * block closes.
 */
package com.cisco.ngfw.onbox.apiviewer.components.templates;

import com.cisco.ngfw.onbox.apiviewer.exceptions.TemplateBuildFailureException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public abstract  class StringTemplate extends  Template {
    ////////// Group Names /////////
    protected static final String OUTER_PRE_NAME = "outerPre";
    protected static final String INNER_PRE_NAME = "innerPre";
    protected static final String KEY_NAME_NAME = "keyName";
    protected static final String INNER_POST_NAME = "innerPost";
    protected static final String OUTER_POST_NAME = "outerPost";

    ////////// Template Symbols ///////
    public static final String OPEN_TEMPLATE_SYMBOL = "{{";
    public static final String CLOSE_TEMPLATE_SYMBOL = "}}";
    protected static final String OPEN_TEMPLATE_SYMBOL_NAME = "openSymbol";
    protected static final String CLOSE_TEMPLATE_SYMBOL_NAME = "closeSymbol";
    protected static final String OPEN_VARIABLE_SYMBOL_NAME = "openVariableSymbol";
    protected static final String CLOSE_VARIABLE_SYMBOL_NAME = "closeVariableTypeSymbol";

    ////////// Regex Pattern  /////////
    protected static final String REGEX_UNIT_PATTERN_FORMATTER = "(?<%s>%s)";

    ////////// String /////////
    protected final char openVariableSymbol;
    protected final char closeVariableSymbol;
    protected final String string;

    protected TemplateAnalysis templateAnalysis;

    StringTemplate(final String string, final char openVariableSymbol, final char  closeVariableSymbol) {
        this.string = string;

        // analyze treats the two symbols identically and toggles into and out of KEY on either
        // one, so differing symbols are rejected with TemplateBuildFailureException.
        if (openVariableSymbol != closeVariableSymbol) {
            try {
                throw new Exception("Open and Close variable symbols are different");
            } catch (Exception e) {
                e.printStackTrace();
                throw new TemplateBuildFailureException(string);
            }
        }

        this.openVariableSymbol = openVariableSymbol;
        this.closeVariableSymbol = closeVariableSymbol;
        // Both symbols must be assigned before this call, because analyze compares every character
        // against them.
        templateAnalysis = analyze();
    }

    abstract boolean isValid();

    abstract boolean isTemplate();

    public String getString() {
        return string;
    }

    ///////// Templating Algorithm ///////
    enum TemplateAnalysisState {OUTER_OPEN, INNER_OPEN, KEY, INNER_CLOSE, OUTER_CLOSE}

    /**
     * Result of analyze: level is the deepest {{ nesting, size is the number of top-level blocks,
     * and groups holds the boundary indexes around each top-level block in scan order. An invalid
     * result holds false, -1, -1 and an empty list.
     */
    static class TemplateAnalysis {
        private boolean isValid;
        private int level;
        private int size;
        private List<Integer> groups;

        private TemplateAnalysis() {
            invalidate();
        }

        /**
         * Leaves groups null; analyze either fills it in or calls invalidate before returning.
         */
        private TemplateAnalysis (final boolean isValid, final int level, final int size) {
            this.isValid = isValid;
            this.level = level;
            this.size = size;
        }

        private void invalidate() {
            isValid = false;
            level = -1;
            size = -1;
            groups = new ArrayList<>();
        }

        public boolean isValid() {
            return isValid;
        }

        public int getLevel() {
            return level;
        }

        public int getSize() {
            return size;
        }

        /**
         * Returns the field itself, so a caller that appends to it changes this analysis.
         */
        public List<Integer> getGroups() {
            return groups;
        }
    }

    TemplateAnalysis getTemplateAnalysis() {
        if (templateAnalysis == null) {
            templateAnalysis = analyze();
        }
        return templateAnalysis;
    }

    /**
     * A {{ counts only on its second brace: the first sets firstOpenSBracket, and any other
     * character clears it. A brace inside a key, a }} before the key has closed, a }} outside any
     * block, or a block left open makes the result invalid. With '%' as the symbol, "a{{%x%}}b"
     * opens a block at indexes 1-2 (groups gets 1), passes through KEY on %x%, and closes at 6-7
     * (groups gets 8), giving valid, size 1, level 1, groups [1, 8].
     */
    protected TemplateAnalysis analyze() {
        TemplateAnalysis result = new TemplateAnalysis(false, -1,-1);
        Stack<String> puncStack = new Stack<>();
        Stack<TemplateAnalysisState> stateStack = new Stack<>();
        boolean invalid = false;

        TemplateAnalysisState currentState = TemplateAnalysisState.OUTER_OPEN;
        int size = 0;
        int level = 0;
        // The set keeps scan order and drops repeats: in "{{%a%}}{{%b%}}" the first block's end
        // and the second block's start are both 7, so groups is [0, 7, 14].
        Set<Integer> groups = new LinkedHashSet<>();
        boolean firstOpenSBracket = false;
        boolean firstCloseSBracket = false;
        int index = -1;
        for (final char c : string.toCharArray()) {
            index++;
            if (c == '{') {
                if (currentState == TemplateAnalysisState.OUTER_OPEN || currentState == TemplateAnalysisState.OUTER_CLOSE) {
                    if (firstOpenSBracket) {
                        puncStack.push(OPEN_TEMPLATE_SYMBOL);
                        firstOpenSBracket = false;
                        currentState = TemplateAnalysisState.INNER_OPEN;
                        level = Math.max(puncStack.size(), level);

                        // Only a block opened at depth one is a new top-level block; index - 1 is
                        // the position of its first brace.
                        if (puncStack.size() == 1) {
                            size++;
                            groups.add(index - 1);
                        }
                    } else {
                        firstOpenSBracket = true;
                    }
                } else if (currentState == TemplateAnalysisState.INNER_OPEN || currentState == TemplateAnalysisState.INNER_CLOSE) {
                    if (firstOpenSBracket) {
                        puncStack.push(OPEN_TEMPLATE_SYMBOL);
                        // A block nested inside another saves INNER_CLOSE so that, once the nested
                        // block closes, the enclosing block expects its own }}.
                        stateStack.push(TemplateAnalysisState.INNER_CLOSE);
                        firstOpenSBracket = false;
                        currentState = TemplateAnalysisState.INNER_OPEN;
                        level = Math.max(puncStack.size(), level);

                        if (puncStack.size() == 1) {
                            size++;
                            groups.add(index - 1);
                        }
                    } else {
                        firstOpenSBracket = true;
                    }
                } else if (currentState == TemplateAnalysisState.KEY) {
                    // A brace is not allowed inside a key
                    invalid = true;
                    break;
                }
            } else if (c == '}') {
                // Until a block's key has closed, a second } is an error; a single } is only
                // remembered.
                if (currentState == TemplateAnalysisState.OUTER_OPEN || currentState == TemplateAnalysisState.INNER_OPEN || currentState == TemplateAnalysisState.KEY) {
                    if (firstCloseSBracket) {
                        invalid = true;
                        break;
                    } else {
                        firstCloseSBracket = true;
                    }

                } else if (currentState == TemplateAnalysisState.INNER_CLOSE) {
                    if (firstCloseSBracket) {
                        if (puncStack.peek().equals(OPEN_TEMPLATE_SYMBOL)) {
                            puncStack.pop();
                        } else {
                            invalid = true;
                            break;
                        }
                        firstCloseSBracket = false;
                        // Resumes the state saved when this block was nested, or OUTER_CLOSE if a
                        // top-level block just closed.
                        if (stateStack.size() > 0) currentState = stateStack.pop();
                        else currentState = TemplateAnalysisState.OUTER_CLOSE;

                        // Depth zero again means a top-level block ended; index + 1 is the first
                        // position after its }}.
                        if (puncStack.size() == 0) {
                            groups.add(index + 1);
                        }
                    } else {
                        firstCloseSBracket = true;
                    }
                } else if (currentState == TemplateAnalysisState.OUTER_CLOSE) {
                    if (firstCloseSBracket) {
                        invalid = true;
                        break;
                    } else {
                        firstCloseSBracket = true;
                    }
                }
            } else if (c == openVariableSymbol || c == closeVariableSymbol) {
                firstCloseSBracket = false;
                firstOpenSBracket = false;
                if (currentState == TemplateAnalysisState.INNER_OPEN) {
                    currentState = TemplateAnalysisState.KEY;
                } else if (currentState == TemplateAnalysisState.KEY){
                    currentState = TemplateAnalysisState.INNER_CLOSE;
                } else if (currentState == TemplateAnalysisState.OUTER_OPEN || currentState == TemplateAnalysisState.INNER_CLOSE) {
                } else if (currentState == TemplateAnalysisState.OUTER_CLOSE) {
                }

            } else {
                firstCloseSBracket = false;
                firstOpenSBracket = false;
            }

        }

        // A string with no blocks ends in OUTER_OPEN with an empty stack, so it is valid with size
        // 0 and level 0.
        if (invalid || ( puncStack.size() != 0 && currentState != TemplateAnalysisState.OUTER_CLOSE)){
            result.invalidate();
        } else {
            result.isValid = true;
            result.size = size;
            result.level = level;
            result.groups = new ArrayList<>(groups);
        }

        return result;
    }
}
