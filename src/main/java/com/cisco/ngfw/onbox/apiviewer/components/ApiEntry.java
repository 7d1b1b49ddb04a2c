package com.cisco.ngfw.onbox.apiviewer.components;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared state for model and path entries built from an apiviewer.json file; subclasses fill the
 * fields in their constructors.
 */
public abstract class ApiEntry {
    private static final String[] NEGATE_POSTSCRIPT_SYMBOLS = {"~"};

    /**
     * File path to the configuration file (apiviewer.json) which defined the postscripts within it.
     */
    String infoFilePath;

    /**
     * List of postscripts that are applied in the configuration and its ancestors'.
     * Negating postscripts are not needed to be included.
     */
    String[] exclude;

    /**
     * List of postscripts that are applied in the configuration.
     * The negating ones can be included.
     */
    String[] postscripts;

    /**
     * Resources specified when processing the apiviewer.json file
     */
    JsonNode items;

    public String getInfoFilePath() {
        return infoFilePath;
    }

    public String[] getExclude() {
        // Returns a copy, so callers cannot change the stored array; this throws if exclude was
        // never set.
        return exclude.clone();
    }

    public String[] getAllPostscripts() {
        return postscripts.clone();
    }

    /**
     * Return all postscripts except the negating ones and the ones being negated.
     */
    public String[] getPostscripts() {
        // Keeps the first occurrence of each kept postscript, so ["a", "a", "b"] gives ["a", "b"].
        List<String> result = new ArrayList<>();
        List<String> postscriptList = Arrays.asList(postscripts);
        // remove negative postscripts that negates other postscripts
        // i.e. ["~postscript1", "~postscriptFS2"] -> []
        for (String postscript : postscriptList) {
            //skip if it's itself negating line
            boolean negatingPostscript = false;
            for (String negationSymbol: NEGATE_POSTSCRIPT_SYMBOLS) {
                // Any entry that contains "~" anywhere, not only at the start, counts as a
                // negation and is dropped.
                if (postscript.contains(negationSymbol)) {
                    negatingPostscript = true;
                    break;
                }
            }

            if (negatingPostscript) {
                continue;
            }

            //check if the line is negated
            boolean negated = false;
            for (String negationSymbol: NEGATE_POSTSCRIPT_SYMBOLS) {
                // "a" is dropped only when the list also holds exactly "~a"; a duplicate negation
                // has no further effect.
                if (postscriptList.contains(String.format(negationSymbol + "%s", postscript))) {
                    negated = true;
                }
            }

            if (!negated && !result.contains(postscript)) {
                result.add(postscript);
            }
        }
        // The input ["a", "~a", "b"] gives ["b"], and an empty postscripts array gives an empty
        // result.
        return result.toArray(new String[0]);
    }

    public JsonNode getItems() {
        return items;
    }

    public void setItems(JsonNode items) {
        this.items = items;
    }
}
